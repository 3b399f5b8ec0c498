/*
 * Wraps a single public string value that stays null until assigned.
 */
package tw.org.fennefen.phonereg.model;

public class SingleValueRecord {
    public String value;
}
