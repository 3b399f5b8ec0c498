/*
 * Confirms an outpatient registration for one doctor's clinic slot, using the slot details and
 * patient defaults passed in the launching intent. In quick mode ("isQuick" is "Y") it loads the
 * doctor's schedule on a worker thread. It groups the open slots into week periods and lets the
 * user pick a period and then a slot. Otherwise it shows the slot it was given. On confirm it
 * validates the ID and birthday, looks the patient up by ID number or by digits-only chart number,
 * and compares birthdays. resultHandler then registers and opens the finished screen, opens
 * first-visit registration, or shows an error. The sHisReg* fields hold the current slot and are
 * shared by the loader, the picker and the screens launched next.
 */
package tw.org.fennefen.phonereg;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import simonvt.net.holopicker.OnPickListener;
import tw.org.fennefen.phonereg.model.AppendRegisterResult;
import tw.org.fennefen.phonereg.model.AuthResult;
import tw.org.fennefen.phonereg.model.ScheduleSlot;
import tw.org.fennefen.phonereg.model.TwoFieldRecordB;
import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;
import tw.org.fennefen.phonereg.util.callback.DateUtils;
import tw.org.fennefen.phonereg.util.callback.FamilyCallback;
import tw.org.fennefen.phonereg.util.callback.IntCallback;
import tw.org.fennefen.phonereg.util.view.ActionButton;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DateDialogFragment;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;
import tw.org.fennefen.phonereg.ws.GetPatientInfoByChartNo;

/**
 * Activity that is also the single click listener for every button; onClick routes by view id.
 */
public class M03_I16_Reg_Register extends ActivityParent implements View.OnClickListener {

	private DialogHelper                        dlgMsg               ;
	private EditText				            edt_m03i16_id_num	 ;    // 取得輸入的身分證字號
	private Button				                btn_m03i16_dateperiod;	
	private Button				                btn_m03i16_ref_first ; //初診掛號
	private Button				                btn_m03i16_reg_ok	 ;    // 確定掛號
	private Button							    btn_m03i16_cancel	 ;    // 取消回上一頁
	private Button							    btn_m03i16_doctor_info;    // 醫師簡介 
	private Button 								btn_m03i16_Birthday  ;    // 生日
	private Button 								btn_m03i26_otherdate ;    // 其他日期資料
	/**
	 * Item checked when the week dialog opens; it is kept apart from week_id_index, which
	 * selectWeek sets.
	 */
	private int									selected_week_id	 = 0  ;
	/**
	 * Position in GetGridHisRegRoomNoticesList, and in the filtered weeks, of the period whose
	 * slots showSlotPicker lists; it starts at 0.
	 */
	private int 								week_id_index		 = 0 ;
	/**
	 * Built on the GetSchedule worker with one SlotGroup per week period that has at least one
	 * open slot, in weeks order; it is read on the UI thread only after the handler message, and
	 * it is null until a schedule load succeeds.
	 */
	public List<SlotGroup> 	 					GetGridHisRegRoomNoticesList     ; 
	private ProgressDialog						progressDialog = null;
	private AuthResult 						    authResult           ; 
	/**
	 * Raw slots returned for the doctor by getVisitScheduleByDrNo; they are filtered into
	 * SlotGroups.
	 */
	private ScheduleSlot[]                      ScheduleSlotArray    ;
	private int									iSelectIndex         = 0; 
	/**
	 * Reset by chkOption and replaced by appendRegister on its worker; its fields go into the
	 * finished-screen bundle.
	 */
	private	AppendRegisterResult 				appedResult          ;
	/**
	 * Period labels from R.array.Weeks, loaded only in quick mode; after a load they are cut down
	 * to the periods that have slots, so a label's position matches its group's position.
	 */
	private String[] 						    weeks     = null;
	/**
	 * Entries of R.array.Weeks_id; each is parsed as an integer count to pick a date-range end.
	 */
	private String[] pickItems 						= null;

	/**
	 * Service used by submitQuery; resultHandler reads its errorMessage. GetSchedule and chkOption
	 * use their own local instances instead.
	 */
	private PhoneRegService api                                       ;
	/**
	 * Outcome of the patient lookup: 0 continues, 1 opens first visit, 98 marks a chart-number
	 * birthday mismatch and 99 an ID-number birthday mismatch; other values come from the service.
	 */
	private int 								resultCode           ;   // 篩選Msg
	private int									subDoctor                       = 0 ;
	private LinearLayout linearRegDateKeyin;
	private RelativeLayout 						ptCount_layout;
	private TextView 							txt_m03i06_ptCount;
	private int 								spi_week_id_select = 0;
	private boolean 							needShowNotice = false;

