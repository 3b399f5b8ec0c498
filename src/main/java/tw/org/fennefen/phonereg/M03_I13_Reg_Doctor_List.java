/*
 * Shows the clinic schedule of one hospital division for a chosen date range and lets the user
 * open registration for a slot. onCreate reads the hospital and division from the intent and calls
 * loadPeriods, whose result leads to loadDates(0), then loadSlots, then refreshList; each loader
 * fetches on a background thread and continues in a Handler created on the main thread.
 * refreshList turns the selected date's slots either into a room-by-time grid shown by
 * ScheduleTableAdapter, or into a flat list shown by DoctorListAdapter when any time ID is above
 * 3. These steps share the fields holding periods, dates, slots and the built grid or list, so
 * each step relies on the one before having filled them. Tapping a bookable cell or item copies
 * its slot fields into a Bundle and starts M03_I16_Reg_Register.
 */
package tw.org.fennefen.phonereg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import tw.org.fennefen.phonereg.model.ScheduleSlot;
import tw.org.fennefen.phonereg.model.SingleValueRecord;
import tw.org.fennefen.phonereg.model.TwoFieldRecordB;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

/**
 * Handles clicks for the date picker button, the period button and the two arrow images, all
 * routed through onClick.
 */
public class M03_I13_Reg_Doctor_List extends ActivityParent implements View.OnClickListener
{
	private Button dateSelectionButton;
	private Button datePeriodButton;
	private ImageView nextButton;
	private ImageView prevButton;

	/**
	 * Index into periods and periodLabels of the period now loaded; it is the preselected choice
	 * in the period dialog.
	 */
	private int selectedPeriodIndex = 0;
	private String hospitalId;
	private String hospitalName;
	private String divNo;
	private String divCName;
	private DialogHelper errorAlert;
	private ListView doctorListView;
	private ProgressDialog progressDialog;
	/**
	 * Rebuilds the table when the user checks another date. The guard skips the rebuild while a
	 * loader's progress dialog is up, when the date buttons and slots may still belong to the
	 * previous period.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup rg, int id)
		{
			if (!progressDialog.isShowing())
				refreshList();
		}
	};
	
	private LinearLayout listTitleLayout;
	private LinearLayout contentLayout;
	CEHorizontalScrollView datelistScroll;
	
	/**
	 * Every slot of the loaded period for this division, sorted by roomCode in loadSlots before
	 * refreshList reads it.
	 */
	private ScheduleSlot[] slots;
	/**
	 * Copies of the selected date's slots, used only in list mode; positions match
	 * DoctorListAdapter rows.
	 */
	private ScheduleSlot doctorSlots[];
	private TwoFieldRecordB[] periods;
	/**
	 * Full date values from optionDates, parallel to the visible radio buttons; refreshList
	 * matches slot opdDate against them with equals.
	 */
	private String[] dateStrings;
	private String[] periodLabels;
	/**
	 * Grid mode table, one row per distinct roomCode and three columns for time IDs 1 to 3; empty
	 * cells hold blank placeholder slots.
	 */
	private ScheduleSlot[][] scheduleGrid;
	/**
	 * Distinct room codes of the selected date in first-seen order, parallel to scheduleGrid rows.
	 */
	private String[] scheduleRowKeys;
	private String periodStart;
	private String periodEnd;
	/**
	 * Date in yyyy-MM-dd form chosen in the picker; loadSlots uses it once to check that date,
	 * then clears it.
	 */
	private String pickedDate;
	private RadioGroup dateRadioGroup;
	private SingleValueRecord[] optionDates;
	
	/**
	 * Orders slots by roomCode with a Traditional Chinese Collator, which makes refreshList's
	 * first-seen room rows come out in collated order.
	 */
	class DoctorNameComparator implements Comparator<Object>
	{
		@Override
        public int compare(Object p1, Object p2)
		{
			ScheduleSlot slot1 = (ScheduleSlot) p1;
			ScheduleSlot slot2 = (ScheduleSlot) p2;
			return Collator.getInstance(Locale.TRADITIONAL_CHINESE).compare(slot1.roomCode,slot2.roomCode);
        }
	}

