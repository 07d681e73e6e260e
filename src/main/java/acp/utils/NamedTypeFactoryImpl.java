/*
 * Adds lookup by name to FactoryImpl. registerType also records each type under its getTypeName,
 * and getTypeByName returns null for an unknown name. If two types share a name, only the later
 * one stays in the name map.
 */
package acp.utils;

import java.util.HashMap;
import java.util.Map;

public class NamedTypeFactoryImpl <TYPE extends INamedType, BASE>
        extends FactoryImpl<TYPE, BASE>
        implements INamedTypeFactory<TYPE, BASE>
{
    private Map<String, TYPE> nameMap = new HashMap<>();

    @Override public TYPE getTypeByName(String typeName)
    {
        return nameMap.get(typeName);
    }

    public void registerType(TYPE type, Class<? extends BASE> typeClass)
    {
        super.registerType(type, typeClass);
        nameMap.put(type.getTypeName(), type);
    }
}
