/*
 * Handle for one transaction: it sends messages within that transaction and gives access to its
 * server handle.
 */
package acp.server;

public interface ITransactionHandle {

	public abstract IServerHandle getServerHandle();

	public abstract void sendMessage(Message message);

}
