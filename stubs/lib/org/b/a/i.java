package org.b.a;

/**
 * Stand-in for the SOAP client library that no registry serves: the property description, of
 * which the app uses only the classes that stand for the XML Schema primitive types.
 */
public class i {
    /** xsd:string */
    public static final Class b = String.class;
    /** xsd:int */
    public static final Class c = Integer.class;
    /** xsd:long */
    public static final Class d = Long.class;
    /** xsd:boolean */
    public static final Class e = Boolean.class;
}
