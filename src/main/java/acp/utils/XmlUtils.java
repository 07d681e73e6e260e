/*
 * DOM helpers. One creates a child element in the parent's own document and appends it. The other
 * finds a child element by name.
 */
package acp.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtils
{
    public static Element addChildElement(Element parent, String name)
    {
        Document document = parent.getOwnerDocument();
        Element child = document.createElement(name);
        parent.appendChild(child);
        return child;
    }

    public static Element getChildElementWithName(Element parent, String name)
    {
        Node node = parent.getFirstChild();
        // Scans direct children only and skips text and comment nodes. It returns the first
        // element whose getNodeName matches, including any prefix, or null when none does.
        while (node != null)
        {
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
            {
                return (Element)node;
            }
            node = node.getNextSibling();
        }
        return null;
    }
}
