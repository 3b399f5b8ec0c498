/*
 * Keeps the account, password, device token, pushed contact and update-dialog state in one private
 * SharedPreferences file named "App". Access goes through a singleton created on first use, which
 * holds a single shared editor. Every save commits synchronously, and reads of missing string keys
 * return empty strings.
 */
package tw.org.fennefen.phonereg.util.callback;

import android.content.Context;
import android.content.SharedPreferences;

import tw.org.fennefen.phonereg.M21.beans.ContactDetail;
import tw.org.fennefen.phonereg.RegUtils;

public class AppPreferences {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    //singleton
    private static AppPreferences instance = null;

    private final String prefsName = "App";
    private final String passwordKey = "Password";
    private final String accountKey = "Account";

    private final String updateFlagKey = "KEY_APP_UPDATE_FLAG";
    private final String updateTimeKey = "KEY_APP_UPDATE_TIME";

    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    //取得App的Password
    public String getPassword() {
        return prefs.getString(passwordKey, "");
    }

    /**
     * Stores the flag together with the current RegUtils timestamp, which shouldShowUpdateDialog
     * later measures from.
     */
    public void saveUpdateFlag(int updateFlag) {
        editor.putInt(updateFlagKey, updateFlag);
        editor.putString(updateTimeKey, RegUtils.currentTimestamp());
        editor.commit();
    }

    //儲存App的Password
    public void savePassword(String password) {
        editor.putString(passwordKey, password);
        editor.commit();
    }

    /**
     * Stores the contact as Gson JSON under Push_Account. It returns false without writing if the
     * JSON is null or empty, and otherwise returns the commit result.
     */
    public boolean savePushAccount(ContactDetail pushAccount) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String accountStr = gson.toJson(pushAccount);
        if (accountStr == null || accountStr.equals("")) {
            return false;
        }
        editor.putString("Push_Account", accountStr);
        return editor.commit();
    }

    //取得App的Account
    public String getAccount() {
        return prefs.getString(accountKey, "");
    }

    //儲存App的Account
    public void saveAccount(String account) {
        // Uses the same key as accountKey, written as a literal.
        editor.putString("Account", account);
        editor.commit();
    }

    public String getDeviceToken() {
        return prefs.getString("Device_Token", "");
    }

    public void saveDeviceToken(String token) {
        editor.putString("Device_Token", token);
        editor.commit();
    }

    /**
     * A missing or empty entry gives null; otherwise the JSON is read back into a ContactDetail.
     */
    public ContactDetail getPushAccount() {
        String accountStr = prefs.getString("Push_Account", "");
        if (accountStr == null || accountStr.equals("")) {
            return null;
        }

        com.google.gson.Gson gson = new com.google.gson.Gson();
        ContactDetail contactDetail = (ContactDetail) gson.fromJson(accountStr,
                new com.google.gson.reflect.TypeToken<ContactDetail>() {
                }.getType());
        return contactDetail;
    }

    /**
     * True whenever the flag is anything but 1, a missing flag included. With flag 1 it is true
     * only once RegUtils.daysBetween, from the saved time to now, is 5 or more: 4 days gives false
     * and 5 gives true.
     */
    public Boolean shouldShowUpdateDialog() {
        int updateFlag = prefs.getInt(updateFlagKey, -1); // 未設定為 -1
        if (updateFlag != 1) {
            return true;
        }
        String timestamp = prefs.getString(updateTimeKey, "");
        String nowTimestamp = RegUtils.currentTimestamp();
        return RegUtils.daysBetween(timestamp, nowTimestamp) >= 5;
    }

}
