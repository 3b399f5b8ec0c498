/*
 * Shows a hospitalization admission list for a doctor: first for the doctor id given in the
 * intent, then for any id typed into the search field. onCreate binds the views, makes the search
 * panel visible, and reads the Hospital_Info and Doctor_Id extras. It then calls startScan, which
 * sends the first ReserveAdmissionList request and wires the query button to send more. Each
 * response message makes showDoctorList build a fresh adapter from the admissions of the request
 * stored in doctorQueryMessage.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.staffcorner.model.DoctorQuery;
import tw.org.fennefen.phonereg.staffcorner.model.HospitalInfo;
import tw.org.fennefen.phonereg.staffcorner.model.PatientListBase;
import tw.org.fennefen.phonereg.staffcorner.model.ReserveAdmissionList;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class BeHospitalizationList extends ActivityParent {
	protected LinearLayout searchDoctorLayout;
	private Button queryButton;
	/**
	 * Replaced on every query; showDoctorList reads the admissions of whichever request is stored
	 * here when a response arrives.
	 */
	private ReserveAdmissionList doctorQueryMessage;
	private TextView doctorIdInput;

	protected HospitalInfo hospitalInfo;
	protected String doctorId;
	protected ListView hospitalListView;

	protected Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.response) {
				showDoctorList();
			}
		}
	};

	private void showMessage(int messageId) {
		new DialogHelper(activityContext).showMessage(messageId);
	}

	private void readIntentExtras() {
		hospitalInfo = getIntent().getParcelableExtra("Hospital_Info");
		doctorId = getIntent().getStringExtra("Doctor_Id");
	}

	/**
	 * Requires readIntentExtras to have run, since both queries take the zone from hospitalInfo.
	 * The launching intent must therefore carry a Hospital_Info parcelable.
	 */
	protected void startScan() {
		queryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String inputDoctorId = doctorIdInput.getText().toString();
				// An empty id shows a prompt and sends nothing. Any other text, even spaces only,
				// is sent as typed.
				if ("".equals(inputDoctorId)) {
					showMessage(R.string.PleaseInputDoctorCode);
				} else {
					// Queries hospitalization visits in the hospital's zone, with the three middle
					// fields empty and only the doctor id set.
					DoctorQuery doctorQueryData = new DoctorQuery(PatientListBase.VisitType.HOSPITALIZATION,
							hospitalInfo.getZone(), "", "", "", inputDoctorId);

					doctorQueryMessage = new ReserveAdmissionList(
							activityContext, doctorQueryData, responseHandler);
					doctorQueryMessage.sendRequest();
				}
			}
		});
		// The first request uses the Doctor_Id extra directly, without the empty check applied to
		// typed input.
		DoctorQuery doctorQueryData = new DoctorQuery(PatientListBase.VisitType.HOSPITALIZATION,
				hospitalInfo.getZone(), "", "", "", doctorId);

		doctorQueryMessage = new ReserveAdmissionList(
				activityContext, doctorQueryData, responseHandler);
		doctorQueryMessage.sendRequest();
	}

	/**
	 * Each call replaces the ListView's adapter, so the previous results disappear.
	 */
	protected void showDoctorList() {
		HospitalizationAdapter adapter = new HospitalizationAdapter(activityContext,
				doctorQueryMessage.getAdmissions());
		hospitalListView.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_staff_corner_behospitalization_list);
		hospitalListView = (ListView) findViewById(R.id.staff_corner_list);
		searchDoctorLayout = (LinearLayout) findViewById(R.id.ll_search_doctor);
		searchDoctorLayout.setVisibility(View.VISIBLE);
		queryButton = (Button) findViewById(R.id.btn_staff_corner_doctor_query);
		doctorIdInput = (TextView) findViewById(R.id.edt_doctorID);
		new TitleBar(this).setTitle(R.string.behospitalization_list_title);
		readIntentExtras();
		startScan();

	}
}
