/*
 * Shows today's call-queue status for one clinic room and session. The header is filled from the
 * launching intent's extras, then a background request fetches a status-mark string in which each
 * non-space character stands for one queue position. The reply reaches the UI thread through a
 * Handler, is stripped of spaces, and drives a five-column grid drawn by MarkAdapter, along with
 * counts of done and not-yet-seen patients. Each status display also starts a second background
 * request for the number now being called. Fields rawResponse, statusChars and seqIndexes are
 * shared between these steps and must be set in that order before the adapter draws; the update
 * button repeats the whole refresh.
 */
package tw.org.fennefen.phonereg;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import tw.org.fennefen.phonereg.model.ExtendedRecord;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.TitleBar;

/**
 * Both network calls run on plain threads and report back through Handlers created on the UI
 * thread, so every view update happens there.
 */
public class M06_I12_CallQryDetail extends ActivityParent implements View.OnClickListener {

    /**
     * Shared by both requests: each request replaces it with a new dialog, and each handler
     * dismisses the dialog that is current when its result arrives.
     */
    private ProgressDialog progressDialog;
    private ListView listView;

    /**
     * Status marks with all spaces removed, one char per occupied queue position; the adapter
     * reads this array directly, so it must be set before the adapter is attached.
     */
    private char statusChars[];
    /**
     * Parallel to statusChars: the 1-based position in rawResponse of each mark, shown as that
     * cell's number.
     */
    private int[] seqIndexes;
    /**
     * Number now being called, or "0" when the service returns the literal anyType{}.
     */
    private String nowSeqNo;
    /**
     * UI components in this screen
     */
    private tw.org.fennefen.phonereg.util.view.DialogHelper alertHelper;
    private Button updateButton;
    private TextView consultDateView, consultNoonView, doctorView, divisionView, nowDateView,
            nowSeqView, doneView, noVisitView, roomView;
    /**
     * values from the intent extras
     */
    private String zone;
    private String divisionName;
    private String doctorName;
    private String opdDate;
    private String opdTimeId;

    private String roomCode;
    private String roomId;
    private String roomName;
    private String subDoctorId;

    //queue infos holding the current seq number
    private ExtendedRecord queueInfos[];

    //response messages from call status mark view query method
    private String rawResponse = "";
    //raw response with all spaces deleted
    private String compactResponse = "";


    /**
     * Counts of done and not-visited marks over rawResponse, reset at the start of each display.
     */
    private  int doneCount, noVisitCount;

    /**
     * set initial value of the input page
     */
    private  void startScan( )
    {
        // Zone "A" (case-insensitive) selects the first hospital title and any other value the
        // second; the chosen title goes into the noon view.
        String[] zoneNames = getResources().getStringArray(R.array.hospital_name_title);
        String strZoneCode = (zone.equalsIgnoreCase("A")) ? zoneNames[0] : zoneNames[1];
        consultNoonView.setText(strZoneCode);

        //set room code
        roomView.setText(roomCode);

        // Takes the first ten characters of opdDate (expected as yyyy-MM-dd) and removes the
        // dashes to get yyyyMMdd. It then formats that with its weekday and appends the session
        // name looked up from opdTimeId.
        String strConsultDate = RegUtils.formatDateWithWeekday(getApplicationContext(), opdDate.substring(0, 10).replace("-", ""), "yyyy/MM/dd", 5) + " " + RegUtils.lookupOptTimeName(this, opdTimeId);
        consultDateView.setText(strConsultDate);

        //set division name
        divisionView.setText(divisionName);

        //set doctor's name, if it is a substitute doctor service, show the additional info
        String strDoctorName = doctorName;
        // subDoctorId must be non-null; an empty string means there is no substitute, so no marker
        // is appended.
        if (!subDoctorId.equals("")) {
            strDoctorName += "<font color='red'>代診</font>";
        }
        // Html.fromHtml makes the red font tag render as colour instead of appearing as literal
        // text.
        doctorView.setText(Html.fromHtml(strDoctorName));
    }

