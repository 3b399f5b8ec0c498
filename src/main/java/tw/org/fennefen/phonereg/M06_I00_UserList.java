/*
 * Lists the distinct users who have registrations at one hospital, read from the local REG_RECORD
 * table, and opens a per-user screen when a row is tapped. onCreate takes the hospital code and
 * name from the intent extras, opens the database and fills the list. The same code and name are
 * forwarded to the user screen, the department list and the hospital screen. Each row is a map
 * whose NAME_DISPLAY entry is the text the list shows.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 本機使用者列表
 */

public class M06_I00_UserList extends Activity implements OnClickListener {

	private Button backButton;
	private Button selectDeptButton;

	
	/**
	 * Both come from the starting intent and are passed on unchanged to every screen this one
	 * opens.
	 */
	private String hospitalCode, hospitalName;
	
	private SQLiteDatabase database;
	private SimpleAdapter adapter;
	/**
	 * One map per distinct user, keyed BIRTHDAY, IDNUMBER, PASSWORD, USERNAME and NAME_DISPLAY.
	 */
	private ArrayList<HashMap<String, String>> users;	 
	// 用於顯示用的 ListView
	private ListView userList;

	private void openDeptList() {
		Bundle extras = new Bundle();
		extras.putString("hospital", hospitalCode);
		extras.putString("hospitalName", hospitalName);
		Intent intent = new Intent(M06_I00_UserList.this, M06_I09_CallDeptList.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/** 當某使用者被按下時，開啟該使用者的頁面 */
	private void openUserDetail(int index) {
		// index is the position in the shown (possibly filtered) list, so the row comes from the
		// adapter.
		HashMap<String, String> who = (HashMap<String, String>) adapter.getItem(index);
		// The map's IDNUMBER entry holds the IDNAMBER column, as read in loadUsers.
		Bundle extras = new Bundle();
		extras.putString("hospital", hospitalCode);
		extras.putString("hospitalName", hospitalName);
		extras.putString("USERNAME", who.get("USERNAME"));
		extras.putString("BIRTHDAY", who.get("BIRTHDAY"));
		extras.putString("PASSWORD", who.get("PASSWORD"));
		extras.putString("IDNUMBER", who.get("IDNUMBER"));
		extras.putString("NAME_DISPLAY", who.get("NAME_DISPLAY"));

		Intent intent = new Intent(M06_I00_UserList.this, M06_I01_User_OPD.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/** 回到所屬院區頁面。 */
	private void returnToHospital() {
		Bundle extras = new Bundle();
		extras.putString("hospital", hospitalCode);
		extras.putString("hospitalName", hospitalName);
		Intent intent = new Intent(this, M01_I03_Hospital_Main.class);
		intent.putExtras(extras);
		startActivity(intent);
	}

	private void loadUsers() {
		// 撈取使用者清單
		String query = "SELECT DISTINCT USERNAME,IDNAMBER,BIRTHDAY,PASSWORD " + "FROM REG_RECORD "
				+ "WHERE HOSPITAL=? ";
		// DISTINCT applies to all four selected columns, so a user with many registrations appears
		// once. The same ID with a different name or password appears as a separate row.
		Cursor pointer = database.rawQuery(query, new String[] { String.valueOf(hospitalCode) });
		users = new ArrayList<HashMap<String, String>>();
		if(pointer.moveToFirst()){
			for(int i = 0; i<pointer.getCount(); ++i){
				HashMap<String, String> who = new HashMap<String, String>();
				who.put("BIRTHDAY", pointer.getString(pointer.getColumnIndex("BIRTHDAY")));
				who.put("IDNUMBER", pointer.getString(pointer.getColumnIndex("IDNAMBER")));
				who.put("PASSWORD", pointer.getString(pointer.getColumnIndex("PASSWORD")));
				who.put("USERNAME", pointer.getString(pointer.getColumnIndex("USERNAME")));
				// A blank name, or a name equal to the FirstTimeReg text, is shown as that text
				// plus the first five characters of the ID number and an ellipsis. For example, an
				// ID starting abcde shows the FirstTimeReg text, then abcde.... Any other name is
				// shown as it is.
				if(pointer.getString(pointer.getColumnIndex("USERNAME")).toString().equals("")
					||pointer.getString(pointer.getColumnIndex("USERNAME")).toString().equals(getResources().getString(R.string.FirstTimeReg))){
					who.put("NAME_DISPLAY", getResources().getString(R.string.FirstTimeReg)+pointer.getString(pointer.getColumnIndex("IDNAMBER")).substring(0,5)+"...");
				}
				else{
					who.put("NAME_DISPLAY",pointer.getString(pointer.getColumnIndex("USERNAME")));
				}
				users.add(who);
				pointer.moveToNext();
			}
		}
		pointer.close();

		// 以使用者清單建立 adapter
		String[] from = { "NAME_DISPLAY" };
		int[] to = { R.id.txtListItem };
		// Only NAME_DISPLAY is bound, to the txtListItem view of each row.
		adapter = new SimpleAdapter(this, users, R.layout.list_items, from, to);
		userList.setAdapter(adapter);
		// Typed text filters the rows through the adapter's filter.
		userList.setTextFilterEnabled(true);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_m06i00_back: {
			returnToHospital();
			break;
		}
		case R.id.btn_m06i00_user_select_dept: {
			openDeptList();
			break;
		}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m06_i00_user);

		Bundle extras = getIntent().getExtras();
		// getExtras must not be null, and the screen expects the hospital and hospitalName keys.
		hospitalCode = extras.getString("hospital");
		hospitalName = extras.getString("hospitalName");
		userList = (ListView) findViewById(R.id.lst_m06i00_user);

		userList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				openUserDetail(arg2);
			}
		});

		database = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.fennefen.phonereg/database/Hospital_User.db", null);
		backButton = (Button) findViewById(R.id.btn_m06i00_back);
		selectDeptButton = (Button) findViewById(R.id.btn_m06i00_user_select_dept);
		backButton.setOnClickListener(this);
		selectDeptButton.setOnClickListener(this);
		loadUsers();
	}

	@Override
	protected void onDestroy() {
		// Closes the handle opened in onCreate.
		database.close();
		super.onDestroy();
	}
}
