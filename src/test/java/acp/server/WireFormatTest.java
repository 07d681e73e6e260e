/*
 * Checks that messages written through OutputStreamPackager come back equal through
 * InputStreamPackager, that bad lengths or oversized AVP values are refused, and that closeBlock
 * reports whether a block was fully read.
 */
package acp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import acp.utils.IoUtils;
import acp.utils.TestUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class WireFormatTest {

	@Test
	public void messagesAreFramedWithByteStuffingAndReadBack() throws Exception {
		// A fixed seed makes the 50 random messages the same on every run.
		Random random = new Random(7);
		List<Message> messages = new ArrayList<Message>();
		messages.add(new Message(MessageType.OFFER, 0xFF, new Avp[] { new Avp(AvpType.TEST, new byte[] { (byte) 0xFF, 1, 2 }) }));
		for (int i = 0; i < 50; i++) {
			messages.add(TestUtils.createRandomMessage(5, 255, random));
		}
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		// These two bytes are written before any block, so they must appear unchanged at the start
		// of the wire bytes.
		wire.write(new byte[] { 9, 9 });
		OutputStreamPackager output = new OutputStreamPackager(wire);
		for (Message message : messages) {
			message.writeToStream(output.openBlock());
			output.closeBlock();
		}
		byte[] bytes = wire.toByteArray();
		// The 0xFF value in the first message shows up here as 0xFF followed by 0, so a literal
		// 0xFF inside a block is stuffed with a zero.
		assertArrayEquals(new byte[] { 9, 9, (byte) 0xFF, 1, (byte) 0x81, 0, 0, (byte) 0xFF, 0 },
				Arrays.copyOf(bytes, 9));

		InputStreamPackager input = new InputStreamPackager(new ByteArrayInputStream(bytes));
		for (Message expected : messages) {
			Message message = new Message();
			message.readFromStream(input.openBlock());
			assertTrue(input.closeBlock());
			assertEquals(expected, message);
		}
		// Eight bytes read big-endian as a signed long: all ones then 0xFE gives -2.
		assertEquals(-2, IoUtils.readSignedLong(new ByteArrayInputStream(new byte[] { -1, -1, -1, -1, -1, -1, -1, -2 }), 8));
	}

	@Test
	public void badLengthsAndUnreadBlocksAreRefused() throws Exception {
		try {
			// The length in this header is smaller than the header, so reading must throw
			// IOException.
			new Message().readFromStream(new ByteArrayInputStream(new byte[] { (byte) 0x80, 0, 0, 1, 0, 0, 6 }));
			fail("length below the header");
		} catch (IOException expected) {
		}
		try {
			// A TXT value of 256 bytes must be refused, while the PROVE value of 300 bytes below
			// is written and read back equal.
			new Avp(AvpType.TXT, new byte[256]).writeToStream(new ByteArrayOutputStream());
			fail("short AVP of 256 bytes");
		} catch (RuntimeException expected) {
		}
		Avp longAvp = new Avp(AvpType.PROVE, new byte[300]);
		ByteArrayOutputStream avpBytes = new ByteArrayOutputStream();
		longAvp.writeToStream(avpBytes);
		Avp read = new Avp();
		read.readFromStream(new ByteArrayInputStream(avpBytes.toByteArray()));
		assertEquals(longAvp, read);

		// 0xFF,1 opens each block and 0xFF,2 ends it: the first block holds 1,2 and the second
		// holds only 3.
		InputStreamPackager input = new InputStreamPackager(new ByteArrayInputStream(
				new byte[] { (byte) 0xFF, 1, 1, 2, (byte) 0xFF, 2, (byte) 0xFF, 1, 3, (byte) 0xFF, 2 }));
		InputStream block = input.openBlock();
		assertEquals(1, block.read());
		// Byte 2 is left unread, so closeBlock returns false.
		assertFalse(input.closeBlock());
		block = input.openBlock();
		assertEquals(3, block.read());
		assertEquals(-1, block.read());
		assertTrue(input.closeBlock());
	}
}
