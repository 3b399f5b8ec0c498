/*
 * Collects a first-visit patient's details and submits them as a new registration for an
 * appointment slot passed in through the intent extras. onCreate reads those extras and binds the
 * views. fillFields then shows the appointment summary and loads the gender spinner from a
 * resource array and the area spinner from the local Hospital.db. startScan then opens the
 * first-register dialog. On OK, submitRegistration checks the required fields and, on a worker
 * thread, calls registerPtInfo and then appendRegister on one shared PhoneRegService. A UI-thread
 * Handler reads that service's errorCode and either shows the error or opens M03_I18_Reg_Finished
 * with the result.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import tw.org.fennefen.phonereg.model.AppendRegisterResult;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

/**
 * 初診掛號：填寫病患資料後送出掛號
 */
public class M03_I17_Reg_First extends ActivityParent implements View.OnClickListener {

    /**
     * Opens the first-register dialog; onCreate calls it only after fillFields, so the dialog
     * appears over an already populated form.
     */
    private void startScan() {
        new DialogHelper(activityContext).showFirstRegister();
    }


	/**
	 * Validates six required inputs, then runs the two service calls off the UI thread. tel2Input
	 * is not checked, so the second phone number may be blank. If, for example, name and address
	 * are empty, the dialog shows the please_input_this text followed by "Name\naddress" (their
	 * resource labels), and no request is made.
	 */
	private void submitRegistration() {
        PhoneRegService service = new PhoneRegService();
        String msg = "";
        //1.IDNO
        if (idNumberInput.getText().length() == 0) {
            // A newline goes only between labels, never before the first one.
            if (msg != "") {
                msg += "\n";
            }
            msg += getResources().getString(R.string.id_number);
        }
        //2.Name
        if (nameInput.getText().length() == 0) {
            if (msg != "") {
                msg += "\n";
            }
            msg += getResources().getString(R.string.Name);
        }
        //3.Birthday
        if (birthdayButton.getText().length() == 0) {
            if (msg != "") {
                msg += "\n";
            }
            msg += getResources().getString(R.string.birthday);
        }
        //4.HPhoneArea
        if (telAreaInput.getText().length() == 0) {
            if (msg != "") {
                msg += "\n";
            }
            msg += getResources().getString(R.string.HomeTelArea);
        }
        //4.HPhone
        if (tel1Input.getText().length() == 0) {
            if (msg != "") {
                msg += "\n";
            }
            msg += getResources().getString(R.string.HomeTel);
        }
       //7.Address
        if (addressInput.getText().length() == 0) {
            if (msg != "") {
                msg += "\n";
            }
            msg += getResources().getString(R.string.address);
        }

        // Any missing label ends the method here, before the progress dialog or the worker thread
        // exists.
        if (msg != "") {
            messageDialog.showText(getString(R.string.please_input_this) + msg);
            return;
        }

        //0.避免髒資料
        regResponse = new AppendRegisterResult();

        // Indeterminate and non-cancelable; both branches of the handler below dismiss it.
        loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

        // new Handler() binds to the looper of the thread that creates it, and this runs from
        // onClick on the UI thread, so handleMessage may touch views. It decides success only from
        // state the worker left on service and regResponse.
        final Handler appendHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A non-empty errorCode on the shared service object means a call failed; RegUtils
                // maps the code and the server message to the text shown.
                if (!service.errorCode.equals("")) {
                    loadingDialog.dismiss();
                    String errorMsg = RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode, service.errorMessage);
                    messageDialog.showText(errorMsg);
                } else {
                    loadingDialog.dismiss();
                    // Keys must match what M03_I18_Reg_Finished reads in onCreate. It derives the
                    // hospital name from hospitalID, so no name is sent, and memo and password are
                    // sent empty.
                    Bundle b = new Bundle();
                    b.putString("hospitalID", hospitalId);
                    b.putString("divID", divId);
                    b.putString("divCName", divName);
                    b.putString("doctorCName", doctorName);
                    b.putString("doctorID", doctorId);
                    b.putString("OPDDate", opdDate);
                    b.putString("OPDTimeID", opdTimeId);
                    b.putString("roomCName", roomName);
                    b.putString("roomID", roomId);
                    b.putString("roomCode", regResponse.roomCode);
                    b.putString("isSuccess", regResponse.isSuccess);
                    b.putString("regCode", regResponse.regCode);
                    b.putString("regNumber", regResponse.regNumber);
                    b.putString("errorMessage", regResponse.errorMessage);
                    b.putString("ESTIDATETIME", regResponse.estimateTime);
                    b.putString("OPDROOMPLACE", regResponse.roomLocation);    //門診地點、診間地點
                    b.putString("subDoctorID", subDoctorId);
                    b.putString("IDNO", idNumberInput.getText().toString().toUpperCase());
                    b.putString("Birthday", birthday);
                    b.putString("password", "");
                    b.putString("Name", nameInput.getText().toString());
                    b.putString("memo", "");
                    b.putString("notices", regResponse.notices);
                    Intent i = new Intent(M03_I17_Reg_First.this, M03_I18_Reg_Finished.class);
                    i.putExtras(b);
                    startActivity(i);
                }
            }
        };

        // The thread reads the spinner positions and text fields at the moment it runs, not when
        // OK was pressed.
        new Thread() {
            public void run() {
                String[] IDClas = getResources().getStringArray(R.array.GendersID);
                // GendersID must be parallel to the Genders array shown in the spinner: position 1
                // in the list sends GendersID[1].
                String genderId = IDClas[genderSpinner.getSelectedItemPosition()];
                // registerPtInfo must run first, because appendRegister needs the chart number it
                // returns; a failed registerPtInfo registers nothing.
                sessionToken = service.registerPtInfo(hospitalId, idNumberInput.getText().toString().trim().toUpperCase(),
                        nameInput.getText().toString(), genderId, birthday,
                        telAreaInput.getText().toString(), tel1Input.getText().toString(),
                        tel2Input.getText().toString(), areaIds[citySpinner.getSelectedItemPosition()],
                        addressInput.getText().toString());
                // appendRegister runs only if registerPtInfo left errorCode empty; otherwise
                // regResponse stays the fresh empty object made above.
                if (service.errorCode.equals(""))
                    regResponse = service.appendRegister(sessionToken, doctorId, opdDate, opdTimeId,
                            divId, roomId, hospitalId, "APP");
                // The message carries no data (what = 0); the handler inspects service and
                // regResponse instead.
                appendHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    private DialogHelper messageDialog;
    private TextView consultDateView;
    private TextView consultNoonView;
    private TextView doctorView;

    private TextView consultDivView;


    private String doctorId;
    private String opdDate;
    private String opdTimeId;
    private String doctorName;
    private String roomName;
    private String roomCode;
    private String roomId;
    /**
     * Returned by registerPtInfo and passed as the first argument to appendRegister.
     */
    private String sessionToken;
    private String subDoctorId;
    private String idNumber;
    /**
     * Sent to the server; after a pick it holds the picker text reformatted to the yyyyMMdd
     * pattern, while the button shows the picker text itself.
     */
    private String birthday;
    private String hospitalId;
    private String hospitalName;
    private String divId;
    private String divName;
    /**
     * Parallel to areaNames and filled by loadAreaSpinner; the city spinner position indexes both
     * arrays.
     */
    private String[] areaIds;
    private String[] areaNames;
    private ProgressDialog loadingDialog;
    private AppendRegisterResult regResponse;
    private Button okButton;
    private Button cancelButton;
    private EditText telAreaInput;
    private EditText tel1Input;
    private EditText tel2Input;
    private EditText nameInput;
    private EditText addressInput;
    private TextView idNumberInput;
    private Spinner genderSpinner;
    private Spinner citySpinner;
    private Button birthdayButton;

    /**
     * Must run after onCreate has bound every view and read every extra, because it writes to
     * those views and reads those fields.
     */
    private void fillFields() {

        consultNoonView.setText(hospitalName);
        // Takes the first ten characters of opdDate and strips the dashes, so a yyyy-MM-dd prefix
        // becomes eight digits, then appends the time-slot name looked up from opdTimeId.
        String opdDateStr = RegUtils.formatDateWithWeekday(getApplicationContext(), opdDate.substring(0, 10).replace("-", ""), "yyyy/MM/dd", 5) + " " + RegUtils.lookupOptTimeName(this, opdTimeId);
        consultDateView.setText(opdDateStr);
        consultDivView.setText(divName);

        birthdayButton.setText(birthday);

        String doctorStr = doctorName;
        // A non-empty subDoctorId marks a substitute doctor; Html.fromHtml renders the red font
        // tag after the doctor's name.
        if (!subDoctorId.equals("")) {
            doctorStr += "<font color='red'>代診</font>";
        }
        doctorView.setText(Html.fromHtml(doctorStr));

        String[] genders = getResources().getStringArray(R.array.Genders);

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this, R.layout.spinner_style, genders);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setPrompt(getString(R.string.Gender));
        genderSpinner.setAdapter(genderAdapter);

        idNumberInput.setText(idNumber);

        loadAreaSpinner();
    }

    /**
     * Rebuilds the city spinner from the Area table in the local Hospital.db at a fixed path.
     */
    private void loadAreaSpinner() {
        SQLiteDatabase hosDb = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.fennefen.phonereg/database/Hospital.db", null);
        Cursor cursor = hosDb.rawQuery("select Area_id,Area_Name from Area", null);
        // Starting from empty arrays means an empty Area table yields an empty spinner rather than
        // a null adapter source.
        areaIds = new String[0];
        areaNames = new String[0];
        if (cursor.moveToFirst()) {
            // Both arrays are sized from the row count, so i never passes the end, and each row
            // fills the same index in both arrays.
            areaIds = new String[cursor.getCount()];
            areaNames = new String[cursor.getCount()];
            int i = 0;
            do {
                areaIds[i] = cursor.getString(cursor.getColumnIndex("Area_id"));
                areaNames[i] = cursor.getString(cursor.getColumnIndex("Area_Name"));
                i++;
            } while (cursor.moveToNext());
        }
        // Cursor and database are closed before the adapter is built; the adapter only needs the
        // string arrays.
        cursor.close();
        hosDb.close();
        ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(this, R.layout.spinner_style, areaNames);
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setPrompt(getString(R.string.city));
        citySpinner.setAdapter(areaAdapter);
    }

    /**
     * Seeds the picker with the current birthday; a null or empty pick leaves both the field and
     * the button unchanged.
     */
    private void showDatePicker() {
        RegUtils.PickerDialogs.showDatePicker(this, birthday, new simonvt.net.holopicker.OnPickListener() {
            public void onPick(int pickerId, int which, String textShow) {
                if (textShow != null && !textShow.equals("")) {
                    birthday = RegUtils.reformatDateWithWeekday(activityContext, textShow, "yyyy/MM/dd", "yyyyMMdd", 99);
                    birthdayButton.setText(textShow);
                }
            }
        });
    }

    /**
     * Dispatches the three buttons registered in onCreate; any other view id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_m03i17_reg_ok:
                submitRegistration();
                break;
            case R.id.btn_m03i17_cancel:
                finish();
                break;
            case R.id.btn_m03i17_DateSelector:
                showDatePicker();
                break;
        }
    }

    /**
     * Incoming keys differ from outgoing ones: ID and birthday arrive as "IDNumber" and "birthday"
     * but are sent on as "IDNO" and "Birthday".
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03_i17_reg_firsttime);

        TitleBar bar = new TitleBar(this);
        bar.setTitle(R.string.FirstTimeReg);

        Bundle bundle = getIntent().getExtras();
        messageDialog = new DialogHelper(activityContext);
        hospitalId = bundle.getString("hospitalID");
        hospitalName = bundle.getString("hospitalName");
        divId = bundle.getString("divID");
        divName = bundle.getString("divCName");
        doctorId = bundle.getString("doctorID");
        doctorName = bundle.getString("doctorCName");
        opdDate = bundle.getString("OPDDate");
        opdTimeId = bundle.getString("OPDTimeID");
        roomName = bundle.getString("roomCName");
        roomId = bundle.getString("roomID");
        roomCode = bundle.getString("roomCode");
        subDoctorId = bundle.getString("subDoctorID");
        idNumber = bundle.getString("IDNumber");
        birthday = bundle.getString("birthday");
        consultDateView = (TextView) findViewById(R.id.txt_m03i17_consult_date);
        consultNoonView = (TextView) findViewById(R.id.txt_m03i17_consult_noon);
        doctorView = (TextView) findViewById(R.id.txt_m03i17_doctor);
        consultDivView = (TextView) findViewById(R.id.txt_m03i17_consult_div);

        telAreaInput = (EditText) findViewById(R.id.edt_m03i17_telarea);
        tel1Input = (EditText) findViewById(R.id.edt_m03i17_tel1);
        tel2Input = (EditText) findViewById(R.id.edt_m03i17_tel2);
        addressInput = (EditText) findViewById(R.id.edt_m03i17_address);
        nameInput = (EditText) findViewById(R.id.edt_m03i17_name);
        idNumberInput = (EditText) findViewById(R.id.edt_m03i17_id_num);
        okButton = (Button) findViewById(R.id.btn_m03i17_reg_ok);
        okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.btn_m03i17_cancel);
        cancelButton.setOnClickListener(this);
        genderSpinner = (Spinner) findViewById(R.id.cmb_m03i17_gender);
        citySpinner = (Spinner) findViewById(R.id.cmb_m03i17_city);
        birthdayButton = (Button) findViewById(R.id.btn_m03i17_DateSelector);
        birthdayButton.setOnClickListener(this);

        // Selection is read only when submitting, so nothing happens on change.
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Runs after every findViewById, because fillFields writes to those views and startScan
        // then opens a dialog over them.
        fillFields();
        startScan();

    }

}
