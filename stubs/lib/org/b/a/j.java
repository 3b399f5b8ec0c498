package org.b.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SOAP client library that no registry serves: a node of a SOAP object tree.
 * A request is built as one of these (its name and namespace become the body element, each
 * property a child element); a reply is read back into a tree of them, where an element with
 * text only is a String property and an empty element is a j without properties.
 * Properties are looked up by local name; a namespace prefix in the name is ignored.
 */
public class j extends a_2 {
    private final String namespace;
    private final String name;
    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    public j(String namespace, String name) {
        this.namespace = namespace == null ? "" : namespace;
        this.name = name;
    }

    /** Adds a property; the value may be a String, a number, a Boolean or another j. */
    public j c(String name, Object value) {
        names.add(localName(name));
        values.add(value);
        return this;
    }

    /** Adds a property when it has a value; a null value adds nothing. */
    public j d(String name, Object value) {
        if (value != null) {
            c(name, value);
        }
        return this;
    }

    /** Adds child as a property named after the child. */
    public j a(j child) {
        return c(child.name, child);
    }

    /** The value of the first property with this name, or null when there is none. */
    public Object c(String name) {
        int index = indexOf(name);
        return index < 0 ? null : values.get(index);
    }

    /** The value of the named property as text (an empty element reads "anyType{}"), or null. */
    public String d(String name) {
        Object value = c(name);
        return value == null ? null : value.toString();
    }

    /**
     * The value of the named property as text: defaultValue when the property is missing or
     * null, "" when it is an empty element.
     */
    public String b(String name, String defaultValue) {
        Object value = c(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof j && ((j) value).b() == 0) {
            return "";
        }
        return value.toString();
    }

    /** Number of properties. */
    public int b() {
        return values.size();
    }

    /** The value of property index. */
    public Object a_(int index) {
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
        return colon < 0 ? name : name.substring(colon + 1);
    }

    /** "anyType{}" for an empty node, else "anyType{name=value; name=value; }". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("anyType{");
        for (int k = 0; k < values.size(); k++) {
            text.append(names.get(k)).append('=').append(values.get(k)).append("; ");
        }
        return text.append('}').toString();
    }
}
