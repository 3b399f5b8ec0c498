/*
 * Payment entry screen for one hospital, whose id and name arrive in the launching Intent's extras
 * under hospital and hospitalName. Three buttons lead on to ID entry, QR scan and the family
 * account. Each of the three records its route in the static paymentType and then checks the
 * network through PaymentUtils. The info button shows a message dialog, and the back button clears
 * the myScanFile preferences and closes the screen. A successful scan comes back through
 * onActivityResult, which splits the scanned text and opens the fee list.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tw.org.fennefen.phonereg.R;

public class M10_I01_Payment_Main extends FragmentActivity implements View.OnClickListener {
    private TextView titleView;
    private Button hospitalBackButton;
    private Button infoButton;
    private Button enterIdButton;
    private Button scanButton;
    private Button familyAccountButton;
    private String hospitalId;
    private String hospitalName;
    /**
     * Public and static, so the value outlives this activity and is shared with any reader. It
     * holds the last route chosen, "1", "2" or "3", or null before any choice.
     */
    public static String paymentType;

    /**
     * Shows the PaymentInfo text in a dialog whose OK button only closes it.
     */
    private void showPaymentInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.PaymentInfo);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing but close the dialog
            }
        });
        builder.create();
        builder.show();
    }

    private void openFamilyAccount() {
        // Without a network, shows the Err01 payment error and stays on this screen. Otherwise it
        // opens the family list, setting fun to familyAccount.
        if (!PaymentUtils.isNetworkAvailable(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            PaymentUtils.showPaymentError(getApplicationContext(), "Err01", builder, "");
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("hospital", hospitalId);
            bundle.putString("hospitalName", hospitalName);
            bundle.putString("fun", "familyAccount");
            Intent intent = new Intent(M10_I01_Payment_Main.this, M11_I02_My_Family_List.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void openEnterId() {
        // Same network guard as the other routes; with a network, the ID entry screen opens with
        // the hospital id and name.
        if (!PaymentUtils.isNetworkAvailable(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            PaymentUtils.showPaymentError(getApplicationContext(), "Err01", builder, "");
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("HOSP_ID", hospitalId);
            bundle.putString("HOSP_NAME", hospitalName);
            Intent intent = new Intent(M10_I01_Payment_Main.this, M10_I02_ID_Enter.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Starts the scanner for QR codes only, on camera 0 with orientation locked; the result
     * returns to onActivityResult under the integrator's request code.
     */
    private void startScan() {
        if (!PaymentUtils.isNetworkAvailable(getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            PaymentUtils.showPaymentError(getApplicationContext(), "Err01", builder, "");
        } else {
            com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.QR_CODE_TYPES);
            integrator.setCameraId(0);
            integrator.setOrientationLocked(true);
            integrator.initiateScan();
        }
    }

    private void clearScanPrefs() {
        // Removes every key in the private myScanFile preferences; commit writes synchronously, so
        // the data is gone before finish runs.
        SharedPreferences settings = getSharedPreferences("myScanFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the scanner's request code with RESULT_OK is handled; any other result does nothing.
        if (requestCode == com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The scanner puts the decoded text in the SCAN_RESULT extra.
                final String contents = intent.getStringExtra("SCAN_RESULT");
                // Expects the ID number and the clinic number joined by a dash: "A1-123" gives
                // IDNumber "A1" and clinicNo "123", and any parts after the second are ignored.
                String[] com = contents.split("-");
                // Text with no dash splits into a single part, so the user is shown
                // PaymentScanErr, and pressing OK starts a new scan.
                if (com.length < 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.PaymentScanErr);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            startScan();
                        }
                    });
                    builder.create();
                    AlertDialog alertDialog = builder.show();
                    // The message view is looked up after show, because the dialog's views exist
                    // only once it is shown; its text is then centred.
                    TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                    textView.setGravity(Gravity.CENTER);
                    alertDialog.show();
                } else {
                    Bundle bundle = new Bundle();
                    // This path passes the hospital id under hospitalID, the ID entry path under
                    // HOSP_ID and the family path under hospital, as each screen reads it.
                    bundle.putString("hospitalID", hospitalId);
                    bundle.putString("hospitalName", hospitalName);
                    bundle.putString("IDNumber", com[0]);
                    bundle.putString("clinicNo", com[1]);
                    // Only this route to the fee list sets type, to S.
                    bundle.putString("type", "S");
                    Intent intent1 = new Intent(M10_I01_Payment_Main.this, M10_I03_Fee_List.class);
                    intent1.putExtras(bundle);
                    startActivity(intent1);
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m10_i01_payment_main);

        Bundle bundle = getIntent().getExtras();
        // The launching Intent must carry extras; without them getExtras returns null and this
        // line throws.
        hospitalId = bundle.getString("hospital");
        hospitalName = bundle.getString("hospitalName");

        titleView = (TextView) findViewById(R.id.txtPaymentTitle);
        hospitalBackButton = (Button) findViewById(R.id.btnHospitalBack);
        // This activity is the one click handler for all five buttons, and onClick tells them
        // apart by view id.
        hospitalBackButton.setOnClickListener(M10_I01_Payment_Main.this);
        infoButton = (Button) findViewById(R.id.btn_m10i01_info);
        infoButton.setOnClickListener(this);
        enterIdButton = (Button) findViewById(R.id.btnEnterID);
        enterIdButton.setOnClickListener(this);
        scanButton = (Button) findViewById(R.id.btnScanCode);
        scanButton.setOnClickListener(this);
        familyAccountButton = (Button) findViewById(R.id.btnFamilyAccount);
        familyAccountButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_m10i01_info:
                showPaymentInfo();
                break;
            case R.id.btnHospitalBack:
                // Saved scan data is cleared before closing, so the next visit starts without it.
                clearScanPrefs();
                finish();
                break;
            case R.id.btnEnterID:
                // paymentType is set before the network check, so it changes even when the next
                // screen does not open.
                paymentType = "1";
                openEnterId();
                break;
            case R.id.btnScanCode:
                paymentType = "2";
                startScan();
                break;
            case R.id.btnFamilyAccount:
                paymentType = "3";
                openFamilyAccount();
            default:
                break;
        }
    }
}
