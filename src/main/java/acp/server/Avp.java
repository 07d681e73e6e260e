/*
 * Holds one Avp and converts it to and from its wire form: one type byte, then a length field,
 * then the raw value bytes. Codes 0 to 127 carry a one-byte length, so values can be at most 255
 * bytes, and higher codes carry a two-byte length, up to 65535 bytes. For example, TXT (0x40) with
 * a 3-byte value is written as 0x40, 0x03 and then the three bytes, while PROVE (0x86) gets two
 * length bytes.
 */
package acp.server;

import acp.utils.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Avp {
	public final static int MAX_SHORT_AVP_TYPE = 127;
	public final static int MAX_SHORT_AVP_LENGTH = 255;
	public final static int MAX_LONG_AVP_LENGTH = 65535;

	private AvpType type;
	private byte[] value;

	public Avp() {
		type = null;
		value = null;
	}

	public Avp(AvpType type, byte[] value) {
		this.type = type;
		this.value = value;
	}

	public AvpType getType() {
		return type;
	}

	public void setType(AvpType type) {
		this.type = type;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	public void readFromStream(InputStream stream) throws IOException {
		int typeData = (int) IoUtils.readUnsignedLong(stream, 1);
		// A type byte with no AvpType constant leaves type null, yet the length and value are
		// still consumed; the short or long choice uses the raw byte, not the looked-up type.
		type = AvpType.withData(typeData);
		int length;
		if (typeData <= MAX_SHORT_AVP_TYPE) {
			length = (int) IoUtils.readUnsignedLong(stream, 1);
		} else {
			length = (int) IoUtils.readUnsignedLong(stream, 2);
		}
		value = new byte[length];
		IoUtils.readByteArray(stream, value, 0, length);
	}

	public void writeToStream(OutputStream stream) throws IOException {
		int typeData = type.getData();
		IoUtils.writeLong(stream, 1, typeData);
		int length = value.length;
		if (typeData <= MAX_SHORT_AVP_TYPE) {
			// An oversized value throws before any length is written, but the type byte has
			// already gone to the stream.
			if (length > MAX_SHORT_AVP_LENGTH)
				throw new RuntimeException("Short AVP is too long");

			IoUtils.writeLong(stream, 1, length);
		} else {
			if (length > MAX_LONG_AVP_LENGTH)
				throw new RuntimeException("Long AVP is too long");
			IoUtils.writeLong(stream, 2, length);
		}
		stream.write(value);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null && obj instanceof Avp) {
			Avp avp = (Avp) obj;
			// Types compare by identity, which is enough for enum constants, and values compare by
			// content.
			if (type == avp.type && Arrays.equals(value, avp.value))
				result = true;
		}
		return result;
	}

	@Override
	public int hashCode() {
		return type.getData() ^ Arrays.hashCode(value);
	}
}
