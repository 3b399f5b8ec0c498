/*
 * Shows a patient's outpatient registrations for one hospital, and can copy them into a local
 * SQLite database with reminder alarms. Each resume runs startScan, which checks the ID number and
 * birthday on a worker thread. It then asks GetPatientInfoByChartNo, on the UI thread, for the
 * chart's birthday and name. On a match, loginHandler starts queryRecords, whose result reaches
 * resultHandler on the main thread. resultHandler either shows an error that closes the screen or
 * runs checkNewRecords, which offers to save unsaved records. Accepting runs each record in turn
 * through GetForecastVisitTime and registerHandler; addAlarms then stores rows and schedules one
 * alarm per record before the list is shown.
 */
package tw.org.fennefen.phonereg;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tw.org.fennefen.phonereg.model.AuthResult;
import tw.org.fennefen.phonereg.model.OutPatient;
import tw.org.fennefen.phonereg.model.RegQueryParams;
import tw.org.fennefen.phonereg.util.callback.DateUtils;
import tw.org.fennefen.phonereg.util.view.ActivityParent;
import tw.org.fennefen.phonereg.util.view.DialogHelper;
import tw.org.fennefen.phonereg.util.view.TitleBar;
import tw.org.fennefen.phonereg.ws.GetForecastVisitTime;
import tw.org.fennefen.phonereg.ws.GetPatientInfoByChartNo;

public class M04_i24_Reg_Query_List extends ActivityParent
{
    private String hospitalId;
    private String hospitalName;
    private String idNumber;
    private String birthday;
    /**
     * Read only from the incoming extras and passed on to the detail screen.
     */
    private String isFirst;
    private TextView idNumberView;
    private ListView listView;
    /**
     * Filled by the queryRecords worker thread before it messages resultHandler. After that, the
     * adapter, openDetail, checkNewRecords, addAlarms and registerHandler all index into it by
     * position.
     */
    private OutPatient[] records;

    /**
     * Sentinel resultCode for a birthday mismatch in startScan; it differs from the -1 default and
     * from 1, which takes the Err06 branch.
     */
    private final int errorCode = 99;
    private ProgressDialog progressDialog;
    private DialogHelper dialogHelper;

    private AuthResult loginResult;
    private String userKey;
    private String userName = "";
    private String password;
    /**
     * Besides making the web calls, its errorCode and errorMessage fields carry failure state to
     * resultHandler; startScan and showError write them directly before sending a message.
     */
    private PhoneRegService queryApi = new PhoneRegService();
    private GetPatientInfoByChartNo chartNoQuery;
    private GetForecastVisitTime forecastTask;

    /**
     * Position of the record whose visit-time forecast is in flight. retryListener resets it to 0
     * and registerHandler advances it, so only one forecast request runs at a time.
     */
    private int currentIndex = 0;

