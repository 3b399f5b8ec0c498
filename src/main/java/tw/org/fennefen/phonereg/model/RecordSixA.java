/*
 * Six public string fields, the same shape as SerializableRecord but not Serializable.
 */
package tw.org.fennefen.phonereg.model;

public class RecordSixA {
    public String first;
    public String second;
    public String third;
    public String fourth;
    public String fifth;
    public String sixth;
}
