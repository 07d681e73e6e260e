/*
 * Maps type keys to implementation classes and creates new instances by key through the
 * no-argument constructor. Keys are held in a TreeMap, so they need a natural ordering, and
 * getAllTypes returns them sorted in a read-only view backed by the map.
 */
package acp.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class FactoryImpl <TYPE, BASE>
        implements IFactory<TYPE, BASE>
{
    private Map<TYPE, Class<? extends BASE>> typeMap = new TreeMap<>();

    @Override public Collection<TYPE> getAllTypes()
    {
        return Collections.unmodifiableCollection(typeMap.keySet());
    }

    @Override public BASE createInstance(TYPE type)
    {
        Class<? extends BASE> typeClass = typeMap.get(type);
        // An unregistered type throws here. A null type throws NullPointerException earlier, in
        // the TreeMap lookup.
        if (typeClass == null)
        {
            throw new RuntimeException(
                    "Factory has not registered type " + type.toString());
        }
        try
        {
            return typeClass.newInstance();
        }
        catch (Exception ex)
        {
            throw new RuntimeException(
                    "Cannot create instance of type " + type.toString(), ex);
        }
    }

    public void registerType(TYPE type, Class<? extends BASE> typeClass)
    {
        // Registering the same key again replaces its class.
        typeMap.put(type, typeClass);
    }
}
