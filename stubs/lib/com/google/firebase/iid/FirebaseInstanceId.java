package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the cloud messaging client that no registry serves: the device's push token. The
 * token is made on the device (a random UUID) and kept in SharedPreferences, so it stays the
 * same across starts. The messaging services hand over the application context when created.
 */
public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY = "token";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private Context context;
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Gives the stand-in the context whose preferences keep the token. */
    public static void attach(Context context) {
        synchronized (instance) {
            if (instance.context == null && context != null) {
                instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            }
        }
    }

    /** The token, made on first use. */
    public synchronized String getToken() {
        if (token != null) {
            return token;
        }
        // Before attach nothing is stored, so each process makes a fresh token.
        SharedPreferences prefs = context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            token = prefs.getString(KEY, null);
        }
        if (token == null) {
            // Never null here; the library's getToken gives null until its servers issue a token.
            token = UUID.randomUUID().toString();
            if (prefs != null) {
                prefs.edit().putString(KEY, token).apply();
            }
        }
        return token;
    }
}
