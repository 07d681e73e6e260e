/*
 * PolymorphXmlSerializer calls getType to write an object's type name.
 */
package acp.utils;

/*
 * Interface applicable to objects with a specific type.
 * Specific type is represented by a type identifier object of type TYPE.
 */
public interface ITypedObject<TYPE>
{
    TYPE getType();
}
