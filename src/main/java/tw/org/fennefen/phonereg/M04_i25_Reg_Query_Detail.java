/*
 * Shows one registration's details, which arrive as extras on the launching Intent, and lets the
 * user turn a local reminder on or off, pick the reminder time, or cancel the registration through
 * the remote service. onCreate reads the extras and opens the SQLite database. It looks up this
 * registration's reminder serial number in the Notification table, fills the views and loads or
 * computes the reminder time, then requests an estimated visit time whose reply arrives on
 * QueryMsgHandler. Reminder state lives in strAlarmSN and strNoticesDateTime: scheduleAlarm saves
 * a Notification row and registers an AlarmManager broadcast keyed by that serial, and cancelAlarm
 * deletes the row and cancels the broadcast. Cancelling the registration runs the service call on
 * a worker thread and handles its result through a Handler.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import tw.org.fennefen.phonereg.model.NamePair;
import tw.org.fennefen.phonereg.model.RegQueryParams;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;
import tw.org.fennefen.phonereg.ws.GetForecastVisitTime;

//查詢、取消掛號 (預約現場報到時間)
public class M04_i25_Reg_Query_Detail extends ActivityParent implements
		OnClickListener {

	/**
	 * Database handle opened in onCreate; every Notification and REG_RECORD query and write in
	 * this class goes through it.
	 */
	private SQLiteDatabase SQliteDB = null;

	/**
	 * Serial number of this registration's Notification row, as a decimal string; "0" means no row
	 * was found. It also serves as the PendingIntent request code, which gives each reminder its
	 * own alarm.
	 */
	private String strAlarmSN = "";
	/**
	 * Reminder time as yyyyMMddHHmm; it must hold at least 12 characters, because formatNoticeDate
	 * and scheduleAlarm cut it by fixed positions.
	 */
	private String strNoticesDateTime = "";
	private String strDateTimeDisplay = "";  //設定日期項目的文字
	/**
	 * Set only by QueryMsgHandler, and embedded in the reminder text that scheduleAlarm builds.
	 */
	private String strExpectRegTime;

	private String hospitalID = "";
	private String hospitalName = "";
	private String opdDate = "";
	private String opdTimeID = "";
	private String regCode = "";
	private String doctorCName = "";
	private String roomID = "";
	private String divName = "";
	private String regNumber = "";

	private String deptCode = "";
	private String doctorID = "";
	private String UserName = "";
	private String memo = "";
	private String roomCode = "";
	private String IDnumber = "";
	private String canCancel = "";

	private ProgressDialog pDlg = null;
	private DialogHelper alertHelper;
	Bundle bundle = null;
	protected Button btnOk;
	private TextView txtCurrentSeq;
	private TextView txtConsultDate;
	private TextView txtConsultNoon;
	private Button btnDate;
	private ToggleButton tb;
	private LinearLayout tbrAlarmDateTime;
	private TextView txtDoctor;
	private TextView txtSeq;
	private TextView txtConsultDiv;
	
	private TextView txtRoomID;
	private TextView txtNotes;
	private TextView txtUsername;
	private Button btnCancelRegister;
	private GetForecastVisitTime getForecastVisitTime;
	private NamePair np;

	/**
	 * Handles the reply from GetForecastVisitTime; only R.id.response messages are acted on, and
	 * the estimate is both shown and kept for the reminder message.
	 */
	private Handler QueryMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == R.id.response) {
				txtCurrentSeq.setText(getForecastVisitTime.getEstimateMessage());
				strExpectRegTime = getForecastVisitTime.getEstimateMessage();
			}
		}
	};
	
	/**
	 * 格式化預約通知時間
	 * @param source 來源格式：「yyyyMMddHHmm」
	 * @return 回傳格式：「yyyy/MM/dd eee. HH:mm」
	 */
	private String formatNoticeDate(String source){
		// Characters 0-7 are the date, and formatDateWithWeekday turns them into yyyy/MM/dd with a
		// weekday. Characters 8-9 and 10-11 are then appended as HH:mm.
		String dstDateTime = source.substring(0, 8);
		dstDateTime = RegUtils.formatDateWithWeekday(getApplicationContext(), 
				dstDateTime, "yyyy/MM/dd", 5);
		dstDateTime += " " + source.substring(8, 10) + ":" + source.substring(10, 12);
		return dstDateTime;
	}

	/**
	 * Returns the alarmsn of the first Notification row that matches hospital and registration
	 * code as a string, or "0" when nothing matches; onCreate uses it to set the toggle.
	 */
	private String QueryAlarmSN(String hospitalID, String regCode) {
		String strquery = "select alarmsn from Notification where  hospitalID = ?  and  regCode= ? ";
		Cursor cur = SQliteDB.rawQuery(strquery,
				new String[] { String.valueOf(hospitalID), String.valueOf(regCode) });

		if (cur.moveToFirst() == true) {
			int index1 = cur.getColumnIndex("alarmsn");
			int i1 = cur.getInt(index1);
			cur.close();

			return Integer.toString(i1);
		}
		cur.close();
		return "0";
	}

	/**
	 * Inserts or updates the reminder row. When a row for this hospital and regCode exists, only
	 * its date_notification changes and msg keeps its old text. Otherwise a new row is inserted
	 * with serial max(alarmsn)+1, so a table whose highest serial is 4 gets 5. SQL errors are
	 * printed, and the serial is still returned.
	 */
	private String SaveNotification(String hospitalID, String regCode, String date_notification, String msg)
	{
		String strQeury = "select alarmsn from Notification where  hospitalID = ?  and  regCode= ? ";
		String strexecSql = "";
		Cursor cur = SQliteDB.rawQuery(strQeury,
				new String[] { String.valueOf(hospitalID), String.valueOf(regCode) });
		
		String strAlarmSN = "0";
		
		if (cur.moveToFirst() == true )
			{
				int index1 = cur.getColumnIndex("alarmsn");
				int i1 = cur.getInt(index1);
				
				strAlarmSN = Integer.toString(i1);
				// The update is keyed on alarmsn and hospitalid, with the serial just read for
				// this regCode.
				strexecSql="update Notification set date_notification=? where alarmsn=? and hospitalid=? ";
				try
				{
					SQliteDB.execSQL(strexecSql,
							new Object[] { date_notification, strAlarmSN, String.valueOf(hospitalID) });
				}
				
				catch (Exception e1)
				
				{
					e1.printStackTrace();
				}
			}
		else
			{
				String newQueryAlarmSN = "select max(alarmsn) as alarmsn from Notification";
				Cursor curAlarmSN = SQliteDB.rawQuery(newQueryAlarmSN,null);
				
				if (curAlarmSN.moveToFirst() == true)
				{
					int indexAlarmSN = curAlarmSN.getColumnIndex("alarmsn");
					int maxAlarmSN = curAlarmSN.getInt(indexAlarmSN);
					int dd = maxAlarmSN + 1;
					strAlarmSN = Integer.toString(dd);
				}
				else
					strAlarmSN = "1";
				curAlarmSN.close();
			
				strexecSql = "insert into Notification(alarmsn,hospitalid,regCode,date_notification,msg) values(?,?,?,?,? )";
				
				try
				{
					SQliteDB.execSQL(strexecSql, new Object[] { strAlarmSN, String.valueOf(hospitalID),
							String.valueOf(regCode), date_notification, msg });
				}
				
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		cur.close();
		return strAlarmSN;
	}

	/**
	 * Loads the saved reminder time for this registration. If there is none, it derives a default
	 * one hour before the session starts, and in both cases it writes the display text to btnDate.
	 * A default computed here is not stored until scheduleAlarm runs.
	 */
	private void StartScan() {
		// 比對"Notification"這個table,取出和"hospitalID"、"regCode"相同的資料
		String strquery = "";
		String strDateTime = "";
		String strNetDatetimme = "";
		
		// 取得預約通知時間
		strNoticesDateTime = "";
		strquery = "select date_notification from Notification where "
				+ " hospitalID = ?  and  regCode= ? ";
		Cursor cur = SQliteDB.rawQuery(strquery,
				new String[] { String.valueOf(hospitalID), String.valueOf(regCode) });
		if (cur.moveToFirst() == true) {
			strNoticesDateTime = cur.getString(cur.getColumnIndex("date_notification"));
		}
		cur.close();
		
		//若無預約提醒時間(=第一次進來)
		if (strNoticesDateTime.equals("")){
			//取得看診時段
			strNetDatetimme = RegUtils.lookupNoonTime(this, opdTimeID);
			
			// 設定預設通知時間
			strDateTime = opdDate;
			// The Calendar starts at the current instant and its fields are overwritten; leftover
			// seconds and milliseconds are dropped by the yyyyMMddHHmm format below.
			Calendar mInitdate = Calendar.getInstance();
			// opdDate is read by position: year at 0-3, month at 5-6 and day at 8-9, so a
			// separator is expected at 4 and 7.
			mInitdate.set(Calendar.YEAR, Integer.valueOf(strDateTime.substring(
					0, 4)));
			// Calendar months are zero-based, so a month text of "03" is stored as 2.
			mInitdate.set(Calendar.MONTH,
					Integer.valueOf(strDateTime.substring(5, 7)) - 1);
			mInitdate.set(Calendar.DAY_OF_MONTH,
					Integer.valueOf(strDateTime.substring(8, 10)));
			// The session start from lookupNoonTime is read as HHmm digits: "0830" gives 08:30,
			// and the add below moves it to 07:30. Going back an hour from 00:30 rolls the date
			// back to the previous day.
			mInitdate.set(Calendar.HOUR_OF_DAY,
					Integer.valueOf(strNetDatetimme.substring(0, 2)));
			mInitdate.set(Calendar.MINUTE,
					Integer.valueOf(strNetDatetimme.substring(2, 4)));
			// 預設是看診時間的一小時前
			mInitdate.add(Calendar.HOUR_OF_DAY, -1);

			SimpleDateFormat mInitDateFormat = new SimpleDateFormat(
					"yyyyMMddHHmm");
			strNoticesDateTime = mInitDateFormat.format(mInitdate.getTime());
		}
		
		// The same yyyyMMddHHmm value stays in strNoticesDateTime for scheduleAlarm, and only the
		// formatted copy goes to the button.
		strDateTimeDisplay = formatNoticeDate(strNoticesDateTime);
		
		btnDate.setText(strDateTimeDisplay);

	}

	/**
	 * 顯示掛號資訊
	 */
	private void showDetails() {
		String strDate = "";
		String strWeekDay = "";

		// 日期合併
		strDate = opdDate.substring(0, 10);
		// Keeps the first 10 characters of opdDate and removes the dashes, giving the yyyyMMdd
		// input that formatDateWithWeekday takes in formatNoticeDate too.
		strDate = strDate.replace("-", "");
		strDate = RegUtils.formatDateWithWeekday(getApplicationContext(), 
				strDate, "yyyy/MM/dd", 5);
		strDate += " " + RegUtils.lookupOptTimeName(this,opdTimeID);
		txtConsultDate.setText(strDate);

		// 看診時間帶
		strWeekDay = RegUtils.lookupOptTimeName(this,opdTimeID);
		txtConsultNoon.setText(strWeekDay);
		
		txtConsultNoon.setText(hospitalName);
		txtDoctor.setText(doctorCName);
		txtSeq.setText(regNumber);

		// 條件
		txtNotes.setText(memo);
		txtRoomID.setText(roomCode);
		txtConsultDiv.setText(divName);
		
		//判斷有沒有該時槽通知，要設定"開"or"關"
		if (Integer.valueOf(strAlarmSN) > 0)
			tb.setChecked(true);
		else
			tb.setChecked(false);
		
		// Only the exact value "N" hides the cancel button; any other value leaves it visible.
		if (canCancel.toString().equals("N")){
			btnCancelRegister.setVisibility(Button.GONE);
		}

	}

	/**
	 * Deletes by serial alone, so it removes whatever row holds that alarmsn.
	 */
	private void deleteNotification(String strAlarmSN) {
		String strexecSql = "delete from Notification where alarmsn=? ";
		try {
			SQliteDB.execSQL(strexecSql, new Object[] { strAlarmSN });
		}

		catch (Exception e1)

		{
			e1.printStackTrace();
		}
	}

	/**
	 * A ToggleButton flips its checked state before onClick is delivered, so isChecked here is the
	 * new state the user just chose.
	 */
	private void onNotifyToggled() {
		updateAlarmRowVisibility();

		
		if (tb.isChecked()) {
			scheduleAlarm();  //更新預約通知時間
		} else {
			cancelAlarm();
		}
	}
	/**
	 * 決定是否顯示預約通知時間列，和"通知提醒"ToggleButton連動
	 */
	private void updateAlarmRowVisibility(){
		// The reminder-time row is looked up again on each call and is shown only while the toggle
		// is on.
		if (tb.isChecked()) {
			tbrAlarmDateTime = (LinearLayout) findViewById(R.id.tbr_m04i25_alarm_datetime);
			tbrAlarmDateTime.setVisibility(View.VISIBLE);
		} else {
			tbrAlarmDateTime = (LinearLayout) findViewById(R.id.tbr_m04i25_alarm_datetime);
			tbrAlarmDateTime.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the reminder text, stores it with strNoticesDateTime through SaveNotification, and
	 * registers a wake-up alarm at that time. strNoticesDateTime must already be set by StartScan,
	 * the picker or onActivityResult.
	 */
	private void scheduleAlarm(){
		// 更新DB
		//院區(病患名稱) / 日期 看診時間帶 / 科別 / 診室 / 看診醫師 / 看診號碼 / 說明 / 預定看診時間
		String strSubTitle = "";
		String strMsg = "";
		//病患名稱
		if  (!UserName.equals(""))
			strSubTitle = "("+UserName+")";
		else
			strSubTitle = "";
		
		// The message lists hospital (with the patient name in parentheses when one is known),
		// date, time band, department, room, doctor, number, memo and estimated visit time, one
		// group per line.
		strMsg = "院區 : "+hospitalName+ strSubTitle +"\n"
			+ "日期 : "+ RegUtils.formatDateWithWeekday(getApplicationContext(),
				opdDate.substring(0, 10).replace("-", ""), "yyyy/MM/dd", 4);
		strMsg += RegUtils.lookupOptTimeName(this,opdTimeID);
		strMsg += "\n" +"科別 : "+ divName + " " + "診室 : "+roomCode+"\n"
			+"醫師 : "+doctorCName+" 診號 : "+regNumber+"\n"+"說明 : "+memo
			+"\n"+"預定看診時間 : "+strExpectRegTime;

		// 交易儲存到DB不存在則新增
		strAlarmSN = SaveNotification(hospitalID, regCode, strNoticesDateTime, strMsg);

		// 註冊鬧鐘
		// 直接運用儲存日期設定
		Calendar mInitdate = Calendar.getInstance();
	            
		// Parses the same yyyyMMddHHmm layout that formatNoticeDate reads, with the month made
		// zero-based and seconds set to 0 so the alarm fires on the minute.
		mInitdate.set(Calendar.YEAR, Integer.valueOf(strNoticesDateTime
						.substring(0, 4)));
		mInitdate.set(Calendar.MONTH,
						Integer.valueOf(strNoticesDateTime.substring(4, 6)) - 1);
		mInitdate.set(Calendar.DAY_OF_MONTH,
						Integer.valueOf(strNoticesDateTime.substring(6, 8)));
		mInitdate.set(Calendar.HOUR_OF_DAY,
						Integer.valueOf(strNoticesDateTime.substring(8, 10)));
		mInitdate.set(Calendar.MINUTE, Integer.valueOf(strNoticesDateTime
						.substring(10, 12)));
		mInitdate.set(Calendar.SECOND, 0);

		// 傳值給廣播用
		Intent myIntent = new Intent();
		Bundle bag = new Bundle();
		bag.putString("msg", strMsg); 										// 訊息
		// pid carries the serial so the receiver can tell reminders apart.
		bag.putString("pid",  strAlarmSN); 										// 重要:區分不同通知的ID
		myIntent.putExtras(bag);

		// cancelAlarm rebuilds an Intent with the same package and action and uses the same
		// request code. PendingIntent matching compares action and package but not extras, so that
		// Intent finds this alarm.
		myIntent.setPackage(this.getPackageName());
		myIntent.setAction("tw.org.fennefen.phonereg.action.BC_ACTION"); // 廣播的Action

		// 宣告Pending Intent(廣播出去的意向)
		PendingIntent Pinetent01 = PendingIntent
						.getBroadcast(this, Integer.valueOf(strAlarmSN), myIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
		
		// 宣告AlarmManager
		AlarmManager AManage01 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		if (AManage01 != null) {
			// RTC_WAKEUP fires at wall-clock time even while the device sleeps, and AlarmManager
			// fires a time already in the past at once. Scheduling again with the same serial
			// replaces the earlier alarm because of FLAG_UPDATE_CURRENT.
			AManage01.set(AlarmManager.RTC_WAKEUP, mInitdate.getTimeInMillis(),	Pinetent01);//設定鬧鐘
		}
	}
	
	private void cancelAlarm(){
		// Must run while strAlarmSN still holds the serial saved by scheduleAlarm, since both the
		// row delete and the alarm lookup use it.
		deleteNotification(strAlarmSN);  //重要，在做提醒生效時，要取到的是交易儲存到DB的那筆記錄
       
		Intent myIntent = new Intent();
		// 須與註冊鬧鐘時的Intent相符，才能取消
		myIntent.setPackage(this.getPackageName());
		myIntent.setAction("tw.org.fennefen.phonereg.action.BC_ACTION");
		// 宣告Pending Intent(廣播出去的意向)
		PendingIntent startPI = PendingIntent.getBroadcast(this, Integer.valueOf(strAlarmSN), myIntent, 0);
		// 宣告AlarmManager
		AlarmManager AManage01 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancels the alarm registered under this serial's request code, which is the one
		// scheduleAlarm set.
		AManage01.cancel(startPI);
	}
	
	//選取預約通知時間
	private void pickDate(){
		// 顯示日期時間選擇器
        RegUtils.PickerDialogs.showDateTimePicker(this, strNoticesDateTime, new simonvt.net.holopicker.OnPickListener() {
			@Override
			public void onPick(int dialogId, int which, String intDateTime) {
				// Only the positive button acts. The picker result in yyyy/MM/dd/HH/mm form is
				// rewritten into the display form and the stored yyyyMMddHHmm form, and
				// scheduleAlarm then saves and re-registers with the new time.
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						if (intDateTime != null && !intDateTime.equals("")){
							strDateTimeDisplay = RegUtils.reformatDateWithWeekday(activityContext, 
									intDateTime, "yyyy/MM/dd/HH/mm", "yyyy/MM/dd", 5) +
									" " + RegUtils.reformatDateWithWeekday(activityContext, 
									intDateTime, "yyyy/MM/dd/HH/mm", "HH:mm", 99);
							strNoticesDateTime = RegUtils.reformatDateWithWeekday(activityContext, 
									intDateTime, "yyyy/MM/dd/HH/mm", "yyyyMMddHHmm", 99);
						
							Log.v("dateTimeDisplay",strDateTimeDisplay!=null?strDateTimeDisplay:"null");
							Log.v("strNoticesDateTime",strNoticesDateTime!=null?strNoticesDateTime:"null");
							
							btnDate.setText(strDateTimeDisplay);
							//選出時間後更新預約通知時間
								scheduleAlarm();
						}
						break;							
				}		
			}
        });
	}

	/**
	 * 確認是否取消掛號
	 */
	private void confirmCancel()
	{
		
		// 同意執行
		alertHelper = new DialogHelper(this.activityContext);
		// Cancellation starts only from the confirm button's listener; the other button gets a
		// null listener.
		alertHelper.showMessageWithButtons(R.string.WantCancalRegister,
				new OnClickListener() {
					public void onClick(View v) {
						cancelRegistration();
					}
				}, null);
	}
	
	private void deleteRegRecord(){
		// Removes the local copy of the registration, matching hospital, department, date, doctor
		// and the ID number in upper case.
		String strexsql = "DELETE FROM REG_RECORD WHERE HOSPITAL=? AND DEPTCODE=? AND DATE=? AND DOCTORID=? AND IDNAMBER=? ";
		try {
			SQliteDB.execSQL(strexsql, new Object[] { hospitalID, deptCode, opdDate, doctorID,
					IDnumber.toUpperCase() });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void cancelRegistration(){
		// Creates a progress dialog, calls cancelRegister on a worker thread, and handles the
		// result in a Handler made on the calling thread. That thread is the UI thread when the
		// call comes from confirmCancel.
		final PhoneRegService service = new PhoneRegService();

		//建立一個進度提示
		pDlg = ProgressDialog.show(M04_i25_Reg_Query_Detail.this, "",
				getString(R.string.loading), true);
		
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				// A non-empty errorCode means the call itself failed; the translated error is
				// shown and nothing local changes.
				if (!service.errorCode.equals("")){
					pDlg.dismiss();
					alertHelper.showText(
							RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode, service.errorMessage));
					return;
				}
				
				//如果成功
				pDlg.dismiss();
				// A key of "Y" means the server accepted the cancellation. The reminder and the
				// local record are then removed, and the screen closes after the user
				// acknowledges. Any other key shows the server's text in np.value.
				if (np.key.equals("Y") ){
					cancelAlarm();
					deleteRegRecord();
					alertHelper.showMessage(R.string.CancalRegisterFinished, 
							new OnClickListener() {
				                public void onClick(View v) {
				                    finish();
				                }
							});
				}else{
					alertHelper.showText(np.value);
				}
				
			}
		};
		
		new Thread(){
			@Override
			public void run() {
				// np is written here on the worker thread and read only after the message reaches
				// the handler.
				np = service.cancelRegister(hospitalID, regCode);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The returned "DATE" extra is expected in yyyyMMddHHmm form. It replaces the reminder
		// time, updates the button, and reschedules the alarm.
		if (resultCode == Activity.RESULT_OK){
			Bundle bundle = data.getExtras();
			strNoticesDateTime = bundle.getString("DATE");
			
			btnDate.setText(RegUtils.formatDateWithWeekday(getApplicationContext(),
					strNoticesDateTime.substring(0, 8), 
					"yyyy/MM/dd", 5) + 
					" " + strNoticesDateTime.substring(8, 10) + ":" + 
					strNoticesDateTime.substring(10, 12));
			
			//選出時間後更新預約通知時間
			scheduleAlarm();  //日期發生變化，就要重設定提醒
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewID = v.getId();
		// Routes the four clickable views registered in onCreate: the toggle, the date button, the
		// cancel button and OK, which just closes the screen.
		switch (viewID){
		case R.id.tb_m04i25_notifity:
			onNotifyToggled();
			break;
		
		case R.id.btn_m04i25_date:
			pickDate();
			break;
			
		case R.id.btn_m04i2_cancel_register:
			confirmCancel();
			break;
			
		case R.id.btn_m04i25_ok:
			finish();
			break;
		}
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// 基礎設定
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, and alertHelper before any
		// dialog is shown.
		setContentView(R.layout.m04_i25_qry_reg_detail);
		alertHelper = new DialogHelper(this.activityContext);

		// 設定Title
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.detailInfo);

		// 取回Bundle資料
		bundle = this.getIntent().getExtras();

		//開啟資料庫SQLite
		SQliteDB = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.fennefen.phonereg/database/Hospital_User.db", null);

		//傳遞來的資料
		hospitalID = bundle.getString("hospitalID");
		// All detail fields come from the launching Intent. A missing key leaves the field null,
		// and opdDate and opdTimeID are later cut by fixed positions.
		hospitalName = bundle.getString("hospitalName");
		IDnumber = bundle.getString("IDNumber");
		regCode = bundle.getString("regCode");
		regNumber = bundle.getString("regNumber");
		opdDate = bundle.getString("OPDDate");
		opdTimeID = bundle.getString("OPDTimeID");
		doctorCName = bundle.getString("doctorCName");
		roomID = bundle.getString("roomID");
		roomCode = bundle.getString("roomCode");
		deptCode = bundle.getString("OPDSECTION");
		divName = bundle.getString("divName");
		doctorID = bundle.getString("doctorID");
		memo = bundle.getString("memo");
		canCancel = bundle.getString("canCancel");
		UserName = bundle.getString("UserName");

		// 查詢取得控制項
		txtConsultDate = (TextView) findViewById(R.id.txt_m04i25_consult_date);
		txtConsultNoon = (TextView) findViewById(R.id.txt_m04i25_consult_noon);
		txtDoctor = (TextView) findViewById(R.id.txt_m04i25_doctor);
		txtSeq = (TextView) findViewById(R.id.txt_m04i25_seq);
		txtCurrentSeq = (TextView) findViewById(R.id.txt_m04i25_currentSeq);
		txtConsultDiv = (TextView) findViewById(R.id.txt_m04i25_consult_div);
		txtRoomID = (TextView) findViewById(R.id.txt_m04i25_roomID);
		txtNotes = (TextView) findViewById(R.id.txt_m04i25_memo);
		txtUsername = (TextView) findViewById(R.id.txt_m04i24_username);
		

		btnCancelRegister = (Button) findViewById(R.id.btn_m04i2_cancel_register);
		btnCancelRegister.setOnClickListener(this);

		btnDate = (android.widget.Button) findViewById(R.id.btn_m04i25_date);
		btnDate.setOnClickListener(this);

		tb = (ToggleButton) findViewById(R.id.tb_m04i25_notifity);
		tb.setOnClickListener(this);

		btnOk = (Button) findViewById(R.id.btn_m04i25_ok);
		btnOk.setOnClickListener(this);

		// 取出和病歷相同的預約SN
		strAlarmSN = QueryAlarmSN(hospitalID, regCode);
		// Order matters here. strAlarmSN must be queried first because showDetails sets the toggle
		// from it, and StartScan must fill strNoticesDateTime before the reminder row and any
		// later scheduling use it.
		showDetails();

		// 開始自動檢查是否有預約通知,若有，更新資料,顯示內容
		StartScan();
		
		//更新預約提醒列顯示
		updateAlarmRowVisibility();
		
		txtUsername.setText(UserName);
		
		//查詢取得現場報到時間
		getForecastVisitTime = new GetForecastVisitTime(activityContext,
				new RegQueryParams(hospitalID, opdDate, opdTimeID, roomID, regNumber),
				QueryMsgHandler);
		// The request is asynchronous: its reply reaches QueryMsgHandler, which fills
		// txtCurrentSeq and strExpectRegTime afterwards.
		getForecastVisitTime.sendRequest();
	}

}
