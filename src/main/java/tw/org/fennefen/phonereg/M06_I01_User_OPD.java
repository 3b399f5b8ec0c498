/*
 * Displays the list of records that PhoneRegService.getEmptyRoomList returns for the hospital, ID
 * number, birthday and password passed in the intent extras. onCreate reads the extras, wires the
 * back, update and notices buttons, and starts loadOpdList. loadOpdList fetches the rows and
 * builds the adapter on a worker thread, then messages a Handler that dismisses the progress
 * dialog and either shows a translated error or binds the list, count and query time. The fields
 * opdItems, itemList, adapter and notice are written by the worker and read by the handler or by
 * the notices button.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import tw.org.fennefen.phonereg.model.ExtendedRecord;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

public class M06_I01_User_OPD extends ActivityParent implements View.OnClickListener {
	private String hospital;
	private String birthday;
	private String password;
	private String idNumber;

	private ProgressDialog progressDialog;

	/**
	 * Raw rows from the last fetch; the handler uses its length for the total-count line.
	 */
	private ExtendedRecord[] opdItems;
	private ArrayList<HashMap<String, String>> itemList;
	private SimpleAdapter adapter;
	private Button backButton;
	private Button updateButton;
	private Button noticesButton;
	/**
	 * Text passed to the notices screen; it is only assigned after a successful load, so it is
	 * null until then.
	 */
	private String notice;

	private DialogHelper messageDisplayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m06_i01_user_odp);
		messageDisplayer = new DialogHelper(activityContext);

		Bundle data = getIntent().getExtras();
		hospital = data.getString("hospital");
		birthday = data.getString("BIRTHDAY");
		password = data.getString("PASSWORD");
		idNumber = data.getString("IDNUMBER");
		String userName = data.getString("NAME_DISPLAY");
		((TextView) findViewById(R.id.txt_m06i01_title)).setText(userName);

				backButton = (Button) findViewById(R.id.btn_m06i01_back);
				updateButton = (Button) findViewById(R.id.btn_m06i01_update);
				noticesButton = (Button) findViewById(R.id.btn_m06i01_notices);

				backButton.setOnClickListener(this);
				updateButton.setOnClickListener(this);
				noticesButton.setOnClickListener(this);

				// Loads on entry; the update button runs the same load again.
				loadOpdList();
	}

	/**
	 * Opens M00_I03_Notices with the current notice under the "Message" key.
	 */
	private void startScan() {
		Bundle bundle = new Bundle();
		Intent mainIntent = new Intent(M06_I01_User_OPD.this, M00_I03_Notices.class);
		bundle.putString("Message", notice);
		mainIntent.putExtras(bundle);
		M06_I01_User_OPD.this.startActivity(mainIntent);
	}

	private void loadOpdList() {
		final PhoneRegService imp = new PhoneRegService();
		progressDialog = ProgressDialog.show(M06_I01_User_OPD.this, "", M06_I01_User_OPD.this.getString(R.string.loading), true);

		// Created while loadOpdList runs on the main thread (from onCreate or onClick), so
		// handleMessage runs there and may touch views.
		final Handler actionDone = new Handler() {
			public void handleMessage(Message msg) {
				// An empty errorCode means the fetch succeeded; any other code goes through
				// RegUtils.translateErrorMessage and the list is left as it was.
				if (!imp.errorCode.equals("")) {
					progressDialog.dismiss();
					messageDisplayer.showText(RegUtils.translateErrorMessage(getApplicationContext(), imp.errorCode, imp.errorMessage));
				} else {
					progressDialog.dismiss();
					TextView txt = (TextView)findViewById(R.id.txt_m06i01_TotalCount);
					txt.setText("\ufffdz\ufffd@\ufffd\ufffd " + Integer.toString(opdItems.length) + " \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdO\ufffd\ufffd\udb53\udd64\ufffd\u0776E");
					TextView txtQry = (TextView)findViewById(R.id.txt_m06i01_qrytime);
					Date now = new Date();
					// "kk" is the 1–24 hour field, so a query just after midnight shows as 24:05
					// rather than 00:05.
					SimpleDateFormat sformDF = new SimpleDateFormat("yyyy/MM/dd kk:mm");
					txtQry.setText(sformDF.format(now));

					ListView opdList = (ListView)findViewById(R.id.lst_m06i01_user_odp);
					opdList.setAdapter(adapter);
					notice = imp.lastText;
				}
			}
		};

		Thread loadList = new Thread() {
			public void run() {
				opdItems = imp.getEmptyRoomList(hospital, idNumber, birthday, password);
				itemList = new ArrayList<HashMap<String, String>>();
				// Each record becomes one map whose keys match the "from" array of the adapter
				// below.
				for (int i = 0; i < opdItems.length; i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("DeptNameCHT", opdItems[i].note);
					map.put("NoonType", opdItems[i].sixth);					
					map.put("location", opdItems[i].seventh);
					map.put("Doctor", opdItems[i].fifth);
					map.put("PatDigNo", opdItems[i].eighth);
					// A blank or whitespace-only fourth field is replaced by fixed text; otherwise
					// the value is kept untrimmed, so " 12 " stays " 12 ".
					map.put("CurrentSeq", ("" + opdItems[i].fourth.toString().trim()).equals("") ? ("\ufffd|\ufffd\ufffd\ufffd\u0776E") : (opdItems[i].fourth));
					map.put("WairCnt", opdItems[i].ninth);
					itemList.add(map);
				}

				// The key and view-ID arrays pair up by position, e.g. "PatDigNo" fills
				// txt_m06i01_your_odp and "WairCnt" fills txt_m06i01_not_view.
				adapter = new SimpleAdapter(M06_I01_User_OPD.this,  // 目前 activity
											itemList,               // 呈現資料
											R.layout.m06_i01_user_odp_item, // 指定自訂的列表項目 ui
											// 列表項目面板上各元件的名稱
											new String[] { "NoonType", "DeptNameCHT", "location", "Doctor", "PatDigNo", "CurrentSeq", "WairCnt" }, 
											// 在列表項目面板上各元件的 ID
											new int[] { R.id.txt_m06i01_noon_type, R.id.txt_m06i01_dept_name, R.id.txt_m06i01_location, R.id.txt_m06i01_doctor, R.id.txt_m06i01_your_odp, R.id.txt_m06i01_opd_now, R.id.txt_m06i01_not_view });

				// The message number is not read; the handler only checks imp.errorCode.
				actionDone.sendEmptyMessage(0);
			}
		};
		loadList.start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_m06i01_back:
				this.finish();
				break;
			case R.id.btn_m06i01_update:
				loadOpdList();
				break;
			case R.id.btn_m06i01_notices:
				startScan();
				break;
		}
	}

}
