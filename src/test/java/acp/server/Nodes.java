/*
 * Test helper: builds server nodes on 127.0.0.1 from settings XML, waits for a condition and
 * reads a node's log.
 */
package acp.server;

import static org.junit.Assert.fail;

import acp.control.LogItem;
import acp.control.LogItemType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

public class Nodes {

	/**
	 * A node of the given type; a port of 0 leaves out the parent connector or the listener.
	 */
	public static Server node(String type, int parentPort, int listenerPort, String scriptPath) throws Exception {
		String xml = "<settings><serverType>" + type + "</serverType>"
				+ (parentPort == 0 ? "" : "<parent_connector><settings type='SOCKET_STREAM' host='127.0.0.1' port='" + parentPort + "'/></parent_connector>")
				+ (listenerPort == 0 ? "" : "<listeners><entry><id>1</id><value id='1'><settings type='SOCKET_STREAM' host='127.0.0.1' port='" + listenerPort + "'/></value></entry></listeners>")
				+ "<script_path>" + scriptPath + "</script_path></settings>";
		Server server = new Server(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		server.loadSettings();
		return server;
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	public static boolean logged(Server server, LogItemType type, String text) {
		for (LogItem item : server.getLog().getItems()) {
			if (item.getType() == type && item.getDescription().contains(text)) {
				return true;
			}
		}
		return false;
	}
}
