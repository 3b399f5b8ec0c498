/*
 * Stand-in for the hospital's staff services (WS_MobileAPP.asmx, InfectNotify.asmx) that the app's
 * staff corner calls and that can't be had in a test; registered on StandInServer.
 */
package tw.org.fennefen.phonereg.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Staff corner part (staffcorner): login, clinics, inpatients, operations, reports, infectious-disease notifications.
 * Seed key "staff" (its "_about" tells the shapes): employees, inpatients, ER patients, operations, reserved admissions
 * and notifications. Zones, doctors, rooms, sessions, patients and the rooms' outpatients (registrations) are the
 * registration part's ({@link RegistrationHandlers}, which also answers the doctor's sessions and the patient of a chart
 * number). Dates in the seed given as day/hour offsets are counted from today, so the lists always hold current stays
 * and operations.
 */
final class StaffHandlers {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final DateTimeFormatter SLASHED = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /** The notification texts carry it: the app's pull parser takes the encoding from it (else reads Latin-1). */
    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    private static final Pattern YMD = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");

    private StaffHandlers() {
    }

    static void register() {
        // The employee code of the staff member whose ID number and password match; an empty element when refused.
        StandInServer.soap("WS_MobileAPP.asmx", "WSCheckPassword", call -> {
            for (JsonObject e : list("employees")) {
                if (s(e, "IdNo").equalsIgnoreCase(call.p("IdNo")) && s(e, "Password").equals(call.p("EmpPassword"))
                        && !call.p("EmpPassword").isEmpty()) {
                    return call.scalar(s(e, "EmpCode"));
                }
            }
            return call.scalar("");
        });

        // The doctor number of an employee (code or doctor number); an empty element for staff who are not doctors.
        StandInServer.soap("WS_MobileAPP.asmx", "WSGetDrNo", call -> {
            JsonObject e = employee(call.p("EmpCode"));
            return call.scalar(e == null ? "" : s(e, "DrNo"));
        });

        // VisitType O: the registrations (not cancelled) of a room's session (date, session 1..3 or 0/"" for the whole
        // day, room, doctor by employee code, doctor number, code or name, "" for any), the status as a word;
        // I: a doctor's inpatients; E: the zone's ER patients.
        StandInServer.soap("WS_MobileAPP.asmx", "GetPatientList", call -> {
            String zone = call.p("Zone");
            String type = call.p("VisitType");
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            if ("O".equals(type)) {
                LocalDate date = date(call.p("VisitDate"));
                String section = call.p("VisitSection");
                String code = call.p("DrCode");
                for (JsonElement e : RegistrationHandlers.registrations()) {
                    JsonObject v = e.getAsJsonObject();
                    if (!s(v, "zone").equals(zone) || date == null || !s(v, "visitDate").equals(date.toString())
                            || "D".equals(s(v, "status"))
                            || !(section.isEmpty() || "0".equals(section) || s(v, "section").equals(section))
                            || !(call.p("RoomNo").isEmpty() || s(v, "roomNo").equals(call.p("RoomNo")))
                            || !(code.isEmpty() || isDoctor(code, s(v, "drNo")))) {
                        continue;
                    }
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    row.put("SeqNo", s(v, "seqNo"));
                    row.put("PtName", s(patient(s(v, "chartNo")), "name"));
                    row.put("ChartNo", s(v, "chartNo"));
                    row.put("VisitStatus", visitStatus(s(v, "status")));
                    rows.add(row);
                }
                rows.sort((a, b) -> Integer.parseInt((String) a.get("SeqNo")) - Integer.parseInt((String) b.get("SeqNo")));
                return call.dataSet(rows, "SeqNo", "PtName", "ChartNo", "VisitStatus");
            }
            if ("I".equals(type)) {
                for (JsonObject a : list("inpatients")) {
                    if (s(a, "Zone").equals(zone) && isDoctor(call.p("DrCode"), s(a, "DrNo"))) {
                        Map<String, Object> row = new LinkedHashMap<String, Object>();
                        row.put("ChartNo", s(a, "ChartNo"));
                        row.put("PtName", s(patient(s(a, "ChartNo")), "name"));
                        row.put("RoomBed", s(a, "RoomBed"));
                        row.put("AdmitTime", iso(today().minusDays(a.get("AdmitDaysAgo").getAsInt()).atTime(10, 0)));
                        row.put("IcdName", s(a, "IcdName"));
                        rows.add(row);
                    }
                }
                return call.dataSet(rows, "ChartNo", "PtName", "RoomBed", "AdmitTime", "IcdName");
            }
            if ("E".equals(type)) {
                LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
                for (JsonObject a : list("emergency")) {
                    if (s(a, "Zone").equals(zone)) {
                        JsonObject p = patient(s(a, "ChartNo"));
                        Map<String, Object> row = new LinkedHashMap<String, Object>();
                        row.put("RoomBed", s(a, "RoomBed"));
                        row.put("ChartNo", s(a, "ChartNo"));
                        row.put("PtName", s(p, "name"));
                        row.put("Age", String.valueOf(java.time.Period.between(LocalDate.parse(s(p, "birthday")), today()).getYears()));
                        row.put("CheckInTime", iso(now.minusHours(a.get("CheckInHoursAgo").getAsInt())));
                        rows.add(row);
                    }
                }
                return call.dataSet(rows, "RoomBed", "ChartNo", "PtName", "Age", "CheckInTime");
            }
            throw new IllegalArgumentException("VisitType must be O, I or E: " + type);
        });

        // The admissions reserved by a doctor (employee code or doctor number), soonest first.
        StandInServer.soap("WS_MobileAPP.asmx", "GetReserveAdmissionToApp", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (JsonObject a : list("reservedAdmissions")) {
                if (isDoctor(call.p("EmpCode"), s(a, "DrNo")) && a.get("InDays").getAsInt() >= 0) {
                    found.add(a);
                }
            }
            found.sort((a, b) -> a.get("InDays").getAsInt() - b.get("InDays").getAsInt());
            for (JsonObject a : found) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("ChartNo", s(a, "ChartNo"));
                row.put("PtName", s(patient(s(a, "ChartNo")), "name"));
                row.put("PreAdmDate", today().plusDays(a.get("InDays").getAsInt()).format(SLASHED));
                row.put("VisitZone", zoneName(s(a, "Zone")));
                row.put("PreAdmCauseDesc", s(a, "PreAdmCauseDesc"));
                rows.add(row);
            }
            return call.dataSet(rows, "ChartNo", "PtName", "PreAdmDate", "VisitZone", "PreAdmCauseDesc");
        });

        // A doctor's operations dated from Date1 to Date2 (their date parts), in date and time order.
        StandInServer.soap("WS_MobileAPP.asmx", "GetOperScheduleListToApp", call -> {
            LocalDate from = date(call.p("Date1"));
            LocalDate to = date(call.p("Date2"));
            if (from == null || to == null) {
                throw new IllegalArgumentException("Date1/Date2 are not dates: " + call.p("Date1") + ", " + call.p("Date2"));
            }
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (JsonObject o : list("operations")) {
                LocalDate day = today().plusDays(o.get("InDays").getAsInt());
                if (isDoctor(call.p("EmpCode"), s(o, "DrNo")) && !day.isBefore(from) && !day.isAfter(to)) {
                    found.add(o);
                }
            }
            found.sort((a, b) -> a.get("InDays").getAsInt() != b.get("InDays").getAsInt()
                    ? a.get("InDays").getAsInt() - b.get("InDays").getAsInt() : s(a, "TimeFollow").compareTo(s(b, "TimeFollow")));
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (JsonObject o : found) {
                JsonObject p = patient(s(o, "ChartNo"));
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("ChartNo", s(o, "ChartNo"));
                row.put("PtName", s(p, "name"));
                row.put("Sex", s(p, "sex"));
                row.put("OperNo", s(o, "OperNo"));
                row.put("OperDate", today().plusDays(o.get("InDays").getAsInt()).format(SLASHED));
                row.put("OperRoom", s(o, "OperRoom"));
                row.put("TimeFollow", s(o, "TimeFollow"));
                row.put("OperDr", s(RegistrationHandlers.doctor(s(o, "DrNo")), "name"));
                row.put("OperName", s(o, "OperName"));
                rows.add(row);
            }
            return call.dataSet(rows, "ChartNo", "PtName", "Sex", "OperNo", "OperDate", "OperRoom", "TimeFollow", "OperDr",
                    "OperName");
        });

        // The notifications the user (ID number) reported, as XML text: one 傳染病通報 element each.
        StandInServer.soap("InfectNotify.asmx", "GetNotifyListByNotifyUserId", call -> {
            StringBuilder xml = new StringBuilder(XML_DECLARATION + "<傳染病通報清單>");
            if (s(seed(), "servicePassword").equals(call.p("password"))) {
                for (JsonObject n : list("notifications")) {
                    if (s(n, "ReporterIdNo").equalsIgnoreCase(call.p("idNo"))) {
                        xml.append("<傳染病通報>");
                        tag(xml, "病歷號", s(n, "ChartNo"));
                        tag(xml, "姓名", s(patient(s(n, "ChartNo")), "name"));
                        tag(xml, "通報時間", s(n, "NotifyTime"));
                        tag(xml, "狀態", s(n, "Status"));
                        tag(xml, "通報編號", s(n, "NotifyNo"));
                        xml.append("</傳染病通報>");
                    }
                }
            }
            return call.scalar(xml.append("</傳染病通報清單>").toString());
        });

        // One notification (chart number and notification number) as XML text, diseases and symptoms repeated,
        // one 疫苗接種史 / 旅遊史 block per vaccination / journey; an empty 傳染病通報 element when none matches.
        StandInServer.soap("InfectNotify.asmx", "GetNotifyContextXmlMessage", call -> {
            StringBuilder xml = new StringBuilder(XML_DECLARATION + "<傳染病通報>");
            for (JsonObject n : list("notifications")) {
                if (!s(seed(), "servicePassword").equals(call.p("password")) || !s(n, "ChartNo").equals(call.p("chartNo"))
                        || !s(n, "NotifyNo").equals(call.p("infectNo"))) {
                    continue;
                }
                tag(xml, "病歷號", s(n, "ChartNo"));
                tag(xml, "姓名", s(patient(s(n, "ChartNo")), "name"));
                String[][] fields = {{"通報狀態", "NotifyStatus"}, {"婚姻狀況", "MarriageStatus"}, {"職業類別", "Occupation"},
                    {"職業場所", "Workplace"}, {"連絡電話", "Phone"}, {"行動電話", "Mobile"}, {"居住地址", "Address"},
                    {"患者國籍", "Nationality"}};
                for (String[] f : fields) {
                    tag(xml, f[0], s(n, f[1]));
                }
                for (JsonElement d : n.getAsJsonArray("Diseases")) {
                    tag(xml, "疾病名稱", d.getAsString());
                }
                tag(xml, "發病日期", s(n, "OnsetDate"));
                tag(xml, "通報日期", s(n, "ReportDate"));
                tag(xml, "診斷日期", s(n, "DiagnosisDate"));
                for (JsonElement d : n.getAsJsonArray("Symptoms")) {
                    tag(xml, "症狀", d.getAsString());
                }
                tag(xml, "其他症狀", s(n, "OtherSymptoms"));
                tag(xml, "通報院區", s(n, "ReportWard"));
                tag(xml, "檢體採檢", s(n, "Specimen"));
                tag(xml, "接觸動物史", s(n, "AnimalContact"));
                for (JsonElement v : n.getAsJsonArray("Vaccinations")) {
                    xml.append("<疫苗接種史>");
                    tag(xml, "疫苗名稱", s(v.getAsJsonObject(), "Name"));
                    tag(xml, "最後接種日期", s(v.getAsJsonObject(), "LastDate"));
                    tag(xml, "總劑量", s(v.getAsJsonObject(), "Dose"));
                    xml.append("</疫苗接種史>");
                }
                for (JsonElement t : n.getAsJsonArray("Travels")) {
                    xml.append("<旅遊史>");
                    tag(xml, "國家", s(t.getAsJsonObject(), "Country"));
                    tag(xml, "開始日期", s(t.getAsJsonObject(), "Start"));
                    tag(xml, "結束日期", s(t.getAsJsonObject(), "End"));
                    xml.append("</旅遊史>");
                }
            }
            return call.scalar(xml.append("</傳染病通報>").toString());
        });
    }

    // ------------------------------------------------------------------ seed look-ups

    private static JsonObject seed() {
        return StandInServer.seed("staff");
    }

    private static List<JsonObject> list(String key) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        JsonArray a = seed().getAsJsonArray(key);
        if (a != null) {
            for (JsonElement e : a) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    private static String s(JsonObject o, String key) {
        return o == null ? "" : StandInServer.str(o.get(key));
    }

    private static JsonObject find(List<JsonObject> rows, String field, String value) {
        for (JsonObject o : rows) {
            if (s(o, field).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** A registration patient (chartNo, name, birthday, sex); null for none. */
    private static JsonObject patient(String chartNo) {
        return chartNo.isEmpty() ? null : RegistrationHandlers.patientByChart(chartNo);
    }

    private static String zoneName(String zone) {
        return s(find(RegistrationHandlers.list("zones"), "zone", zone), "name");
    }

    /** The employee of an employee code or doctor number. */
    private static JsonObject employee(String code) {
        if (code.isEmpty()) {
            return null;
        }
        JsonObject e = find(list("employees"), "EmpCode", code);
        return e != null ? e : find(list("employees"), "DrNo", code);
    }

    /** True when code (employee code, doctor number, doctor code or doctor's name) names the doctor drNo. */
    private static boolean isDoctor(String code, String drNo) {
        JsonObject d = RegistrationHandlers.doctor(drNo);
        JsonObject e = drNo.isEmpty() ? null : find(list("employees"), "DrNo", drNo);
        return d != null && !code.isEmpty() && (code.equals(s(e, "EmpCode")) || code.equals(drNo)
                || code.equals(s(d, "drCode")) || code.equals(s(d, "name")));
    }

    /** A registration's status as the clinic list shows it. */
    private static String visitStatus(String status) {
        switch (status) {
            case "0":
                return "未報到";
            case "2":
                return "看診中";
            case "5":
            case "C":
                return "已看診";
            default:
                return "未看診";
        }
    }

    // ------------------------------------------------------------------ dates

    private static LocalDate today() {
        return LocalDate.now();
    }

    /** The date of a request's date text: "2024-10-14T00:00:00+08:00", unpadded "2024-3-5T...", or "2024-10-14T10:20:30.12 +0800". */
    private static LocalDate date(String text) {
        Matcher m = YMD.matcher(text);
        if (!m.lookingAt()) {
            return null;
        }
        return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    /** A .NET DataSet DateTime: 2024-10-14T10:00:00+08:00 in this machine's zone. */
    private static String iso(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).format(ISO);
    }

    private static void tag(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>').append(SoapCall.esc(text)).append("</").append(name).append('>');
    }
}
