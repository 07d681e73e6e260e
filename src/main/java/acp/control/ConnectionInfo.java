/*
 * What the connection info property shows of one connection: its ID and a text that names its
 * type and peer.
 */
package acp.control;

public class ConnectionInfo {

	private int id;
	private String info;

	public void setId(int id) {
		this.id = id;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public String toString() {
		return id + ": " + info;
	}
}
