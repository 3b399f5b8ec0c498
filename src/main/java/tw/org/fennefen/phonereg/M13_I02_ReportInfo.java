/*
 * Shows a patient's name, hospital, ID number and birthday from the launching intent, along with a
 * two-row list that leads to two kinds of report. onCreate reads the extras, fills the header
 * views and builds the list, and a tap maps the row position through groupIds to either
 * fetchExamResult or startScan. Each fetch shows a progress dialog, calls PhoneRegService on a
 * background thread, stores the result in a field and posts an empty message to a Handler created
 * on the UI thread. That handler dismisses the dialog and either reports an error or opens the
 * next screen, while comeFromReportSearch picks which service method each fetch calls.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import tw.org.fennefen.phonereg.model.SerializableRecord;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M13_I02_ReportInfo extends ActivityParent{

    private String hospitalName;
    private String userName;
    private String charNo;
    private String birthday;
    /**
     * Read from the "comeFromReportSearch" extra with a default of false; when true, both fetches
     * call the ForApp service methods instead of the member ones.
     */
    private boolean comeFromReportSearch;

    private ListView reportListView;
    // 組別的item物件，SimpleAdapter用
    private ArrayList<HashMap<String, String>> groupItems;
    /**
     * Maps a row position to its group ID; initGroupList puts "0" at index 0 and "1" at index 1,
     * in the same order as the rows.
     */
    private String[] groupIds = new String[2];
    private SimpleAdapter adapter;
    private TextView userNameView;
    private TextView hospitalNameView;
    private TextView idNoView;
    private TextView birthView;
    /**
     * Written by the fetchExamResult worker thread and read by its handler only after the message
     * is posted.
     */
    private String reportHtml = "";

    private ProgressDialog loadingDialog;
    private DialogHelper messageHelper;
    /**
     * Written by the startScan worker thread, then read by its handler and serialized by
     * openCheckList.
     */
    private SerializableRecord[] reports;
    private String startDate;
    private String endDate;

    public M13_I02_ReportInfo(){

        // Created here so initGroupList can append the two rows to this same list and bind the
        // adapter to it.
        groupItems = new ArrayList<>();
    }

    /**
     * Fetches the exam report records for the last 90 days and, when there are any, hands them to
     * the check-list screen.
     */
    private void startScan()
    {
        final PhoneRegService service = new PhoneRegService();
        loadingDialog = ProgressDialog.show(this, "",
                getString(R.string.loading), true);
        // Created on the UI thread, so handleMessage runs there and may show dialogs. The checks
        // run in order: error code "N" shows the report alert, and any other non-empty code except
        // "Err05" shows the translated error. Otherwise, an empty array shows the no-data text and
        // a non-empty one opens the check list.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                loadingDialog.dismiss();
                if ("N".equals(service.errorCode)) {
                    messageHelper.showMessage(R.string.report_alert);
                } else if (! service.errorCode.equals("") && ! service.errorCode.equals("Err05")) {
                    messageHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), service.errorCode, service.errorMessage));
                } else {
                    if (reports.length == 0) {
                        messageHelper.showText(getString(R.string.no_data));
                    } else {
                        openCheckList();
                    }
                }
            }
        };

        new Thread() {
            public void run() {

                int year;
                int month;
                int date;

                // The range starts 90 days before now, at midnight with a fixed +08:00 offset.
                // Calendar.MONTH is zero-based, so a month index of 0 becomes 1 and %02d formats
                // it as "01".
                Calendar fromDate = Calendar.getInstance();
                fromDate.add(Calendar.DATE, - 90);
                year = fromDate.get(Calendar.YEAR);
                month = fromDate.get(Calendar.MONTH) + 1;
                date = fromDate.get(Calendar.DATE);
                startDate = String.format("%s-%02d-%02dT00:00:00+08:00", year, month, date);

                // The range ends at today's date at midnight, in the same format.
                Calendar toDate = Calendar.getInstance();
                year = toDate.get(Calendar.YEAR);
                month = toDate.get(Calendar.MONTH) + 1;
                date = toDate.get(Calendar.DATE);
                endDate = String.format("%s-%02d-%02dT00:00:00+08:00", year, month, date);

                if (comeFromReportSearch) { // 從報告查詢功能進入
                    reports = service.getExamReportsForApp(charNo, startDate, endDate);
                } else { // 從會員功能進入
                    reports = service.getExamReports(charNo, startDate, endDate);
                }
                // Sent only after reports is assigned, so the handler reads the new array.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Group "0" fetches the lab report text, and any other ID fetches the exam report list.
     */
    private void onGroupSelected(String groupId)
    {
        if (groupId.equals("0")) {
            // 請求網路資料，顯示檢驗報告
            fetchExamResult("0");
        } else {
            startScan();
        }
    }

    /**
     * Packs the records as a serialized string under "reportList", together with ReportType "1"
     * and charNo, then starts the check-list screen. A serialization failure is only printed, so
     * the screen still starts but without the list.
     */
    private void openCheckList() {

        Bundle bundle = new Bundle();
        bundle.putString("ReportType", "1");
        bundle.putString("charNo", charNo);

        try {
            String serializedString = Serializer.serialize(reports);
            bundle.putString("reportList", serializedString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setClass(M13_I02_ReportInfo.this, M13_I03_ReportCheckList.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // 請求網路資料，取得檢驗報告
    private void fetchExamResult(String reportType) {

        final PhoneRegService service = new PhoneRegService();

        loadingDialog = ProgressDialog.show(this, "",
                getString(R.string.loading), true);
        // Runs on the UI thread. A non-empty error code other than "Err05" shows the translated
        // error. Otherwise, a reportHtml of "N" shows the report alert, null or a lone newline
        // shows the no-data text, and any other text is wrapped in a page and opened in the
        // exam-result screen with ReportType "0".
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {

                loadingDialog.dismiss();
                if (! service.errorCode.equals("") && ! service.errorCode.equals("Err05")) {
                    messageHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(),
                            service.errorCode, service.errorMessage));
                } else {

                    if ("N".equals(reportHtml)) {

                        messageHelper.showMessage(R.string.report_alert);
                        return;
                    } else if (reportHtml == null || "\n".equals(reportHtml)) {
                        messageHelper.showText(getString(R.string.no_data));
                    } else {
                        Bundle bundle = new Bundle();
                        // Wraps the text in a UTF-8 page whose body uses the font bundled in the
                        // app assets with white-space:pre, so the report's own line breaks and
                        // spacing are kept.
                        String htmlCode = "<!DOCTYPE html><html><head>\n" +
                                "<meta charset=\"UTF-8\">\n" +
                                "<meta name=\"viewport\" content=\"width=device-width\">\n" +
                                "<style type=\"text/css\">\n" +
                                "@font-face {\n" +
                                "font-family:\"my\";\n" +
                                "src:url('file:///android_asset/fonts/osaka.unicode.ttf');\n" +
                                "}\n" +
                                "body{\n" +
                                "font-family:\"my\";\n" +
                                "white-space:pre;\n" +
                                "}\n" +
                                "</style>\n" +
                                "</head><body><p>" +
                                reportHtml +
                                "</p></body></html>";
                        bundle.putString("charNo", charNo);
                        bundle.putString("ReportType", "0");
                        bundle.putString("HtmlCode", htmlCode);

                        Intent intent = new Intent();
                        intent.setClass(M13_I02_ReportInfo.this, M13_I04_ExamResult.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            };
        };

        // 呼叫WebService
        new Thread() {
            public void run() {

                int year;
                int month;
                int date;

                Calendar fromDate = Calendar.getInstance();
                // Unlike startScan, which counts back 90 days, this range starts three calendar
                // months back.
                fromDate.add(Calendar.MONTH, -3);
                year = fromDate.get(Calendar.YEAR);
                month = fromDate.get(Calendar.MONTH) + 1;
                date = fromDate.get(Calendar.DATE);
                startDate = String.format("%s-%02d-%02dT00:00:00+08:00", year, month, date);

                Calendar toDate = Calendar.getInstance();
                year = toDate.get(Calendar.YEAR);
                month = toDate.get(Calendar.MONTH) + 1;
                date = toDate.get(Calendar.DATE);
                endDate = String.format("%s-%02d-%02dT00:00:00+08:00", year, month, date);

                if (comeFromReportSearch) { // 從報告查詢功能進入
                    reportHtml = service.getLabReportTextForApp(charNo, startDate, endDate);
                } else { // 從會員功能進入
                    reportHtml = service.getLabReportText(charNo, startDate, endDate);
                }
                // Posted after reportHtml is assigned, so the handler reads the new value.
                handler.sendEmptyMessage(0);
            };
        }.start();
    }

    /** Initial Group List data to ListView **/
    private void initGroupList()
    {
        // Each map holds an "ID" and a display "Name". The adapter binds only "Name" to
        // R.id.groupto, and groupIds keeps the same order so that a row position maps to its ID.
        HashMap<String, String> groupItem;

        // 群組一
        groupItem = new HashMap<String, String>();
        groupItem.put("ID", "0");
        groupItem.put("Name", getString(R.string.inspection_report_1));
        groupItems.add(groupItem);

        // 群組二
        groupItem = new HashMap<String, String>();
        groupItem.put("ID", "1");
        groupItem.put("Name", getString(R.string.inspection_report_2));
        groupItems.add(groupItem);

        groupIds[0] = "0";
        groupIds[1] = "1";

        adapter = new SimpleAdapter(M13_I02_ReportInfo.this, groupItems, R.layout.item_expandable_list_group,
                new String[] {"Name"}, new int[] {
                R.id.groupto });

        reportListView.setVisibility(View.VISIBLE);
        reportListView.setAdapter(adapter);
        reportListView.setTextFilterEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 設定頁面layout
        setContentView(R.layout.m13_i02_report_search_info);

        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.report_search_title);

        messageHelper = new DialogHelper(activityContext);

        // 取得報告查詢/會員功能之資訊
        Bundle bundle = this.getIntent().getExtras();
        birthday = bundle.getString("Birthday");
        hospitalName = bundle.getString("hospitalName");
        userName = bundle.getString("UserName");
        charNo = bundle.getString("charNo");
        comeFromReportSearch = bundle.getBoolean("comeFromReportSearch", false);

        userNameView = (TextView)findViewById(R.id.txt_m13i02_userName);//姓名
        hospitalNameView = (TextView)findViewById(R.id.txt_m13i02_hosp_name);//醫院
        idNoView = (TextView)findViewById(R.id.txt_m13i02_idno_name);//身份證號
        birthView = (TextView)findViewById(R.id.txt_m13i02_birth_name);//生日

        userNameView.setText(userName.trim());
        hospitalNameView.setText(hospitalName);
        idNoView.setText(charNo);
        // 這邊會撈到整段時間，僅取yyyy/mm/dd部分
        if (birthday.length() >= 10){
            // Keeps the first ten characters and replaces dashes with slashes, so a value shaped
            // yyyy-MM-ddT... becomes yyyy/MM/dd; shorter values are shown unchanged.
            birthday = birthday.substring(0, 10).replace("-", "/");
        }
        birthView.setText(birthday);
        // 取得報告查詢畫面ListView物件，
        reportListView = (ListView) findViewById(R.id.lst_m13i02_reportList);
        // The row position indexes groupIds, so the list order and groupIds must stay in step.
        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onGroupSelected(groupIds[position]);
            }
        });

        // Initial Group list data
        initGroupList();
    }
}
