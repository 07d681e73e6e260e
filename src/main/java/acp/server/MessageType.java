/*
 * Lists the message types with their 3-bit wire codes and maps a code back to its constant through
 * a lookup table built when the enum loads.
 */
package acp.server;

/**
 * posibles tipos de mensaje con los que se puede iniciar una nueva transacción
 * (no son todos los que se están utilizando sino solo los que se utilizan para
 * inicializar una transmisión)
 * 
 */
public enum MessageType
{
	START(0x00), OFFER(0x01), RESPONSE(0x02), REQUEST(0x05), SPECIFY(0x06), FINISH(0x07);
	/**
	 * se mantiene una tabla que para cada valor que tiene el tipo, contiene
	 * instancia del mismo tipo
	 */
	private static MessageType[] valuesWithData = initializeValuesWithData();

	/**
	 * dato que contiene el tipo
	 */
	private int data;

	private MessageType(int data)
	{
		this.data = data;
	}

	/**
	 * @return el dato que se le asigno al tipo
	 */
	public int getData()
	{
		return data;
	}

	/**
	 * @param data
	 *            con lo que se buscará el tipo
	 * @return el tipo asociado al dato
	 */
	public static MessageType withData(int data)
	{
		// The code must lie in 0..7, otherwise an ArrayIndexOutOfBoundsException is thrown; codes
		// 3 and 4 return null.
		return valuesWithData[data];
	}

	private static MessageType[] initializeValuesWithData()
	{
		// Eight slots cover every 3-bit code.
		MessageType[] ret = new MessageType[8];
		for(MessageType type : values())
			ret[type.data] = type;
		return ret;
	}

	/**
	 * @return si es un mensaje que provino del que inició la conexión (la que
	 *         hace las peticiones)
	 */
	public boolean isFromInitiator()
	{
		// Even codes come from the initiator: START, RESPONSE and SPECIFY do, while OFFER, REQUEST
		// and FINISH do not.
		return (data & 1) == 0;
	}
}
