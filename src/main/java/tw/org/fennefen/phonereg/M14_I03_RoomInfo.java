/*
 * Shows today's date with the room and hospital passed in, lets the user pick a noon type and type
 * a doctor name, then fetches that room's patient list on a background thread and opens
 * M14_I04_RoomInfoDetail with the list rendered as an HTML table. onCreate reads the intent extras
 * and sets the fields that startScan later forwards. The worker thread in startScan writes
 * roomList and htmlCode and then posts an empty message. The Handler reads those fields only after
 * that message arrives, so they hold the current search's results only inside handleMessage. The
 * date label and weekday are fixed once, in onCreate.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import tw.org.fennefen.phonereg.model.ThreeFieldRecordA;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M14_I03_RoomInfo extends ActivityParent implements View.OnClickListener
{
	/**
	 * Copied from the launching intent in onCreate and forwarded unchanged to the detail screen.
	 */
	private String hospitalId;
	private String hospitalName;
	private String roomNo;
	private String patientName;
	private String dateName;
	private String noonTypeName;
	/**
	 * Built by the worker thread: empty when there are no records, otherwise a full html table
	 * with one header row and one row per record.
	 */
	private String htmlCode;
	
	private TextView hospitalNameView, roomNameView, dateNameView;
	private EditText doctorNameInput;
	private Button backButton, searchButton;
	private Spinner noonTypeSpinner;
	private ProgressDialog progressDialog;

	private DialogHelper dialogHelper;

	/**
	 * Result of the service call; its length decides whether the handler shows the no-data message
	 * or opens the detail screen.
	 */
	private ThreeFieldRecordA[] roomList;
	private ArrayList<HashMap<String, String>> roomData;

	private void startScan()
	{
		// Read from the same array that fills the spinner, so the selected position maps to its
		// label; the label is used only for the DateName extra.
		noonTypeName = getResources().getStringArray(R.array.noonTypes)[noonTypeSpinner.getSelectedItemPosition()];
		
		final PhoneRegService service = new PhoneRegService();
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);

		// Created on the UI thread from onClick, so handleMessage runs there and may touch views
		// and start activities after the worker finishes.
		final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 判斷是否有錯誤訊息
				if (!service.errorCode.equals("") && !service.errorCode.equals("Err05"))
				{
					// Any error code other than empty or Err05 stops here with the translated
					// message; Err05 falls through to the empty-list check below.
					progressDialog.dismiss();
					dialogHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode,
							service.errorMessage));
					return;
				}
				else
				{
					progressDialog.dismiss();

					// An empty result shows the Err05 message instead of opening the detail
					// screen, so the detail screen is only opened with a non-empty table.
					if (roomList.length == 0)
					{
						// 沒有資料
						dialogHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err05",
								""));
					}
					else
					{
						Bundle bundle = new Bundle();
						bundle.putString("hospitalID", hospitalId);
						bundle.putString("hospitalName", hospitalName);
						bundle.putString("No", roomNo);
						bundle.putString("Name", patientName);
						// Joins the date label from onCreate and the noon label with one space.
						bundle.putString("DateName", String.format("%s %s", dateName, noonTypeName));
						bundle.putString("HtmlCode", htmlCode);
						
						Intent I12 = new Intent(M14_I03_RoomInfo.this, M14_I04_RoomInfoDetail.class);
						I12.putExtras(bundle);
						startActivity(I12);
					}
				}
				progressDialog.dismiss();
			}
		};

		new Thread()
		{
			@Override
			public void run()
			{
				// 取得現在時間
				Calendar cal = Calendar.getInstance();
				
				// Today at midnight with a fixed +08:00 offset; Calendar months start at 0, hence
				// the +1, and fields are not zero-padded, so the fifth of March gives
				// year-3-5T00:00:00+08:00.
				String queryDate = String.format("%s-%s-%sT00:00:00+08:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
				// The spinner position itself, not its label, is sent as the noon type, so
				// position 1 sends "1".
				String queryNoonType = Integer.toString(noonTypeSpinner.getSelectedItemPosition());
				String queryDoctaName = doctorNameInput.getText().toString();
				
				roomList = service.getPatientList(hospitalId, queryDate, queryNoonType, roomNo, queryDoctaName);
				
				roomData = new ArrayList<HashMap<String, String>>();
				// Reset before the loop so rows from an earlier search are not carried into this
				// table.
				htmlCode = "";
				for (int i = 0; i < roomList.length; i++)
				{
					// Row i = 0 keeps this shade and i = 1 turns white, alternating down the
					// table.
					String bgColor = "#d6e0e5";
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("RoomID", roomList[i].first);
					map.put("UserName", roomList[i].second);
					map.put("StatusName", roomList[i].third);
					
					roomData.add(map);
					
					// 單雙列交替底色
					if((i+1) % 2 == 0) bgColor = "#ffffff";
					
					// Each pass appends one row to the accumulated string; values go through
					// htmlText so markup characters in a name are escaped instead of breaking the
					// table.
					htmlCode = String.format(
							"%s<tr style=\"background-color:%s\"><td style=\"width: 60; height:60;\" align=\"center\"; valign=\"middle\";><font color=\"#000000\">%s</font></td><td style=\"width: 130; height:60;\" align=\"center\"; valign=\"middle\";><font color=\"#000000\">%s</font></td><td style=\"width: 130; height:60;\" align=\"center\"; valign=\"middle\";><font color=\"#000000\">%s</font></td></tr>",
							htmlCode,
							bgColor,
							htmlText(roomList[i].first),
							htmlText(roomList[i].second),
							htmlText(roomList[i].third));
					
					// 最後一筆時加上表頭並包成完整的表格
					if (i == roomList.length - 1)
					{
						// Only on the last record are the header row and table tags wrapped around
						// the accumulated rows, so with zero records htmlCode stays empty.
						htmlCode = String.format(
								"<html><table border=1 style=\"border-collapse: collapse;\"><tr style=\"background-color:#FFFFFF\"><td style=\"width: 60; height:60;\" align=\"center\"; valign=\"middle\";><font color=\"#000000\">%s</font></td><td style=\"width: 130; height:60;\" align=\"center\"; valign=\"middle\";><font color=\"#000000\">%s</font></td><td style=\"width: 130; height:60;\" align=\"center\"; valign=\"middle\";><font color=\"#000000\">%s</font></td></tr>%s</table></html>", "診號", "姓名", "狀態", htmlCode);
					}
				}
				
				Log.d("JavaScript HtmlCode", htmlCode);
				
				// The message carries no data; the handler reads the shared fields directly.
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * Null becomes the literal text null rather than throwing; other values are HTML-escaped, so
	 * a<b becomes a&lt;b.
	 */
	private static String htmlText(String value) {
		return value == null ? "null" : TextUtils.htmlEncode(value);
	}
	
	/**
	 * Maps Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, to the Chinese weekday
	 * character; any other value gives an empty string.
	 */
	private String getWeekdayChinese(int i) {
		String temp = "";
		
		switch (i) {
		case 1:
			temp = "日";
			break;
		case 2:
			temp = "一";
			break;
		case 3:
			temp = "二";
			break;
		case 4:
			temp = "三";
			break;
		case 5:
			temp = "四";
			break;
		case 6:
			temp = "五";
			break;
		case 7:
			temp = "六";
			break;
		}
		
		return temp;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_m14i03_back:
			finish();
			break;
		case R.id.btn_m14i03_search:
			startScan();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m14_i03_room_info);
		
		// Expects the launching intent to carry extras with these four keys.
		Bundle bundle = getIntent().getExtras();
		hospitalId = bundle.getString("hospitalID");
		hospitalName = bundle.getString("hospitalName");
		roomNo = bundle.getString("No");
		patientName = bundle.getString("Name");
		
		Calendar cal = Calendar.getInstance();
		
		String chineseWeekDay = getWeekdayChinese(cal.get(Calendar.DAY_OF_WEEK));
		// Produces year/month/day (weekday) without zero padding, for example year/3/5 (二).
		dateName = String.format("%s/%s/%s (%s)", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), chineseWeekDay);
		cal.add(Calendar.MONTH, 1);		
		
		hospitalNameView = (TextView) findViewById(R.id.txt_m14i03_hosp_name);
		roomNameView = (TextView) findViewById(R.id.txt_m14i03_room_name);
		dateNameView = (TextView) findViewById(R.id.txt_m14i03_date_name);
		doctorNameInput = (EditText) findViewById(R.id.edt_m14i03_doctor_name);
		
		backButton = (Button) findViewById(R.id.btn_m14i03_back);
		backButton.setOnClickListener(this);
		
		searchButton = (Button) findViewById(R.id.btn_m14i03_search);
		searchButton.setOnClickListener(this);
		
		noonTypeSpinner = (Spinner) findViewById(R.id.cmb_m14i03_noonType);
		
		hospitalNameView.setText(hospitalName);
		roomNameView.setText(patientName);
		dateNameView.setText(dateName);
		
		// 設定下拉式選單的內容
		String[] noonTypeList = getResources().getStringArray(R.array.noonTypes);
		ArrayAdapter<String> noonTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_style, noonTypeList);
		noonTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		noonTypeSpinner.setPrompt(getString(R.string.noonType));
		noonTypeSpinner.setAdapter(noonTypeAdapter);
		// Defaults to the second entry; that position is also the noon-type code sent in
		// startScan.
		noonTypeSpinner.setSelection(1);
		dialogHelper = new DialogHelper(activityContext);
	}

}
