/*
 * Stores objects of several classes in one XML shape by writing each object's type name into a
 * type attribute. Writing sets that attribute before the object writes its own content. Reading
 * looks the name up in the factory, creates that class and lets the new instance read the element.
 */
package acp.utils;

import org.w3c.dom.Element;

public class PolymorphXmlSerializer
        <TYPE extends INamedType, BASE extends IXmlPersistence & ITypedObject<TYPE>>
        implements IXmlSerializer<BASE>
{
    private final static String ATTRIBUTE_TYPE = "type";
    
    private INamedTypeFactory<TYPE, BASE> factory;

    public PolymorphXmlSerializer(INamedTypeFactory<TYPE, BASE> factory)
    {
        this.factory = factory;
    }

    @Override public BASE readObjectFromXmlElement(Element element)
    {
        String name = element.getAttribute(ATTRIBUTE_TYPE);
        // An unknown name gives a null type, which createInstance must then reject. FactoryImpl
        // does so by throwing from its map lookup.
        TYPE type = factory.getTypeByName(name);
        BASE instance = factory.createInstance(type);
        instance.readFromElement(element);
        return instance;
    }

    @Override public void writeObjectToXmlElement(BASE object, Element element)
    {
        TYPE type = object.getType();
        String name = type.getTypeName();
        element.setAttribute(ATTRIBUTE_TYPE, name);
        object.writeToElement(element);
    }
}
