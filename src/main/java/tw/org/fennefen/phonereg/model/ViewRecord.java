/*
 * A title and date string paired with an Android View, all held in public fields.
 */
package tw.org.fennefen.phonereg.model;

import android.view.View;

public class ViewRecord {
    public String title;
    public String date;
    public View view;
}
