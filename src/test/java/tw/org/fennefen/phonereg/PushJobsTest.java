/*
 * Tests the push settings screen, incoming push messages and the device token against the
 * subscriber data held by StandInServer. Each settings test opens the screen through openSettings
 * and drives it with run steps. It then checks the "push" seed's subscribers, the "App"
 * preferences, toasts and dialogs. The message tests hand a data map to push and read the posted
 * notification back through Robolectric's NotificationManager shadow. The token test saves once,
 * calls token, then saves again, because the token only reaches the service with a later save.
 */
package tw.org.fennefen.phonereg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tw.org.fennefen.phonereg.standin.StandInServer;

/** Jobs J30-J32: push settings, a push message, the device's push token. */
public class PushJobsTest extends AppTestBase {
    /**
     * Class name passed to open, with no extras, to start the push settings screen.
     */
    private static final String M21 = "M21.M21_i01_PushNotification";

    private Activity openSettings() {
        return open(M21, new LinkedHashMap<String, String>());
    }

    private static String switches(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.push_list);
        StringBuilder sb = new StringBuilder();
        // With no adapter the result is an empty string, which is what the unknown-person test
        // expects from an unloaded list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row, so each toggle shows the
            // adapter's data for that position rather than a recycled row.
            ToggleButton t = (ToggleButton) list.getAdapter().getView(i, null, list).findViewById(R.id.item_switch);
            sb.append(t.isChecked() ? '1' : '0');
        }
        return sb.toString();
    }

    /**
     * Linear search of the "push" seed's subscribers by idNumber; returns null when no entry
     * matches.
     */
    private static JsonObject subscriber(String idNumber) {
        for (JsonElement e : StandInServer.seed("push").getAsJsonArray("subscribers")) {
            if (e.getAsJsonObject().get("idNumber").getAsString().equals(idNumber)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String dialogMessage() {
        assertNotNull("a dialog shows", dialog());
        return ((TextView) view("message")).getText().toString();
    }

    @Test
    public void settingsAreLoadedSavedAndShownAgain() {
        Activity a = openSettings();
        assertEquals("the items with their defaults", "1100", switches(a));
        // Spinner position 2 and the lower-case id are what the checks below read back as idType
        // "3" and the upper-case X123456780. Toggling items 0 and 2 turns the default "1100" into
        // "0110".
        run("item s_idType 2", "type ed_idNumber x123456780", "click btnBirthday", "pick 1988/07/21",
                "item push_list 0 item_switch", "item push_list 2 item_switch", "click right");
        assertEquals(a.getString(R.string.PushSetting_Msg_Setting_Success), ShadowToast.getTextOfLatestToast());
        JsonObject saved = subscriber("X123456780");
        assertEquals("3", saved.get("idType").getAsString());
        assertEquals("1988-07-21", saved.get("birthday").getAsString());
        // Items are keyed "01" to "04" in list order, so "0110" is saved as 01 false, 02 true, 03
        // true, 04 false.
        assertEquals("{\"01\":false,\"02\":true,\"03\":true,\"04\":false}", saved.get("items").toString());

        run("back");
        // Reopening must restore id, spinner position, slashed birthday and switches from what was
        // saved.
        Activity again = openSettings();
        assertEquals("X123456780", ((TextView) again.findViewById(R.id.ed_idNumber)).getText().toString());
        assertEquals(2, ((Spinner) again.findViewById(R.id.s_idType)).getSelectedItemPosition());
        assertEquals("1988/07/21", ((TextView) again.findViewById(R.id.btnBirthday)).getText().toString());
        assertEquals("0110", switches(again));
    }

    @Test
    public void refusedOrIncompleteSavesTellWhyAndKeepNothing() {
        Activity a = openSettings();
        // Checks run in order: a missing id is reported before a missing birthday.
        run("click right");
        assertEquals(a.getString(R.string.PleaseInputID), ShadowToast.getTextOfLatestToast());
        run("type ed_idNumber f223456781", "click right");
        assertEquals(a.getString(R.string.PleaseInputBirthday), ShadowToast.getTextOfLatestToast());

        // the service knows this person with another birthday
        run("click btnBirthday", "pick 1975/03/09", "item push_list 3 item_switch", "click right");
        // The birthday does not match the one the service holds for this id, so the save is
        // refused with this dialog text.
        assertEquals("證件號碼與出生日期不符，無法儲存設定", dialogMessage());
        // A refused save writes no Push_Account, and the subscriber's items keep their earlier
        // values even though item 3 was toggled.
        assertNull(prefs("App").getString("Push_Account", null));
        assertEquals("{\"01\":true,\"02\":false,\"03\":true,\"04\":false}", subscriber("F223456781").get("items").toString());
    }

    @Test
    public void aSavedPersonTheServiceNoLongerHasShowsNoRecords() {
        // The stored account holds id, id type and birthday under first, second and third, in the
        // shape the screen reads back when it opens.
        prefs("App").edit().putString("Push_Account", "{\"first\":\"Q100000001\",\"second\":\"2\",\"third\":\"1990-01-02\"}").commit();
        Activity a = openSettings();
        assertEquals(a.getResources().getStringArray(R.array.errMsg)[7], dialogMessage());
        // The switches helper finds no rows once the service no longer knows the saved person.
        assertEquals("", switches(a));
    }

    @Test
    public void aPushMessageShowsItsTextAndTheTapOpensTheHospitalMenu() throws Exception {
        Map<String, String> message = new LinkedHashMap<String, String>();
        message.put("message", "明日09:00 內科門診\n請準時報到");
        push(message);
        Context app = RuntimeEnvironment.getApplication();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals(app.getString(R.string.Push_Title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("明日09:00 內科門診\n請準時報到", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // the tap starts what the notification holds
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Map<String, String> extras = new LinkedHashMap<String, String>();
        for (String k : tap.getExtras().keySet()) {
            extras.put(k, tap.getStringExtra(k));
        }
        Activity menu = open(tap.getComponent().getClassName(), extras);
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals(app.getResources().getStringArray(R.array.hospital_name_title)[0],
                ((TextView) menu.findViewById(R.id.txtHospitalTitle)).getText().toString());
    }

    @Test
    public void theTextComesFromTheNotificationPartOrTheNestedNotificationData() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("gcm.notification.body", "檢驗報告已完成");
        push(m);
        // Each check reads index 0, so it relies on the latest push's notification being listed
        // first.
        assertEquals("檢驗報告已完成", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        m.clear();
        // The text can also come from a JSON string under "notification", whose "message" field
        // becomes the body.
        m.put("notification", "{\"contentTitle\":\"t\",\"message\":\"門診異動通知\",\"tickerText\":\"k\"}");
        push(m);
        assertEquals("門診異動通知", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aNewTokenIsStoredAndSentWithTheNextSave() throws Exception {
        openSettings();
        run("type ed_idNumber b287654329", "click btnBirthday", "pick 1992/11/03", "click right");
        // A save made before any token sends an empty eqptToken.
        assertEquals("saved before any token", "", subscriber("B287654329").get("eqptToken").getAsString());

        token();
        String stored = prefs("App").getString("Device_Token", null);
        assertNotNull(stored);
        assertFalse(stored.isEmpty());
        // Saving again, without retyping, sends the stored Device_Token together with eqptOS "A".
        run("click right");
        assertEquals(stored, subscriber("B287654329").get("eqptToken").getAsString());
        assertEquals("A", subscriber("B287654329").get("eqptOS").getAsString());
    }
}
