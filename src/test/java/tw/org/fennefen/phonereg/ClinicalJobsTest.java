/*
 * Drives the app's clinical screens end to end through AppTestBase helpers (open, step, text,
 * rows, rowText, settle), checking what each screen shows and which screen or intent comes next.
 * Most tests start from hospital A's main menu through openMainMenu. The call-status tests rewrite
 * StandInServer's registration seed between steps, so a press of Update shows the changed data.
 * Report-search tests drain StandInServer's call log just before the search, so only that search's
 * requests are checked. The helpers at the end write rows into the local SQLite record table, read
 * WebView content through Robolectric shadows and drive the measurement keypad's listener
 * directly.
 */
package tw.org.fennefen.phonereg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.inputmethodservice.KeyboardView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tw.org.fennefen.phonereg.staffcorner.model.HospitalInfo;
import tw.org.fennefen.phonereg.standin.StandInServer;

/** Jobs J20-J29: call status, patients' progress, health information, reports, medicines, news, rooms, measurements. */
public class ClinicalJobsTest extends AppTestBase {

    // ------------------------------------------------------------------ jobs

    /** J20: the main menu's call status -> a department's rooms today -> a room's queue; a patient called and a new registration show on update. */
    @Test
    public void callStatusShowsTheRoomQueueAndRefreshes() {
        // Room 103, section 2 of the department's grid, is the session the assertions below and
        // the later seed edits refer to.
        openRoom("103", 2);
        assertEquals("5", text("tv_m06_i12_nowSeqNo"));
        assertEquals("3", text("tv_m06_i12_doneNumber"));
        assertEquals("6", text("tv_m06_i12_NoVisitNumber"));
        assertEquals(2, rows("lst_m06_i12_mark_list"));
        // The marks grid puts five numbers in a row: numbers 1 to 5 fill row 0, and the rest go to
        // row 1, where number 8 is absent.
        assertEquals("1 | 2 | 3 | 4 | 5", rowText("lst_m06_i12_mark_list", 0));
        assertEquals("6 | 7 | 9 | 10", rowText("lst_m06_i12_mark_list", 1));
        // Builds a fresh view for grid row 0 and checks each cell's background resource: numbers 1
        // to 3 are done, 4 is cancelled and 5 is being seen, which matches the current number 5.
        View row = ((AdapterView<?>) view("lst_m06_i12_mark_list")).getAdapter().getView(0, null, null);
        int[] expected = {R.drawable.status_done, R.drawable.status_done, R.drawable.status_done,
            R.drawable.status_cancel, R.drawable.status_visiting};
        int[] cells = {R.id.txt_m06i12_item0_mark, R.id.txt_m06i12_item1_mark, R.id.txt_m06i12_item2_mark,
            R.id.txt_m06i12_item3_mark, R.id.txt_m06i12_item4_mark};
        for (int i = 0; i < cells.length; i++) {
            assertEquals(expected[i], shadowOf(row.findViewById(cells[i]).getBackground()).getCreatedFromResId());
        }

        // in the registration part's data: number 5 done, number 6 called in, a new registration (number 11)
        registration("103", "2", 5).addProperty("status", "5");
        registration("103", "2", 6).addProperty("status", "2");
        // deepCopy keeps the new entry separate from number 10's object, so setting visitNo,
        // chartNo and seqNo below leaves number 10 unchanged.
        JsonObject added = registration("103", "2", 10).deepCopy();
        added.addProperty("visitNo", "24000099");
        added.addProperty("chartNo", "1000826");
        added.addProperty("seqNo", 11);
        // Appends to the seed's registrations array, so the Update below sees number 11 in the
        // same room and section.
        StandInServer.seed("registration").getAsJsonArray("registrations").add(added);
        // After Update, the current number moves from 5 to 6 and the done count from 3 to 4. The
        // third count stays 6: number 6 leaves the waiting numbers while number 11 joins them (6 −
        // 1 + 1).
        assertTrue(step("click btn_m06_i12_Update"));
        assertEquals("6", text("tv_m06_i12_nowSeqNo"));
        assertEquals("4", text("tv_m06_i12_doneNumber"));
        assertEquals("6", text("tv_m06_i12_NoVisitNumber"));
        // Number 11 takes the fifth cell of the second row, which held four numbers before.
        assertEquals("6 | 7 | 9 | 10 | 11", rowText("lst_m06_i12_mark_list", 1));
    }

