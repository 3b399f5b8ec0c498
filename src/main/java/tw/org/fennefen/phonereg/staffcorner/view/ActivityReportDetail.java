/*
 * Displays the details of one notification record, fetched by patient id and infect number.
 * onCreate reads the two ids from the launching intent and binds every label and value row through
 * startScan. It then builds a GetNotifyContextXmlMessage with responseHandler and sends it. When
 * the handler gets a response message, it copies the result's fields into the value views and
 * joins the list fields into text. It also summarises vaccinations and travels as counts, and
 * their rows open ActivityHistoryList. The view fields, the two lists and notifyMessage are shared
 * state between onCreate, startScan and the handler.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;
import tw.org.fennefen.phonereg.ws.GetNotifyContextXmlMessage;

public class ActivityReportDetail extends ActivityParent {
	/**
	 * Set by the handler from the response. The row click listeners read these fields when the row
	 * is tapped, not when the listener is created.
	 */
	private ArrayList<GetNotifyContextXmlMessage.Vaccination> vaccinations;
	private ArrayList<GetNotifyContextXmlMessage.Travel> travels;
	/**
	 * Stays null until the handler runs, and is null after a response that produced no result.
	 */
	private GetNotifyContextXmlMessage.NotifyContext reportData;
	/**
	 * Read from the "pid" and "infect_no" extras, which ActivityReportList fills with the chart
	 * number and notify number. Both are passed to the request.
	 */
	private String patientId;
	private String infectNo;
	/**
	 * Created in onCreate before sendRequest. The handler reads its result, so it must be assigned
	 * before any response is handled.
	 */
	private GetNotifyContextXmlMessage notifyMessage;

	/**
	 * Built with the no-argument Handler constructor in a field initializer, so it uses the looper
	 * of the thread that constructs the activity, and its view writes run there. Only messages
	 * whose what equals R.id.response are handled; any other value is ignored.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.response) {

				reportData = notifyMessage.getResult();

				// With no result, an error dialog is shown, every value view keeps its empty text,
				// and no retry is made here.
				if (reportData == null) {
					new DialogHelper(activityContext).showMessage(R.string.ERROR_MSG_01);
					return;
				}
				String disease = "";
				String symptom = "";
				pidValue.setText(reportData.getChartNo());
				nameValue.setText(reportData.getName());
				reportStatusValue.setText(reportData.getNotifyStatus());
				maritalStatusValue.setText(reportData.getMarriageStatus());
				jobValue.setText(reportData.getOccupation());
				jobLocalValue.setText(reportData.getWorkplace());
				phoneValue.setText(reportData.getPhone());
				mobileValue.setText(reportData.getMobile());
				addressValue.setText(reportData.getAddress());
				nationalityValue.setText(reportData.getNationality());
				// Each item is appended with a trailing comma, so ["A", "B"] shows as "A,B," and
				// an empty list shows an empty string. getDiseases must not return null, because
				// isEmpty is called on it directly.
				ArrayList<String> diseaseArray = reportData.getDiseases();
				if (!diseaseArray.isEmpty()) {
					for (String item : diseaseArray) {
						disease += item + ",";
					}
				}
				diseaseValue.setText(disease);
				fallIllDateValue.setText(reportData.getOnsetDate());
				reportDateValue.setText(reportData.getReportDate());
				diagnoseDateValue.setText(reportData
						.getDiagnosisDate()); 
				// Joined the same way as diseases, trailing comma included; getSymptoms must not
				// return null either.
				ArrayList<String> symptomArray = reportData.getSymptoms();
				if (!symptomArray.isEmpty()) {
					for (String item : symptomArray) {
						symptom += item + ",";
					}
				}
				symptomValue.setText(symptom);
				otherSymptomValue.setText(reportData.getOtherSymptoms());
				reportHospitalValue.setText(reportData.getReportWard());
				specimenValue.setText(reportData.getPhysicalExam());
				// The row summary is "無" when there are no entries, or "有," followed by the count
				// and "筆", so two vaccinations show "有,2筆".
				vaccinations = reportData.getVaccinations();
				String strVavInfo = "";
				if (vaccinations.isEmpty()) {
					strVavInfo = "無";
				} else {
					strVavInfo = "有," + vaccinations.size() + "筆";
					// The listener is attached only when there is at least one entry, so tapping
					// an empty row does nothing.
					vaccinationRow.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ActivityReportDetail.this,
									ActivityHistoryList.class);
							// The "vv" key tells this list apart from the travel list, which is
							// sent under "tt". putParcelableArrayListExtra needs the element type
							// to be Parcelable.
							intent.putParcelableArrayListExtra("vv", vaccinations);
							startActivity(intent);
						}
					});
				}
				vaccinationValue.setText(strVavInfo);
				// Summarised and wired exactly like vaccinations, but the list is sent under "tt".
				travels = reportData.getTravels();
				String strTravInfo = "";
				if (travels.isEmpty()) {
					strTravInfo = "無";
				} else {
					strTravInfo = "有," + travels.size() + "筆";
					travelRow.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ActivityReportDetail.this,
									ActivityHistoryList.class);
							intent.putParcelableArrayListExtra("tt", travels);
							startActivity(intent);
						}
					});
				}
				travelValue.setText(strTravInfo);
				touchAnimalValue.setText(reportData.getAnimalContact());
			}
		}
	};

	// UI objects
	private TextView pidLabel;
	private TextView pidValue;
	private TextView nameLabel;
	private TextView nameValue;
	private TextView reportStatusLabel;
	private TextView reportStatusValue;
	private TextView maritalStatusLabel;
	private TextView maritalStatusValue;
	private TextView jobLabel;
	private TextView jobValue;
	private TextView jobLocalLabel;
	private TextView jobLocalValue;
	private TextView phoneLabel;
	private TextView phoneValue;
	private TextView mobileLabel;
	private TextView mobileValue;
	private TextView addressLabel;
	private TextView addressValue;
	private TextView nationalityLabel;
	private TextView nationalityValue;
	private TextView diseaseLabel;
	private TextView diseaseValue;
	private TextView fallIllDateLabel;
	private TextView fallIllDateValue;
	private TextView reportDateLabel;
	private TextView reportDateValue;
	private TextView diagnoseDateLabel;
	private TextView diagnoseDateValue;
	private TextView symptomLabel;
	private TextView symptomValue;
	private TextView otherSymptomLabel;
	private TextView otherSymptomValue;
	private TextView reportHospitalLabel;
	private TextView reportHospitalValue;
	private TextView specimenLabel;
	private TextView specimenValue;
	private TextView vaccinationLabel;
	private TextView vaccinationValue;
	private TextView travelLabel;
	private TextView travelValue;
	private TextView touchAnimalLabel;
	private TextView touchAnimalValue;
	/**
	 * Whole-row views for items 19 and 20 are kept so the handler can attach click listeners to
	 * the entire row, not just its value text.
	 */
	private View vaccinationRow;
	private View travelRow;

	/**
	 * Each itemNN row holds a child R.id.label, which gets a fixed string resource, and a child
	 * R.id.content, which the handler fills later. This must run before any response is handled,
	 * because the handler writes into these fields.
	 */
	private void startScan() {
		View pidView = findViewById(R.id.item01);
		pidLabel = (TextView) pidView.findViewById(R.id.label);
		pidLabel.setText(R.string.pid);
		pidValue = (TextView) pidView.findViewById(R.id.content);
		View nameView = findViewById(R.id.item02);
		nameLabel = (TextView) nameView.findViewById(R.id.label);
		nameLabel.setText(R.string.Name);
		nameValue = (TextView) nameView.findViewById(R.id.content);
		View reportStatusView = findViewById(R.id.item03);
		reportStatusLabel = (TextView) reportStatusView
				.findViewById(R.id.label);
		reportStatusLabel.setText(R.string.report_status);
		reportStatusValue = (TextView) reportStatusView
				.findViewById(R.id.content);
		View maritalStatusView = findViewById(R.id.item04);
		maritalStatusLabel = (TextView) maritalStatusView
				.findViewById(R.id.label);
		maritalStatusLabel.setText(R.string.marital_status);
		maritalStatusValue = (TextView) maritalStatusView
				.findViewById(R.id.content);
		View jobView = findViewById(R.id.item05);
		jobLabel = (TextView) jobView.findViewById(R.id.label);
		jobLabel.setText(R.string.job);
		jobValue = (TextView) jobView.findViewById(R.id.content);
		View jobLocalView = findViewById(R.id.item06);
		jobLocalLabel = (TextView) jobLocalView.findViewById(R.id.label);
		jobLocalLabel.setText(R.string.job_local);
		jobLocalValue = (TextView) jobLocalView.findViewById(R.id.content);
		View phoneView = findViewById(R.id.item07);
		phoneLabel = (TextView) phoneView.findViewById(R.id.label);
		phoneLabel.setText(R.string.phone);
		phoneValue = (TextView) phoneView.findViewById(R.id.content);
		View mobileView = findViewById(R.id.item08);
		mobileLabel = (TextView) mobileView.findViewById(R.id.label);
		mobileLabel.setText(R.string.mobile);
		mobileValue = (TextView) mobileView.findViewById(R.id.content);
		View addressView = findViewById(R.id.item09);
		addressLabel = (TextView) addressView.findViewById(R.id.label);
		addressLabel.setText(R.string.address);
		addressValue = (TextView) addressView.findViewById(R.id.content);
		View nationalityView = findViewById(R.id.item10);
		nationalityLabel = (TextView) nationalityView.findViewById(R.id.label);
		nationalityLabel.setText(R.string.nationality);
		nationalityValue = (TextView) nationalityView.findViewById(R.id.content);
		View diseaseView = findViewById(R.id.item11);
		diseaseLabel = (TextView) diseaseView.findViewById(R.id.label);
		diseaseLabel.setText(R.string.disease);
		diseaseValue = (TextView) diseaseView.findViewById(R.id.content);
		View fallIllDateView = findViewById(R.id.item12);
		fallIllDateLabel = (TextView) fallIllDateView.findViewById(R.id.label);
		fallIllDateLabel.setText(R.string.fallIllDate);
		fallIllDateValue = (TextView) fallIllDateView.findViewById(R.id.content);
		View reportDateView = findViewById(R.id.item13);
		reportDateLabel = (TextView) reportDateView.findViewById(R.id.label);
		reportDateLabel.setText(R.string.reportDate);
		reportDateValue = (TextView) reportDateView.findViewById(R.id.content);
		View diagnoseDateView = findViewById(R.id.item14);
		diagnoseDateLabel = (TextView) diagnoseDateView.findViewById(R.id.label);
		diagnoseDateLabel.setText(R.string.diagnoseDate);
		diagnoseDateValue = (TextView) diagnoseDateView.findViewById(R.id.content);
		View symptomView = findViewById(R.id.item15);
		symptomLabel = (TextView) symptomView.findViewById(R.id.label);
		symptomLabel.setText(R.string.symptom);
		symptomValue = (TextView) symptomView.findViewById(R.id.content);
		View otherSymptomView = findViewById(R.id.item16);
		otherSymptomLabel = (TextView) otherSymptomView.findViewById(R.id.label);
		otherSymptomLabel.setText(R.string.other_symptom);
		otherSymptomValue = (TextView) otherSymptomView.findViewById(R.id.content);
		View reportHospitalView = findViewById(R.id.item17);
		reportHospitalLabel = (TextView) reportHospitalView.findViewById(R.id.label);
		reportHospitalLabel.setText(R.string.report_hospital);
		reportHospitalValue = (TextView) reportHospitalView.findViewById(R.id.content);
		View specimenView = findViewById(R.id.item18);
		specimenLabel = (TextView) specimenView.findViewById(R.id.label);
		specimenLabel.setText(R.string.specimen);
		specimenValue = (TextView) specimenView.findViewById(R.id.content);
		// The animal-contact row is item21 and is bound before items 19 and 20; the order of
		// binding has no effect.
		View touchAnimalView = findViewById(R.id.item21);
		touchAnimalLabel = (TextView) touchAnimalView.findViewById(R.id.label);
		touchAnimalLabel.setText(R.string.touch_animal);
		touchAnimalValue = (TextView) touchAnimalView.findViewById(R.id.content);
		vaccinationRow = findViewById(R.id.item19);
		vaccinationLabel = (TextView) vaccinationRow.findViewById(R.id.label);
		vaccinationLabel.setText(R.string.vaccination);
		vaccinationValue = (TextView) vaccinationRow.findViewById(R.id.content);
		travelRow = findViewById(R.id.item20);
		travelLabel = (TextView) travelRow.findViewById(R.id.label);
		travelLabel.setText(R.string.travel);
		travelValue = (TextView) travelRow.findViewById(R.id.content);
		
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_detail);
		new TitleBar(this).setTitle(R.string.report_detail);
		patientId = getIntent().getStringExtra("pid");
		infectNo = getIntent().getStringExtra("infect_no");
		// startScan runs before the request is sent, so every value field is set before the
		// handler can write to it.
		startScan();
		notifyMessage = new GetNotifyContextXmlMessage(activityContext,responseHandler,patientId,infectNo);
		
		notifyMessage.sendRequest();

	}
}
