/*
 * Role of a node: ROOT answers through its script, TRANSIT forwards between its children and its
 * parent, LEAF opens transactions from its script and hands the answers back to it. The settings
 * file stores the type by its name.
 */
package acp.control;

import acp.utils.INamedType;

public enum ServerType implements INamedType {
	ROOT, TRANSIT, LEAF;

	@Override
	public String getTypeName() {
		return name();
	}
}
