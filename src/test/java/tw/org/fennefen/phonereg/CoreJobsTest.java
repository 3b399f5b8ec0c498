package tw.org.fennefen.phonereg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import tw.org.fennefen.phonereg.standin.StandInServer;

/** Jobs J1-J10: the start, the hospital list and the hospital's main menu. */
public class CoreJobsTest extends AppTestBase {
    /**
     * Folder holding the app's database files, built from PKG; count opens files here directly, so
     * checks see what the app wrote on disk.
     */
    private static final String DB = "/data/data/" + PKG + "/database/";

    // J1
    @Test
    public void firstStartShowsTheThreeHospitalsCopiesTheDatabasesAndSavesTheAutoSaveChoice() {
        // On a fresh start the guide must be in front while the bundled databases are already in
        // place: Area and symption have rows, and the user's REG_RECORD table is still empty.
        launchMain();
        Activity main = stack.get(0).activity;
        String[] names = main.getResources().getStringArray(R.array.hospital_name_title);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainView).getVisibility());
        assertEquals(names[0], ((TextView) main.findViewById(R.id.item_text_01)).getText().toString());
        assertEquals(names[1], ((TextView) main.findViewById(R.id.item_text_02)).getText().toString());
        assertEquals(names[2], ((TextView) main.findViewById(R.id.item_text_03)).getText().toString());
        assertEquals("M00_I01_FirstTimeRun", front().getClass().getSimpleName());
        assertTrue(count(DB + "Hospital.db", "SELECT count(*) FROM Area") > 0);
        assertTrue(count(DB + "Hospital.db", "SELECT count(*) FROM symption") > 0);
        assertEquals(0, count(DB + "Hospital_User.db", "SELECT count(*) FROM REG_RECORD"));
        // Ticking auto-save before finish must store "Y" under regAutoSave in USERDATA; the second
        // launchMain checks that the guide is not shown again and that Area still has rows.
        run("click btn_m00i01_autosave", "click btn_m00i01_finish");
        assertEquals(MAIN, front().getClass().getSimpleName());
        assertEquals("Y", prefs("USERDATA").getString("regAutoSave", null));
        launchMain();
        assertEquals(MAIN, front().getClass().getSimpleName());
        assertTrue(count(DB + "Hospital.db", "SELECT count(*) FROM Area") > 0);
    }

    // J2
    @Test
    public void languageSwitchRestartsInTheOtherLocale() {
        toHospitalList();
        // Each tap flips regLangLocate between CN and TW and restarts the screen, so the title and
        // first row are read again after every tap; the final count checks that the restart left
        // the database intact.
        run("click btn_lang_switch");
        assertEquals("CN", prefs("USERDATA").getString("regLangLocate", null));
        assertEquals("医院行动挂号", text("title"));
        assertEquals("芬芬医院总院", text("item_text_01"));
        run("click btn_lang_switch");
        assertEquals("TW", prefs("USERDATA").getString("regLangLocate", null));
        assertEquals("芬芬醫院總院", text("item_text_01"));
        assertTrue(count(DB + "Hospital.db", "SELECT count(*) FROM Area") > 0);
    }

    // J3
    @Test
    public void eachHospitalOpensItsMainMenu() {
        toHospitalList();
        run("click item01");
        assertEquals("M01_I03_Hospital_Main", front().getClass().getSimpleName());
        assertEquals("芬芬醫院總院", text("txtHospitalTitle"));
        assertEquals("掛號專線", text("txtHpsotialTelLine2"));
        assertEquals("02-2700-1234", text("txtTel2"));
        assertEquals("02-2700-1119", text("txtTel4"));
        assertEquals("夜診 18:00～21:00", text("txt_hospital_man_noon3"));
        // The button id is passed as the assertion message, so a failure names the missing button.
        for (String b : new String[] {"btnHospitalRegister", "btnHospitalRegQuery", "btnHospitalCallStatus", "btnHospitalNotices"}) {
            assertEquals(b, View.VISIBLE, view(b).getVisibility());
        }
        // launchMain starts over from the list so each hospital is opened from the same state;
        // item02 has an empty fourth phone and no register button, item03 no call-status button.
        launchMain();
        run("click item02");
        assertEquals("芬芬醫院北區分院", text("txtHospitalTitle"));
        assertEquals("02-2800-2000", text("txtTel1"));
        assertEquals("", text("txtTel4"));
        // isShown is false when the view or any ancestor is not visible, so it covers a button
        // hidden through its parent row too.
        assertFalse(view("btnHospitalRegister").isShown());
        launchMain();
        run("click item03");
        assertEquals("芬芬醫院第二院區", text("txtHospitalTitle"));
        assertFalse(view("btnHospitalCallStatus").isShown());
    }

    // J4
    @Test
    public void infoAndTrafficRowsOpenTheirPages() {
        toMainMenu("item01");
        run("click btnHospitalTraffic");
        assertEquals("CStaticData", front().getClass().getSimpleName());
        assertEquals("開車導航", row(0));
        tapRow(0);
        // The driving row waits for a location before it builds the map intent; the fix is
        // injected after the tap and settle gives the timer thread time, so the saddr part must
        // carry exactly 25.04,121.51.
        location(25.04, 121.51);
        settle(300);
        assertEquals(1, externals.size());
        Intent map = externals.get(0).intent;
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?f=d&saddr=25.04,121.51&daddr=臺北市中正區芬芬路1號&hl=tw",
                map.getData().toString());
        // Leaves the traffic page; "item lstFloor 1" then picks the floor entry of the info list.
        closeFront();
        run("click btnHospitalInfo", "item lstFloor 1");
        assertEquals("樓層介紹", text("title"));
        assertEquals("二樓 內科、小兒科門診", row(1));
        tapRow(1);
        assertEquals("CImageViewer", front().getClass().getSimpleName());
        // The image viewer loads inline HTML through loadDataWithBaseURL, so the check reads the
        // shadow's last data rather than a URL.
        assertTrue(web().getLastLoadDataWithBaseURL().data.contains("src='images/floor_0_2f.png'"));
        closeFront();
        // Two closes: the first leaves the image viewer, the second the floor list, landing back
        // on the info list.
        closeFront();
        assertEquals("醫院簡介", row(0));
        tapRow(0);
        assertEquals("file:///android_asset/info/intro_0.html", web().getLastLoadedUrl());
        closeFront();
        // Row 3 loads the hospital's website into the same in-app web view.
        tapRow(3);
        assertEquals("http://www.hospital.example/", web().getLastLoadedUrl());
    }

    // J5
    @Test
    public void phoneNumberConfirmedPlacesTheCall() {
        toMainMenu("item01");
        run("click txtTel2");
        // Tapping a number only opens a confirm dialog; the call intent is taken from the end of
        // externals because earlier steps may already have recorded others.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.callTel), dialogText("message"));
        run("dialog confirm");
        Intent call = externals.get(externals.size() - 1).intent;
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02-2700-1234", call.getData().toString());
    }

    // J6
    @Test
    public void newsTickerShowsTheServersNewsRows() {
        toMainMenu("item01");
        // The spacing counts: each row is its title, two spaces, its date, then five spaces,
        // including after the last row.
        assertEquals(View.VISIBLE, view("ad_textView").getVisibility());
        // the rows of TaxonomyID 3 in the server's order (newest first), each as title and date
        assertEquals("流感疫苗開打，65歲以上長者請攜帶健保卡  2024/10/01     "
                + "本院停車場整修，請改停第二停車場  2024/08/12     "
                + "門診時間異動公告：端午節連假門診照常  2024/06/05     ", text("ad_textView"));
    }

    // J7
    @Test
    public void newerStoreVersionPromptsForTheUpdateOnce() {
        // toMainMenu is not used here because it would cancel the prompt this test needs to see.
        toHospitalList();
        run("click item01");
        Dialog d = dialog();
        assertNotNull(d);
        String app = RuntimeEnvironment.getApplication().getString(R.string.app_name);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.APP_NEW_VERSION, app),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // OK opens the store page, built from PKG; opening about and coming back must not show the
        // prompt again, which is the "once" being checked.
        run("dialog ok");
        assertEquals("market://details?id=" + PKG, externals.get(externals.size() - 1).intent.getData().toString());
        run("click about", "back");
        assertEquals("M01_I03_Hospital_Main", front().getClass().getSimpleName());
        assertNull(dialog());
    }

    // J8
    @Test
    public void settingsSaveTogglesLanguageAndDeleteRecords() {
        toMainMenu("item01");
        // One record is written straight into the user database so that delete-all has something
        // to remove; "no" must keep it and "yes" must clear it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB + "Hospital_User.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO REG_RECORD (HOSPITAL, DEPTCODE, DATE, DOCTORID, IDNAMBER) VALUES (?, ?, ?, ?, ?)",
                new Object[] {"A", "1010", "2024/10/01", "D01", "A123456789"});
        db.close();
        run("click btnHospitalsetsyetem", "click btn_m00i02_delete_all", "dialog no");
        assertEquals(1, count(DB + "Hospital_User.db", "SELECT count(*) FROM REG_RECORD"));
        run("click btn_m00i02_delete_all", "dialog yes");
        assertEquals(0, count(DB + "Hospital_User.db", "SELECT count(*) FROM REG_RECORD"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.delete_data), dialogText("message"));
        run("dialog confirm", "click ll_family_edit");
        assertEquals("M11_I02_My_Family_List", front().getClass().getSimpleName());
        // Picking language entry 1 in settings switches to CN at once, so the settings title
        // already reads in simplified script.
        run("back", "item cmb_m00i02_languageType 1");
        assertEquals("CN", prefs("USERDATA").getString("regLangLocate", null));
        assertEquals("系统设置", text("title"));
        // This run never ticked auto-save at first start, so one tap each turns auto-save to Y and
        // notices to N; left plus confirm saves and returns to the menu, whose about label now
        // follows the new locale.
        run("click btn_m00i02_autosave", "click btn_m00i02_autonitices", "click left", "dialog confirm");
        assertEquals("Y", prefs("USERDATA").getString("regAutoSave", null));
        assertEquals("N", prefs("USERDATA").getString("AutoNotify", null));
        assertEquals("M01_I03_Hospital_Main", front().getClass().getSimpleName());
        assertEquals("芬芬醫院總院", text("txtHospitalTitle"));
        assertEquals("关于我们", text("about"));
    }

    // J9
    @Test
    public void aboutShowsTheVersionAndOpensTheLinks() throws Exception {
        toMainMenu("item01");
        run("click about");
        // The expected version is read from the package manager, so the check follows whatever
        // versionName the build has.
        String version = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(PKG, 0).versionName;
        assertEquals(version, text("txtVersion"));
        run("click cidt", "click see_doctor");
        // The two link taps are recorded in order, so the second-to-last external is the first
        // link.
        assertEquals("http://www.vendor.example", externals.get(externals.size() - 2).intent.getData().toString());
        assertEquals("http://www.clinic-portal.example", externals.get(externals.size() - 1).intent.getData().toString());
    }

    // J10
    @Test
    public void titleBarHomeReturnsToTheListWithoutSplash() {
        // One activity left on the stack means the menu was finished rather than covered, and the
        // list is shown directly without the splash view.
        toMainMenu("item02");
        run("click left");
        assertEquals(1, stack.size());
        assertEquals(MAIN, front().getClass().getSimpleName());
        assertEquals(View.VISIBLE, view("mainView").getVisibility());
        assertEquals(View.GONE, view("splashscreen").getVisibility());
    }

    // ------------------------------------------------------------------ rules and error paths

    /** The raw file follows the hospital (G: the _0 files, B: the _1 files) and the language; level 3 walks its parents' rows. */
    @Test
    public void staticDataFollowsHospitalLanguageAndLevel() {
        // A LinkedHashMap keeps the extras in insertion order; levels 3, 2, 2 reach the department
        // rows of hospital G's file.
        Map<String, String> x = new LinkedHashMap<String, String>();
        x.put("hospital", "G");
        x.put("hospitalName", "第二院區");
        x.put("type", "info");
        x.put("title", "各科介紹");
        x.put("iLevel", "int:3");
        x.put("iLevel2", "int:2");
        x.put("iLevel3", "int:2");
        open("CStaticData", x);
        assertEquals(2, ((ListView) view("lstFloor")).getCount());
        assertEquals("內科", row(0));
        assertEquals("外科", row(1));
        // Changing regLangLocate and the hospital to B, at level 2, makes the screen read the _1
        // file in CN; row 1 then opens the page named for both.
        prefs("USERDATA").edit().putString("regLangLocate", "CN").commit();
        x.put("hospital", "B");
        x.put("iLevel", "int:2");
        open("CStaticData", x);
        assertEquals("门诊时间", row(1));
        tapRow(1);
        assertEquals("file:///android_asset/info/opd_hours_1_cn.html", web().getLastLoadedUrl());
    }

    /** No CALL_PHONE: the confirm asks for it and places no call. */
    @Test
    public void callWithoutPermissionAsksForIt() {
        toMainMenu("item01");
        // Permission is denied only after the menu is up; confirming must record no ACTION_CALL
        // and must instead leave a CALL_PHONE request on the front activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        run("click txtTel1", "dialog confirm");
        for (External e : externals) {
            assertFalse(Intent.ACTION_CALL.equals(e.intent.getAction()));
        }
        assertEquals(Manifest.permission.CALL_PHONE,
                shadowOf(front()).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The server failing the news call hides the ticker. */
    @Test
    public void newsFailureHidesTheTicker() {
        JsonElement news = StandInServer.seed("core").remove("news");
        try {
            toMainMenu("item01");
            assertEquals(View.GONE, view("ad_textView").getVisibility());
            assertTrue(String.join("\n", StandInServer.drainLog()).contains("GetWPNew fault"));
        } finally {
            StandInServer.seed("core").add("news", news);
        }
    }

    /** No prompt when the store holds the same version, nor within five days of the last one; again after. */
    @Test
    public void updatePromptFollowsStoreVersionAndFiveDays() {
        // The seeded store version is saved first so finally can restore it for later tests.
        String stored = StandInServer.seed("core").getAsJsonObject("store").get("version").getAsString();
        Map<String, String> x = new LinkedHashMap<String, String>();
        x.put("hospital", "A");
        x.put("hospitalName", "總院");
        try {
            // A store version of 1.0 must bring no dialog at all.
            StandInServer.seed("core").getAsJsonObject("store").addProperty("version", "1.0");
            open("M01_I03_Hospital_Main", x);
            assertNull(dialog());
            StandInServer.seed("core").getAsJsonObject("store").addProperty("version", "1.2");
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            long day = 24L * 3600 * 1000;
            // With the flag at 1, the last prompt time is written as yyyyMMddHHmmss: four days
            // back is inside the five-day wait, so no dialog; six days back is past it, so the
            // dialog returns.
            prefs("App").edit().putInt("KEY_APP_UPDATE_FLAG", 1)
                    .putString("KEY_APP_UPDATE_TIME", f.format(new Date(System.currentTimeMillis() - 4 * day))).commit();
            open("M01_I03_Hospital_Main", x);
            assertNull(dialog());
            prefs("App").edit().putString("KEY_APP_UPDATE_TIME", f.format(new Date(System.currentTimeMillis() - 6 * day))).commit();
            open("M01_I03_Hospital_Main", x);
            assertNotNull(dialog());
        } finally {
            StandInServer.seed("core").getAsJsonObject("store").addProperty("version", stored);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Launch, pass the first-run guide: the hospital list. */
    private void toHospitalList() {
        launchMain();
        run("click btn_m00i01_finish");
    }

    /** A hospital's main menu, the update prompt put off. */
    private void toMainMenu(String item) {
        toHospitalList();
        run("click " + item);
        // The prompt only appears when the store is newer; cancel rather than OK so no store
        // intent is recorded.
        if (dialog() != null) {
            run("dialog cancel");
        }
    }

    /**
     * Looks the id up by name in the app's resources, so any text view in the dialog's layout can
     * be read; asserts a dialog exists first.
     */
    private String dialogText(String id) {
        Dialog d = dialog();
        assertNotNull("no dialog", d);
        return ((TextView) d.findViewById(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(id, "id", PKG))).getText().toString();
    }

    private String row(int i) {
        ListView lv = (ListView) view("lstFloor");
        // The row is built from the adapter, not taken from the list's children, so rows outside
        // the visible area can still be read.
        View r = lv.getAdapter().getView(i, null, lv);
        return ((TextView) r.findViewById(R.id.groupto)).getText().toString();
    }

    /**
     * Taps a row that opens a page or waits for a location: these screens keep a timer thread
     * (page loading, location timeout), so only a short settle.
     */
    private void tapRow(int i) {
        ListView lv = (ListView) view("lstFloor");
        // Position and id are both i; settle is kept short because these screens keep a timer
        // thread running.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        settle(300);
    }

    /** Leaves the front screen (back key; a loading dialog is closed first). */
    private void closeFront() {
        Activity a = front();
        // Repeats until another activity is in front; a loading dialog is dismissed before each
        // back press so the press reaches the activity.
        while (front() == a) {
            Dialog d = dialog();
            if (d != null) {
                d.dismiss();
            }
            a.onBackPressed();
            settle(300);
        }
    }

    private ShadowWebView web() {
        // Every page here shows its content in the view with id mybrowser.
        return shadowOf((android.webkit.WebView) view("mybrowser"));
    }

    private static int count(String file, String sql) {
        // Read-only, returning column 0 of the first row; callers pass count(*) queries, which
        // always return exactly one row. The database closes in finally even if the query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            int n = c.getInt(0);
            c.close();
            return n;
        } finally {
            db.close();
        }
    }
}