    /** J21: the saved patients of the hospital (local records) -> one patient's visits today with numbers. */
    @Test
    public void savedPatientsShowTheirVisitsToday() {
        // The two records belong to different hospitals. Only the hospital A record is listed
        // below, because the menu is opened for hospital A.
        saveLocalRecord("A", "張志明", "C123456780", "19900115");
        saveLocalRecord("B", "林美玲", "B223456789", "19751120");
        openMainMenu();
        assertTrue(step("click btnHospitalCallStatus") && step("click btn_m06i09_Call_SelectUser"));
        assertEquals(1, rows("lst_m06i00_user"));
        assertEquals("張志明", rowText("lst_m06i00_user", 0));
        // The list's own back button brings up the hospital main screen, whose title is checked.
        // The system back that follows returns to the list, so the tap on row 0 still reaches it.
        assertTrue(step("click btn_m06i00_back"));
        assertEquals("芬芬醫院總院", text("txtHospitalTitle"));
        assertTrue(step("back"));
        assertTrue(step("item lst_m06i00_user 0"));
        // Each row of the patient's visits today holds a session, department, room, doctor, the
        // patient's number, the current number and the count not yet seen.
        assertEquals("M06_I01_User_OPD", front().getClass().getSimpleName());
        assertEquals("上午診 | 心臟內科 | 心臟內科第二診 | 李志強 | 您的號碼： | 1 | 目前看診： | 3 | 未看診： | 0", rowText("lst_m06i01_user_odp", 0));
        assertEquals("下午診 | 心臟內科 | 心臟內科第三診 | 趙立群 | 您的號碼： | 7 | 目前看診： | 5 | 未看診： | 1", rowText("lst_m06i01_user_odp", 1));
        assertTrue(step("click btn_m06i01_notices"));
        assertEquals("請於看診前30分鐘至診間報到，過號者請洽護理站。", text("txt_m00i03_notices"));
    }

    /** J22: health topics -> a topic's articles -> its pages (pictures); medical information list -> a link. */
    @Test
    public void healthTopicsOpenArticlePagesAndMedicalInfoLinks() {
        openMainMenu();
        assertTrue(step("click btnHospitalHealthinfo"));
        // The top-level health list has three rows. Row 2 is the medical information list that is
        // opened further down.
        assertEquals("心血管保健 糖尿病照護 醫療資訊", rowText("lst_m12i01_healthlist", 0) + " " + rowText("lst_m12i01_healthlist", 1) + " " + rowText("lst_m12i01_healthlist", 2));
        assertTrue(step("item lst_m12i01_healthlist 0"));
        assertEquals(2, rows("lst_m12i01_healthlist"));
        assertEquals("認識心律不整 高血壓的預防", rowText("lst_m12i01_healthlist", 0) + " " + rowText("lst_m12i01_healthlist", 1));
        // The second article has three pages, which the title shows as (page/total).
        assertTrue(step("item lst_m12i01_healthlist 1"));
        assertEquals("高血壓的預防(1/3)", text("title"));
        // The HTML of page 0 must embed its picture as an inline JPEG data URI rather than a link.
        assertTrue(page(0).contains("src=\"data:image/jpeg;base64,/9j/"));
        ((ViewPager) view("myviewpager")).setCurrentItem(2);
        // The title reflects the page switch only after the pager has settled.
        settle(8000);
        assertEquals("高血壓的預防(3/3)", text("title"));
        assertTrue(page(2).contains("src=\"data:image/jpeg;base64,/9j/"));

        // The two backs leave the article and then the topic's article list, returning to the
        // three top-level rows.
        assertTrue(step("back"));
        assertTrue(step("back"));
        assertTrue(step("item lst_m12i01_healthlist 2"));
        assertEquals("流感疫苗接種須知 | 2024/10/01", rowText("list_m12i04", 0));
        assertEquals("用藥安全五大核心能力 | 2024/06/20", rowText("list_m12i04", 2));
        // Row 1 of the medical information list opens CImageViewer with that item's link in its
        // URL extra.
        openQuickly("list_m12i04", 1);
        assertEquals("CImageViewer", front().getClass().getSimpleName());
        assertEquals("http://www.hospital.example/edu/bp.html", front().getIntent().getStringExtra("URL"));
    }

