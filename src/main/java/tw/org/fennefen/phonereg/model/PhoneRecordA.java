/*
 * Public key, value and note strings; ExtendedRecord builds on this class.
 */
package tw.org.fennefen.phonereg.model;

public class PhoneRecordA {
    public String key;
    public String value;
    public String note;
}
