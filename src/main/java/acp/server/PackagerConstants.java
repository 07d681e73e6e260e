package acp.server;

/**
 * constantes del protocolo de empaquetado en bloques
 * 
 */
public class PackagerConstants
{
	/**
	 * byte 255 (0xFF) que indica que el siguiente byte es un valor de control
	 */
	public static final int MARK = 255;

	/**
	 * comienza un bloque
	 */
	public static final int BLOCK_BEGIN_VALUE = 1;

	/**
	 * termina el bloque
	 */
	public static final int BLOCK_END_VALUE = 2;

	/**
	 * indica que la marca anterior es un byte 255 de los datos y no una
	 * orden de control
	 */
	public static final int INSERT_MARK_VALUE = 0;

}
