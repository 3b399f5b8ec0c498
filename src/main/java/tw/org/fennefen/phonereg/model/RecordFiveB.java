/*
 * Five public string fields, the same shape as RecordFiveA and RecordFiveC but a separate type.
 */
package tw.org.fennefen.phonereg.model;

public class RecordFiveB {
    public String first;
    public String second;
    public String third;
    public String fourth;
    public String fifth;
}
