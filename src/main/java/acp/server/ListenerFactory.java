/*
 * Builds one shared factory when the class loads, mapping each supported ConnectionType to the
 * IListener implementation that serves it.
 */
package acp.server;

import acp.control.ConnectionType;
import acp.control.SocketStreamConnectorSettings;
import acp.utils.INamedTypeFactory;
import acp.utils.NamedTypeFactoryImpl;

/**
 * factory de los listeners según el tipo de conexión
 */
public class ListenerFactory
{
	private static INamedTypeFactory<ConnectionType, IListener> factory = initializeFactory();

	/**
	 * registra los diferentes tipos de listener soportados, por más
	 * información acerca del tipo, ver ConnectionType
	 * 
	 * @return factory inicializado con los diferentes tipos registrados
	 */
	private static INamedTypeFactory<ConnectionType, IListener> initializeFactory()
	{
		NamedTypeFactoryImpl<ConnectionType, IListener> ret = new NamedTypeFactoryImpl<>();
		// The socket stream type is the only one registered. Lookups must use this same
		// ConnectionType value, taken from SocketStreamConnectorSettings.TYPE.
		ret.registerType(SocketStreamConnectorSettings.TYPE, SocketStreamListener.class);
		return ret;
	}

	/**
	 * @return factory de listeners
	 */
	public static INamedTypeFactory<ConnectionType, IListener> getFactory()
	{
		return factory;
	}
}
