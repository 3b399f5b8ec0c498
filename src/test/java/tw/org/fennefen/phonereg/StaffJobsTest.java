/*
 * Tests the staff corner reached from the hospital menu: login, the room and session lists,
 * patient lists, report query and notification records. toLogin reaches the login screen from a
 * fresh start, and signIn adds credentials and expects the function list. Each test drives views
 * with run steps and reads rows back through rowText or rowView. Because errors are checked
 * explicitly, each test ends with noErrors.
 */
package tw.org.fennefen.phonereg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tw.org.fennefen.phonereg.staffcorner.model.ClinicItem;

/** Jobs J40-J44: the staff corner, from the hospital's main menu. */
public class StaffJobsTest extends AppTestBase {
    /**
     * Date format for the labels the staff screens show.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    @Test
    public void loginOpensTheMenuAndRemembersTheId() {
        toLogin();
        run("type id A135792468");
        run("type password 1234");
        // Ticking save keeps the id, so a later visit shows it masked and logs in without
        // retyping.
        run("click save");
        run("click login");
        assertEquals("FunctionList", front().getClass().getSimpleName());
        run("back");
        run("back");
        run("click btn_staff_corner");
        // Only the first four of the ten characters stay visible; the other six show as dots.
        assertEquals("A135••••••", text("id"));
        run("click login");
        assertEquals("FunctionList", front().getClass().getSimpleName());
        assertEquals("A135792468", front().getIntent().getStringExtra("Id"));
        // The login passes the account's id and the doctor code found for it to the function list.
        assertEquals("D0231", front().getIntent().getStringExtra("Doctor_Id"));
        noErrors();
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() {
        toLogin();
        // Checks run in order: empty id, then empty password, then a wrong password, which keeps
        // the Login screen.
        run("click login");
        assertEquals(front().getString(R.string.ID_hint), text("message"));
        run("dialog confirm");
        run("type id A135792468");
        run("click login");
        assertEquals(front().getString(R.string.password_hint), text("message"));
        run("dialog confirm");
        run("type password 4321");
        run("click login");
        assertEquals(front().getString(R.string.login_fail), text("message"));
        assertEquals("Login", front().getClass().getSimpleName());
        noErrors();
    }

    @Test
    public void roomShowsTheDoctorsSessionsAndTheirPatients() {
        signIn("A135792468", "1234");
        run("child function_list 0 0");
        run("type edt_m14i01_keyword 心臟內科第二診");
        run("click btn_m14i01_query");
        run("item lst_m14i01_roomlist 0");
        assertEquals("心臟內科第二診", text(view("room"), R.id.content));
        // Dr 1102's sessions in zone A from today on, 13 weeks: every day 上午診, 下午診, 夜診
        String[] weekdays = {"一", "二", "三", "四", "五", "六", "日"};
        List<String> expected = new ArrayList<String>();
        // Days 0 to 91 inclusive are 92 days, with three sessions each, so the spinner must list
        // 276 labels in this order.
        for (int d = 0; d <= 91; d++) {
            LocalDate day = LocalDate.now().plusDays(d);
            for (String section : new String[] {"上午診", "下午診", "夜診"}) {
                expected.add(day.format(DAY) + "(" + weekdays[day.getDayOfWeek().getValue() - 1] + ")    " + section);
            }
        }
        Spinner dates = (Spinner) view("select_date");
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < dates.getCount(); i++) {
            labels.add(((ClinicItem) dates.getItemAtPosition(i)).getLabel());
        }
        assertEquals(expected, labels);
        // today's 夜診: the room's registrations; today's 上午診: the cancelled one (number 5) is not listed
        run("item select_date 2");
        assertEquals("3", text(view("total"), R.id.content));
        assertEquals("2 | 1001152 | 鄭雅文 | 未看診", rowText("staff_corner_list", 1));
        run("item select_date 0");
        assertEquals("4", text(view("total"), R.id.content));
        // Four rows while the total is 4, with numbers 1 to 4; the cancelled number 5 is not
        // listed.
        assertEquals(4, rows("staff_corner_list"));
        assertEquals("1 | 100003 | 張志明 | 已看診", rowText("staff_corner_list", 0));
        assertEquals("4 | 100001 | 陳小華 | 未報到", rowText("staff_corner_list", 3));
        // a patient's registration (tomorrow's 上午診) is in that session's list
        PhoneRegService service = new PhoneRegService();
        // Registers directly through PhoneRegService; an empty errorCode means the call succeeded.
        service.appendRegister("100002", "1102", LocalDate.now().plusDays(1) + "T00:00:00+08:00", "1", "1010", "102", "A", "APP");
        assertEquals("", service.errorCode);
        // Position 3 is the first session of tomorrow, the one just registered.
        run("item select_date 3");
        assertEquals("1 | 100002 | 林美玲 | 未報到", rowText("staff_corner_list", 0));
        noErrors();
    }

    @Test
    public void patientListsComeFromTheServer() {
        signIn("F223344556", "0815");
        run("child function_list 0 1");
        assertEquals("1", text(view("total"), R.id.content));
        assertTrue(rowText("staff_corner_list", 0).contains("許文雄    1001047"));
        // Querying another doctor code replaces the list with that doctor's patients.
        run("type edt_doctorID 1102");
        run("click btn_staff_corner_doctor_query");
        assertEquals("2", text(view("total"), R.id.content));
        assertTrue(rowText("staff_corner_list", 1).contains("蔡秀英    1000935"));
        run("back");
        run("child function_list 0 2");
        assertEquals(2, rows("staff_corner_list"));
        assertTrue(rowText("staff_corner_list", 0).contains("張志豪    1000452"));
        run("back");
        // within now .. +3 months: not the one done 5 days ago nor the one in 120 days
        run("child function_list 0 3");
        assertEquals("2", text(view("total"), R.id.content));
        assertTrue(rowText("staff_corner_list", 0).contains("OP-0031 | 手術日期 | "
                + LocalDate.now().plusDays(1).format(DAY) + "  08:30"));
        assertTrue(rowText("staff_corner_list", 1).contains("OP-0047"));
        run("back");
        run("child function_list 0 4");
        assertEquals(1, rows("staff_corner_list"));
        assertTrue(rowText("staff_corner_list", 0).contains("鄭雅文    1001152"));
        run("type edt_doctorID D0231");
        run("click btn_staff_corner_doctor_query");
        assertEquals(2, rows("staff_corner_list"));
        assertTrue(rowText("staff_corner_list", 0).contains("王大明    1000231"));
        noErrors();
    }

    @Test
    public void reportQueryOpensThePatientsReports() {
        signIn("A135792468", "1234");
        run("item function_list 1");
        // On this screen the password field takes a chart number; an unknown number shows
        // no_patient_warn.
        run("type password 9999999");
        run("click login");
        assertEquals(front().getString(R.string.no_patient_warn), text("message"));
        run("dialog confirm");
        run("type password 1000318");
        run("click login");
        assertEquals("M13_I02_ReportInfo", front().getClass().getSimpleName());
        assertEquals("李淑芬", text("txt_m13i02_userName"));
        assertEquals("1000318", text("txt_m13i02_idno_name"));
        assertEquals("1962/07/08", text("txt_m13i02_birth_name"));
        assertEquals("芬芬醫院總院", text("txt_m13i02_hosp_name"));
        noErrors();
    }

    @Test
    public void notificationsListDetailAndHistories() {
        signIn("A135792468", "1234");
        run("item function_list 4");
        assertEquals(2, rows("list"));
        assertTrue(rowText("list", 0).startsWith("日期 | 2024/09/12 10:35 | 病歷號 | 1000231 | 姓名 | 王大明 | 狀態 | 已通報 | 通報編號 | 1130000071"));
        run("item list 0");
        assertEquals("登革熱,", text(view("item11"), R.id.content));
        assertEquals("發燒,頭痛,後眼窩痛,", text(view("item15"), R.id.content));
        assertEquals("有,2筆", text(view("item19"), R.id.content));
        // item19 opens the vaccination history list, whose rows hold name, date and quantity.
        run("click item19");
        View first = rowView("list", 0);
        assertEquals("流感疫苗", text(first, R.id.name));
        assertEquals("2023/10/20", text(first, R.id.date));
        assertEquals("1", text(first, R.id.quantity));
        run("back");
        // item20 opens the travel history, one row per trip with place and two dates.
        run("click item20");
        assertEquals("泰國 | 2024/08/28 | 2024/09/04", rowText("list", 0));
        noErrors();
    }

    // ------------------------------------------------------------------ helpers

    private void toLogin() {
        launchMain();
        if (view("btn_m00i01_finish") != null) {
            run("click btn_m00i01_finish");
        }
        run("click item01");
        if (dialog() != null) {
            run("dialog cancel");
        }
        run("click btn_staff_corner");
        assertEquals("Login", front().getClass().getSimpleName());
    }

    private void signIn(String id, String password) {
        toLogin();
        run("type id " + id);
        run("type password " + password);
        run("click login");
        assertEquals("FunctionList", front().getClass().getSimpleName());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row view for that position so its child views can be read directly.
     */
    private View rowView(String list, int position) {
        AdapterView<?> lv = (AdapterView<?>) view(list);
        return lv.getAdapter().getView(position, null, lv);
    }

    private void noErrors() {
        assertTrue("errors: " + errors, errors.isEmpty());
    }
}
