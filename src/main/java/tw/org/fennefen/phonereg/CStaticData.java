/*
 * Shows one level of a hospital's static information list and acts on taps according to each
 * entry's type code. The list comes from a raw XML resource chosen by the "type" extra, the
 * hospital id and the saved language. onCreate reads the intent extras, walks the XML down to the
 * depth given by iLevel, iLevel2 and iLevel3, and binds each element's child tags into a map list
 * shown by a SimpleAdapter. openItem opens image, HTML or web entries in CImageViewer, starts this
 * same activity one level deeper for list entries, or asks LocationHelper for a location for map
 * entries. The location callbacks, a wait dialog, a 20-second TimeoutThread and the handler share
 * currentItem, progressDialog and timeoutThread, and end either in map directions or in a
 * location-not-found message.
 */
package tw.org.fennefen.phonereg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tw.org.fennefen.phonereg.util.CallbackContracts;
import tw.org.fennefen.phonereg.util.LocationHelper;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

/**
 * 靜態資訊畫面（交通地圖、名牌介紹等）
 */
public class CStaticData extends Activity implements CallbackContracts.LocationCallback {
    //UI

    private ListView listView;

    /**
     * Wait dialog shown while a location is fetched; it is closed by the handler, by a second
     * onLocationStopped call, or in onDestroy.
     */
    private ProgressDialog progressDialog;
    //data
    private String hospitalId;

    private String hospitalName;

    /**
     * Depth of the list on this screen: 1 shows the root's children, 2 the entries under the
     * iLevel2-th root element, and 3 the entries under the iLevel3-th element of that list.
     */
    private int level;

    /**
     * Only forwarded to child screens; the XML walk in onCreate does not read it.
     */
    private int level1;

    /**
     * Zero-based index among the root's element children, used at levels 2 and 3.
     */
    private int level2;

    /**
     * Zero-based index within the level-2 list, used only at level 3.
     */
    private int level3;

    /**
     * "traffic" selects the traffic XML files and any other value selects the info files; it is
     * passed unchanged to child screens.
     */
    private String type;

    /**
     * One map per XML entry, keyed by child tag name; openItem reads "type", "display" and "item",
     * and the list shows "display". It stays null if parsing throws before the list is created.
     */
    private ArrayList<HashMap<String, String>> items;

    private SimpleAdapter adapter;

    private TextView titleView;
    private LocationHelper helper;
    SharedPreferences prefs;
    /**
     * Counts 20 seconds after the wait dialog appears; a new instance is made for each start
     * because a Thread can only be started once.
     */
    private TimeoutThread timeoutThread;
    /**
     * Destination of the last tapped map entry, kept so that a retry after a null location or a
     * granted permission asks for the same place.
     */
    private String currentItem = "";

