/*
 * Lists a patient's unpaid clinic fees at one hospital, lets the user tick the fees to pay, choose
 * a bank and account, and send them as one payment. The intent extras choose the path: type "S" is
 * the scan path, which fetches one clinic number's fees and adds them to a batch cached in shared
 * preferences, while any other or no type fetches every fee for the ID number and birthday. Each
 * network call runs on a new thread that stores its result in a field and posts to a Handler,
 * whose callback reads that field on the UI thread. The list adapter, the check-box taps and the
 * payment step all share feeItems, selectedItems, feeSum and selectedCount, and every total shown
 * is feeSum plus the integer held in bankFeeText. After a successful payment the bank details can
 * be saved into the cached family map, and the query screen opens.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.RegUtils;
import tw.org.fennefen.phonereg.paymentActive.data.PaymentApiClient;
import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;
import tw.org.fennefen.phonereg.paymentActive.data.PayInfo;
import tw.org.fennefen.phonereg.paymentActive.data.PaymentDetail;
import tw.org.fennefen.phonereg.paymentActive.data.ReceiptDetail;
import tw.org.fennefen.phonereg.paymentActive.data.ReceiptRecord;
import tw.org.fennefen.phonereg.util.view.DialogHelper;

/**
 * The activity is also the click listener for the back, next and pay buttons, the bank row, the
 * precautions text and the precautions check box; onClick dispatches on the view id.
 */
public class M10_I03_Fee_List extends FragmentActivity implements View.OnClickListener {

    /**
     * Sent as the payment mode with the payment request. It becomes "AppWithAdminFee" when the
     * result for request code 104 carries Checked equal to "true".
     */
    private String payMode = "1";
    private boolean skipLayout = true;
    /**
     * True from the user's confirmation until the payment reply is handled; onBackPressed ignores
     * Back while it is set.
     */
    private boolean paying = false;
    /**
     * Read from the "SaveUserData" preferences. When true, saveUserData keeps the upper-cased ID
     * number and birthday, and openQueryPage writes the bank details into the family map after a
     * successful payment.
     */
    private boolean remindCheck = true;

    private TextView headerText;
    private Button nextButton;
    private Button backButton;
    private ListView feeListView;
    /**
     * Holds the bank fee as integer text. It is set from the bank query, and every total and the
     * payment request parse it.
     */
    private TextView bankFeeText;
    /**
     * Shows feeSum plus the bank fee; sendPayRequest sends this text as the total amount.
     */
    private SingleLineTextView totalFeeText;
    private ScrollView scrollView;
    private SingleLineTextView precautionsText;//use to show precautions text
    private CheckBox precautionsCheck;

    private String idNumber;
    private String birthday;
    private String convertedBirthday;
    private String formatBirthday;
    private String chartNo;
    private String clinicNo;
    private String hospitalId;
    private String hospitalName;
    private String bankNo;
    private String bankName;
    private String bankAccount;
    private TextView totalText;
    private String requestType;
    private String mailAddress;
    private String zipCode;//郵遞區號
    private String cityPosition;
    private String cityDivPosition;
    private ImageButton arrowButton;
    private String checkedFlag;

    private Button payButton;

    /**
     * Comes from the extras. It is raised from 1 to 3 when the ID number is already in the family
     * map, and saveUserData also sets it to 3 for a known member.
     */
    private int queryType;
    /**
     * Number of ticked rows. showFeeList starts it at the number of rows without the abnormal
     * flag, and each check-box tap moves it by one.
     */
    private int selectedCount;
    private int abnormalCount;
    /**
     * Sum of the amounts of the ticked rows, without the bank fee. onCreate sets it to zero and
     * showFeeList adds each preselected row.
     */
    private int feeSum;
    private String payRemark;

    private AutoResizeTextView bankNameText;
    private EditText accountInput;

    /**
     * Rows of the list, written by worker threads and read on the UI thread after their Handler
     * message. In scan mode the handler replaces it with the whole cached batch.
     */
    private PayInfo[] feeItems;
    /**
     * Reply of the payment call. Its first element decides success or failure, and that element's
     * memo becomes the transNo passed to the query screen.
     */
    private PaymentDetail[] payResults;
    /**
     * Receipt records for the row whose detail button was tapped; only the first record reaches
     * the detail screen.
     */
    private ReceiptDetail[] opdRecords;
    /**
     * The batch of scanned fee items, stored hex-serialized under "myScan" in "myScanFile". Its
     * first entry fixes the patient for the whole batch.
     */
    private ArrayList<PayInfo> scannedItems;
    /**
     * Both key and value are the row position as a string, for example "0" and "0". Payment and
     * the query screen parse each key back into an index into feeItems.
     */
    private HashMap selectedItems;

    private DialogHelper alertDialog;
    /**
     * Written by the bank-fee thread and read by its handler; onCreate sets it to an empty record
     * before any query.
     */
    private ReceiptRecord feeDetail;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	FinishReceiverHelper paymentService;
    /**
     * Maps an ID number to its FamilyMember, stored hex-serialized under "myFamily" in
     * "myFamilyFile".
     */
    private HashMap familyMap;
    /**
     * Shared by the fee queries, the receipt query and the payment call. Each handler dismisses
     * whichever dialog this field holds when it runs.
     */
    private ProgressDialog progressDialog;

    private boolean needRefresh = false;
    private TableRow bankRow;

