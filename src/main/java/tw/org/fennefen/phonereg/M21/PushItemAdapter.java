/*
 * Backs the push-item list: one row per ContactRecord, with the record's second field as the title
 * and a toggle that is on only when the third field is "true". Tapping a toggle replaces that
 * record in the list passed to the constructor, so the owning screen sees the change without any
 * callback. getItem and getItemId return fixed placeholders, so callers must use the list itself.
 */
package tw.org.fennefen.phonereg.M21;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.M21.beans.ContactRecord;

public class PushItemAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<ContactRecord> items;

    public PushItemAdapter(Context context, List<ContactRecord> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        inflater = LayoutInflater.from(context);

        ViewHolder holder;
        // New rows are inflated once and their views are cached in a ViewHolder tag, so recycled
        // rows skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.m21_i01_list_item, null);
            holder.title = (TextView)convertView.findViewById(R.id.item_title);
            holder.switchButton = (ToggleButton)convertView.findViewById(R.id.item_switch);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.title.setText(items.get(position).getSecond());
        boolean status = false;
        try {
            // An exception from the record leaves the toggle off.
            status = parseFlag(items.get(position).getThird());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        holder.switchButton.setChecked(status);
        // The listener is set again on each bind so a recycled row acts on its current position.
        holder.switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new record copies the first and second fields and stores the toggle state as
                // the text "true" or "false".
                ContactRecord item = new ContactRecord();
                item.setSecond(items.get(position).getSecond());
                item.setFirst(items.get(position).getFirst());
                item.setThird(((ToggleButton)v).isChecked() == true ? "true" : "false");
                // Writes into the shared list; later serialization of that list picks up the
                // change.
                items.set(position, item);
            }
        });

        return convertView;
    }

    private boolean parseFlag(String value) {
        boolean status = false;
        // Null or empty values mean off; only the exact text "true" turns the toggle on, so "TRUE"
        // reads as off.
        if (value == null || value.equals("")) {
            return false;
        }

        if (value.equals("false")) {
            status = false;
        } else if (value.equals("true")) {
            status = true;
        }
        return status;
    }

    public final class ViewHolder {
        TextView title;
        ToggleButton switchButton;
    }


}
