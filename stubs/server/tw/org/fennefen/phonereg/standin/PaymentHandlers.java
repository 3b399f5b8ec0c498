/*
 * Stand-in for the payment service (payment.example, JSON over HTTP) that the app calls and that
 * can't be had in a test; registered on StandInServer.
 */
package tw.org.fennefen.phonereg.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Payment part (paymentActive): fees, banks, payments and phone certification at
 * payment.example/services/bank2.asmx/Method, JSON over HTTP. Patients, divisions and doctors are
 * the registration part's. Seed key "payment": fees {clinicNo, hospitalID, idNum (a registration
 * patient's idNo), opdDate, opdTimeName, divNo and drNo (a registration division and doctor),
 * insuranceInfo, patientClass, receiptNo, receiveMedicineNo,
 * feesDate, feeeDate, lockYN, lockDescription, paid, transNo, transTime, items [{Category,
 * NHIInsuranceAmt, SelfPayAmt}]} (a fee's amount is the sum of its items' SelfPayAmt); banks
 * {bankNo, bankName, fee, hospitals}; certifications (state: eqptNo -> {phone, memberID, code,
 * certified}). Every request's authKey must be the app's digest of its fields (MD5, upper-case hex).
 */
final class PaymentHandlers {
    private static final String PATH = "/services/bank2.asmx/";
    private static final Random RANDOM = new Random();

    private PaymentHandlers() {
    }

    /** A JSON request: its fields, in the order the app hashes them, and the method's answer. */
    private interface Method {
        HttpCall.Reply answer(Map<String, String> f) throws Exception;
    }

