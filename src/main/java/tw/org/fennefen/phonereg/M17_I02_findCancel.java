/*
 * Collects an ID number and birthday for the hospital given in the "hospital" extra and opens
 * M17_I03_SlowNoteList to search with them. The fields are filled either by choosing a family
 * member through the inherited family button or by typing the ID and picking a date. onClick
 * checks that both are non-empty before starting the list screen with a bundle of hospital, id and
 * btnBirthday.
 */
package tw.org.fennefen.phonereg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;
import tw.org.fennefen.phonereg.util.callback.FamilyCallback;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M17_I02_findCancel extends ActivityParent implements View.OnClickListener{

	Button birthdayButton;
	EditText idInput;
	String hospital;
	DialogHelper messageHelper;

	PhoneRegService api;
	private String birthDate;
    /**
     * Fills the form from a chosen family member: the ID number goes into edt_id_num and, when
     * present, a formatted birthday goes onto the button. An empty birthday leaves the button text
     * unchanged.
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
	 * Opens the birthday date picker seeded with birthDate. A non-empty pick becomes the button
	 * text and, reformatted with the yyyy/MM/dd and yyyyMMdd patterns, the stored birthDate that
	 * seeds the next picker.
	 */
	private void startScan(){
        RegUtils.PickerDialogs.showDatePicker(
                M17_I02_findCancel.this, birthDate, new simonvt.net.holopicker.OnPickListener() {
                    @Override
                    public void onPick(int pickerId, int which, String value) {
                        if(value != null && !value.equals("")) {
                            birthDate = RegUtils.reformatDateWithWeekday(M17_I02_findCancel.this, value, "yyyy/MM/dd", "yyyyMMdd", 99);
                            birthdayButton.setText(value);
                        }
                    }
                }
        );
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
	 * Parses a ZXing scan result only on RESULT_OK and only logs its contents; exceptions are
	 * printed and swallowed.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBirthday:
			startScan();
			break;
		case R.id.btn_search:
			// Sends the birthday as the button's displayed text. M17_I03_SlowNoteList reads back
			// these three keys by exactly these names, so they must be changed together.
			if(!idInput.getText().toString().isEmpty() && !birthdayButton.getText().toString().isEmpty()){
				Bundle bundle = new Bundle();
				bundle.putString("hospital", hospital);
				bundle.putString("id", idInput.getText().toString());
				bundle.putString("btnBirthday", birthdayButton.getText().toString());

				Intent intent = new Intent(this, M17_I03_SlowNoteList.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}else{
				messageHelper.showText(getString(R.string.error_empty));
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m17_i02_find_cancel);

        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.findCancel);

		birthdayButton = (Button) findViewById(R.id.btnBirthday);
		birthdayButton.setOnClickListener(this);
		Button btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);
		messageHelper = new DialogHelper(this);
		idInput = (EditText) findViewById(R.id.edt_id_num);
		api = new PhoneRegService();
		Bundle extras = getIntent().getExtras();
		// getExtras() is used without a null check, so the launching intent must carry a
		// "hospital" extra.
		hospital = extras.getString("hospital");

        setupFamilyButton(hospital, patientSelectListener);
        setupScanButton();
	}
}