    /**
     * set listview height by the real height of contents
     */
    public static void setListViewHeight(ListView listView) {

        // Sizes the list to its full content so every row is laid out at once. It starts from 20
        // extra pixels, adds each row's measured height, then adds the dividers between rows. For
        // 3 rows of 40 px and a 2 px divider, height = 20 + 120 + 2*2 = 144.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 20;
        for (int i=0; i < listAdapter.getCount(); i++) {
            // Inflates a fresh row for each position, with no recycled view, and measures it
            // unconstrained, since measure(0, 0) means UNSPECIFIED for both dimensions.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()-1));
        listView.setLayoutParams(params);
    }

    /**
     * statusMarks is the space-free form, while sequence numbers and counts are taken from
     * rawResponse, so both must describe the same reply. fetchNowSeqNo runs on its own thread and
     * updates nowSeqView later, so the grid and the current number arrive independently.
     */
    private void showQueueStatus (String statusMarks) {
        doneCount = noVisitCount = 0;
        nowDateView = (TextView) findViewById(R.id.tv_m06_i12_DateNow);
        fetchNowSeqNo();
        // Time stamp of this refresh, in device local time.
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        String strDate = sdFormat.format(date);
        nowDateView.setText(strDate);

        statusChars = statusMarks.toCharArray();

        //set up the two-dimensional marks list
        int rows = statusChars.length / 5;
        // rows is the ceiling of length / 5; for example, 12 marks give 2 + 1 = 3 rows.
        if (statusChars.length % 5 > 0) rows++;
        int cols = 5;

        char[][] markArray =  new char[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if ((row * cols + col) < statusChars.length)
                    markArray[row][col] = statusChars[(row * cols) + col];
            }
        }

        //set up the index list, with the invalid seq number indicated as " "
        seqIndexes = new int[statusChars.length];
        // Records the 1-based index of each non-space char in rawResponse. Spaces still advance i,
        // so they leave gaps in the numbering. Example: rawResponse "5 2C" gives compact "52C" and
        // seqIndexes {1, 3, 4}.
        for ( int indexPos = 0, i = 0; i < rawResponse.length(); i++) {
            String tempIndexValue = rawResponse.substring(i, i+1);
            if (!tempIndexValue.equals(" ")) {
                seqIndexes[indexPos] = i + 1;
                indexPos++;
            }
        }

        // Counts by deleting characters and comparing lengths, since each '5' or 'C' removed
        // shortens the string by one. For "5 2C", done = 4 - 2 = 2.
        doneCount = rawResponse.length() - rawResponse.replace("5", "").replace("C", "").length();
        // Same technique for '1', '2', '3' and 'D'; for "5 2C" this gives 4 - 3 = 1.
        noVisitCount = rawResponse.length() - rawResponse.replace("1", "").replace("2", "").replace("3", "").replace("D", "").length();

        doneView.setText(Integer.toString(doneCount));
        noVisitView.setText(Integer.toString(noVisitCount));

        // A new adapter is built on every refresh, because getCount and getView read statusChars
        // and seqIndexes at draw time. The height pass runs after the adapter is set so it
        // measures the new rows.
        MarkAdapter adapter = new MarkAdapter(this);
        listView.setAdapter(adapter);
        setListViewHeight(listView);

    }

