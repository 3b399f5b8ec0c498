/*
 * Lists the exam report records passed in as a serialized string and opens one record as an HTML
 * table. onCreate reads charNo, deserializes "reportList" into reports, sets the click listener
 * and calls startScan. startScan copies each record into a map and binds its exam time and type
 * name to the rows. A tap uses the row position to pick the same index in reports and passes five
 * of its fields to openExamResult, which formats them into a table and starts the exam-result
 * screen with ReportType "1".
 */
package tw.org.fennefen.phonereg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import tw.org.fennefen.phonereg.model.SerializableRecord;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;

public class M13_I03_ReportCheckList extends ActivityParent {

    private ListView listView;
    private ArrayList<HashMap<String, String>> items;
    private SimpleAdapter adapter;
    private DialogHelper messageHelper;
    private String charNo;
    /**
     * Set only from the deserialized extra; its order defines the row order.
     */
    SerializableRecord[] reports;

    private void startScan() {
        // The item list is rebuilt on each call. Keys follow the record fields first through sixth
        // in order, but only "ExamTime" and "TypeName" are shown.
        items = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < reports.length; i++) {

            HashMap<String, String> item = new HashMap<String, String>();
            item.put("TypeName", reports[i].first);
            item.put("ReportTime", reports[i].second);
            item.put("ReportText", reports[i].third);

            item.put("ExamTime", reports[i].fourth);
            item.put("PlanDesc", reports[i].fifth);
            item.put("ExamUserName", reports[i].sixth);
            items.add(item);
        }
        // Row i shows reports[i], so the click position indexes reports directly.
        adapter = new SimpleAdapter(M13_I03_ReportCheckList.this,
                items, R.layout.m13_i04_check_item, new String[] {
                "ExamTime", "TypeName"}, new int[] {
                R.id.m13_i04_ExamTime, R.id.m13_i04_ExamTitle});

        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
    }

    /**
     * The arguments fill the five %s slots in order: Time, Title, reportText, doctor, reportTime.
     * Each table row pairs a label with its value, and the rows alternate background colours.
     */
    private void openExamResult(String Time, String Title, String reportText, String doctor, String reportTime) {

        Bundle bundle = new Bundle();
        // The width is written 30%% because String.format treats a lone % as a specifier; the
        // output reads 30%.
        bundle.putString("HtmlCode", String.format("<html>" +
                "<table border=1 style=\"border-collapse: collapse;\">" +
                "<tr style=\"background-color:#d6e0e5\">" +
                "<td style=\"width: 30%%;\" align=\"center\"; valign=\"middle\";>" +
                "<font color=\"#000000\">檢查日期</font>" +
                "</td>" +
                "<td  align=\"center\"; valign=\"middle\";>" +
                "<font color=\"#000000\">%s</font>" +
                "</td>" +
                "</tr>" +

                "<tr style=\"background-color:#FFFFFF\">" +
                "<td align=\"center\"; valign=\"middle\";>" +
                "<font color=\"#000000\">檢查摘要</font>" +
                "</td>" +
                "<td   align=\"center\"; valign=\"middle\";>" +
                "<font color=\"#000000\">%s</font>" +
                "</td>" +
                "</tr>" +

                "<tr style=\"background-color:#d6e0e5\">" +
                "<td   align=\"center\"; valign=\"middle\";>" +
                "<font color=\"#000000\">報告內容</font>" +
                "</td>" +
                "<td   align=\"center\"; valign=\"middle\";>" +
                "<font color=\"#000000\">%s</font>" +
                "</td>" +
                "</tr>" +

                "<tr style=\"background-color:#FFFFFF\">" +
                "<td   align=\"center\"; valign=\"middle\";>" +
                "<font color=\"#000000\">報告導師</font>" +
                "</td>" +
                "<td   align=\"center\"; valign=\"middle\";>" +
                "<font color=\"#000000\">%s</font>" +
                "</td>" +
                "</tr>" +

                "<tr style=\"background-color:#d6e0e5\">" +
                "<td   align=\"center\"; valign=\"middle\";>" +
                "<font color=\"#000000\">報告日期</font>" +
                "</td>" +
                "<td   align=\"center\"; valign=\"middle\";>" +
                "<font color=\"#000000\">%s</font>" +
                "</td>" +
                "</tr>" +
                "</table>" +
                "</html>", Time, Title, reportText, doctor, reportTime));
        // ReportType "1" makes the result screen show the second report title.
        bundle.putString("ReportType", "1");

        Intent intent = new Intent();
        intent.setClass(this, M13_I04_ExamResult.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 設定頁面layout
        setContentView(R.layout.m13_i03_report_check_list);

        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.inspection_report_2);

        // 取得報告查詢/會員功能之資訊
        Bundle bundle = this.getIntent().getExtras();
        charNo = bundle.getString("charNo");
        try {
            String someSerializedString = bundle.getString("reportList");
            // On failure the exception is only printed, and reports stays unset.
            reports = (SerializableRecord[]) Serializer.deserialize(someSerializedString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        messageHelper = new DialogHelper(activityContext);
        // 取得報告查詢畫面ListView物件，
        listView = (ListView) findViewById(R.id.lst_m13i03_checkdatalist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The argument order differs from the map keys: fourth fills Time, fifth Title,
                // third the report text, sixth the doctor and second the report time.
                openExamResult(reports[position].fourth, reports[position].fifth, reports[position].third, reports[position].sixth, reports[position].second);
            }
        });

        // Initial Group list data
        startScan();
    }
}
