package tw.org.fennefen.phonereg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import tw.org.fennefen.phonereg.paymentActive.InstantAutoComplete;
import tw.org.fennefen.phonereg.paymentActive.data.FamilyMember;
import tw.org.fennefen.phonereg.standin.StandInServer;

/** Jobs J33-J39: fees, fee detail, payment, paid records, family members, certification, orphan screens. */
public class PaymentJobsTest extends AppTestBase {
    /**
     * Passed as hospitalName or HOSP_NAME and expected again in the fee list header.
     */
    private static final String HOSPITAL = "芬芬醫院總院";

    // ------------------------------------------------------------------ jobs

    @Test
    public void j33_feesByIdAndBirthdayOrByScan() {
        open("M01_I03_Hospital_Main", extras("hospital", "A", "hospitalName", HOSPITAL));
        // Query with empty fields first; then a birthday one day off gives the birthday error; the
        // right one opens two fees totalling 440.
        run("click btnPayment", "click btn_m10i02_query");
        assertEquals("請輸入身分證字號", text("message"));
        run("click confirm", "type at_m10i02_id_num A123456789", "click btn_m10i02_Birthday", "pick 1980/05/08",
                "click btn_m10i02_query");
        assertEquals("出生日期輸入錯誤，請重新輸入", text("message"));
        run("click confirm", "click btn_m10i02_Birthday", "pick 1980/05/07", "click btn_m10i02_query");
        assertFront("M10_I03_Fee_List");
        assertEquals(HOSPITAL + "共有2筆待繳費用 :", text("textView1"));
        assertEquals(2, rows("lst_m10i03_feelist"));
        assertEquals("440", text("txt_m10i03_total_fee"));

        // The scan comes back as an activity result carrying SCAN_RESULT as ID, dash, clinic
        // number, which narrows the list to that one fee of 200.
        run("click btn_m10i03_back", "click btnScanCode", "result 49374 ok SCAN_RESULT=A123456789-1131008002");
        assertFront("M10_I03_Fee_List");
        assertEquals(1, rows("lst_m10i03_feelist"));
        assertEquals("200", text("txt_m10i03_total_fee"));
        // a code without a dash asks for another scan
        run("click btn_m10i03_next", "result 49374 ok SCAN_RESULT=1131008002");
        assertEquals("條碼無法辨識，請重新掃描。", text("message"));
        done();
    }

    @Test
    public void j34_feeDetailShowsTheReceiptItems() {
        feeList("A123456789", "1980/05/07");
        // The trailing 1 picks the detail button of row 1.
        run("click btn_m10i03_detail 1");
        assertFront("M10_I05_Pay_Detail");
        assertEquals("1131008002", text("txt_m10i05_clinicNo1"));
        assertEquals("骨科", text("txt_m10i05_div1"));
        assertEquals("陳小華", text("txt_m10i05_name"));
        TableLayout table = (TableLayout) front().findViewById(R.id.TableLayout1);
        // The last table row holds the total and the one before it the last receipt item, so the
        // item amount (480) and the amount due (200) are checked apart.
        TableRow total = (TableRow) table.getChildAt(table.getChildCount() - 1);
        TableRow item = (TableRow) table.getChildAt(table.getChildCount() - 2);
        assertEquals("門診部分負擔", ((TextView) item.getChildAt(0)).getText().toString());
        assertEquals("480", ((TextView) item.getChildAt(1)).getText().toString());
        assertEquals("200", ((TextView) total.getChildAt(1)).getText().toString());
        done();
    }

