/*
 * Binds a StreamConnection to a connected socket and uses the socket's input and output streams.
 * It unblocks the connection's loops by closing the socket. The socket can be set or closed only
 * while the connection is STOPPED.
 */
package acp.server;

import acp.control.ConnectionInfo;
import acp.control.ConnectionType;

import java.io.IOException;
import java.net.Socket;

/**
 * conexión de tipo stream sobre un socket
 */
public class SocketStreamConnection extends StreamConnection
{
	public static final ConnectionType TYPE = ConnectionType.SOCKET_STREAM;

	private Socket socket = null;

	/**
	 * 
	 * @param socket
	 *            socket conectado
	 * @throws IOException
	 */
	public SocketStreamConnection(Socket socket) throws IOException
	{
		setSocket(socket);
	}

	@Override
	protected void stopLoops()
	{
		try
		{
			// cerrar el socket cancela las lecturas bloqueantes
			this.socket.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * @param socket
	 *            socket conectado
	 * @throws IOException
	 */
	public synchronized void setSocket(Socket socket) throws IOException
	{
		if(getState() != State.STOPPED)
			throw new RuntimeException("Connection is not in Stopped state");
		if(!socket.isConnected())
			throw new RuntimeException("Socket is not connected");
		// Any socket held before is closed first, so replacing a socket never leaves the old one
		// open.
		close();
		this.socket = socket;
		this.inputStream = socket.getInputStream();
		this.outputStream = socket.getOutputStream();
	}

	@Override
	public synchronized void close() throws IOException
	{
		if(getState() != State.STOPPED)
			throw new RuntimeException("Connection is not in Stopped state");
		if(socket != null)
		{
			// Clearing the fields makes a second close() do nothing.
			socket.close();
			socket = null;
			inputStream = null;
			outputStream = null;
		}
	}

	@Override
	public ConnectionType getConnectionType()
	{
		return TYPE;
	}

	@Override
	public synchronized ConnectionInfo getConnectionInfo()
	{
		ConnectionInfo ret = new ConnectionInfo();
		ret.setId(getConnectionId());
		// The text joins the type name, " - " and the socket's toString().
		ret.setInfo(TYPE.toString() + " - " + socket.toString());
		return ret;
	}
}
