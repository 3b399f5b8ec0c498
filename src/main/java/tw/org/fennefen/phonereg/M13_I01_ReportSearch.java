/*
 * Collects an ID number and a birthday, checks the patient's consent state, and opens the report
 * screen for a patient who is found. searchReport validates the input, then GetPatientAgreeUse
 * reports to taskHandler. Only a consent result of 3 starts a worker thread, which fetches patient
 * info and posts to resultHandler. resultHandler opens M13_I02_ReportInfo on result code 0 or
 * shows a message otherwise. The date picker keeps birthday in yyyyMMdd, and the family picker
 * fills the ID field.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tw.org.fennefen.phonereg.model.AuthResult;
import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;
import tw.org.fennefen.phonereg.util.callback.FamilyCallback;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;
import tw.org.fennefen.phonereg.ws.GetPatientAgreeUse;

public class M13_I01_ReportSearch extends ActivityParent implements View.OnClickListener {

    private Button searchButton;
	private ProgressDialog progressDialog;
	private EditText birthdayInput;
	private EditText idInput;
	/**
	 * Result code from the patient lookup: 0 opens the report screen, 1 shows NoRegInfo, and any
	 * other value shows the translated service error.
	 */
	private int searchResult;
	private String hospName, hospitalName;
	private String userName;
	private String idNumber, birthday, hospitalId;
	private String charNo;
	private AuthResult reportRecord;
	private GetPatientAgreeUse searchTask;

	/**
	 * 進行出生日期選擇之挑選，挑出後會更換 View 上的顯示資料
	 */
	private void startScan() {
		// The current birthday value is handed to the picker. A non-empty pick is stored
		// converted, while the field shows the picked yyyy/MM/dd text.
		RegUtils.PickerDialogs.showDatePicker(this, birthday, new simonvt.net.holopicker.OnPickListener() {
			// 重新設定 View 的 Date 資料
			@Override
			public void onPick(int pickerId, int which, String values) {
				if (values != null && !values.equals("")) {
					// 將 values 的日期格式轉為 yyyyMMdd
					birthday = RegUtils.reformatDateWithWeekday(M13_I01_ReportSearch.this,
							values, "yyyy/MM/dd",
							"yyyyMMdd", 99);
					birthdayInput.setText(values);
				}
			}
		}); 
	}

	// 查詢病患報告
	private void searchReport() {
		// An empty ID or birthday field stops the search here, before any dialog or request.
		if (idInput.getText().toString().trim().length() == 0) {
			new DialogHelper(activityContext).showMessage(R.string.ID_hint);
			return;
		}
		if (birthdayInput.getText().toString().trim().length() == 0) {
			new DialogHelper(activityContext).showMessage(R.string.password_hint);
			return;
		}
		idNumber = idInput.getText().toString().trim();
		// The shown yyyy/MM/dd text is sent as yyyyMMdd, the form the picker also keeps.
		birthday = RegUtils.reformatDateWithWeekday(this, birthdayInput.getText().toString().trim(),
				"yyyy/MM/dd", "yyyyMMdd", 99);

		// One service instance is shared by the lookup thread and resultHandler, which reads its
		// errorCode on failure.
		final PhoneRegService service = new PhoneRegService();
		progressDialog = ProgressDialog.show(this, "", 
				getString(R.string.loading), true);
		
		//  呼叫 Web Service 取得病患報告資訊
        final Handler resultHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	// The dialog is dismissed first because every outcome below ends the loading
            	// state.
            	progressDialog.dismiss();
            	if (searchResult == 0) {
            		Bundle bundle = new Bundle();
            		bundle.putString("UserName", userName);
            		bundle.putString("HospName", hospName);
                    bundle.putString("IDNumber", idNumber);
                    // The birthday is taken from the returned record and trimmed, not from the
                    // entered value.
                    bundle.putString("Birthday", reportRecord.getBirthday().trim());
                    bundle.putString("hospitalName", hospitalName);

                    // 登入成功後得到查詢報告用的 Char No
                    bundle.putString("charNo", charNo);

                    // 從 M13_I01_ReportSearch 進入
                    bundle.putBoolean("comeFromReportSearch", true);

                    Intent intent = new Intent(M13_I01_ReportSearch.this, M13_I02_ReportInfo.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
            	} else if (searchResult == 1) {
        			new DialogHelper(activityContext).showMessage(R.string.NoRegInfo);
            	} else {
                    new DialogHelper(activityContext).showText(RegUtils.translateErrorMessage(activityContext,
                            service.errorCode.equals("") ? "ErrUser" : service.errorCode, getString(R.string.id_or_birthday)));
            	}
            }
        };

		// A getAgreeUse result of 3 starts the patient lookup and leaves the dialog up until
		// resultHandler dismisses it. Results 1 and 2 show their own messages. Any other value
		// only dismisses the dialog.
		final Handler taskHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (searchTask.getAgreeUse() == 3) {
			        new Thread() {
						@Override
				        public void run() {
				        	// The ID is upper-cased for the lookup, matching the consent request.
				        	reportRecord = service.getPatientInfoByIdNo(idNumber.toUpperCase(), birthday, 2);
				        	searchResult = reportRecord.getResultCode();
				        	userName = reportRecord.getName();
				        	charNo = reportRecord.getCharNo();
				            resultHandler.sendEmptyMessage(0);
				      }
			        }.start(); 
				        
				} else if (searchTask.getAgreeUse() == 1) {
		        	progressDialog.dismiss();
					new DialogHelper(activityContext).showMessage(R.string.id_or_birthday);
				} else if (searchTask.getAgreeUse() == 2) {
		        	progressDialog.dismiss();
					new DialogHelper(activityContext).showMessage(R.string.application);
				} else {
					progressDialog.dismiss();
				}
			}
		};

		// An ID made only of digits is rejected with ID_hint. searchTask is assigned before
		// sendRequest because taskHandler reads its getAgreeUse result.
		if (RegUtils.isDigitsOnly(idNumber) == false) {
			searchTask = new GetPatientAgreeUse(activityContext, idNumber.toUpperCase(), birthday, taskHandler);
			searchTask.sendRequest();
		} else {
			new DialogHelper(activityContext).showMessage(R.string.ID_hint);
			progressDialog.dismiss();
		}
	}

	// 家屬選單
	FamilyCallback pickerListener = new FamilyCallback() {
		@Override
		public void onItemSelected(FamilyMember item, int position) {
			// A null selection changes nothing. Otherwise the member's name goes on the button and
			// the member's ID fills idInput.
			if (item != null) {
				selectedIndex = position;
				familyButton.setText(item.name);
				idInput.setText(item.idNumber);
			}
		}
	};

	// 瀏覽 Button 的 OnClickListener
	@Override
	public void onClick(View view) {
		// Dispatches by view ID: the birthday field opens the date picker, and the search button
		// runs the search.
		switch (view.getId()) {
		case R.id.btn_m13i01_birthDateSelector :
			startScan();
	 		break;
		case R.id.btn_m13i01_search :	// 資料查詢
			searchReport();
			break;
		}
		
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m13_i01_report_search);
        new TitleBar(this).setTitle(R.string.report_search_title);
        
        // 取得傳入的院所資料
		Bundle bundle = getIntent().getExtras();
        hospitalName = bundle.getString("hospitalName");
        hospitalId = bundle.getString("hospitalID");
        birthdayInput = (EditText) findViewById(R.id.btn_m13i01_birthDateSelector);
        searchButton = (Button) findViewById(R.id.btn_m13i01_search);
        searchButton.setOnClickListener(this);
        idInput = (EditText) findViewById(R.id.edt_m13i01_idno);
        // pickerListener receives family selections from this setup.
        setupFamilyButton(hospitalId, pickerListener);
    }

}
