/*
 * One list row: Adapter_M12I04 shows its title and date and opens its link on a tap.
 */
package tw.org.fennefen.phonereg.model;

public class ItemRecord {
    public String title;
    public String date;
    public String link;
}
