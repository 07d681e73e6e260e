/*
 * Checks IdMap's ID allocation over an inclusive range and PersistentIdMap's XML round trip of
 * ListenerInfo values.
 */
package acp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import acp.control.ListenerInfo;
import acp.control.SocketEndPoint;
import acp.control.SocketStreamListenerSettings;
import acp.utils.DirectXmlSerializer;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IdMapTest {

	@Test
	public void freeIdsAreHandedOutRoundRobinWithinTheRange() {
		IdMap<String> map = new IdMap<String>(1, 3);
		// With range 1 to 3 the first ID is 2, not 1: allocation starts after the lower bound and
		// wraps, giving 2, 3, 1, and a fourth add throws.
		assertEquals(2, map.addValue("a"));
		assertEquals(3, map.addValue("b"));
		assertEquals(1, map.addValue("c"));
		try {
			map.addValue("d");
			fail("full map");
		} catch (RuntimeException expected) {
		}
		assertEquals("b", map.popValue(3));
		// The freed ID 3 is handed out again: after 1 the next candidate, 2, is taken, so 3
		// follows.
		assertEquals(3, map.addValue("e"));
		try {
			map.addValueWithId(2, "f");
			fail("ID already used");
		} catch (RuntimeException expected) {
		}
		// Values come out in ID order: c (1), a (2), e (3).
		assertEquals(List.of("c", "a", "e"), List.copyOf(map.getValues()));
	}

	@Test
	public void thePersistentMapWritesAndReadsItsValuesAsXml() throws Exception {
		DirectXmlSerializer<ListenerInfo> serializer = new DirectXmlSerializer<ListenerInfo>(ListenerInfo.class);
		PersistentIdMap<ListenerInfo> map = new PersistentIdMap<ListenerInfo>(0, 10, serializer);
		for (int port : new int[] { 7401, 7402 }) {
			SocketStreamListenerSettings settings = new SocketStreamListenerSettings();
			settings.setEndPoint(new SocketEndPoint("127.0.0.1", port));
			ListenerInfo info = new ListenerInfo();
			info.setConfig(settings);
			info.setId(map.addValue(info));
		}
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element element = document.createElement("listeners");
		map.writeToElement(element);

		PersistentIdMap<ListenerInfo> read = new PersistentIdMap<ListenerInfo>(0, 10, serializer);
		// The entry added before reading is gone afterwards, so readFromElement replaces the map's
		// content.
		read.addValue(new ListenerInfo());
		read.readFromElement(element);
		assertEquals("[1: SOCKET_STREAM - 127.0.0.1:7401, 2: SOCKET_STREAM - 127.0.0.1:7402]", read.getValues().toString());
		// Each value's own ID comes back from its id attribute.
		assertEquals(2, read.getValue(2).getId());
	}
}
