package org.ksoap2.serialization;

/**
 * Stand-in for the SOAP client library that no registry serves: the property description, of
 * which the app uses only the classes that stand for the XML Schema primitive types.
 */
public class PropertyInfo {
    /** xsd:string */
    public static final Class STRING_CLASS = String.class;
    /** xsd:int */
    public static final Class INTEGER_CLASS = Integer.class;
    /** xsd:long */
    public static final Class LONG_CLASS = Long.class;
    /** xsd:boolean */
    public static final Class BOOLEAN_CLASS = Boolean.class;
}
