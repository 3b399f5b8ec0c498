package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SOAP client library that no registry serves: a node of a SOAP object tree.
 * A request is built as one of these (its name and namespace become the body element, each
 * property a child element); a reply is read back into a tree of them, where an element with
 * text only is a String property and an empty element is a SoapObject without properties.
 * Properties are looked up by local name; a namespace prefix in the name is ignored.
 */
public class SoapObject extends AttributeContainer {
    private final String namespace;
    private final String name;
    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace == null ? "" : namespace;
        this.name = name;
    }

    /** Adds a property; the value may be a String, a number, a Boolean or another SoapObject. */
    public SoapObject addProperty(String name, Object value) {
        names.add(localName(name));
        values.add(value);
        return this;
    }

    /** Adds a property when it has a value; a null value adds nothing. */
    public SoapObject addPropertyIfValue(String name, Object value) {
        if (value != null) {
            addProperty(name, value);
        }
        return this;
    }

    /** Adds child as a property named after the child. */
    public SoapObject addSoapObject(SoapObject child) {
        return addProperty(child.name, child);
    }

    /** The value of the first property with this name, or null when there is none. */
    public Object getProperty(String name) {
        int index = indexOf(name);
        // A missing name gives null here, where the library's getProperty and getPropertyAsString
        // throw a RuntimeException for an unknown property.
        return index < 0 ? null : values.get(index);
    }

    /** The value of the named property as text (an empty element reads "anyType{}"), or null. */
    public String getPropertyAsString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    /**
     * The value of the named property as text: defaultValue when the property is missing or
     * null, "" when it is an empty element.
     */
    public String getPropertySafelyAsString(String name, String defaultValue) {
        Object value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof SoapObject && ((SoapObject) value).getPropertyCount() == 0) {
            return "";
        }
        return value.toString();
    }

    /** Number of properties. */
    public int getPropertyCount() {
        return values.size();
    }

    /** The value of property index. */
    public Object getProperty(int index) {
        return values.get(index);
    }

    /** The element name. */
    public String getName() {
        return name;
    }

    /** The element namespace ("" when it has none). */
    public String getNamespace() {
        return namespace;
    }

    /** The name of property index. */
    public String getPropertyName(int index) {
        return names.get(index);
    }

    private int indexOf(String name) {
        String wanted = localName(name);
        for (int k = 0; k < names.size(); k++) {
            if (names.get(k).equals(wanted)) {
                return k;
            }
        }
        return -1;
    }

    private static String localName(String name) {
        if (name == null) {
            return "";
        }
        int colon = name.indexOf(':');
        // Stripping the prefix makes "tns:Result" and "Result" the same property here; the library
        // matches property names exactly as given.
        return colon < 0 ? name : name.substring(colon + 1);
    }

    /** "anyType{}" for an empty node, else "anyType{name=value; name=value; }". */
    @Override
    public String toString() {
        // Always begins with anyType, whatever this node's name, while the library's toString
        // begins with the node's own name, e.g. "Result{...}".
        StringBuilder text = new StringBuilder("anyType{");
        for (int k = 0; k < values.size(); k++) {
            text.append(names.get(k)).append('=').append(values.get(k)).append("; ");
        }
        return text.append('}').toString();
    }
}
