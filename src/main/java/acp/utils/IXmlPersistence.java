/*
 * For objects that load their own state from a DOM element and save it into one.
 */
package acp.utils;

import org.w3c.dom.Element;

public interface IXmlPersistence
{
    void readFromElement(Element element);
    void writeToElement(Element element);
}
