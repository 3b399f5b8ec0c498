/*
 * Wraps the fused location provider for a view that gets start, stop and fix callbacks. The usual
 * path is requestLocation, which checks that a provider is on, then fetchLocation, which must pass
 * checkLocationPermission. fetchLocation then creates the client and one shared callback on first
 * use, records the tag and starts periodic updates. The client, callback and tag fields are the
 * state these methods share. Updates continue until stopLocationUpdates, which does nothing before
 * a fetch has got that far.
 */
package tw.org.fennefen.phonereg.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;

public final class LocationHelper {

    
    /**
     * Held weakly, so each method reads it afresh and treats a cleared reference as having no
     * context.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Stays null until the first fetch that passes the permission check, so start and stop updates
     * do nothing before then.
     */
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private String locationTag;
    private final CallbackContracts.LocationCallback view;

    public LocationHelper(WeakReference<Context> wContext, CallbackContracts.LocationCallback view) {
        Intrinsics.checkParameterIsNotNull(wContext, "wContext");
        Intrinsics.checkParameterIsNotNull(view, "view");
        this.contextRef = wContext;
        this.view = view;
    }

    /**
     * With no context, no LocationManager, or both the gps and network providers off, the view's
     * onLocationStarted is called instead. Only when one of the providers is on does it go on to
     * fetchLocation.
     */
    public void requestLocation(final String tag) {
        Context context = this.contextRef.get();
        Object locationService = context != null ? context.getSystemService("location") : null;

        
        LocationManager locationManager = (LocationManager) (locationService instanceof LocationManager ? locationService : null);
        // && binds tighter than ||, so this reads: no manager, or neither provider enabled.
        if (locationManager == null || !locationManager.isProviderEnabled("gps") && !locationManager.isProviderEnabled("network")) {
            this.view.onLocationStarted();
        } else {
            this.fetchLocation(tag);
        }
    }

    /**
     * fetchLocation calls this only after checkLocationPermission has passed; any other caller has
     * to ensure the same.
     */
    @SuppressLint({"MissingPermission"})
    public void startLocationUpdates() {
        FusedLocationProviderClient locationClient = this.locationClient;
        if (locationClient != null) {
            // Asks for a fix about every 10 s and no faster than every 5 s, at high accuracy, with
            // results delivered on the calling thread's Looper.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(10000L);
            locationRequest.setFastestInterval(5000L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationClient.requestLocationUpdates(locationRequest, this.locationCallback, Looper.myLooper());
        }
    }

    /**
     * Removes the stored callback; until this runs, updates keep arriving at the view.
     */
    public void stopLocationUpdates() {
        FusedLocationProviderClient locationClient = this.locationClient;
        if (locationClient != null) {
            locationClient.removeLocationUpdates(this.locationCallback);
        }
    }

    /**
     * Returns silently when checkLocationPermission fails, so the view has to retry after the code
     * 99 permission result. If the context has been cleared since that check, the view gets a null
     * location with this tag instead.
     */
    public void fetchLocation(final String tag) {
        if (this.checkLocationPermission()) {
            Context context = this.contextRef.get();
            if (context != null) {
                if (this.locationClient == null) {
                    this.locationClient = LocationServices.getFusedLocationProviderClient(context);
                }
                // Built once and reused; it reports the tag of the latest call.
                this.locationTag = tag;
                if (this.locationCallback == null) {
                    this.locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult result) {
                            // A null result is still reported, as a null location.
                            Location location = result != null ? result.getLastLocation() : null;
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
     * Only an Activity context can pass. If neither location permission is granted, the fine one
     * is handed on with code 99 and false is returned, and the caller resumes from that code. On
     * success, onLocationStopped fires before true is returned.
     */
    public boolean checkLocationPermission() {
        Object contextObject = this.contextRef.get();
        Activity activity = (contextObject instanceof Activity ? (Activity) contextObject : null);
        if (activity != null) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && android.support.v4.content.ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 99);
            } else {
                this.view.onLocationStopped();
                return true;
            }
        }
        return false;
    }
}
