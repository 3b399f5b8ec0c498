/*
 * Shows a finished registration built from the intent extras. It stores a local copy when the
 * regAutoSave preference is "Y", and asks GetForecastVisitTime for an estimated visit time, whose
 * reply statusHandler writes to the screen. A reminder time defaults to one hour before the
 * session start and can be changed with a picker. Every route keeps it in appointmentKey as
 * yyyyMMddHHmm. When OK is pressed with the toggle on, saveNotification writes a Notification row
 * and returns its alarmsn. That number is the request code of an RTC_WAKEUP broadcast alarm; the
 * screen then returns to the hospital main screen. userDb is opened in onCreate, shared by both
 * writers and closed in onDestroy.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import tw.org.fennefen.phonereg.model.RegQueryParams;
import tw.org.fennefen.phonereg.util.callback.DateUtils;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.TitleBar;
import tw.org.fennefen.phonereg.ws.GetForecastVisitTime;

/**
 * ========== 掛號完成頁 ==========
 * <li>若會員勾選提醒設定，start alarm，
 * <li>回主頁選單
 */
public class M03_I18_Reg_Finished extends ActivityParent implements View.OnClickListener {

	/**
	 * Expects at least twelve characters in yyyyMMddHHmm form: the first eight go to the date
	 * formatter and characters 8–11 become the time, so a trailing "0930" shows as "09:30".
	 */
	private String formatTimestamp(String timestamp) {
        String yearMonthDay = timestamp.substring(0, 8);
        String hourMinute = timestamp.substring(8, 10) + ":" + timestamp.substring(10, 12);
        return RegUtils.formatDateWithWeekday(getApplicationContext(), yearMonthDay, "yyyy/MM/dd", 5) + " "
                + hourMinute;
    }

