/*
 * Staff menu shown after login. It builds an expandable list of function groups from one string
 * array and places the items of a second array under the first group only. Child and group clicks
 * map list positions to screen classes. openScreen then starts the chosen screen with the
 * hospital, doctor id and login id this screen received, under the same extra keys.
 */
package tw.org.fennefen.phonereg.staffcorner.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.org.fennefen.phonereg.M14_I01_RoomList;
import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.staffcorner.model.HospitalInfo;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.GroupedListAdapter;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class FunctionList extends ActivityParent {
	private HospitalInfo hospitalInfo;
	private String doctorId;
	private String userId;
	private GroupedListAdapter functionAdapter;
	private ExpandableListView functionList;

	/**
	 * Map keys shared by the data built in startScan and by GroupedListAdapter; the two only need
	 * to use the same strings.
	 */
	private final String groupKey = "fanctionName";
	private final String childKey = "childName";

	private List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> childGroups = new ArrayList<List<Map<String, String>>>();

	/**
	 * Builds the adapter data and must run before the adapter is created in onCreate. childGroups
	 * receives a list only for group 0.
	 */
	private void startScan() {
		String functionNames[] = getResources().getStringArray(
			R.array.staff_conner_function_list);
		String childNames[] = getResources().getStringArray(
			R.array.staff_conner_function_child01_list);

		for (int i = 0; i < functionNames.length; i++) {
			Map<String, String> group = new HashMap<String, String>();
			group.put(groupKey, functionNames[i]);
			groups.add(group);
			if (i==0) {
				List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
				for (int j = 0; j < childNames.length; j++) {
					Map<String, String> childItem = new HashMap<String, String>();
					// The map is added before it is filled; the list holds the same reference, so
					// the later put still shows up in it.
					childList.add(childItem);
					childItem.put(childKey, childNames[j]);
				}
				childGroups.add(childList);
			}
		}
	}

	/**
	 * Passes on the three extras this screen received, so every target can read Hospital_Info,
	 * Doctor_Id and Id.
	 */
	private void openScreen(Class<?> cls) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("Hospital_Info", hospitalInfo);
		bundle.putString("Doctor_Id", doctorId);
		bundle.putString("Id", userId);

		Intent intent = new Intent(this, cls);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_staff_corner_function_list);
		hospitalInfo = getIntent().getParcelableExtra("Hospital_Info");
		doctorId = getIntent().getStringExtra("Doctor_Id");
		userId = getIntent().getStringExtra("Id");

		TitleBar titleBar = new TitleBar(this);
		titleBar.setTitle(R.string.staff_corner_title);

		startScan();

		functionAdapter = new GroupedListAdapter(this, groups, childGroups,
			groupKey, childKey);
		functionList = (ExpandableListView) findViewById(R.id.function_list);

		functionList
			.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView expandableListView,
					View view, int groupPosition, int childPosition, long id) {
					Class<?> cls = null;
					// Only childPosition is checked, since group 0 is the only group with
					// children. Children 0 to 4 open their screens in array order, and any other
					// child returns false without opening anything.
					switch (childPosition) {
					case 0:
						cls = M14_I01_RoomList.class;
						break;
					case 1:
						cls = HospitalizationList.class;
						break;
					case 2:
						cls = EmergencyList.class;
						break;
					case 3:
						cls = OperationScheduleList.class;
						break;
					case 4:
						cls = BeHospitalizationList.class;
						break;
					default:
						return false;
					}
					openScreen(cls);
					// Returning false leaves the click unconsumed by this listener.
					return false;
				}
			});

		functionList
			.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView expandableListView,
					View view, int position, long id) {
					Class<?> cls = null;
					// Group 1 opens ReportQuery and group 4 opens ActivityReportList. Groups 2 and
					// 3 are consumed without opening anything. Other positions, including group 0,
					// return false, so the list expands or collapses them as usual.
					switch (position) {
					case 1:
						cls = ReportQuery.class;
						break;
					case 2:
					case 3:
						break;
					case 4:
						cls = ActivityReportList.class;
						break;
					default:
						return false;
					}
					if (cls != null) {
						openScreen(cls);						
					}
					// Returning true stops the default expand/collapse for groups 1 to 4.
					return true;
				}
			});
		functionList.setAdapter(functionAdapter);
	}
}
