/*
 * Registry of connections; addConnection returns the ID that removeConnection later takes.
 */
package acp.server;

public interface IConnectionList {

	public abstract int addConnection(IConnection connection);

	public abstract void removeConnection(int connectionId);

}