    /** J23: the main menu's symbol notes list the entries of the health root's 符號說明 node. */
    @Test
    public void symbolNotesFromTheMainMenu() {
        openMainMenu();
        // The symbol notes reuse the health list's screen and list id, titled by the node name.
        assertTrue(step("click btn_symbol_note"));
        assertEquals("符號說明", text("title"));
        assertEquals("看診進度顏色 掛號狀態符號", rowText("lst_m12i01_healthlist", 0) + " " + rowText("lst_m12i01_healthlist", 1));
        assertTrue(step("item lst_m12i01_healthlist 0"));
        assertEquals("看診進度顏色(1/2)", text("title"));
    }

    /** J24: ID + birthday pass the agree-use check and the identity check; then lab text and exam reports. */
    @Test
    public void reportsAfterTheAgreeUseCheck() {
        openMainMenu();
        assertTrue(step("click btnReportSearch"));
        // The ID is typed in lower case and still passes both checks.
        assertTrue(step("type edt_m13i01_idno a123456789"));
        assertTrue(step("click btn_m13i01_birthDateSelector"));
        assertTrue(step("pick 1980/05/07"));
        assertEquals("1980/05/07", text("btn_m13i01_birthDateSelector"));
        // Clears the call log so the check below sees only the requests that the search sends.
        StandInServer.drainLog();
        assertTrue(step("click btn_m13i01_search"));
        String calls = StandInServer.drainLog().toString();
        // The agree-use call must return 200 and the identity call must also appear. The log
        // string doubles as the failure message.
        assertTrue(calls, calls.contains("GetPatientAgreeUse -> 200") && calls.contains("GetPatientInfoByIdNo"));
        assertEquals("M13_I02_ReportInfo", front().getClass().getSimpleName());
        assertEquals("1980/05/07", text("txt_m13i02_birth_name"));
        assertTrue(step("item lst_m13i02_reportList 0"));
        String lab = webData("wv_m13_i04_examResult");
        // The lab text must hold the WBC line and HbA1c and must not hold Creatinine.
        assertTrue(lab, lab.contains("WBC          6.8") && lab.contains("HbA1c") && !lab.contains("Creatinine"));
        // The generated HTML refers to the bundled font file.
        assertTrue(lab.contains("fonts/osaka.unicode.ttf"));
        assertTrue(step("back"));
        assertTrue(step("item lst_m13i02_reportList 1"));
        assertEquals(2, rows("lst_m13i03_checkdatalist"));
        // Each exam row ends with a time and an exam name. Only the first row's time is fixed
        // here.
        assertTrue(rowText("lst_m13i03_checkdatalist", 0).endsWith("09:30:00 | 胸部X光") && rowText("lst_m13i03_checkdatalist", 1).endsWith("| 腹部超音波"));
        assertTrue(step("item lst_m13i03_checkdatalist 0"));
        assertTrue(webData("wv_m13_i04_examResult").contains("兩側肺野清晰，心臟大小正常。"));
    }

