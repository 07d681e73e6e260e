/*
 * Stream helpers that treat end of stream as an error. Each read throws IOException rather than
 * returning -1 or a short count. Integers are read and written big-endian, with the most
 * significant byte first.
 */
package acp.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils
{
    public static int readByte(InputStream stream) throws IOException
    {
        int val = stream.read();
        if (val < 0)
            throw new IOException("End of stream reached");
        return val;
    }

    public static void readByteArray(InputStream stream, byte[] buffer, int offset, int length) throws IOException
    {
        int bytesRead = 0;
        while (bytesRead < length)
        {
            // read may return fewer bytes than requested, so the loop repeats until all length
            // bytes have arrived.
            int ret = stream.read(buffer, offset + bytesRead, length - bytesRead);
            if (ret < 0)
                throw new IOException("End of stream reached");

            bytesRead += ret;
        }
    }

    public static long readUnsignedLong(InputStream stream, int byteCount) throws IOException
    {
        long value = 0;
        for (int i = 0; i < byteCount; i++)
        {
            int currentByte = readByte(stream);
            // Example: the bytes 0x01 then 0x02 give (1 << 8) | 2 = 258.
            value = (value << 8) | currentByte;
        }
        return value;
    }
    
    public static long readSignedLong(InputStream stream, int byteCount) throws IOException
    {
        long value = readUnsignedLong(stream, byteCount);
        // Sign-extends from the top bit of the field. For byteCount 2 and raw value 0xFFFE, bit 15
        // is set, so every higher bit is filled and the result is -2. An 8-byte value is already
        // signed.
        if (byteCount < 8 && (value & (1L << (byteCount * 8 - 1))) != 0)
            value |= -1L << (byteCount * 8);
        return value;
    }

    public static void writeLong(OutputStream stream, int byteCount, long value) throws IOException
    {
        byte[] buffer = new byte[byteCount];
        // Fills the buffer from the last byte backwards and keeps only the low byteCount bytes of
        // value. For example, writeLong(s, 2, 258) writes 0x01 then 0x02.
        for (int i = byteCount - 1; i >= 0; i--)
        {
            buffer[i] = (byte)value;
            value = value >>> 8;
        }
        stream.write(buffer);
    }
}
