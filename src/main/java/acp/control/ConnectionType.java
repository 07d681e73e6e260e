/*
 * Kind of connection; the connector, listener and settings factories are keyed by it, and the
 * settings XML stores it by its name.
 */
package acp.control;

import acp.utils.INamedType;

public enum ConnectionType implements INamedType {
	SOCKET_STREAM;

	@Override
	public String getTypeName() {
		return name();
	}
}
