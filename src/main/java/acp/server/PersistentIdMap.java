/*
 * Adds XML persistence to IdMap, whose ids lie between minId and maxId. Writing turns each stored
 * pair into an entry element that holds an id element with the number as text and a value element
 * filled by the IXmlSerializer. Reading rebuilds the inherited map from such entry elements.
 */
package acp.server;

import acp.utils.IXmlPersistence;
import acp.utils.IXmlSerializer;
import acp.utils.XmlUtils;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * extiende a IdMap para que se pueda persistir en XML (está preparado para
 * almacenar implementadores de IXmlPersistence)
 * 
 */
public class PersistentIdMap<V extends IXmlPersistence> extends IdMap<V> implements IXmlPersistence
{
	/**
	 * nombre de los elementos utilizados al parsear el XML
	 */
	private static final String ELEMENT_ENTRY = "entry", ELEMENT_ID = "id", ELEMENT_VALUE = "value";

	/**
	 * serializador que está en conocimiento del tipo almacenado (en un momento
	 * se le pasa un elemento que contiene el dato serializado y el serializador
	 * sabe como pasarlo a un objeto)
	 */
	private final IXmlSerializer<V> serializer;

	/**
	 * construye el map para almacenar ids y objetos del tipo indicado conforme
	 * al serializador pasado
	 * 
	 * @param minId
	 *            Identificador mínimo del intervalo de ids disponibles
	 * @param maxId
	 *            Identificador máximo del intervalo de ids disponibles
	 * @param serializer
	 *            manejador del tipo de objetos almacenado
	 */
	public PersistentIdMap(int minId, int maxId, IXmlSerializer<V> serializer)
	{
		super(minId, maxId);
		this.serializer = serializer;
	}

	@Override
	public void writeToElement(Element element)
	{
		for(Map.Entry<Integer, V> entry : map.entrySet())
		{
			// <entry>
			Element elementEntry = XmlUtils.addChildElement(element, ELEMENT_ENTRY);

			// 	<id>3</id>
			Element elementId = XmlUtils.addChildElement(elementEntry, ELEMENT_ID);
			elementId.setTextContent(entry.getKey().toString());

			// 	<value>
			Element elementValue = XmlUtils.addChildElement(elementEntry, ELEMENT_VALUE);
			// The serializer alone decides what goes inside the value element.
			serializer.writeObjectToXmlElement(entry.getValue(), elementValue);
		}
	}

	@Override
	public void readFromElement(Element element)
	{
		// Reading replaces the contents rather than merging: entries present before the call are
		// lost.
		map.clear();
		// getElementsByTagName searches all descendants, not only direct children, in document
		// order.
		NodeList entryList = element.getElementsByTagName(ELEMENT_ENTRY);
		int entryCount = entryList.getLength();
		for(int i = 0; i < entryCount; ++i)
		{
			Node entryNode = entryList.item(i);
			if(entryNode.getNodeType() != Node.ELEMENT_NODE)
				continue;

			// <entry>
			Element entryElement = (Element)entryNode;

			//	<id>3</id>
			Element elementId = XmlUtils.getChildElementWithName(entryElement, ELEMENT_ID);
			// Id text that is not a number throws NumberFormatException and stops the read,
			// leaving only the entries loaded before it.
			int id = Integer.parseInt(elementId.getTextContent());

			// <value>
			Element elementValue = XmlUtils.getChildElementWithName(entryElement, ELEMENT_VALUE);
			V value = serializer.readObjectFromXmlElement(elementValue);

			// Entries go straight into the inherited map under their stored ids; when an id
			// appears twice, the value read last is kept.
			map.put(id, value);
		}
	}
}