	private TextView tv_hisRegDate;
	private TextView tv_hisRegDateNoon;
	private TextView tv_hisRegDocName;
	private TextView tv_hisRegDeptName;
	private TextView tv_hisRegRoomNoName;
	private TextView tv_sequence;

	/**
	 * The strings from here down describe the slot being registered. onCreate fills them from the
	 * intent, and a schedule load or slot pick overwrites them. They are forwarded to the next
	 * activity.
	 */
	private String sPtCount;
	private String sHisRegHospitalID;
	private String sHisRegHospitalName;
	private String sHisRegDept;
	private String sHisRegDeptName;
	private String sHisRegDoctorName;
	private String sHisRegDoctor;
	private String sHisRegDate;
	private String sHisRegDateNoon;
	private String sHisRegRoomName;
	private String sHisRegRoomNo;
	private String sHisRegRoomNoName;
	private String sHisRegSubDoctorID;
	private String sIsQuick;
	private String sSubDoctor;


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceBundle) {
		// The lookups below all read the same extras bundle, so the caller must pass extras;
		// getExtras returns null when there are none.
		super.onCreate(savedInstanceBundle);
		this.setContentView(R.layout.m03_i16_reg_registation);
        
		ActionButton notice = new ActionButton(R.string.notices,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNotices();
			}}, R.drawable.header_button_background);

		TitleBar tbar = new TitleBar(this);
		tbar.setTitle2(R.string.register, notice);

		// 取得前頁返回值
		Intent myIntent = getIntent();
		Bundle bundle = myIntent.getExtras();
		subDoctor = 0;
		sHisRegHospitalID	= bundle.getString("hospitalID");
		sHisRegHospitalName	= bundle.getString("hospitalName");
		sHisRegDept			= bundle.getString("DivNo");
		sHisRegDeptName		= bundle.getString("divCName");	
		sHisRegDoctor		= bundle.getString("doctorID");
		sHisRegDoctorName	= bundle.getString("doctorCName");
		sHisRegDate			= bundle.getString("OPDDate");
		sHisRegDateNoon		= bundle.getString("OPDTimeID");
		sHisRegRoomName		= bundle.getString("roomCName");
		sHisRegRoomNo		= bundle.getString("roomID");
		sHisRegRoomNoName	= bundle.getString("roomCode");
		// Quick mode calls equals on this value, so that caller must pass "BIRTHDAY".
		sParamBIRTHDAY = bundle.getString("BIRTHDAY");
		sHisRegSubDoctorID	= bundle.getString("subDoctorID");
		sPtCount			= bundle.getString("ptCount");

		txt_m03i06_ptCount = (TextView)findViewById(R.id.txt_m03i06_ptCount);
		this.ptCount_layout = (RelativeLayout)findViewById(R.id.layout_ptCount);

		btn_m03i16_ref_first= (Button) this.findViewById(R.id.btn_m03i16_ref_first);
		btn_m03i16_ref_first.setOnClickListener(this);

		btn_m03i16_reg_ok	= (Button) this.findViewById(R.id.btn_m03i16_reg_ok);
		btn_m03i16_reg_ok.setOnClickListener(this);

		btn_m03i16_cancel	= (Button) this.findViewById(R.id.btn_m03i16_cancel);
		btn_m03i16_cancel.setOnClickListener(this);

		btn_m03i16_dateperiod	= (Button) this.findViewById(R.id.btn_m03i16_dateperiod); //選取週期	
		btn_m03i16_dateperiod.setOnClickListener(this);

		this.tv_hisRegDate		= (TextView) this.findViewById(R.id.txt_m03i16_consult_date);

		this.tv_hisRegDateNoon	= (TextView) this.findViewById(R.id.txt_m03i16_consult_noon);

		this.tv_hisRegDocName	= (TextView) this.findViewById(R.id.txt_m03i16_doctor);

		this.tv_hisRegDeptName	= (TextView) this.findViewById(R.id.txt_m03i16_consult_div);

		this.tv_hisRegRoomNoName= (TextView) this.findViewById(R.id.txt_m03i06_roomID);

		this.tv_sequence		= (TextView) this.findViewById(R.id.TextView05);
		this.edt_m03i16_id_num	= (EditText) this.findViewById(R.id.edt_m03i16_id_num);

		this.btn_m03i16_doctor_info = (Button) this.findViewById(R.id.btn_m03i16_doctor_info);
		this.btn_m03i16_doctor_info.setOnClickListener(this);

		btn_m03i16_Birthday	= (Button) this.findViewById(R.id.btn_m03i16_Birthday); // 生日
		btn_m03i16_Birthday.setOnClickListener(this);

		btn_m03i26_otherdate	= (Button) this.findViewById(R.id.btn_m03i26_otherdate); // 其他日期
		btn_m03i26_otherdate.setOnClickListener(this);
		btn_m03i26_otherdate	= (Button) this.findViewById(R.id.btn_m03i26_otherdate); // 其他日期
		btn_m03i26_otherdate.setOnClickListener(this);
		// Both schedule buttons start hidden; only the quick-mode branch shows them.
		this.btn_m03i26_otherdate.setVisibility(View.GONE);
		this.btn_m03i16_dateperiod.setVisibility(View.GONE);

		dlgMsg = new DialogHelper(activityContext);

		// Quick mode picks its slot from a loaded schedule; the other branch shows the slot that
		// was passed in.
		sIsQuick = bundle.getString("isQuick");
		if(sIsQuick!= null && sIsQuick.equals("Y") )
		{
			// No selection listener is passed here, unlike the non-quick branch, so choosing a
			// family member does not go through selectionListener.
			setupFamilyButton(sHisRegHospitalID, null);
			this.btn_m03i16_dateperiod.setVisibility(View.VISIBLE);
			this.btn_m03i26_otherdate.setVisibility(View.VISIBLE);
			// equals is called on this value, so the quick-mode caller must pass "IDNAMBER".
			String id_nambe= bundle.getString("IDNAMBER");
			if (!id_nambe.equals("")){
				this.edt_m03i16_id_num.setText(id_nambe);
			}

			weeks = getResources().getStringArray(R.array.Weeks);
			linearRegDateKeyin = (LinearLayout)findViewById(R.id.ll_m03i16_reg_data_keyin);
			linearRegDateKeyin.setVisibility(View.GONE);
			this.tv_sequence.setVisibility(View.GONE);
			// A non-empty passed birthday becomes both the selected birthday and the button text,
			// unformatted.
			if (!sParamBIRTHDAY.equals("")){
				sParamBIRTHDAY1 = sParamBIRTHDAY;
				btn_m03i16_Birthday.setText(sParamBIRTHDAY);
			}
			// With 0, the worker computes its range index from the last entry of weeks instead of
			// week_id_index.
			this.GetSchedule(0);
		}else{
			if(this.ptCount_layout !=null){
				this.ptCount_layout.setVisibility(View.VISIBLE);
			}
			// The passed slot is shown at once, and family selection fills the ID and birthday.
			setupFamilyButton(sHisRegHospitalID, selectionListener);
			this.startScan(); 
		}
	}

	/**
	 * When a member is chosen, it records the index, shows the name, puts member.idNumber into the
	 * ID field and keeps the member's birthday. That birthday is shown formatted only when
	 * non-empty.
	 */
	FamilyCallback selectionListener = new FamilyCallback() {

		@Override
		public void onItemSelected(FamilyMember member, int index) {

			if (member != null) {
				selectedIndex = index;
				familyButton.setText(member.name);
				String chart = member.idNumber;
				sParamBIRTHDAY1 = member.birthday; // 載入
				edt_m03i16_id_num.setText(chart);
				if (sParamBIRTHDAY1 != null && !sParamBIRTHDAY1.equals("") ){
					String sSubDoctorName = RegUtils
							.formatDateWithWeekday(getApplicationContext(),
									sParamBIRTHDAY1, "yyyy/MM/dd", 99);
					btn_m03i16_Birthday.setText(sSubDoctorName);
				}
			}
		}
	};
	/**
	 * 再此 更新Summary View 
	 */

	private void startScan(){
		if(this.txt_m03i06_ptCount != null){
			this.txt_m03i06_ptCount.setText((sPtCount!=null)? sPtCount : "");
		}

		this.tv_hisRegDeptName.setText(this.sHisRegDeptName);

		// Takes the first 10 characters and drops dashes, so a value shaped "yyyy-MM-dd..."
		// becomes "yyyyMMdd"; a shorter sHisRegDate throws.
		String opddateSimple = sHisRegDate.substring(0, 10).replace("-", "");
		String sSubDoctorName = RegUtils.formatDateWithWeekday(getApplicationContext(), opddateSimple, "yyyy/MM/dd", 5);
		// The session name for sHisRegDateNoon is appended to the date text.
		sSubDoctorName += " " + RegUtils.lookupOptTimeName(this, sHisRegDateNoon);

		this.tv_hisRegDate.setText(sSubDoctorName);

		// This view shows the hospital name; the session is already part of the date text above.
		this.tv_hisRegDateNoon.setText(this.sHisRegHospitalName);
		this.tv_hisRegRoomNoName.setText(this.sHisRegRoomNoName);

		// 為代診 = 紅色 非代診 = 泛黑色		
		if(sHisRegSubDoctorID.equals("")){			
			this.tv_hisRegDocName.setText(Html.fromHtml(this.sHisRegDoctorName));	
		}else{		
			this.tv_hisRegDocName.setText(Html.fromHtml(this.sHisRegDoctorName+"<font color='red'>代診</font>"));
		}

	}

	/**
	 * 以執行緒讀取門診時段
	 */
	private void GetSchedule(final int iOpddateRange){ 
		// This local service is the one that the handler below and the worker both use.
		final PhoneRegService api = new PhoneRegService();
		this.progressDialog = ProgressDialog.show(this ,"",getString(R.string.loading), true);
		// Created on the UI thread, so handleMessage runs there and may touch views.
		final Handler handler = new Handler(){  
			@Override  
			public void handleMessage(Message msg) 
			{
				M03_I16_Reg_Register.this.progressDialog.dismiss();

				// An empty errorCode means the fetch succeeded.
				if(api.errorCode.equals(""))// 順利取得資料
				{
					if(GetGridHisRegRoomNoticesList != null && GetGridHisRegRoomNoticesList.size() != 0)
					{
						// 只保留有資料的週期
						List<String> tmpweek = new  ArrayList<String>();
						// Every group carries a period, so this keeps one label per group. For
						// example, groups built at positions 0 and 3 leave weeks as [weeks[0],
						// weeks[3]].
						for (int musk = 0; musk < GetGridHisRegRoomNoticesList.size(); musk++) {
							if (GetGridHisRegRoomNoticesList.get(musk).period!=null){
								tmpweek.add(weeks[GetGridHisRegRoomNoticesList.get(musk).index]);
							}
						}
						weeks = (String[])tmpweek.toArray(new String[0]);

						// The first slot of the selected period, initially period 0, becomes the
						// current slot.
						List<ScheduleSlot> scheduleSlots = GetGridHisRegRoomNoticesList.get(week_id_index).slots;
						sHisRegRoomNo        = scheduleSlots.get(0).roomId;
						sHisRegDate          = scheduleSlots.get(0).opdDate;
						sHisRegDateNoon		 = scheduleSlots.get(0).opdTimeId;
						sHisRegRoomName		 = scheduleSlots.get(0).roomCName;
						sHisRegRoomNoName	 = scheduleSlots.get(0).roomCode;
						sHisRegSubDoctorID   = scheduleSlots.get(0).subDoctorId;
						sPtCount 		     = scheduleSlots.get(0).ptCount;

						// Resets the period button to the first remaining period.
						selectWeek(0);
						startScan();

					}
					else
					{
						// No open slots in any period: it returns the Err08 message to the caller
						// and closes.
						Intent il = new Intent();
						Bundle b = new Bundle();
						b.putString("errMsg", RegUtils.translateErrorMessage(activityContext, "Err08", ""));  
						il.putExtras(b);

						setResult(RESULT_OK, il); 
						finish();
					}

				}else // 錯誤將資訊回傳前頁
				{
					// A failed fetch returns the service's message to the caller as the result and
					// closes.
					Intent il = new Intent(M03_I16_Reg_Register.this, M05_I02_RegRec_Detail.class);
					Bundle b = new Bundle();
					b.putString("errMsg", api.errorMessage);  
					il.putExtras(b);

					setResult(RESULT_OK, il); 
					finish();
				}

			}
		}; 

		Thread  checkUpdate = new Thread(){
			public void run()
			{  
				int week_id                 = 0   ;

				// Any value other than 1 uses the last index of weeks; with six labels that is 5.
				int weekIndex = (iOpddateRange==1)? week_id_index : weeks.length-1;

				pickItems = getResources().getStringArray(R.array.Weeks_id);

				String date = pickItems[weekIndex] ;

				// The first range's start is the common start of every period.
				TwoFieldRecordB[] startAndEndDateResult = api.getDateRanges();

				String start_date = startAndEndDateResult[0].first;
				String EndDate    = startAndEndDateResult[Integer.parseInt(date) - 1].second ;

				// 查詢ScheduleSlot
				ScheduleSlotArray = api.getVisitScheduleByDrNo(sHisRegHospitalID, sHisRegDoctor);

				if(ScheduleSlotArray !=null && api.errorCode.equals("")){ //判斷沒資料

					GetGridHisRegRoomNoticesList = new ArrayList<SlotGroup>();          
					// 挑選出同一醫師且介於[startDate, endDate]的可掛號門診時段

					for(int j=0;j<weeks.length;j++){
						// Maps label position to date-range index: 0 to 3 map to themselves, 4
						// maps to 7, 5 maps to 12 and others map to 0. With six labels, period 5
						// ends at range 12, so at least 13 ranges are needed.
						switch(j){
						case  0: week_id = 0;  break;
						case  1: week_id = 1;  break;
						case  2: week_id = 2;  break;
						case  3: week_id = 3;  break;
						case  4: week_id = 7;  break;
						case  5: week_id = 12; break;
						default: week_id = 0;  break;
						}
						// Each period begins at the same start date, so a longer period also holds
						// the slots of the shorter ones.
						Date D1 = RegUtils.parseDate(startAndEndDateResult[0].first.replace("-", ""), "yyyyMMdd"); // 起始日期
						Date D2 = RegUtils.parseDate(startAndEndDateResult[week_id].second.replace("-", ""), "yyyyMMdd"); // 結束日期

						List<ScheduleSlot> tempArray = new ArrayList<ScheduleSlot>();
						boolean hasNoData = true;
						for (int k = 0; k < ScheduleSlotArray.length; k++) 
						{
							ScheduleSlot p = ScheduleSlotArray[k];
							// Keeps only slots of the requested doctor.
							if ( ScheduleSlotArray[k].doctorId.equals(sHisRegDoctor)) // 過濾出來同一醫師
							{	
								Date ADMDATE =  RegUtils.parseDate(p.opdDate.substring(0, 10).replace("-", ""), "yyyyMMdd"); //掛號日
								// A slot qualifies when its date lies between D1 and D2,
								// registerFlag is not "N", fullFlag is not "Y", availableFlag is
								// not "N", it is not an appointment clinic and status is not "3".
								// registerFlag and fullFlag must be non-null.
								if (RegUtils.isBetween(ADMDATE, D1, D2) && !p.registerFlag.equals("N")
										&& !p.fullFlag.equals("Y")			
										&&!"N".equals(p.availableFlag)	&& !p.appointmentClinic	&&!"3".equals(p.status) ) 
								{
									ScheduleSlot pp  = new ScheduleSlot(); 
									tempArray.add(p);
									hasNoData = false; // 有找到資料
								} 
							}
						}
						// A group is added only when at least one slot matched; index keeps j so
						// the handler can find its label.
						SlotGroup s = new SlotGroup();

						if(!hasNoData){
							s.period = startAndEndDateResult[week_id];
							s.slots = tempArray;
							s.index = j;
							GetGridHisRegRoomNoticesList.add(s);
						}
					}
				}
				// Sent even after a failed fetch, so the handler always closes the progress
				// dialog.
				handler.sendEmptyMessage(0);        
			}
		};
		checkUpdate.start();	
	}

	/**
	 * One week period: the date range it covers, its open slots, and its label position in the
	 * unfiltered weeks.
	 */
	public class SlotGroup{
		TwoFieldRecordB period = null;
		public List<ScheduleSlot> slots;
		int index =0;
	}

	/**
	 * 選取週次
	 */
	private void selectWeek(int index)
	{

		// 選取週次
		this.week_id_index = index;
		btn_m03i16_dateperiod.setText(weeks[index]);
	}


	/**
	 * Single-choice dialog over the current labels; the chosen item becomes both the preselection
	 * and the period.
	 */
	private void showWeekDialog()
	{
		AlertDialog builder= new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.SelectWeekPeriod))
		.setSingleChoiceItems(weeks, selected_week_id, new DialogInterface.OnClickListener() {// 第2個參數為預設選取項目
			@Override
			public void onClick(DialogInterface dialog, int item) {
				btn_m03i16_dateperiod.setText(weeks[item]);
				selected_week_id = item;
				selectWeek(item); 
				dialog.dismiss();
			}
		}).create();

		builder.show();
	}

	/**
	 * 跳出門診時段選單給使用者
	 */
	private void showSlotPicker(){
		// 跳出選單
		ArrayList<String> items = new ArrayList<String>();
		for(int i=0;i < GetGridHisRegRoomNoticesList.get(week_id_index).slots.size() ;i++){
			String text = "";
			String time =GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(i).opdDate;

			text = RegUtils.formatDateWithWeekday(getApplicationContext(),
					GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(i).opdDate.substring(0, 10).replace("-", ""),
					"yyyy/MM/dd", 5);
			text += " " + RegUtils.lookupOptTimeName(this, GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(i).opdTimeId);		
			text = (GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(i).fullFlag.endsWith("Y")) 
			? text + "(" + getResources().getString(R.string.sRegFull) + ")"//項目後+"(滿額)"
			: text;
			text =  (!GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(i).subDoctorId.equals(""))  
			? text +"(" + getResources().getString(R.string.strReplace) + ")"//項目後+"(代)"
			: text;
			items.add(text);
		}
		// This local array shadows the field of the same name.
		final String[] pickItems = (String[]) items.toArray(new String[0]);
		
		FragmentManager fm = getFragmentManager();
		final DateDialogFragment combineDateDialogFragment = DateDialogFragment
				.newInstance(pickItems , week_id_index);
		// On a pick, copies that slot's room, date, session, substitute doctor, room names and
		// patient count into the current slot, then refreshes the summary and closes the fragment.
		pickerListener = new IntCallback() {
			
			@Override
			public void onSelected(int index) {
				sHisRegRoomNo        = GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(index).roomId;
				sHisRegDate          = GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(index).opdDate;
				sHisRegDateNoon		 = GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(index).opdTimeId;
				sHisRegSubDoctorID   = GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(index).subDoctorId;
				sHisRegRoomName		 = GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(index).roomCName;
				sHisRegRoomNoName	 = GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(index).roomCode;
				sPtCount			 = GetGridHisRegRoomNoticesList.get(week_id_index).slots.get(index).ptCount;

				startScan();
				combineDateDialogFragment.dismiss();
			}
		};
		combineDateDialogFragment.show(fm, "dialog");
	}

	/**
	 * Replaced each time showSlotPicker runs, so it always refers to the latest picker's fragment.
	 */
	public IntCallback pickerListener;

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		final Calendar c = Calendar.getInstance(); // 日曆

		// The picker opens on July 15 of the year forty years before now; Calendar months are
		// zero-based, so JULY is 6.
		final int mYear = c.get(Calendar.YEAR) - 40; // 預設為四十年前

		final int mMonth = Calendar.JULY; 
		final int mDay = 15;

		return new DatePickerDialog(this,birthdayDateSetListener,mYear, mMonth, mDay);
	}
	private String sParamBIRTHDAY;
	private String  sParamBIRTHDAY1; // 選取的生日
	/**
	 * Zero-pads the picked date to yyyy/MM/dd and adds 1 to the zero-based month; for example,
	 * month 6 and day 3 give "/07/03". The result is stored as the selected birthday and shown on
	 * the button.
	 */
	private DatePickerDialog.OnDateSetListener birthdayDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String sbirth ="";
			sbirth = new DecimalFormat("0000").format(year)+"/"+new DecimalFormat("00").format(monthOfYear+1)+"/"+new DecimalFormat("00").format(dayOfMonth);
			M03_I16_Reg_Register.this.sParamBIRTHDAY1 = sbirth;
			M03_I16_Reg_Register.this.btn_m03i16_Birthday.setText(sbirth);
		}


	};
	
	/*
	 * @function calendar combox event
	 */
	private void pickBirthday(){
		
		RegUtils.PickerDialogs.showDatePicker(this, sParamBIRTHDAY1,new OnPickListener() {
			@Override
			public void onPick(int pickerId, int which,String value) {
			
				if(value != null && !"".equals(value)){
					sParamBIRTHDAY1 = value;
		          	btn_m03i16_Birthday.setText(sParamBIRTHDAY1);
				}
				
			}
		});
	
	}

	
	/**
	 * 查詢病患 回傳結果判斷
	 */
	Handler resultHandler = new Handler(){  
	@Override
	public void handleMessage(Message msg) {  
		// Closes the dialog from submitQuery; on the chart-number path it was already closed
		// before the lookup.
		progressDialog.dismiss();
			// 0 continues to registration, and 1 opens first-visit registration. Every other code
			// shows an error: 98 (also a chart number whose birthday does not match) shows
			// RegDataIncorrect, and the rest show api.errorMessage.
			if(resultCode == 0){
				String sidno;
				// For an input that is not all digits (an ID number), the name and ID come from
				// authResult. For a digits-only input (a chart number), the typed value is used as
				// the patient code and the name comes from the chart-number lookup. On the ID path
				// sPatientName keeps its previous value if the returned name is empty.
				if(!RegUtils.isDigitsOnly(idNumber))
				{
					if(!authResult.getName().equals(""))
					{
						sPatientName = authResult.getName().trim();
					}
					sidno = authResult.getCharNo();
				}
				else
				{
					sidno = idNumber;
					sPatientName = queryTask.getPatientName();
				}
				// This code is what appendRegister receives as the patient.
				sPatientCode = sidno;

				chkOption();
			} 
			else if(resultCode ==1){
				openFirstRegistration();
			}
			else {
				if(resultCode == 98){
	        		dlgMsg.showText(
	        				RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser",
	        						getString(R.string.RegDataIncorrect)));
	        	}
	        	else
	        	{
	        		dlgMsg.showText(
	        				RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser",api.errorMessage));
	        	}			
			}
	}  
	}; 


	/*
	 * 掛號動作
	 */
	private void chkOption(){
		final PhoneRegService api = new PhoneRegService();
		String processMsg = ""; 

		if(this.edt_m03i16_id_num.getText().toString().trim().length() == 0){
			processMsg = getString(R.string.PleaseInputID);
		}

		if(!"".equals(processMsg)){
			dlgMsg.showText(processMsg);
			return;
		}

		appedResult = new AppendRegisterResult();

		if(this.edt_m03i16_id_num.getText().toString().trim().length()==0){
			dlgMsg.showMessage(R.string.PleaseInputID);
			return;
		}

		this.progressDialog = ProgressDialog .show(this ,"",
				getString(R.string.loading), true); // 此代碼指定progressDialog的提示內容和風格
		final Handler handler = new Handler(){    
			@Override    
			public void handleMessage(Message msg) {  
				// A non-empty errorCode shows the translated error, and the finished screen is not
				// opened.
				if(!api.errorCode.equals("")){
					progressDialog.dismiss();
					dlgMsg.showText(
							RegUtils.translateErrorMessage(
									getApplicationContext(), api.errorCode, api.errorMessage));
					return;
				}

				progressDialog.dismiss();

				Bundle bundle = new Bundle();
				bundle.putString("hospitalID", sHisRegHospitalID);
				bundle.putString("hospitalName", sHisRegHospitalName);
				bundle.putString("divID", sHisRegDept);
				bundle.putString("divCName",  sHisRegDeptName);
				bundle.putString("doctorCName", sHisRegDoctorName);
				bundle.putString("doctorID",  sHisRegDoctor);
				bundle.putString("OPDDate",  sHisRegDate);
				bundle.putString("OPDTimeID",  sHisRegDateNoon);
				bundle.putString("roomCName",  sHisRegRoomName);
				// The room code comes from the registration result, while the other slot fields
				// come from the current slot.
				bundle.putString("roomCode", appedResult.roomCode);
				bundle.putString("roomID",  sHisRegRoomNo);
				bundle.putString("isSuccess", appedResult.isSuccess);
				bundle.putString("regCode", appedResult.regCode);
				bundle.putString("regNumber", appedResult.regNumber);
				bundle.putString("errorMessage", appedResult.errorMessage);
				bundle.putString("ESTIDATETIME", appedResult.estimateTime);
				bundle.putString("OPDROOMPLACE", appedResult.roomLocation);
				bundle.putString("subDoctorID", sHisRegSubDoctorID);
				// The ID field is sent in upper case, and the birthday is the text captured by
				// submitQuery.
				bundle.putString("IDNO", edt_m03i16_id_num.getText().toString().toUpperCase());

				bundle.putString("Birthday", birthdayText);       
				bundle.putString("password", "");
				bundle.putString("Name", sPatientName);
				bundle.putString("memo", "");
				bundle.putString("notices", appedResult.notices);

				Intent intent = new Intent();
				intent.setClass(M03_I16_Reg_Register.this, M03_I18_Reg_Finished.class);
				intent.putExtras(bundle);
				// This screen stays open under the finished screen.
				startActivity(intent);

			}    
		};

		Thread  checkUpdate = new Thread(){
			public void run()     
			{ 
				// Runs on the worker; the handler reads api.errorCode afterwards on the UI thread.
				appedResult = api.appendRegister(sPatientCode  , sHisRegDoctor, sHisRegDate, sHisRegDateNoon, sHisRegDept, sHisRegRoomNo, sHisRegHospitalID, "APP");

				handler.sendEmptyMessage(0); 
			}  
		};  
		checkUpdate.start(); //執行執行緒
	}
	
	/**
	 * 打開初診掛號Activity
	 */
	private void openFirstRegistration(){

		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", sHisRegHospitalID);
		bundle.putString("hospitalName", sHisRegHospitalName);
		bundle.putString("divID", sHisRegDept);
		bundle.putString("divCName",  sHisRegDeptName);
		bundle.putString("divID_qry", sHisRegDept);
		bundle.putString("divCName_qry",  sHisRegDeptName);           	

		bundle.putString("doctorCName", sHisRegDoctorName);
		bundle.putString("doctorID",  sHisRegDoctor);
		bundle.putString("OPDDate",  sHisRegDate);
		bundle.putString("OPDTimeID",  sHisRegDateNoon);
		bundle.putString("roomCName",  sHisRegRoomName);
		bundle.putString("roomCode", sHisRegRoomNoName);
		bundle.putString("roomID",  sHisRegRoomNo);

		bundle.putString("subDoctorID", sHisRegSubDoctorID);
		bundle.putString("subDoctorCName", sSubDoctor);

		bundle.putString("PatNumber", sPatNumber);
		// 尚未按確定查詢時身分證字號可能尚未取得
		bundle.putString("IDNumber", (idNumber != null) ? idNumber.toUpperCase() : "");
		bundle.putString("isShowName", "N");
		bundle.putString("birthday", sParamBIRTHDAY1);
		Intent intent = new Intent(getApplicationContext(),M03_I17_Reg_First.class);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}


	
	/**
	 * 顯示掛號前注意事項Dialog
	 */
	private void showNotices(){
		new DialogHelper(activityContext).showRegisterNotice();	
	}

	/**
	 * Will be called when user click the registration button.
	 */
	@Override
	public void onClick(View v) {

		// Routes each button by its view id; unknown ids do nothing.
		switch (v.getId()) {
		// 初診掛號
		case R.id.btn_m03i16_ref_first: 
			this.openFirstRegistration();
			break;
			// 即時掛號		
		case R.id.btn_m03i16_reg_ok:
			this.submitQuery();
			break;
			// 取消回上一頁
		case R.id.btn_m03i16_cancel: // 取消回上一頁
			M03_I16_Reg_Register.this.finish();
			break;
		case R.id.btn_m03i26_otherdate :
			showSlotPicker();
			break;
			// 選擇週期下拉選項
		case R.id.btn_m03i16_dateperiod:
			showWeekDialog();// 顯示週期選單
			break;
			// 醫師簡介
		case R.id.btn_m03i16_doctor_info: 
			Intent intent2 = new Intent(activityContext, M03_I16_Doctor_List.class);						
			Bundle bundle2 = new Bundle();				
			bundle2.putString("doctorID", sHisRegDoctor);            
			intent2.putExtras(bundle2);
			startActivity(intent2);
			break;
		//選擇查詢的生日日期--跳出選單
		case R.id.btn_m03i16_Birthday:
			pickBirthday();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the birthday first and the ID second, so when both are empty the ID message is shown.
	 * A digits-only entry is then looked up as a chart number, and anything else as an ID number.
	 */
	private void submitQuery() {
		String processMsg = "";

		// idNumber and birthdayText are kept in fields because the worker and the handlers read
		// them later.
		idNumber = this.edt_m03i16_id_num.getText().toString().trim();
		birthdayText =this.btn_m03i16_Birthday.getText().toString().trim();
		if(birthdayText.length() == 0) 
		{  	
			processMsg = getString(R.string.PleaseInputBirthday);                 
		}		
		if(idNumber.length()== 0)
		{		
			processMsg = getString(R.string.PleaseInputID);
		}					
		if(!"".equals(processMsg))
		{   
			dlgMsg.showText(processMsg);
			return ;
		}

		api = new PhoneRegService();
		progressDialog = ProgressDialog .show(this ,"",
				getString(R.string.loading), true); // 此代碼指定progressDialog的提示內容和風格
		// 創建執行緒.
		new Thread() {
			public void run() {
				//查詢的'身分證號'是英文還是數字格式
				boolean bDigi = RegUtils.isDigitsOnly(idNumber);
				if(!bDigi){ //英文								
					// 使用身分證查詢會員
					authResult = api.getPatientInfoByIdNo(idNumber.toUpperCase(), birthdayText, 1);  
					resultCode = authResult.getResultCode();
					if(resultCode == 0 && !DateUtils.matchesDate(authResult.getBirthday(), birthdayText))
					{
						resultCode = 99;
					}
					resultHandler.sendEmptyMessage(0); 			
				}else {//數字
					// The chart-number path closes the progress dialog and starts its request on
					// the UI thread; queryHandler receives the answer.
					progressDialog.dismiss();													   
					M03_I16_Reg_Register.this.runOnUiThread(new Runnable() {
						@Override
						// 以病歷號查詢病患資料
						public void run() {
							queryTask = new GetPatientInfoByChartNo(M03_I16_Reg_Register.this, idNumber, queryHandler);       
							queryTask.sendRequest();
						}
					});
				}
			}
		}.start();		
		
	}
	
	
	
	/**
	 * Created anew for each chart-number query; resultHandler reads the patient name from it.
	 */
	private GetPatientInfoByChartNo        queryTask           ;
    private Handler queryHandler = new Handler(){  
    	@Override	
		public void handleMessage(Message msg) {  
			// Only a result code of 0 goes on to the birthday comparison.
			resultCode = queryTask.getResultCode();
			// 判斷兩項生日
			if(resultCode ==0)
			{
				boolean bCheck = DateUtils.matchesDate(queryTask.getBirthDay(), birthdayText);
				if(!bCheck)
				{
					resultCode = 98;
				}
			}
			// Every chart-number result goes on to resultHandler, including mismatches and errors.
			resultHandler.sendEmptyMessage(0);
		  }
     };
     
     
	
 	private String sPatientCode;         
    private String idNumber;
    private String birthdayText;
    private String sPatNumber;
    /**
     * Starts empty, so the finished screen gets an empty name if no lookup has set one.
     */
    private String sPatientName = "";

}
