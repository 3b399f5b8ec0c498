/*
 * Lists the clinic rooms of a hospital's zone, lets the user filter them by keyword and opens the
 * clinic list for a chosen room. The first startScan call, from onCreate, runs loadRooms.
 * loadRooms' background thread fetches rooms, builds allItems, filteredItems and an adapter, then
 * posts to a Handler that binds the adapter and reports errors or an empty result. Later query
 * clicks call startScan again, which now filters allItems into filteredItems and rebinds. A tap
 * reads "No" and "Name" from filteredItems at that position and passes them, with the hospital
 * info and doctor ID, to openClinicList.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tw.org.fennefen.phonereg.model.TwoFieldRecordB;
import tw.org.fennefen.phonereg.staffcorner.model.HospitalInfo;
import tw.org.fennefen.phonereg.staffcorner.view.ClinicList;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M14_I01_RoomList extends ActivityParent implements View.OnClickListener {

    private ProgressDialog loadingDialog;
    private DialogHelper messageHelper;
    private AutoCompleteTextView keywordEdit;
    private Button queryButton;
    private Button clearButton;
    // 清單的item物件，SimpleAdapter用
    private TwoFieldRecordB rooms[];
    private ArrayList<HashMap<String, String>> allItems;
    /**
     * Holds what the list shows; row positions index into it, so it must match the bound adapter.
     */
    private ArrayList<HashMap<String, String>> filteredItems;
    private SimpleAdapter adapter;
    private ListView listView;
    private HospitalInfo hospitalInfo;
    private String doctorId;

    private void startScan() {

        // allItems is null before the first load and empty after a failed or empty one, so those
        // calls load and later queries filter.
        if (allItems == null || allItems.isEmpty()) {
            loadRooms();
        } else {
            filteredItems.clear();
            for (int i = 0; i < allItems.size(); i++) {
                HashMap<String, String> room = allItems.get(i);
                // A room is kept when its name contains the trimmed keyword. An empty keyword
                // matches every room, since every string contains the empty string. For example,
                // keyword " 3 " trims to "3" and keeps any name containing a 3.
                if (room.get("Name").contains(keywordEdit.getText().toString().trim())) {
                    filteredItems.add(room);
                }
            }
            // Filtered results use the child row layout, unlike the group layout that loadRooms
            // uses.
            adapter = new SimpleAdapter(this, filteredItems, R.layout.item_expandable_list_child,
                    new String[] {"Name"}, new int[] {
                    R.id.childto });
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            listView.setTextFilterEnabled(true);
        }
    }

    /**
     * Replaces "anyType{}" with an empty string in both values, then passes them on with the
     * hospital info and doctor ID.
     */
    private void openClinicList(String No, String Name) {
        Bundle bundle = new Bundle();
        String idNo, clinicName;
        if (No.equals("anyType{}")) {
            idNo = "";
        } else {
            idNo = No;
        }

        if (Name.equals("anyType{}")) {
            clinicName = "";
        } else {
            clinicName = Name;
        }

        bundle.putParcelable("Hospital_Info", hospitalInfo);
        bundle.putString("No", idNo);
        bundle.putString("Name", clinicName);
        bundle.putString("Doctor_Id", doctorId);

        Intent intent = new Intent();
        intent.setClass(M14_I01_RoomList.this, ClinicList.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void loadRooms() {

        final PhoneRegService service = new PhoneRegService();
        loadingDialog = ProgressDialog.show(this, "",
                getString(R.string.loading), true);
        // Created on the UI thread, so the adapter built by the worker is attached here. A
        // non-empty error code other than "Err05" shows the translated error; otherwise an empty
        // rooms array shows the translated "Err05" message.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {

                // 更新畫面(From Web Service)
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(adapter);
                listView.setTextFilterEnabled(true);

                // 檢查資料正確性
                if (! service.errorCode.equals("") && ! service.errorCode.equals("Err05")) {
                    loadingDialog.dismiss();
                    messageHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode, service.errorMessage));
                } else {
                    loadingDialog.dismiss();
                    if (rooms.length == 0) {
                        // 是否沒資料
                        messageHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err05", ""));
                    }
                    loadingDialog.dismiss();
                }
            }
        };
        // 呼叫WebService
        new Thread() {
            public void run() {

                // The zone comes from the hospital info passed in the "Hospital_Info" extra.
                rooms = service.getOpdRoomsByZone(hospitalInfo.getZone());
                // Get string list
                allItems = new ArrayList<HashMap<String, String>>();
                filteredItems = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < rooms.length; i++) {
                    HashMap<String, String> item = new HashMap<String, String>();

                    String No = rooms[i].first;
                    // "anyType{}" is replaced with an empty string, so the name filter and the
                    // bundle see empty text.
                    if (No.equals("anyType{}")) {
                        No = "";
                    }
                    item.put("No", No);
                    String Name = rooms[i].second;
                    if (Name.equals("anyType{}")) {
                        Name = "";
                    }
                    item.put("Name", Name);
                    allItems.add(item);
                    filteredItems.add(item);
                }
                // Built off the UI thread, but attached to the list only in the handler.
                adapter = new SimpleAdapter(M14_I01_RoomList.this,
                        filteredItems, R.layout.item_expandable_list_group, new String[] {
                        "Name" }, new int[] { R.id.groupto });

                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // 查詢診間
            case R.id.btn_m14i01_query:
                startScan();
                break;
            // 清除關鍵字
            case R.id.clear:
                // Only clears the text; the list keeps its current filter until the next query.
                keywordEdit.setText("");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設定頁面layout
        setContentView(R.layout.m14_i01_room_list);

        TitleBar bar = new TitleBar(this);
        bar.setTitle(R.string.room_search);

        messageHelper = new DialogHelper(activityContext);
        hospitalInfo = this.getIntent().getParcelableExtra("Hospital_Info");
        doctorId = getIntent().getStringExtra("Doctor_Id");

        // 設定元件功能
        listView = (ListView) findViewById(R.id.lst_m14i01_roomlist);

        queryButton = (Button) findViewById(R.id.btn_m14i01_query);
        queryButton.setOnClickListener(M14_I01_RoomList.this);
        clearButton = (Button) findViewById(R.id.clear);
        clearButton.setOnClickListener(M14_I01_RoomList.this);

        keywordEdit = (AutoCompleteTextView) findViewById(R.id.edt_m14i01_keyword);

        listView
                .setOnItemClickListener(new ListView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        openClinicList(filteredItems.get(position).get("No"), filteredItems.get(position).get("Name"));
                    }
                });


        // Initial Group list data
        startScan();
    }
}
