/*
 * Converts objects of type T to and from DOM elements, and the caller supplies the element in both
 * directions.
 */
package acp.utils;

import org.w3c.dom.Element;

public interface IXmlSerializer<T>
{
    T readObjectFromXmlElement(Element element);
    void writeObjectToXmlElement(T object, Element element);
}
