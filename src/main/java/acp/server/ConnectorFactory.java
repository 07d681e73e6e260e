/*
 * Static registry from ConnectionType to connector class, built once during class initialisation.
 * Only the socket stream connector is registered, so any other type has no entry.
 */
package acp.server;

import acp.control.ConnectionType;
import acp.control.SocketStreamConnectorSettings;
import acp.utils.INamedTypeFactory;
import acp.utils.NamedTypeFactoryImpl;

public class ConnectorFactory {
	
	private static INamedTypeFactory<ConnectionType, IConnector> factory = initializeFactory();
	
	private static INamedTypeFactory<ConnectionType, IConnector> initializeFactory() {
		NamedTypeFactoryImpl<ConnectionType, IConnector> newFactory = new NamedTypeFactoryImpl<ConnectionType, IConnector>();
		newFactory.registerType(SocketStreamConnectorSettings.TYPE, SocketStreamConnector.class);
		return newFactory;
	}

	public static INamedTypeFactory<ConnectionType, IConnector> getFactory() {
		return factory;
	}
	
}
