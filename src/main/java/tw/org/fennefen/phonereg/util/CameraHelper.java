package tw.org.fennefen.phonereg.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

public final class CameraHelper {
    
    private final WeakReference<Context> contextRef;
    private final CallbackContracts.PermissionCallback view;

    public CameraHelper(WeakReference<Context> wContext, CallbackContracts.PermissionCallback view) {
        Intrinsics.checkParameterIsNotNull(wContext, "wContext");
        Intrinsics.checkParameterIsNotNull(view, "view");
        this.contextRef = wContext;
        this.view = view;
    }

    /**
     * A granted permission reports code at once. Otherwise the same code goes out with the camera
     * permission so the later result can be matched. A cleared or non-Activity context does
     * nothing.
     */
    public void requestCamera(int code) {
        Context context = this.contextRef.get();
        if (context != null) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                this.view.onPermissionResult(code);
            } else {
                String[] permissions = new String[]{"android.permission.CAMERA"};
                Activity activity = context instanceof Activity ? (Activity) context : null;
                if (activity != null) {
                    android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, code);
                }
            }
        }
    }
}
