/*
 * Tests the hospital registration flows end to end: the weekly room grid, registering returning
 * and first-visit patients, the doctor page, query and cancel, reminders, local records and
 * refills. Each test reaches its screen through startHospital, openGrid or openQuery, then drives
 * views with run steps. Results are read from three places. The server side comes from
 * StandInServer's "registration" seed. Local records come from read-only SQL against the user
 * database. Reminders come from the AlarmManager and NotificationManager shadows. Several checks
 * use dates computed from LocalDate.now(), so the grid's week and day choices line up with the
 * current date. After every test, noCrash asserts that no errors were collected.
 */
package tw.org.fennefen.phonereg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import tw.org.fennefen.phonereg.standin.StandInServer;

/** Jobs J11-J19: schedule, registration, first visit, doctor page, query, cancel, reminder, local records, refill. */
public class RegistrationJobsTest extends AppTestBase {
    /**
     * Path of the app's user database; query opens it read-only on each call.
     */
    private static final String USER_DB = "/data/data/" + PKG + "/database/Hospital_User.db";

    @After
    public void noCrash() {
        assertTrue("errors: " + errors, errors.isEmpty());
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j11_weekGridShowsRoomsSessionsAndMarks() {
        openGrid(false);
        // The second day button of the week; registerInRoom102 describes this day as tomorrow.
        run("click rb_m03i13_date2");
        // A grid row reads room, then the morning, afternoon and evening doctors, separated by " |
        // ".
        assertEquals("102 | 李志強 | 李志強 | 李志強", rowText("lst_m03_i13_doctor_list", gridRow("102")));
        String marks = rowText("lst_m03_i13_doctor_list", gridRow("103")) + rowText("lst_m03_i13_doctor_list", gridRow("104"));
        assertTrue(marks, marks.contains("趙立群\n代診") && marks.contains("陳建志\n滿額") && marks.contains("趙立群\n停診"));
        // Choosing the second entry in the period dialog loads the week from today+8 to today+14,
        // and its first day button begins with today+8 as MM/dd.
        run("click btn_m03i13_dateperiod", "dialog 1");
        assertEquals(slash(LocalDate.now().plusDays(8)) + " ~ " + slash(LocalDate.now().plusDays(14)), text("btn_m03i13_dateperiod"));
        assertTrue(text("rb_m03i13_date1").startsWith(LocalDate.now().plusDays(8).format(DateTimeFormatter.ofPattern("MM/dd"))));
        assertTrue(rowText("lst_m03_i13_doctor_list", gridRow("102")).startsWith("102 | 李志強"));

        // the date button loads the week that holds the picked date and selects that day; a date in no week changes nothing
        String week = slash(LocalDate.now().plusDays(15)) + " ~ " + slash(LocalDate.now().plusDays(21));
        // Picking today+17 falls in the week today+15 to today+21, so that week loads and its
        // third day is checked.
        run("click btn_m03i13_date_selection", "pick " + slash(LocalDate.now().plusDays(17)));
        assertEquals(week, text("btn_m03i13_dateperiod"));
        RadioGroup days = (RadioGroup) view("rg_m03i13_dates");
        String day = String.valueOf(((TextView) days.findViewById(days.getCheckedRadioButtonId())).getText());
        assertTrue(day, day.startsWith(LocalDate.now().plusDays(17).format(DateTimeFormatter.ofPattern("MM/dd"))));
        // A date a year ahead lies in no offered week, so the period label stays on the week
        // loaded before.
        run("click btn_m03i13_date_selection", "pick " + slash(LocalDate.now().plusYears(1)));
        assertEquals(week, text("btn_m03i13_dateperiod"));
    }

    @Test
    public void j12_returningPatientRegistersByIdThenByChartNumber() {
        registerInRoom102();
        assertEquals("M03_I18_Reg_Finished", front().getClass().getSimpleName());
        assertEquals("1", text("txt_m03i18_seq"));
        assertEquals("102", text("txt_m03i18_consult_room_location"));
        assertEquals("尚未開診，預估看診時間約為 08:30", text("estimate_time"));
        JsonObject reg = lastRegistration();
        assertEquals("100001", str(reg, "chartNo"));
        // The server's visitNo is kept locally as REGCODE in REG_RECORD, keyed by the id that was
        // typed.
        assertEquals(str(reg, "visitNo"), query("select REGCODE from REG_RECORD where IDNAMBER='A123456789'"));
        run("click btn_m03i18_ok");
        assertEquals("芬芬醫院總院", text("txtHospitalTitle"));
        // Auto-save was on, so the registration scheduled an alarm; alarmTexts joins every alarm's
        // "msg" extra.
        String alarm = alarmTexts();
        assertTrue(alarm, alarm.contains("院區 : 芬芬醫院總院(陳小華)") && alarm.contains("醫師 : 李志強 診號 : 1"));

        // Returns to the registration form of the same session, so the chart-number patient gets
        // number 2.
        run("back", "back");
        register("100002", "1975/11/20");
        assertEquals("2", text("txt_m03i18_seq"));
        assertEquals("林美玲", text("txt_m03i18_Name"));
        // The local record is keyed by what was typed, here the chart number, not an id number.
        assertEquals("林美玲", query("select USERNAME from REG_RECORD where IDNAMBER='100002'"));
        assertEquals("100002", str(lastRegistration(), "chartNo"));
    }

    @Test
    public void j13_firstVisitGetsNewChartNumberAndIsRegistered() {
        openGrid(false);
        run("click rb_m03i13_date2");
        run(cell("102", 2));
        // An id the service does not know leads to the first-visit form instead of a registration.
        register("E123987654", "1988/02/29");
        assertEquals("M03_I17_Reg_First", front().getClass().getSimpleName());
        // The phone is sent as area and number joined by a dash, so "02" and "27005678" become
        // "02-27005678".
        run("dialog confirm", "type edt_m03i17_name 王小明", "type edt_m03i17_telarea 02", "type edt_m03i17_tel1 27005678",
                "type edt_m03i17_address 臺北市大安區仁愛路100號", "click btn_m03i17_reg_ok");
        assertEquals("M03_I18_Reg_Finished", front().getClass().getSimpleName());
        assertEquals("王小明", text("txt_m03i18_Name"));
        assertEquals("1", text("txt_m03i18_seq"));
        JsonObject patient = last(StandInServer.seed("registration").getAsJsonArray("patients"));
        assertEquals("E123987654", str(patient, "idNo"));
        assertEquals("1988-02-29", str(patient, "birthday"));
        assertEquals("02-27005678", str(patient, "tel"));
        assertEquals(str(patient, "chartNo"), str(lastRegistration(), "chartNo"));
        // The new chart number is created by the server and then used for the registration.
        assertEquals("1001153", str(patient, "chartNo"));
    }

    @Test
    public void j14_doctorInfoOpensTheDoctorPageWithItsCode() {
        openGrid(false);
        run("click rb_m03i13_date2");
        // Section 1 of room 102 is its morning session; the doctor page's address carries that
        // doctor's code as DrCode.
        run(cell("102", 1),
                "click btn_m03i16_doctor_info", "click btn_educational");
        assertEquals("http://www.hospital.example/app/DoctorShow.aspx?DrCode=CV0472",
                shadowOf((WebView) view("wv_m03i19_doctor_info")).getLastLoadedUrl());
    }

    @Test
    public void j15_queryListsThePatientsRegistrationsAndDetail() {
        openQuery("1980/05/07");
        assertEquals("陳小華", text("txt_m04i24_username"));
        // Answering yes stores the two listed registrations locally and sets an alarm for each,
        // which j16 counts.
        run("dialog yes");
        assertEquals(2, list("lst_m04i24_register").getAdapter().getCount());
        assertTrue(rowText("lst_m04i24_register", 1).contains(slash(LocalDate.now().plusDays(2)) + " "));
        run("item lst_m04i24_register 1");
        assertEquals("M04_i25_Reg_Query_Detail", front().getClass().getSimpleName());
        assertEquals("1", text("txt_m04i25_seq"));
        assertEquals("尚未開診，預估看診時間約為 13:30", text("txt_m04i25_currentSeq"));
        assertEquals(View.VISIBLE, view("btn_m04i2_cancel_register").getVisibility());
        // the first-visit choice goes with the query
        run("back", "back", "click btn_m04i07_reg_first", "click btn_m04i07_query");
        assertEquals("Y", front().getIntent().getStringExtra("strisFirst"));
    }

    @Test
    public void j16_cancelRemovesTheRegistrationItsLocalRecordAndAlarm() {
        openQuery("1980/05/07");
        run("dialog yes");
        assertEquals(2, alarmCount());
        assertEquals("2", query("select count(*) from REG_RECORD"));
        run("item lst_m04i24_register 1");
        // With the server status set to "D" the cancel is refused with errMsg entry 8; resetting
        // it to "0" lets the second attempt through.
        registration("24000008").addProperty("status", "D");
        run("click btn_m04i2_cancel_register", "dialog yes");
        assertEquals(errMsg(8), text("message"));
        registration("24000008").addProperty("status", "0");
        run("dialog confirm", "click btn_m04i2_cancel_register", "dialog yes");
        assertEquals("已取消掛號", text("message"));
        run("dialog confirm");
        assertEquals("M04_i24_Reg_Query_List", front().getClass().getSimpleName());
        assertEquals(1, list("lst_m04i24_register").getAdapter().getCount());
        assertEquals("D", str(registration("24000008"), "status"));
        assertEquals("1", query("select count(*) from REG_RECORD"));
        // A successful cancel marks the server record "D" and removes one local row and one alarm,
        // leaving one of each.
        assertEquals(1, alarmCount());
    }

    @Test
    public void j17_reminderPostsTheRegistrationsNotification() {
        registerInRoom102();
        // The "alarms" step is expected to post exactly one notification, the reminder, whose big
        // text holds the department, room and expected time.
        run("click btn_m03i18_ok", "alarms");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        String text = String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertTrue(text, text.contains("科別 : 心臟內科 診室 : 102") && text.contains("預定看診時間 : 尚未開診，預估看診時間約為 08:30"));
    }

    @Test
    public void j18_localRecordsQuickReregisterAndDelete() {
        openGrid(true);
        run("click rb_m03i13_date2");
        run(cell("104", 2));
        register("A123456789", "1980/05/07");
        // With auto-save on, the hospital notices button lists the saved local record.
        run("click btn_m03i18_ok", "click btnHospitalNotices");
        assertEquals(1, list("lst_m05i00_reg_rec").getAdapter().getCount());
        run("item lst_m05i00_reg_rec 0", "click btn_m04i25_ok", "click btn_m03i26_otherdate");
        String wanted = slash(LocalDate.now().plusDays(3));
        ListView slots = (ListView) view("list");
        int row = -1;
        String[] ends = {"上午診12:00", "下午診17:00", "夜診21:00"};
        for (int i = 0; i < slots.getAdapter().getCount(); i++) {
            String slot = String.valueOf(slots.getAdapter().getItem(i));
            // Keeps the first slot on today+3 that ends with the afternoon substitute label; row
            // stays -1 if none matches.
            row = row < 0 && slot.matches(wanted + ".*下午診\\(代診\\)") ? i : row;
            for (String end : ends) {
                // Each entry is a session label followed by its HH:mm end, so "下午診17:00" splits
                // into "下午診" and 17:00. A slot for today in a session that has already ended must
                // not be offered.
                assertFalse(slot, slot.startsWith(slash(LocalDate.now())) && slot.contains(end.substring(0, end.length() - 5))
                        && java.time.LocalTime.now().isAfter(java.time.LocalTime.parse(end.substring(end.length() - 5))));
            }
        }
        run("dialog " + row);
        assertEquals("103", text("txt_m03i06_roomID"));
        run("click btn_m03i16_reg_ok");
        assertEquals("M03_I18_Reg_Finished", front().getClass().getSimpleName());
        JsonObject reg = lastRegistration();
        assertEquals(LocalDate.now().plusDays(3).toString(), str(reg, "visitDate"));
        assertEquals("103", str(reg, "roomNo"));

        run("click btn_m03i18_ok", "click btnHospitalNotices");
        assertEquals("M05_I00_RegRec", front().getClass().getSimpleName());
        // Deleting one record leaves the other, so two records existed: the first registration and
        // the rebooked one.
        run("click right", "item lst_m05i00_reg_rec 0", "dialog yes", "click right");
        assertEquals(1, list("lst_m05i00_reg_rec").getAdapter().getCount());
        // Delete-all empties both the list and REG_RECORD.
        run("click right", "click btn_m05i00_delete_all", "dialog yes", "click right");
        assertEquals(0, list("lst_m05i00_reg_rec").getAdapter().getCount());
        assertEquals("0", query("select count(*) from REG_RECORD"));
    }

    @Test
    public void j19_refillReserveFindAndCancel() {
        startHospital(false);
        run("click btnSlowNote", "click btn_reservation", "type edt_id_num A123456789", "click btnBirthday", "pick 1980/05/07",
                "type edt_reservation R230001", "item spPaymentPicDate 1", "click btn_reservation");
        JsonObject refill = last(StandInServer.seed("registration").getAsJsonArray("refills"));
        assertTrue(text("message"), text("message").startsWith("預約成功：陳小華 於 " + str(refill, "visitDate")));
        run("dialog confirm", "back", "click btn_findCancel", "type edt_id_num A123456789", "click btnBirthday",
                "pick 1980/05/07", "click btn_search");
        assertTrue(rowText("staff_corner_list", 0).contains("張雅婷 | 領藥日期 | " + str(refill, "visitDate")));
        // Tapping the row's cancel button removes it from the list and sets the refill's cancel
        // flag to "Y".
        run("item staff_corner_list 0 btn_cancel");
        assertEquals(0, list("staff_corner_list").getAdapter().getCount());
        assertEquals("Y", str(refill, "cancel"));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void registrationIsRefusedForAFullSessionOrATakenPlace() {
        openGrid(false);
        run("click rb_m03i13_date2");
        run(cell("104", 2));
        register("A123456789", "1980/05/07");
        run("back");
        // A second attempt by the same person for the same session is refused with that person's
        // existing number.
        register("A123456789", "1980/05/07");
        assertEquals("您已掛號本診次，看診號碼為 1 號。", text("message"));
        run("dialog confirm");
        // Another patient is then refused because the session is full, and the app stays on the
        // registration form.
        register("100002", "1975/11/20");
        assertEquals("本診次掛號已額滿。", text("message"));
        assertEquals("M03_I16_Reg_Register", front().getClass().getSimpleName());
    }

    @Test
    public void wrongBirthdayOrEmptyIdGiveTheirMessages() {
        openGrid(false);
        run("click rb_m03i13_date2");
        run(cell("102", 1));
        String incorrect = RuntimeEnvironment.getApplication().getString(R.string.RegDataIncorrect);
        register("A123456789", "1980/05/08");
        assertEquals(incorrect, text("message"));
        run("dialog confirm");
        register("100001", "1980/05/08");
        assertEquals(incorrect, text("message"));
        // Typing nothing after the step name clears the id field, so the form reports a missing
        // id.
        run("dialog confirm", "type edt_m03i16_id_num ", "click btn_m03i16_reg_ok");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PleaseInputID), text("message"));
        // The registrations array stays at 20 entries, so none of the refused attempts added one.
        assertEquals(20, StandInServer.seed("registration").getAsJsonArray("registrations").size());

        // Four backs return to the hospital menu; a wrong birthday on the query form gives
        // id_or_birthday.
        run("back", "back", "back", "back", "click btnHospitalRegQuery", "type edt_m04i07_id_num A123456789",
                "click btn_m04i07_Birthday", "pick 1980/05/08", "click btn_m04i07_query");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.id_or_birthday), text("message"));
    }

    @Test
    public void failedFirstVisitRegistersNothing() {
        openGrid(false);
        run("click rb_m03i13_date2");
        run(cell("102", 1), "click btn_m03i16_ref_first",
                "dialog confirm", "type edt_m03i17_id_num A123456789", "type edt_m03i17_name 陳小華", "click btn_m03i17_DateSelector",
                "pick 1980/05/07", "type edt_m03i17_telarea 02", "type edt_m03i17_tel1 27001111", "type edt_m03i17_address 臺北市");
        // Clears earlier server calls so the log holds only what the OK button triggers.
        StandInServer.drainLog();
        run("click btn_m03i17_reg_ok");
        List<String> calls = StandInServer.drainLog();
        // Exactly one call, to RegisterdrPtInfo: once creating the patient fails, no registration
        // call follows.
        assertTrue(calls.toString(), calls.size() == 1 && calls.get(0).contains("RegisterdrPtInfo"));
        assertEquals("M03_I17_Reg_First", front().getClass().getSimpleName());
        assertEquals(errMsg(9), text("message"));
    }

    // ------------------------------------------------------------------ helpers

    private void startHospital(boolean autoSave) {
        launchMain();
        if (autoSave) {
            run("click btn_m00i01_autosave");
        }
        run("click btn_m00i01_finish", "click item01");
    }

    private void openGrid(boolean autoSave) {
        startHospital(autoSave);
        // Opens the first department group and its first child, which leads to the room grid.
        run("click btnHospitalRegister", "item lst_m03_i06_depr_list 0", "child lst_m03_i06_depr_list 0 0");
    }

    private void openQuery(String birthday) {
        startHospital(false);
        run("click btnHospitalRegQuery", "type edt_m04i07_id_num A123456789", "click btn_m04i07_Birthday", "pick " + birthday,
                "click btn_m04i07_query");
    }

    /** J12's path: A123456789 registers for room 102's morning session tomorrow, auto-save on. */
    private void registerInRoom102() {
        openGrid(true);
        run("click rb_m03i13_date2");
        run(cell("102", 1));
        register("A123456789", "1980/05/07");
    }

    /**
     * Fills the registration form's id and birthday and submits; the caller must already be on
     * that form.
     */
    private void register(String id, String birthday) {
        run("type edt_m03i16_id_num " + id, "click btn_m03i16_Birthday", "pick " + birthday, "click btn_m03i16_reg_ok");
    }

    /** The grid row of a room code. */
    private int gridRow(String roomCode) {
        AdapterView<?> av = list("lst_m03_i13_doctor_list");
        for (int i = 0; i < av.getAdapter().getCount(); i++) {
            if (rowText("lst_m03_i13_doctor_list", i).startsWith(roomCode + " |")) {
                return i;
            }
        }
        throw new AssertionError("no room " + roomCode);
    }

    /** The step that taps a room's session (1 morning, 2 afternoon, 3 evening) in the grid. */
    private String cell(String roomCode, int section) {
        return "item lst_m03_i13_doctor_list " + gridRow(roomCode) + " btn_m03i14_item_noon_" + section;
    }

    /**
     * Entry i of the app's errMsg string array, in the configured locale.
     */
    private static String errMsg(int i) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.errMsg)[i];
    }

    private AdapterView<?> list(String id) {
        return (AdapterView<?>) view(id);
    }

    private static String slash(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

    /**
     * Returns the first column of the first row, or null when the query finds nothing; the
     * database is closed in every case.
     */
    private static String query(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(USER_DB, null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor c = db.rawQuery(sql, null);
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private static int alarmCount() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().size();
    }

    /**
     * The alarms' "msg" extras are joined with no separator, so callers check with contains.
     */
    private static String alarmTexts() {
        StringBuilder sb = new StringBuilder();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            sb.append(shadowOf(a.operation).getSavedIntent().getStringExtra("msg"));
        }
        return sb.toString();
    }

    /**
     * Last element of the array; used for the entry the latest action appended.
     */
    private static JsonObject last(com.google.gson.JsonArray a) {
        return a.get(a.size() - 1).getAsJsonObject();
    }

    private static JsonObject lastRegistration() {
        return last(StandInServer.seed("registration").getAsJsonArray("registrations"));
    }

    /**
     * Finds a registration by visitNo in the "registration" seed, or null when none matches.
     */
    private static JsonObject registration(String visitNo) {
        for (JsonElement e : StandInServer.seed("registration").getAsJsonArray("registrations")) {
            if (visitNo.equals(str(e.getAsJsonObject(), "visitNo"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return StandInServer.str(o.get(key));
    }
}