    @Test
    public void j35_payTheSelectedFees() {
        feeList("A123456789", "1980/05/07");
        // Pay checks in a fixed order: notice agreement first, then bank, then account format,
        // each with its own message.
        run("click btn_pay");
        assertEquals("請先閱讀並同意繳費注意事項", text("message"));
        run("click confirm", "click txt_m10i03_precautions");
        assertFront("M10_I07_PayNotice");
        run("click btn_m10i07_Back", "click ck_m10i03_precautions", "click btn_pay");
        assertEquals("請選擇扣款銀行", text("message"));
        run("click confirm", "click tr_m10i03_Bank", "click BankNo 0");
        // Picking bank 0 adds a fee of 10: 440 + 10 = 450; unticking row 1, the 200 fee, then
        // leaves 450 − 200 = 250.
        assertEquals("10", text("txt_m10i03_bank_fee"));
        assertEquals("450", text("txt_m10i03_total_fee"));
        run("click btn_pay");
        assertEquals("扣款帳號格式錯誤，請重新輸入。", text("message"));
        run("click confirm", "type edt_m10i03_account_id 123456789012", "click img_m10i03_imageCheck 1");
        assertEquals("250", text("txt_m10i03_total_fee"));
        run("click btn_pay", "click yes");
        assertEquals("繳費成功", text("message"));
        run("click confirm");
        assertFront("M10_I06_Query");
        assertEquals(1, rows("lst_m10i06_feelist"));
        assertTrue(rowText("lst_m10i06_feelist", 0).contains("李志強"));

        // the paid fee has left the unpaid list
        run("click btn_m10i06_back2", "click btn_m10i02_query");
        assertFront("M10_I03_Fee_List");
        assertEquals(1, rows("lst_m10i03_feelist"));
        assertTrue(rowText("lst_m10i03_feelist", 0).contains("劉建宏"));
        done();
    }

    @Test
    public void j36_paidRecordsDetailAndPickupCode() {
        feeList("A123456789", "1980/05/07");
        // Paid records are reached through the family list; row 0 lists two paid fees.
        run("click btn_m10i03_back", "click btn_m10i02_payment_query", "item lst_m10i10_familylist 0");
        assertFront("M10_I06_Query");
        assertEquals(2, rows("lst_m10i06_feelist"));
        run("click btn_m10i06_detail 1");
        assertFront("M10_I05_Pay_Detail");
        assertEquals("T20240920103015123", text("txt_m10i05_trans_no1"));
        assertEquals("1130920003", text("txt_m10i05_clinicNo1"));
        // The certificate shows the pickup number and must have a barcode image set.
        run("click btn_m10i05_finish", "click btn_payment_cert 1");
        assertFront("M10_I08_Certification");
        assertEquals("0918", text("txt_m10i08_ReceiveMedicineNo"));
        assertNotNull(((ImageView) view("imageBarCode")).getDrawable());

        // 重新開始 from the detail: the new query's header still names the hospital
        run("back", "click btn_m10i06_detail 1", "click btn_m10i05_back", "click btn_m10i02_query");
        assertEquals(HOSPITAL + "共有2筆待繳費用 :", text("textView1"));
        done();
    }

