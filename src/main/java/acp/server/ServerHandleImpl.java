/*
 * Gives scripts access to the server. It creates and destroys server transactions, wrapping each
 * node transaction id in a TransactionHandleImpl, and builds empty messages and AVPs for scripts
 * to fill.
 */
package acp.server;

import org.mozilla.javascript.ContextAction;

/**
 * handle al servidor que se expone a los scripts
 * 
 */
public class ServerHandleImpl implements IServerHandle
{
	/**
	 * servidor asociado al módulo
	 */
	private Server server;

	private ScriptRunner scriptRunner;

	/**
	 * crea una nueva instancia de un módulo, se debe pasar como argumento una
	 * instancia de ScriptRunner
	 * 
	 * @param server
	 *            servidor asociado al script
	 * @param contextAction
	 *            ejecutor de scripts asociado
	 */
	public ServerHandleImpl(Server server, ContextAction contextAction)
	{
		this.server = server;
		// The action must be a ScriptRunner, otherwise the cast throws ClassCastException.
		scriptRunner = (ScriptRunner)contextAction;
	}

	/**
	 * crea una nueva transacción en el servidor
	 * 
	 * @return handle a la nueva transacción
	 */
	@Override
	public ITransactionHandle createTransaction()
	{
		int nodeTransactionId = server.createTransaction(this, -1, -1);
		// The returned handle carries only this handle and the node transaction id that the server
		// assigned.
		return new TransactionHandleImpl(this, nodeTransactionId);
	}

	/**
	 * destruye la transacción indicada
	 * 
	 * @param handle
	 *            Handle de la transacción que deja de existir
	 */
	@Override
	public void destroyTransaction(ITransactionHandle handle)
	{
		// Only handles made by createTransaction() work here; any other ITransactionHandle
		// implementation fails the cast.
		TransactionHandleImpl handleImpl = (TransactionHandleImpl)handle;
		int nodeTransactionId = handleImpl.getNodeTransactionId();
		server.destroyTransaction(nodeTransactionId);
	}

	/**
	 * @return servidor
	 */
	public Server getServer()
	{
		return server;
	}

	/**
	 * crea un nuevo mensaje para el uso del módulo en particular
	 * 
	 * @return nuevo mensaje
	 */
	@Override
	public Message createMessage()
	{
		return new Message();
	}

	/**
	 * crea un nuevo atributo para agregar a un mensaje
	 * 
	 * @return nuevo avp
	 */
	@Override
	public Avp createAvp()
	{
		return new Avp();
	}

	/**
	 * @return scriptRunner asociado al handle
	 */
	public ScriptRunner getScriptRunner()
	{
		return scriptRunner;
	}

}
