/*
 * Host and port of a socket; connectors dial it and listeners bind to it. It is stored as the
 * host and port attributes of the element it is given.
 */
package acp.control;

import acp.utils.IXmlPersistence;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.w3c.dom.Element;

public class SocketEndPoint implements IXmlPersistence {

	private static final String ATTRIBUTE_HOST = "host";
	private static final String ATTRIBUTE_PORT = "port";

	private String host;
	private int port;

	public SocketEndPoint() {
	}

	public SocketEndPoint(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Waits at most timeout milliseconds for the connection.
	 */
	public Socket connect(int timeout) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public ServerSocket createBoundSocket() throws IOException {
		return new ServerSocket(port, 0, InetAddress.getByName(host));
	}

	@Override
	public void readFromElement(Element element) {
		host = element.getAttribute(ATTRIBUTE_HOST);
		port = Integer.parseInt(element.getAttribute(ATTRIBUTE_PORT));
	}

	@Override
	public void writeToElement(Element element) {
		element.setAttribute(ATTRIBUTE_HOST, host);
		element.setAttribute(ATTRIBUTE_PORT, Integer.toString(port));
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
