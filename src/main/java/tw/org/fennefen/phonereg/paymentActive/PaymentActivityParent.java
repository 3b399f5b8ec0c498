/*
 * Serves as a base activity for camera and image permission flows. onCreate gives a CameraHelper a
 * weak reference to the activity. As the PermissionCallback, onPermissionResult starts a QR scan,
 * a camera capture or an image picker, depending on the request code. onRequestPermissionsResult
 * passes a grant to the onPermissionGranted hook, which is empty here. When a denial also returns
 * false from shouldShowRequestPermissionRationale, it shows a dialog that can open this app's
 * settings page.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import java.lang.ref.WeakReference;

import tw.org.fennefen.phonereg.R;
import tw.org.fennefen.phonereg.util.CallbackContracts;
import tw.org.fennefen.phonereg.util.CameraHelper;

@SuppressLint({"Registered"})
public class PaymentActivityParent extends Activity implements CallbackContracts.PermissionCallback {

    // The dialog appears only for the codes 0, 888 and 999. Its text always names the camera
    // permission, even for the picker code. The cancel button uses the shared DismissListener.
    private final void showPermissionDeniedDialog(int requestCode) {
        if ((requestCode == 0) || requestCode == 888 || requestCode == 999) {
            new AlertDialog.Builder(this)
                    .setMessage(this.getString(R.string.PERMISSION_MESSAGE,
                        this.getString(R.string.PERMISSION_CAMERA)))
                    .setNegativeButton(R.string.TXT_CANCEL, DismissListener.DISMISS)
                    .setPositiveButton(
                        R.string.TXT_OK,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int userInput) {
                                // Opens the system app-details settings screen for this package,
                                // then closes the dialog.
                                Intent intent = new Intent();
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.parse("package:" + PaymentActivityParent.this.getPackageName()));
                                intent.putExtra("cmp", "com.android.settings/.applications.InstalledAppDetails");
                                intent.addCategory("android.intent.category.DEFAULT");
                                PaymentActivityParent.this.startActivity(intent);
                                dialogInterface.dismiss();
                            }
                        }
                    ).show();
        }
    }

    // Created in onCreate. The WeakReference lets the activity be garbage-collected even while the
    // helper is still referenced.
    public CameraHelper permissionHelper;

    // An empty hook for subclasses; onRequestPermissionsResult calls it on a grant.
    public void onPermissionGranted(int requestCode) {
    }

    // 0 starts a QR code scan, 888 the camera, 999 the image picker
    @Override
    public void onPermissionResult(int requestCode) {
        switch (requestCode) {
        case 0: {
            // Scans QR codes only with camera 0, no beep, unlocked orientation and the barcode
            // image kept; the scan result comes back through onActivityResult.
            com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(java.util.Arrays.asList(new String[]{"QR_CODE"}));
            integrator.setCameraId(0);
            integrator.setBeepEnabled(false);
            integrator.setOrientationLocked(false);
            integrator.setBarcodeImageEnabled(true);
            integrator.initiateScan();
            break;
        }
        case 888:
        case 999:
            Intent intent;

            if (requestCode == 999) {
                intent = new Intent();
                intent.setType("image/*");
                intent.setAction("android.intent.action.GET_CONTENT");
            } else {
                intent = new Intent("android.media.action.IMAGE_CAPTURE");
            }
            // The permission code doubles as the activity request code, so onActivityResult can
            // tell a camera result (888) from a picker result (999).
            startActivityForResult(intent, requestCode);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.permissionHelper = new CameraHelper(new WeakReference<>(this), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored here, apart from the super call.
        switch (requestCode) {
        case 0:
        case 888:
        case 999:
            // an interrupted request delivers empty results
            if (grantResults.length == 0) {
                break;
            }
            // Only the first permission is examined. 0 is PackageManager.PERMISSION_GRANTED and -1
            // is PERMISSION_DENIED.
            switch (grantResults[0]) {
            case -1: {
                // A false rationale after a denial means the system will no longer prompt, so the
                // settings dialog is the only way forward. When rationale is true, nothing is
                // shown.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    showPermissionDeniedDialog(requestCode);
                }
                break;
            }
            case 0:
                // A grant goes to onPermissionGranted rather than onPermissionResult, so each
                // subclass decides whether to launch the action.
                this.onPermissionGranted(requestCode);
                break;
            }
        }
    }
}
