/*
 * Backs an auto-complete drop-down with FamilyMember entries: getView fills each row with the
 * entry's idNumber and name, and shows the title view only on the first row as a header.
 * ContactFilter is created once per adapter. On its first run it copies the current list into
 * allItems and matches against that copy on the filter's worker thread. publishResults then swaps
 * the matches into items on the UI thread. The showAll flag starts as true, so every filter pass
 * returns the whole copy; typed text narrows the list only after setShowAll(false).
 */
package tw.org.fennefen.phonereg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;

public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

    private List<FamilyMember> items;
    private Context context;
    private ContactFilter fil;
    private boolean showAll = true;
    /**
     * Copy taken from items the first time the filter runs, and every later filter pass starts
     * from it, so changes made afterwards to the list given to the constructor are not seen.
     */
    private ArrayList<FamilyMember> allItems;
    private boolean dirty = false;

    // 建構式
    public AutoCompleteAdapter(List<FamilyMember> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setShowAll(boolean showAll){
        this.showAll = showAll;
    }

    // 取得項目個數
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Filter getFilter(){
        if (fil == null){
            fil = new ContactFilter();

        }
        return fil;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so an entry's id shifts whenever a filter pass changes
        // items.
        return position;
    }

    // 取得指定項目的顯示View物件
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
        // run only when a row is first inflated.
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.auto_complete_textview_layout, null);
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.actId = (TextView)convertView.findViewById(R.id.act_id);
            holder.actName = (TextView)convertView.findViewById(R.id.act_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Visibility is set on both branches because a recycled row that once sat at position 0
        // would otherwise keep its header visible.
        if(position == 0)
        {
            holder.title.setVisibility(View.VISIBLE);
        }
        else {
            holder.title.setVisibility(View.GONE);
        }

        FamilyMember contact = items.get(position);
        holder.actId.setText(contact.idNumber);
        holder.actName.setText(contact.name);

        return convertView;
    }

    private class ContactFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            if (allItems == null){
                allItems = new ArrayList<FamilyMember>(items); // keeps a copy of the unfiltered data
            }
            // An empty constraint or showAll returns the unfiltered data, otherwise the matching items
            if (prefix == null || prefix.length() == 0 || showAll) {
                ArrayList<FamilyMember> list = allItems;
                results.values = list;
                results.count = list.size();
            }
            else {
                String filterSeq = prefix.toString();

                final ArrayList<FamilyMember> list = allItems;

                int count = list.size();
                final ArrayList<FamilyMember> nlist = new ArrayList<FamilyMember>(count);
                FamilyMember filterableString ;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    if(filterableString != null) {
                        // Case-insensitive substring match on idNumber or name. Null entries and
                        // null fields never match.
                        if ((filterableString.idNumber != null && filterableString.idNumber.toLowerCase().contains(filterSeq.toLowerCase()))
                                || (filterableString.name != null && filterableString.name.toLowerCase().contains(filterSeq.toLowerCase())))
                        {
                            nlist.add(filterableString);
                        }
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // With showAll or an empty prefix the result list is allItems itself, so items and the
            // copy become the same list object.
            items = (List<FamilyMember>)results.values;
            // A zero count reports the data to observers as invalidated, while any match reports
            // an ordinary change.
            if (results.count > 0){
                notifyDataSetChanged();
            }
            else{
                notifyDataSetInvalidated();
            }
        }
    }

    static class ViewHolder {
        public TextView title;
        public TextView actId;
        public TextView actName;
    }

}
