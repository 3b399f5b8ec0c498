package org.b.a;

/**
 * Stand-in for the SOAP client library that no registry serves: one attribute of an element
 * (namespace, name, value), filled in by {@link a_2#a(int, b_2)}.
 */
public class b_2 {
    String namespace;
    String name;
    Object value;

    public b_2() {
    }

    /** The attribute's namespace ("" when it has none). */
    public String c() {
        return namespace;
    }

    /** The attribute's local name. */
    public String b() {
        return name;
    }

    /** The attribute's value. */
    public Object e() {
        return value;
    }
}
