/*
 * The parent connector as the server keeps it: its settings, or null when no parent is set. In XML
 * the settings are a child element whose type attribute names their class.
 */
package acp.control;

import acp.utils.IXmlPersistence;
import acp.utils.IXmlSerializer;
import acp.utils.NamedTypeFactoryImpl;
import acp.utils.PolymorphXmlSerializer;
import acp.utils.XmlUtils;

import org.w3c.dom.Element;

public class ConnectorInfo implements IXmlPersistence {

	private static final String ELEMENT_SETTINGS = "settings";
	private static final IXmlSerializer<ConnectorSettings> serializer = initializeSerializer();

	private ConnectorSettings settings;

	private static IXmlSerializer<ConnectorSettings> initializeSerializer() {
		NamedTypeFactoryImpl<ConnectionType, ConnectorSettings> factory = new NamedTypeFactoryImpl<>();
		factory.registerType(SocketStreamConnectorSettings.TYPE, SocketStreamConnectorSettings.class);
		return new PolymorphXmlSerializer<>(factory);
	}

	public ConnectorSettings getSettings() {
		return settings;
	}

	public void setSettings(ConnectorSettings settings) {
		this.settings = settings;
	}

	@Override
	public void readFromElement(Element element) {
		Element elementSettings = XmlUtils.getChildElementWithName(element, ELEMENT_SETTINGS);
		settings = elementSettings == null ? null : serializer.readObjectFromXmlElement(elementSettings);
	}

	@Override
	public void writeToElement(Element element) {
		if (settings != null) {
			serializer.writeObjectToXmlElement(settings, XmlUtils.addChildElement(element, ELEMENT_SETTINGS));
		}
	}
}
