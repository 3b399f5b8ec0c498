/*
 * Lists hospitalization records as four-row cards, each row a label and a content TextView. It
 * repeats BaseListAdapter's structure as its own BaseAdapter subclass: the same layout, the same
 * holder-in-tag recycling and a position-based id, but the first row shows the hospital area
 * instead of a case number.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.staffcorner.model.HospitalizationItem;

/**
 * A custom adapter that holds hospitalization data.
 * 
 */
public class HospitalizationAdapter<T> extends BaseAdapter {

	protected ArrayList<T> items;
	protected LayoutInflater inflater;
	
	public HospitalizationAdapter(Context context, ArrayList<T> items) {
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	@Override
	public int getCount() {
		// Unlike the null check in BaseListAdapter, the list must be non-null here because size()
		// is called directly.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		HospitalizationViewHolder holder = null;

		// A fresh card is inflated with attachToRoot false so the list widget, not the inflater,
		// adds it to the parent; recycled cards reuse the holder kept in their tag.
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_staff_corner_hospitalization_list, parent, false);
			holder = new HospitalizationViewHolder();
			
			View row1View = view.findViewById(R.id.row1);
			View row2View= view.findViewById(R.id.row2);
			View row3View = view.findViewById(R.id.row3);
			View row4View = view.findViewById(R.id.row4);
			
			holder.views[0] = (TextView) row1View.findViewById(R.id.label);
			holder.views[1] = (TextView) row1View.findViewById(R.id.content);
			holder.views[2] = (TextView) row2View.findViewById(R.id.label);
			holder.views[3] = (TextView) row2View.findViewById(R.id.content);
			holder.views[4] = (TextView) row3View.findViewById(R.id.label);
			holder.views[5] = (TextView) row3View.findViewById(R.id.content);
			holder.views[6] = (TextView) row4View.findViewById(R.id.label);
			holder.views[7] = (TextView) row4View.findViewById(R.id.content);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (HospitalizationViewHolder)view.getTag();
		}
		
		// Whatever T is, each element is cast to HospitalizationItem, so the list must hold only
		// such objects or this line throws ClassCastException.
		HospitalizationItem item = (HospitalizationItem) items.get(position);
		
		holder.views[0].setText(R.string.hospitalArea);
		holder.views[1].setText(item.getHospitalArea());
		
		holder.views[2].setText(R.string.user_name);
		holder.views[3].setText(item.getPatientName() + "    " + item.getPatientDetail());
		
		holder.views[4].setText(R.string.admit_time);
		holder.views[5].setText(item.getAdmitTime());
		
		holder.views[6].setText(R.string.user_description);
		holder.views[7].setText(item.getDescription());
		
		return view;
	}
	
	
	
	private static class HospitalizationViewHolder {
		/**
		 * Eight slots map to four rows, with the label at the even and the content at the odd
		 * index; for example, row 3 uses indices 4 and 5.
		 */
		private TextView[] views = new TextView[8];
	}

}
