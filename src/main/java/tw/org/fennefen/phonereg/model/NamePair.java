/*
 * Mutable key and value string pair with public fields and no checks.
 */
package tw.org.fennefen.phonereg.model;

public class NamePair {
    public String key;
    public String value;
}