    /**
     * Keeps one Notification row per hospital and regCode. An existing row gets the new time and
     * keeps its alarmsn (its msg is not rewritten); a new row takes one more than the largest
     * alarmsn. SQL errors are printed and swallowed, and the alarmsn is returned either way.
     */
    private String saveNotification(String hospital, String regCode, String date, String msg) {
        String alarmsn = "";
        Cursor c = userDb.rawQuery(
                "select alarmsn from Notification where  hospitalID = ?  and  regCode= ? "
                , new String[]{String.valueOf(hospital), String.valueOf(regCode)});
        String sql = "";
        if (c.moveToFirst()) {
            alarmsn = Integer.toString(c.getInt(c.getColumnIndex("alarmsn")));
            sql = "update Notification set date_notification=? where alarmsn=? and hospitalid=? ";
            try {
                userDb.execSQL(sql, new Object[]{date, alarmsn, hospital});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The first cursor is closed before the variable is reused; the close after the
            // branches closes whichever cursor is current.
            c.close();
            c = userDb.rawQuery("select max(alarmsn) as alarmsn from Notification", null);
            if (c.moveToFirst()) {
                alarmsn = Integer.toString(c.getInt(c.getColumnIndex("alarmsn")) + 1);
            } else {
                alarmsn = "1";
            }
            sql = "insert into Notification(alarmsn,hospitalid,regCode,date_notification,msg)" +
                    " values(?,?,?,?,? )";
            try {
                userDb.execSQL(sql, new Object[]{alarmsn, hospital, regCode, date, msg});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();
        return alarmsn;
    }


    /**
     * Runs on every toggle click, so the reminder-time row is visible exactly while the toggle is
     * checked.
     */
    private void startScan() {
        if (notifyToggle.isChecked()) {
            alarmRow = (LinearLayout) findViewById(R.id.tbr_m03i18_alarm_datetime);
            alarmRow.setVisibility(View.VISIBLE);
        } else {
            alarmRow = (LinearLayout) findViewById(R.id.tbr_m03i18_alarm_datetime);
            alarmRow.setVisibility(View.GONE);
        }
    }

    private void saveRegRecord() {
        // Preference default is "N", so records are kept only after opting in. The delete first
        // removes any row with the same hospital, department, date, doctor and ID, so registering
        // again leaves one row.
        if (regAutoSave.equals("Y")) {
            String delSql = "DELETE FROM REG_RECORD WHERE HOSPITAL=? AND DEPTCODE=? AND DATE=? AND DOCTORID=? AND IDNAMBER=? ";
            userDb.execSQL(delSql, new Object[]{hospitalId, divId, opdDate, doctorId, idNo.toUpperCase()});
            // Seventeen columns take sixteen placeholders plus the literal '1' for IDTYPE; memo is
            // stored in NOTICE. The bound array must stay in this column order.
            String sql = "INSERT INTO REG_RECORD (HOSPITAL,DEPTCODE,DEPTNAME,DATE,DOCTOR,DOCTORID,IDNAMBER,BIRTHDAY,OPDTIMEID,IDTYPE " +
                    "                  ,PATNUMBER ,                                USERNAME                  ,           REGCODE,NOTICE ,REGNUMBER    ,ROOMCODE ,ROOMID )" +
                    "      VALUES (?,?,?,?,?,?," +
                    "?,?,?,'1' " +
                    "      ,? ,? , ?,?,?,?,?) ";
            userDb.execSQL(sql, new Object[]{hospitalId, divId, divName, opdDate, doctorName, doctorId,
                    idNo.toUpperCase(), birthday, opdTimeId,
                    patNumber, patientName, regCode, memo, regNumber, roomCode, roomId});
        }
    }

    /**
     * 回首頁
     */
    private void returnToMain() {
        // The alarm uses appointmentKey as it stands when OK is pressed, including any change made
        // in the picker.
        if (notifyToggle.isChecked()) {
            scheduleAlarm();
        }

        Bundle b = new Bundle();
        // The main screen receives the id under "hospital", not "hospitalID".
        b.putString("hospital", hospitalId);
        b.putString("hospitalName", hospitalName);
        Intent i = new Intent(M03_I18_Reg_Finished.this, M01_I03_Hospital_Main.class);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * 填入所有資料
     */
    private void showDetails() {
        // Same date text as the previous screen: the first ten characters of opdDate with dashes
        // removed, plus the time-slot name.
        String opdDateStr = RegUtils.formatDateWithWeekday(getApplicationContext(), opdDate.substring(0, 10).replace("-", ""),
                "yyyy/MM/dd", 5)
                + " " + RegUtils.lookupOptTimeName(this, opdTimeId);
        consultDateView.setText(opdDateStr);

        consultNoonView.setText(hospitalName);
        String doctorStr = doctorName;
        if (!subDoctorId.equals("")) {
            doctorStr += "<font color='red'>" + getResources().getString(R.string.strReplace) + "</font>";
        }
        doctorView.setText(Html.fromHtml(doctorStr));
        seqView.setText(regNumber);
        consultDivView.setText(divName);
        roomLocationView.setText(roomCode);

        // AutoNotify defaults to "Y", so unless the user changed it the toggle starts checked with
        // the row shown; otherwise both keep their layout defaults.
        if (autoNotify.equals("Y")) {
            notifyToggle.setChecked(true);
            alarmRow = (LinearLayout) findViewById(R.id.tbr_m03i18_alarm_datetime);
            alarmRow.setVisibility(View.VISIBLE);
        }

        loadAppointmentTime();
    }

    /**
     * 預設看診前一小時的提醒
     */
    private void loadAppointmentTime() {
        // Reads the year from characters 0–3, the month from 5–6 and the day from 8–9 of opdDate.
        // The hour comes from 25–26 and the minutes from 27 to the end of the joined string, so
        // this needs opdDate to be 25 characters and noonTime to begin with two hour digits.
        // Calendar months are zero-based, hence the minus one. Subtracting an hour rolls back
        // across midnight: a 00:30 session gives 23:30 the day before.
        String noonTime = RegUtils.lookupNoonTime(this, opdTimeId);
        String classtime = opdDate + noonTime;
        Calendar calend = Calendar.getInstance();
        calend.set(Calendar.YEAR, Integer.valueOf(classtime.substring(0, 4)).intValue());
        calend.set(Calendar.MONTH, Integer.valueOf(classtime.substring(5, 7)).intValue() - 1);
        calend.set(Calendar.DAY_OF_MONTH, Integer.valueOf(classtime.substring(8, 10)).intValue());
        calend.set(Calendar.HOUR_OF_DAY, Integer.valueOf(classtime.substring(25, 27)).intValue());
        calend.set(Calendar.MINUTE, Integer.valueOf(classtime.substring(27, classtime.length())).intValue());
        calend.add(Calendar.HOUR_OF_DAY, -1);
        // The formatted key drops the seconds and milliseconds left from getInstance.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
        appointmentKey = formatter.format(calend.getTime());
        appointmentDisplay = formatTimestamp(appointmentKey);
        dateButton.setText(appointmentDisplay);
    }

    /**
     * Seeds the picker with appointmentKey. Only the positive button with non-empty text changes
     * anything: the yyyy/MM/dd/HH/mm picker text becomes the display date, the display time and a
     * new yyyyMMddHHmm key.
     */
    private void pickDateTime() {
        RegUtils.PickerDialogs.showDateTimePicker(this, appointmentKey, new simonvt.net.holopicker.OnPickListener() {
            public void onPick(int pickerId, int which, String textShow) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (textShow == null || textShow.equals("")) {
                            return;
                        }
                        String d1 = RegUtils.reformatDateWithWeekday(activityContext, textShow, "yyyy/MM/dd/HH/mm", "yyyy/MM/dd", 5);
                        String d2 = RegUtils.reformatDateWithWeekday(activityContext, textShow, "yyyy/MM/dd/HH/mm", "HH:mm", 99);
                        appointmentDisplay = d1 + " " + d2;
                        appointmentKey = RegUtils.reformatDateWithWeekday(activityContext, textShow, "yyyy/MM/dd/HH/mm", "yyyyMMddHHmm", 99);

                        String d3 = appointmentDisplay != null ? appointmentDisplay : "null";
                        Log.v("dateTimeDisplay", d3);
                        Log.v("strNoticesDateTime", appointmentKey != null ? appointmentKey : "null");
                        dateButton.setText(appointmentDisplay);
                        break;
                }
            }
        });
    }

    /**
     * Builds the reminder text, wrapping the patient name in parentheses only when it is
     * non-empty. It stores the text through saveNotification and schedules the broadcast at
     * appointmentKey.
     */
    private void scheduleAlarm() {
        String p = "";
        if (!"".equals(patientName)) {
            p = "(" + patientName + ")";
        }
        String msgText = "院區 : " + hospitalName + p
                + "\n日期 : " + RegUtils.formatDateWithWeekday(getApplicationContext(), opdDate.substring(0, 10).replace("-", ""),
                "yyyy/MM/dd", 4)
                + RegUtils.lookupOptTimeName(this, opdTimeId) + "\n科別 : " + divName + " 診室 : " + roomCode +
                "\n醫師 : " + doctorName + " 診號 : " + regNumber + "\n說明 : "
                + memo + "\n預定看診時間 : " + estimateTime;
        // Must come before the alarm, because the returned alarmsn is both the PendingIntent
        // request code and the "pid" extra.
        String pid = saveNotification(hospitalId, regCode, appointmentKey, msgText);
        Calendar calend = Calendar.getInstance();
        calend.set(Calendar.YEAR, Integer.valueOf(appointmentKey.substring(0, 4)).intValue());
        calend.set(Calendar.MONTH, Integer.valueOf(appointmentKey.substring(4, 6)).intValue() - 1);
        calend.set(Calendar.DAY_OF_MONTH, Integer.valueOf(appointmentKey.substring(6, 8)).intValue());
        calend.set(Calendar.HOUR_OF_DAY, Integer.valueOf(appointmentKey.substring(8, 10)).intValue());
        calend.set(Calendar.MINUTE, Integer.valueOf(appointmentKey.substring(10, 12)).intValue());
        // Seconds are zeroed so the alarm fires on the minute chosen.
        calend.set(Calendar.SECOND, 0);
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString("msg", msgText);
        b.putString("pid", pid);
        intent.putExtras(b);
        // The broadcast is limited to receivers in this package, and the action string must match
        // the receiver's intent filter.
        intent.setPackage(getPackageName());

        intent.setAction("tw.org.fennefen.phonereg.action.BC_ACTION");
        // The same registration reuses its alarmsn, so it gets the same PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes its extras, and AlarmManager.set replaces the earlier
        // alarm for it. Different registrations get different codes and coexist.
        PendingIntent sender = PendingIntent.getBroadcast(M03_I18_Reg_Finished.this, Integer.valueOf(pid), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device; a time already past fires at
            // once.
            am.set(AlarmManager.RTC_WAKEUP, calend.getTimeInMillis(), sender);
        }
    }

    /**
     * A RESULT_OK reply replaces appointmentKey with its "DATE" extra, read as yyyyMMddHHmm. The
     * date button is enabled again whatever the result.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode  == Activity.RESULT_OK)
		{
			Bundle result = data.getExtras();
			appointmentKey = result.getString("DATE");
			dateButton.setText(
					RegUtils.formatDateWithWeekday(getApplicationContext(), appointmentKey.substring(0, 8), "yyyy/MM/dd", 5)
			+ " " + appointmentKey.substring(8, 10) + ":" + appointmentKey.substring(10, 12));
		}
		dateButton.setEnabled(true);
	}

	/**
     * 按鈕事件處理
     */
    public void onClick(View v) {
        // Dispatches OK, the reminder-date button and the toggle; other ids are ignored.
        switch (v.getId()) {
            case R.id.btn_m03i18_ok:
                returnToMain();
                break;
            case R.id.btn_m03i18_date:
                pickDateTime();
                break;
            case R.id.tb_m03i18_notifity:
                startScan();
                break;
        }
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m03_i18_reg_finished);

        TitleBar bar = new TitleBar(this);
        bar.setTitle(R.string.RegFinished);

        Bundle bundle = getIntent().getExtras();
        // Opened before showDetails and saveRegRecord, which both need it; onDestroy closes it.
        userDb = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.fennefen.phonereg/database/Hospital_User.db", null);

        hospitalId = bundle.getString("hospitalID");
        String[] hospitals = getResources().getStringArray(R.array.hospital_name_title);
        // An id of "A", in any case, selects the first hospital_name_title entry, and any other id
        // selects the second.
        hospitalName = hospitalId.equalsIgnoreCase("A") ? hospitals[0] : hospitals[1];
        divId = bundle.getString("divID");
        divName = bundle.getString("divCName");
        doctorId = bundle.getString("doctorID");
        doctorName = bundle.getString("doctorCName");
        opdDate = bundle.getString("OPDDate");
        opdTimeId = bundle.getString("OPDTimeID");
        regCode = bundle.getString("regCode");
        regNumber = bundle.getString("regNumber");
        memo = bundle.getString("memo");
        subDoctorId = bundle.getString("subDoctorID");
        idNo = bundle.getString("IDNO");
        birthday = bundle.getString("Birthday");
        patientName = bundle.getString("Name");
        roomCode = bundle.getString("roomCode");
        roomId = bundle.getString("roomID");
        patNumber = bundle.getString("PatNumber");

        consultDateView = (TextView) findViewById(R.id.txt_m03i18_consult_date);

        consultNoonView = (TextView) findViewById(R.id.txt_m03i18_consult_noon);
        doctorView = (TextView) findViewById(R.id.txt_m03i18_doctor);
        seqView = (TextView) findViewById(R.id.txt_m03i18_seq);
        consultDivView = (TextView) findViewById(R.id.txt_m03i18_consult_div);
        roomLocationView = (TextView) findViewById(R.id.txt_m03i18_consult_room_location);
        estimateTimeView = (TextView) findViewById(R.id.estimate_time);

        TextView patientNameText = (TextView) findViewById(R.id.txt_m03i18_Name);
        okButton = (Button) findViewById(R.id.btn_m03i18_ok);
        okButton.setOnClickListener(this);
        dateButton = (Button) findViewById(R.id.btn_m03i18_date);
        dateButton.setOnClickListener(this);
        notifyToggle = (ToggleButton) findViewById(R.id.tb_m03i18_notifity);
        notifyToggle.setOnClickListener(this);

        // Defaults apply when the preference was never stored: no automatic record saving,
        // reminder on.
        SharedPreferences sp = getSharedPreferences("USERDATA", MODE_PRIVATE);
        regAutoSave = sp.getString("regAutoSave", "N");
        autoNotify = sp.getString("AutoNotify", "Y");

        // showDetails runs before the record is saved, and the forecast request goes out last; its
        // reply arrives later through statusHandler.
        showDetails();
        saveRegRecord();
        //顯示使用者名稱
        patientNameText.setText(patientName);

        regWebService = new GetForecastVisitTime(activityContext, new RegQueryParams(hospitalId,
                opdDate,
                opdTimeId,
                roomId,
                regNumber
                ), statusHandler);
        regWebService.sendRequest();
    }
    
    /**
     * Created during field initialization on the UI thread, so it runs there. Only a message whose
     * what is R.id.response updates the estimate, which scheduleAlarm also puts into the reminder
     * text.
     */
    private Handler statusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.response) {
				estimateTime = regWebService.getEstimateMessage();
				estimateTimeView.setText(estimateTime);
			}
		}
	};

    private SQLiteDatabase userDb;
    /**
     * The reminder time as yyyyMMddHHmm. loadAppointmentTime, the picker and onActivityResult
     * write it; scheduleAlarm parses it.
     */
    private String appointmentKey;
    private String appointmentDisplay;

    private String hospitalId;
    private String hospitalName;
    private String doctorId;
    private String doctorName;
    private String divId;
    private String divName;
    private String opdDate;
    private String opdTimeId;
    private String regNumber;
    private String regCode;
    private String roomCode;
    private String roomId;
    private String estimateTime;
    private String memo;
    private String patNumber;
    private TextView consultDateView;
    private TextView seqView;
    private TextView consultNoonView;
    private TextView doctorView;
    private TextView consultDivView;
    private TextView roomLocationView;
    private String subDoctorId;
    private String birthday;
    private Button okButton;
    private ToggleButton notifyToggle;
    private Button dateButton;
    private LinearLayout alarmRow;
    private String idNo;
    /**
     * Overwritten in onCreate by the "Name" extra; scheduleAlarm adds the parenthesised name only
     * when the value is non-empty.
     */
    private String patientName = "";

    private GetForecastVisitTime regWebService;
    private TextView estimateTimeView;

    private String regAutoSave;
    private String autoNotify;

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate; no writes happen after this.
        userDb.close();
        super.onDestroy();
    }
}
