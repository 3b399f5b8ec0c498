/*
 * Shows either vaccination records or travel records in one ListView, chosen by which parcelable
 * list the launching intent carries. onCreate reads the "vv" and "tt" extras into fields. A
 * non-null "vv" list selects VaccinationAdapter and the vaccination title; otherwise TravelAdapter
 * and the travel title are used. Both adapters read the activity's fields when called and reuse
 * recycled rows through a holder stored in each row's tag.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.TitleBar;
import tw.org.fennefen.phonereg.ws.GetNotifyContextXmlMessage;

public class ActivityHistoryList extends ActivityParent {
    private ListView listView;
    private ArrayList<GetNotifyContextXmlMessage.Vaccination> vaccinations;
    private ArrayList<GetNotifyContextXmlMessage.Travel> travels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);
        listView = (ListView) findView(R.id.list);

        vaccinations = getIntent().getParcelableArrayListExtra("vv");
        travels = getIntent().getParcelableArrayListExtra("tt");
        // The "vv" list wins when both extras are present. When it is absent, "tt" must be
        // present, because TravelAdapter calls travels.size() without a null check.
        if (vaccinations != null) {
            listView.setAdapter(new VaccinationAdapter());
            new TitleBar(this).setTitle(R.string.vaccination);
        } else {
            listView.setAdapter(new TravelAdapter());
            new TitleBar(this).setTitle(R.string.travel);
        }
    }

    /**
     * Follows the activity's vaccinations field at call time; the row id is simply the position.
     */
    class VaccinationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return vaccinations.size();
        }

        @Override
        public Object getItem(int position) {
            return vaccinations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a null convertView inflates item_vaccination and caches its three TextViews in
            // a new VaccinationHolder set as the tag. A recycled row hands that holder back
            // through getTag.
            VaccinationHolder holder = null;
            View view = convertView;
            GetNotifyContextXmlMessage.Vaccination vaccination = vaccinations.get(position);

            if (convertView == null) {
                holder = new VaccinationHolder();
                // Passing the parent with attachToRoot false gives the row the ListView's layout
                // params without adding it, since the ListView adds rows itself.
                view = getLayoutInflater().inflate(
                        R.layout.item_vaccination, parent, false);
                holder.dateView = (TextView) view.findViewById(R.id.date);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.quantityView = (TextView) view.findViewById(R.id.quantity);
                view.setTag(holder);
            } else {
                holder = (VaccinationHolder) convertView.getTag();
                view = convertView;
            }
            // Texts are set on every call, for new and recycled rows alike, so a reused row never
            // keeps the previous item's values.
            holder.dateView.setText(vaccination.getLastDate());
            holder.nameView.setText(vaccination.getVaccineName());
            holder.quantityView.setText(vaccination.getTotalDose());
            return view;
        }

    }

    /**
     * Static so it holds no reference to the activity; it only caches a row's TextViews to spare
     * repeated findViewById calls.
     */
    static class VaccinationHolder {
        TextView dateView;
        TextView nameView;
        TextView quantityView;
    }

    /**
     * Same structure as VaccinationAdapter, but backed by travels and inflating item_travel rows
     * with country, start and end fields.
     */
    class TravelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return travels.size();
        }

        @Override
        public Object getItem(int position) {
            return travels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TravelHolder holder = null;
            View view = convertView;
            GetNotifyContextXmlMessage.Travel travel = travels.get(position);

            if (convertView == null) {
                holder = new TravelHolder();
                view = getLayoutInflater().inflate(
                        R.layout.item_travel, parent, false);
                holder.countryView = (TextView) view.findViewById(R.id.country);
                holder.startView = (TextView) view.findViewById(R.id.start);
                holder.endView = (TextView) view.findViewById(R.id.end);
                view.setTag(holder);
            } else {
                holder = (TravelHolder) convertView.getTag();
                view = convertView;
            }
            // As in VaccinationAdapter, the three texts are rewritten for every position, so
            // recycled rows show current data.
            holder.countryView.setText(travel.getCountry());
            holder.startView.setText(travel.getStartDate());
            holder.endView.setText(travel.getEndDate());
            return view;
        }

    }

    static class TravelHolder {
        TextView countryView;
        TextView startView;
        TextView endView;
    }
}
