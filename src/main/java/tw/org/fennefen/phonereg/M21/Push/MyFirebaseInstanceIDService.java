/*
 * Handles push-token refreshes: it fetches the current token, announces it through a local
 * broadcast with action "filter_firebase_token" and extra "token", and stores it in the app
 * preferences. The broadcast is sent only for a non-empty token, and saveToken applies the same
 * check before writing.
 */
package tw.org.fennefen.phonereg.M21.Push;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import tw.org.fennefen.phonereg.util.callback.AppPreferences;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private void broadcastIntent(Intent intent, String token) {
        // Receivers read the token from the "token" extra.
        intent.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastToken(String token) {
        Intent intent = new Intent("filter_firebase_token");
        this.broadcastIntent(intent, token);
    }

    // <editor-fold defaultstate="collapsed" desc="private methods">

    private void saveToken(String token) {
        Log.v("Tag", "sendRegistrationToServer");
        // Null or empty tokens are skipped, so an earlier stored token is not overwritten.
        if (token != null && !token.equals("")) {
            AppPreferences.getInstance(this).saveDeviceToken(token);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="@Override">
    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // A null or empty token is not broadcast; it is still logged, and saveToken then ignores
        // it.
        if (refreshedToken != null && !refreshedToken.equals("")) {
            broadcastToken(refreshedToken);
        }

        Log.d("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);

        // Keep the token in the app preferences.
        saveToken(refreshedToken);
    }
    // </editor-fold>

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v("MyFirebaseIIDService", "onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("MyFirebaseIIDService", "onUnbind");
        return super.onUnbind(intent);
    }
}
