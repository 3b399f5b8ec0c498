package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SOAP client library that no registry serves: the attributes an element
 * carries. Elements read from a reply keep theirs here.
 */
public class AttributeContainer {
    private final List<AttributeInfo> attributes = new ArrayList<AttributeInfo>();

    /** Number of attributes. */
    public int getAttributeCount() {
        return attributes.size();
    }

    /** Copies attribute index into info. */
    public void getAttributeInfo(int index, AttributeInfo info) {
        AttributeInfo attribute = attributes.get(index);
        info.namespace = attribute.namespace;
        info.name = attribute.name;
        info.value = attribute.value;
    }

    /**
     * Package-private here, so only the reply reader adds attributes; the library's addAttribute
     * methods are public.
     */
    void addAttribute(String namespace, String name, Object value) {
        AttributeInfo attribute = new AttributeInfo();
        attribute.namespace = namespace == null ? "" : namespace;
        attribute.name = name;
        attribute.value = value;
        attributes.add(attribute);
    }
}
