/*
 * Callback that a connection uses for each received message and, in ConnectionImpl, once per
 * dispatching run when a loop thread ends.
 */
package acp.server;

public interface IConnectionHandler {

	public abstract void processMessage(IConnection connection, Message message);

	public abstract void onConnectionClosed(IConnection connection);
}
