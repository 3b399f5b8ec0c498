/*
 * Plain mutable holder for three strings, each read and written only through its own getter and
 * setter pair, with no checks on null or content.
 */
package tw.org.fennefen.phonereg.M21.beans;

public class ContactDetail {
    private String first;
    private String second;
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
