/*
 * Holds one protocol message as a type, a per-connection transaction id and an ordered list of
 * AVPs, and converts it to and from a binary form. The layout is a type byte, a 3-byte transaction
 * id and a 3-byte total length, followed by the encoded AVPs; the length counts the 7 header bytes
 * too. readFromStream() replaces the current contents from a stream. writeToStream() encodes the
 * AVPs into memory first so their size is known before the length is written.
 */
package acp.server;

import acp.utils.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * Mensaje, valor compuesto por el header (tipo, tamaño, id) y un conjunto de
 * attribute value pair
 * 
 */
public class Message
{
	/**
	 * tamaño fijo del header (3 bytes para id, 3 para tamaño, 1 para tipo)
	 */
	private static final int HEADER_SIZE = 7;

	/**
	 * tipo de mensaje
	 */
	private MessageType messageType = null;

	/**
	 * id de la transacción dentro de la conexión
	 */
	private int connectionTransactionId = 0;

	/**
	 * lista de avp que conforman el mensaje (generalmente se obtiene a través
	 * del método findAvpWithType)
	 */
	private List<Avp> avpList = new ArrayList<>();

	/**
	 * Leaves the type null, so it must be set before writeToStream() or hashCode() is called.
	 */
	public Message()
	{
	}

	/**
	 * constructor del mensaje
	 * 
	 * @param messageType
	 *            tipo del mensaje
	 * @param connectionTransactionId
	 *            id de la transacción dentro de la conexión
	 * @param avpArray
	 *            conjunto de avp que conforman el mensaje
	 */
	public Message(MessageType messageType, int connectionTransactionId, Avp[] avpArray)
	{
		this.messageType = messageType;
		this.connectionTransactionId = connectionTransactionId;
		// The array is copied into a new list, so adding AVPs later neither touches the caller's
		// array nor is limited by its fixed size.
		this.avpList = new ArrayList<Avp>(Arrays.asList(avpArray));
	}

	/**
	 * @return tipo del mensaje
	 */
	public MessageType getMessageType()
	{
		return messageType;
	}

	/**
	 * @param messageType
	 *            tipo del mensaje
	 */
	public void setMessageType(MessageType messageType)
	{
		this.messageType = messageType;
	}

	/**
	 * @return id  la transacción dentro de la conexión
	 */
	public int getConnectionTransactionId()
	{
		return connectionTransactionId;
	}

	/**
	 * @param connectionTransactionId
	 *            id  la transacción dentro de la conexión
	 */
	public void setConnectionTransactionId(int connectionTransactionId)
	{
		this.connectionTransactionId = connectionTransactionId;
	}

	/**
	 * @return la cantidad de avps que contiene el mensaje
	 */
	public int getAvpCount()
	{
		return avpList.size();
	}

	/**
	 * devuelve el avp del mensaje que se encuentra en una determinada posición
	 * 
	 * @param index
	 *            posición deseada
	 * @return avp que se encuentra en la posición index-ésima
	 */
	public Avp getAvpAt(int index)
	{
		return avpList.get(index);
	}

	/**
	 * @param avp
	 *            agrega un avp más al mensaje
	 */
	public void addAvp(Avp avp)
	{
		avpList.add(avp);
	}

	/**
	 * recoge el primer avp de la lista cuyo tipo es el que se pide, si no lo
	 * consigue devuelve null
	 * 
	 * @param type
	 *            tipo que se está buscando
	 * @return el primer avp que sea del tipo type, null si no hay ninguno
	 */
	public Avp findAvpWithType(AvpType type)
	{
		// AvpType is an enum, so == compares constants. When several AVPs share a type, the one
		// added earliest is returned.
		for(Avp avp : avpList)
			if(avp.getType() == type)
				return avp;
		return null;
	}

	/**
	 * llena el mensaje con lo que lee de la entrada (header y luego la lista
	 * de avp)
	 * 
	 * @param inputStream
	 *            a partir de donde se tiene que leer
	 * @throws IOException
	 *             cuando hubo algún error leyendo de la entrada
	 */
	public void readFromStream(InputStream inputStream) throws IOException
	{
		// header
		int typeData = IoUtils.readByte(inputStream);
		// Only the low 3 bits select the type, so the 0x80 flag set by writeToStream() is ignored.
		// Codes 3 and 4 have no MessageType and give null.
		messageType = MessageType.withData(typeData & 7);
		connectionTransactionId = (int)IoUtils.readUnsignedLong(inputStream, 3);
		int length = (int)IoUtils.readUnsignedLong(inputStream, 3);
		// For example, a length field of 20 leaves 13 bytes of AVP data, a length of 7 leaves
		// none, and anything below 7 is rejected.
		int avpsLeftLength = length - HEADER_SIZE;

		if(avpsLeftLength < 0)
			throw new IOException("Invalid length in input data");
		// el tercer dato contiene el tamaño total, puedo hacer una sola lectura
		// de todo eso y luego leer del buffer la lista de avp
		byte[] avpsData = new byte[avpsLeftLength];
		// Reading the whole AVP block first confines AVP parsing to exactly these bytes, so AVP
		// decoding can never read into the next message on the stream.
		IoUtils.readByteArray(inputStream, avpsData, 0, avpsLeftLength);

		// ahora sí me queda el input stream en la lista de avp
		InputStream avpStream = new ByteArrayInputStream(avpsData);
		// Any AVPs held before are discarded before parsing starts.
		avpList.clear();
		// AVPs are decoded back to back until the buffer is used up; the header carries no AVP
		// count.
		while(avpStream.available() > 0)
		{
			Avp avp = new Avp();
			avp.readFromStream(avpStream);
			avpList.add(avp);
		}
		avpStream.close();
	}

	/**
	 * vuelca el mensaje al stream
	 * 
	 * @param outputStream
	 *            donde se tiene que escribir
	 * @throws IOException
	 *             cuando hubo algún error escribiendo en la salida
	 */
	public void writeToStream(OutputStream outputStream) throws IOException
	{
		// header
		outputStream.write(messageType.getData() | 0x80); // bit alto en 1 (máximo 0x87)
		IoUtils.writeLong(outputStream, 3, connectionTransactionId);

		// tendré que primero armar los avps en un output stream en memoria para
		// obtener el tamaño total y poder escribirlo antes del conjunto y
		// luego reenviar lo escrito en memoria
		ByteArrayOutputStream avpsOutputStream = new ByteArrayOutputStream();
		for(Avp avp : avpList)
			avp.writeToStream(avpsOutputStream);
		// For example, AVPs that encode to 13 bytes give a length field of 20.
		int length = avpsOutputStream.size() + HEADER_SIZE;
		IoUtils.writeLong(outputStream, 3, length);
		avpsOutputStream.writeTo(outputStream);
		avpsOutputStream.close();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj != null && obj instanceof Message)
		{
			Message other = (Message)obj;
			// Equal messages need the same type constant, the same id, and AVP lists that are
			// equal element by element in order, which relies on Avp.equals.
			return messageType == other.messageType && connectionTransactionId == other.connectionTransactionId && avpList.equals(other.avpList);
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Mixes the same three parts that equals() compares, so equal messages hash alike.
		return messageType.getData() ^ connectionTransactionId ^ avpList.hashCode();
	}
}