    static void register() {
        post("GetPayInfo2", new String[] {"hospitalID", "idNum", "birthday", "barcodeNo", "transNo", "payStatus", "language"}, f -> {
            boolean paid = "Y".equals(f.get("payStatus"));
            JsonObject patient = null;
            if (f.get("barcodeNo").isEmpty()) {
                patient = patient(f.get("idNum"));
                if (patient == null) {
                    return fail("查無此身分證字號的就診資料");
                }
                if (!str(patient, "birthday").equals(f.get("birthday"))) {
                    return fail("出生日期輸入錯誤，請重新輸入");
                }
            }
            JsonArray rows = new JsonArray();
            for (JsonObject fee : fees()) {
                boolean mine = patient != null ? str(fee, "idNum").equals(f.get("idNum")) : str(fee, "clinicNo").equals(f.get("barcodeNo"));
                if (mine && str(fee, "hospitalID").equals(f.get("hospitalID")) && paid == fee.get("paid").getAsBoolean()
                        && (f.get("transNo").isEmpty() || str(fee, "transNo").equals(f.get("transNo")))) {
                    JsonObject p = patient(str(fee, "idNum"));
                    JsonObject row = new JsonObject();
                    for (String k : new String[] {"clinicNo", "opdDate", "opdTimeName", "deptName", "doctorName"}) {
                        row.addProperty(k, field(fee, k));
                    }
                    row.addProperty("amount", String.valueOf(amount(fee)));
                    row.addProperty("chartNo", str(p, "chartNo"));
                    row.addProperty("patientName", str(p, "name"));
                    row.addProperty("idNum", str(p, "idNum"));
                    row.addProperty("birthday", str(p, "birthday"));
                    for (String k : new String[] {"lockYN", "receiveMedicineNo", "feesDate", "feeeDate"}) {
                        row.addProperty(k, str(fee, k));
                    }
                    row.addProperty("lockDecription", str(fee, "lockDescription"));
                    row.addProperty("transNo", str(fee, "transNo"));
                    row.addProperty("transTime", str(fee, "transTime"));
                    rows.add(row);
                }
            }
            if (rows.size() == 0) {
                return fail(paid ? "查無繳費紀錄" : "目前沒有待繳費用");
            }
            return ok("", rows);
        });

        post("GetReceiptList2", new String[] {"hospitalID", "clinicNo", "payStatus", "language"}, f -> {
            JsonObject fee = fee(f.get("hospitalID"), f.get("clinicNo"));
            if (fee == null || fee.get("paid").getAsBoolean() != "Y".equals(f.get("payStatus"))) {
                return fail("查無此筆收據資料");
            }
            JsonObject p = patient(str(fee, "idNum"));
            String id = str(p, "idNum");
            JsonObject row = new JsonObject();
            for (String k : new String[] {"opdDate", "opdTimeName", "deptName", "doctorName"}) {
                row.addProperty(k, field(fee, k));
            }
            row.add("AccountList", fee.getAsJsonArray("items"));
            row.addProperty("payAmt", String.valueOf(amount(fee)));
            row.addProperty("idNum", id);
            row.addProperty("idNum_hidden", id.length() >= 7 ? id.substring(0, 3) + "****" + id.substring(7) : id);
            row.addProperty("chartNo", str(p, "chartNo"));
            row.addProperty("patientName", str(p, "name"));
            for (String k : new String[] {"insuranceInfo", "patientClass", "clinicNo", "receiptNo"}) {
                row.addProperty(k, str(fee, k));
            }
            row.addProperty("birthday", str(p, "birthday"));
            row.addProperty("sex", str(p, "sex"));
            row.addProperty("transNo", str(fee, "transNo"));
            row.addProperty("transTime", str(fee, "transTime"));
            JsonArray rows = new JsonArray();
            rows.add(row);
            return ok("", rows);
        });

        post("GetBankList", new String[] {"hospitalID", "language"}, f -> {
            JsonArray rows = new JsonArray();
            for (JsonElement e : StandInServer.seed("payment").getAsJsonArray("banks")) {
                JsonObject b = e.getAsJsonObject();
                if (!f.get("hospitalID").isEmpty() && str(b, "hospitals").contains(f.get("hospitalID"))) {
                    JsonObject row = new JsonObject();
                    row.addProperty("bankNo", str(b, "bankNo"));
                    row.addProperty("bankName", str(b, "bankName"));
                    rows.add(row);
                }
            }
            return rows.size() == 0 ? fail("本院區目前沒有可轉帳的銀行") : ok("", rows);
        });

        post("GetBankByHospital", new String[] {"hospitalID", "bankNo", "language"}, f -> {
            JsonObject b = bank(f.get("hospitalID"), f.get("bankNo"));
            if (b == null) {
                return fail("本院區不接受此銀行轉帳");
            }
            JsonObject row = new JsonObject();
            row.addProperty("bankNo", str(b, "bankNo"));
            row.addProperty("bankNa", str(b, "bankName"));
            row.addProperty("bankFee", str(b, "fee"));
            JsonArray rows = new JsonArray();
            rows.add(row);
            return ok("", rows);
        });

        // Marks the listed fees paid under one new transaction, once every check passes.
        get("Payment", new String[] {"hospitalID", "paySource", "payList", "bankFee", "totalAmt", "PayMedia", "phoneNum", "idNum",
                "outBank", "outAccountNo", "language"}, f -> {
            JsonObject b = bank(f.get("hospitalID"), f.get("outBank"));
            if (b == null) {
                return fail("請選擇轉出銀行");
            }
            if (f.get("outAccountNo").isEmpty()) {
                return fail("請輸入轉出帳號");
            }
            List<JsonObject> paying = new ArrayList<JsonObject>();
            int sum = 0;
            for (String item : f.get("payList").split(",")) {
                String[] p = item.split(":");
                JsonObject fee = p.length == 2 ? fee(f.get("hospitalID"), p[0]) : null;
                if (fee == null || !str(fee, "idNum").equals(f.get("idNum")) || paying.contains(fee)) {
                    return fail("繳費項目有誤：" + item);
                }
                if (fee.get("paid").getAsBoolean()) {
                    return fail("此筆費用已繳納：" + p[0]);
                }
                if ("Y".equals(str(fee, "lockYN")) || !p[1].equals(String.valueOf(amount(fee)))) {
                    return fail("繳費金額有誤：" + p[0]);
                }
                paying.add(fee);
                sum += amount(fee);
            }
            if (!f.get("bankFee").equals(str(b, "fee")) || !String.valueOf(sum + Integer.parseInt(f.get("bankFee"))).equals(f.get("totalAmt"))) {
                return fail("繳費總金額有誤");
            }
            Date now = new Date();
            String transNo = "T" + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format("%03d", RANDOM.nextInt(1000));
            JsonArray rows = new JsonArray();
            for (JsonObject fee : paying) {
                fee.addProperty("paid", true);
                fee.addProperty("transNo", transNo);
                fee.addProperty("transTime", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(now));
                JsonObject row = new JsonObject();
                row.addProperty("bankRc", "0000");
                row.addProperty("bankMsg", "交易成功");
                row.addProperty("transNo", transNo);
                rows.add(row);
            }
            return ok("繳費完成，交易序號 " + transNo, rows);
        });

        // Sends a code by SMS: the stand-in prints it on stdout, the only place it shows.
        post("Authenticate", new String[] {"hospitalID", "countryNo", "phoneNum", "chartNo", "details", "phoneOS", "phoneModel", "phoneID",
                "language"}, f -> {
            if (!f.get("phoneNum").matches("09\\d{8}")) {
                return fail("手機號碼格式錯誤");
            }
            JsonObject certs = certifications();
            String eqptNo = "E" + (100001 + certs.size());
            JsonObject c = new JsonObject();
            c.addProperty("phone", f.get("phoneNum"));
            c.addProperty("memberID", "M" + f.get("phoneNum").substring(2));
            // the same request of the same run gets the same code, so a Start run can be replayed
            c.addProperty("code", String.format("%06d", new Random((eqptNo + f.get("phoneNum")).hashCode()).nextInt(1000000)));
            c.addProperty("certified", false);
            certs.add(eqptNo, c);
            System.out.println("SMS to " + f.get("phoneNum") + ": " + str(c, "code"));
            JsonObject row = new JsonObject();
            row.addProperty("eqptNo", eqptNo);
            row.addProperty("memberID", str(c, "memberID"));
            JsonArray rows = new JsonArray();
            rows.add(row);
            return ok("認證碼已傳送至 " + f.get("phoneNum"), rows);
        });

        post("CompleteAuthenticate", new String[] {"hospitalID", "memberID", "eqptNo", "certifyCode", "language"}, f -> {
            JsonElement e = certifications().get(f.get("eqptNo"));
            JsonObject c = e == null ? null : e.getAsJsonObject();
            if (c == null || !str(c, "memberID").equals(f.get("memberID"))) {
                return fail("查無此認證申請，請重新申請");
            }
            if (!str(c, "code").equals(f.get("certifyCode"))) {
                return fail("認證碼錯誤，請重新輸入");
            }
            c.addProperty("certified", true);
            return ok("", new JsonArray());
        });
    }

