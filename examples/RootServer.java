/*
 * Example: runs the project's own Server as a ROOT node from a settings file (by default
 * examples/root/settings.xml, whose script examples/root/root.js answers each START), until Enter
 * is pressed; then stops it and prints its log.
 */
import acp.control.LogItem;
import acp.server.Server;

import java.io.FileInputStream;

public class RootServer {
	public static void main(String[] args) throws Exception {
		Server server = new Server(new FileInputStream(args.length > 0 ? args[0] : "examples/root/settings.xml"));
		server.loadSettings();
		server.start();
		System.out.println(server.getServerTypeProperty().getValue() + " node " + server.getServerStateProperty().getValue()
				+ " on " + server.getListenerInfoCollectionProperty().getValue() + "; press Enter to stop");
		System.in.read();
		server.stop();
		for (LogItem item : server.getLog().getItems()) {
			System.out.println(item);
		}
	}
}
