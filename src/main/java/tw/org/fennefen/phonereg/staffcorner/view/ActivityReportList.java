/*
 * Lists the notifications for one id and opens the detail screen for a tapped entry. onCreate
 * reads the "Id" extra, creates a GetNotifyListByUserId with responseHandler and sends it. When a
 * response message arrives, the handler takes the list and installs a ReportListAdapter over it.
 * It also adds a click listener that passes the entry's chart number and notify number to
 * ActivityReportDetail. The items field is shared by the handler and that listener.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;
import tw.org.fennefen.phonereg.ws.GetNotifyListByUserId;

public class ActivityReportList extends ActivityParent {
	private ListView listView;
	private String listId;
	private GetNotifyListByUserId reportListMessage;
	private ArrayList<GetNotifyListByUserId.NotifyListItem> items;
	/**
	 * Caches the ten TextViews of one row so recycled rows skip findViewById. The five label
	 * fields get fixed text once, and the five value fields are rewritten for each position.
	 */
	static class ReportItemViewHolder {
		TextView dateLabel;
		TextView noonTypeValue;
		TextView pidLabel;
		TextView dateValue;
		TextView nameLabel;
		TextView divValue;
		TextView statusLabel;
		TextView doctorValue;
		TextView reportIdLabel;
		TextView seqValue;
	}
	/**
	 * Holds the response list by reference, so it shows exactly what the handler received. Item
	 * ids are simply positions.
	 */
	private class ReportListAdapter extends BaseAdapter {
		private ArrayList<GetNotifyListByUserId.NotifyListItem> items;

		public ReportListAdapter(ArrayList<GetNotifyListByUserId.NotifyListItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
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
			final GetNotifyListByUserId.NotifyListItem item = items.get(position);
			final ReportItemViewHolder holder;
			View itemView;
			// Only a fresh inflation looks up the views and sets the label text; a recycled
			// convertView reuses the holder stored in its tag.
			if (convertView == null) {
				holder = new ReportItemViewHolder();

				itemView = getLayoutInflater().inflate(R.layout.m04_i24_qry_reg_list_item,
						parent, false);
				holder.dateLabel = (TextView) itemView
						.findViewById(R.id.TextView07);
				holder.noonTypeValue = (TextView) itemView
						.findViewById(R.id.txt_m04i24_item_noonType);

				holder.pidLabel = (TextView) itemView
						.findViewById(R.id.TextView01);
				holder.dateValue = (TextView) itemView
						.findViewById(R.id.txt_m04i24_item_date);

				holder.nameLabel = (TextView) itemView
						.findViewById(R.id.txt_m03i14_item2_doctorname);
				holder.divValue = (TextView) itemView
						.findViewById(R.id.txt_m04i24_item_div);
				holder.statusLabel = (TextView) itemView
						.findViewById(R.id.TextView05);
				holder.doctorValue = (TextView) itemView
						.findViewById(R.id.txt_m04i24_item_doctor);

				holder.reportIdLabel = (TextView) itemView
						.findViewById(R.id.txt_m03i14_item2_noonName);
				holder.seqValue = (TextView) itemView
						.findViewById(R.id.txt_m04i24_item_seq);
				holder.dateLabel.setText(R.string.Date);
				holder.pidLabel.setText(R.string.pid);
				holder.nameLabel.setText(R.string.Name);
				holder.statusLabel.setText(R.string.status);
				holder.reportIdLabel.setText(R.string.report_id);

				itemView.setTag(holder);
			} else {
				holder = (ReportItemViewHolder) convertView.getTag();
				itemView = convertView;
			}

			// Values are rewritten on every call, because a recycled row still shows the previous
			// item. Notify time goes to noonTypeValue, chart number to dateValue, name to
			// divValue, status to doctorValue and notify number to seqValue.
			holder.noonTypeValue.setText(item.getNotifyTime());
			holder.dateValue.setText(item.getChartNo());
			holder.divValue.setText(item.getName());
			holder.doctorValue.setText(item.getStatus());
			holder.seqValue.setText(item.getNotifyNo());
			return itemView;
		}

	}
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.response) {

				items = reportListMessage.getNotifyList();
				
				// A null list shows the error dialog and leaves the ListView with no adapter and
				// no click listener.
				if (items == null) {
					new DialogHelper(activityContext)
							.showMessage(R.string.ERROR_MSG_01);
					return;
				}

				listView.setAdapter(new ReportListAdapter(items));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// position indexes the same items list the adapter was built from, so it
						// matches the tapped row.
						GetNotifyListByUserId.NotifyListItem selectedListItem = items.get(position);

						Intent intent = new Intent(ActivityReportList.this,
								ActivityReportDetail.class);
						// These are the keys ActivityReportDetail reads as patient id and infect
						// number.
						intent.putExtra("pid", selectedListItem.getChartNo());
						intent.putExtra("infect_no", selectedListItem.getNotifyNo());
						startActivity(intent);
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_list);
		new TitleBar(this).setTitle(R.string.report_list);
		listView = (ListView) findView(R.id.list);
		// getStringExtra gives null when the "Id" extra is absent; the value is passed to the
		// request as it is.
		listId = getIntent().getStringExtra("Id");
		reportListMessage = new GetNotifyListByUserId(activityContext, listId,responseHandler);
		reportListMessage.sendRequest();

	}
}
