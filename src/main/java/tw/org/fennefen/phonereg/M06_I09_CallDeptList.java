/*
 * Shows the departments of one zone as groups in an expandable list and loads each department's
 * sub-divisions only when its group is opened. startScan fetches the major divisions on a worker
 * thread and builds groupData with one empty child list per department. A Handler then binds the
 * adapter. A group click toggles the group and calls loadDivisions, which fetches that group's
 * sub-divisions, replaces its child list, rebuilds the adapter and re-expands the group.
 * departments, groupData, childData and divisionsByDept are indexed by the same group position, so
 * they must stay aligned. A child click opens M06_I12_CallQryList, and the select-user button
 * opens M06_I00_UserList.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.org.fennefen.phonereg.model.PhoneRecordA;
import tw.org.fennefen.phonereg.model.PhoneRecordB;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.GroupedListAdapter;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M06_I09_CallDeptList extends ActivityParent implements View.OnClickListener {

	private String zone;
	private String hospitalName;

	private ProgressDialog progressDialog;
	private PhoneRecordA[] departments;
	private PhoneRecordB[] divisions;
	/**
	 * Sub-divisions per department, filled one slot at a time by loadDivisions.
	 */
	private PhoneRecordB[][] divisionsByDept;
	private List<Map<String, String>> groupData;
	private List<List<Map<String, String>>> childData;
	private ExpandableListView deptList;
	private GroupedListAdapter adapter;

	private Button selectUserButton;
	private DialogHelper messageDisplayer;

	/**
	 * Last group reported by the expand listener; used to collapse it when another group opens.
	 */
	private int expandedGroup = 0;
	/**
	 * Group opened through a group click, or -1 when none is open.
	 */
	private int selectedGroup = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m06_i09_call_dept_list);
		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.queryCAllingStatus);

		Bundle data = getIntent().getExtras();
		zone = data.getString("hospital");
		hospitalName = data.getString("hospitalName");

		messageDisplayer = new DialogHelper(activityContext);

		selectUserButton = (Button) findViewById(R.id.btn_m06i09_Call_SelectUser);
		selectUserButton.setOnClickListener(this);

		deptList = (ExpandableListView) findViewById(R.id.lst_m06_i09_dept_list);

		deptList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				HashMap<String, String> divInfo = new HashMap<String, String>();
				Map<String, String> subDep = childData.get(groupPosition).get(childPosition);

				Bundle bundle = new Bundle();
				bundle.putString("Zone", zone);
				// divID and divCName come from the child map built in loadDivisions.
				bundle.putString("DivNo", subDep.get("divID"));
				bundle.putString("divCName", subDep.get("divCName"));
				Intent mainIntent = new Intent(M06_I09_CallDeptList.this, M06_I12_CallQryList.class);
				mainIntent.putExtras(bundle);
				M06_I09_CallDeptList.this.startActivity(mainIntent);
				// Returning false leaves the click unconsumed after the new screen has been
				// started.
				return false;
			}
		});

		deptList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
				// Trace: with nothing open, clicking 2 expands it and sets selectedGroup=2.
				// Clicking 2 again collapses it and resets selectedGroup to -1. Clicking 3 while 2
				// is open collapses 2 and expands 3.
				if (selectedGroup != -1) {
					if (selectedGroup == groupPosition) {
						deptList.collapseGroup(selectedGroup);
						selectedGroup = -1;
					} else {
						deptList.collapseGroup(selectedGroup);
						deptList.expandGroup(groupPosition);
						deptList.setSelectedGroup(groupPosition);
						selectedGroup = groupPosition;
					}
				} else {
					deptList.expandGroup(groupPosition);
					deptList.setSelectedGroup(groupPosition);
					selectedGroup = groupPosition;
				}
				// Only an expanded group loads; it returns at once when the group's children are
				// already loaded.
				if (selectedGroup == groupPosition) loadDivisions(groupPosition);
				// Consuming the click stops the list's own toggle from undoing the expand or
				// collapse above.
				return true;
			}
		});

		deptList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Keeps at most one group open: expanding 3 while expandedGroup is 0 collapses 0
				// first.
				if (groupPosition != expandedGroup) {
					deptList.collapseGroup(expandedGroup);
				}
				expandedGroup = groupPosition;
			}
		});

		startScan();

	}

	private void startScan() {
		final PhoneRegService imp = new PhoneRegService();
		progressDialog = ProgressDialog.show(M06_I09_CallDeptList.this, "", M06_I09_CallDeptList.this.getString(R.string.loading), true);

		final Handler actionDone = new Handler() {
			public void handleMessage(Message msg) {
				if (!imp.errorCode.equals("")) {
					progressDialog.dismiss();
					messageDisplayer.showText(RegUtils.translateErrorMessage(getApplicationContext(), imp.errorCode, imp.errorMessage));
				} else {
					deptList.setAdapter(adapter);
					progressDialog.dismiss();
					// A successful fetch with zero departments still shows the Err06 message.
					if (departments.length == 0) {
						messageDisplayer.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err06", ""));
					}
				}
			}
		};

		Thread loadList = new Thread() {
			public void run() {
				departments = imp.getMajorDivisions(zone, "");

				divisionsByDept = new PhoneRecordB[departments.length][];
				groupData = new ArrayList<Map<String, String>>();
				childData = new ArrayList<List<Map<String, String>>>();
				for (int i = 0; i < departments.length; i++) {
					// 設定組的名稱
					Map<String, String> curGroupMap = new HashMap<String, String>();
					curGroupMap.put("DeptNameCHT", departments[i].note);
					curGroupMap.put("DeptCode", departments[i].key);
					curGroupMap.put("DeptNameEN", departments[i].value);
					groupData.add(curGroupMap);

					List<Map<String, String>> children = new ArrayList<Map<String, String>>();
					childData.add(children);

					// Rebuilt on each pass; the one left after the loop covers every group,
					// labelled by DeptNameCHT, with children labelled by divCName.
					adapter = new GroupedListAdapter(M06_I09_CallDeptList.this, groupData, childData, "DeptNameCHT", "divCName");
				}
				actionDone.sendEmptyMessage(0);
			}
		};
		loadList.start();
	}

	private void loadDivisions(final int groupPosition) {
		List<Map<String, String>> children = childData.get(groupPosition);
		// A non-empty list means the divisions are already loaded. A department whose fetch
		// returned nothing stays empty and is fetched again on the next open.
		if (!children.isEmpty()) {
			return;
		}

		final PhoneRegService imp = new PhoneRegService();
		progressDialog = ProgressDialog.show(M06_I09_CallDeptList.this, "", M06_I09_CallDeptList.this.getString(R.string.loading), true);

		final Handler actionDone = new Handler() {
			public void handleMessage(Message msg) {
				if (!imp.errorCode.equals("")) {
					progressDialog.dismiss();
					messageDisplayer.showText(RegUtils.translateErrorMessage(getApplicationContext(), imp.errorCode, imp.errorMessage));
				} else {
					// Setting a fresh adapter drops the expanded state, so the group is expanded
					// and scrolled to again below.
					deptList.setAdapter(adapter);
					progressDialog.dismiss();
					if (divisions.length == 0) {
						messageDisplayer.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err06", ""));
					}
					deptList.expandGroup(groupPosition);
					deptList.setSelection(groupPosition);
				}
			}
		};

		Thread loadList = new Thread() {
			public void run() {
				// The department's key is the parent code for the sub-division query.
				divisions = imp.getSubDivisions(zone, departments[groupPosition].key);
				divisionsByDept[groupPosition] = divisions;
				List<Map<String, String>> children = new ArrayList<Map<String, String>>();
				for (int i = 0; i < divisions.length; i++) {
					Map<String, String> curChildMap = new HashMap<String, String>();
					curChildMap.put("divID", divisions[i].key);
					curChildMap.put("divCName", divisions[i].note);
					curChildMap.put("divEName", divisions[i].value);
					children.add(curChildMap);
				}

				// The new list replaces the old one at the same index, in one step, so that
				// childData stays aligned with groupData.
				childData.set(groupPosition, children);

				adapter = new GroupedListAdapter(M06_I09_CallDeptList.this, groupData, childData, "DeptNameCHT", "divCName");

				actionDone.sendEmptyMessage(0);
			}
		};
		loadList.start();
	}

	private void openUserList() {
		Bundle bundle = new Bundle();
		// zone goes back out under "hospital", the same key it was read from in onCreate.
		bundle.putString("hospital", zone);
		bundle.putString("hospitalName", hospitalName);
		Intent mainIntent = new Intent(M06_I09_CallDeptList.this, M06_I00_UserList.class);
		mainIntent.putExtras(bundle);
		M06_I09_CallDeptList.this.startActivity(mainIntent);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_m06i09_Call_SelectUser:
				openUserList();
				break;
		}
	}
}
