/*
 * One configured listener as the server keeps it: its ID in the listener map and its settings. In
 * XML the ID is an attribute and the settings a child element whose type attribute names their
 * class.
 */
package acp.control;

import acp.utils.IXmlPersistence;
import acp.utils.IXmlSerializer;
import acp.utils.NamedTypeFactoryImpl;
import acp.utils.PolymorphXmlSerializer;
import acp.utils.XmlUtils;

import org.w3c.dom.Element;

public class ListenerInfo implements IXmlPersistence {

	private static final String ATTRIBUTE_ID = "id";
	private static final String ELEMENT_SETTINGS = "settings";
	private static final IXmlSerializer<ListenerSettings> serializer = initializeSerializer();

	private int id;
	private ListenerSettings settings;

	private static IXmlSerializer<ListenerSettings> initializeSerializer() {
		NamedTypeFactoryImpl<ConnectionType, ListenerSettings> factory = new NamedTypeFactoryImpl<>();
		factory.registerType(SocketStreamListenerSettings.TYPE, SocketStreamListenerSettings.class);
		return new PolymorphXmlSerializer<>(factory);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ListenerSettings getSettings() {
		return settings;
	}

	public void setConfig(ListenerSettings settings) {
		this.settings = settings;
	}

	@Override
	public void readFromElement(Element element) {
		id = Integer.parseInt(element.getAttribute(ATTRIBUTE_ID));
		settings = serializer.readObjectFromXmlElement(XmlUtils.getChildElementWithName(element, ELEMENT_SETTINGS));
	}

	@Override
	public void writeToElement(Element element) {
		element.setAttribute(ATTRIBUTE_ID, Integer.toString(id));
		serializer.writeObjectToXmlElement(settings, XmlUtils.addChildElement(element, ELEMENT_SETTINGS));
	}

	@Override
	public String toString() {
		return id + ": " + settings;
	}
}