    @Test
    public void j37_familyMembers() {
        open("paymentActive.M11_I02_My_Family_List", extras("hospital", "A", "hospitalName", HOSPITAL, "fun", "edit"));
        // The photo arrives as a 240x180 bitmap result; the shown image is 120 wide, half of that.
        run("click btn_m10i10_add", "type edt_m11i03_name 李建國", "type edt_m11i03_id_num H112233445",
                "click btn_m11i03_Birthday", "pick 2010/08/08", "click relativeLayout2", "dialog 0",
                "result 888 ok data=bitmap:240x180");
        assertEquals(120, ((BitmapDrawable) ((ImageView) view("imageFamily")).getDrawable()).getBitmap().getWidth());
        // After saving, reopening member 0 must show the name of bank 0, so the bank survives the
        // save.
        run("click ll_SetBank", "click BankNo 0", "type edt_m11i03_account 0001234567", "click btn_m11i03_Save");
        assertEquals("家人新增成功", text("message"));
        run("click confirm", "item lst_m10i10_familylist 0");
        assertEquals("臺灣銀行", text("txt_m11i03_Bank"));
        run("type edt_m11i03_name 李小國", "click btn_m11i03_Save", "click confirm");
        // A saved rename replaces the old row, shown as name, bar and arrow.
        assertEquals("李小國 | ＞", rowText("lst_m10i10_familylist", 0));

        // pay for the member: the fee list comes with the member's bank and account
        open("paymentActive.M11_I02_My_Family_List", extras("hospital", "A", "hospitalName", HOSPITAL, "fun", "familyAccount"));
        run("item lst_m10i10_familylist 0");
        assertEquals(null, dialog()); // every progress dialog of the member's fee list is gone
        // The account field is filled from the member saved above.
        assertEquals("0001234567", text("edt_m10i03_account_id"));
        run("click ck_m10i03_precautions", "click btn_pay", "click yes", "click confirm");
        assertFront("M10_I06_Query");
        assertTrue(rowText("lst_m10i06_feelist", 0).contains("鄭家豪"));

        // the member's paid records
        open("paymentActive.M11_I02_My_Family_List", extras("hospital", "A", "hospitalName", HOSPITAL, "fun", "query"));
        run("item lst_m10i10_familylist 0");
        assertEquals(1, rows("lst_m10i06_feelist"));

        open("paymentActive.M11_I02_My_Family_List", extras("hospital", "A", "hospitalName", HOSPITAL, "fun", "edit"));
        // Delete with yes must leave the list empty, removing the member added above.
        run("click btn_m10i10_edit", "click btn_m11i10_delete 0", "click yes");
        assertEquals(0, rows("lst_m10i10_familylist"));
        done();
    }

    @Test
    public void j38_phoneCertification() {
        open("paymentActive.M11_I01_My_Setting", extras("hospital", "A", "hospitalName", HOSPITAL));
        assertEquals("未認證", text("btn_mySetting_cer"));
        // The first number is refused with the length message; the second one is accepted.
        run("click ll_mySetting_certify", "type edt_m11i07_cell_phone 0212345678", "click btn_m11i07_certify");
        assertEquals("手機號碼需為10碼數字", text("message"));
        run("click confirm", "type edt_m11i07_cell_phone 0912345678");
        String code = smsCode("click btn_m11i07_certify", "0912345678");
        assertFront("M11_I08_Certify_Confirm");
        // The wrong code is built to differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        run("type edt_m11i08_auth_code " + (code.equals("000000") ? "111111" : "000000"), "click btn_m11i08_sure");
        assertEquals("認證碼錯誤，請重新輸入", text("message"));
        run("click confirm", "type edt_m11i08_auth_code " + code, "click btn_m11i08_sure");
        assertEquals("認證成功", text("message"));
        run("click confirm");
        assertFront("M11_I01_My_Setting");
        assertEquals("已認證", text("btn_mySetting_cer"));
        done();
    }