    /** J25: a keyword finds the products whose names hold it; a result opens its page. */
    @Test
    public void medicineSearchFindsProductsAndOpensTheirPage() {
        open("M11_I01_MedQuery", extras());
        assertTrue(step("type edt_m11i01_keyword amox"));
        assertTrue(step("click btn_m11i01_query"));
        // The keyword amox matches two products, and each row shows the brand name, Chinese name
        // and ingredient.
        assertEquals(2, rows("lst_m11i01_MedQuery"));
        assertEquals("Amoxil-C 625mg | 安莫克膜衣錠 | Amoxicillin/Clavulanate", rowText("lst_m11i01_MedQuery", 0));
        assertEquals("Amocap 250mg | 安莫膠囊 | Amoxicillin", rowText("lst_m11i01_MedQuery", 1));
        openQuickly("lst_m11i01_MedQuery", 1);
        assertEquals("CImageViewer", front().getClass().getSimpleName());
        assertEquals("安莫膠囊", front().getIntent().getStringExtra("title"));
        // The viewer's URL ends with the product's id as a query parameter.
        assertTrue(front().getIntent().getStringExtra("URL").endsWith("?id=M005"));
    }

    /** J26: the hospital's news, newest first -> one item's date, text and page. */
    @Test
    public void newsListOpensItsContent() {
        open("M10_I01_NewsList", extras("hospital", "A"));
        // Hospital A has three news items, newest first, so row 2 is the oldest.
        assertEquals(3, rows("lst_m10i01_newslist"));
        assertEquals("流感疫苗開打 | 2024/10/01", rowText("lst_m10i01_newslist", 0));
        assertEquals("門診時間異動公告 | 2024/06/05", rowText("lst_m10i01_newslist", 2));
        assertTrue(step("item lst_m10i01_newslist 0"));
        assertEquals("2024/10/01", text("txt_m10i02_date"));
        assertEquals("65歲以上長者請攜帶健保卡至一樓預防注射室接種。", text("txt_m10i02_content"));
        // The item's page is loaded into the WebView by URL, read back through Robolectric's
        // shadow.
        assertEquals("http://www.hospital.example/news/1217", shadowOf((android.webkit.WebView) view("wb_m10i02_page")).getLastLoadedUrl());

        // M16_I01 uses the same list id and shows hospital B's news, whose first item has
        // different content.
        open("M16_I01_NewsList", extras("hospital", "B"));
        assertTrue(step("item lst_m10i01_newslist 0"));
        assertEquals("內科與家醫科自九月起增開週二、週四夜診。", text("txt_m10i02_content"));
    }

    /** J27: a symptom's department opens that department's schedule with the keys M03_I13 reads. */
    @Test
    public void symptomOpensItsDepartmentSchedule() {
        launchMain(); // copies the symptom table (Hospital.db) to the device
        open("M09_I11_Symption_Query", extras("hospital", "A", "hospitalName", "芬芬醫院總院"));
        // Row 1's symptom is shown on the screen before its schedule is opened.
        assertTrue(step("item lst_m09i11_stmptiom 1"));
        assertEquals("咳嗽、喘", text("txt_m09_i11_symption"));
        assertTrue(step("click btn_m09i11_schedule"));
        Activity schedule = front();
        assertEquals("M03_I13_Reg_Doctor_List", schedule.getClass().getSimpleName());
        Intent in = schedule.getIntent();
        // The schedule screen takes the hospital's id and name from this screen's extras, and
        // department 1020 with its name from the chosen symptom.
        assertEquals("A|芬芬醫院總院|1020|胸腔內科", in.getStringExtra("hospitalID") + "|" + in.getStringExtra("hospitalName")
                + "|" + in.getStringExtra("DivNo") + "|" + in.getStringExtra("DivCName"));
    }

