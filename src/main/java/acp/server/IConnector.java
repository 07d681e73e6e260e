/*
 * Creates connections from its ConnectorSettings; ConnectorFactory maps each connection type to an
 * implementing class.
 */
package acp.server;

import acp.control.ConnectorSettings;

public interface IConnector {

	public abstract IConnection connect() throws Exception;

	public abstract ConnectorSettings getSettings();

	public abstract void setSettings(ConnectorSettings settings);

}