    @Test
    public void j39_screensNothingStarts() {
        // payment main menu: enter ID, scan
        open("paymentActive.M10_I01_Payment_Main", extras("hospital", "A"));
        run("click btnEnterID");
        assertFront("M10_I02_ID_Enter");
        // A scanned ID-and-clinic code from the payment menu goes straight to the fee list.
        run("click btn_m10i02_Back", "click btnScanCode", "result 49374 ok SCAN_RESULT=A123456789-1131001001");
        assertFront("M10_I03_Fee_List");
        assertTrue(rowText("lst_m10i03_feelist", 0).contains("李志強"));

        // address: city and district from pay.db
        Activity address = open("paymentActive.M10_I04_Address", extras("hospitalID", "A"));
        // City entry 2 and district entry 3 come back as zip 234; Checked is returned as the
        // string "true".
        run("click tb_m10i04_mail", "item cmb_m10i04_city 2", "item cmb_m10i04_citydivition 3",
                "type edt_m10i04_address 中正路100號", "click btn_m10i04_save");
        Intent r = shadowOf(address).getResultIntent();
        assertEquals("234", r.getStringExtra("Zip"));
        assertEquals("中正路100號", r.getStringExtra("MailAddress"));
        assertEquals("true", r.getStringExtra("Checked"));

        // account setting: ID, bank, account back to the caller
        Activity account = open("paymentActive.M11_I04_Account_Setting", extras("IDNumber", "A123456789", "hospitalID", "A"));
        // tableRow2 opens the bank picker; entry 5 comes back as bank number 822 with RESULT_OK.
        run("click tableRow2", "click BankNo 5", "type edt_m11i04_account_id 0123456789", "click btn_m11i04_save");
        r = shadowOf(account).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertEquals("A123456789", r.getStringExtra("IDNumber"));
        assertEquals("822", r.getStringExtra("BankNo"));
        assertEquals("0123456789", r.getStringExtra("BankAccount"));
        // a bank handed in and not picked again goes back as its number
        account = open("paymentActive.M11_I04_Account_Setting", extras("IDNumber", "A123456789", "BankNo", "822", "BankName", "台新銀行"));
        run("type edt_m11i04_account_id 0123456789", "click btn_m11i04_save");
        assertEquals("822", shadowOf(account).getResultIntent().getStringExtra("BankNo"));

        // my setting: certification state, family list
        open("paymentActive.M11_I01_My_Setting", extras("hospital", "A", "hospitalName", HOSPITAL));
        assertEquals("未認證", text("btn_mySetting_cer"));
        run("click btn_MySetting_edit");
        assertFront("M11_I02_My_Family_List");
        done();
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void lockedFeeIsLeftOutAndTellsWhy() {
        // One of this person's fees is locked: the message counts it and its row cannot be picked;
        // the other preselected fee makes the total 200.
        feeList("B223456789", "1975/11/20");
        assertEquals("您有1筆資料異常，請至醫院批價櫃檯辦理。", text("message"));
        run("click confirm");
        assertEquals(2, rows("lst_m10i03_feelist"));
        assertEquals("200", text("txt_m10i03_total_fee"));
        run("click img_m10i03_imageCheck 1");
        assertEquals("本筆費用已在批價櫃檯處理中，請洽批價櫃檯", text("message"));
        // Row 0 starts ticked, so a single tap unticks it and the total drops from 200 to 0.
        run("click confirm", "click img_m10i03_imageCheck 0"); // a preselected row: one tap deselects it
        assertEquals("0", text("txt_m10i03_total_fee"));
        done();
    }

    @Test
    public void paymentOfAFeePaidMeanwhileIsRefused() {
        feeList("A123456789", "1980/05/07");
        // The seed is changed after the list loaded, so only the server sees the fee as paid;
        // paying must be refused, name its clinic number and stay on the list.
        for (JsonElement e : StandInServer.seed("payment").getAsJsonArray("fees")) {
            JsonObject fee = e.getAsJsonObject();
            if (fee.get("clinicNo").getAsString().equals("1131008002")) {
                fee.addProperty("paid", true); // paid at the counter while the list was open
            }
        }
        run("click ck_m10i03_precautions", "click tr_m10i03_Bank", "click BankNo 3",
                "type edt_m10i03_account_id 0001234567", "click btn_pay", "click yes");
        assertEquals("此筆費用已繳納：1131008002", text("message"));
        assertFront("M10_I03_Fee_List");
        done();
    }

    @Test
    public void rememberedIdAndBirthdayComeBack() {
        feeList("A123456789", "1980/05/07");
        run("click btn_m10i03_back", "click btn_m10i02_Back");
        open("paymentActive.M10_I02_ID_Enter", extras("HOSP_ID", "A", "HOSP_NAME", HOSPITAL));
        assertEquals("A123456789", text("at_m10i02_id_num"));
        assertEquals("1980/05/07", text("btn_m10i02_Birthday"));
        run("click btn_m10i02_Birthday");
        DatePicker picker = datePicker(dialog().getWindow().getDecorView());
        assertEquals(1980, picker.getYear());
        // DatePicker months start at zero, so the remembered fifth month shows as 4.
        assertEquals(4, picker.getMonth());
        assertEquals(7, picker.getDayOfMonth());

        // unticked, the next query keeps nothing
        run("dialog cancel", "click cb_m10i02_Remind", "click btn_m10i02_query", "click btn_m10i03_back", "click btn_m10i02_Back");
        open("paymentActive.M10_I02_ID_Enter", extras("HOSP_ID", "A", "HOSP_NAME", HOSPITAL));
        assertEquals("", text("at_m10i02_id_num"));
        assertEquals(false, ((android.widget.CheckBox) view("cb_m10i02_Remind")).isChecked());
        done();
    }

    @Test
    public void familySuggestionTakesTheFilteredMember() throws Exception {
        // Two queries leave two remembered people, so the suggestion list has more than one entry
        // to filter.
        feeList("A123456789", "1980/05/07");
        run("click btn_m10i03_back");
        feeList("H112233445", "2010/08/08");
        run("click btn_m10i03_back", "click btn_m10i02_Back");
        open("paymentActive.M10_I02_ID_Enter", extras("HOSP_ID", "A", "HOSP_NAME", HOSPITAL));
        // familyMembers is private and read by reflection; taking index 1 proves the filter picks
        // by name, not just the first entry.
        Field f = front().getClass().getDeclaredField("familyMembers");
        f.setAccessible(true);
        FamilyMember second = (FamilyMember) ((List<?>) f.get(front())).get(1); // not the first of the full list
        run("type at_m10i02_id_num " + second.name);
        InstantAutoComplete id = (InstantAutoComplete) view("at_m10i02_id_num");
        // The adapter is put on a standalone ListView to count the filtered suggestions, and the
        // click listener is called directly as a tap would.
        ListView dropDown = new ListView(front());
        dropDown.setAdapter(id.getAdapter());
        assertEquals(1, dropDown.getCount());
        id.getOnItemClickListener().onItemClick(dropDown, null, 0, 0); // the user taps the one suggestion
        assertEquals(second.idNumber, text("at_m10i02_id_num"));
        // The birthday is kept as eight digits yyyyMMdd; putting the slash in at 6 first keeps
        // index 4 counted from the original digits, giving yyyy/MM/dd.
        assertEquals(new StringBuilder(second.birthday).insert(6, '/').insert(4, '/').toString(), text("btn_m10i02_Birthday"));
        done();
    }

    // ------------------------------------------------------------------ helpers

    /** The entry screen as the hospital menu opens it, then a query by ID and birthday. */
    private void feeList(String id, String birthday) {
        // An entry screen already in front, as after back, is reused; otherwise one is opened with
        // the extras the hospital menu passes.
        if (front() == null || !front().getClass().getSimpleName().equals("M10_I02_ID_Enter")) {
            open("paymentActive.M10_I02_ID_Enter", extras("HOSP_ID", "A", "HOSP_NAME", HOSPITAL));
        }
        run("type at_m10i02_id_num " + id, "click btn_m10i02_Birthday", "pick " + birthday, "click btn_m10i02_query");
        assertFront("M10_I03_Fee_List");
    }

    /** Runs a step while watching stdout for the stand-in's text message; returns the code. */
    private String smsCode(String line, String phone) {
        // System.out is swapped for a buffer around the single step and restored in finally even
        // if it throws; the code is the six digits after "SMS to <phone>: ".
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            run(line);
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile("SMS to " + phone + ": (\\d{6})").matcher(seen.toString());
        assertTrue("no text message in " + seen, m.find());
        return m.group(1);
    }

    private static DatePicker datePicker(android.view.View v) {
        // Depth-first search through the view tree; returns the first DatePicker found, or null.
        // The loop condition stops at views that are not groups.
        if (v instanceof DatePicker) {
            return (DatePicker) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            DatePicker d = datePicker(((android.view.ViewGroup) v).getChildAt(i));
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    private void done() {
        // The base class gathers errors during the run; any entry fails the test here.
        assertTrue("errors: " + errors, errors.isEmpty());
    }

    private void assertFront(String simpleName) {
        // A missing front activity compares as null instead of throwing.
        assertEquals(simpleName, front() == null ? null : front().getClass().getSimpleName());
    }
}