    //handler
    private Handler handler = new Handler() {
        // Runs on the thread that created the activity, so the dialog can be touched here even
        // when the message comes from TimeoutThread. Every message closes the wait dialog. A what
        // of 2 means the timeout elapsed; any other value, such as the 1 sent on success, cancels
        // the pending timeout.
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // timeout: show location not found message
            if (msg.what == 2) {
                DialogHelper helper = new DialogHelper(CStaticData.this);
                helper.showMessage(R.string.LOCATION_NOT_FOUND);
            } else {
                // cancel Timeout thread
                if (timeoutThread != null) {
                    // Interrupting the sleep makes TimeoutThread exit without sending message 2.
                    timeoutThread.interrupt();
                }
            }
        }
    };

    // private
    private void openItem(int position) {
        // Dispatches on the entry's "type" tag: P for an image, H for local HTML, M for map
        // directions, W for a web address and L for a sub-list. A code matching none of these does
        // nothing. The codes differ, so at most one of the separate ifs runs.
        HashMap<String, String> item = this.items.get(position);

        // 圖片瀏覽模式
        if (item.get("type").equals("P")) {
            Bundle data = new Bundle();
            data.putString("isURL", "N");
            data.putString("title", item.get("display"));
            // The viewer gets isURL N and the entry's item as an image file name.
            data.putString("imageFile", item.get("item"));
            Intent intent = new Intent(this, CImageViewer.class);
            intent.putExtras(data);
            startActivity(intent);
        }

        // HTML檔瀏覽
        if (item.get("type").equals("H")) {
            Bundle data = new Bundle();
            data.putString("isURL", "N");
            data.putString("title", item.get("display"));
            // HTML entries pass the file in URL with an empty imageFile, still with isURL N.
            data.putString("URL", item.get("item"));
            data.putString("imageFile", "");
            Intent intent = new Intent(this, CImageViewer.class);
            intent.putExtras(data);
            startActivity(intent);
        }

        // 地圖模式
        if (item.get("type").equals("M")) {
            // Saved before the request so that later callbacks can ask for the same destination
            // again.
            currentItem = item.get("item");
            helper.requestLocation(currentItem);
        }

        // web模式
        if (item.get("type").equals("W")) {
            Bundle data = new Bundle();
            // Web entries set isURL Y so that the viewer treats item as an address to load.
            data.putString("isURL", "Y");
            data.putString("title", item.get("display"));
            data.putString("URL", item.get("item"));
            Intent intent = new Intent(this, CImageViewer.class);
            intent.putExtras(data);
            startActivity(intent);
        }

        // list子目錄
        if (item.get("type").equals("L")) {
            // Builds the extras for a new instance of this activity one level deeper, carrying the
            // hospital, type and title forward.
            Bundle data = new Bundle();
            data.putString("hospital", hospitalId);
            data.putString("hospitalName", hospitalName);
            data.putString("title", item.get("display"));
            data.putString("type", type);
            data.putInt("iLevel1", level1);

            // The tapped position becomes the index for the next level. From level 1 it becomes
            // iLevel2; from level 2 it becomes iLevel3 while iLevel2 is kept. For example, tapping
            // the third row at level 1 opens level 2 with iLevel2 = 2. Levels other than 1 and 2
            // put no iLevel.
            switch (level) {
                case 1:
                    data.putInt("iLevel", 2);
                    data.putInt("iLevel2", position);
                    break;
                case 2:
                    data.putInt("iLevel", 3);
                    data.putInt("iLevel2", level2);
                    data.putInt("iLevel3", position);
                    break;
            }

            Intent intent = new Intent(CStaticData.this, CStaticData.class);
            intent.putExtras(data);
            CStaticData.this.startActivity(intent);
        }
    }

    /**
     * Location callback: shows PERMISSION_MESSAGE_LOCATION02 with one button that opens the system
     * location source settings; no action is given for a second button.
     */
    @Override
    public void onLocationStarted() {
        DialogHelper helper = new DialogHelper(this);

        helper.showMessageWithButtons(R.string.PERMISSION_MESSAGE_LOCATION02, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        }, null);
    }



    /**
     * A null location triggers another fetch for currentItem and leaves the wait dialog and
     * timeout running. Otherwise message 1 closes the dialog and cancels the timeout, and a
     * directions address is opened with the device position as start. For example, latitude 25.03
     * and longitude 121.56 give saddr=25.03,121.56. Any exception is ignored.
     */
    @Override
    public void onLocationReceived(Location location, String destination) {
        // location is null then wait next fetch
        if (location == null) {
            helper.fetchLocation(currentItem);
            return;
        }
        try {
            // reset status
            handler.sendEmptyMessage(1);

            // get current location
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            String origin = String.valueOf(lat) + "," + String.valueOf(lon);

            // go to the map application.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://maps.google.com/maps?f=d&saddr=" + origin + "&daddr=" + destination + "&hl=tw"));


            startActivity(intent);
        } catch (Exception exception) {
            // do nothing
        } finally {
            // Runs even when startActivity throws, so updates stop after any non-null fix.
            helper.stopLocationUpdates();
        }
    }

    /**
     * Toggles the wait state. While a timeout is still counting it does nothing; if the dialog is
     * showing it is closed; otherwise the dialog is shown and a fresh 20-second timeout is
     * started.
     */
    @Override
    public void onLocationStopped() {
        // The first call only needs an instance so that isAlive can be asked; an unstarted thread
        // reports not alive.
        if (timeoutThread == null) {
            timeoutThread = new TimeoutThread();
        }

        // if thread is working then do nothing
        if (timeoutThread.isAlive()) {
            return;
        }


        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        } else {
            // show wait message
            progressDialog = ProgressDialog.show(this, "",
                    getString(R.string.loading), true);


            // Replaced with a new thread because the earlier instance may already have run and
            // cannot be restarted.
            timeoutThread = new TimeoutThread();
            timeoutThread.start();
        }
    }

    /**
     * Expects the extras hospital, hospitalName, iLevel, iLevel1 to iLevel3, type and title. With
     * no extras bundle, or with no type, this throws before the list is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v_01_02_floor_info);

        // init title bar
        new TitleBar(this).setTitle(R.string.about_fennefen_title);

        // initializing location helper
        helper = new LocationHelper(new WeakReference<>(this), this);

        // 取得傳入的參數
        Bundle data = getIntent().getExtras();
        hospitalId = data.getString("hospital");
        hospitalName = data.getString("hospitalName");
        level = data.getInt("iLevel");
        level1 = data.getInt("iLevel1");
        level2 = data.getInt("iLevel2");
        level3 = data.getInt("iLevel3");
        type = data.getString("type");

        // 項目清單
        listView = (ListView) findViewById(R.id.lstFloor);

        // setup title
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(data.getString("title"));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                openItem(position);
            }
        });

        prefs = this
                .getSharedPreferences("USERDATA", 0);

        // Falls back to the device's country code when no language was saved; only a
        // case-insensitive "CN" selects the _cn files.
        String lang = this.getSharedPreferences("USERDATA", 0)
                .getString("regLangLocate", Locale.getDefault().getCountry());

        // 依醫院及語系選擇XML檔
        String[] hospitals = getResources().getStringArray(R.array.hospital_id);

        // 取得XML檔
        InputStream file_data = getResources().openRawResource(R.raw.traffic_0);

        if (data.getString("type").equals("traffic")) {

            // The position of hospitalId in hospital_id picks the file: positions 0 and 2 share
            // the _0 files, position 1 uses the _1 files, and later positions keep the default.
            for (int i = 0; i < hospitals.length; i++) {
                if (hospitalId.equals(hospitals[i])) {
                    switch (i) {
                        case 0:
                        case 2:
                            if (lang.equalsIgnoreCase("CN")) {
                                file_data = this.getResources().openRawResource(
                                        R.raw.traffic_0_cn);
                            } else {
                                file_data = getResources().openRawResource(R.raw.traffic_0);
                            }
                            break;
                        case 1:
                            if (lang.equalsIgnoreCase("CN")) {
                                file_data = this.getResources().openRawResource(
                                        R.raw.traffic_1_cn);
                            } else {
                                file_data = this.getResources().openRawResource(
                                        R.raw.traffic_1);
                            }
                            break;
                    }
                }
            }
        } else // text
        {
            // Same position mapping as the traffic branch, using the info files.
            for (int i = 0; i < hospitals.length; i++) {
                if (hospitalId.equals(hospitals[i])) {
                    switch (i) {
                        case 0:
                        case 2:
                            if (lang.equalsIgnoreCase("CN")) {
                                file_data = getResources().openRawResource(
                                        R.raw.info_0_cn);
                            } else {
                                file_data = getResources().openRawResource(
                                        R.raw.info_0);
                            }
                            break;
                        case 1:
                            if (lang.equalsIgnoreCase("CN")) {
                                file_data = getResources().openRawResource(
                                        R.raw.info_1_cn);
                            } else {
                                file_data = getResources().openRawResource(
                                        R.raw.info_1);
                            }
                            break;
                    }
                }
            }
        }

        try {
            // 以 DOM 方式處理 XML 文件
            DocumentBuilder db = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            // The stream is closed right after parsing, since the DOM holds everything read later.
            Document dom = db.parse(file_data);
            file_data.close();
            Element root = dom.getDocumentElement();
            // Both start as the root's children. Level 1 lists them directly, while deeper levels
            // narrow them below.
            NodeList nodes = root.getChildNodes();
            NodeList floors = root.getChildNodes();

            // 依可用層級走訪XML文件相關內容

            switch (this.level) {
                case 1:
                    break;
                case 2: {
                    // 比對是否已被選取

                    int liI = 0;
                    // liI counts only element children, so whitespace text between tags does not
                    // shift the index; with level2 = 1 the second element under the root is
                    // chosen. Its "item" child supplies the new list, and the last one wins if
                    // there are several. With no match, the root's children stay in place.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        if (node.getNodeType() != Node.ELEMENT_NODE)
                            continue;

                        // 相同位置
                        if (liI == this.level2) {
                            NodeList fNodes = node.getChildNodes();
                            for (int j = 0; j < fNodes.getLength(); j++) {
                                Node fNode = fNodes.item(j);
                                if (fNode.getNodeType() == Node.ELEMENT_NODE
                                        && fNode.getNodeName().equals("item")) {
                                    floors = fNode.getChildNodes();
                                }
                            }
                        }
                        liI++;
                    }
                    nodes = floors;
                }
                break;
                case 3: {
                    // 比對是否已被選取
                    {
                        int liI = 0;
                        // First step, the same as level 2: narrow to the list under the level2-th
                        // root element.
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Node node = nodes.item(i);
                            if (node.getNodeType() != Node.ELEMENT_NODE)
                                continue;

                            // 相同位置
                            if (liI == this.level2) {
                                NodeList fNodes = node.getChildNodes();
                                for (int j = 0; j < fNodes.getLength(); j++) {
                                    Node fNode = fNodes.item(j);
                                    if (fNode.getNodeType() == Node.ELEMENT_NODE
                                            && fNode.getNodeName().equals("item")) {
                                        floors = fNode.getChildNodes();
                                    }
                                }
                            }
                            liI++;
                        }
                        nodes = floors;
                    }
                    {
                        int liI = 0;
                        // Second step: pick the level3-th element of that list and use the
                        // children of its "item" child; with no match, nodes keeps the level-2
                        // list.
                        for (int i = 0; i < floors.getLength(); i++) {
                            Node node = floors.item(i);
                            if (node.getNodeType() != Node.ELEMENT_NODE)
                                continue;

                            // 相同位置
                            if (liI == this.level3) {
                                NodeList fNodes = node.getChildNodes();
                                for (int j = 0; j < fNodes.getLength(); j++) {
                                    Node fNode = fNodes.item(j);
                                    if (fNode.getNodeType() == Node.ELEMENT_NODE
                                            && fNode.getNodeName().equals("item")) {
                                        nodes = fNode.getChildNodes();
                                    }
                                }
                            }
                            liI++;
                        }
                    }
                }
                break;
            }

            // 找到的所有子節點
            // 將所有的標籤值取出
            items = new ArrayList<HashMap<String, String>>();

            // Each element node becomes one row; non-element nodes such as whitespace are skipped.
            for (int j = 0; j < nodes.getLength(); j++) {
                Node curNode = nodes.item(j);
                // 標篤值才有下層節點
                if (curNode.getNodeType() == Node.ELEMENT_NODE) {
                    // 找到標籤裡的子層
                    NodeList nodeChilds = curNode.getChildNodes();
                    HashMap<String, String> map = new HashMap<String, String>();

                    // 搜尋各節點
                    for (int k = 0; k < nodeChilds.getLength(); k++) {
                        // Each child tag's first child value is stored under the tag name, so
                        // <display>Lobby</display> gives display=Lobby. A tag with no child makes
                        // item(0) null, which throws to the catch below with the rows read so far.
                        Node childNode = nodeChilds.item(k);

                        // 只找標籤
                        if (childNode.getNodeType() != Node.ELEMENT_NODE)
                            continue;

                        // 以標籤為 Key ：文字內容為 Value
                        // 寫入到對應索引的 Map 物件中

                        map.put(childNode.getNodeName(), childNode
                                .getChildNodes().item(0).getNodeValue());
                    }
                    // 所有節點都已讀取，將Map加到ArrayList中
                    items.add(map);
                }
            }

        } catch (Exception ex) {
            // Any read or parse failure is shown as a long toast with the exception text; rows
            // already added are still listed.
            Toast.makeText(this, "error\n" + ex.toString(), Toast.LENGTH_LONG)
                    .show();
        }
        // items is null only when the failure came before the list was created, and then no
        // adapter is set.
        if (items == null) {
            return;
        }
        // 使用 SimpleAdapter 來建立 ListView 所要顯示的資料內容
        // 並指定 Layout 檔、及相關所要對應的欄位
        adapter = new SimpleAdapter(this, items,
                R.layout.item_expandable_list_group,
                // 標籤的欄位名稱
                new String[]{"display"},
                // 資料要填入的 Layout 檔
                new int[]{R.id.groupto});
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops any location updates, the wait dialog and its timeout still running when the
        // screen closes.
        helper.stopLocationUpdates();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (timeoutThread != null) {
            timeoutThread.interrupt();
        }
    }

    /**
     * Handles request code 99; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strings, int[] result) {
        if (requestCode == 99) {

            // request was cancelled
            if (result.length == 0) {
                return;
            }

            // denied
            if (result[0] == PackageManager.PERMISSION_DENIED) {
                // Only this case shows a dialog, because the system will not ask again; its button
                // opens this app's details in the system settings.
                boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(CStaticData.this, strings[0]);

                // permission denied and never ask again
                if (!shouldShowRequestPermissionRationale) {
                    DialogHelper helper = new DialogHelper(this);
                    helper.showMessageWithButtons(R.string.PERMISSION_MESSAGE_LOCATION, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            // Builds a package: URI for this app; if the package name cannot be
                            // read, the bare scheme is used.
                            StringBuilder packageUri = new StringBuilder();
                            packageUri.append("package:");

                            try {
                                packageUri.append(getApplication().getPackageName());
                            } catch (Exception e) {
                            }

                            intent.setData(Uri.parse(packageUri.toString()));
                            intent.putExtra("cmp", "com.android.settings/.applications.InstalledAppDetails");
                            intent.addCategory("android.intent.category.DEFAULT");
                            startActivity(intent);
                        }
                    }, null);
                }
            }

            // granted
            else if (result[0] == PackageManager.PERMISSION_GRANTED) {
                // Once granted, the fetch for the last tapped destination is retried.
                helper.fetchLocation(currentItem);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, strings, result);
        }
    }

    /**
     * 等待定位逾時後通知 handler
     */
    private class TimeoutThread extends Thread {
        /**
         * Sleeps 20 seconds and then sends message 2 so that the handler shows the
         * location-not-found message; an interrupt during the sleep ends the thread with no
         * message.
         */
        @Override
        public void run() {
            try {
                sleep(20000L);
                handler.sendEmptyMessage(2);
            } catch (InterruptedException e) { // do nothing
            }
        }
    }
}
