package org.ksoap2.serialization;

/**
 * Stand-in for the SOAP client library that no registry serves: one attribute of an element
 * (namespace, name, value), filled in by {@link AttributeContainer#getAttributeInfo(int, AttributeInfo)}.
 */
public class AttributeInfo {
    String namespace;
    String name;
    Object value;

    public AttributeInfo() {
    }

    /** The attribute's namespace ("" when it has none). */
    public String getNamespace() {
        return namespace;
    }

    /** The attribute's local name. */
    public String getName() {
        return name;
    }

    /** The attribute's value. */
    public Object getValue() {
        return value;
    }
}