    /**
     * Queries the status marks for the device's current date at midnight with a fixed +08:00
     * offset, for room roomId and session opdTimeId. The thread only stores the reply and signals;
     * all parsing and view updates happen in handleMessage on the UI thread that created the
     * Handler.
     */
    private void refreshCallStatus() {
        final PhoneRegService phoneRegService = new PhoneRegService();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // A non-empty errorCode on the service object takes precedence over any reply and
                // is shown translated; nothing else on screen changes.
                if (!phoneRegService.errorCode.equals("")){
                    progressDialog.dismiss();
                    String errorMessage = phoneRegService.errorMessage;
                    errorMessage = RegUtils.translateErrorMessage(getApplicationContext(), phoneRegService.errorCode, errorMessage);
                    alertHelper.showText(errorMessage);
                }
                else {
                    progressDialog.dismiss();
                    // An empty or one-character response is treated as no data and shown as Err05
                    // instead of a grid.
                    if (rawResponse.length() <= 1) {
                        alertHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err05", ""));
                    }
                    else {
                        // Drops at most one leading space so that the first mark counts as
                        // position 1 in seqIndexes.
                        if (rawResponse.substring(0, 1).equals(" ")) rawResponse = rawResponse.substring(1, rawResponse.length());
                        // rawResponse keeps its inner spaces for numbering, while compactResponse
                        // holds only the marks.
                        compactResponse = rawResponse.replace(" ", "");
                        showQueueStatus(compactResponse);
                    }
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                Date date = new Date();
                SimpleDateFormat sDF = new SimpleDateFormat("yyyy-MM-dd");
                // Produces yyyy-MM-dd from the device date followed by T00:00:00+08:00.
                String requestDate = sDF.format(date)+ "T00:00:00+08:00";
                // Blocking service call kept off the UI thread; the handler reads errorCode and
                // errorMessage from the same service object after the message arrives.
                rawResponse = phoneRegService.getViewStatusMark(zone, requestDate, opdTimeId, roomId);
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Asks for the current call number using today's date as both bounds, together with roomId and
     * opdTimeId, and writes the result into nowSeqView.
     */
    private void fetchNowSeqNo() {
        final PhoneRegService phoneRegService = new PhoneRegService();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (!phoneRegService.errorCode.equals("")){
                    progressDialog.dismiss();
                    String errorMessage = phoneRegService.errorMessage;
                    errorMessage = RegUtils.translateErrorMessage(getApplicationContext(), phoneRegService.errorCode, errorMessage);
                    alertHelper.showText(errorMessage);
                }
                else {
                    progressDialog.dismiss();
                    // An empty result is reported as Err05 instead of showing a number.
                    if (queueInfos.length == 0) {
                        alertHelper.showText(RegUtils.translateErrorMessage(getApplicationContext(), "Err05", ""));
                    }
                    else {
                        // The literal "anyType{}" in the fourth field is displayed as 0.
                        nowSeqNo = ("anyType{}".equals(queueInfos[0].fourth)) ? "0" : queueInfos[0].fourth;
                        nowSeqView.setText(nowSeqNo);
                    }
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                Date date = new Date();
                SimpleDateFormat sDF = new SimpleDateFormat("yyyy-MM-dd");
                String requestDate = sDF.format(date)+ "T00:00:00+08:00";
                queueInfos = phoneRegService.getNowSeqNo(requestDate, requestDate, roomId, opdTimeId);
                handler.sendEmptyMessage(0);
            }
        }.start();
    }


    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        // Only the update button is handled; any other view id does nothing.
        if (viewId == R.id.btn_m06_i12_Update) {
            refreshCallStatus();
        }

        return;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.m06_i12_call_qry_detail);

        //fetch parameters from intent extras
        Bundle inDataBundle = this.getIntent().getExtras();
        // Extras are read without null checks, and zone, opdDate, opdTimeId and subDoctorId are
        // dereferenced in startScan, so the launching screen must supply them.
        zone = inDataBundle.getString("Zone");
        divisionName = inDataBundle.getString("divCName");
        doctorName = inDataBundle.getString("doctorCName");
        opdDate = inDataBundle.getString("OPDDate");
        opdTimeId = inDataBundle.getString("OPDTimeID");
        roomCode = inDataBundle.getString("roomCode");
        roomId = inDataBundle.getString("roomID");
        roomName = inDataBundle.getString("roomCName");
        subDoctorId = inDataBundle.getString("subDoctorID");

