/*
 * Lists admitted patients for a doctor and serves as the base of the emergency and
 * operation-schedule screens. onCreate binds the views and reads the hospital and doctor id from
 * the intent, then calls startScan. startScan sends a request whose reply reaches responseHandler
 * and then showData. Subclasses override startScan and showData to send a different request and
 * fill the same total and list views through the protected fields.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.staffcorner.model.AdmitList;
import tw.org.fennefen.phonereg.staffcorner.model.DoctorQuery;
import tw.org.fennefen.phonereg.staffcorner.model.HospitalInfo;
import tw.org.fennefen.phonereg.staffcorner.model.PatientListBase.VisitType;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class HospitalizationList extends ActivityParent {

	protected HospitalInfo hospitalInfo;
	protected String doctorId;

	protected ListView listView;
	/**
	 * Reassigned by each query, so showData reads whichever AdmitList was created last.
	 */
	private AdmitList query;

	private TextView nameLabel;
	private TextView nameContent;


	private TextView totalLabel;
	protected TextView totalContent;

	/**
	 * Calls the overridable showData, so subclasses reuse this handler for their own requests.
	 */
	protected Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.response) {

				showData();
			}
		}
	};
	protected LinearLayout searchLayout;
	private Button queryButton;
	private TextView doctorIdField;

	private void showMessage(int messageId) {
		new DialogHelper(activityContext).showMessage(messageId);
	}

	/**
	 * Must run before startScan, which needs hospitalInfo and doctorId; the Hospital_Info extra
	 * must be present because getName is called on it.
	 */
	private void bindInfoRows() {
		View nameView = findViewById(R.id.name);
		nameLabel = (TextView) nameView.findViewById(R.id.label);
		nameContent = (TextView) nameView.findViewById(R.id.content);

		View totalView = findViewById(R.id.total);
		totalLabel = (TextView) totalView.findViewById(R.id.label);
		totalContent = (TextView) totalView.findViewById(R.id.content);

		nameLabel.setText(R.string.label_name);
		totalLabel.setText(R.string.label_total);

		Intent intent = getIntent();
		hospitalInfo = intent.getParcelableExtra("Hospital_Info");
		doctorId = intent.getStringExtra("Doctor_Id");

		nameContent.setText(hospitalInfo.getName());
	}

	/**
	 * Wires the manual search for another doctor's code, then at once queries the intent's doctor
	 * so the list is filled when the screen opens.
	 */
	protected void startScan() {
		queryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String docId = doctorIdField.getText().toString();
				// An empty code shows a prompt instead of sending a request.
				if ("".equals(docId)) {
					showMessage(R.string.PleaseInputDoctorCode);
				}
				else {
					// The hospitalization query takes only the zone and doctor code; the other
					// fields stay empty.
					DoctorQuery doctorQuery = new DoctorQuery(VisitType.HOSPITALIZATION, hospitalInfo.getZone(), "", "", "", docId);
					query = new AdmitList(activityContext, doctorQuery, responseHandler);
					query.sendRequest();
				}
			}
		});
		DoctorQuery doctorQuery = new DoctorQuery(VisitType.HOSPITALIZATION, hospitalInfo.getZone(), "", "", "", doctorId);
		query = new AdmitList(activityContext, doctorQuery, responseHandler);
		query.sendRequest();
	}

	protected void showData() {
		totalContent.setText(query.getTotal());
		listView.setAdapter(new BaseListAdapter(activityContext, query.getItems()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_staff_corner_hospitalization_list);
		listView = (ListView) findViewById(R.id.staff_corner_list);
		searchLayout = (LinearLayout) findViewById(R.id.ll_search_doctor);
		// Visible here; subclasses hide it after super.onCreate returns.
		searchLayout.setVisibility(View.VISIBLE);
		queryButton = (Button) findViewById(R.id.btn_staff_corner_doctor_query);
		doctorIdField = (TextView) findViewById(R.id.edt_doctorID);
		
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.hospitalization_list_title);
		bindInfoRows();

		// Called last, after every field that it or an override uses is bound.
		startScan();
	}

}
