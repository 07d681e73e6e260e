/*
 * Gives a type a name string, which NamedTypeFactoryImpl uses for lookup.
 */
package acp.utils;

public interface INamedType
{
    String getTypeName();
}
