/*
 * Declares the listener interfaces the location and camera helpers report to: location start, stop
 * and fixes with a tag, and permission result codes.
 */
package tw.org.fennefen.phonereg.util;

import android.location.Location;

public final class CallbackContracts {


    public interface LocationCallback {

        void onLocationStopped();

        void onLocationStarted();

        void onLocationReceived(Location location, String tag);
    }

    public interface PermissionCallback {
        void onPermissionResult(int code);
    }
}