	/**
	 * Opens registration only for a bookable cell: registerFlag Y, fullFlag N, availableFlag not N
	 * (a null availableFlag passes), not an appointment clinic, stopFlag not Y and status not 3.
	 * Blank placeholder cells have registerFlag "" and fail the first test, so tapping them does
	 * nothing.
	 */
	private void openRegister(int row, int col)
	{
		if (scheduleGrid[row][col].registerFlag.equals("Y")
			    &&scheduleGrid[row][col].fullFlag.equals("N")
			    &&!"N".equals(scheduleGrid[row][col].availableFlag)
			    && !scheduleGrid[row][col].appointmentClinic && !scheduleGrid[row][col].stopFlag.equals("Y")
			    && !"3".equals(scheduleGrid[row][col].status)){
	        Bundle bundle=new Bundle();
	        
	        bundle.putString("hospitalID", hospitalId);
	        bundle.putString("hospitalName", hospitalName);
	       
	        bundle.putString("DivNo", divNo);
	        bundle.putString("divCName", divCName);
	        
	        bundle.putString("doctorCName",scheduleGrid[row][col].doctorCName);
	        bundle.putString("doctorID",scheduleGrid[row][col].doctorId);
	        bundle.putString("OPDDate",scheduleGrid[row][col].opdDate);
	        bundle.putString("OPDTimeID",scheduleGrid[row][col].opdTimeId);
	        bundle.putString("roomCName",scheduleGrid[row][col].roomCName);
	        bundle.putString("roomID",scheduleGrid[row][col].roomId);
	        bundle.putString("roomCode",scheduleGrid[row][col].roomCode);
	        bundle.putString("memo",scheduleGrid[row][col].memo);
	        bundle.putString("subDoctorID", scheduleGrid[row][col].subDoctorId);
	        bundle.putString("ptCount",scheduleGrid[row][col].ptCount);
	        
	        bundle.putString("isQuick", "N");
	        
	        Intent intent = new Intent(M03_I13_Reg_Doctor_List.this, M03_I16_Reg_Register.class);
			intent.putExtras(bundle);
	        startActivity(intent);	
	        }
	}

	

	/**
	 * Builds an HTML fragment that puts a resource string on a new line in small red text;
	 * decorateSlot appends these after the doctor name.
	 */
	private String redText(int rid) 
	{
		return new StringBuilder()
			.append("<br/>")
			.append("<small><font color='#FF0000'>")
			.append(this.getResources().getString(rid))
			.append("</font></small>")
			.toString();
	}

	/**
	 * Sets displayHtml for a grid cell: the doctor name in blue when the slot passes this method's
	 * bookable test, otherwise grey, followed by red notes. Requires subDoctorId and status to be
	 * non-null. Example: status 0, fullFlag Y, not appointment clinic gives a grey name plus the
	 * full note; status 3 gives a grey name plus the stop-registration note.
	 */
	private void decorateSlot(ScheduleSlot slot) 
	{
		if (slot == null)
			return;

		if (!slot.registerFlag.equals("N")&&!slot.fullFlag.equals("Y")&&!"N".equals(slot.availableFlag) && !slot.appointmentClinic && !"3".equals(slot.status)) {
			slot.displayHtml = new StringBuilder()
				.append("<font color='#2B8CBA'>")
				.append(slot.doctorCName)
				.append("</font>")
				.toString();
		} else {
			slot.displayHtml = new StringBuilder()
				.append("<font color='#5D5D5D'>")
				.append(slot.doctorCName)
				.append("</font>")
				.toString();
		}

		// A non-empty subDoctorId adds the substitute note below the name.
		if (!slot.subDoctorId.equals(""))
			slot.displayHtml += this.redText(R.string.strReplace);

		// For status 0 or 1 the note depends on fullness and appointment clinic; statuses 2, 3 and
		// 4 each add their own stop note, and any other status adds nothing.
		if (slot.status.equals("0") || slot.status.equals("1"))
		{
			if (slot.fullFlag.equals("Y")) // 已額滿
			{
				if (!slot.appointmentClinic)
					slot.displayHtml += this.redText(R.string.sRegFull);
				else
					slot.displayHtml += this.redText(R.string.appointment_clinic);
			} else if (slot.appointmentClinic) // 予約門診
				slot.displayHtml += this.redText(R.string.appointment_clinic);
		}
		else if (slot.status.equals("2")) // 停看
			slot.displayHtml += this.redText(R.string.stop_appointment);
		else if (slot.status.equals("3")) // 停掛號
			slot.displayHtml += this.redText(R.string.stop_registration);
		else if (slot.status.equals("4")) // 停診
			slot.displayHtml += this.redText(R.string.StopConsult);
	}

