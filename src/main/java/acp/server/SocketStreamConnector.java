/*
 * Opens outgoing stream connections. setSettings must receive a SocketStreamConnectorSettings.
 * connect dials that settings object's endpoint using the CONNECT_TIMEOUT value and wraps the
 * resulting socket in a SocketStreamConnection.
 */
package acp.server;

import acp.control.ConnectorSettings;
import acp.control.SocketStreamConnectorSettings;

import java.net.Socket;

public class SocketStreamConnector implements IConnector
{
    private static final int CONNECT_TIMEOUT = 1000;
    
    private SocketStreamConnectorSettings settings;
    
    public SocketStreamConnector()
    {
    }

    @Override
    public ConnectorSettings getSettings()
    {
        return settings;
    }

    @Override
    public void setSettings(ConnectorSettings settings)
    {
        // The cast throws ClassCastException for any other ConnectorSettings subtype, while null
        // is stored as is.
        this.settings = (SocketStreamConnectorSettings)settings;
    }

    @Override
    public IConnection connect() throws Exception
    {
        Socket socket = settings.getEndPoint().connect(CONNECT_TIMEOUT);
        return new SocketStreamConnection(socket);
    }
}
