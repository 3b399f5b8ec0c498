/*
 * Shows one doctor's outpatient clinic sessions and the patients booked in each, through a chain
 * of three asynchronous requests. onCreate reads the hospital, doctor id, visit number and name
 * from the launching intent and labels the header row. It then asks GetDrNoRequest for the doctor
 * number that matches the employee code. That reply triggers a VisitScheduleList query by zone and
 * doctor number, whose clinics fill the date spinner, and choosing a clinic starts a PatientList
 * query whose entries and total fill the list. Each request replies through its own Handler with
 * what set to R.id.response, and each handler reads the request object held in a field, so that
 * field must be assigned before its request is sent.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.staffcorner.model.ClinicItem;
import tw.org.fennefen.phonereg.staffcorner.model.DoctorQuery;
import tw.org.fennefen.phonereg.staffcorner.model.GetDrNoRequest;
import tw.org.fennefen.phonereg.staffcorner.model.HospitalInfo;
import tw.org.fennefen.phonereg.staffcorner.model.PatientEntry;
import tw.org.fennefen.phonereg.staffcorner.model.PatientList;
import tw.org.fennefen.phonereg.staffcorner.model.PatientListBase.VisitType;
import tw.org.fennefen.phonereg.staffcorner.model.VisitScheduleList;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class ClinicList extends ActivityParent {

	/**
	 * Kept after its request is sent so that loadClinics, run from employeeHandler, can read the
	 * doctor number from it.
	 */
	private GetDrNoRequest employeeQuery;
	private Spinner dateSpinner;
	private ListView listView;
	private HospitalInfo hospitalInfo;
	private String doctorId;
	private String visitNo;
	private String patientName;
	/**
	 * Replaced on every clinic selection; visitHandler reads the items and total from whichever
	 * PatientList was created last.
	 */
	private PatientList loader;

	private VisitScheduleList clinicQuery;
	/**
	 * Four header columns (sequence, chart number, name and visit status), matching the four cells
	 * of RowHolder.
	 */
	private final int columnCount = 4;
	private TextView[] columnViews = new TextView[columnCount];
	private ClinicAdapter visitAdapter;
	
	private TextView nameLabel;
	private TextView nameContent;

	private TextView roomLabel;
	private TextView roomContent;
	
	private TextView totalLabel;
	private TextView totalContent;
	
	/**
	 * Created on the activity's thread, so handleMessage runs on the UI thread; messages with any
	 * other what value are ignored.
	 */
	protected Handler employeeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.response) {
				loadClinics();
			}
		}
	};

	protected Handler clinicHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.response) {
				// The spinner adapter shares the list returned by clinicQuery, so the position
				// passed to the listener below indexes that same list.
				dateSpinner.setAdapter(new ClinicSpinnerAdapter(clinicQuery.getClinics()));
				dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
						// A Spinner normally reports its initial selection once an adapter with
						// items is set, so the first clinic's visits load without a tap.
						loadVisits(clinicQuery.getClinics().get(position));
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				
			}
		}
	};

	protected Handler visitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.response) {
				// A new adapter per response replaces the previous rows rather than adding to
				// them.
				visitAdapter = new ClinicAdapter(activityContext, loader.getItems());
				listView.setAdapter(visitAdapter);
				totalContent.setText(loader.getTotal());
			}
		}
	};

	/**
	 * Only labels the static header row (R.id.item) with column titles; no request is sent here.
	 */
	private void startScan() {
		View tableRow = findViewById(R.id.item);
		columnViews[0] = (TextView) tableRow.findViewById(R.id.seq_no);
		columnViews[1] = (TextView) tableRow.findViewById(R.id.chart_no);
		columnViews[2] = (TextView) tableRow.findViewById(R.id.pt_name);
		columnViews[3] = (TextView) tableRow.findViewById(R.id.visit_status);
		columnViews[0].setText(R.string.RegNo);
		columnViews[1].setText(R.string.report_search_idno_title);
		columnViews[2].setText(R.string.Name);
		columnViews[3].setText(R.string.status);
	}

	private void loadVisits(ClinicItem clinic) {
		// Outpatient query for the chosen clinic's date and code, plus the visit number and doctor
		// id that bindInfoRows read from the intent.
		DoctorQuery doctorQuery = new DoctorQuery(VisitType.OUTPATIENT,hospitalInfo.getZone(), clinic.getDate(),clinic.getCode(),visitNo,doctorId);
		loader = new PatientList(activityContext, doctorQuery, visitHandler);
		loader.sendRequest();
	}

	/**
	 * Binds the name, room and total label/content pairs and reads the intent extras. It must run
	 * before loadEmployee, which uses doctorId and hospitalInfo, and it needs the Hospital_Info
	 * extra because getName is called on it.
	 */
	private void bindInfoRows() {
		View nameView = findViewById(R.id.name);
		nameLabel = (TextView) nameView.findViewById(R.id.label);
		nameContent = (TextView) nameView.findViewById(R.id.content);
		
		View roomView = findViewById(R.id.room);
		roomLabel = (TextView) roomView.findViewById(R.id.label);
		roomContent = (TextView) roomView.findViewById(R.id.content);
		
		View totalView = findViewById(R.id.total);
		totalLabel = (TextView) totalView.findViewById(R.id.label);
		totalContent = (TextView) totalView.findViewById(R.id.content);
		
		nameLabel.setText(R.string.label_name);
		roomLabel.setText(R.string.label_room);
		totalLabel.setText(R.string.label_total);
		
		Intent intent = getIntent();
		hospitalInfo = intent.getParcelableExtra("Hospital_Info");
		doctorId = intent.getStringExtra("Doctor_Id");
		visitNo = intent.getStringExtra("No");
		patientName = intent.getStringExtra("Name");
		
		nameContent.setText(hospitalInfo.getName());
		roomContent.setText(patientName);
	}

	/**
	 * Second step of the chain: called only from employeeHandler, after employeeQuery holds a
	 * reply, because the DrNo parameter comes from that reply.
	 */
	private void loadClinics() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Zone", hospitalInfo.getZone());
		params.put("DrNo", employeeQuery.getDrNo());
		clinicQuery = new VisitScheduleList(activityContext, params, clinicHandler);
		clinicQuery.sendRequest();
	}

	/**
	 * First step of the chain: looks up the doctor number for the employee code that arrived as
	 * the Doctor_Id extra.
	 */
	private void loadEmployee() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("EmpCode", doctorId);
		employeeQuery = new GetDrNoRequest(activityContext, params, employeeHandler);
		employeeQuery.sendRequest();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call, including those in bindInfoRows and
		// startScan.
		setContentView(R.layout.layout_staff_corner_clinic_list);
		listView = (ListView) findViewById(R.id.staff_corner_list);
		dateSpinner = (Spinner) findViewById(R.id.select_date);
		
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.clinic_title);
		bindInfoRows();
		startScan();
		// Started last, so every view the handlers touch is already bound when a reply arrives.
		loadEmployee();
	}

	/**
	 * Spinner adapter over the clinic sessions; each row shows the clinic's label.
	 */
	private class ClinicSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
		private ArrayList<ClinicItem> items = new ArrayList<ClinicItem>();

		public ClinicSpinnerAdapter(ArrayList<ClinicItem> dates) {
			this.items = dates;
		}

		@Override
		public int getCount() {
			// A null list from the query gives an empty spinner instead of an exception.
			return items != null ? items.size() : 0;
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
			TextView content;
			// Recycled views are styled again anyway, so every row gets the same 20sp black
			// centred text and the shared list item height.
			if (convertView == null) {
				content = (TextView) getLayoutInflater().inflate(
					android.R.layout.simple_spinner_item, parent, false);
			}
			else {
				content = (TextView) convertView;
			}
			int textSize = 20;
			content.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			content.setTextColor(Color.BLACK);
			int itemHeight = getResources().getDimensionPixelSize(R.dimen.listView_item_height);
			content.setHeight(itemHeight);
			content.setGravity(Gravity.CENTER);
			content.setText(items.get(position).getLabel());
			return content;
		}
	}

	/**
	 * Row adapter for patient entries; items and inflater come from BaseListAdapter.
	 */
	public class ClinicAdapter extends BaseListAdapter<PatientEntry> {
		/**
		 * Holds the entry being bound only for the current getView call; each call overwrites it.
		 */
		PatientEntry current;

		public ClinicAdapter(Context context, ArrayList<PatientEntry> queries) {
			super(context, queries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder = null;
			// Backgrounds, colours and text size are set once per inflated row and survive
			// recycling, so on reuse only the four texts change.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_staff_corner_clinic_list, parent, false);
				holder = new RowHolder();
				holder.cells[0] = (TextView) convertView.findViewById(R.id.seq_no);
				holder.cells[1] = (TextView) convertView.findViewById(R.id.chart_no);
				holder.cells[2] = (TextView) convertView.findViewById(R.id.pt_name);
				holder.cells[3] = (TextView) convertView.findViewById(R.id.visit_status);

				// Left, centre, centre and right backgrounds draw the four cells as one table row
				// under the header.
				holder.cells[0].setBackgroundResource(R.drawable.schedule_table_middle_row_left);
				holder.cells[1].setBackgroundResource(R.drawable.schedule_table_middle_row_center);
				holder.cells[2].setBackgroundResource(R.drawable.schedule_table_middle_row_center);
				holder.cells[3].setBackgroundResource(R.drawable.schedule_table_middle_row_right);
				holder.cells[0].setTextColor(getResources().getColor(R.color.gray_text));
				holder.cells[1].setTextColor(getResources().getColor(R.color.blue_text));
				holder.cells[2].setTextColor(getResources().getColor(R.color.blue_text));
				holder.cells[3].setTextColor(getResources().getColor(R.color.blue_text));

				for (int i = 0; i < holder.cells.length; i++) {
					holder.cells[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				}
				convertView.setTag(holder);
			}
			else {
				holder = (RowHolder) convertView.getTag();
			}

			current = items.get(position);
			holder.cells[0].setText(current.getSeqNo());
			holder.cells[1].setText(current.getChartNo());
			holder.cells[2].setText(current.getPatientName());
			holder.cells[3].setText(current.getVisitStatus());
			return convertView;
		}
	}

	/**
	 * View holder stored in each row's tag, so recycled rows skip the findViewById lookups.
	 */
	private static class RowHolder {
		private TextView cells[] = new TextView[4];
	}

}
