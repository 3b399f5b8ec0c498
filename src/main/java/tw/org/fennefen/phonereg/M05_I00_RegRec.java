/*
 * Lists the registration records kept in the local REG_RECORD table and lets the user open one or
 * remove records. onCreate opens the database and purges rows that lack a registration code. It
 * then loads every row into the records array, which RecordAdapter reads by position. The manager
 * button enters delete mode, where tapping a row or the delete-all button only moves entries from
 * records into markedRecords and rebuilds the list. The SQL deletes run only when the save button
 * calls exitDeleteMode. Outside delete mode, tapping a row opens the detail screen, and the list
 * reloads from the database when that screen returns.
 */
package tw.org.fennefen.phonereg;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import tw.org.fennefen.phonereg.model.RegRecord;
import tw.org.fennefen.phonereg.util.view.ActionButton;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

/**
 * Local Registration Records
 * 
 */

public class M05_I00_RegRec extends ActivityParent implements OnClickListener {

	
	private Context context;
	private ListView listView;
	private Button deleteAllButton;

	/**
	 * Opened in onCreate and closed in onDestroy; every query and delete in this class goes
	 * through it.
	 */
	private SQLiteDatabase database;
	// 號碼牌查詢所得結果陣列
	private RegRecord[] records, tempRecords, markedRecords;
	// 標記「可刪除」模式，刪除鈕方可見
	private boolean deleteMode = false;
	private TitleBar toolbar;
	private ActionButton managerButton, saveButton;
	/**
	 * A new helper is created each time a confirmation dialog is shown.
	 */
	private DialogHelper confirmDialog;

	// 清除沒有掛號代碼的紀錄
	private void startScan() {
		// The condition covers both SQL NULL and the empty string, so a row with no registration
		// code is removed either way.
		String del = "DELETE FROM REG_RECORD " + "WHERE REGCODE is null or REGCODE=''";
		try {
			database.execSQL(del);
		} catch (Exception e) {
			// A failed purge is only logged, and loading goes on with whatever rows remain.
			e.printStackTrace();
		}
	}

	private void loadRecords() {
		// Reset first so that an empty table leaves a zero-length array instead of the previous
		// records, and the adapter's getCount then returns 0.
		records = new RegRecord[0];

		// 從本機資料庫讀取Reg_Record
		String locQuery = "select * from REG_RECORD ";
		Cursor locPointer = database.rawQuery(locQuery, null);

		// 取得資料筆數
		if (locPointer.moveToFirst()) {
			// moveToFirst returned true, so there is at least one row; the array is sized to the
			// full row count and filled in cursor order.
			records = new RegRecord[locPointer.getCount()];
			for (int idx = 0; idx < locPointer.getCount(); ++idx) {
				RegRecord r = new RegRecord();
				r.hospital = locPointer.getString(locPointer.getColumnIndex("HOSPITAL"));  //院區
				r.deptCode = locPointer.getString(locPointer.getColumnIndex("DEPTCODE"));  //科別代碼
				r.date = locPointer.getString(locPointer.getColumnIndex("DATE"));  //看診日期
				r.deptName = locPointer.getString(locPointer.getColumnIndex("DEPTNAME"));  //科別名稱
				r.doctor = locPointer.getString(locPointer.getColumnIndex("DOCTOR"));  //醫師
				r.doctorId = locPointer.getString(locPointer.getColumnIndex("DOCTORID"));  //醫師ID
				// The column is named IDNAMBER, and the deletes below and the user list query it
				// under the same name.
				r.idNumber = locPointer.getString(locPointer.getColumnIndex("IDNAMBER"));  //身分證號
				r.opdTimeId = locPointer.getString(locPointer.getColumnIndex("OPDTIMEID"));  //OPDTimeID
				r.birthday = locPointer.getString(locPointer.getColumnIndex("BIRTHDAY"));  //生日
				String username = locPointer.getString(locPointer.getColumnIndex("USERNAME"));  //使用者姓名
				// A missing name, or the literal text null in any letter case such as NULL,
				// becomes an empty string, which getView checks before it appends the name.
				if ((username == null) || ("null").equals(username.toLowerCase())) // 有些號碼牌沒有使用者姓名，將之留空
					username = "";
				r.userName = username;
				r.idType = locPointer.getString(locPointer.getColumnIndex("IDTYPE"));   //證件種類
				r.patNumber = locPointer.getString(locPointer.getColumnIndex("PATNUMBER"));   //病歷號
				r.hospital = locPointer.getString(locPointer.getColumnIndex("HOSPITAL")); //院區
				
				r.regCode = locPointer.getString(locPointer.getColumnIndex("REGCODE"));   //挂號代碼
				r.roomId = locPointer.getString(locPointer.getColumnIndex("ROOMID"));   //診間ID
				r.roomCode = locPointer.getString(locPointer.getColumnIndex("ROOMCODE"));   //診間代碼
				r.regNumber = locPointer.getString(locPointer.getColumnIndex("REGNUMBER"));   //挂號號碼
				r.notice = locPointer.getString(locPointer.getColumnIndex("NOTICE"));   //看診須知
				records[idx] = r;
				// The loop ends on the row count, not on the value moveToNext returns.
				locPointer.moveToNext();
			}
		}
		// The cursor is closed before the adapter is built, so the list shows only what was copied
		// into the array.
		locPointer.close();

		// A new adapter is set instead of notifying the old one, so the list redraws from the
		// current records array and deleteMode flag.
		RecordAdapter adapter = new RecordAdapter(context);
		listView.setAdapter(adapter);
	}

