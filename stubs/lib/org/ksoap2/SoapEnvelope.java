package org.ksoap2;

/**
 * Stand-in for the SOAP client library that no registry serves: its helper that reads a
 * boolean from the text of a reply element.
 */
public class SoapEnvelope {
    /** SOAP 1.1 */
    public static final int VER11 = 110;


    /** "true" and "1" (any case, surrounding blanks ignored) read as true, everything else as false. */
    public static boolean stringToBoolean(String text) {
        if (text == null) {
            return false;
        }
        String value = text.trim();
        return value.equalsIgnoreCase("true") || value.equals("1");
    }
}