    /** J28: the staff's room list filters by name and opens a room's clinic list; a room's patients show in a table. */
    @Test
    public void roomListFiltersAndOpensTheRoom() {
        openMainMenu();
        // FunctionList is started with an explicit intent that carries a HospitalInfo parcel and
        // the doctor and user ids.
        Intent staff = new Intent().setClassName(front(), PKG + ".staffcorner.view.FunctionList")
                .putExtra("Hospital_Info", new HospitalInfo("A", "芬芬醫院總院")).putExtra("Doctor_Id", "D0231")
                .putExtra("Id", "A135792468");
        front().startActivity(staff);
        // Gives the staff screen time to start before its list is tapped.
        settle(8000);
        // Child 0 of group 0 in the function list opens the room list of 18 rooms.
        assertTrue(step("child function_list 0 0"));
        assertEquals(18, rows("lst_m14i01_roomlist"));
        // The keyword narrows 18 rooms to the 4 whose names hold it, listed first to fourth.
        assertTrue(step("type edt_m14i01_keyword 心臟內科"));
        assertTrue(step("click btn_m14i01_query"));
        assertEquals(4, rows("lst_m14i01_roomlist"));
        assertEquals("心臟內科第一診 心臟內科第四診", rowText("lst_m14i01_roomlist", 0) + " " + rowText("lst_m14i01_roomlist", 3));
        assertTrue(step("item lst_m14i01_roomlist 1"));
        Intent in = front().getIntent();
        assertEquals("ClinicList", front().getClass().getSimpleName());
        // Room code 102, the room's name, the doctor id given to FunctionList and the hospital's
        // zone A all reach ClinicList.
        assertEquals("102|心臟內科第二診|D0231|A", in.getStringExtra("No") + "|" + in.getStringExtra("Name") + "|"
                + in.getStringExtra("Doctor_Id") + "|" + ((HospitalInfo) in.getParcelableExtra("Hospital_Info")).getZone());

        open("M14_I03_RoomInfo", extras("hospitalID", "A", "hospitalName", "芬芬醫院總院", "No", "102", "Name", "心臟內科第二診"));
        // Item 1 of the noon-type selector is picked before the search. The detail page's HTML
        // lists the room's patients.
        assertTrue(step("item cmb_m14i03_noonType 1"));
        assertTrue(step("click btn_m14i03_search"));
        assertEquals("M14_I04_RoomInfoDetail", front().getClass().getSimpleName());
        assertTrue(webData("wv_m14i04_html").contains("張志明"));
    }

    /** J29: keypad entry with padding; the last field's next key keeps the entry; upload resets the count. */
    @Test
    public void measurementKeypadPadsValuesAndUploads() {
        open("M20_I01_PhysiologicalMeasurement", extras());
        // The keypad pads and formats values: 80 becomes 080, and 365 becomes 36.5 with its last
        // digit as tenths. The other values stay as typed.
        assertEquals("[120, 080, 072, 36.5, 18, 165, 58]",
                enterMeasurement("A123456789", "120", "80", "72", "365", "18", "165", "58"));
        // One measurement now waits to be uploaded.
        assertEquals("上傳(1)", text("btn_m20i01_Upload"));
        // Confirming the dialog after the entry empties the fields, as the heart field shows.
        assertTrue(step("dialog ok"));
        assertEquals("", text("edt_m20i01_heart"));
        // Upload asks for confirmation first. Confirming sends the stored entries and resets the
        // count to 0.
        assertTrue(step("click btn_m20i01_Upload"));
        assertEquals("確定要上傳量測資料嗎？", text("android:id/message"));
        assertTrue(step("dialog ok"));
        assertEquals("上傳(0)", text("btn_m20i01_Upload"));
        // a tenth digit of 0 stays: 36.05 is kept as 36.0
        assertTrue(enterMeasurement("B223456789", "118", "76", "66", "3605", "16", "172", "70").contains(" 36.0,"));
        assertEquals("上傳(1)", text("btn_m20i01_Upload"));
    }

    // ------------------------------------------------------------------ rules and error paths

