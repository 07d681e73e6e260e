/*
 * Public API of a server node: its settings, its state, what it is doing, its log and its script.
 * The server type may change only while the node is STOPPED; listener and parent connector
 * changes are stored and take effect at the next start.
 */
package acp.control;

import java.util.Collection;

public interface IServerControl {

	public abstract void loadSettings() throws Exception;

	public abstract void saveSettings() throws Exception;

	public abstract void start();

	public abstract void stop();

	public abstract IProperty<ServerState> getServerStateProperty();

	public abstract IProperty<ServerType> getServerTypeProperty();

	public abstract void setServerType(ServerType type);

	public abstract IProperty<Collection<TransactionInfo>> getTransactionInfoCollectionProperty();

	public abstract IProperty<Collection<ConnectionInfo>> getConnectionInfoCollectionProperty();

	public abstract IProperty<ConnectorInfo> getParentConnectorInfoProperty();

	public abstract void setParentConnector(ConnectorSettings settings);

	public abstract IProperty<Collection<ListenerInfo>> getListenerInfoCollectionProperty();

	public abstract int addListener(ListenerSettings settings);

	public abstract void updateListener(int id, ListenerSettings settings);

	public abstract void removeListeners(int[] ids);

	public abstract IProperty<String> getScriptPathProperty();

	public abstract void setScriptPath(String path);

	public abstract void invokeScriptCommand(String command);

	public abstract IPushBackList<LogItem> getLog();

	public abstract void clearLog();
}
