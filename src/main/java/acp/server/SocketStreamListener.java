/*
 * Accepts incoming socket connections for a listener. listeningLoop binds a server socket from the
 * endpoint in the settings. While the state stays LISTENING, it wraps each accepted socket in a
 * SocketStreamConnection and adds it to the connection list. stopListeningLoop closes that server
 * socket, which unblocks accept. Settings may be replaced only while the listener is STOPPED.
 */
package acp.server;

import acp.control.ListenerSettings;
import acp.control.SocketEndPoint;
import acp.control.SocketStreamListenerSettings;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class SocketStreamListener
	extends ListenerImpl
{
	public SocketStreamListener() {
	}

	private SocketStreamListenerSettings settings;

	public synchronized ListenerSettings getSettings() {
		return settings;
	}

    public synchronized void setSettings(ListenerSettings settings) {
    	if (getState() != State.STOPPED) {
    		throw new RuntimeException("Listener is not in the STOPPED state");
    	}
    	this.settings = (SocketStreamListenerSettings) settings;
    }
    
    private volatile ServerSocket serverSocket;

	protected void listeningLoop() {
		try {
			SocketEndPoint endPoint = settings.getEndPoint();

			serverSocket = endPoint.createBoundSocket();

            // The state is checked only between accepts. A blocked accept ends when
            // stopListeningLoop closes the socket, and the resulting SocketException leaves the
            // loop without printing anything.
            while (getState() == State.LISTENING) {
            	Socket socket = serverSocket.accept();
            	IConnection connection = new SocketStreamConnection(socket);
                IConnectionList connectionList = getConnectionList();
            	connectionList.addConnection(connection);
            }
    	}
    	catch (SocketException ex) {
        	// suppress
        }
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			// A stop that came before the bind found no socket; close it here.
			stopListeningLoop();
		}
	}

	protected synchronized void stopListeningLoop()
	{
		try {
            if (this.serverSocket != null) {
            	serverSocket.close();
            	// Clearing the field makes a second stop call do nothing.
            	serverSocket = null;
            }
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
