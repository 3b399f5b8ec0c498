/*
 * Lists emergency registrations as three-row cards of label and content, reusing BaseListAdapter's
 * list, inflater, count and ids while replacing its getView. A recycled card brings back its six
 * cached TextViews through the view tag; otherwise the layout is inflated and the holder is built
 * once.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.staffcorner.model.EmergencyItem;
import tw.org.fennefen.phonereg.util.callback.DateUtils;

public class EmergencyAdapter extends BaseListAdapter<EmergencyItem> {

	public EmergencyAdapter(Context context, ArrayList<EmergencyItem> items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		EmergencyViewHolder holder = null;

		if (convertView == null) {
			view = inflater.inflate(R.layout.item_staff_corner_emergency_list, parent, false);
			holder = new EmergencyViewHolder();
			
			View row1View = view.findViewById(R.id.row1);
			View row2View = view.findViewById(R.id.row2);
			View row3View = view.findViewById(R.id.row3);
			
			holder.views[0] = (TextView) row1View.findViewById(R.id.label);
			holder.views[1] = (TextView) row1View.findViewById(R.id.content);
			holder.views[2] = (TextView) row2View.findViewById(R.id.label);
			holder.views[3] = (TextView) row2View.findViewById(R.id.content);
			holder.views[4] = (TextView) row3View.findViewById(R.id.label);
			holder.views[5] = (TextView) row3View.findViewById(R.id.content);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (EmergencyViewHolder)view.getTag();
		}
		
		EmergencyItem item = items.get(position);
		
		holder.views[0].setText(R.string.case_number);
		holder.views[1].setText(item.getCaseNumber());
		
		holder.views[2].setText(R.string.user_name);
		// The name line joins name, detail and note, with the note in parentheses; a null getter
		// result would appear as the text "null" because of string concatenation.
		holder.views[3].setText(item.getPatientName() + "    "+ item.getPatientDetail() +"    ("+ item.getPatientNote() +")");
		
		holder.views[4].setText(R.string.registration_date);
		// The registration date is passed to DateUtils.convertDate with the pattern yyyy/MM/dd
		// HH:mm:ss, and the returned text fills the third row.
		holder.views[5].setText(DateUtils.convertDate(item.getRegistrationDate(), "yyyy/MM/dd HH:mm:ss"));
		return view;
	}

	private static class EmergencyViewHolder {
		/**
		 * Six slots, a label and a content view for each of the three rows, with the label at the
		 * even index.
		 */
		private TextView[] views = new TextView[6];
	}
}
