/*
 * Settings of a listener; each connection type has its own subclass, which the settings XML names
 * by its type.
 */
package acp.control;

import acp.utils.ITypedObject;
import acp.utils.IXmlPersistence;

public abstract class ListenerSettings implements IXmlPersistence, ITypedObject<ConnectionType> {
}
