/*
 * Creates BASE instances from a type key and lists the keys it knows.
 */
package acp.utils;

import java.util.Collection;

public interface IFactory <TYPE, BASE>
{
    BASE createInstance(TYPE type);
    Collection<TYPE> getAllTypes();
}