	/**
	 * Reads the activity's records field directly, so the list always draws whichever array is
	 * current when it asks for rows.
	 */
	private class RecordAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public RecordAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return records.length;
		}

		/**
		 * Returns null and id 0 for every row; clicks are handled by position in onCreate, which
		 * indexes records directly.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RecordAdapter.ViewHolder holder = null;

			// A row view is inflated only when there is none to recycle, and a recycled view
			// carries its ViewHolder in its tag, so the child lookups run once per view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.m05_i00_reg_rec_item, null);
				holder = new ViewHolder();
				holder.deptText = (TextView) convertView.findViewById(R.id.txt_m05i00dept);
				holder.dateText = (TextView) convertView.findViewById(R.id.txt_m05i00_OPDDate);
				holder.doctorText = (TextView) convertView.findViewById(R.id.txt_m05i00_doctor);
				holder.deleteButton = (ImageView) convertView.findViewById(R.id.btn_m05i00_delete);
				holder.regButton = (ImageView) convertView.findViewById(R.id.btn_m05i00_reg);
				holder.nameText = (TextView) convertView.findViewById(R.id.txt_m05i00_name);
				convertView.setTag(holder);
			} else {
				holder = (RecordAdapter.ViewHolder) convertView.getTag();
			}

			// The first ten characters of the stored date are kept and the dashes removed, so a
			// yyyy-MM-dd prefix becomes yyyyMMdd before formatting. The date must be at least ten
			// characters long.
			holder.dateText.setText(RegUtils.formatDateWithWeekday(context, records[position].date.substring(0, 10).replace("-", ""), "yyyy/MM/dd", 99));

			holder.doctorText.setText(records[position].doctor);
			holder.deptText.setText(records[position].deptName);
			// xml的院區代碼比對records的院區代碼，帶入院區名稱
			String hosp = "";
			// hospital_id and hospital_name are parallel arrays, and the name at the index whose
			// id equals the record's code is used. With no match the label stays empty, and if ids
			// repeat the last match wins.
			String[] arru = getResources().getStringArray(R.array.hospital_id);
			String[] arrd = getResources().getStringArray(R.array.hospital_name);
			for (int i = 0; i < arru.length; i++) {
				if (records[position].hospital.toString().equals(arru[i])) {
					hosp = arrd[i];
				}
			}
			// 將使用者名稱顯示於院區名稱後方
			if (!records[position].userName.equals(""))
				hosp += ("(" + records[position].userName + ")");
			// For example, a user name X gives the label hospital name(X), and an empty name adds
			// nothing.
			holder.nameText.setText(hosp);

			// Both icons are set on every call; otherwise a recycled row would keep the icon from
			// the previous mode.
			if (deleteMode) {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.regButton.setVisibility(View.GONE);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
				holder.regButton.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
		
		/**
		 * Holds the looked-up child views of one row so a recycled row skips the findViewById
		 * calls.
		 */
		public final class ViewHolder {
			TextView deptText;
			TextView dateText;
			TextView doctorText;
			ImageView deleteButton;
			ImageView regButton;
			TextView nameText;
		}			
	}

	/**
	 * recordIndex is captured when the dialog opens, and confirming only marks the record. Nothing
	 * leaves the database until save.
	 */
	private void confirmRecordDelete(final int recordIndex) {
		confirmDialog = new DialogHelper(context);
		confirmDialog.showMessageWithButtons(R.string.RegRecDeleteMessage, new View.OnClickListener() {
			public void onClick(View v) {
				markRecordDeleted(recordIndex);
			}
		}, null);
	}

	/**
	 * Grows markedRecords by one and shrinks records by one. For example, with records [A,B,C] and
	 * recordIndex 1, B is appended to markedRecords and records becomes [A,C], with C shifted from
	 * index 2 to 1. tempRecords only holds the old array during each copy.
	 */
	private void markRecordDeleted(int recordIndex) {
		// 將此筆紀錄轉放到待刪除的 markedRecords 中
		tempRecords = markedRecords;
		markedRecords = new RegRecord[tempRecords.length + 1];
		for (int j = 0; j < tempRecords.length; ++j) {
			markedRecords[j] = tempRecords[j];
		}
		markedRecords[markedRecords.length - 1] = records[recordIndex];

		// 在 records 中移除此筆
		tempRecords = records;
		records = new RegRecord[records.length - 1];
		for (int i = 0; i < tempRecords.length; ++i) {
			if (i != recordIndex) {
				int newIndex = i;
				if (i > recordIndex) {
					newIndex = i - 1;
				}
				records[newIndex] = tempRecords[i];
			}
		}

		// Rebuilding the adapter makes the removed row disappear and shifts later positions down.
		RecordAdapter adapter = new RecordAdapter(context);
		listView.setAdapter(adapter);
	}

	/**
	 * 按下「儲存」後清除所有被標記待刪除的記錄，並解除「可刪除」模式
	 */
	private void exitDeleteMode() {
		// Marked records are deleted before the reload, so the reload no longer sees them.
		deleteMarkedRecords();
		deleteMode = false;
		// The save button is swapped back for the manager button.
		toolbar.setTitle2(R.string.LocalRegRec, managerButton);
		deleteAllButton.setVisibility(View.GONE);
		loadRecords();
	}

	/**
	 * 檢視本機掛號紀錄的細節內容
	 * 
	 * @param recordIndex 要檢視的紀錄在清單中的位置
	 */
	private void openRecordDetail(int recordIndex) {
		Bundle extras = new Bundle();
		// Some values are stored under two keys, such as deptCode under DivNo and OPDSECTION and
		// idNumber under IDNAMBER and IDNumber, so a reader of either key name gets the value.
		extras.putString("hospitalID", records[recordIndex].hospital);

		// 取得醫院名稱
		String hosp = "";
		String[] arru = getResources().getStringArray(R.array.hospital_id);
		String[] arrd = getResources().getStringArray(R.array.hospital_name);
		for (int i = 0; i < arru.length; i++) {
			if (records[recordIndex].hospital.toString().equals(arru[i])) {
				hosp = arrd[i];
			}
		}

		extras.putString("hospitalName", hosp);
		extras.putString("DivNo", records[recordIndex].deptCode);
		extras.putString("OPDSECTION", records[recordIndex].deptCode);
		extras.putString("divName", records[recordIndex].deptName);

		extras.putString("doctorCName", records[recordIndex].doctor);
		extras.putString("doctorID", records[recordIndex].doctorId);
		extras.putString("IDNAMBER", records[recordIndex].idNumber);
		extras.putString("IDNumber", records[recordIndex].idNumber);
		extras.putString("PASSWORD", records[recordIndex].password);
		extras.putString("BIRTHDAY", records[recordIndex].birthday);
		extras.putString("OPDDate", records[recordIndex].date);
		extras.putString("OPDTimeID", records[recordIndex].opdTimeId);

		extras.putString("roomCName", "");
		extras.putString("roomID", records[recordIndex].roomId);
		extras.putString("roomCode", records[recordIndex].roomCode);

		extras.putString("memo", records[recordIndex].notice);
		extras.putString("regNumber", records[recordIndex].regNumber);
		extras.putString("subDoctorID", "");
		// Every record opened from this list sends isQuick and canCancel as Y, and roomCName and
		// subDoctorID as empty strings.
		extras.putString("isQuick", "Y");
		extras.putString("IDType", records[recordIndex].idType);
		extras.putString("regCode", records[recordIndex].regCode);

		extras.putString("UserName", records[recordIndex].userName);
		extras.putString("canCancel", "Y");

		Intent intent = new Intent(context, M05_I02_RegRec_Detail.class);
		intent.putExtras(extras);
		// The request code 222 is not checked; any return reaches onActivityResult, which reloads
		// the list.
		startActivityForResult(intent, 222);
	}

	/**
	 * Each marked record is removed by matching hospital, department, date, doctor ID and ID
	 * number, so every row equal on all five goes. String.valueOf turns a null field into the text
	 * null, and that condition then matches only stored text null, not SQL NULL.
	 */
	private void deleteMarkedRecords() {
		// 執行刪除動作
		for (int i = 0; i < markedRecords.length; ++i) {
			String del = "DELETE FROM REG_RECORD " + "WHERE HOSPITAL=? "
					+ "AND DEPTCODE=? " + "AND DATE=? "
					+ "AND DOCTORID=? " + "AND IDNAMBER=? ";
			try {
				database.execSQL(del, new Object[] { String.valueOf(markedRecords[i].hospital),
						String.valueOf(markedRecords[i].deptCode), String.valueOf(markedRecords[i].date),
						String.valueOf(markedRecords[i].doctorId), String.valueOf(markedRecords[i].idNumber) });
			} catch (Exception e) {
				// A failed delete is logged, and the loop moves on to the next record.
				e.printStackTrace();
			}
		}

		// Cleared afterwards so a later save does not run these deletes again.
		markedRecords = new RegRecord[0];
	}

	/**
	 * 進入可刪除掛號資料的狀態，顯示刪除鈕
	 */
	private void enterDeleteMode() {
		// The flag is set before the reload so that the new adapter shows delete icons.
		deleteMode = true;
		toolbar.setTitle2(R.string.LocalRegRec, saveButton);
		deleteAllButton.setVisibility(View.VISIBLE);
		loadRecords();
	}

	private void confirmDeleteAll() {
		confirmDialog = new DialogHelper(context);
		confirmDialog.showMessageWithButtons(R.string.RegRecDeleteMessage, new View.OnClickListener() {
			public void onClick(View v) {
				markAllRecords();
			}
		}, null);
	}

	/**
	 * 標記所有本機挂號資料為可刪除
	 */
	private void markAllRecords() {
		// Appends all listed records after those already marked. For example, 2 marked and 3
		// listed give a 5-slot array, with listed record k at slot 2+k.
		tempRecords = markedRecords;
		markedRecords = new RegRecord[tempRecords.length + records.length];
		for (int j = 0; j < tempRecords.length; ++j) {
			markedRecords[j] = tempRecords[j];
		}
		for (int k = tempRecords.length; k < tempRecords.length + records.length; ++k) {
			markedRecords[k] = records[k - tempRecords.length];
		}

		// The list empties, but nothing is deleted until save.
		records = new RegRecord[0];

		RecordAdapter adapter = new RecordAdapter(context);
		listView.setAdapter(adapter);
	}

	/**
	 * 從詳細頁返回時重新載入清單
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		// loadRecords does not consult markedRecords, so this reload shows rows that were marked
		// but not yet saved.
		loadRecords();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m05_i00_reg_rec);

		context = this;

		// 設定 titlebar
		managerButton = new ActionButton(0, new OnClickListener() {
			public void onClick(View v) {
				enterDeleteMode();
			}
		}, R.drawable.manager_button_background);
		saveButton = new ActionButton(0, new OnClickListener() {
			public void onClick(View v) {
				exitDeleteMode();
			}
		}, R.drawable.save_button_background);
		toolbar = new TitleBar(this);
		toolbar.setTitle2(R.string.LocalRegRec, managerButton);

		// The user list screen opens the same database file.
		database = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.fennefen.phonereg/database/Hospital_User.db", null);
		// Both arrays must be non-null before any mark or delete runs, because those methods read
		// their length.
		markedRecords = new RegRecord[0];
		tempRecords = new RegRecord[0];

		deleteAllButton = (Button) findViewById(R.id.btn_m05i00_delete_all);
		deleteAllButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.lst_m05i00_reg_rec);

		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// The position maps straight onto records because the adapter lists that array in
				// order.
				if (deleteMode) {
					confirmRecordDelete(position);
				} else {
					openRecordDetail(position);
				}
			}
		});

		// The order matters: empty-code rows are purged before the first load. exitDeleteMode then
		// runs with nothing marked, sets normal mode, hides the delete-all button and loads again.
		startScan();
		loadRecords();
		exitDeleteMode();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_m05i00_delete_all:
			confirmDeleteAll();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the handle opened in onCreate.
		database.close();
		super.onDestroy();
	}
}
