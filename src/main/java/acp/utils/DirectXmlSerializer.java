/*
 * Reads and writes objects that persist themselves to XML. Reading creates a fresh instance of the
 * class given at construction and lets it fill itself from the element. Writing delegates to the
 * object.
 */
package acp.utils;

import org.w3c.dom.Element;

public class DirectXmlSerializer<T extends IXmlPersistence>
        implements IXmlSerializer<T>
{
    private Class<? extends T> typeClass;

    public DirectXmlSerializer(Class<? extends T> typeClass)
    {
        this.typeClass = typeClass;
    }

    @Override
    public T readObjectFromXmlElement(Element element)
    {
        try
        {
            // Class.newInstance needs an accessible no-argument constructor. Any failure here,
            // including one thrown by readFromElement, is rethrown as a RuntimeException.
            T instance = typeClass.newInstance();
            instance.readFromElement(element);
            return instance;
        }
        catch (Throwable ex)
        {
            throw new RuntimeException("Cannot deserialize object", ex);
        }
    }

    @Override public void writeObjectToXmlElement(T object, Element element)
    {
        object.writeToElement(element);
    }
}