    /** A session nobody registered for shows "no data", not marks; the current number is 0 before the first call. */
    @Test
    public void callStatusOfAnEmptySessionShowsNoData() {
        // Room 104's first section has no registrations, so the screen shows a no-data message and
        // leaves the marks grid without an adapter.
        openRoom("104", 1);
        assertEquals("查無資料。", text("message"));
        assertTrue(step("dialog confirm"));
        assertEquals(null, ((AdapterView<?>) view("lst_m06_i12_mark_list")).getAdapter());
        assertTrue(step("back"));
        // Back on the grid, room 102's third section has three numbers and nobody called yet, so
        // the current number reads 0.
        assertTrue(step("item lst_m06_i12_doctor_list " + roomRow("102") + " btn_m03i14_item_noon_3"));
        assertEquals("0", text("tv_m06_i12_nowSeqNo"));
        assertEquals(1, rows("lst_m06_i12_mark_list"));
        assertEquals("1 | 2 | 3", rowText("lst_m06_i12_mark_list", 0));
    }

    /** A saved patient without a name is listed by an ID prefix; a wrong birthday gets no visits. */
    @Test
    public void savedPatientWithoutNameOrWithWrongBirthday() {
        saveLocalRecord("A", "張志明", "C123456780", "19900115");
        // A record without a name. Its birthday does not match this ID, so the patient gets no
        // visits below.
        saveLocalRecord("A", "", "A123456789", "19800508");
        open("M06_I00_UserList", extras("hospital", "A", "hospitalName", "芬芬醫院總院"));
        // the typed filter leaves the nameless patient alone in the list, and a tap opens that patient
        ((ListView) view("lst_m06i00_user")).setFilterText("初診");
        // Lets the list apply the filter before its rows are read.
        assertTrue(step("wait 1"));
        // A nameless patient is shown as the first-visit label, then the first five ID characters
        // and an ellipsis.
        assertEquals("初診掛號A1234...", rowText("lst_m06i00_user", 0));
        assertTrue(step("item lst_m06i00_user 0"));
        // The tapped row passes the full ID, not the shortened label.
        assertEquals("A123456789", front().getIntent().getStringExtra("IDNUMBER"));
        assertEquals(0, rows("lst_m06i01_user_odp"));
        // errors, inherited from AppTestBase, must stay empty: an empty visit list is not an
        // error.
        assertTrue(errors.isEmpty());
    }

    /** Not applied, wrong birthday and an all-digit ID each get their message before any identity check. */
    @Test
    public void reportSearchRefusals() {
        open("M13_I01_ReportSearch", extras("hospitalName", "芬芬醫院總院", "hospitalID", "A"));
        // Each case holds an ID, the birthday to pick and the expected message. The first case
        // fails the agree-use check, the second the birthday and the third the ID format.
        String[][] cases = {
            {"B223456789", "1975/11/20", "您尚未申請線上報告查詢服務，請洽本院服務台辦理。"},
            {"B223456789", "1975/11/21", "身分證字號或生日錯誤，請重新輸入。"},
            {"1234567890", "1975/11/20", "請輸入身分證字號"},
        };
        for (String[] c : cases) {
            assertTrue(step("type edt_m13i01_idno " + c[0]));
            assertTrue(step("click btn_m13i01_birthDateSelector"));
            assertTrue(step("pick " + c[1]));
            StandInServer.drainLog();
            assertTrue(step("click btn_m13i01_search"));
            assertEquals(c[2], text("message"));
            // None of the refusals may reach the identity call.
            assertTrue(!StandInServer.drainLog().toString().contains("GetPatientInfoByIdNo"));
            // Dismissing the message leaves the search form ready for the next case.
            assertTrue(step("dialog confirm"));
        }
    }

    /** No reports in the window => no_data; a patient who has not agreed => report_alert, for lab and exam reports. */
    @Test
    public void reportsWithoutDataOrWithoutAgreement() {
        // Chart 100004 has no reports in the window and chart 100002 has not agreed. Both list
        // items, lab and exam, give the same message for each chart.
        String[][] cases = {{"100004", "查無資料"}, {"100002", "此報告依規定暫不提供線上查詢，請於回診時洽詢醫師。"}};
        for (String[] c : cases) {
            openReports(c[0]);
            for (int item = 0; item < 2; item++) {
                assertTrue(step("item lst_m13i02_reportList " + item));
                // After the refusal the screen stays on the report list.
                assertEquals("M13_I02_ReportInfo", front().getClass().getSimpleName());
                assertEquals(c[1], text("message"));
                assertTrue(step("dialog confirm"));
            }
        }
    }

