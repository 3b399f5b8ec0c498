/*
 * Two public string fields, first and second, with no behaviour.
 */
package tw.org.fennefen.phonereg.model;

public class TwoFieldRecordA {
    public String first;
    public String second;
}
