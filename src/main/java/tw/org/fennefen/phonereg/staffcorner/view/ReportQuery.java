/*
 * Screen where staff enter a chart number to look up a patient before opening the report page. The
 * button handler rejects empty input with a dialog; otherwise it starts a GetPatientInfoByChartNo
 * request that reports back through queryHandler. When the handler sees a found patient, it packs
 * name, ID, formatted birthday, hospital name and chart number into extras and starts
 * M13_I02_ReportInfo; otherwise it shows a not-found message.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tw.org.fennefen.phonereg.M13_I02_ReportInfo;
import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.staffcorner.model.HospitalInfo;
import tw.org.fennefen.phonereg.util.callback.DateUtils;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;
import tw.org.fennefen.phonereg.ws.GetPatientInfoByChartNo;

public class ReportQuery extends ActivityParent {

	private EditText searchInput;
	private String searchText;
	private GetPatientInfoByChartNo patientQuery;
	protected HospitalInfo hospitalInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_report_query);
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.report_search_title);
		
		Button reportQueryButton = (Button) findViewById(R.id.login);
		searchInput = (EditText) findViewById(R.id.password);
		
	    // The hospital comes from the launching intent's Hospital_Info extra and is read later
	    // only to put its name into the report extras.
	    hospitalInfo = getIntent().getParcelableExtra("Hospital_Info");
		reportQueryButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				searchText = searchInput.getText().toString();

				// Only an exactly empty string is refused; input made of spaces is still sent as a
				// query.
				if ("".equals(searchText)) {
					showMessage(R.string.patient_hint);
				} else {
					// A new query object per click replaces the field, and the handler reads
					// whichever query was stored last.
					patientQuery = new GetPatientInfoByChartNo(activityContext, searchText, queryHandler);
					patientQuery.sendRequest();
				}
			}
		});
		
	}
	
	
	/**
	 * Show the message
	 */
	private void showMessage(int msg_id) {
		new DialogHelper(activityContext).showMessage(msg_id);
	}
	
	private Handler queryHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// a result code of 0 with a chart number means the patient was found (0 is also the
			// code of a failed or cancelled request)
			if(patientQuery.getResultCode() == 0 && !"".equals(patientQuery.getChartNo())){
				Bundle data = new Bundle();
				data.putString("UserName", patientQuery.getPatientName());
				data.putString("IDNumber", patientQuery.getIdNo());
				data.putString("Birthday", DateUtils.formatDate(patientQuery.getBirthDay()));
				data.putString("hospitalName", hospitalInfo.getName());
				data.putString("charNo", patientQuery.getChartNo());

				Intent intent = new Intent(ReportQuery.this, M13_I02_ReportInfo.class);
				intent.putExtras(data);
				startActivity(intent);
			}else{
				showMessage(R.string.no_patient_warn);
			}
		}
	};
}
