/*
 * Keeps one flag, whether certification has been done, in a private SharedPreferences file. The
 * first getInstance call creates the single shared instance; later calls return that instance and
 * ignore their name argument.
 */
package tw.org.fennefen.phonereg.paymentActive;

import android.content.Context;
import android.content.SharedPreferences;

public class CertifyPrefs {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;	
	private static CertifyPrefs instance;
	
	private CertifyPrefs(Context context, String name) {
		this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	
	public static CertifyPrefs getInstance(Context c , String name) {
		if (instance == null) {
			instance = new CertifyPrefs(c , name);
		}
		return instance;
	}

	public Boolean isCertified() {
        // Returns false until setCertified has been called.
        Boolean certify = prefs.getBoolean("certify", false);  
        return certify;
	}

	public Boolean setCertified() {
        editor.putBoolean("certify", true);
        // commit writes synchronously, so a later isCertified call already sees true.
        editor.commit();
        return true;
	}
}
