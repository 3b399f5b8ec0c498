/*
 * Feeds a RecyclerView one row per ItemRecord from the list it was given, showing each record's
 * title and date. Rows are inflated from fragment_m12i04_item and wrapped in ViewHolder. Binding
 * attaches a tap handler that opens CImageViewer on the record's link when the link begins with
 * http. The handler passes the title and link through a Bundle with isURL set to Y. The row count
 * follows the list's size each time it is asked.
 */
package tw.org.fennefen.phonereg.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tw.org.fennefen.phonereg.CImageViewer;
import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.model.ItemRecord;
import tw.org.fennefen.phonereg.util.view.ActivityParent;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ItemRecord}.
 */
public class Adapter_M12I04 extends RecyclerView.Adapter<Adapter_M12I04.ViewHolder> {

    /**
     * Held by reference, so adding or removing items in the caller's list changes what
     * getItemCount reports and which rows are bound next.
     */
    private final List<ItemRecord> items;

    public Adapter_M12I04(List<ItemRecord> medicalInfos) {
        this.items = medicalInfos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_m12i04_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.titleView.setText(items.get(position).title);
        holder.dateView.setText(items.get(position).date);
        // The link is captured at bind time, while the title is read again from the list by
        // position when the tap happens.
        final String link = items.get(position).link;
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null link, or one not starting with http such as a relative path, makes the
                // tap do nothing; https links pass because they also start with http.
                if (link != null && link.startsWith("http")) {
                    // The cast assumes the row's context is an ActivityParent; any other context
                    // throws ClassCastException before the null check is reached.
                    ActivityParent activityParent = (ActivityParent) view.getContext();
                    if (activityParent != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("isURL", "Y");
                        bundle.putString("title", items.get(position).title);
                        bundle.putString("URL", link);
                        Intent intent = new Intent().setClass(activityParent, CImageViewer.class);
                        intent.putExtras(bundle);
                        activityParent.startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View itemLayout;
        public final TextView titleView;
        public final TextView dateView;

        public ViewHolder(View view) {
            super(view);
            itemLayout = view;
            titleView = (TextView) view.findViewById(R.id.item_title);
            dateView = (TextView) view.findViewById(R.id.item_date);
        }
    }
}