    /** A keyword under three characters is refused unless Chinese; a keyword matching nothing says so. */
    @Test
    public void medicineKeywordRules() {
        open("M15_I01_MedQuery", extras());
        // Two letters with a trailing space are still refused.
        assertTrue(step("type edt_m11i01_keyword am "));
        assertTrue(step("click btn_m11i01_query"));
        assertEquals("請至少輸入三個字", text("message"));
        assertTrue(step("dialog confirm"));
        // Two Chinese characters pass the length rule and match both products.
        assertTrue(step("type edt_m11i01_keyword 安莫"));
        assertTrue(step("click btn_m11i01_query"));
        assertEquals(2, rows("lst_m11i01_MedQuery"));
        // Three letters pass the length rule but match nothing.
        assertTrue(step("type edt_m11i01_keyword xyz"));
        assertTrue(step("click btn_m11i01_query"));
        assertEquals("查無符合條件的資料。", text("message"));
    }

    // ------------------------------------------------------------------ helpers

    private void openMainMenu() {
        open("M01_I03_Hospital_Main", extras("hospital", "A", "hospitalName", "芬芬醫院總院"));
    }

    /** The call-status screen of a room's session today: main menu -> 看診進度 -> 心臟內科 -> the room's grid cell. */
    private void openRoom(String roomCode, int section) {
        openMainMenu();
        // Department group 0 and its child 0 lead to the department's rooms today.
        assertTrue(step("click btnHospitalCallStatus") && step("item lst_m06_i09_dept_list 0") && step("child lst_m06_i09_dept_list 0 0"));
        // The item step taps the button inside the room's row, btn_m03i14_item_noon_ followed by
        // the section number.
        assertTrue(step("item lst_m06_i12_doctor_list " + roomRow(roomCode) + " btn_m03i14_item_noon_" + section));
    }

    /** The row of a room in today's call-status grid. */
    private int roomRow(String roomCode) {
        int row = 0;
        // Scans rows from 0 until one starts with the code followed by " |", so code 10 would not
        // match a row for 103.
        while (!rowText("lst_m06_i12_doctor_list", row).startsWith(roomCode + " |")) {
            row++;
        }
        return row;
    }