	/*
	 * 載入看診期間
	 */
	private void loadPeriods()
	{
		// The service instance holds errorCode and errorMessage after the call, so the handler
		// reads the same instance the thread used.
		final PhoneRegService service = new PhoneRegService();
		
		this.progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		// Message 0 means labels were built and leads to loadDates(0); message 1 means no periods
		// and shows Err08. A service error is checked first and takes precedence over both.
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				
				if (!service.errorCode.equals(""))
				{
					DialogHelper messageDialog = new DialogHelper(activityContext);
					messageDialog.showText(RegUtils.translateErrorMessage(activityContext, service.errorCode, service.errorMessage));
				} else {
					if (msg.what != 1)
						loadDates(0);
					else {
						DialogHelper messageDialog = new DialogHelper(activityContext);
						messageDialog.showText(RegUtils.translateErrorMessage(activityContext, "Err08", ""));
					}
				}
			}
		};

		new Thread()
		{
			@Override
			public void run()
			{
				
				// periods and periodLabels are written on this thread and read on the main thread
				// only after the message is posted.
				periods = service.getDateRanges();
				
				if (periods != null && periods.length > 0){
					
					periodLabels = new String[periods.length];
					
					for(int l=0; l<periods.length;l++)
					{
							String str1 = periods[l].first;
					
							String str2 = periods[l].second;
					
							// Turns each yyyy-MM-dd bound into a yyyy/MM/dd label joined by " ~ ".
							// If a bound fails to parse, its Date keeps the current time, so the
							// label shows today for that bound.
							SimpleDateFormat dfformat = new SimpleDateFormat("yyyy-MM-dd");
							Date date1 = new Date();
							Date date2 = new Date();

							try {
							 date1 = dfformat.parse(str1);
							} catch (ParseException e) {
							  e.printStackTrace();
							}
					        
							try {
							 date2 = dfformat.parse(str2);
							} catch (ParseException e) {
							  e.printStackTrace();
							}
					        
						    SimpleDateFormat dfformat2 = new SimpleDateFormat("yyyy/MM/dd");
						    
						    periodLabels[l] = dfformat2.format(date1) + " ~ " + dfformat2.format(date2);
					}
				
					if (periodLabels != null && periodLabels.length > 0)
						handler.sendEmptyMessage(0);
					else
						handler.sendEmptyMessage(1);
				} else
					handler.sendEmptyMessage(1);
			}
		}.start();
	}
	
	/**
	 * Loads the selectable dates of periods[index]: hides the content, resets the date strip
	 * scroll, fetches on a thread, then fills the radio buttons and chains to loadSlots.
	 */
	private void loadDates(final int index)
	{
		setContentVisibility(View.INVISIBLE);
		datelistScroll.scrollTo(0, 0);
		final PhoneRegService service = new PhoneRegService();
   
		this.progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (!service.errorCode.equals(""))
				{
					if(progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				}
				else
				{
					   if (optionDates != null && optionDates.length>0)
					   {
						
						// The radio buttons come from the layout: all are hidden, then the first
						// optionDates.length are shown, so the group must hold at least as many
						// buttons as there are dates.
						datePeriodButton.setText(periodLabels[index]);
							
						for(int i = 0; i < dateRadioGroup.getChildCount(); i++){
							
							RadioButton rb = (RadioButton)findViewById(dateRadioGroup.getChildAt(i).getId());
							
							rb.setVisibility(View.GONE);
						}
						
						dateStrings = new String[optionDates.length];
						
						for(int j=0; j<optionDates.length; j++){
							
							// The first ten characters (yyyy-MM-dd) are reduced to yyyyMMdd before
							// formatting with the weekday for the button text.
							String date = RegUtils.formatDateWithWeekday(getApplicationContext(), optionDates[j].value.substring(0,10).replace("-",""), "MM/dd\n", 2);
							
							RadioButton rb = (RadioButton)findViewById(dateRadioGroup.getChildAt(j).getId());
							
							rb.setText(date);
							rb.setVisibility(View.VISIBLE);
							
							// The full value is kept so refreshList can compare it with slot
							// opdDate, and loadSlots can match a picked date by prefix.
							dateStrings[j] = optionDates[j].value;
						}
							
						progressDialog.dismiss();
						
						if (periods.length == 0){
							DialogHelper messageDialog = new DialogHelper(activityContext);
							messageDialog.showText(RegUtils.translateErrorMessage(activityContext, "Err08", ""));
						}
						else
							loadSlots();
						// Returning here skips the error dialog below, which is reached on a
						// service error or when no dates came back.
						return;
					}
					else
					{
						if(progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}
				}
					errorAlert.showText(RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode, service.errorMessage));
				
				}
			};
			
		new Thread()
		{
			@Override
			public void run()
			{
				// periodStart and periodEnd are stored for loadSlots and for the date picker's
				// initial value.
				periodStart = periods[index].first;
				periodEnd = periods[index].second;
				optionDates = service.getAppScheduleDates(hospitalId, periodStart, periodEnd, divNo);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * List-mode counterpart of openRegister; the only bookable test here is registerFlag Y, and
	 * position indexes doctorSlots.
	 */
	private void openDoctorRegister(int position){
		
		if(!doctorSlots[position].registerFlag.equals("Y"))
			return;
		
		Bundle bundle = new Bundle();
        
        bundle.putString("hospitalID", hospitalId);
        bundle.putString("hospitalName", hospitalName);
       
        bundle.putString("DivNo", divNo);
        bundle.putString("divCName", divCName);
        
        bundle.putString("doctorCName",doctorSlots[position].doctorCName);
        bundle.putString("doctorID",doctorSlots[position].doctorId);
        bundle.putString("OPDDate",doctorSlots[position].opdDate);
        bundle.putString("OPDTimeID",doctorSlots[position].opdTimeId);
        bundle.putString("roomCName",doctorSlots[position].roomCName);
        bundle.putString("roomID",doctorSlots[position].roomId);
        bundle.putString("roomCode",doctorSlots[position].roomCode);
        bundle.putString("memo",doctorSlots[position].memo);
        bundle.putString("subDoctorID", doctorSlots[position].subDoctorId);
        bundle.putString("ptCount",doctorSlots[position].ptCount);
        bundle.putString("isQuick", "N");
        
        Intent intent = new Intent(M03_I13_Reg_Doctor_List.this, M03_I16_Reg_Register.class);
		intent.putExtras(bundle);
        startActivity(intent);	
	}
	
	/*
	 * 根據選定的日期更新下方的表格
	 */
	private void refreshList()
	{
		//選定的日期
		int idx = dateRadioGroup.indexOfChild(findViewById(dateRadioGroup.getCheckedRadioButtonId()));
		
		// Needs a checked date button; its index picks the matching entry of dateStrings.
		String selectedDate = dateStrings[idx];
		
		//時段代碼大於3時改用清單顯示
		boolean segmented = false;
		
		//清單LIST
		Vector<String> tabelVector = new Vector<String>();
		// rowCnt counts distinct room codes on the selected date, while sCnt counts all its slots.
		// Example: room codes A, B, A, C give rows [A, B, C], rowCnt 3 and sCnt 4.
		int rowCnt=0;
		
		int sCnt = 0;
		
		for (int i = 0; i < slots.length; i++)
		{
			if (slots[i].opdDate.equals(selectedDate)) 
			{
				//取得清單LIST筆數
				sCnt++;
				// A single time ID above 3 switches the whole date to list mode. opdTimeId must be
				// numeric, or Integer.valueOf throws.
				if (Integer.valueOf(slots[i].opdTimeId) > 3)
					segmented = true;
				if (rowCnt == 0){
					String txData = new String(slots[i].roomCode);
					//設為文字陣列的第一筆
					tabelVector.add(txData);	
					// scheduleRowKeys is recopied from the vector after each new room so the
					// duplicate scan below sees every room added so far.
					scheduleRowKeys = new String[tabelVector.size()];
					tabelVector.copyInto(scheduleRowKeys);	
					rowCnt++;
				}
				else
				{
					boolean dataReadyExist = false;
					for(int j = 0; j < rowCnt; j++)
					{
						if(slots[i].roomCode.equals(this.scheduleRowKeys[j]))
						{
							dataReadyExist = true;
						}
					}
					
					if(dataReadyExist)
						continue;
					
					String txData = new String(slots[i].roomCode);
					//加入到文字陣列中
					tabelVector.add(txData);	
					scheduleRowKeys = new String[tabelVector.size()];
					tabelVector.copyInto(scheduleRowKeys);	
					rowCnt++;
				}
				
			}
		}
		
		if (segmented)
		{
			// List mode keeps every slot of the date in slot order, so the list follows the
			// roomCode sort.
			this.doctorSlots = new ScheduleSlot[sCnt];
			
			int index = 0;
			for (int i = 0; i < slots.length; i++)
			{
				if (slots[i].opdDate.equals(selectedDate)) 
				{
					ScheduleSlot item = new ScheduleSlot();
					item.opdDate = slots[i].opdDate;
					item.opdTimeId = slots[i].opdTimeId;
					item.extraNote = slots[i].extraNote;
					item.doctorId = slots[i].doctorId;
					item.doctorCName = slots[i].doctorCName;
					item.extraDetail = slots[i].extraDetail;
					item.extraInfo = slots[i].extraInfo;
					item.subDoctorId = slots[i].subDoctorId;
					item.roomCode = slots[i].roomCode;
					item.roomId = slots[i].roomId;
					item.roomCName = slots[i].roomCName;
					item.memo = slots[i].memo;
					item.registerFlag = slots[i].registerFlag;
					item.fullFlag = slots[i].fullFlag;
					item.stopFlag = slots[i].stopFlag;
					item.appointmentClinic = slots[i].appointmentClinic;
					item.ptCount = slots[i].ptCount;
					
					doctorSlots[index] = item;
					index++;
				}
			}
			
			DoctorListAdapter adapter = new DoctorListAdapter(this);
			doctorListView.setAdapter(adapter);
			// The clicked position maps directly to doctorSlots because the adapter shows them in
			// array order.
			doctorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
					openDoctorRegister(arg2);
				}
			});
			
			// The column header row belongs to the grid only and is hidden in list mode.
			listTitleLayout.setVisibility(View.GONE);
			this.setContentVisibility(View.VISIBLE);
		}
		else
		{
			listTitleLayout.setVisibility(View.VISIBLE);
			// Every cell starts as a blank slot with empty strings so the adapter can render ""
			// and openRegister rejects it, and cells with no slot stay blank.
			scheduleGrid = new ScheduleSlot[rowCnt][3];
			
			for (int i = 0; i < rowCnt; i++)
			{
				for (int j = 0; j < 3; j++)
				{
					ScheduleSlot item = new ScheduleSlot();
					item.opdDate = "";
					item.opdTimeId = "";
					item.extraNote = "";
					item.doctorId = "";
					item.doctorCName = "";
					item.subDoctorId = "";
					item.roomId = "";
					item.roomCode = "";
					item.memo = "";
					item.registerFlag = "";
					item.fullFlag = "";
					item.stopFlag = "";
					item.displayHtml = "";
					item.ptCount = "";
					scheduleGrid[i][j] = item;
				}
			}
			
			for (int i = 0; i < slots.length; i++)
			{
				if (slots[i].opdDate.equals(selectedDate))
				{
					int rowIndex = -1;
					
					for (int j = 0; j < rowCnt; j++)
					{
						//找出此筆資料所在的列
						if (slots[i].roomCode.equals(this.scheduleRowKeys[j].toString()))
						{
							rowIndex = j;
						}
					}
					//只放入有對應列且時段為1到3的資料
					if(rowIndex > -1 && Integer.valueOf(slots[i].opdTimeId) <4 && Integer.valueOf(slots[i].opdTimeId) > 0){
						ScheduleSlot item = new ScheduleSlot();
						item.opdDate = this.slots[i].opdDate;
						item.opdTimeId = this.slots[i].opdTimeId;
						item.extraNote = this.slots[i].extraNote;
						item.doctorId = this.slots[i].doctorId;
						item.doctorCName = this.slots[i].doctorCName;
						item.subDoctorId = this.slots[i].subDoctorId;
						item.roomCode = this.slots[i].roomCode;
						item.roomId = this.slots[i].roomId;
						item.roomCName = this.slots[i].roomCName;
						item.memo = this.slots[i].memo;
						item.registerFlag = this.slots[i].registerFlag;
						item.fullFlag = this.slots[i].fullFlag;
						item.stopFlag = this.slots[i].stopFlag;
						item.availableFlag = this.slots[i].availableFlag;
						item.appointmentClinic = this.slots[i].appointmentClinic;
						item.status = this.slots[i].status;
						item.displayHtml = "";
						item.ptCount = this.slots[i].ptCount;

						if (item.opdDate.trim().length() > 0)
							this.decorateSlot(item);
						//將三個時段的資料存入陣列
						scheduleGrid[rowIndex][Integer.valueOf(slots[i].opdTimeId) - 1] = item;
					}
					}
					// The adapter reads scheduleGrid and scheduleRowKeys when rows are drawn, so
					// both must be complete before the list asks for views.
					ScheduleTableAdapter adapter = new ScheduleTableAdapter(this);
				
					doctorListView.setAdapter(adapter);
					this.setContentVisibility(View.VISIBLE);
				}
			}
	}
	
	/**
	 * Null-safe, since loadDates may call it before or without a content layout in the view.
	 */
	private void setContentVisibility(int visibility) {
		if (contentLayout != null)
			contentLayout.setVisibility(visibility);
	}

	/**
	 * Fetches every slot of the current period for the division, then sorts them, checks a date
	 * button and builds the table.
	 */
	private void loadSlots()
	{
		final PhoneRegService service = new PhoneRegService();
		
		this.progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (!service.errorCode.equals(""))
				{
					progressDialog.dismiss();
					
					DialogHelper messageDialog = new DialogHelper(activityContext);
					messageDialog.showText(RegUtils.translateErrorMessage(activityContext, service.errorCode, service.errorMessage));
				} 
				else 
				{
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					
					if (slots.length == 0){
						DialogHelper messageDialog = new DialogHelper(activityContext);
						messageDialog.showText(RegUtils.translateErrorMessage(activityContext, "Err08", ""));
					}
					else
					{
						// Sorting here fixes the order of rows and list items that refreshList
						// builds for every date of this period.
						Arrays.sort(slots, new DoctorNameComparator());
						
						// A date chosen with the date button is checked instead of the first one.
						int day = 0;
						// With a picked date, the last button whose value starts with it is
						// chosen; example: a match at the third button gives day 2. Without one,
						// day stays 0 and the first date is checked.
						for (int k = 0; pickedDate != null && k < dateStrings.length; k++)
							day = dateStrings[k].startsWith(pickedDate) ? k : day;
						// Clearing it makes later period changes start from the first date again.
						pickedDate = null;
						((RadioButton)findViewById(dateRadioGroup.getChildAt(day).getId())).setChecked(true);
						
						// Called directly because setChecked fires the listener only when the
						// checked button changes, as when the same first button stays checked.
						refreshList();	
					}
				}
			}
		};
		
		new Thread()
		{
			@Override
			public void run()
			{
				slots = service.getAppScheduleByDiv(hospitalId, periodStart, periodEnd, divNo);
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * 以日期選擇器選日期：載入含該日期的週期並選取該日，不在任何週期內的日期不做任何變更。
	 */
	public void startScan()
	{
		// Opens the picker at the loaded period's start without dashes, or with "" before any
		// period is loaded.
		RegUtils.PickerDialogs.showDatePicker(this, periodStart == null ? "" : periodStart.replace("-", ""), new simonvt.net.holopicker.OnPickListener() {
			@Override
			public void onPick(int pickerId, int which, String values) {
				// Slashes become dashes so a ten-character yyyy-MM-dd value compares as a string
				// against the period bounds; the first period containing it is loaded, and a date
				// outside every period changes nothing.
				String date = values == null ? "" : values.replace("/", "-");
				for (int i = 0; i < periods.length; i++) {
					if (date.length() == 10 && date.compareTo(periods[i].first) >= 0 && date.compareTo(periods[i].second) <= 0) {
						pickedDate = date;
						selectedPeriodIndex = i;
						loadDates(i);
						return;
					}
				}
			}
		});
	}
	
	private void reloadPeriods()
	{
		loadPeriods();
	}
	
	/**
	 * Checking the previous button fires the listener, which rebuilds the table; the strip then
	 * scrolls so that button is at the left edge.
	 */
	private void selectPrevDate()
	{
		int idx = dateRadioGroup.indexOfChild(findViewById(dateRadioGroup.getCheckedRadioButtonId()));
		if(idx > 0){
			dateRadioGroup.check(dateRadioGroup.getChildAt(idx-1).getId());
			CEHorizontalScrollView scrollView = (CEHorizontalScrollView)findViewById(R.id.rg_m03i13_datelist);
			scrollView.scrollTo(findViewById(dateRadioGroup.getCheckedRadioButtonId()).getLeft(), 0);
		}
	}
	
	private void selectNextDate()
	{
		int idx = dateRadioGroup.indexOfChild(findViewById(dateRadioGroup.getCheckedRadioButtonId()));
		// The upper bound is the number of loaded dates, because only that many buttons are
		// visible.
		if(idx < optionDates.length-1)
		{
			dateRadioGroup.check(dateRadioGroup.getChildAt(idx+1).getId());
			CEHorizontalScrollView scrollView = (CEHorizontalScrollView)findViewById(R.id.rg_m03i13_datelist);
			scrollView.scrollTo(findViewById(dateRadioGroup.getCheckedRadioButtonId()).getLeft(), 0);
		}
	}
	
	private void showPeriodDialog()
	{
		// Choosing a period updates the button label and selectedPeriodIndex before loading that
		// period's dates.
		final AlertDialog dateRangeDialog = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.SelectDatePeriod))
		.setSingleChoiceItems(periodLabels, selectedPeriodIndex, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				datePeriodButton.setText(periodLabels[which]);
				selectedPeriodIndex = which;
				loadDates(which);
				
				dialog.dismiss();
			}
		}).create();
		dateRangeDialog.show();
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.btn_m03i13_date_selection:
			startScan();
			break;
		case R.id.btn_m03i13_dateperiod:
			showPeriodDialog();
			break;
		// Each arrow is disabled during its move and enabled again afterwards.
		case R.id.navigation_left:
			prevButton.setEnabled(false);
			selectPrevDate();
			prevButton.setEnabled(true);
			break;
		case R.id.navigation_right:
			nextButton.setEnabled(false);
			selectNextDate();
			nextButton.setEnabled(true);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.m03_i13_reg_doctor_list);
		
		errorAlert = new DialogHelper(activityContext);
		
		// The activity must be started with extras, since they are read without a null check.
		Bundle bun = this.getIntent().getExtras();
		
		hospitalId = bun.getString("hospitalID");
		hospitalName = bun.getString("hospitalName");
		divNo = bun.getString("DivNo");
		divCName = bun.getString("DivCName");
		
		dateSelectionButton = (Button)findViewById(R.id.btn_m03i13_date_selection);
		dateSelectionButton.setOnClickListener(this);
		
		datePeriodButton = (Button)findViewById(R.id.btn_m03i13_dateperiod);
		datePeriodButton.setOnClickListener(this);
		
		nextButton = (ImageView)findViewById(R.id.navigation_right);
		prevButton = (ImageView)findViewById(R.id.navigation_left);
		
		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		
		contentLayout = (LinearLayout)findViewById(R.id.layout_content);
		
		TitleBar bar = new TitleBar(this);
		bar.setTitle(divCName);

		doctorListView = (ListView)findViewById(R.id.lst_m03_i13_doctor_list);
		listTitleLayout = (LinearLayout)findViewById(R.id.lv_m03i13_listTitle);
		// An empty array lets startScan's loop run zero times if the picker is used before periods
		// arrive.
		periods = new TwoFieldRecordB[0];

		dateRadioGroup = (RadioGroup)findViewById(R.id.rg_m03i13_dates);
		dateRadioGroup.setOnCheckedChangeListener(checkedChangeListener);
		
		// Safe before datelistScroll is assigned below, because the loaders continue only from a
		// Handler message, which runs after onCreate returns.
		reloadPeriods();
		
		datelistScroll = (CEHorizontalScrollView) findViewById(R.id.rg_m03i13_datelist);
		// Hides the left arrow at the strip's start and the right arrow at its end, and shows them
		// again once the strip scrolls away.
		datelistScroll.setScrollStateListener(new CEHorizontalScrollView.ScrollStateListener() {
			
			@Override
			public void onLeaveStart() {
				View parentView = (View)datelistScroll.getParent();
				parentView.findViewById(R.id.navigation_left).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLeaveEnd() {
				View parentView = (View)datelistScroll.getParent();
				parentView.findViewById(R.id.navigation_right).setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAtStart() {
				View parentView = (View)datelistScroll.getParent();
				parentView.findViewById(R.id.navigation_left).setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAtEnd() {
				View parentView = (View)datelistScroll.getParent();
				parentView.findViewById(R.id.navigation_right).setVisibility(View.INVISIBLE);
			}
		});
	}

	
	public final class DoctorItemViewHolder
	{
		TextView noonName;
		TextView roomName;
		TextView doctorName;
		TextView subDoctorName;
		TextView fullLabel;
	}
	
	public final class DetailRowHolder
	{
		TextView dateLabel;
		Button noon1Button;
		Button noon2Button;
		Button noon3Button;
	}

	/**
	 * getItem and getItemId return placeholders; clicks use the position only.
	 */
	private class DoctorListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		public DoctorListAdapter(Context context) 
		{
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() 
		{
			if (doctorSlots != null)
				return doctorSlots.length;
			else
				return 0;
		}

		@Override
		public Object getItem(int arg0) 
		{
			return null;
		}

		@Override
		public long getItemId(int arg0) 
		{
			return 0;
		}

		@Override
		public View getView(final int position, View listView, final ViewGroup parent) 
		{
			// Each call inflates a fresh row and fills it from doctorSlots[position].
			View row = this.inflater.inflate(R.layout.m03_i14_reg_doctor_listitem_type2, null);

			DoctorItemViewHolder holder = new DoctorItemViewHolder();
			holder.noonName = (TextView)row.findViewById(R.id.txt_m03i14_item2_noonName);
			holder.roomName = (TextView)row.findViewById(R.id.txt_m03i14_item2_roomID);
			holder.doctorName = (TextView)row.findViewById(R.id.txt_m03i14_item2_doctorname);
			holder.subDoctorName = (TextView)row.findViewById(R.id.txt_m03i14_item2_subdoctorname);
			holder.fullLabel = (TextView)row.findViewById(R.id.txt_m03i14_item2_full);
			row.setTag(holder);
			
			String[] times1 =
				getResources().getStringArray(R.array.optTimeIDs);
			
			String[] times2 =
				getResources().getStringArray(R.array.optTimeNames);
			
			String noonName = "";
			// optTimeIDs and optTimeNames are parallel arrays; the matching ID's name labels the
			// time, and an unknown ID leaves it blank.
			for(int i=0; i<times1.length; i++)
			{
				if (doctorSlots[position].opdTimeId.equals(times1[i]))
					noonName = times2[i];
			}
			
			holder.noonName.setText(noonName);
			holder.roomName.setText(doctorSlots[position].roomId);
			
			holder.doctorName.setText(doctorSlots[position].doctorCName + " " + getResources().getString(R.string.doctor));
			
			holder.subDoctorName.setText("");
			
			if (doctorSlots[position].fullFlag.equals("Y"))
				holder.fullLabel.setText(getResources().getString(R.string.register_is_full));
			else
				holder.fullLabel.setText("");
			
			int colorId;
			// Blue matches the rule openDoctorRegister uses: only registerFlag Y opens
			// registration.
			if(doctorSlots[position].registerFlag.equals("Y"))
				colorId = R.color.colorBlue;
			else
				colorId = R.color.colorBlack;
			
			holder.doctorName.setTextColor(getResources().getColor(colorId));
			holder.subDoctorName.setTextColor(getResources().getColor(colorId));
			
			return row;
		}
	}
	
	/**
	 * One row per room, with the room code in the first cell and one button per time column.
	 */
	private class ScheduleTableAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		
		public ScheduleTableAdapter(Context context) 
		{
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() 
		{
			if (scheduleGrid != null)
				return scheduleGrid.length;
			else
				return 0;
		}

		@Override
		public Object getItem(int arg0) 
		{
			return null;
		}

		@Override
		public long getItemId(int arg0) 
		{
			return 0;
		}

		@Override
		public View getView(final int position, View listView, final ViewGroup parent) 
		{
			View row = this.inflater.inflate(R.layout.m03_i14_reg_doctor_detail_listitem, null);
			DetailRowHolder holder = new DetailRowHolder();
			holder.dateLabel = (TextView)row.findViewById(R.id.txt_m03i14_date);
			holder.noon1Button = (Button)row.findViewById(R.id.btn_m03i14_item_noon_1);
			holder.noon2Button = (Button)row.findViewById(R.id.btn_m03i14_item_noon_2);
			holder.noon3Button = (Button)row.findViewById(R.id.btn_m03i14_item_noon_3);
			row.setTag(holder);
			
			//表格底部取圓滑的背景圖
			if (position == this.getCount() -1)
			{
				holder.dateLabel.setBackgroundResource(R.drawable.schedule_table_buttom_row_left);
				holder.noon1Button.setBackgroundResource(R.drawable.schedule_table_buttom_row_center);
				holder.noon2Button.setBackgroundResource(R.drawable.schedule_table_buttom_row_center);
				holder.noon3Button.setBackgroundResource(R.drawable.schedule_table_buttom_row_right);
			}
			
			holder.dateLabel.setText(scheduleRowKeys[position].trim());
			holder.noon1Button.setText(Html.fromHtml(scheduleGrid[position][0].displayHtml));
			holder.noon2Button.setText(Html.fromHtml(scheduleGrid[position][1].displayHtml));
			holder.noon3Button.setText(Html.fromHtml(scheduleGrid[position][2].displayHtml));
			
			// Each button passes its row and column; openRegister decides whether the cell can be
			// booked.
			holder.noon1Button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openRegister(position, 0);
				}
			});
			
			holder.noon2Button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openRegister(position, 1);
				}
			});
			
			holder.noon3Button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openRegister(position, 2);
				}
			});
			
			
			return row;
		}
	}
}
