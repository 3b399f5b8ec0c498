/*
 * Lets the user book a reservation at the hospital given in the launching intent's "hospital"
 * extra. onCreate binds the views, fills the date spinner with upcoming days and maps each
 * required field id to its view. Choosing a family member or picking a date fills in the ID number
 * and birthday. The reservation button first checks that no required field is empty, then calls
 * api.appendRefill on a worker thread. A Handler on the UI thread then shows either the translated
 * error or the returned message, and the worker and handler share resultMessage and the api's
 * error fields.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;
import tw.org.fennefen.phonereg.util.callback.FamilyCallback;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M17_I01_Reservation extends ActivityParent implements View.OnClickListener{

	Spinner spinner;
	String hospital;
	Button birthdayButton;

	PhoneRegService api;
	DialogHelper messageHelper;

	private String birthDate;
	private ProgressDialog progressDialog;
	private String resultMessage;

	/**
	 * Id names resolved by name in onCreate; each must exist in the layout, because validateInputs
	 * reads the text of every entry. The birthday button can be listed because a Button is a
	 * TextView.
	 */
	String[] requiredFieldIds = { "edt_id_num", "btnBirthday", "edt_reservation" };
    HashMap<String, TextView> fieldViews  = new HashMap<String, TextView>();
    /**
     * Fills the form from a chosen family member. It records the index and name in the inherited
     * selectedIndex and familyButton and copies the ID number. The birthday is shown only when the
     * member has one, so an empty birthday leaves the button text unchanged.
     */
    FamilyCallback patientSelectListener =
            new FamilyCallback() {

                @Override
                public void onItemSelected(FamilyMember member, int index) {
                    if(member == null) return;
                    selectedIndex = index;
                    familyButton.setText(member.name);
                    birthDate = member.birthday;
                    TextView editIdNum = (TextView) findViewById(R.id.edt_id_num);
                    if(editIdNum != null) editIdNum.setText(member.idNumber);
                    if(birthDate != null && !birthDate.equals("")) {
                        birthdayButton.setText(RegUtils.formatDateWithWeekday(getApplicationContext(), birthDate, "yyyy/MM/dd", 99));
                    }
                }
            };

	/**
	 * Builds the spinner choices from today onwards. Seven consecutive days always contain exactly
	 * one Sunday (DAY_OF_WEEK 1), so the list always holds six entries. Each day is formatted as
	 * yyyyMMdd and then rendered by RegUtils with the yyyy/MM/dd pattern, which the reservation
	 * code later relies on when it cuts out the date.
	 */
	private void startScan(){
		List<String> schedules = new ArrayList<String>();
		Calendar cal = Calendar.getInstance();
		// the next seven days, Sundays left out
		for(int i=0; i < 7; i++){
			if(cal.get(Calendar.DAY_OF_WEEK) != 1){
				schedules.add(RegUtils.formatDateWithWeekday(this, new SimpleDateFormat("yyyyMMdd").format(cal.getTime()), "yyyy/MM/dd", 5));
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<String>(M17_I01_Reservation.this, R.layout.spinner_style, schedules);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setPrompt(getString(R.string.PaymentPicDate));
		spinner.setAdapter (adapter);
	}

	/**
	 * Replaces a null message with the text "null", so the log call always receives a string.
	 */
	private void logMessage(String msg) {
		if (msg == null) {
			msg = "null";
		}
		Log.v("tag " , msg);
	}

	/**
	 * Shows the empty-field error and returns true as soon as one required field has no text;
	 * returns false when every field is filled. onClick proceeds only on false. This depends on
	 * onCreate having filled fieldViews first.
	 */
	private boolean validateInputs() {
        for (int i = 0; i < requiredFieldIds.length; i++) {
            TextView v = fieldViews.get(requiredFieldIds[i]);
            if (v.getText().toString().isEmpty()) {
            	messageHelper.showText(getString(R.string.error_empty));
                return true;
            }
        }
        return false;
    }

	/**
	 * Opens a date picker seeded with the current birthDate. A non-empty pick is shown on the
	 * button as picked and also stored in birthDate after RegUtils converts it with the yyyy/MM/dd
	 * and yyyyMMdd patterns, so the next picker opens on that date.
	 */
	private void showDatePicker() {
        RegUtils.PickerDialogs.showDatePicker(
                M17_I01_Reservation.this, birthDate, new simonvt.net.holopicker.OnPickListener() {
                    @Override
                    public void onPick(int pickerId, int which, String value) {
                        if(value != null && !value.equals("")) {
                            birthDate = RegUtils.reformatDateWithWeekday(M17_I01_Reservation.this, value, "yyyy/MM/dd", "yyyyMMdd", 99);
                            birthdayButton.setText(value);
                        }
                    }
                }
        );
    }

	/**
	 * Parses a ZXing scan result only when the returned activity reports RESULT_OK, and just logs
	 * its contents; any exception while reading it is printed and swallowed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			com.google.zxing.integration.android.IntentResult scanner = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanner != null) {
				try {
					String msg = scanner.getContents();
					logMessage(msg);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m17_i01_reservation);

        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.reservation);

		spinner = (Spinner) findViewById(R.id.spPaymentPicDate);
		startScan();
		birthdayButton = (Button) findViewById(R.id.btnBirthday);
		birthdayButton.setOnClickListener(this);
		Button btnReservation = (Button) findViewById(R.id.btn_reservation);
		btnReservation.setOnClickListener(this);
		api = new PhoneRegService();
		messageHelper = new DialogHelper(this);
		Bundle extras = getIntent().getExtras();
		// getExtras() is used without a null check, so the activity must be started with extras
		// that carry "hospital".
		hospital = extras.getString("hospital");

		// Resolves each id name to its view at runtime, so renaming a layout id requires the
		// matching string in requiredFieldIds.
		for (int i = 0; i < requiredFieldIds.length; i++) {
			int elementResourceId = getResources().getIdentifier(
					requiredFieldIds[i], "id", getPackageName());
			TextView fieldView = (TextView) findViewById(elementResourceId);
			fieldViews.put(requiredFieldIds[i], fieldView);
		}

        setupFamilyButton(hospital, patientSelectListener);
        setupScanButton();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBirthday:
			showDatePicker();
			break;
		case R.id.btn_reservation:
			if (!validateInputs()) {
				progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
				// The Handler is created on the UI thread, so handleMessage runs there once the
				// worker sends its message and can safely dismiss the dialog and show results. An
				// empty api.errorCode is treated as success.
				final Handler handler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						progressDialog.dismiss();
						if(!api.errorCode.equals("")){
		                	DialogHelper messageHelper = new DialogHelper(activityContext);
		                	messageHelper.showText(RegUtils.translateErrorMessage(activityContext, api.errorCode, api.errorMessage));
		                }else{
		                	messageHelper.showText(resultMessage);
		                }
					}
			    };
			    Thread thread = new Thread() {
			    	public void run() {
			    		// Each spinner entry starts with its yyyy/MM/dd date. The first ten
			    		// characters are kept and the slashes turned into dashes, giving
			    		// yyyy-MM-dd. The birthday is sent as the button's shown text, not as
			    		// birthDate.
			    		String SpValue = spinner.getSelectedItem().toString().substring(0, 10).replace("/", "-");
			    		resultMessage = api.appendRefill(hospital, fieldViews.get("edt_id_num").getText().toString(), birthdayButton.getText().toString(), fieldViews.get("edt_reservation").getText().toString(), SpValue);
			    		handler.sendEmptyMessage(0);
			    	}
			    };
			    thread.start();
			}
			break;
		}
	}
}
