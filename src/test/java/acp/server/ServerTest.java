package acp.server;

import static acp.server.Nodes.logged;
import static acp.server.Nodes.node;
import static acp.server.Nodes.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import acp.control.IPropertyListener;
import acp.control.ListenerInfo;
import acp.control.LogItemType;
import acp.control.ServerState;
import acp.control.ServerType;
import acp.control.SocketEndPoint;
import acp.control.SocketStreamConnectorSettings;
import acp.control.SocketStreamListenerSettings;
import acp.utils.TestUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void settingsAreLoadedAndSavedSoThatTheyReadBack() throws Exception {
		Server server = new Server(new FileInputStream("src/main/assets/settings.xml"));
		server.loadSettings();
		PrintStream standardOut = System.out;
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// saveSettings writes the XML to standard output, so System.out is swapped for a buffer to
		// capture it and restored in finally.
		System.setOut(new PrintStream(saved, true));
		try {
			server.saveSettings();
		} finally {
			System.setOut(standardOut);
		}
		Server copy = new Server(new ByteArrayInputStream(saved.toByteArray()));
		copy.loadSettings();
		// The same checks on the loaded and the reloaded server show that saving and loading again
		// keeps these values.
		for (Server loaded : new Server[] { server, copy }) {
			assertEquals(ServerType.LEAF, loaded.getServerTypeProperty().getValue());
			assertEquals("src/main/assets/leaf.js", loaded.getScriptPathProperty().getValue());
			assertEquals("SOCKET_STREAM - 127.0.0.1:7001", loaded.getParentConnectorInfoProperty().getValue().getSettings().toString());
			assertEquals("[1: SOCKET_STREAM - 127.0.0.1:7002]", loaded.getListenerInfoCollectionProperty().getValue().toString());
		}
	}

	@Test
	public void anUnknownTypeOrMissingElementLeavesTheDefault() throws Exception {
		// The trailing space makes "ROOT " match no type name, so the type stays LEAF; the absent
		// elements leave a null connector, no listeners and an empty script path.
		Server server = new Server(new ByteArrayInputStream("<settings><serverType>ROOT </serverType></settings>".getBytes()));
		server.loadSettings();
		assertEquals(ServerType.LEAF, server.getServerTypeProperty().getValue());
		assertNull(server.getParentConnectorInfoProperty().getValue().getSettings());
		assertTrue(server.getListenerInfoCollectionProperty().getValue().isEmpty());
		assertEquals("", server.getScriptPathProperty().getValue());
	}

	@Test
	public void controlApiChangesThePropertiesTellsTheirListenersAndKeepsALog() throws Exception {
		Server server = node("LEAF", 0, 0, "x.js");
		List<ServerType> types = new ArrayList<ServerType>();
		IPropertyListener<ServerType> listener = property -> types.add(property.getValue());
		server.getServerTypeProperty().addListener(listener);
		server.setServerType(ServerType.ROOT);
		server.getServerTypeProperty().removeListener(listener);
		server.setServerType(ServerType.TRANSIT);
		// Only ROOT is recorded: the listener heard the first change and was removed before the
		// second.
		assertEquals(List.of(ServerType.ROOT), types);

		server.setScriptPath("y.js");
		assertEquals("y.js", server.getScriptPathProperty().getValue());
		SocketStreamConnectorSettings parent = new SocketStreamConnectorSettings();
		parent.setEndPoint(new SocketEndPoint("127.0.0.1", 7301));
		server.setParentConnector(parent);
		assertEquals(parent, server.getParentConnectorInfoProperty().getValue().getSettings());

		SocketStreamListenerSettings first = new SocketStreamListenerSettings();
		first.setEndPoint(new SocketEndPoint("127.0.0.1", 7302));
		SocketStreamListenerSettings second = new SocketStreamListenerSettings();
		second.setEndPoint(new SocketEndPoint("127.0.0.1", 7303));
		// Both adds use the first settings; updateListener then gives the second ID the second
		// settings and the first ID is removed, leaving one listener.
		int firstId = server.addListener(first);
		int secondId = server.addListener(first);
		server.updateListener(secondId, second);
		server.removeListeners(new int[] { firstId });
		ListenerInfo[] infos = server.getListenerInfoCollectionProperty().getValue().toArray(new ListenerInfo[0]);
		assertEquals(1, infos.length);
		assertEquals(secondId, infos[0].getId());
		assertEquals(second, infos[0].getSettings());

		server.setServerType(ServerType.ROOT);
		server.start();
		try {
			assertEquals(ServerState.RUNNING, server.getServerStateProperty().getValue());
			// While RUNNING, changing the type and starting again must each throw.
			try {
				server.setServerType(ServerType.LEAF);
				fail("type changed while RUNNING");
			} catch (RuntimeException expected) {
			}
			try {
				server.start();
				fail("started twice");
			} catch (RuntimeException expected) {
			}
		} finally {
			server.stop();
		}
		assertEquals(ServerState.STOPPED, server.getServerStateProperty().getValue());
		assertTrue(logged(server, LogItemType.SERVER_STATE, "Server started"));
		assertTrue(logged(server, LogItemType.SERVER_STATE, "Server is stopped"));
		server.clearLog();
		assertTrue(server.getLog().getItems().isEmpty());
	}

	@Test
	public void eachAcceptedConnectionIsShownUntilItCloses() throws Exception {
		Server root = node("ROOT", 0, 7311, folder.newFile("quiet.js").getPath());
		root.start();
		try (Socket first = connect(7311); Socket second = connect(7311)) {
			// Each accepted socket is listed as "SOCKET_STREAM - " followed by the Socket's own
			// text.
			waitFor("two connections", () -> root.getConnectionInfoCollectionProperty().getValue().size() == 2);
			assertTrue(root.getConnectionInfoCollectionProperty().getValue().toString().contains("SOCKET_STREAM - Socket["));
			// START with connection transaction ID 5 opens a transaction whose initiator is this
			// connection with ID 5; in "initiator 3/5" the pattern reads connection 3.
			send(first, MessageType.START, 5);
			waitFor("the transaction", () -> root.getTransactionInfoCollectionProperty().getValue().size() == 1);
			Matcher initiator = Pattern.compile("initiator (\\d+)/5").matcher(root.getTransactionInfoCollectionProperty().getValue().toString());
			assertTrue(initiator.find());
			// removeConnection drops the connection's transaction at once, so the check needs no
			// wait.
			root.removeConnection(Integer.parseInt(initiator.group(1)));
			assertTrue(root.getTransactionInfoCollectionProperty().getValue().isEmpty());
		}
		// The sockets closed at the end of the try are dropped by the root asynchronously, hence
		// the wait.
		waitFor("closed connections to go", () -> root.getConnectionInfoCollectionProperty().getValue().isEmpty());
		root.stop();
	}

	@Test
	public void aLeafConnectsToItsParentAndConnectsAgainWhenTheLinkCloses() throws Exception {
		File script = folder.newFile("leaf.js");
		// The leaf script stores each message's type in a system property the test can read;
		// clearing it first keeps out a value from an earlier run.
		Files.writeString(script.toPath(), "function onMessage(handle, message) { java.lang.System.setProperty('acp.leaf', '' + message.getMessageType()); }\n");
		System.clearProperty("acp.leaf");
		Server root = node("ROOT", 0, 7321, "x.js");
		Server leaf = node("LEAF", 7321, 7322, script.getPath());
		root.start();
		leaf.start();
		try (Socket child = connect(7322)) {
			// The root's only connection is the leaf's parent link; the child's START then reaches
			// the leaf script.
			waitFor("the parent link", () -> root.getConnectionInfoCollectionProperty().getValue().size() == 1);
			send(child, MessageType.START, 1);
			waitFor("the leaf script", () -> "START".equals(System.getProperty("acp.leaf")));
			// Stopping the root closes the link; the leaf must drop it and its transactions,
			// keeping only the child's connection.
			root.stop();
			waitFor("the closed link to go", () -> leaf.getConnectionInfoCollectionProperty().getValue().size() == 1
					&& leaf.getTransactionInfoCollectionProperty().getValue().isEmpty());
			// With no parent the leaf still receives and logs a second START, but no transaction
			// may come of it, checked after half a second.
			send(child, MessageType.START, 2);
			waitFor("the second start", () -> logged(leaf, LogItemType.MSG_RECEIVED, "identifier = 2"));
			Thread.sleep(500);
			assertTrue(leaf.getTransactionInfoCollectionProperty().getValue().isEmpty());
			// A new root on the same port gets a link with no call on the leaf, so the leaf
			// reconnects by itself.
			Server newRoot = node("ROOT", 0, 7321, "x.js");
			newRoot.start();
			waitFor("the link again", () -> newRoot.getConnectionInfoCollectionProperty().getValue().size() == 1);
			newRoot.stop();
		} finally {
			leaf.stop();
		}
	}

	@Test
	public void aStartGoesUpThroughTransitToRootAndItsAnswerBackToTheLeafScript() throws Exception {
		Server root = node("ROOT", 0, 7331, "examples/root/root.js");
		Server transit = node("TRANSIT", 7331, 7332, "x.js");
		Server leaf = node("LEAF", 7332, 0, "src/main/assets/leaf.js");
		PrintStream standardOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The answer is seen only in what the leaf script prints, so standard output is captured.
		System.setOut(new PrintStream(out, true));
		root.start();
		transit.start();
		leaf.start();
		try {
			// One connection at the root and two at transit, to its parent and its child, mean
			// both links are up.
			waitFor("the links", () -> root.getConnectionInfoCollectionProperty().getValue().size() == 1
					&& transit.getConnectionInfoCollectionProperty().getValue().size() == 2);
			leaf.invokeScriptCommand("ask('hello')");
			waitFor("the answer", () -> out.toString().contains("LEAF got FINISH: ROOT got: hello"));
			waitFor("the leaf's transaction to end", () -> logged(leaf, LogItemType.TRANSACTION, "destroyed"));
			assertTrue(logged(transit, LogItemType.MSG_SENT, "type = START"));
			assertTrue(logged(transit, LogItemType.MSG_SENT, "type = FINISH"));
			for (Server node : new Server[] { root, transit, leaf }) {
				assertTrue(logged(node, LogItemType.TRANSACTION, "destroyed"));
				assertTrue(node.getTransactionInfoCollectionProperty().getValue().isEmpty());
				// An empty text matches any item of that type, so no node may have logged anything
				// of type SCRIPT.
				assertFalse(logged(node, LogItemType.SCRIPT, ""));
			}
		} finally {
			System.setOut(standardOut);
			leaf.stop();
			transit.stop();
			root.stop();
		}
	}

	@Test
	public void anIdleTransactionIsDestroyedAfterTheTimeout() throws Exception {
		Server root = node("ROOT", 0, 7312, folder.newFile("quiet.js").getPath());
		root.start();
		try (Socket child = connect(7312)) {
			long created = System.currentTimeMillis();
			// With no connection and -1 IDs the transaction has neither side, listed as -1/-1
			// twice, and no message will touch it.
			int id = root.createTransaction(null, -1, -1);
			assertEquals("[" + id + ": initiator -1/-1, recipient -1/-1]", root.getTransactionInfoCollectionProperty().getValue().toString());
			send(child, MessageType.START, 1);
			waitFor("the active transaction", () -> root.getTransactionInfoCollectionProperty().getValue().size() == 2);
			// The RESPONSE at about six seconds touches the START's transaction, so when the idle
			// one is destroyed, more than ten seconds after creation, the other remains.
			Thread.sleep(6000);
			send(child, MessageType.RESPONSE, 1);
			waitFor("the timeout", () -> logged(root, LogItemType.TRANSACTION, "Transaction with node ID " + id + " was destroyed"));
			assertTrue(System.currentTimeMillis() - created > 10000);
			Thread.sleep(1000);
			assertEquals(1, root.getTransactionInfoCollectionProperty().getValue().size());
		} finally {
			root.stop();
		}
	}

	@Test
	public void aScriptCommandSeesTheFunctionsOfTheScriptAndItsIncludes() throws Exception {
		File script = folder.newFile("main.js");
		folder.newFolder("lib");
		Files.writeString(new File(folder.getRoot(), "lib/remember.js").toPath(),
				"function remember(value) { java.lang.System.setProperty('acp.remembered', value); }\n");
		// The include resolves against the script's own folder, since lib sits in the temporary
		// folder, not the working directory.
		Files.writeString(script.toPath(), "#include \"lib/remember.js\"\nvar prefix = 'got ';\n");
		Server root = node("ROOT", 0, 0, script.getPath());
		root.start();
		try {
			// The command shares the script's scope: the prefix variable, the included function,
			// the two constants and a non-null server binding give "got START TXT true".
			root.invokeScriptCommand("remember(prefix + MESSAGE_TYPE_START + ' ' + AVP_TXT + ' ' + (server != null))");
			waitFor("the command", () -> "got START TXT true".equals(System.getProperty("acp.remembered")));
		} finally {
			root.stop();
		}
	}

	@Test
	public void scriptFailuresAreLoggedWithTheirCause() throws Exception {
		File cyclic = folder.newFile("cyclic.js");
		Files.writeString(cyclic.toPath(), "#include \"cyclic.js\"\n");
		// A path without an extension fails before any script runs, and the error is logged as a
		// SCRIPT item.
		Server root = node("ROOT", 0, 0, "noextension");
		root.start();
		try {
			root.invokeScriptCommand("1");
			waitFor("the extension error", () -> logged(root, LogItemType.SCRIPT, "Please select script file with extension"));
			root.setScriptPath(cyclic.getPath());
			root.invokeScriptCommand("1");
			waitFor("the include error", () -> logged(root, LogItemType.SCRIPT, "Cyclic include"));
			// The include failure also appears as the engine creation failure.
			assertTrue(logged(root, LogItemType.SCRIPT, "Script throwed exception: Cannot create script engine"));
		} finally {
			root.stop();
		}
	}

	@Test
	public void aConnectionWhoseOutputLoopEndedStopsWithAFullQueue() throws Exception {
		Socket[] pair = TestUtils.createSocketPair(7341);
		CountDownLatch closed = new CountDownLatch(1);
		SocketStreamConnection connection = new SocketStreamConnection(pair[0]);
		connection.setConnectionHandler(new IConnectionHandler() {
			public void processMessage(IConnection source, Message message) {
			}

			public void onConnectionClosed(IConnection source) {
				closed.countDown();
			}
		});
		connection.startDispatching();
		// With output shut down the first write fails, which ends the output loop and tells the
		// handler the connection closed.
		pair[0].shutdownOutput();
		connection.addOutputMessage(new Message(MessageType.START, 1, new Avp[0]));
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		// 101 more messages go into a queue that nothing drains; stopDispatching must still
		// return.
		for (int i = 0; i < 101; i++) {
			connection.addOutputMessage(new Message(MessageType.START, 1, new Avp[0]));
		}
		// Stopping on its own daemon thread turns a hang into a failed isAlive check instead of a
		// stuck run.
		Thread stopping = new Thread(connection::stopDispatching);
		stopping.setDaemon(true);
		stopping.start();
		stopping.join(5000);
		assertFalse(stopping.isAlive());
		pair[1].close();
	}

	/** The listener binds on its own thread after start returns, so the first tries may be refused. */
	private static Socket connect(int port) throws Exception {
		// Up to 101 tries 50 ms apart, about five seconds, before the last refusal is thrown.
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException refused) {
				if (i == 100) {
					throw refused;
				}
				Thread.sleep(50);
			}
		}
	}

	private static void send(Socket socket, MessageType type, int connectionTransactionId) throws Exception {
		// The message is written as one packaged block and flushed so it leaves at once.
		OutputStreamPackager output = new OutputStreamPackager(socket.getOutputStream());
		new Message(type, connectionTransactionId, new Avp[0]).writeToStream(output.openBlock());
		output.closeBlock();
		socket.getOutputStream().flush();
	}
}
