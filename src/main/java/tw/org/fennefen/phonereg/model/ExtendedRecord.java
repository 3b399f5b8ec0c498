/*
 * Adds six more public string fields to the key, value and note inherited from PhoneRecordA.
 */
package tw.org.fennefen.phonereg.model;

public class ExtendedRecord extends PhoneRecordA {
    public String fourth;
    public String fifth;
    public String sixth;
    public String seventh;
    public String eighth;
    public String ninth;
}
