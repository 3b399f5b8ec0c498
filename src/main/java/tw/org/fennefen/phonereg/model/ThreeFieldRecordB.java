/*
 * Three public string fields, a separate type from ThreeFieldRecordA though of the same shape.
 */
package tw.org.fennefen.phonereg.model;

public class ThreeFieldRecordB {
    public String first;
    public String second;
    public String third;
}
