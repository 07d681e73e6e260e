/*
 * Checks TestUtils: random messages stay within the given AVP count, value length and 24-bit
 * transaction id, and createSocketPair returns connected sockets.
 */
package acp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import acp.server.Message;

import java.net.Socket;
import java.util.Random;

import org.junit.Test;

public class TestUtilsTest {

	@Test
	public void randomMessagesStayWithinTheirBoundsAndSocketPairsAreConnected() throws Exception {
		Random random = new Random(3);
		for (int i = 0; i < 200; i++) {
			Message message = TestUtils.createRandomMessage(3, 9, random);
			assertTrue(message.getMessageType() != null && message.getAvpCount() <= 3);
			assertTrue(message.getConnectionTransactionId() <= 0xFFFFFF);
			for (int j = 0; j < message.getAvpCount(); j++) {
				int length = message.getAvpAt(j).getValue().length;
				// Each AVP value must have an even length of at most 9 bytes.
				assertTrue(length <= 9 && length % 2 == 0 && message.getAvpAt(j).getType() != null);
			}
		}
		// A byte written on one socket of the pair must arrive on the other.
		Socket[] pair = TestUtils.createSocketPair(7411);
		try {
			pair[0].getOutputStream().write(42);
			assertEquals(42, pair[1].getInputStream().read());
		} finally {
			pair[0].close();
			pair[1].close();
		}
	}
}
