/*
 * Handle used to create and destroy transactions and to build new Message and Avp objects.
 */
package acp.server;

public interface IServerHandle {

	public abstract ITransactionHandle createTransaction();

	public abstract void destroyTransaction(ITransactionHandle transaction);

	public abstract Message createMessage();

	public abstract Avp createAvp();

}