    // ------------------------------------------------------------------ requests

    private static void post(String name, final String[] hashed, final Method m) {
        StandInServer.http("payment.example", PATH + name, call -> {
            Map<String, String> f = new LinkedHashMap<String, String>();
            for (String k : hashed) {
                f.put(k, call.jsonField(k));
            }
            return checked(f, call.jsonField("authKey"), m);
        });
    }

    private static void get(String name, final String[] hashed, final Method m) {
        StandInServer.http("payment.example", PATH + name, call -> {
            Map<String, String> f = new LinkedHashMap<String, String>();
            for (String k : hashed) {
                f.put(k, call.q(k));
            }
            return checked(f, call.q("authKey"), m);
        });
    }

    private static HttpCall.Reply checked(Map<String, String> f, String authKey, Method m) throws Exception {
        StringBuilder all = new StringBuilder();
        for (String v : f.values()) {
            all.append(v);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(all.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b & 0xff));
        }
        if (!hex.toString().equals(authKey)) {
            return fail("授權碼不符，拒絕存取");
        }
        return m.answer(f);
    }

    private static HttpCall.Reply ok(String message, JsonArray rows) {
        JsonObject o = new JsonObject();
        o.addProperty("isSuccess", "Y");
        o.addProperty("message", message);
        o.add("resultList", rows);
        return HttpCall.json(o);
    }

    private static HttpCall.Reply fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("isSuccess", "N");
        o.addProperty("message", message);
        o.add("resultList", new JsonArray());
        return HttpCall.json(o);
    }

    // ------------------------------------------------------------------ seed data

    private static String str(JsonObject o, String k) {
        return o == null ? "" : StandInServer.str(o.get(k));
    }

    private static List<JsonObject> fees() {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : StandInServer.seed("payment").getAsJsonArray("fees")) {
            out.add(e.getAsJsonObject());
        }
        out.sort((a, b) -> str(a, "opdDate").compareTo(str(b, "opdDate")));
        return out;
    }

    private static JsonObject fee(String hospitalID, String clinicNo) {
        for (JsonObject fee : fees()) {
            if (str(fee, "hospitalID").equals(hospitalID) && str(fee, "clinicNo").equals(clinicNo)) {
                return fee;
            }
        }
        return null;
    }

    /** A fee's field; its deptName and doctorName are those of its registration division and doctor. */
    private static String field(JsonObject fee, String k) {
        if (k.equals("deptName")) {
            return RegistrationHandlers.divName(str(fee, "divNo"));
        }
        if (k.equals("doctorName")) {
            return str(RegistrationHandlers.doctor(str(fee, "drNo")), "name");
        }
        return str(fee, k);
    }

    private static int amount(JsonObject fee) {
        int sum = 0;
        for (JsonElement e : fee.getAsJsonArray("items")) {
            sum += Integer.parseInt(str(e.getAsJsonObject(), "SelfPayAmt"));
        }
        return sum;
    }

    /** The registration part's patient with this ID, in the payment API's fields (birthday yyyyMMdd, sex 男/女). */
    private static JsonObject patient(String idNum) {
        for (JsonObject r : RegistrationHandlers.list("patients")) {
            if (str(r, "idNo").equals(idNum)) {
                JsonObject p = new JsonObject();
                p.addProperty("idNum", str(r, "idNo"));
                p.addProperty("birthday", str(r, "birthday").replace("-", ""));
                p.addProperty("name", str(r, "name"));
                p.addProperty("sex", "F".equals(str(r, "sex")) ? "女" : "男");
                p.addProperty("chartNo", str(r, "chartNo"));
                return p;
            }
        }
        return null;
    }

    private static JsonObject bank(String hospitalID, String bankNo) {
        for (JsonElement e : StandInServer.seed("payment").getAsJsonArray("banks")) {
            JsonObject b = e.getAsJsonObject();
            if (str(b, "bankNo").equals(bankNo) && !hospitalID.isEmpty() && str(b, "hospitals").contains(hospitalID)) {
                return b;
            }
        }
        return null;
    }

    private static JsonObject certifications() {
        JsonObject data = StandInServer.seed("payment");
        if (!data.has("certifications")) {
            data.add("certifications", new JsonObject());
        }
        return data.getAsJsonObject("certifications");
    }
}
