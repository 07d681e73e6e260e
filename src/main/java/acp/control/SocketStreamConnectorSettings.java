/*
 * Connector settings of a socket stream: the end point of the parent's listener.
 */
package acp.control;

import org.w3c.dom.Element;

/**
 * Registered under TYPE in the ConnectorInfo factory; its XML is only the host and port
 * attributes, written onto the settings element itself.
 */
public class SocketStreamConnectorSettings extends ConnectorSettings {

	public static final ConnectionType TYPE = ConnectionType.SOCKET_STREAM;

	/**
	 * Starts as an empty end point, so a newly created instance can be filled in place by
	 * readFromElement.
	 */
	private SocketEndPoint endPoint = new SocketEndPoint();

	@Override
	public ConnectionType getType() {
		return TYPE;
	}

	public SocketEndPoint getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(SocketEndPoint endPoint) {
		this.endPoint = endPoint;
	}

	@Override
	public void readFromElement(Element element) {
		endPoint.readFromElement(element);
	}

	@Override
	public void writeToElement(Element element) {
		endPoint.writeToElement(element);
	}

	@Override
	public String toString() {
		return TYPE + " - " + endPoint;
	}
}
