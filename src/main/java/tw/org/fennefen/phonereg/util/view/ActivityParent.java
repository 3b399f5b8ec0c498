/*
 * Base Activity that gives subclasses a self-reference in activityContext, optional wiring for a
 * family-member button and a QR scan button, and an update prompt driven by a version check
 * result. The family button reloads the family list and opens a picker under request code 124.
 * onActivityResult answers a successful return with that code by reloading the list and passing
 * its first member to the callback that setupFamilyButton stored. onCreate must run before any
 * toast here, because the toasts use activityContext.
 */
package tw.org.fennefen.phonereg.util.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.ResultCallbacks;
import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;
import tw.org.fennefen.phonereg.util.callback.FamilyCallback;
import tw.org.fennefen.phonereg.util.callback.FamilyDialogs;

/**
 * 處理Activity 的一般功能 目前有：<br>
 * 家屬名單選單<br>
 * 畫面更新提示<br>
 */
public class ActivityParent extends Activity implements ResultCallbacks.ResultListener {

    // =========================================================================================== Protected Members -- START

    protected Context activityContext;
    protected Button familyButton;
    protected Button scanCodeButton;
    /**
     * Last family list loaded; if a reload throws, the earlier list stays here and is still used.
     */
    protected List<FamilyMember> familyMembers;
    protected FamilyCallback familyCallback;
    /**
     * Position handed to the picker as the preselected entry; nothing in this class changes it.
     */
    protected int selectedIndex = 0;

    // =========================================================================================== Private Methods -- START

    // 啟動 QR Code 掃描
    private void startScan() {
        // The scan result comes back through onActivityResult; the override below only acts on
        // request code 124, so it does nothing with a scan result.
        com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(java.util.Arrays.asList(new String[]{"QR_CODE"}));
        // Camera id 0 is the first camera the device reports.
        integrator.setCameraId(0);
        integrator.initiateScan();
    }

    private void launchFamilyPicker(String title, FamilyCallback callback) {
        try {
            // Reloading on each click lets members added since the last opening appear; if loading
            // fails, the picker still opens with the previous list.
            familyMembers = FamilyDialogs.getFamilyList(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // 124 is the request code that onActivityResult matches, so both values must stay
            // equal.
            FamilyDialogs.showFamilyPicker(this, title, 124, familyMembers, selectedIndex, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // =========================================================================================== Public Methods -- START

    @SuppressWarnings({"unchecked", "TypeParameterHidesVisibleType"})
    public final <E extends View> E findView(int id) {
        // The caller's assignment target fixes E, so a wrong view type fails with
        // ClassCastException where the result is used, not here.
        return (E) findViewById(id);
    }

    /**
     * Empty default, so subclasses override it only when they need result callbacks.
     */
    @Override
    public void onResult(Object result) {
    }

    /**
     * Does nothing if the layout has no btn_family; a null callback hides the button and leaves
     * familyCallback unchanged.
     */
    protected void setupFamilyButton(final String title, final FamilyCallback callback) {
        familyButton = findView(R.id.btn_family);
        if (familyButton == null) {
            return;
        }

        if (callback == null) {
            familyButton.setVisibility(View.GONE);
            return;
        } else {
            familyButton.setVisibility(View.VISIBLE);
            familyCallback = callback;
        }

        familyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the callback captured at setup time, not the familyCallback field, so later
                // changes to the field do not affect this button.
                launchFamilyPicker(title, callback);
            }

        });
    }

    @Override
    public void onFinished(boolean hasNewVersion) {

        // When no new version is reported, no dialog is shown.
        if (hasNewVersion) { // 有新版本 提示更新

            // The dialog cannot be cancelled, so the user must press one of the two buttons; the
            // postpone button has a null listener and only closes the dialog.
            new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.APP_NEW_VERSION, getString(R.string.app_name))).setNegativeButton(R.string.APP_NEW_VERSION_PENDING, null).setPositiveButton(R.string.APP_NEW_VERSION_UPDATE, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String appPackageName = getApplicationContext().getPackageName(); // getPackageName() from Context or Activity object
                        // The market: scheme opens the store app; if nothing handles it,
                        // startActivity throws ActivityNotFoundException and the web address below
                        // is tried instead.
                        Intent market = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        startActivity(market);
                    } catch (ActivityNotFoundException e1) {
                        Intent launchNewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                        PackageManager packageManager = getPackageManager();
                        // Checking for a handler first means a device with neither a store app nor
                        // a browser shows a toast with the first exception's message rather than
                        // throwing again.
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(launchNewIntent, 0);
                        boolean isIntentSafe = activities != null && activities.size() > 0;
                        if (isIntentSafe) {
                            startActivity(launchNewIntent);
                        } else {
                            Toast.makeText(activityContext, e1.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }).show();
        }
    }

    protected void setupScanButton() {
        scanCodeButton = (Button) findViewById(R.id.btnScanCode);
        if (scanCodeButton == null) {
            return;
        }

        scanCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startScan();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, any other request code, or a null data intent is ignored.
        if (resultCode == RESULT_OK && requestCode == 124 && data != null) {
            try {
                familyMembers = FamilyDialogs.getFamilyList(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (familyMembers != null) {
                try {
                    // 加入最新加入的家屬
                    FamilyMember familyToAdd = familyMembers.get(0);
                    // Index 0 of the reloaded list is passed as the added member, at position 0;
                    // an empty list or a missing callback throws into the catch below, which shows
                    // the exception text as a toast.
                    familyCallback.onItemSelected(familyToAdd, 0);
                    Toast.makeText(activityContext, activityContext.getString(R.string.MyFamily_Msg_Add_Success), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(activityContext, e.toString(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that override onCreate must call super first, or activityContext stays null
        // for the toasts above.
        this.activityContext = this;
    }

}
