/*
 * Settings of a connector to the parent node; each connection type has its own subclass, which the
 * settings XML names by its type.
 */
package acp.control;

import acp.utils.ITypedObject;
import acp.utils.IXmlPersistence;

public abstract class ConnectorSettings implements IXmlPersistence, ITypedObject<ConnectionType> {
}
