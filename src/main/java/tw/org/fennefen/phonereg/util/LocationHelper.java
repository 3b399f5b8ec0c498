package tw.org.fennefen.phonereg.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.b_2;
import com.google.android.gms.location.d;
import com.google.android.gms.location.f;

import java.lang.ref.WeakReference;

/**
 * The context is held weakly, so every step must cope with it being cleared. Results and state
 * changes go to the view callback.
 */
public final class LocationHelper {

    
    private final WeakReference<Context> contextRef;
    private b_2 locationClient;
    private d locationCallback;
    private String locationTag;
    private final CallbackContracts.LocationCallback view;

    public LocationHelper(WeakReference<Context> wContext, CallbackContracts.LocationCallback view) {
        Intrinsics.checkParameterIsNotNull(wContext, "wContext");
        Intrinsics.checkParameterIsNotNull(view, "view");
        this.contextRef = wContext;
        this.view = view;
    }

    public void requestLocation(final String tag) {
        Context context = (Context) this.contextRef.get();
        Object locationService = context != null ? context.getSystemService("location") : null;

        
        LocationManager locationManager = (LocationManager) (locationService instanceof LocationManager ? locationService : null);
        // With no manager, or with both providers off, only onLocationStarted is called and no
        // updates begin.
        if (locationManager == null || !locationManager.isProviderEnabled("gps") && !locationManager.isProviderEnabled("network")) {
            this.view.onLocationStarted();
        } else {
            this.fetchLocation(tag);
        }
    }

    /**
     * Does nothing until fetchLocation has created the client. Updates arrive on the calling
     * thread's Looper.
     */
    @SuppressLint({"MissingPermission"})
    public void startLocationUpdates() {
        b_2 locationClient = this.locationClient;
        if (locationClient != null) {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.a(10000L);
            locationRequest.b(5000L);
            locationRequest.a(100);
            locationClient.a(locationRequest, this.locationCallback, Looper.myLooper());
        }
    }

    /**
     * Needs the same callback instance that start registered, which is why it is kept in a field.
     */
    public void stopLocationUpdates() {
        b_2 locationClient = this.locationClient;
        if (locationClient != null) {
            locationClient.a(this.locationCallback);
        }
    }

    /**
     * Proceeds only after checkLocationPermission returns true. A cleared context reports a null
     * location for this tag.
     */
    public void fetchLocation(final String tag) {
        if (this.checkLocationPermission()) {
            Context context = (Context) this.contextRef.get();
            if (context != null) {
                if (this.locationClient == null) {
                    this.locationClient = f.a(context);
                }
                // Built once and reused; it reports the tag of the latest call.
                this.locationTag = tag;
                if (this.locationCallback == null) {
                    this.locationCallback = new d() {
                        @Override
                        public void a(LocationResult result) {
                            Location location = result != null ? result.a() : null;
                            LocationHelper.this.view.onLocationReceived(location, LocationHelper.this.locationTag);
                        }
                    };
                }
                this.startLocationUpdates();
            } else {
                this.view.onLocationReceived(null, tag);
            }
        }
    }

    /**
     * Only an Activity context can pass. If neither location check returns 0, the fine permission
     * is handed on with code 99 and false is returned, and the caller resumes from that code. On
     * success, onLocationStopped fires before true is returned.
     */
    public boolean checkLocationPermission() {
        Object contextObject = this.contextRef.get();
        Activity activity = (contextObject instanceof Activity ? (Activity) contextObject : null);
        if (activity != null) {
            Context context = (Context) activity;
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0
                    && android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 99);
            } else {
                this.view.onLocationStopped();
                return true;
            }
        }
        return false;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(Object constructorMarker) {
            this();
        }
    }

    public static final Companion Companion = new Companion(null);
}
