/*
 * Frames data written to an underlying stream into delimited blocks, escaping each byte equal to
 * the 255 mark inside a block so that a reader can tell data bytes from control pairs. Callers
 * must alternate openBlock() and closeBlock(), and write block content only in between through the
 * single reused BlockOutputStream.
 */
package acp.server;

import java.io.IOException;
import java.io.OutputStream;

/**
 * escribe sobre el stream original bloques delimitados por marcas: cada
 * bloque comienza con la marca 255 seguida del valor de comienzo y termina
 * con la marca seguida del valor de fin; un byte 255 dentro del bloque se
 * escribe como la marca seguida del valor de inserción. El OutputStream de
 * adentro se usa para cada bloque, no tiene sentido crear uno para cada bloque
 * 
 * 
 */
public class OutputStreamPackager
{
	/**
	 * stream de salida original a partir del cual se arma el stream objeto de
	 * la clase
	 */
	final OutputStream backStream;

	/**
	 * stream que escribe el contenido de un bloque
	 */
	final BlockOutputStream blockStream;

	/**
	 * indica si hay un bloque abierto
	 */
	boolean blockOpened;

	/**
	 * crea el packager para el stream de salida original
	 * 
	 * @param backStream
	 *            es el stream de salida original donde se escriben los
	 *            bloques
	 */
	public OutputStreamPackager(OutputStream backStream)
	{
		this.backStream = backStream;
		blockStream = new BlockOutputStream();
		blockOpened = false;
	}

	/**
	 * abre el bloque y retorna un objeto de tipo OutputStream que representa el
	 * bloque
	 * 
	 * @return OutputStream que representa el bloque
	 * @throws IOException
	 *             si hubo algún error escribiendo en la salida
	 */
	public OutputStream openBlock() throws IOException
	{
		if (blockOpened)
		{
			throw new RuntimeException("Block is already opened");
		}
		
		// For example, a block holding the data bytes 0x41 0xFF goes out as FF 01 41 FF 00 FF 02.
		backStream.write(PackagerConstants.MARK);
		backStream.write(PackagerConstants.BLOCK_BEGIN_VALUE);
		blockOpened = true;
		return blockStream;
	}

	/**
	 * cierra el bloque abierto escribiendo la marca de fin
	 * 
	 * @throws IOException
	 *             si hubo algún error escribiendo en la salida
	 */
	public void closeBlock() throws IOException
	{
		if (!blockOpened)
		{
			throw new RuntimeException("Block is not opened");
		}
		
		backStream.write(PackagerConstants.MARK);
		backStream.write(PackagerConstants.BLOCK_END_VALUE);
		blockOpened = false;
	}

	/**
	 * escribe el contenido del bloque, escapando los bytes iguales a la marca
	 * 
	 * 
	 */
	class BlockOutputStream extends OutputStream
	{
		/**
		 * Only the single-byte write is overridden, so array writes from OutputStream's default
		 * methods also pass through this escaping one byte at a time. Closing this stream does not
		 * close backStream.
		 */
		@Override
		public void write(int b) throws IOException
		{

			if (!blockOpened)
			{
				throw new RuntimeException("Block is not opened");
			}

			// Masking to the low 8 bits makes a value such as -1, which is how a 0xFF byte arrives
			// from a signed byte array, compare equal to the 255 mark.
			int byteToWrite = b & 0xFF;
			if (byteToWrite != PackagerConstants.MARK)
			{
				backStream.write(byteToWrite);
			}
			else
			{
				backStream.write(PackagerConstants.MARK);
				backStream.write(PackagerConstants.INSERT_MARK_VALUE);
			}

		}
	}
}