        //DialogHelper popups an alert window
        alertHelper= new tw.org.fennefen.phonereg.util.view.DialogHelper(activityContext);
        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.qryCallingStatus2);

        //insert event handling for UI components
        updateButton = (Button) findViewById(R.id.btn_m06_i12_Update);
        updateButton.setOnClickListener(this);

        //insert object for UI components
        consultDateView = (TextView) findViewById(R.id.txt_m06i12_consult_date);
        consultNoonView = (TextView) findViewById(R.id.txt_m06i12_consult_noon);
        doctorView = (TextView) findViewById(R.id.txt_m06i12_doctor);
        divisionView = (TextView) findViewById(R.id.txt_m06i12_consult_div);
        roomView = (TextView) findViewById(R.id.txt_m06i12_roomID);
        nowDateView = (TextView) findViewById(R.id.tv_m06_i12_DateNow);
        nowSeqView = (TextView) findViewById(R.id.tv_m06_i12_nowSeqNo);
        doneView = (TextView) findViewById(R.id.tv_m06_i12_doneNumber);
        noVisitView = (TextView) findViewById(R.id.tv_m06_i12_NoVisitNumber);
        listView = (ListView) findViewById(R.id.lst_m06_i12_mark_list);


        //set parameters displaying on the screen
        startScan();

        // startScan fills the header from the extras just above, and the first status request then
        // starts immediately, without a button press.
        refreshCallStatus();
    }

    /**
     * View holder for one grid row, stored as the row's tag so that recycled rows skip the five
     * findViewById lookups.
     */
    public final class MarkHolder {
        TextView markView0, markView1, markView2, markView3, markView4;
    }

    /**
     * One list item per row of five marks. Items carry no data objects, so getItem and getItemId
     * return placeholders and getView reads statusChars and seqIndexes directly.
     */
    private class MarkAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MarkAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            int itemCount;

            // Same ceiling as in showQueueStatus: 7 marks give 1 + 1 = 2 rows.
            itemCount = statusChars.length / 5;
            if (statusChars.length % 5 > 0) {
                itemCount += 1;
            }

            return itemCount;
        }

        @Override
        public Object getItem(int arg0) {
            Log.d("adapter", "getItem");
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            Log.d("adapter", "getItemId");
            return 0;
        }

        @Override

        //position is the row number of the list
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("adapter", "getView");
            MarkHolder markHolder;
            // Inflates and binds only for a new row; a recycled row reuses the holder stored in
            // its tag.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.m06_i12_call_query_detail_listitem, null);
                markHolder = new MarkHolder();
                markHolder.markView0 = (TextView) convertView.findViewById(R.id.txt_m06i12_item0_mark);
                markHolder.markView1 = (TextView) convertView.findViewById(R.id.txt_m06i12_item1_mark);
                markHolder.markView2 = (TextView) convertView.findViewById(R.id.txt_m06i12_item2_mark);
                markHolder.markView3 = (TextView) convertView.findViewById(R.id.txt_m06i12_item3_mark);
                markHolder.markView4 = (TextView) convertView.findViewById(R.id.txt_m06i12_item4_mark);
                convertView.setTag(markHolder);
            }
            else {
                markHolder = (MarkHolder) convertView.getTag();
            }

            // Index of the first mark in this row; for example, row 2 starts at mark 10 and covers
            // marks 10 to 14.
            int curMarkPos = 5*position;


            //set the status view for the marks
            //'5' and 'C' both mark a finished consultation
            if ((curMarkPos+1) <= statusChars.length) {
                // Cell k of the row is filled only when mark curMarkPos + k exists; the cell shows
                // that mark's sequence number and takes its background from the mark.
                markHolder.markView0.setText(seqIndexes[curMarkPos]+"");
                // '2' is drawn as visiting, 'D' as cancelled, and '1', '3' and any other char as
                // not yet seen.
                switch (statusChars[curMarkPos]) {
                    case '5':
                        //set all these place to the consulted status mark
                    case 'C':
                        markHolder.markView0.setBackgroundResource(R.drawable.status_done);
                        break;
                    case '2':
                        markHolder.markView0.setBackgroundResource(R.drawable.status_visiting);
                        break;
                    case 'D':
                        markHolder.markView0.setBackgroundResource(R.drawable.status_cancel);
                        break;
                    case '1':
                    case '3':
                    default:
                        markHolder.markView0.setBackgroundResource(R.drawable.status_no_visit);
                        break;
                }
            }
            else {
                // Past the last mark the cell is blanked to white with no text, which also clears
                // values left in a recycled row. With 12 marks, row 2 fills cells 0 and 1 and
                // blanks cells 2 to 4.
                markHolder.markView0.setBackgroundResource(R.color.colorWhite);
                markHolder.markView0.setText("");
            }

            if ((curMarkPos+2) <= statusChars.length) {
                // Cells 1 to 4 repeat the same mapping at offsets 1 to 4.
                markHolder.markView1.setText(seqIndexes[curMarkPos+1]+"");
                switch (statusChars[curMarkPos+1]) {
                    case '5':
                    case 'C':
                        markHolder.markView1.setBackgroundResource(R.drawable.status_done);
                        break;
                    case 'D':
                        markHolder.markView1.setBackgroundResource(R.drawable.status_cancel);
                        break;
                    case '2':
                        markHolder.markView1.setBackgroundResource(R.drawable.status_visiting);
                        break;
                    default:
                        markHolder.markView1.setBackgroundResource(R.drawable.status_no_visit);
                        break;
                }
            }
            else {
                markHolder.markView1.setBackgroundResource(R.color.colorWhite);
                markHolder.markView1.setText("");
            }

            if ((curMarkPos+3) <= statusChars.length) {
                markHolder.markView2.setText(seqIndexes[curMarkPos+2]+"");
                switch (statusChars[curMarkPos+2]) {
                    case '5':
                    case 'C':
                        markHolder.markView2.setBackgroundResource(R.drawable.status_done);
                        break;
                    case 'D':
                        markHolder.markView2.setBackgroundResource(R.drawable.status_cancel);
                        break;
                    case '2':
                        markHolder.markView2.setBackgroundResource(R.drawable.status_visiting);
                        break;
                    default:
                        markHolder.markView2.setBackgroundResource(R.drawable.status_no_visit);
                        break;
                }
            }
            else {
                markHolder.markView2.setBackgroundResource(R.color.colorWhite);
                markHolder.markView2.setText("");
            }

            if ((curMarkPos+4) <= statusChars.length) {
                markHolder.markView3.setText(seqIndexes[curMarkPos+3]+"");
                switch (statusChars[curMarkPos+3]) {
                    case '5':
                    case 'C':
                        markHolder.markView3.setBackgroundResource(R.drawable.status_done);
                        break;
                    case 'D':
                        markHolder.markView3.setBackgroundResource(R.drawable.status_cancel);
                        break;
                    case '2':
                        markHolder.markView3.setBackgroundResource(R.drawable.status_visiting);
                        break;
                    default:
                        markHolder.markView3.setBackgroundResource(R.drawable.status_no_visit);
                        break;
                }
            }
            else {
                markHolder.markView3.setBackgroundResource(R.color.colorWhite);
                markHolder.markView3.setText("");
            }

            if ((curMarkPos+5) <= statusChars.length) {
                markHolder.markView4.setText(seqIndexes[curMarkPos+4]+"");
                switch (statusChars[curMarkPos+4]) {
                    case '5':
                    case 'C':
                        markHolder.markView4.setBackgroundResource(R.drawable.status_done);
                        break;
                    case 'D':
                        markHolder.markView4.setBackgroundResource(R.drawable.status_cancel);
                        break;
                    case '2':
                        markHolder.markView4.setBackgroundResource(R.drawable.status_visiting);
                        break;
                    default:
                        markHolder.markView4.setBackgroundResource(R.drawable.status_no_visit);
                        break;
                }
            }
            else {
                markHolder.markView4.setBackgroundResource(R.color.colorWhite);
                markHolder.markView4.setText("");
            }

            return convertView;
        }
    }
}
