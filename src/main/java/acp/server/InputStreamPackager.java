/*
 * Splits a byte stream into blocks framed with 255 as an escape byte: 255 0 is a literal 255, 255
 * 1 begins a block and 255 2 ends it. openBlock skips to the next begin marker and returns a
 * stream that yields the block's unescaped bytes and reports -1 at the end marker. closeBlock then
 * checks that the end marker was reached. For example, 255 1 65 255 0 255 2 reads as a block
 * holding 65 and 255.
 */
package acp.server;

import acp.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class InputStreamPackager {

	enum BlockPosition {
		Outside, Begin, Inside, End
	};

	final PushbackInputStream backStream;
	final BlockStream blockStream;
	/**
	 * Shared with BlockStream, which yields bytes only while this is Inside.
	 */
	BlockPosition blockPosition;

	class BlockStream extends InputStream {

		@Override
		public int read() throws IOException {
			if (blockPosition != BlockPosition.Inside)
				return -1;
			return readByte();
		}

	}

	/**
	 * Markers and unknown escapes return -1, and a 255 right after the escape restarts it, so 255
	 * 255 1 still reads as a begin marker.
	 */
	private int readByte() throws IOException {
		int value = PackagerConstants.MARK;
		int nextByte = IoUtils.readByte(backStream);
		if (nextByte == PackagerConstants.MARK) {
			do {
				nextByte = IoUtils.readByte(backStream);
				switch (nextByte) {
				case PackagerConstants.INSERT_MARK_VALUE:
					return value;
				case PackagerConstants.BLOCK_BEGIN_VALUE:
					blockPosition = BlockPosition.Begin;
					break;
				case PackagerConstants.BLOCK_END_VALUE:
					blockPosition = BlockPosition.End;
					break;
				}
			} while (nextByte == PackagerConstants.MARK);
			value = -1;
		} else {
			value = nextByte;
		}
		return value;
	}

	public InputStreamPackager(InputStream backStream) {
		this.backStream = new PushbackInputStream(backStream, 2);
		blockStream = new BlockStream();
		blockPosition = BlockPosition.Outside;
	}

	public InputStream openBlock() throws IOException {
		// Everything before the begin marker, data bytes included, is discarded.
		while (blockPosition != BlockPosition.Begin) {
			readByte();
		}
		blockPosition = BlockPosition.Inside;
		return blockStream;
	}

	public boolean closeBlock() throws IOException {
		boolean result = true;
		if (blockPosition == BlockPosition.End) {
			blockPosition = BlockPosition.Outside;
		} else {
			// Reads exactly one more byte and returns true only if that byte ends an end marker;
			// otherwise any unread block data stays in the stream and false is returned.
			readByte();
			if (blockPosition != BlockPosition.End)
				result = false;
			blockPosition = BlockPosition.Outside;
		}
		return result;
	}

}