    /**
     * Scales the bitmap and returns it as Base64 PNG text without line breaks. A size of 101 keeps
     * scale 1. Any other size is taken as the target width, so 50 on a 200 by 200 image gives
     * scale 0.25 and a 50 by 50 result, because the height uses the same factor.
     */
    private String encodeBitmap(Bitmap img, int size) {
        float scale = 1;
        if (size != 101) {
            scale = ((float) size) / img.getWidth();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        img.compress(Bitmap.CompressFormat.PNG, 100, baos);
        String photoBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        return photoBase64;
    }

    /**
     * Fetches the receipt list for the clinic number of row idx. On success it opens the pay
     * detail screen with the first receipt's fields; otherwise it shows the API error text.
     */
    private void loadClinicRecords(final int idx) {
        Log.d("", String.format("%d", idx));
        final PaymentApiClient apiClient2 = new PaymentApiClient();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only the first record is passed on; transNo and receiveMedicineNo are read from
                // the tapped row.
                if (apiClient2.errorCode.equals("") && opdRecords.length != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("hospitalID", hospitalId);
                    bundle.putString("hospitalName", hospitalName);
                    bundle.putString("opdTimeName", opdRecords[0].opdTimeName);
                    bundle.putString("clinicNo", opdRecords[0].clinicNo);
                    bundle.putString("opdDate", opdRecords[0].opdDate);
                    bundle.putString("insuranceInfo", opdRecords[0].insuranceInfo);
                    bundle.putString("deptName", opdRecords[0].deptName);
                    bundle.putString("patientClass", opdRecords[0].patientClass);
                    bundle.putString("doctorName", opdRecords[0].doctorName);
                    bundle.putString("idNum", opdRecords[0].idNum);
                    bundle.putString("idNum_hidden", opdRecords[0].idNumHidden);
                    bundle.putString("chartNo", opdRecords[0].chartNo);
                    bundle.putString("patientName", opdRecords[0].patientName);
                    bundle.putString("birthday", opdRecords[0].birthday);
                    bundle.putString("sex", opdRecords[0].sex);
                    // The accounts form a grid of keys named "account" plus row plus column. Row 0
                    // holds the three header strings, and receipt account k fills row k+1, so two
                    // accounts give a_count 2 and keys account10 through account22.
                    bundle.putInt("a_count", opdRecords[0].accounts.length);
                    bundle.putString("account00", getResources().getString(R.string.PaymentCategory));
                    bundle.putString("account01", getResources().getString(R.string.PaymentNHPay));
                    bundle.putString("account02", getResources().getString(R.string.PaymentPPay));
                    for (int i = 1; i < (opdRecords[0].accounts.length + 1); i++) {
                        // An opening parenthesis in the account number starts a new line, so
                        // "X(Y)" is shown as "X" above "(Y)".
                        bundle.putString("account" + String.valueOf(i) + "0", opdRecords[0].accounts[i - 1].accountNo.replace("(", "\n("));
                        bundle.putString("account" + String.valueOf(i) + "1", opdRecords[0].accounts[i - 1].amount);
                        bundle.putString("account" + String.valueOf(i) + "2", opdRecords[0].accounts[i - 1].payDate);
                    }
                    bundle.putString("receiptNo", opdRecords[0].receiptNo);
                    bundle.putString("payAmt", opdRecords[0].payAmt);
                    bundle.putString("transNo", feeItems[idx].transNo);
                    bundle.putString("transTime", opdRecords[0].transTime);
                    bundle.putString("transInfo", "");
                    bundle.putString("type", "B");
                    bundle.putString("receiveMedicineNo", feeItems[idx].receiveMedicineNo);

                    Intent intent = new Intent(M10_I03_Fee_List.this, M10_I05_Pay_Detail.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    progressDialog.dismiss();
                } else {
                    progressDialog.dismiss();
                    alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", apiClient2.errorMessage));
                }
                return;
            }
        };
        // The worker thread only stores opdRecords and posts an empty message. The Handler was
        // created on the UI thread, so all view work happens there.
        new Thread() {
            public void run() {
                opdRecords = apiClient2.getReceiptList(hospitalId, feeItems[idx].clinicNo, "N", "zh-TW", "1");
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Sets the list's height to the measured height of all its rows, so the list shows every row
     * without scrolling on its own. Each row is measured against the list width, the heights are
     * added, 30 is added, and one divider height is added per gap between rows. Three rows of 60
     * pixels with a 2-pixel divider give 180 + 30 + 4 = 214.
     */
    public static void setListViewHeight(ListView listView) {
        // Without an adapter the layout is left unchanged.
        if (null == listView.getAdapter()) {
            return;
        }

        ListAdapter listAdapter = listView.getAdapter();
        int totalHeight = 0;
        int listWidth = listView.getWidth();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.UNSPECIFIED);
        View listItem = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The row just measured is passed back in as the recycled view, so a single view is
            // reused for every row.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                // Only the first row gets layout params; the later rows reuse the same view, so
                // they already have them.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(widthSpec, 0);
            listItem.getMeasuredHeight();
            totalHeight += listItem.getMeasuredHeight();
        }
        totalHeight += 30;

        ViewGroup.LayoutParams listParams = listView.getLayoutParams();
        listParams.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        listView.setLayoutParams(listParams);
        listView.requestLayout();
        return;
    }

    /**
     * Asks for the bank fee of bankNo at this hospital. The handler puts the fee in bankFeeText
     * and sets the total to feeSum plus that fee.
     */
    private void loadBankFee(final String bankNo) {
        final PaymentApiClient apiClient3 = new PaymentApiClient();
        // Its own dialog: a fee query started meanwhile keeps the progressDialog field for its own.
        final ProgressDialog bankFeeDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                bankFeeDialog.dismiss();
                // The bank fee is the flag field of the returned record; without integer text
                // there the query failed, and the total is left as it was.
                if (!RegUtils.isInteger(feeDetail.flag)) {
                    alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "Err02", ""));
                    return;
                }
                bankFeeText.setText(feeDetail.flag);
                // For example, feeSum 350 and a bank fee of 15 show 365.
                totalFeeText.setText(String.valueOf(feeSum + Integer.parseInt(bankFeeText.getText().toString())));
                return;
            }
        };
        new Thread() {
            public void run() {
                feeDetail = apiClient3.getBankByHospital(hospitalId, bankNo, "zh-TW", "");
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the cached batch, family map and remember flag first, then the extras, binds the
        // views, and finally starts either the scan query or the family query.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m10_i03_fee_list);

        Bundle bundle;

        alertDialog = new DialogHelper(this);
        // When nothing is stored, the default is a serialized empty list, so the batch starts
        // empty. A deserialization error is only printed, and scannedItems stays unset.
        SharedPreferences settings = this.getSharedPreferences("myScanFile", 0);

        String objs = "";
        try {
            objs = settings.getString("myScan", HexSerializer.serialize(new ArrayList()));
            scannedItems = (ArrayList<PayInfo>) HexSerializer.deserialize(objs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences settings2 = this.getSharedPreferences("myFamilyFile", 0);
        try {
            // The family map is loaded the same way, with a serialized empty map as the default.
            objs = settings2.getString("myFamily", HexSerializer.serialize(new HashMap()));
            familyMap = (HashMap<String, FamilyMember>) HexSerializer.deserialize(objs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences settings3 = this.getSharedPreferences("SaveUserData", 0);
        remindCheck = settings3.getBoolean("RemindCheck", true);

        // The selection state starts empty. showFeeList only adds to feeSum and the counts, so
        // they must be zero before it runs.
        selectedItems = new HashMap<String, String>();
        feeSum = 0;
        selectedCount = 0;
        abnormalCount = 0;

        bundle = this.getIntent().getExtras();
        requestType = bundle.getString("type");
        queryType = bundle.getInt("queryType");

        // In scan mode the next button starts a new QR scan, but it begins hidden.
        if (requestType != null && requestType.equals("S")) {
            nextButton = (Button) findViewById(R.id.btn_m10i03_next);
            nextButton.setVisibility(View.GONE);
            nextButton.setOnClickListener(this);
        }

        hospitalId = bundle.getString("hospitalID");
        hospitalName = bundle.getString("hospitalName");
        idNumber = bundle.getString("IDNumber");
        birthday = bundle.getString("Birthday");
        if (birthday != null && birthday != "") {
            // The converted birthday is kept apart from the birthday sent to the fee query.
            convertedBirthday = PaymentUtils.toRocDate(birthday);
        }
        formatBirthday = bundle.getString("formatBirthday");
        clinicNo = bundle.getString("clinicNo");
        chartNo = bundle.getString("chartNo");
        bankNo = bundle.getString("BankNo");
        bankAccount = bundle.getString("BankAccount");
        bankName = bundle.getString("BankName");
        bankNameText = (AutoResizeTextView) findViewById(R.id.txt_m10i03_Bank);
        accountInput = (EditText) findViewById(R.id.edt_m10i03_account_id);
        accountInput.setOnKeyListener(new EnterKeyListener());
        // When the caller passed a bank name, it is shown and the bank fee is fetched at once.
        // Otherwise the fee waits until a bank is picked through the bank row.
        if (bankName != null) {
            bankNameText.setText(bankName);
            loadBankFee(bankNo);
        }

        payButton = (Button) findViewById(R.id.btn_pay);
        payButton.setOnClickListener(this);
        bankRow = (TableRow) findViewById(R.id.tr_m10i03_Bank);
        bankRow.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.btn_m10i03_back);
        backButton.setOnClickListener(this);
        arrowButton = (ImageButton) findViewById(R.id.btn_m10i03_Arrow2);
        arrowButton.setOnClickListener(this);
        headerText = (TextView) findViewById(R.id.textView1);
        bankFeeText = (TextView) findViewById(R.id.txt_m10i03_bank_fee);
        totalFeeText = (SingleLineTextView) findViewById(R.id.txt_m10i03_total_fee);
        totalText = (TextView) findViewById(R.id.txt_total);

        precautionsText = (SingleLineTextView) findViewById(R.id.txt_m10i03_precautions);
        precautionsText.setOnClickListener(this);
        precautionsCheck = (CheckBox) findViewById(R.id.ck_m10i03_precautions);
        precautionsCheck.setOnClickListener(this);

        feeListView = (ListView) findViewById(R.id.lst_m10i03_feelist);

        scrollView = (ScrollView) findViewById(R.id.sv_m10i03_1);
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                boolean skip = skipLayout;
            }
        });
        // Gives feeDetail a non-null value before any bank query has returned.
        feeDetail = new ReceiptRecord();
        resetPayRemark();
        // Registered here and paired with the unregister call in onDestroy.
        paymentService = new FinishReceiverHelper(this, this);
        paymentService.registerFinishReceiver(FinishReceiverHelper.FINISH_ACTION);

        // Exactly one query starts per activity instance: the scan path for type "S", and the
        // family path for any other or no type.
        if (requestType != null && requestType.equals("S")) {
            queryScannedFees();
        } else {
            queryFamilyFees();
        }
    }

    @Override
    protected void onDestroy(){
    	super.onDestroy();
		paymentService.unregisterFinishReceiver();
    }

    /**
     * Fetches the fees for the scanned clinic number, or reuses the cached batch when clinicNo is
     * null or "again", then merges the result into the batch and shows the list. If the clinic
     * number is already in the batch, a warning is shown and no request is made.
     */
    private void queryScannedFees() {
        FamilyMember tmpMember = new FamilyMember();
        tmpMember = (FamilyMember) familyMap.get(idNumber);

        // A patient already in the family map raises queryType from 1 to 3.
        if (tmpMember != null && queryType == 1) {
            queryType = 3;
        }

        // isAlreadyScanned shows its own dialog, and cancelling that dialog restarts this screen
        // on the cached batch.
        if (isAlreadyScanned()) return;
        final PaymentApiClient apiClient = new PaymentApiClient();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Guards against a dialog that is missing or already dismissed.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                // A null or empty error code counts as success; only then are feeItems read.
                if (apiClient.errorCode == null || apiClient.errorCode.equals("")) {
                    // An empty or missing result shows the API message, and cancelling the dialog
                    // closes this screen.
                    if (feeItems == null || feeItems.length == 0) {
                        handleError(queryType);
                        alertDialog.showTitledText("", PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", apiClient.errorMessage), new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finishActivity();
                            }
                        });
                        return;
                    }

                    if (clinicNo != null && !clinicNo.equals("again")) {
                        // The first scan in a batch fixes the patient. A later scan for a
                        // different idNumber is dropped and feeItems is set to null. A matching
                        // one is appended.
                        if (scannedItems == null || scannedItems.size() <= 0) {
                            saveScannedItem();
                            // needRefresh marks the first scan of a batch, so saveUserData and
                            // handleQueryType run only once per batch.
                            needRefresh = true;
                        } else if (scannedItems.get(0).idNumber.equals(feeItems[0].idNumber) == false) {
                            feeItems = null;
                            alertDialog.showTitledText("", PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentNeedTheSame)), new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    isSamePatient();
                                }
                            });
                        } else {
                            saveScannedItem();
                        }

                        // feeItems becomes the whole batch, so the list shows every scan so far
                        // and not only the latest one.
                        try {
                            feeItems = scannedItems.toArray(new PayInfo[scannedItems.size()]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (needRefresh == true) {
                            saveUserData();
                            handleQueryType(queryType);
                            needRefresh = false;
                        }
                    }
                    // The "again" path skips the merge and shows the cached batch as it is.
                    showFeeList();
                } else {
                    alertDialog.showTitledText("", PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", apiClient.errorMessage), new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishActivity();
                        }
                    });
                }
                return;
            }
        };
        new Thread() {

            public void run() {
                // A null or "again" clinic number takes the batch from the cache without a network
                // call; any other value queries that clinic number alone.
                if (clinicNo == null || clinicNo.equals("again") == true) {
                    try {
                        feeItems = scannedItems.toArray(new PayInfo[scannedItems.size()]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    feeItems = apiClient.getPayInfo(hospitalId, "", "", clinicNo, "", "N", "zh-TW", "1");
                }

                handler.sendEmptyMessage(0);
            }

        }.start();

    }

    private void resetPayRemark() {
        this.payRemark = "";
    }

    /**
     * Makes the patient of the first fetched item the current one, adds that item to the batch and
     * writes the batch back to "myScanFile". Only feeItems[0] is added, whatever else the query
     * returned.
     */
    private void saveScannedItem() {
        idNumber = feeItems[0].idNumber;
        birthday = feeItems[0].birthday;
        clinicNo = feeItems[0].clinicNo;
        scannedItems.add(feeItems[0]);
        SharedPreferences settings = this.getSharedPreferences("myScanFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.putString("myScan", HexSerializer.serialize(scannedItems));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        editor.commit();
    }

    private void handleQueryType(int queryType) {
        switch (queryType) {
            default:
                return;
        }
    }

    private void handleError(int queryType) {
        switch (queryType) {
            default:
                return;
        }
    }

    /**
     * Fetches every unpaid fee for idNumber and birthday. On success it saves user data, which for
     * a known member may fill in the bank details and start a bank-fee query, and then shows the
     * list.
     */
    private void queryFamilyFees() {
        FamilyMember tmpMember = new FamilyMember();
        tmpMember = (FamilyMember) familyMap.get(idNumber);

        if (tmpMember != null && queryType == 1) {
            queryType = 3;
        }

        final PaymentApiClient apiClient = new PaymentApiClient();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentLoading), true);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                if (apiClient.errorCode == null || apiClient.errorCode.equals("")) {
                    if (feeItems == null || feeItems.length == 0) {
                        handleError(queryType);
                        alertDialog.showTitledText("", PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", apiClient.errorMessage), new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finishActivity();
                            }
                        });
                        return;
                    }

                    if (requestType == null || requestType.equals("S")) {
                        Bundle bundle = M10_I03_Fee_List.this.getIntent().getExtras();
                        String tmpClinicNo = bundle.getString("clinicNo");
                        // On a restart marked "again", the hospital comes from the extras and the
                        // patient from the first returned item.
                        if (tmpClinicNo != null && tmpClinicNo.equals("again") == true) {
                            hospitalId = bundle.getString("hospitalID");
                            hospitalName = bundle.getString("hospitalName");
                            idNumber = feeItems[0].idNumber;
                            birthday = feeItems[0].birthday;
                        }
                    } else {
                        if (feeItems.length > 100 && clinicNo == null && requestType == null && feeItems[0].birthday.equalsIgnoreCase(convertedBirthday) == false) {
                            handleError(queryType);
                            alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentBirthErr)));
                            return;
                        }
                    }

                    // saveUserData reads feeItems[0].patientName when it adds a new member, so it
                    // has to run after the empty-result check above.
                    saveUserData();
                    handleQueryType(queryType);
                    showFeeList();
                } else {
                    alertDialog.showTitledText("", PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", apiClient.errorMessage), new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishActivity();
                        }
                    });
                }
                return;
            }
        };
        new Thread() {

            public void run() {
                feeItems = apiClient.getPayInfo(hospitalId, idNumber, birthday, "", "", "N", "zh-TW", "1");
                handler.sendEmptyMessage(0);
            }
        }.start();

    }

    /**
     * Preselects every row without the abnormal flag and adds its amount to feeSum. Amounts 100,
     * 250 and an abnormal 80 give feeSum 350, selectedCount 2 and abnormalCount 1, and with a bank
     * fee of 15 the total is 365.
     */
    private void showFeeList() {
        headerText.setText(hospitalName + "共有" + feeItems.length + "筆待繳費用 :");
        
        for (int i = 0; i < feeItems.length; i++) {
            // An abnormal row is never selected and adds nothing; it is only counted.
            if (!feeItems[i].abnormalFlag.equalsIgnoreCase("Y")) {
                selectedItems.put(String.valueOf(i), String.valueOf(i));
                feeItems[i].selected = true;
                feeSum += Integer.parseInt(feeItems[i].amount);
            } else {
                abnormalCount++;
            }
        }

        selectedCount = feeItems.length - abnormalCount;

        totalText.setText(getResources().getString(R.string.PaymentTotal));
        String sumtrueString = getString(R.string.PaymentTotalString);
        // The selected count is wrapped in a font tag and passed through Html.fromHtml, so it
        // shows in a different colour inside the sentence.
        sumtrueString = sumtrueString + "<font color=\'#a71e0e\'>" + selectedCount + "</font>" + getString(R.string.PaymentTotalCountString);
        totalText.setText(Html.fromHtml(sumtrueString + "  " + getResources().getString(R.string.PaymentTotal)));

        ListAdapter adapter = new FeeListAdapter(this);

        feeListView.setAdapter(adapter);
        // The adapter has to be set first, because setListViewHeight returns early when there is
        // none.
        setListViewHeight(feeListView);
        totalFeeText.setText(String.valueOf(feeSum + Integer.parseInt(bankFeeText.getText().toString())));

        // One dialog covers every abnormal row and gives their count.
        if (abnormalCount > 0) {
            String presentTxt = getResources().getString(R.string.PaymentPresent);
            String message = "您有" + String.valueOf(abnormalCount) + "筆資料異常" + presentTxt;
            alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", message));
        }

    }

    /**
     * Returns true, and shows a warning whose cancel calls restartQuery, when any cached item has
     * the current clinic number, compared ignoring case. A null clinicNo never matches.
     */
    private boolean isAlreadyScanned() {
        boolean isScanned = false;
        for (int i = 0; i < scannedItems.size(); i++) {
            if (scannedItems.get(i).clinicNo.equalsIgnoreCase(clinicNo)) {
                isScanned = true;
                break;
            }
        }

        if (isScanned == true) {
            alertDialog.showTitledText("", PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentDontScanAgain)), new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    restartQuery();
                }
            });
        }
        return isScanned;
    }

    /**
     * Returns false, and offers a restart, when the first current item belongs to a different ID
     * number from the batch's first item. When the patient matches but the first item is abnormal,
     * it shows a warning and still returns true.
     */
    private boolean isSamePatient() {
        if (scannedItems.get(0).idNumber.equals(feeItems[0].idNumber) == false) {
            alertDialog.showTitledText("", PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentNeedTheSame)), new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    restartQuery();
                }
            });
            return false;
        }

        if (feeItems[0].abnormalFlag.equalsIgnoreCase("Y")) {
            String ThisErr = getResources().getString(R.string.PaymentThisErr);
            String presentTxt = getResources().getString(R.string.PaymentPresent);
            alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", ThisErr + "\n" + presentTxt));
        }
        return true;
    }

    /**
     * Clears every key in "myScanFile", which drops the stored batch; the scannedItems list in
     * memory keeps its items.
     */
    private void clearScanCache() {
        SharedPreferences settings = this.getSharedPreferences("myScanFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.clear();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        editor.commit();
    }

    /**
     * Checks the network first, then starts a zxing scan limited to QR codes on camera 0 with the
     * orientation locked. The result comes back through onActivityResult.
     */
    private void startQrScan() {
        if (PaymentUtils.isNetworkAvailable(getApplicationContext()) == false) {
            alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "Err01", ""));
            return;
        }
        com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(java.util.Arrays.asList(new String[]{"QR_CODE"}));
        integrator.setCameraId(0);
        integrator.setOrientationLocked(true);

        integrator.initiateScan();

    }

    /**
     * Checks in order that the precautions box is ticked, at least one row is selected, a bank is
     * chosen and the trimmed account number is not empty, showing the first failure. Then it asks
     * for confirmation with the clinic fee, bank fee and total.
     */
    private void confirmPayment() {
        if (precautionsCheck.isChecked() == false) {
            alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentNotAgreePrecautions)));
            return;
        }

        if (selectedCount <= 0) {
            alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseSelectData)));
            return;
        }

        if (bankNo == null) {
            alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseInputAccount)));
            return;
        }
        // The trimmed input is stored before the empty check, so bankAccount holds whatever the
        // field contains when the payment is sent.
        bankAccount = accountInput.getText().toString().trim();
        if ("".equals(accountInput.getText().toString().trim())) {
            alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentBankAccountError)));
            return;
        }

        this.alertDialog.showCustomDialog(getString(R.string.PaymentClinicFee) + String.valueOf(feeSum) + "\n" +
                getResources().getString(R.string.PaymentBankFee) + bankFeeText.getText().toString() + "\n" +
                getResources().getString(R.string.PaymentTotalFee) + totalFeeText.getText().toString() + getResources().getString(R.string.PaymentYan), "", "", new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                HashMap subCache = new HashMap();
                subCache.put("pay", String.valueOf(queryType));

                // The batch is cleared before the request is sent, so a later scan starts a new
                // batch whether or not the payment succeeds.
                clearScanCache();

                // paying is set before the worker thread starts, so Back is blocked for the whole
                // call.
                paying = true;
                sendPayRequest();

                SharedPreferences settings = M10_I03_Fee_List.this.getSharedPreferences("myScanFile", 0);
                SharedPreferences.Editor editor = settings.edit();
                try {
                    editor.clear();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                editor.commit();

            }
        }, null);
    }

    /**
     * Opens the bank picker with this hospital and the current bank number. Its result comes back
     * under request code 200.
     */
    private void openBankPicker() {
        if (PaymentUtils.isNetworkAvailable(getApplicationContext()) == false) {
            alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "Err01", ""));
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        bundle.putString("strBankNo", bankNo);
        Intent intent = new Intent(this, M11_I05_Bank.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 200);
    }

    /**
     * The precautions screen uses request code 107.
     */
    private void openPrecautions() {
        Intent intent = new Intent(this, M10_I07_PayNotice.class);
        startActivityForResult(intent, 107);
    }

    /**
     * Remembers or blanks the ID number and birthday according to RemindCheck. It then adds a new
     * FamilyMember for an unknown ID number, or copies a known member's bank details onto the
     * screen.
     */
    private void saveUserData() {
        SharedPreferences settings = this.getSharedPreferences("SaveUserData", 0);

        remindCheck = settings.getBoolean("RemindCheck", true);

        String birth = "";
        SharedPreferences.Editor editor = settings.edit();
        if (remindCheck == true) {
            editor.putBoolean("RemindCheck", true);
            editor.putString("RemindIDNumber", idNumber.toString().toUpperCase());
            birth = PaymentUtils.formatDateWithWeekday(getApplicationContext(), birthday, "yyyy/MM/dd", 99);
        } else {
            editor.putBoolean("RemindCheck", false);
            editor.putString("RemindIDNumber", "");
        }
        editor.putString("RemindBirthday", birth);
        editor.commit();

        FamilyMember tmpMember = new FamilyMember();
        tmpMember = (FamilyMember) familyMap.get(idNumber);

        if (tmpMember == null) {
            tmpMember = new FamilyMember();

            // The ID number is masked as its first three characters, four asterisks, then
            // everything from index 7 on, so "ABCDEFGHIJ" becomes "ABC****HIJ". IDs shorter than 7
            // characters are kept whole.
            String newIdNumber = idNumber;
            if (newIdNumber.length() >= 7) {
                newIdNumber = newIdNumber.substring(0, 3) + "****" + newIdNumber.substring(7, newIdNumber.length());
            }

            tmpMember.displayId = newIdNumber;
            tmpMember.name = feeItems[0].patientName;
            tmpMember.idNumber = idNumber;
            tmpMember.birthday = birthday;
            tmpMember.bankNo = "";
            tmpMember.bankName = "";
            tmpMember.bankAccount = "";
            tmpMember.memo = "";
            tmpMember.status = "N";
            // The default user picture is encoded at its own scale, since size 101 leaves scale at
            // 1.
            ImageView img = new ImageView(this);
            img.setImageResource(R.drawable.payment_user);

            String photoStr = encodeBitmap(((BitmapDrawable) img.getDrawable()).getBitmap(), 101);
            tmpMember.photo = photoStr;
            familyMap.put(tmpMember.idNumber, tmpMember);
            SharedPreferences settings3 = this.getSharedPreferences("myFamilyFile", 0);
            SharedPreferences.Editor editor3 = settings3.edit();

            try {
                editor3.putString("myFamily", HexSerializer.serialize(familyMap));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            editor3.commit();
        } else {
            queryType = 3;

            // The bank number is taken, and its fee fetched, only when the member has both a bank
            // number and a bank name.
            if (!"".equals(tmpMember.bankNo)) {
                if (!"".equals(tmpMember.bankName)) {
                    bankNo = tmpMember.bankNo;
                    loadBankFee(bankNo);
                }
            }

            if (!"".equals(tmpMember.bankName)) {
                if (!"".equals(tmpMember.bankName)) {
                    bankName = tmpMember.bankName;
                    bankNameText.setText(tmpMember.bankName);
                }
            }

            if (!"".equals(tmpMember.bankAccount)) {
                bankAccount = tmpMember.bankAccount;
                accountInput.setText(tmpMember.bankAccount);
            }
        }
    }

    /**
     * Relaunches this screen in scan mode with clinicNo "again", which makes the new instance show
     * the cached batch without a query, and then finishes this instance.
     */
    public void restartQuery() {
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        bundle.putString("IDNumber", idNumber);
        bundle.putString("clinicNo", "again");
        bundle.putString("type", "S");
        Intent intent = new Intent(this, M10_I03_Fee_List.class);
        intent.putExtras(bundle);
        startActivity(intent);

        finish();
    }

    public void finishActivity() {
        finish();
    }

    /**
     * Sends every selected row as one payment with the bank, the account, the fees shown and
     * payMode. A refusal or an API error is shown in a dialog; a success dialog opens the query
     * page when it is cancelled.
     */
    protected void sendPayRequest() {
        final PaymentApiClient apiClient = new PaymentApiClient();

        progressDialog = ProgressDialog.show(this, "", getString(R.string.PaymentPayAlert), true);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                paying = false;
                // A non-empty error code means the call failed, and payResults is not read.
                if (!apiClient.errorCode.equals("")) {
                    progressDialog.dismiss();
                    alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", apiClient.errorMessage));
                    return;
                }
                progressDialog.dismiss();
                String message = getResources().getString(R.string.PaymentPaySuccess);
                // A payNo of "N" (or no result at all) means the payment was refused. The text
                // shown is then the one in payResults[0].amount, and the query page is not opened.
                if (payResults.length == 0 || payResults[0].payNo.equalsIgnoreCase("N")) {
                    message = getResources().getString(R.string.PaymentPayFail);
                    if (payResults.length > 0) message = payResults[0].amount;
                    alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", message));
                } else {
                    alertDialog.showTitledText("", PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", message), new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            openQueryPage();
                        }
                    });
                }

                return;
            }
        };
        new Thread() {

            public void run() {
                String clinicNoMap = "";
                // Builds "clinicNo:amount" pairs joined by commas, for example "C1:100,C2:250".
                // The keys come from a HashMap, so the pairs need not follow list order.
                for (Object key : selectedItems.keySet()) {
                    Log.d("pay", (String) key);
                    if (clinicNoMap.equalsIgnoreCase("") == false) {
                        clinicNoMap += ",";
                    }
                    clinicNoMap += feeItems[Integer.parseInt((String) key)].clinicNo + ":" + feeItems[Integer.parseInt((String) key)].amount;
                }

                // The bank fee and total are sent as the text shown on screen, not recomputed
                // here.
                payResults = apiClient.payment(hospitalId, "APP", clinicNoMap, bankFeeText.getText().toString(), totalFeeText.getText().toString(), M10_I03_Fee_List.this.payMode, payRemark, idNumber, M10_I03_Fee_List.this.bankNo, M10_I03_Fee_List.this.bankAccount, "zh-TW", "1");
                handler.sendEmptyMessage(0);
            }

        }.start();

    }

    /**
     * When remembering is on, saves the bank number, name and trimmed account into this ID
     * number's FamilyMember. It then opens the query screen with the serialized feeItems, the
     * selected clinic numbers and the payment memo as transNo.
     */
    public void openQueryPage() {
        if (remindCheck == true) {
            FamilyMember tmpMember = new FamilyMember();
            tmpMember = (FamilyMember) familyMap.get(idNumber);

            tmpMember.bankAccount = bankAccount;
            // The bank number and name are saved only when a bank number is set; the account
            // number is always written.
            if (bankNo != null && bankNo.length() > 0) {
                tmpMember.bankNo = bankNo;
                tmpMember.bankName = bankName;
            }
            tmpMember.bankAccount = accountInput.getText().toString().trim();
            familyMap.put(tmpMember.idNumber, tmpMember);
            SharedPreferences settings3 = this.getSharedPreferences("myFamilyFile", 0);
            SharedPreferences.Editor editor3 = settings3.edit();
            try {
                editor3.putString("myFamily", HexSerializer.serialize(familyMap));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            editor3.commit();
        }
        Bundle bundle = new Bundle();
        try {
            bundle.putString("strMyPayInfoList", HexSerializer.serialize(feeItems));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        String selectedClinicNoList = "";
        for (Object key : selectedItems.keySet()) {
            if (selectedClinicNoList.equalsIgnoreCase("") == false) {
                selectedClinicNoList += ",";
            }
            // Gives a comma-separated list of the selected clinic numbers, in the HashMap's key
            // order.
            selectedClinicNoList += feeItems[Integer.parseInt((String) key)].clinicNo;
        }
        bundle.putString("clinicNoList", selectedClinicNoList);
        bundle.putString("type", "A");

        bundle.putString("hospitalID", hospitalId);
        bundle.putString("hospitalName", hospitalName);
        bundle.putString("IDNumber", idNumber);
        bundle.putString("Birthday", birthday);
        bundle.putString("Name", "");
        bundle.putString("payFlag", "Y");
        bundle.putString("transNo", payResults[0].memo);

        Intent intent = new Intent(this, M10_I06_Query.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled. Request code 104 fills the address fields, 200 sets the bank,
        // and any other code is treated as a possible QR scan result.
        super.onActivityResult(requestCode, resultCode, intent);
        Bundle bundle;
        if (resultCode == RESULT_OK) {
            com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            bundle = intent.getExtras();
            switch (requestCode) {
                case 104:
                    zipCode = bundle.getString("Zip");
                    // The zip code is cut to its first three characters, so "12345" becomes "123";
                    // shorter codes are kept.
                    if (zipCode != null && zipCode.length() > 3) {
                        zipCode = zipCode.substring(0, 3);
                    }
                    cityPosition = bundle.getString("CityPosition");
                    cityDivPosition = bundle.getString("CityDivPosition");
                    mailAddress = bundle.getString("MailAddress");
                    checkedFlag = bundle.getString("Checked");
                    if (checkedFlag.equalsIgnoreCase("true")) {
                        payMode = "AppWithAdminFee";
                    }
                    // The total is recomputed from feeSum and the bank fee shown.
                    totalFeeText.setText(String.valueOf(feeSum + Integer.parseInt(bankFeeText.getText().toString())));
                    skipLayout = false;
                    break;
                case 200:
                    bankNo = bundle.getString("BankNo");
                    bankName = bundle.getString("BankName");
                    bankNameText.setText(bankName);
                    // A new bank means a new fee query, which updates the total when it returns.
                    loadBankFee(bankNo);
                    break;
                default:
                    // scanResult is null when parseActivityResult does not recognise the request,
                    // so other results are ignored here.
                    if (scanResult != null && resultCode == RESULT_OK) {
                        String scanRawData = intent.getStringExtra("SCAN_RESULT");
                        // The clinic number is the text after the first "-", so "A-123" gives
                        // "123". Text without a second part, or with an empty one, asks the user
                        // to scan again.
                        String[] split = scanRawData.split("-");
                        if (split.length < 2 || split[1].equals("")) {
                            String error = RegUtils.translateErrorMessage(getApplicationContext(), "ErrUser", getString(R.string.PaymentPleaseReScan));
                            alertDialog.showText(error);
                        } else {
                            Bundle sendNewQuery = new Bundle();
                            sendNewQuery.putString("hospitalID", hospitalId);
                            sendNewQuery.putString("hospitalName", hospitalName);
                            sendNewQuery.putString("birthday", birthday);
                            sendNewQuery.putString("IDNumber", idNumber);
                            sendNewQuery.putString("clinicNo", split[1]);
                            sendNewQuery.putString("chartNo", chartNo);
                            sendNewQuery.putString("type", "S");
                            // The scan opens a new instance in scan mode and finishes this one;
                            // the batch survives in shared preferences.
                            Intent scanResultIntent = new Intent(this, M10_I03_Fee_List.class);
                            scanResultIntent.putExtras(sendNewQuery);
                            startActivity(scanResultIntent);
                            finish();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While a payment is in progress, Back does nothing.
        if (!paying) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_m10i03_back:
                // Going back abandons the batch by clearing the scan cache.
                clearScanCache();
                finish();
                break;

            case R.id.btn_m10i03_next:
                startQrScan();
                break;

            case R.id.btn_pay:
                confirmPayment();
                break;
            case R.id.tr_m10i03_Bank:
                openBankPicker();
                break;

            case R.id.txt_m10i03_precautions:
                openPrecautions();
                break;

            case R.id.ck_m10i03_precautions:

                CheckBox cb = (CheckBox) v;
                cb.isChecked();
                break;
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the view lookups.
     */
    public final class ItemViewHolder {
        ImageView checkImage;
        TextView hospitalNameText;
        SingleLineTextView dateText;
        SingleLineTextView deptDoctorText;
        SingleLineTextView sumText;
        Button detailButton;
    }

    /**
     * Builds one row per entry of feeItems and reads the items directly by position.
     */
    private class FeeListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public FeeListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            Log.d("", String.valueOf(feeItems.length));
            return feeItems.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A recycled view already carries its holder in its tag, so only a new inflation looks
            // up the views.
            ItemViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.m10_i03_fee_list_item, null);
                holder = new ItemViewHolder();
                holder.checkImage = (ImageView) view.findViewById(R.id.img_m10i03_imageCheck);
                holder.hospitalNameText = (TextView) view.findViewById(R.id.txt_m10i03_item_hospitalName);
                holder.dateText = (SingleLineTextView) view.findViewById(R.id.txt_m10i03_item_date);
                holder.deptDoctorText = (SingleLineTextView) view.findViewById(R.id.txt_m10i03_item_dept_and_doctor);
                holder.sumText = (SingleLineTextView) view.findViewById(R.id.txt_m10i03_sum);
                holder.detailButton = (Button) view.findViewById(R.id.btn_m10i03_detail);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }
            holder.hospitalNameText.setText(hospitalName);
            holder.deptDoctorText.setText(feeItems[position].deptName + " " + feeItems[position].doctorName);
            holder.dateText.setText(PaymentUtils.formatDateWithWeekday(getApplicationContext(), feeItems[position].opdDate, "yyyy/MM/dd", 1) + feeItems[position].opdTimeName);
            holder.sumText.setText(feeItems[position].amount);
            // The image's tag holds the drawable id the click handler decides on: the exclamation
            // for abnormal rows, otherwise the checked or unchecked box according to selected.
            if (feeItems[position].abnormalFlag.equalsIgnoreCase("Y")) {
                holder.checkImage.setTag(R.drawable.payment_exclamation);
                holder.checkImage.setImageResource(R.drawable.payment_exclamation);
            } else {
                holder.checkImage.setTag(feeItems[position].selected == true ? R.drawable.payment_checkbox_check : R.drawable.payment_checkbox);
            }

            final ItemViewHolder holder2 = holder;
            holder.checkImage.setOnClickListener(new View.OnClickListener() {
                // A tap on an abnormal row shows that item's error message, a tap on an unchecked
                // box selects the row, and any other tap deselects it. The containsKey checks stop
                // a row's amount from being added or removed twice.
                public void onClick(View v) {
                    skipLayout = false;
                    String positionText = String.valueOf(position);
                    if ((Integer) holder2.checkImage.getTag() == R.drawable.payment_exclamation) {
                        String errMsg = feeItems[position].errorMessage;
                        String presentTxt = getResources().getString(R.string.PaymentPresent);
                        alertDialog.showText(PaymentUtils.getErrorMessage(getApplicationContext(), "ErrUser", errMsg));
                    } else if ((Integer) holder2.checkImage.getTag() == R.drawable.payment_checkbox) {
                        holder2.checkImage.setImageResource(R.drawable.payment_checkbox_check);
                        holder2.checkImage.setTag(R.drawable.payment_checkbox_check);
                        feeItems[position].selected = true;
                        if (!selectedItems.containsKey(positionText)) {
                            selectedItems.put(positionText, positionText);
                            feeSum += Integer.parseInt(feeItems[position].amount);
                            selectedCount++;
                        }
                    } else {
                        if (selectedItems.containsKey(positionText)) {
                            holder2.checkImage.setImageResource(R.drawable.payment_checkbox);
                            holder2.checkImage.setTag(R.drawable.payment_checkbox);
                            feeItems[position].selected = false;
                            selectedItems.remove(positionText);
                            // Deselecting 250 out of feeSum 350 leaves 100, and with a bank fee of
                            // 15 the total shows 115.
                            feeSum -= Integer.parseInt(feeItems[position].amount);
                            selectedCount--;
                        }
                    }
                    totalFeeText.setText(String.valueOf(feeSum + Integer.parseInt(bankFeeText.getText().toString())));
                    totalText.setText(getResources().getString(R.string.PaymentTotal));
                    String sumtrueString = getString(R.string.PaymentTotalString);
                    sumtrueString = sumtrueString + "<font color=\'#EE0000\'>" + selectedCount + "</font>" + getString(R.string.PaymentTotalCountString);
                    totalText.setText(Html.fromHtml(sumtrueString + "  " + getResources().getString(R.string.PaymentTotal)));
                }
            });

            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each row's detail button loads the receipt for that row's clinic number.
                    loadClinicRecords(position);
                }
            });

            return view;
        }
    }

    /**
     * Attached to the account field; it consumes only a key-down of Enter, and every other key is
     * passed on by returning false.
     */
    private class EnterKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0); //强制隐藏键盘
                    return true;
                }
            }
            return false;
        }
    }
}