    /** The registration part's registration with this number in a room's session (today's, in the seed). */
    private static JsonObject registration(String roomNo, String section, int seqNo) {
        // Iterates the seed's own array, so the object returned can be edited in place.
        for (JsonElement e : StandInServer.seed("registration").getAsJsonArray("registrations")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("roomNo").getAsString().equals(roomNo) && r.get("section").getAsString().equals(section)
                    && r.get("seqNo").getAsInt() == seqNo) {
                return r;
            }
        }
        // A missing registration fails the test and names its room, section and number.
        throw new AssertionError("no registration " + roomNo + "/" + section + "/" + seqNo);
    }

    /** M13_I02 as the report search opens it after the identity check. */
    private void openReports(String chartNo) {
        // The chart number given under charNo decides which seeded patient's reports the list
        // loads.
        open("M13_I02_ReportInfo", extras("UserName", "陳小華", "IDNumber", "A123456789", "Birthday", "1980-05-07T00:00:00",
                "hospitalName", "芬芬醫院總院", "charNo", chartNo, "comeFromReportSearch", "bool:true"));
    }

    /** A row of the local registration records, as an auto-saved registration leaves it. */
    private void saveLocalRecord(String hospital, String userName, String id, String birthday) {
        File dir = new File(APP_DIR, "database");
        // mkdirs does nothing when the directory already exists.
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "Hospital_User.db").getPath(), null);
        try {
            // The table is created only if missing, so several calls in one test add rows to the
            // same table.
            db.execSQL("CREATE TABLE IF NOT EXISTS REG_RECORD (HOSPITAL VARCHAR(2), DEPTCODE VARCHAR(10), "
                    + "DEPTNAME VARCHAR(40), DATE VARCHAR(20), DOCTOR VARCHAR(40), DOCTORID VARCHAR(10), "
                    + "IDNAMBER VARCHAR(20), BIRTHDAY VARCHAR(10), OPDTIMEID VARCHAR(2), PASSWORD VARCHAR(20), "
                    + "USERNAME VARCHAR(40))");
            // Only hospital, ID, birthday and user name are set. The other columns stay null.
            db.execSQL("INSERT INTO REG_RECORD (HOSPITAL, IDNAMBER, BIRTHDAY, USERNAME) VALUES (?, ?, ?, ?)",
                    new Object[] {hospital, id, birthday, userName});
        } finally {
            // Closed in finally, so the file is released even when an insert fails.
            db.close();
        }
    }

    private String webData(String id) {
        // Returns the HTML last passed to loadDataWithBaseURL. Content loaded by URL appears only
        // through getLastLoadedUrl.
        return shadowOf((android.webkit.WebView) view(id)).getLastLoadDataWithBaseURL().data;
    }

    /** The html of a health article page. */
    private String page(int n) {
        // Reads the adapter's views list directly, so page n must already have been created by the
        // pager.
        View p = ((M12_I03_HealthDetail.HealthPagerAdapter) ((ViewPager) view("myviewpager")).getAdapter()).views.get(n);
        return shadowOf((android.webkit.WebView) p.findViewById(R.id.wv)).getLastLoadDataWithBaseURL().data;
    }

    /** Taps a row that opens the web viewer, whose 15 s timer would hold the usual settle. */
    private void openQuickly(String id, int position) {
        View v = view(id);
        // RecyclerView lists are clicked through the row's view holder, other lists through
        // performItemClick with a freshly built row and id 0.
        if (v instanceof RecyclerView) {
            ((RecyclerView) v).findViewHolderForAdapterPosition(position).itemView.performClick();
        } else {
            AdapterView<?> av = (AdapterView<?>) v;
            av.performItemClick(av.getAdapter().getView(position, null, av), position, 0);
        }
        // A short settle lets the viewer start without waiting out its timer.
        settle(300);
    }

    /** The keypad's key listener (what a key press reaches). */
    private KeyboardView.OnKeyboardActionListener keypad() {
        try {
            // getOnKeyboardActionListener is protected in KeyboardView, so it is reached by
            // reflection.
            java.lang.reflect.Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
            m.setAccessible(true);
            return (KeyboardView.OnKeyboardActionListener) m.invoke(view("keyboardview"));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }

    /** Fills a measurement on the keypad (each field's digits, then its next key); the fields as shown then. */
    private String enterMeasurement(String id, String... values) {
        assertTrue(step("type edt_m20i01_id_num " + id));
        KeyboardView.OnKeyboardActionListener keys = keypad();
        String[] fields = {"edt_m20i01_blood_temperature1", "edt_m20i01_blood_temperature2", "edt_m20i01_heart",
            "edt_m20i01_body_temperature", "edt_m20i01_breath", "edt_m20i01_height", "edt_m20i01_weight"};
        // Focus starts on the first field, and each next key moves it along.
        view(fields[0]).requestFocus();
        for (int f = 0; f < fields.length; f++) {
            for (char c : values[f].toCharArray()) {
                // Each character is sent as its own key code.
                keys.onKey(c, null);
            }
            // Sent after every field, the last one included.
            keys.onKey(55005, null);
            // Waits a second before the next field's digits are sent.
            settle(1000);
        }
        List<String> shown = new ArrayList<String>();
        for (String f : fields) {
            shown.add(text(f));
        }
        // List.toString gives the "[a, b, ...]" form that the tests compare against.
        return shown.toString();
    }
}
