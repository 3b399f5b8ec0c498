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
 * Seed key "staff" (its "_about" tells the shapes). Dates in the seed given as day/hour offsets are counted from
 * today, so the lists always hold current sessions, stays and operations.
 */
final class StaffHandlers {
    private static final String[] WEEKDAYS = {"一", "二", "三", "四", "五", "六", "日"};
    private static final String[] SECTIONS = {"", "上午診", "下午診", "夜診"};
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

        // The doctor number of an employee; an empty element for staff who are not doctors.
        StandInServer.soap("WS_MobileAPP.asmx", "WSGetDrNo", call -> {
            JsonObject e = employee(call.p("EmpCode"));
            return call.scalar(e == null ? "" : s(e, "DrNo"));
        });

        // VisitType O: the patients of a room's session (date, session 1..3 or 0/"" for the whole day, room,
        // doctor by employee code, number or name, "" for any); I: a doctor's inpatients; E: the zone's ER patients.
        StandInServer.soap("WS_MobileAPP.asmx", "GetPatientList", call -> {
            String zone = call.p("Zone");
            String type = call.p("VisitType");
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            if ("O".equals(type)) {
                LocalDate date = date(call.p("VisitDate"));
                String section = call.p("VisitSection");
                String code = call.p("DrCode");
                for (JsonObject session : list("sessions")) {
                    if (!s(session, "Zone").equals(zone) || date == null
                            || !(section.isEmpty() || "0".equals(section) || s(session, "VisitSction").equals(section))
                            || !(call.p("RoomNo").isEmpty() || s(session, "RoomNo").equals(call.p("RoomNo")))
                            || !(code.isEmpty() || isDoctor(code, s(session, "DrNo")))) {
                        continue;
                    }
                    int week = occurrence(session, date);
                    for (JsonObject v : patientsOf(session, week)) {
                        JsonObject p = patient(s(v, "ChartNo"));
                        Map<String, Object> row = new LinkedHashMap<String, Object>();
                        row.put("SeqNo", s(v, "SeqNo"));
                        row.put("PtName", s(p, "PtName"));
                        row.put("ChartNo", s(v, "ChartNo"));
                        row.put("VisitStatus", s(v, "VisitStatus"));
                        rows.add(row);
                    }
                }
                rows.sort((a, b) -> Integer.parseInt((String) a.get("SeqNo")) - Integer.parseInt((String) b.get("SeqNo")));
                return call.dataSet(rows, "SeqNo", "PtName", "ChartNo", "VisitStatus");
            }
            if ("I".equals(type)) {
                for (JsonObject a : list("inpatients")) {
                    if (s(a, "Zone").equals(zone) && isDoctor(call.p("DrCode"), s(a, "DrNo"))) {
                        Map<String, Object> row = new LinkedHashMap<String, Object>();
                        row.put("ChartNo", s(a, "ChartNo"));
                        row.put("PtName", s(patient(s(a, "ChartNo")), "PtName"));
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
                        row.put("PtName", s(p, "PtName"));
                        row.put("Age", String.valueOf(java.time.Period.between(LocalDate.parse(s(p, "BirthDay")), today()).getYears()));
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
                row.put("PtName", s(patient(s(a, "ChartNo")), "PtName"));
                row.put("PreAdmDate", today().plusDays(a.get("InDays").getAsInt()).format(SLASHED));
                row.put("VisitZone", s(seed().getAsJsonObject("zones"), s(a, "Zone")));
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
                row.put("PtName", s(p, "PtName"));
                row.put("Sex", s(p, "Sex"));
                row.put("OperNo", s(o, "OperNo"));
                row.put("OperDate", today().plusDays(o.get("InDays").getAsInt()).format(SLASHED));
                row.put("OperRoom", s(o, "OperRoom"));
                row.put("TimeFollow", s(o, "TimeFollow"));
                row.put("OperDr", s(doctor(s(o, "DrNo")), "Name"));
                row.put("OperName", s(o, "OperName"));
                rows.add(row);
            }
            return call.dataSet(rows, "ChartNo", "PtName", "Sex", "OperNo", "OperDate", "OperRoom", "TimeFollow", "OperDr",
                    "OperName");
        });

        // Registered only when no other part serves them (the registration part also answers these two and the
        // clinical part the room list); the columns are those every parser of them reads.
        if (!StandInServer.has("PIT.asmx", "GetVisitScheduleDtByDrNo")) {
            StandInServer.soap("PIT.asmx", "GetVisitScheduleDtByDrNo", StaffHandlers::visitSchedule);
        }
        if (!StandInServer.has("PIT.asmx", "GetPatientInfoByChartNo")) {
            StandInServer.soap("PIT.asmx", "GetPatientInfoByChartNo", StaffHandlers::patientInfo);
        }
        if (!StandInServer.has("WS_MobileAPP.asmx", "GetOpdRoomSetByZone")) {
            StandInServer.soap("WS_MobileAPP.asmx", "GetOpdRoomSetByZone", call -> {
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject r : list("rooms")) {
                    if (s(r, "Zone").equals(call.p("Zone"))) {
                        rows.add(r);
                    }
                }
                return call.dataSet(rows, "No", "Name");
            });
        }

        // The notifications the user (ID number) reported, as XML text: one 傳染病通報 element each.
        StandInServer.soap("InfectNotify.asmx", "GetNotifyListByNotifyUserId", call -> {
            StringBuilder xml = new StringBuilder(XML_DECLARATION + "<傳染病通報清單>");
            if (s(seed(), "servicePassword").equals(call.p("password"))) {
                for (JsonObject n : list("notifications")) {
                    if (s(n, "ReporterIdNo").equalsIgnoreCase(call.p("idNo"))) {
                        xml.append("<傳染病通報>");
                        tag(xml, "病歷號", s(n, "ChartNo"));
                        tag(xml, "姓名", s(patient(s(n, "ChartNo")), "PtName"));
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
                tag(xml, "姓名", s(patient(s(n, "ChartNo")), "PtName"));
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

    /**
     * A doctor's sessions in a zone over the next weeks, by date and session. Columns: those of the staff clinic
     * list (VisitDate, WeekDayDesc, VisitSctionDesc, VisitSction) and of the registration's slot list (RoomNo,
     * DivNo, IsPrivate, NewVisitMark, NewDrNo, NewDrName, RoomCode, RoomName, DivName, DrName, AbleCnt).
     */
    static String visitSchedule(SoapCall call) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        LocalDate today = today();
        int days = 7 * seed().get("weeks").getAsInt();
        for (int d = 0; d < days; d++) {
            LocalDate date = today.plusDays(d);
            for (int section = 1; section <= 3; section++) {
                for (JsonObject session : list("sessions")) {
                    if (!s(session, "DrNo").equals(call.p("DrNo")) || !s(session, "Zone").equals(call.p("Zone"))
                            || session.get("Weekday").getAsInt() != date.getDayOfWeek().getValue()
                            || !s(session, "VisitSction").equals(String.valueOf(section))) {
                        continue;
                    }
                    JsonObject room = room(s(session, "Zone"), s(session, "RoomNo"));
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    row.put("VisitDate", iso(date.atStartOfDay()));
                    row.put("WeekDayDesc", WEEKDAYS[date.getDayOfWeek().getValue() - 1]);
                    row.put("VisitSction", String.valueOf(section));
                    row.put("VisitSctionDesc", SECTIONS[section]);
                    row.put("RoomNo", s(session, "RoomNo"));
                    row.put("RoomCode", s(session, "RoomNo"));
                    row.put("RoomName", s(room, "Name"));
                    row.put("DivNo", s(session, "DivNo"));
                    row.put("DivName", s(session, "DivName"));
                    row.put("DrName", s(doctor(s(session, "DrNo")), "Name"));
                    row.put("IsPrivate", "false");
                    row.put("NewVisitMark", "0");
                    row.put("NewDrNo", "");
                    row.put("NewDrName", "");
                    row.put("AbleCnt", String.valueOf(Math.max(0, session.get("Quota").getAsInt()
                            - patientsOf(session, d / 7).size())));
                    rows.add(row);
                }
            }
        }
        return call.dataSet(rows, "VisitDate", "WeekDayDesc", "VisitSction", "VisitSctionDesc", "RoomNo", "RoomCode",
                "RoomName", "DivNo", "DivName", "DrName", "IsPrivate", "NewVisitMark", "NewDrNo", "NewDrName", "AbleCnt");
    }

    /** The patient of a chart number (BirthDay, IdNo, ChartNo, PtName); no rows when there is none. */
    static String patientInfo(SoapCall call) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        JsonObject p = patient(call.p("ChartNo"));
        if (p != null) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("ChartNo", s(p, "ChartNo"));
            row.put("PtName", s(p, "PtName"));
            row.put("IdNo", s(p, "IdNo"));
            row.put("BirthDay", iso(LocalDate.parse(s(p, "BirthDay")).atStartOfDay()));
            rows.add(row);
        }
        return call.dataSet(rows, "ChartNo", "PtName", "IdNo", "BirthDay");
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

    private static JsonObject find(String key, String field, String value) {
        for (JsonObject o : list(key)) {
            if (s(o, field).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static JsonObject patient(String chartNo) {
        return chartNo.isEmpty() ? null : find("patients", "ChartNo", chartNo);
    }

    private static JsonObject doctor(String drNo) {
        return drNo.isEmpty() ? null : find("employees", "DrNo", drNo);
    }

    private static JsonObject room(String zone, String no) {
        for (JsonObject r : list("rooms")) {
            if (s(r, "Zone").equals(zone) && s(r, "No").equals(no)) {
                return r;
            }
        }
        return null;
    }

    /** The employee of an employee code or doctor number. */
    private static JsonObject employee(String code) {
        if (code.isEmpty()) {
            return null;
        }
        JsonObject e = find("employees", "EmpCode", code);
        return e != null ? e : doctor(code);
    }

    /** True when code (employee code, doctor number or doctor's name) names the doctor drNo. */
    private static boolean isDoctor(String code, String drNo) {
        JsonObject d = doctor(drNo);
        return d != null && !code.isEmpty()
                && (code.equals(s(d, "EmpCode")) || code.equals(drNo) || code.equals(s(d, "Name")));
    }

    /** The visits booked into the week-th occurrence of a session (0 = the next one from today). */
    private static List<JsonObject> patientsOf(JsonObject session, int week) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject v : list("outpatients")) {
            if (s(v, "Session").equals(s(session, "Id")) && v.get("Week").getAsInt() == week) {
                out.add(v);
            }
        }
        return out;
    }

    /** Which occurrence of its session a date is (0 = the next from today), or -1 when the session is not held then. */
    private static int occurrence(JsonObject session, LocalDate date) {
        long days = date.toEpochDay() - today().toEpochDay();
        if (days < 0 || session.get("Weekday").getAsInt() != date.getDayOfWeek().getValue()) {
            return -1;
        }
        return (int) (days / 7);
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
