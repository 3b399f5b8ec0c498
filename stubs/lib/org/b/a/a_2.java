package org.b.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SOAP client library that no registry serves: the attributes an element
 * carries. Elements read from a reply keep theirs here.
 */
public class a_2 {
    private final List<b_2> attributes = new ArrayList<b_2>();

    /** Number of attributes. */
    public int a() {
        return attributes.size();
    }

    /** Copies attribute index into info. */
    public void a(int index, b_2 info) {
        b_2 attribute = attributes.get(index);
        info.namespace = attribute.namespace;
        info.name = attribute.name;
        info.value = attribute.value;
    }

    void addAttribute(String namespace, String name, Object value) {
        b_2 attribute = new b_2();
        attribute.namespace = namespace == null ? "" : namespace;
        attribute.name = name;
        attribute.value = value;
        attributes.add(attribute);
    }
}
