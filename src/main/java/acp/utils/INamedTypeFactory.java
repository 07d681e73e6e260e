/*
 * A factory whose types can also be found by name, which is what PolymorphXmlSerializer relies on.
 */
package acp.utils;

public interface INamedTypeFactory <TYPE extends INamedType, BASE>
        extends IFactory<TYPE, BASE>
{
    TYPE getTypeByName(String typeName);
}
