/*
 * Shows a hospital's departments as groups of an expandable list, fetches each department's
 * sub-divisions only when its group is clicked, and opens the doctor list activity for a chosen
 * division. onCreate reads the hospital id and name from the intent extras, wires the list
 * listeners, then calls startScan. Both startScan and loadDivisions fetch data on a worker thread
 * and then post to a Handler that dismisses the progress dialog and either shows an error or
 * rebinds the adapter. The worker threads assign the shared fields (depts, divisions, deptMaps,
 * divisionMaps, adapter) before sending their message, so the handlers read them only after they
 * are filled.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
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

public class M03_I06_Reg_Dept_List extends ActivityParent {

    private ProgressDialog progressDialog;
    private String hospitalId;
    private String hospitalName;
    private PhoneRecordA[] depts;
    private PhoneRecordB[] divisions;
    /**
     * Indexed like depts: row i gets the sub-divisions of department i once loadDivisions has
     * fetched them, and stays null until then.
     */
    private PhoneRecordB[][] divisionsByDept;

    private GroupedListAdapter adapter;
    /**
     * Group rows, one per department, keyed DeptNameCHT, DeptCode and DeptNameEN.
     */
    private List<Map<String, String>> deptMaps;
    /**
     * Parallel to deptMaps: entry i holds the child rows of group i, and an empty list marks a
     * department whose sub-divisions are not loaded yet.
     */
    private List<List<Map<String, String>>> divisionMaps;
    /**
     * Group expanded most recently, so the expand listener can collapse it when another group
     * opens, keeping one group open at a time.
     */
    private int lastExpandedGroup = 0;
    /**
     * -1 means no group is selected.
     */
    private int selectedGroup = -1;
    /**
     * Last clicked group row, whose check mark clearSelection removes.
     */
    private View selectedView;

    private ExpandableListView deptList;
    private DialogHelper errorHandler;

    // 開始服務
    private void startScan() {
        // A fresh service per scan; the handler reads its errorCode and errorMessage after the
        // worker finishes.
        final PhoneRegService service = new PhoneRegService();

        // Show progress dialog now.
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.loading), true);

        // Created on the UI thread, so handleMessage runs there and may touch the dialog and the
        // list view.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Dismiss progress dialog now.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // A service error takes precedence; an empty department array shows the "Err06"
                // message instead of an empty list.
                if (!service.errorCode.equals("")) {
                    errorHandler.showText(RegUtils.translateErrorMessage(
                            getApplicationContext(), service.errorCode,
                            service.errorMessage));
                } else if (depts == null || depts.length <= 0) {
                    errorHandler.showText(RegUtils.translateErrorMessage(
                            getApplicationContext(), "Err06", ""));
                } else {
                    deptList.setAdapter(adapter);
                }
            }
        };

        // Start a new thread that loads the department list.
        Thread thread = new Thread() {
            @Override
            public void run() {
                depts = service.getMajorDivisions(hospitalId, "");
                divisionsByDept = new PhoneRecordB[depts.length][];
                deptMaps = new ArrayList<Map<String, String>>();

                divisionMaps = new ArrayList<List<Map<String, String>>>();
                for (int i = 0; i < depts.length; i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("DeptNameCHT", depts[i].note);
                    map.put("DeptCode", depts[i].key);
                    map.put("DeptNameEN", depts[i].value);
                    Log.d("a", deptMaps.toString());

                    deptMaps.add(map);
                    // Every department starts with an empty child list, which is what later tells
                    // loadDivisions the group still needs fetching.
                    List<Map<String, String>> groupChildren = new ArrayList<Map<String, String>>();
                    divisionMaps.add(groupChildren);
                    // Group text comes from DeptNameCHT and child text from divCName.
                    adapter = new GroupedListAdapter(
                            M03_I06_Reg_Dept_List.this,
                            deptMaps,
                            divisionMaps,
                            "DeptNameCHT", "divCName");
                }
                // Sent only after depts, the maps and the adapter are assigned, so the handler
                // sees them filled.
                handler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    /**
     * Sends the same extras as the child-click path, with the division's key as DivNo and its note
     * as DivCName.
     */
    private void openDoctorList(PhoneRecordB div) {
        Bundle depart_data = new Bundle();
        depart_data.putString("hospitalID", hospitalId);
        depart_data.putString("hospitalName", hospitalName);
        depart_data.putString("DivNo", div.key);
        depart_data.putString("DivCName", div.note);

        Intent intent = new Intent(
                this, M03_I13_Reg_Doctor_List.class);
        intent.putExtras(depart_data);
        startActivity(intent);
    }

    private void loadDivisions(final int position) {
        // 如果已經載入過下層清單
        if (!divisionMaps.get(position).isEmpty()) {
            return;
        }

        // 若還沒載入過
        final PhoneRegService service = new PhoneRegService();

        // Show progress dialog now.
        progressDialog = ProgressDialog.show(this, "",
                getString(R.string.loading), true);

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Dismiss progress dialog now.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if (!service.errorCode.equals("")) {
                    errorHandler.showText(RegUtils.translateErrorMessage(
                            getApplicationContext(), service.errorCode,
                            service.errorMessage));
                } else if (divisions.length == 0) {
                    errorHandler.showText(RegUtils.translateErrorMessage(
                            getApplicationContext(), "Err06", ""));
                } else {
                    // Message 0 means children were loaded: rebind, expand and scroll to the
                    // group. Message 1 means the department has one sub-division with its own
                    // name: uncheck the group row and go straight to that division's doctor list.
                    switch (msg.what) {
                        case 0:
                            deptList.setAdapter(adapter);
                            deptList.expandGroup(position);
                            deptList.setSelection(position);
                            break;
                        case 1:
                            try {
                                clearSelection();
                                openDoctorList(divisions[0]);
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorHandler.showText(e.toString());
                            }

                            break;
                        default:
                            break;
                    }
                }
            }
        };

        Thread thread = new Thread() {
            @Override
            public void run() {
                divisions = service.getSubDivisions(hospitalId,
                        depts[position].key);
                // Example: department note "A" with exactly one sub-division noted "A" sends 1;
                // two sub-divisions, or one noted "B", fill the group and send 0.
                if (divisions != null
                        && divisions.length == 1
                        && divisions[0].note.equals(depts[position].note)) {
                    // 下屬科別數目只有一個，名字與上屬科別一模一樣，直接開醫師清單
                    handler.sendEmptyMessage(1);
                } else {
                    // 下屬科別不只一個，重新建立 adapter
                    divisionsByDept[position] = divisions;
                    List<Map<String, String>> children = new ArrayList<Map<String, String>>();
                    for (int i = 0; i < divisions.length; i++) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("divID", divisions[i].key);
                        map.put("divCName", divisions[i].note);
                        map.put("divEName", divisions[i].value);
                        children.add(map);
                    }
                    // Replacing in place, in one step, rather than appending keeps child list i
                    // tied to department i.
                    divisionMaps.set(position, children);

                    // The adapter is rebuilt around the same lists, and setting it again in the
                    // handler makes the list show the new children.
                    adapter = new GroupedListAdapter(
                            M03_I06_Reg_Dept_List.this,
                            deptMaps,
                            divisionMaps,
                            "DeptNameCHT", "divCName");
                    handler.sendEmptyMessage(0);
                }
            }
        };
        thread.start();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m03_i06_reg_dept_list);

        TitleBar title = new TitleBar(this);
        title.setTitle(R.string.MobileRegister);

        Bundle extras = getIntent().getExtras();
        // The incoming extra key is "hospital", while outgoing intents use "hospitalID".
        hospitalId = extras.getString("hospital");
        hospitalName = extras.getString("hospitalName");
        errorHandler = new DialogHelper(activityContext);
        deptList = (ExpandableListView) findViewById(R.id.lst_m03_i06_depr_list);
        deptList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                        long id) {


                Map<String, String> doc = new HashMap<String, String>();
                // Child rows are the maps built in loadDivisions, so divID and divCName here are
                // the division key and note.
                doc = divisionMaps.get(groupPosition).get(childPosition);


                Bundle b1 = new Bundle();
                b1.putString("hospitalID", hospitalId);
                b1.putString("hospitalName", hospitalName);
                b1.putString("DivNo", doc.get("divID"));
                b1.putString("DivCName", doc.get("divCName"));

                Intent intent = new Intent(
                        M03_I06_Reg_Dept_List.this,
                        M03_I13_Reg_Doctor_List.class);
                intent.putExtras(b1);
                startActivity(intent);


                return false;
            }
        });
        deptList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Toggles the selection: with group 2 selected, clicking 5 collapses 2, expands 5
                // and selects it; clicking 5 again collapses it and resets selectedGroup to -1.
                selectedView = v;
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

                // Runs on every group click, collapses included; the early return in loadDivisions
                // avoids refetching a loaded group.
                loadDivisions(groupPosition);
                // Returning true marks the click as handled, so the list does not also expand or
                // collapse the group itself.
                return true;
            }
        });
        deptList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapses the previously expanded group whenever a different one opens.
                if (groupPosition != lastExpandedGroup) {
                    deptList.collapseGroup(lastExpandedGroup);
                }
                lastExpandedGroup = groupPosition;
            }
        });
        // Runs last, because its handler uses errorHandler and deptList, which are set above.
        startScan();
    }

    /**
     * Unchecks the groupto check mark in the last clicked group row; does nothing if no group was
     * clicked or the row lacks that view.
     */
    private void clearSelection() {
        if (selectedView != null) {
            CheckedTextView check = ((CheckedTextView) selectedView.findViewById(R.id.groupto));
            if (check != null)
                check.setChecked(false);
        }
    }
}