    /**
     * Built on the main thread during field setup, so the empty messages posted from worker
     * threads are handled on the UI thread, where views and dialogs may be changed.
     */
    @SuppressLint("HandlerLeak")
    Handler resultHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            TextView recordCountView = (TextView) findViewById(R.id.txt_m04i24_recordcount);
            // Both views start hidden, so a failed lookup shows only the error dialog.
            recordCountView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            // A non-empty code means failure, whether it was set by the web call, by showError or
            // by the Err06 branch of startScan; the dialog's button closes the screen.
            if (!queryApi.errorCode.equals(""))
            {
                progressDialog.dismiss();
                String error = RegUtils.translateErrorMessage(getApplicationContext(), queryApi.errorCode,
                        queryApi.errorMessage);
                dialogHelper.showText(error, new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                    }
                });
            }
            else
            {
                // Runs before the views become visible. It dismisses the progress dialog itself,
                // then either shows the list or asks whether to save the unsaved records.
                checkNewRecords();
                recordCountView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);

                TextView nameTv = (TextView) findViewById(R.id.txt_m04i24_username);
                if (!userName.equals(""))
                    nameTv.setText(userName);
                String prefix = getResources().getString(R.string.YouHave);
                String postfix = getResources().getString(R.string.RegRecs);
                // With three records this reads the localized prefix, " 3 ", the postfix and a
                // colon.
                recordCountView.setText(prefix + " " + Integer.toString(records.length) + " " + postfix + ":");
                progressDialog.dismiss();
                // An empty result still gets the count line, then the Err08 dialog closes the
                // screen.
                if (records.length == 0) {
                    String error = RegUtils.translateErrorMessage(getApplicationContext(), "Err08", "");
                    new DialogHelper(activityContext).showText(error, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                }
            }
        }
    };

    /**
     * Passes the incoming search values and every field of the tapped record to the detail screen,
     * under the keys that screen reads. OPDTimeName is resolved from opdTimeId here, so the detail
     * screen receives text.
     */
    private void openDetail(int index)
    {
        Intent intent;
        Bundle b = new Bundle();
        b.putString("hospitalID", hospitalId);
        b.putString("hospitalName", hospitalName);
        b.putString("IDNumber", idNumber);
        b.putString("Birthday", birthday);
        b.putString("strisFirst", isFirst);
        b.putString("calledNumber", records[index].calledNumber);

        b.putString("regCode", records[index].regCode);
        b.putString("regNumber", records[index].regNumber);
        b.putString("OPDDate", records[index].opdDate);
        b.putString("OPDTimeID", records[index].opdTimeId);
        b.putString("doctorCName", records[index].doctorName);
        b.putString("roomCName", records[index].roomName);
        b.putString("OPDTimeName", RegUtils.lookupOptTimeName(this, records[index].opdTimeId));
        b.putString("roomID", records[index].roomId);
        b.putString("roomCode", records[index].roomCode);
        b.putString("OPDSECTION", records[index].deptCode);
        b.putString("ESTIDATETIME", records[index].estimatedTime);
        b.putString("divName", records[index].divName);
        b.putString("OPDSECTION", records[index].deptCode);
        b.putString("roomLocation", records[index].roomLocation);
        b.putString("doctorID", records[index].doctorId);
        b.putString("paswsord", password);
        b.putString("memo",records[index].memo);
        b.putString("accountNo",records[index].accountNo);
        b.putString("canCancel",records[index].canCancel);
        b.putString("UserName", userName);
        intent = new Intent(this, M04_i25_Reg_Query_Detail.class);
        intent.putExtras(b);

        startActivity(intent);
    }

    /**
     * Sends one forecast request for the record at index. The reply arrives at registerHandler,
     * which uses currentIndex to know which record it belongs to, so index and currentIndex must
     * agree.
     */
    private void registerRecord(int index) {
        RegQueryParams queryParams = new RegQueryParams(hospitalId, records[index].opdDate,
                records[index].opdTimeId, records[index].roomId,
                records[index].regNumber);
        forecastTask = new GetForecastVisitTime(activityContext, queryParams,
                registerHandler);
        forecastTask.sendRequest();
    }

    /**
     * The network call runs off the main thread and hands off to resultHandler, because the list
     * can only be shown from the UI thread.
     */
    private void queryRecords()
    {
        Thread thread = new Thread()
        {
            @SuppressLint("SimpleDateFormat")
            public void run()
            {
                String sysD = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                // Turns today's date into the 25-character form yyyy-MM-ddT00:00:00+08:00, which
                // is what getOutPatientList is given.
                sysD = sysD + "T00:00:00+08:00";
                records = queryApi.getOutPatientList(userKey, hospitalId, sysD);
                resultHandler.sendEmptyMessage(0);
            }
        };
        thread.start();
    }

    /**
     * Receives the reply to the chart-number lookup started in startScan; the login succeeds only
     * when the birthday returned for that chart matches the one entered.
     */
    @SuppressLint("HandlerLeak")
    private Handler loginHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // 生日相符
            if (DateUtils.matchesDate(chartNoQuery.getBirthDay(), birthday))
            {
                queryRecords();
                // This name appears in the header and is saved into REG_RECORD and the reminder
                // messages.
                userName = chartNoQuery.getPatientName();
            }
            else
            {
                showError();
            }
        }
    };

    /**
     * The progress dialog stays up until resultHandler or checkNewRecords dismisses it.
     */
    private void startScan()
    {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        Thread logonThread = new Thread()
        {
            public void run()
            {
                // An ID made only of digits is taken as a chart number. The ID lookup is skipped,
                // resultCode stays -1 and the value becomes userKey directly; the birthday is
                // checked later in loginHandler.
                Boolean auth = RegUtils.isDigitsOnly(idNumber);
                int resultCode = -1;
                if (auth==false)
                {
                    loginResult = queryApi.getPatientInfoByIdNo(idNumber.toUpperCase(), birthday, 1);
                    // 生日相符
                    if (DateUtils.matchesDate(loginResult.getBirthday(), birthday))
                        resultCode = loginResult.getResultCode();
                    else
                        resultCode = errorCode;
                }

                // 99 means a birthday mismatch and 1 leads to Err06; any other code, including -1
                // for digit-only IDs, goes on to the chart lookup.
                if (resultCode == errorCode)
                {
                    showError();
                }
                else if (resultCode == 1)
                {
                    queryApi.errorCode = "Err06";
                    resultHandler.sendEmptyMessage(0);
                }
                else
                {
                    // userKey is the chart number, taken either from the ID lookup or from the
                    // typed digits; addAlarms later stores it in REG_RECORD as PATNUMBER.
                    if (auth==false)
                        userKey = loginResult.getCharNo();
                    else
                        userKey = idNumber;

                    // GetPatientInfoByChartNo is created and started on the UI thread and replies
                    // through loginHandler.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            chartNoQuery = new GetPatientInfoByChartNo(M04_i24_Reg_Query_List.this, userKey,
                                    loginHandler);
                            chartNoQuery.sendRequest();
                        }
                    });
                }
            }
        };
        logonThread.start();
    }

    /**
     * Marks the input as invalid with ErrUser and the id_or_birthday text, then goes through
     * resultHandler, which shows the message and closes the screen. It works from worker or UI
     * threads because it only posts a message.
     */
    private void showError()
    {
        queryApi.errorCode = "ErrUser";
        queryApi.errorMessage = getString(R.string.id_or_birthday);
        resultHandler.sendEmptyMessage(0);
    }

    /**
     * Caches a row's child views in its tag, so recycled rows skip the findViewById lookups.
     */
    public final class ViewHolder
    {
        TextView seqView, noonTypeView, locationView, dateView, doctorView, consultTypeView, divView;
        ImageView imageView;
    }

    /**
     * Reads records directly and addresses items only by position, so getItem and getItemId return
     * placeholders.
     */
    private class RecordAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        public RecordAdapter(Context ctx)
        {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount()
        {
            return records.length;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder = null;
            String rindex = null;

            // A new row is inflated only when no recycled view is offered; otherwise the holder
            // stored in its tag is reused.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.m04_i24_qry_reg_list_item, null);
                viewHolder = new ViewHolder();

                viewHolder.dateView = (TextView) convertView.findViewById(R.id.txt_m04i24_item_date);
                viewHolder.noonTypeView = (TextView) convertView.findViewById(R.id.txt_m04i24_item_noonType);
                viewHolder.doctorView = (TextView) convertView.findViewById(R.id.txt_m04i24_item_doctor);
                viewHolder.consultTypeView = (TextView) convertView.findViewById(R.id.txt_m04i24_item_consultType);
                viewHolder.seqView = (TextView) convertView.findViewById(R.id.txt_m04i24_item_seq);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img_m01i03_top);
                viewHolder.locationView = (TextView) convertView.findViewById(R.id.txt_m04i24_item_location);
                viewHolder.divView = (TextView) convertView.findViewById(R.id.txt_m04i24_item_div);

                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The first ten characters of opdDate, yyyy-MM-dd, lose their dashes to give the
            // yyyyMMdd string that formatDateWithWeekday receives.
            String date = records[position].opdDate.substring(0, 10).replace("-", "");
            date = RegUtils.formatDateWithWeekday(getApplicationContext(), date, "yyyy/MM/dd", 5);
            String noonType = RegUtils.lookupOptTimeName(M04_i24_Reg_Query_List.this, records[position].opdTimeId);
            String time_ = date + " " + noonType;
            viewHolder.dateView.setText(time_);
            viewHolder.noonTypeView.setText(hospitalName);
            viewHolder.doctorView.setText(records[position].doctorName);
            viewHolder.consultTypeView.setText(records[position].roomName);
            rindex = records[position].regNumber;
            viewHolder.seqView.setText(rindex);
            viewHolder.divView.setText(records[position].divName);
            viewHolder.locationView.setText(records[position].roomLocation);
            // 已有通知紀錄者顯示時鐘圖示
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.fennefen.phonereg/database/Hospital_User.db", null);
            // Matches the hospitalID and regCode pair that saveNotification keys its rows on. The
            // database is opened for every row bound and closed below.
            String strsql = "select date_notification from Notification where  hospitalID = ?  and  regCode= ? ";
            Cursor cursor = db.rawQuery(strsql, new String[] { String.valueOf(hospitalId),
                    String.valueOf(records[position].regCode) });

            if (cursor.moveToFirst())
                viewHolder.imageView.setBackgroundResource(R.drawable.table_clock_background);
            else
                viewHolder.imageView.setBackgroundResource(R.drawable.table_righ_arrow_background);
            cursor.close();
            db.close();

            return convertView;
        }
    }

    /**
     * Installs a fresh adapter over the current records. It is called when no save is offered,
     * when the save is declined, and at the end of addAlarms.
     */
    private void showList()
    {
        RecordAdapter listAdapter = new RecordAdapter(M04_i24_Reg_Query_List.this);
        listView.setAdapter(listAdapter);
    }

    /**
     * Counts the records that have no REG_RECORD row with the same hospital, dept code, date,
     * doctor and uppercased ID; addAlarms repeats this query with the same key columns. For
     * example, two records with one already saved give newCount 1 and the save prompt.
     */
    private void checkNewRecords()
    {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.fennefen.phonereg/database/Hospital_User.db", null);
        int newCount = 0;
        for (int i = 0; i < records.length; i++)
        {
            String qTxt = "Select count(*) RecCount FROM REG_RECORD WHERE HOSPITAL=? AND DEPTCODE=? AND DATE=? AND DOCTORID=? AND IDNAMBER=? ";
            Cursor c = db.rawQuery(qTxt, new String[] { String.valueOf(records[i].hospital),
                    String.valueOf(records[i].deptCode), String.valueOf(records[i].opdDate),
                    String.valueOf(records[i].doctorId), idNumber.toString().toUpperCase() });
            if (c.moveToFirst() && c.getInt(c.getColumnIndex("RecCount")) == 0)
                newCount++;
        }
        progressDialog.dismiss();
        // Any unsaved record triggers the prompt. Accepting runs retryListener and the forecast
        // chain; declining just shows the list.
        if (newCount != 0)
            dialogHelper.showMessageWithButtons(R.string.AddToRecRecord, retryListener, cancelListener);
        else
            showList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m04_i24_qry_reg_list);

        TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.qryResult);

        Bundle bundle = getIntent().getExtras();

        dialogHelper = new DialogHelper(activityContext);
        hospitalId = bundle.getString("hospitalID");
        hospitalName = bundle.getString("hospitalName");
        idNumber = bundle.getString("IDNumber");
        // Birthday is converted once by formatCompactDate here, and that form is what matchesDate
        // compares and what addAlarms stores.
        birthday = DateUtils.formatCompactDate(bundle.getString("Birthday"));
        isFirst = bundle.getString("strisFirst");

        idNumberView = (TextView) findViewById(R.id.txt_m04i24_idnumber);
        idNumberView.setText(idNumber);

        listView = (ListView) findViewById(R.id.lst_m04i24_register);
        // The tapped position indexes records directly in openDetail.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                openDetail(position);
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clears the old list and reruns the whole lookup on every resume, including on return
        // from the detail screen.
        listView.setAdapter(null);

        startScan();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    /**
     * Inserts or updates the reminder for one registration, keyed by hospitalID and RegCode, and
     * returns its alarmsn, which addAlarms uses as the PendingIntent request code. An existing row
     * keeps its number and only gets the new time; a new row gets one more than the highest
     * alarmsn. SQL errors are printed and ignored, and the number is returned anyway.
     */
    private String saveNotification(String hospitalID, String RegCode, String date_notification, String strmsg)
    {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.fennefen.phonereg/database/Hospital_User.db", null);
        String strsql = "";
        String alarmsn = "";

        strsql = "select alarmsn from Notification where  hospitalID = ?  and  regCode= ? ";
        Cursor cursor = db.rawQuery(strsql, new String[] { String.valueOf(hospitalID), String.valueOf(RegCode) });
        if (cursor.moveToFirst())
        {
            alarmsn = Integer.toString(cursor.getInt(cursor.getColumnIndex("alarmsn")));
            strsql = "update Notification set date_notification=? where alarmsn=? and hospitalid=? ";
            try
            {
                db.execSQL(strsql, new Object[] { String.valueOf(date_notification), alarmsn, String.valueOf(hospitalID) });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            strsql = "select max(alarmsn) as alarmsn from Notification";
            cursor = db.rawQuery(strsql, null);
            if (cursor.moveToFirst())
                alarmsn = Integer.toString(cursor.getInt(cursor.getColumnIndex("alarmsn")) + 1);
            else
                alarmsn = "1";

            strsql = "insert into Notification(alarmsn,hospitalid,regCode,date_notification,msg) " +
                    "values(?,?,?,?,? )";
            try
            {
                db.execSQL(strsql, new Object[] { alarmsn, String.valueOf(hospitalID), String.valueOf(RegCode),
                        String.valueOf(date_notification), String.valueOf(strmsg) });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return alarmsn;
    }

    /**
     * For each record, addAlarms saves a REG_RECORD row if none exists, builds the reminder text
     * and computes a time one hour before the session. It stores that time via saveNotification
     * and schedules a broadcast for it. The list is shown at the end.
     */
    @SuppressLint("SimpleDateFormat")
    private void addAlarms()
    {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase("/data/data/tw.org.fennefen.phonereg/database/Hospital_User.db", null);
        String strSql = "";
        for (int i = 0; i < records.length; i++)
        {
            //判斷該筆掛號資料是否已加入系統，加入與沒加入執行的事情不同

            String qTxt = "Select count(*) RecCount FROM REG_RECORD WHERE HOSPITAL=? AND DEPTCODE=? AND DATE=? AND DOCTORID=? AND IDNAMBER=? ";
            Cursor c = db.rawQuery(qTxt, new String[] { String.valueOf(records[i].hospital),
                    String.valueOf(records[i].deptCode), String.valueOf(records[i].opdDate),
                    String.valueOf(records[i].doctorId), idNumber.toUpperCase() });
            boolean isSaved = false;
            int num = 0;
            // A query that returns no row counts as already saved, so nothing is inserted in that
            // case.
            if (c.moveToFirst())
            {
                num = c.getInt(c.getColumnIndex("RecCount"));
                if (num == 0)
                    isSaved = false;
                else
                    isSaved = true;
            }
            else
            {
                isSaved = true;
            }

            if (!isSaved)
            {
                strSql = "INSERT INTO REG_RECORD ";
                strSql += "(HOSPITAL,DEPTCODE,DEPTNAME,DATE,DOCTOR,DOCTORID,IDNAMBER,BIRTHDAY,OPDTIMEID,IDTYPE ,PATNUMBER ,USERNAME ,REGCODE ,NOTICE ,REGNUMBER ,ROOMCODE ,ROOMID ) ";
                strSql += "VALUES ";
                // IDTYPE is always written as an empty string; the sixteen placeholders follow the
                // remaining columns in order, so PATNUMBER gets userKey and NOTICE gets memo.
                strSql += "(?,?,?,?,?,?,?,?,?,'' ,? ,? ,?,?,?,?,?) ";
                db.execSQL(strSql, new Object[] { String.valueOf(records[i].hospital), String.valueOf(records[i].deptCode),
                        String.valueOf(records[i].divName), String.valueOf(records[i].opdDate),
                        String.valueOf(records[i].doctorName), String.valueOf(records[i].doctorId),
                        idNumber.toUpperCase(), String.valueOf(birthday), String.valueOf(records[i].opdTimeId),
                        String.valueOf(userKey), String.valueOf(userName), String.valueOf(records[i].regCode),
                        String.valueOf(records[i].memo), String.valueOf(records[i].regNumber),
                        String.valueOf(records[i].roomCode), String.valueOf(records[i].roomId) });
            }

            String strUserName = "";
            if (!userName.equals(""))
                strUserName = "(" + userName + ")";

            // An empty opdDate is passed on as is; otherwise its first ten characters are used
            // without dashes.
            String strDate = records[i].opdDate;
            if(!records[i].opdDate.equals(""))
                strDate = records[i].opdDate.substring(0, 10).replace("-", "");
            strDate = RegUtils.formatDateWithWeekday(getApplicationContext(), strDate, "yyyy/MM/dd", 4);

            // The same text goes into the Notification row and the alarm broadcast, including the
            // estimatedTime that registerHandler filled in.
            String strMessage = "院區 : " + hospitalName +
                    "\n日期 : " + strDate + RegUtils.lookupOptTimeName(M04_i24_Reg_Query_List.this, records[i].opdTimeId) +
                    "\n科別 : " + records[i].divName + " 診室 : " + records[i].roomCode +
                    "\n醫師 : " + records[i].doctorName + " 診號 : " + records[i].regNumber +
                    "\n說明 : " + records[i].memo +
                    "\n預定看診時間 : " + records[i].estimatedTime;

            String strSDate = records[i].opdDate;

                // The indices below assume opdDate has the 25-character yyyy-MM-ddTHH:mm:ss+08:00
                // form, so the appended noon time starts at index 25: its first two characters are
                // the hour and the rest are the minutes. An appended 1330 sets 13:30.
                strSDate = strSDate + RegUtils.lookupNoonTime(M04_i24_Reg_Query_List.this, records[i].opdTimeId);

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.valueOf(strSDate.substring(0, 4)));
            cal.set(Calendar.MONTH, Integer.valueOf(strSDate.substring(5, 7)) - 1);
            cal.set(Calendar.DATE, Integer.valueOf(strSDate.substring(8, 10)));
            cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(strSDate.substring(25, 27)));
            cal.set(Calendar.MINUTE, Integer.valueOf(strSDate.substring(27, strSDate.length())));
            // Field 11 is Calendar.HOUR_OF_DAY, so the time moves back one hour, for example 13:30
            // to 12:30; 00:30 rolls back to 23:30 on the previous day.
            cal.add(11, -1);

            // This yyyyMMddHHmm string is what saveNotification stores, and the next block parses
            // it back by the fixed positions 0-4, 4-6, 6-8, 8-10 and 10-12.
            strSDate = new SimpleDateFormat("yyyyMMddHHmm").format(cal.getTime());

            String pid = saveNotification(hospitalId, records[i].regCode, strSDate, strMessage);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, Integer.valueOf(strSDate.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.valueOf(strSDate.substring(4, 6)) - 1);
            calendar.set(Calendar.DATE, Integer.valueOf(strSDate.substring(6, 8)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(strSDate.substring(8, 10)));
            calendar.set(Calendar.MINUTE, Integer.valueOf(strSDate.substring(10, 12)));
            calendar.set(Calendar.SECOND, 0);

            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putString("msg", strMessage);
            b.putString("pid", pid);
            intent.putExtras(b);
            // The package restricts the broadcast to this app, and the action selects its
            // receiver.
            intent.setPackage(getPackageName());
            intent.setAction("tw.org.fennefen.phonereg.action.BC_ACTION");
            // The request code is pid with FLAG_UPDATE_CURRENT. A record that already had a
            // reminder reuses its alarmsn, so the same PendingIntent is updated and set replaces
            // its earlier alarm instead of adding a second one.
            PendingIntent pendIntent = PendingIntent.getBroadcast(this, Integer.valueOf(pid), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarmManager != null)
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendIntent);

        }

        showList();
    }

    /**
     * Starts the forecast chain at the first record. It is reached only from the save prompt,
     * which appears only when records is non-empty.
     */
    private OnClickListener retryListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            currentIndex = 0;
            registerRecord(0);
        }
    };

    private OnClickListener cancelListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showList();
        }
    };

    /**
     * Each forecast reply stores its estimate on records[currentIndex] and requests the next
     * record; after the last one, addAlarms runs. With three records, the replies for 0 and 1
     * advance the chain and the reply for 2 calls addAlarms. Messages with another what value are
     * ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler registerHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == R.id.response)
            {
                records[currentIndex].estimatedTime = forecastTask.getEstimateMessage();
                if (currentIndex == records.length - 1)
                    addAlarms();
                else
                {
                    currentIndex++;
                    registerRecord(currentIndex);
                }
            }
        }
    };
}
