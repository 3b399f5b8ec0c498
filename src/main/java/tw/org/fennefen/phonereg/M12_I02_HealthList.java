/*
 * Shows a list of health-education topics and opens the chosen topic's detail screen. onCreate
 * reads the extras and calls loadHealthList, which fetches on a worker thread and reports to
 * handler with a message code: 1 for a failed root query, 2 once healthItems is filled, and 99
 * when no usable ID exists. handler runs on the main thread, turns healthItems into the healthList
 * maps behind the ListView, and dismisses the progress dialog. A tap reads healthList at the
 * tapped position, so the list and the adapter must stay built from the same healthList.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import tw.org.fennefen.phonereg.model.RecordFiveA;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M12_I02_HealthList extends Activity {
	private String title;
	private String healthId;
	private ArrayList<HashMap<String, String>> healthList;
	private RecordFiveA[] healthItems;
	private ListView listView;
	private SimpleAdapter adapter;
	/**
	 * Replaced in onCreate by the QueryType extra. Bundle.getInt gives 0 when that extra is
	 * absent, which takes the passed-ID path, since only 3 means look up the root.
	 */
	private int queryType = 3;
	private ProgressDialog progressDialog;
	PhoneRegService dataSource = new PhoneRegService();
	private RecordFiveA[] queryResults;
	private DialogHelper errorDisplay;
	/**
	 * 載入衛教資訊的健康列表主清單
	 */
	private void loadHealthList() {
		dataSource = new PhoneRegService();
		// 顯示進度訊息
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.loading), true);
		// Service calls run off the main thread, and every outcome reaches the UI only through
		// handler messages.
		new Thread() {
			public void run() {
				if (queryType != 3) {
					// 使用傳入的 ID 編號
					loadHealthItems(healthId);
				} else {
					queryResults = dataSource.getHealthRoot();
					if ((dataSource.errorCode != null && !dataSource.errorCode.equals("")) ||
							queryResults == null || queryResults.length == 0) {
						handler.sendEmptyMessage(1);
					} else {
						// 找出院方醫療資訊的節點
						for (int i = 0; i < queryResults.length; i++) {
							if (queryResults[i].third.equals(
									getString(R.string.QueryComparison_HospitalMedInfo))) {
								healthId = queryResults[i].first;
								loadHealthItems(healthId);
								break;
							} else if (i == queryResults.length - 1) {
								handler.sendEmptyMessage(99);
								return;
							}
						}						
					}
				}
			}
		}.start();
	}

	/**
	 * Runs on the worker thread. A null or empty id skips the query and sends 99; otherwise the
	 * fetched items go to handler as message 2.
	 */
	private void loadHealthItems(String id) {
		if (id != null && !id.equals("")){
			healthItems = dataSource.getHealthList(id);
			handler.sendEmptyMessage(2);
		} else {
			handler.sendEmptyMessage(99);
		}
	}

	private void openHealthDetail(String id, String title) {
		Bundle bundle = new Bundle();
		bundle.putString("HealthDir", id);
		bundle.putString("title", title);
		Intent intent = new Intent(M12_I02_HealthList.this,
				M12_I03_HealthDetail.class);
		intent.putExtras(bundle);
		startActivity(intent);		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceStat) {
		super.onCreate(savedInstanceStat);
		setContentView(R.layout.m12_i01_healthroot);
		errorDisplay = new DialogHelper(this);
		
		Bundle bundle = getIntent().getExtras();
		healthId = bundle.getString("HealthID");
		queryType = bundle.getInt("QueryType");
		title = bundle.getString("title");
		
		listView = (ListView) findViewById(R.id.lst_m12i01_healthlist);
		
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(title);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, 
						View view, int position, long id) {
				// 點選列表清單裏的某項目後進入列表裏次一層的內容
				// 取得該筆資料裏的 HealthDir 欄位
				openHealthDetail(healthList.get(position).get("HealthDir"), 
						healthList.get(position).get("HealthName"));
			}
		});
		loadHealthList();
	}
	
	// ----------------- 資料處理器 broad caster ---------------------
	final Handler handler = new Handler() {
		// A non-empty service errorCode wins over the message code. It shows the translated
		// service error and returns early, so the dialog must be dismissed here because the
		// dismissal at the bottom is skipped.
		public void handleMessage(Message msg) {
			// 發生錯誤時
			if (dataSource.errorCode != null &&
					!dataSource.errorCode.equals("")) {
				errorDisplay.showText(RegUtils.translateErrorMessage(getApplicationContext(),
						dataSource.errorCode, dataSource.errorMessage));
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				return;
			}
			switch (msg.what) {
			case 1:					// 根目錄資料取得失敗
				if (queryResults == null || queryResults.length == 0) {
					errorDisplay.showText(RegUtils.translateErrorMessage(getApplicationContext(), 
							"Err02", ""));
				}
				break;
			case 2:		// 顯示衛教資訊清單
				if (healthItems == null || healthItems.length == 0) {
					errorDisplay.showText(RegUtils.translateErrorMessage(getApplicationContext(),
							"Err02", ""));
				} else {
					healthList = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < healthItems.length; i++) {
						// Each row keeps all five record fields by name, but only HealthName is
						// displayed, and HealthDir and HealthName are read on click.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("HealthID", healthItems[i].first);
						map.put("HealthPreID", healthItems[i].second);
						map.put("HealthName", healthItems[i].third);
						map.put("HealthDir", healthItems[i].fourth);
						map.put("HealthSort", healthItems[i].fifth);
						healthList.add(map);
					}
					// Ordered by MapKeyComparator on the HealthDir key, then the whole order is
					// flipped.
					Collections.sort(healthList, new MapKeyComparator("HealthDir"));
					Collections.reverse(healthList);		// 反轉內容的排列
					adapter = new SimpleAdapter(M12_I02_HealthList.this, healthList, 
										R.layout.item_expandable_list_group,
										new String[] {"HealthName"}, 
										new int[] { R.id.groupto });
					if (healthList != null) {
							listView.setAdapter(adapter);
							listView.setTextFilterEnabled(true);
					}
				}
				break;
			case 99:	// 查無對應資料
				errorDisplay.showText(RegUtils.translateErrorMessage(getApplicationContext(),
						"Err02", ""));
				break;
			default:
				errorDisplay.showText(RegUtils.translateErrorMessage(getApplicationContext(),
						"Err02", ""));
			}
			// 結束 progress dialog
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};

}
