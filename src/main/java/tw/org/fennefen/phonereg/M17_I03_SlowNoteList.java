/*
 * Lists the records that api.searchRefilling returns for the hospital, ID and birthday in the
 * launching intent's extras, and lets each record be cancelled. onCreate calls loadNotes, which
 * runs the search on a worker thread. Back on the UI thread, a Handler either shows the translated
 * error or binds a NoteAdapter over the returned staffCorner list. Each row's cancel button sends
 * that record's first and fifth values to api.cancelRefillingRegister in the same way, and on
 * success removes the row. The worker threads and handlers share staffCorner, resultMessage and
 * the api's error fields.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.model.RecordSixA;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M17_I03_SlowNoteList extends Activity{

	private DialogHelper messageHelper;
	private Bundle bundle;
	private PhoneRegService api;
	private ArrayList<RecordSixA> staffCorner;
	private Context context;
	private ListView listView;
	private ProgressDialog progressDialog;
	private String resultMessage;

	/**
	 * Adapts the list it is given. Because loadNotes passes staffCorner itself, a removal in the
	 * cancel handler shows up once notifyDataSetChanged is called.
	 */
	public class NoteAdapter<T> extends BaseAdapter implements View.OnClickListener{
		protected LayoutInflater inflater;
		protected ArrayList<T> items;

		public NoteAdapter(Context context, ArrayList<T> items) {
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int i) {
			return this.items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return this.items.size();
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			ViewHolder holder;
			if (view == null) {
				view = this.inflater.inflate(
						R.layout.item_staff_corner_slownote_list, viewgroup,
						false);
				holder = new ViewHolder();
				View row1 = view.findViewById(R.id.row1);
				View row2 = view.findViewById(R.id.row2);
				View row3 = view.findViewById(R.id.row3);
				holder.cells[0] = ((TextView) row1.findViewById(R.id.label));
				holder.cells[1] = ((TextView) row1.findViewById(R.id.content));
				holder.cells[2] = ((TextView) row2.findViewById(R.id.label));
				holder.cells[3] = ((TextView) row2.findViewById(R.id.content));
				holder.cells[4] = ((TextView) row3.findViewById(R.id.label));
				holder.cells[5] = ((TextView) row3.findViewById(R.id.content));
				holder.cancelButton = ((Button) view
						.findViewById(R.id.btn_cancel));
				// This adapter is the single listener for every row's cancel button. The pressed
				// row is identified by the tag set at bind time, so a recycled button carries the
				// position it was last bound to.
				holder.cancelButton.setOnClickListener(this);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			RecordSixA p = (RecordSixA) this.items.get(i);
			holder.cells[0].setText(R.string.room);
			holder.cells[1].setText(p.fourth);
			holder.cells[2].setText(R.string.PaymentListItemDoc);
			holder.cells[3].setText(p.third);
			holder.cells[4].setText(R.string.PaymentPicDate);
			holder.cells[5].setText(p.fifth);
			// the cancel button carries its row position
			holder.cancelButton.setTag(i);
			return view;
		}

		@Override
		public void onClick(View v) {
			final int position = (Integer) v.getTag();
			progressDialog = ProgressDialog.show(context, "", getString(R.string.loading), true);
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					progressDialog.dismiss();
					DialogHelper messageHelper;
					String text;
					if (!api.errorCode.equals("")) {
						messageHelper = new DialogHelper(context);
						text = RegUtils.translateErrorMessage(
								context, api.errorCode, api.errorMessage);
					} else {
						// Removes by the position captured at click time. Later rows then shift
						// down by one; for example, cancelling row 0 makes the old row 1 the new
						// row 0.
						staffCorner.remove(position);
						notifyDataSetChanged();
						messageHelper = M17_I03_SlowNoteList.this.messageHelper;
						text = resultMessage;
					}
					messageHelper.showText(text);
				}
			};
			Thread thread = new Thread() {
				@Override
				public void run() {
					resultMessage =	api.cancelRefillingRegister( staffCorner.get(position).first, staffCorner.get(position).fifth);
					handler.sendEmptyMessage(0);
				}
			};
			thread.start();
		}

		private class ViewHolder {
			private Button cancelButton;
			private TextView[] cells = new TextView[8];
		}

	}

	/**
	 * On a non-empty api.errorCode the adapter stays null, so the list is cleared and the
	 * translated error is shown instead.
	 */
	private void loadNotes() {
		progressDialog = ProgressDialog.show(context, "", getString(R.string.loading), true);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				ListAdapter adapter = null;
				if (!api.errorCode.equals("")) {
					DialogHelper messageHelper = new DialogHelper(context);
					messageHelper.showText(RegUtils.translateErrorMessage(
							context, api.errorCode, api.errorMessage));
				} else {
					adapter = new NoteAdapter<RecordSixA>(
							context, staffCorner);
				}
				listView.setAdapter(adapter);
			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {
				// These keys must match the ones M17_I02_findCancel puts: hospital, id and
				// btnBirthday.
				staffCorner = api.searchRefilling(
					bundle.getString("hospital"), bundle.getString("id"),
					bundle.getString("btnBirthday"));
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m17_i03_slownote_list);

        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.findCancel);

		messageHelper = new DialogHelper(this);
        api = new PhoneRegService();
        // context must be set before loadNotes runs, because loadNotes uses it for the progress
        // dialog and the adapter.
        context = this;
        bundle = getIntent().getExtras();
        listView = (ListView) findViewById(R.id.staff_corner_list);
        loadNotes();
	}

}
