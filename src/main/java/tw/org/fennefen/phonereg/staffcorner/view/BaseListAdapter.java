/*
 * Shows a list of admission entries as four-row cards, each row made of a label and a content
 * text. getView inflates a card only when no recycled view is offered, caches its eight TextViews
 * in a holder stored as the view's tag, and on every call refills them from the item at that
 * position. Subclasses reuse the list, the inflater, and the count and id logic, and replace
 * getView with their own layout and holder.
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
import tw.org.fennefen.phonereg.staffcorner.model.AdmitEntry;

public class BaseListAdapter<T> extends BaseAdapter {

	protected ArrayList<T> items;
	protected LayoutInflater inflater;
	
	public BaseListAdapter(Context context, ArrayList<T> items) {
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list widget asks for no rows instead of failing.
		return items != null?items.size():0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays tied to an item only while the list order
		// is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		BaseListViewHolder holder = null;

		// Inflating and looking up views only when no recycled view is offered keeps scrolling
		// cheap; a recycled view already carries its holder in its tag.
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_staff_corner_hospitalization_list, parent, false);
			holder = new BaseListViewHolder();
			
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
			holder = (BaseListViewHolder)view.getTag();
		}
		
		// The element is cast to AdmitEntry whatever T is, so the list handed to this class must
		// hold AdmitEntry objects.
		AdmitEntry item = (AdmitEntry) items.get(position);
		
		holder.views[0].setText(R.string.case_number);
		holder.views[1].setText(item.getCaseNumber());
		
		holder.views[2].setText(R.string.user_name);
		holder.views[3].setText(item.getPatientName() + "    " + item.getPatientDetail());
		
		holder.views[4].setText(R.string.admit_time);
		holder.views[5].setText(item.getAdmitTime());
		
		holder.views[6].setText(R.string.user_description);
		holder.views[7].setText(item.getDescription());
		
		return view;
	}
	
	
	
	private static class BaseListViewHolder {
		private TextView[] views = new TextView[8];
	}

	
}
