/*
 * Mutable holder for three strings whose private fields Gson maps to and from JSON keys: first to
 * itemCode, second to name and third to isPush. Because of these annotations, renaming a Java
 * field leaves the JSON shape unchanged.
 */
package tw.org.fennefen.phonereg.M21.beans;

import com.google.gson.annotations.SerializedName;

public class ContactRecord {
    @SerializedName("itemCode")
    private String first;
    @SerializedName("name")
    private String second;
    @SerializedName("isPush")
    private String third;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getThird() {
        return third;
    }

    public void setThird(String third) {
        this.third = third;
    }
}
