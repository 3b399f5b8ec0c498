/*
 * Public key, value and note strings, with the same shape as PhoneRecordA but unrelated to it by
 * type.
 */
package tw.org.fennefen.phonereg.model;

public class PhoneRecordB {
    public String key;
    public String value;
    public String note;
}
