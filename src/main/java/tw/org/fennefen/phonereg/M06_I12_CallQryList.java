/*
 * Shows today's clinic slots for one division, fetched on a background thread and laid out in one
 * of two list forms. onCreate reads the zone, division number and division name from the intent
 * extras and calls loadSchedules, whose thread asks PhoneRegService for slots from today to today
 * and then signals a Handler. The handler reports an error or an empty result, or else sorts the
 * slots by room code and calls startScan. startScan builds either a grid of rooms by three time
 * slots for NoonGridAdapter or, when any of today's slots has a time id above 3, a flat list for
 * DoctorRowAdapter. Tapping a cell or row whose flag is Y opens the detail or register screen with
 * that slot's data in a Bundle.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import tw.org.fennefen.phonereg.model.ScheduleSlot;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M06_I12_CallQryList extends ActivityParent {

	//title data
	private String zoneCode;
	private String divNo;
	private String divCName;
	private ListView listView;
	private ProgressDialog progressDialog;
	/**
	 * Every slot the service returned for the division. It is assigned on the loader thread and
	 * read by the handler only after the thread's message arrives.
	 */
	private ScheduleSlot[] schedules;
	/**
	 * Today's slots copied in sorted order for the flat list. A row position in DoctorRowAdapter
	 * indexes it directly, and openRegister reads it the same way.
	 */
	private ScheduleSlot[] tSchedules;	
	
	/**
	 * Grid of today's slots, with one row per room in strDrIDList order and one column per time id
	 * 1 to 3 (column = time id minus 1). Cells without a slot keep empty strings.
	 */
	private ScheduleSlot[][] aSchedules;	
	/**
	 * Distinct room codes of today's slots in first-seen order. Because the slots are sorted
	 * first, this is collation order, and it sets both the grid's row count and its row labels.
	 */
	private String[] strDrIDList;
	private DialogHelper messageView;
	/**
	 * Header row of the grid; it is visible only in grid mode and hidden for the flat list.
	 */
	private LinearLayout lv_titleLayout;

	/**
	 * Orders slots by room code with a Traditional Chinese collator, so rows follow that locale's
	 * collation rather than raw character order.
	 */
	class DrNameComparator implements Comparator<Object> {
		public DrNameComparator() {
		}
		
		@Override
		public int compare(Object o1,Object o2) {
			ScheduleSlot dr1 = (ScheduleSlot) o1;
			ScheduleSlot dr2 = (ScheduleSlot) o2;		
			Collator collator = Collator.getInstance(Locale.TRADITIONAL_CHINESE);
			return ((collator.compare(dr1.roomCode, dr2.roomCode)));
		}	
	}	

	/**
	 * Splits today's slots into one of two views. The first pass collects distinct room codes and
	 * counts today's slots, and the second pass fills either tSchedules or aSchedules and installs
	 * the matching adapter. Example: today's slots for rooms A, A, B with time ids 1, 3, 2 give
	 * strDrIDList {A, B}, iTotalCount 3 and grid mode, while one slot with time id 5 would switch
	 * to the flat list.
	 */
	private void startScan()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		// A slot counts as today's only when opdDate equals this exact string, including the
		// midnight time and the +08:00 suffix. The date part comes from the device's default time
		// zone.
		String strToday = sdf.format(new Date()) + "T00:00:00+08:00";			
		Vector myVector = new Vector();
		strDrIDList = new String[0];

		int iCount = 0;
		int iTotalCount=0;
		int iTemp = 0;
		boolean bExists = false;
		boolean bBacElect = false;
		
		// collect the distinct room codes of today's slots
		for (int i=0;i<schedules.length;i++) {
			if (schedules[i].opdDate.equals(strToday)) {
				iTotalCount++;
				// a time slot beyond the third one switches to the plain list
				if (Integer.valueOf(schedules[i].opdTimeId).intValue()>3)
					bBacElect = true;

				// strDrIDList is rebuilt from myVector each time a new room is found, so iCount
				// always equals its length. It stays empty when no slot matches today.
				if (iCount==0) {
					myVector.add(new String(schedules[i].roomCode));
					strDrIDList = new String[myVector.size()];
					myVector.copyInto(strDrIDList);
					iCount++;
				} else {
					bExists = false;
					for (int j=0;j<iCount;j++)
						if (schedules[i].roomCode.equals(strDrIDList[j]))
							bExists=true;
					
					if (!bExists) {
						myVector.add(new String(schedules[i].roomCode));
						strDrIDList = new String[myVector.size()];
						myVector.copyInto(strDrIDList);
						iCount++;					
					}				
				}
				
			}
		}
		// bBacElect is set by any of today's slots with a time id above 3, because the grid has
		// only three columns.
		if (bBacElect) {
										
			// Sized by iTotalCount from the first pass. Both passes use the same date test, so the
			// loop below fills every element exactly once.
			tSchedules = new ScheduleSlot[iTotalCount];
			
			iTemp=0;
			for (int i=0;i<schedules.length;i++) {
				if (schedules[i].opdDate.equals(strToday)) {					
					ScheduleSlot tempSch = new ScheduleSlot();
					tempSch.opdDate=schedules[i].opdDate;
					tempSch.opdTimeId=schedules[i].opdTimeId;
					tempSch.extraNote=schedules[i].extraNote;
					tempSch.doctorId=schedules[i].doctorId;
					tempSch.doctorCName=schedules[i].doctorCName;
					tempSch.extraDetail=schedules[i].extraDetail;
					tempSch.extraInfo=schedules[i].extraInfo;
					tempSch.subDoctorId=schedules[i].subDoctorId;
					tempSch.roomCode=schedules[i].roomCode;
					tempSch.roomId=schedules[i].roomId;
					tempSch.roomCName=schedules[i].roomCName;
					tempSch.memo=schedules[i].memo;
					// The copy's registerFlag is taken from the source's availableFlag, and both
					// openRegister and the row colour test this copied value.
					tempSch.registerFlag=schedules[i].availableFlag;
					tempSch.fullFlag=schedules[i].fullFlag;
					tempSch.stopFlag=schedules[i].stopFlag;
					tSchedules[iTemp] = tempSch;
					iTemp++;
				}
			}
			
			Log.d("adapter3","new adapter");
			DoctorRowAdapter adapter2 = new DoctorRowAdapter(this);
			Log.d("adapter3","set adapter begin");
			listView.setAdapter(adapter2);
			Log.d("adapter3","set adapter end");
			
			// Item positions map one to one onto tSchedules indexes, because the adapter adds no
			// header and does no filtering.
			listView.setOnItemClickListener(
	                new AdapterView.OnItemClickListener() {
	                    @Override
	                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	                    	openRegister(position);
	                    }
	                }
	            );	
			Log.d("adapter3", "set listener end");
			lv_titleLayout.setVisibility(View.GONE);
		} else {
			lv_titleLayout.setVisibility(View.VISIBLE);
			int icols=3;
			// iCount rows by icols columns. Every cell is pre-filled with a blank slot, so getView
			// renders an empty button and openDetail finds a registerFlag that is not Y.
			aSchedules = new ScheduleSlot[iCount][icols];

			for (int i=0;i<iCount;i++) {
				for (int j=0;j<icols;j++)  {
					ScheduleSlot tempSch = new ScheduleSlot();
					tempSch.opdDate="";
					tempSch.opdTimeId="";
					tempSch.extraNote="";
					tempSch.doctorId="";
					tempSch.doctorCName="";
					tempSch.subDoctorId="";
					tempSch.roomCode="";
					tempSch.roomId="";
					tempSch.memo="";
					tempSch.registerFlag="";
					tempSch.fullFlag="";
					tempSch.stopFlag="";
					tempSch.displayHtml="";

					aSchedules[i][j] = tempSch;
				}
			}
			
			// Second pass: places each of today's slots in its room row and time column. A later
			// slot for the same room and time replaces an earlier one.
			for (int i=0;i<schedules.length;i++) {
				if (schedules[i].opdDate.equals(strToday)) {
					int iTempDrID=-1;
					for (int j=0;j<iCount;j++) {
						// Finds the room's row. The first pass recorded every room code seen
						// today, so iTempDrID ends at 0 or above for these slots.
						if (schedules[i].roomCode.equals(strDrIDList[j].toString())) 
							iTempDrID = j;
					}
					
					// Time ids outside 1 to 3 are skipped. In this branch none exceed 3, so only
					// ids of 0 or below are dropped.
					if ((iTempDrID>-1)&&(Integer.valueOf(schedules[i].opdTimeId).intValue()<4)&&(Integer.valueOf(schedules[i].opdTimeId).intValue()>0)) {
						ScheduleSlot tempSch = new ScheduleSlot();
												
						tempSch.opdDate=schedules[i].opdDate;
						tempSch.opdTimeId=schedules[i].opdTimeId;
						tempSch.extraNote=schedules[i].extraNote;
						tempSch.doctorId=schedules[i].doctorId;
						tempSch.doctorCName=schedules[i].doctorCName;
						tempSch.subDoctorId=schedules[i].subDoctorId;
						tempSch.roomCode=schedules[i].roomCode;
						tempSch.roomId=schedules[i].roomId;
						tempSch.roomCName=schedules[i].roomCName;
						tempSch.memo=schedules[i].memo;
						tempSch.registerFlag=schedules[i].availableFlag;
						tempSch.fullFlag=schedules[i].fullFlag;
						tempSch.stopFlag=schedules[i].stopFlag;		
						tempSch.displayHtml="";
						// Builds the button label as HTML: the doctor name in gray when
						// registerFlag is N and in blue otherwise, then one small red line each
						// for a substitute, an N flag, a full clinic and a stopped clinic.
						// Example: flag Y with full Y and the other fields empty gives the blue
						// name plus a single red full notice.
						if (tempSch.opdDate.trim().length()>0) {
							if (tempSch.registerFlag.equals("N")) {
								tempSch.displayHtml = "<font color='#5D5D5D'>" + tempSch.doctorCName + "</font>";
							} else {
								tempSch.displayHtml = "<font color='#2B8CBA'>" + tempSch.doctorCName + "</font>";
							}							
							if (!tempSch.subDoctorId.equals(""))
								tempSch.displayHtml += "<br/><small><font color='#FF0000'>" 
										+ this.getResources().getString(R.string.strReplace)+ "</font></small>";
							if (tempSch.registerFlag.equals("N"))
								tempSch.displayHtml += "<br/><small><font color='#FF0000'>" 
										+ this.getResources().getString(R.string.hugh_clinic)+ "</font></small>";
							if (tempSch.fullFlag.equals("Y"))
								tempSch.displayHtml += "<br/><small><font color='#FF0000'>" 
										+ this.getResources().getString(R.string.sRegFull)+ "</font></small>";	
							if (tempSch.stopFlag.equals("Y"))
								tempSch.displayHtml += "<br/><small><font color='#FF0000'>" 
										+ this.getResources().getString(R.string.StopConsult)+ "</font></small>";							
						}
						// The column index is the time id minus 1, so time id 2 lands in column 1,
						// the second button.
						aSchedules[iTempDrID][Integer.valueOf(schedules[i].opdTimeId).intValue()-1] = tempSch;
					}
				}

			}
			
			Log.d("adapter1", "new adapter");
			NoonGridAdapter adapter1 = new NoonGridAdapter(this);
			Log.d("adapter1", "set adapter begin");
			listView.setAdapter(adapter1);
			Log.d("adapter1", "set adapter end");
			
		}
	}	
	
	/**
	 * Opens the call query detail for the grid cell at row position and column opdtime. Cells
	 * whose registerFlag is not exactly Y, blank cells included, do nothing. The zone is passed
	 * under the key Zone.
	 */
	private void openDetail(int position, int opdtime) {
		if (!aSchedules[position][opdtime].registerFlag.equals("Y")) {
			return;
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("Zone", zoneCode);
		bundle.putString("DivNo", divNo);
		bundle.putString("divCName", divCName);

		bundle.putString("doctorCName",aSchedules[position][opdtime].doctorCName);
		bundle.putString("doctorID",aSchedules[position][opdtime].doctorId);
		bundle.putString("OPDDate",aSchedules[position][opdtime].opdDate);
		bundle.putString("OPDTimeID",aSchedules[position][opdtime].opdTimeId);
		bundle.putString("roomCName",aSchedules[position][opdtime].roomCName);
		bundle.putString("roomCode",aSchedules[position][opdtime].roomCode);
		bundle.putString("roomID",aSchedules[position][opdtime].roomId);
		bundle.putString("memo",aSchedules[position][opdtime].memo);
		bundle.putString("subDoctorID",aSchedules[position][opdtime].subDoctorId);
		bundle.putString("isQuick", "N");
		Intent intent =  new Intent(this, M06_I12_CallQryDetail.class);		
		intent.putExtras(bundle);			
	  	startActivity(intent);
	}	

	/**
	 * Fetches today's schedule off the main thread while a modal progress dialog is shown. The
	 * Handler is created here on the calling thread, so handleMessage, which touches views, runs
	 * there once the worker sends its message. The worker writes schedules before that send.
	 */
	private void loadSchedules() {
		final PhoneRegService service = new PhoneRegService();
        progressDialog = ProgressDialog.show(this, "",getString(R.string.loading) , true);
		final Handler handler = new Handler() {  
            @Override  
            public void handleMessage(Message msg) {  
        		// A non-empty errorCode from the service takes precedence: the dialog closes, the
        		// translated error is shown and schedules is not examined.
        		if (!service.errorCode.equals(""))
            	{
                    progressDialog.dismiss();
            		messageView.showText(RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode, service.errorMessage));
            		return;
            	}     			
        		
                progressDialog.dismiss();
            	
                // An empty result gives the Err05 message. Otherwise the sort must come before
                // startScan so that grid rows and flat rows come out in room order.
                if (schedules.length==0)
                	messageView.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err05", ""));
                else {
                	Arrays.sort(schedules, new DrNameComparator());
	            	Log.d("adapter1", "getDrSch2 begin");

	            	startScan();						
	                Log.d("adapter1", "getDrSch2 end");
	                Log.d("adapter1", "getDrSch else");
                }	                
                Log.d("adapter1", "handle end");
            }  
        };  		
		
		new Thread() {
			
		    @Override
		    public void run() {				    	    	
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
				// The from and to dates are the same, so the query covers today only, in the same
				// string form that startScan compares against.
				String strFromDate = sdf.format(new Date()) + "T00:00:00+08:00";
				String strToDate = strFromDate;
					
				schedules = service.getAppScheduleByDiv(zoneCode, strFromDate, strToDate, divNo);
	
				handler.sendEmptyMessage(0);
			}
		}.start();
	}		  	
	
	/**
	 * Opens the register screen for flat row position. Rows whose copied registerFlag is not Y are
	 * ignored, which matches the black text DoctorRowAdapter gives them. The zone is passed under
	 * the key hospitalID.
	 */
	private void openRegister(int position) {
		if (!tSchedules[position].registerFlag.equals("Y")) {
			return;
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", zoneCode);
		bundle.putString("DivNo", divNo);
		bundle.putString("divCName", divCName);

		bundle.putString("doctorCName",tSchedules[position].doctorCName);
		bundle.putString("doctorID",tSchedules[position].doctorId);
		bundle.putString("OPDDate",tSchedules[position].opdDate);
		bundle.putString("OPDTimeID",tSchedules[position].opdTimeId);
		bundle.putString("roomCName",tSchedules[position].roomCName);
		bundle.putString("roomID",tSchedules[position].roomId);
		bundle.putString("memo",tSchedules[position].memo);
		bundle.putString("subDoctorID",tSchedules[position].subDoctorId);
		bundle.putString("isQuick", "N");
		Intent intent =  new Intent(this, M03_I16_Reg_Register.class);		
		intent.putExtras(bundle);			
	  	startActivity(intent);
	}		
	
	public final class NoonCellHolder {
    	TextView dateText;
    	Button  noon1Button;
    	Button  noon2Button;
       	Button  noon3Button;
    }	     
	/**
	 * Shows one row per room in strDrIDList, with the room code and three time-slot buttons taken
	 * from the same row of aSchedules.
	 */
	private class NoonGridAdapter extends BaseAdapter {
		
        private LayoutInflater mInflater;
 
        public NoonGridAdapter(Context context) {
        	Log.d("adapter1", "constructer");
            this.mInflater = LayoutInflater.from(context);        	
        }
 
        @Override
        public int getCount() {
        	Log.d("adapter1", "getCount");
            // The row count comes from strDrIDList, which matches the first dimension of
            // aSchedules because both derive from iCount.
            return strDrIDList.length;
        }
 
        @Override
        public Object getItem(int position) {
        	Log.d("adapter1", "getItem");
        	return null;
        }
 
        @Override
        public long getItemId(int position) {
        	Log.d("adapter1", "getItemId");
            return 0;
        }
 
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)  {
        	Log.d("adapter1", "getView");
        	final NoonCellHolder holder = new NoonCellHolder();  
            // A fresh view is inflated on every call and convertView is ignored, so the bottom-row
            // backgrounds set below never show up on other rows.
            final View myConvertView = mInflater.inflate(R.layout.m03_i14_reg_doctor_detail_listitem, null);
            
            holder.dateText = (TextView) myConvertView.findViewById(R.id.txt_m03i14_date);
            holder.noon1Button = (Button) myConvertView.findViewById(R.id.btn_m03i14_item_noon_1);
            holder.noon2Button = (Button) myConvertView.findViewById(R.id.btn_m03i14_item_noon_2);
            holder.noon3Button = (Button) myConvertView.findViewById(R.id.btn_m03i14_item_noon_3);
            
            myConvertView.setTag(holder);
            
            holder.dateText.setText( strDrIDList[position]);
            
            holder.noon1Button.setText(Html.fromHtml( aSchedules[position][0].displayHtml ));
            holder.noon2Button.setText(Html.fromHtml( aSchedules[position][1].displayHtml ));
            holder.noon3Button.setText(Html.fromHtml( aSchedules[position][2].displayHtml ));
            
            // Only the last row gets the bottom-edge backgrounds, which close the table outline.
            if ( position == (getCount()-1) ) {
	            holder.dateText.setBackgroundResource(R.drawable.schedule_table_buttom_row_left);
	            holder.noon1Button.setBackgroundResource(R.drawable.schedule_table_buttom_row_center);
	            holder.noon2Button.setBackgroundResource(R.drawable.schedule_table_buttom_row_center);
	            holder.noon3Button.setBackgroundResource(R.drawable.schedule_table_buttom_row_right);
            }
             
            // Each button passes its column (0, 1 or 2) and the row position to openDetail, which
            // decides whether the cell can be opened.
            holder.noon1Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					openDetail(position, 0);
				}
			});
            
            holder.noon2Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					openDetail(position, 1);
				}
			});
            
            holder.noon3Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					openDetail(position, 2);
				}
			});
            
            return myConvertView;
        }

 
	}		

	public final class DoctorRowHolder {
    	TextView noonName;
    	TextView roomId;
    	TextView doctorName;
       	TextView subDoctorName;
       	TextView fullText;
    }			
	/**
	 * Shows one row per element of tSchedules, reusing convertView and its DoctorRowHolder tag
	 * when one is supplied.
	 */
	private class DoctorRowAdapter extends BaseAdapter {
		
        private LayoutInflater mInflater;
 
        public DoctorRowAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }
 
        @Override
        public int getCount() {
        	Log.d("adapter3", "getCount");
            return tSchedules.length;
        }
 
        @Override
        public Object getItem(int position) {
        	Log.d("adapter3", "getItem");
        	return null;
        }
 
        @Override
        public long getItemId(int position) {
        	Log.d("adapter3", "getItemId");
            return 0;
        }
 
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)  {
        	Log.d("adapter3", "getView");
        	DoctorRowHolder holder;
        	if (convertView == null) {
        		convertView = mInflater.inflate(R.layout.m03_i14_reg_doctor_listitem_type2, null);
        		holder = new DoctorRowHolder();
        		holder.noonName = (TextView) convertView.findViewById(R.id.txt_m03i14_item2_noonName);
        		holder.roomId = (TextView) convertView.findViewById(R.id.txt_m03i14_item2_roomID);
        		holder.doctorName = (TextView) convertView.findViewById(R.id.txt_m03i14_item2_doctorname);        
            	holder.subDoctorName = (TextView) convertView.findViewById(R.id.txt_m03i14_item2_subdoctorname);
            	holder.fullText = (TextView) convertView.findViewById(R.id.txt_m03i14_item2_full);
            	convertView.setTag(holder);
        	} else {
            	holder = (DoctorRowHolder) convertView.getTag();
        	}
             
        	// optTimeIDs and optTimeNames are parallel arrays. The label is the name at the index
        	// whose id equals the slot's time id, an unmatched id leaves the label blank, and if
        	// several ids matched, the last one would win.
        	String[] array = getResources().getStringArray(R.array.optTimeIDs); 
            String[] timeNames = getResources().getStringArray(R.array.optTimeNames);
            String strTime = "";
            for (int i=0;i<array.length;i++) {
            	if (tSchedules[position].opdTimeId.equals(array[i])) {
            		strTime = timeNames[i];
            	}
            }
            holder.noonName.setText(strTime );
            holder.roomId.setText(tSchedules[position].roomId );        	        
            
            holder.doctorName.setText(  tSchedules[position].doctorCName + " " + M06_I12_CallQryList.this.getResources().getString(R.string.doctor) );        	        
            holder.subDoctorName.setText("" );
            // The full notice appears only when fullFlag is exactly Y.
            holder.fullText.setText(tSchedules[position].fullFlag.equals("Y")?M06_I12_CallQryList.this.getResources().getString(R.string.register_is_full):"");

            // Blue marks the rows openRegister acts on, and all other rows are black. Both
            // branches set the colour, so a reused row never keeps an old colour.
            if (tSchedules[position].registerFlag.equals("Y")) {
            	holder.doctorName.setTextColor(getResources().getColor( R.color.colorBlue ));     
            	holder.subDoctorName.setTextColor(getResources().getColor( R.color.colorBlue ));
            } else {
            	holder.doctorName.setTextColor(getResources().getColor( R.color.colorBlack ));     
            	holder.subDoctorName.setTextColor(getResources().getColor( R.color.colorBlack ));
            }

            return convertView;
        }

 
	}		
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m06_i12_reg_doctor_list);	
        
        messageView = new DialogHelper( activityContext );
    	
		// The intent extras must carry Zone, DivNo and divCName, which feed the title, the service
		// query and every Bundle passed on.
		Bundle bundle = this.getIntent().getExtras();	
		zoneCode = bundle.getString("Zone");
		divNo = bundle.getString("DivNo");
		divCName = bundle.getString("divCName");

		new TitleBar(this).setTitle(divCName);
    	listView = (ListView) findViewById( R.id.lst_m06_i12_doctor_list );

    	lv_titleLayout = (LinearLayout) findViewById( R.id.lv_m06i12_listTitle );

    	// Loading starts last, after listView and lv_titleLayout are found, because the handler's
    	// call to startScan uses both.
    	loadSchedules();
    	
    	Log.d("adapter1", "getDrSch end");
    }

}
