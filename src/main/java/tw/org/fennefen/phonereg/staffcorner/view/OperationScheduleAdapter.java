/*
 * Lists scheduled operations as six-row cards built on BaseListAdapter's list and inflater,
 * overriding only getView. Each card caches twelve TextViews, a label and a content per row, in a
 * holder kept as the view's tag so recycled cards skip the lookups. Every call resets all twelve
 * texts and the last row's line settings from the entry at the given position.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.staffcorner.model.OperScheduleEntry;

public class OperationScheduleAdapter extends BaseListAdapter<OperScheduleEntry> {

	public OperationScheduleAdapter(Context context, ArrayList<OperScheduleEntry> items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		OperationViewHolder holder = null;

		if (convertView == null) {
			// The layout must contain rows row1 to row6, each with label and content children, or
			// the lookups below fail.
			view = inflater.inflate(R.layout.item_staff_corner_operation_schedule_list, parent, false);
			holder = new OperationViewHolder();
			
			View row1View = view.findViewById(R.id.row1);
			View row2View= view.findViewById(R.id.row2);
			View row3View = view.findViewById(R.id.row3);
			View row4View = view.findViewById(R.id.row4);
			View row5View= view.findViewById(R.id.row5);
			View row6View = view.findViewById(R.id.row6);
			
			holder.views[0] = (TextView) row1View.findViewById(R.id.label);
			holder.views[1] = (TextView) row1View.findViewById(R.id.content);
			holder.views[2] = (TextView) row2View.findViewById(R.id.label);
			holder.views[3] = (TextView) row2View.findViewById(R.id.content);
			holder.views[4] = (TextView) row3View.findViewById(R.id.label);
			holder.views[5] = (TextView) row3View.findViewById(R.id.content);
			holder.views[6] = (TextView) row4View.findViewById(R.id.label);
			holder.views[7] = (TextView) row4View.findViewById(R.id.content);
			holder.views[8] = (TextView) row5View.findViewById(R.id.label);
			holder.views[9] = (TextView) row5View.findViewById(R.id.content);
			holder.views[10] = (TextView) row6View.findViewById(R.id.label);
			holder.views[11] = (TextView) row6View.findViewById(R.id.content);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (OperationViewHolder)view.getTag();
		}
		
		OperScheduleEntry item = (OperScheduleEntry) items.get(position);
		
		holder.views[0].setText(R.string.user_name);
		// The patient line is the name, four spaces and the detail, then the note in parentheses
		// with no space before it.
		holder.views[1].setText(item.getPatientName() + "    " + item.getPatientDetail() + "("+ item.getPatientNote() + ")");
		
		holder.views[2].setText(R.string.operation_number);
		holder.views[3].setText(item.getOperationNumber());
		
		holder.views[4].setText(R.string.operation_date);
		// Date and time share one row, separated by two spaces.
		holder.views[5].setText(item.getOperationDate() + "  " + item.getOperationTime());
		
		holder.views[6].setText(R.string.operation_room_number);
		holder.views[7].setText(item.getRoomNumber());
		
		holder.views[8].setText(R.string.operation_doctor);
		holder.views[9].setText(item.getDoctor());
		
		holder.views[10].setText(R.string.operation_name);
		holder.views[11].setText(item.getOperationName());
		// The operation name gets a fixed height of three lines and is cut with an ellipsis at the
		// end when it is longer, so long names do not stretch the card; this is set on every bind,
		// recycled card or not.
		holder.views[11].setLines(3);
		holder.views[11].setEllipsize(TextUtils.TruncateAt.END);
		
		return view;
	}
	
	
	
	private static class OperationViewHolder {
		private TextView[] views = new TextView[12];
	}

}
