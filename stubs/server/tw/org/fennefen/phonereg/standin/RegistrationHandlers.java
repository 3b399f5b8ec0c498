/*
 * Stand-in for the hospital's registration services (PIT.asmx, WS_MobileAPP.asmx, RegRefill.asmx)
 * that the app calls and that can't be had in a test; registered on StandInServer.
 */
package tw.org.fennefen.phonereg.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registration part (M03_*, M04_*, M05_*, M17_*): divisions, schedules, patients, registrations,
 * refills. Seed key "registration" (its "_about" describes every list). The weekly timetable is
 * expanded to real dates on each call; a session's places are its registrations (status "D" =
 * cancelled does not hold a place). This key is the one hospital of every part: the clinical and
 * staff parts read the registrations (the rooms' queues) through {@link #registrations()}, which
 * turns the seed's relative dates ("+N") into yyyy-MM-dd, and the patients, doctors, rooms and
 * divisions through the package-private look-ups below.
 */
final class RegistrationHandlers {
    /** How far ahead sessions are listed and open for registration. */
    private static final int DAYS_AHEAD = 91;
    private static final String[] SCHEDULE_COLUMNS = {"VisitDate", "VisitSction", "DivNo", "DivName", "DrNo", "DrName",
        "NewDrNo", "NewDrName", "PtCount", "NewVisitMark", "IsOverRegTime", "RoomCode", "RoomNo", "RoomName",
        "IsPrivate", "AbleCnt", "WeekDayDesc", "VisitSctionDesc"};
    private static final String[] WEEKDAYS = {"一", "二", "三", "四", "五", "六", "日"};
    private static final String[] PATIENT_COLUMNS = {"IdNo", "ChartNo", "PtName", "BirthDay", "Sex", "Password"};

    private RegistrationHandlers() {
    }

    static void register() {
        // ------------------------------------------------------------ PIT.asmx
        StandInServer.soap("PIT.asmx", "GetPatientInfoByIdNo", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (JsonObject p : list("patients")) {
                if (s(p, "idNo").equalsIgnoreCase(call.p("IdNo"))) {
                    rows.add(patientRow(p));
                }
            }
            return call.dataSet(rows, PATIENT_COLUMNS);
        });
        StandInServer.soap("PIT.asmx", "GetPatientInfoByChartNo", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            JsonObject p = patientByChart(call.p("ChartNo"));
            if (p != null) {
                rows.add(patientRow(p));
            }
            return call.dataSet(rows, PATIENT_COLUMNS);
        });
        // Major divisions with sessions in the zone.
        StandInServer.soap("PIT.asmx", "GetMajorDiv", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (JsonObject major : list("divisions")) {
                for (JsonElement sub : major.getAsJsonArray("subs")) {
                    if (hasSessions(call.p("Zone"), s(sub.getAsJsonObject(), "divNo"))) {
                        rows.add(divisionRow(major));
                        break;
                    }
                }
            }
            return call.dataSet(rows, "DivNo", "DivCode", "DivName");
        });
        // Sub-divisions of a major division with sessions in the zone.
        StandInServer.soap("PIT.asmx", "GetSubDiv", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (JsonObject major : list("divisions")) {
                if (s(major, "divNo").equals(call.p("DivNo"))) {
                    for (JsonElement sub : major.getAsJsonArray("subs")) {
                        if (hasSessions(call.p("Zone"), s(sub.getAsJsonObject(), "divNo"))) {
                            rows.add(divisionRow(sub.getAsJsonObject()));
                        }
                    }
                }
            }
            return call.dataSet(rows, "DivNo", "DivCode", "DivName");
        });
        // Sessions of a division (or of a major division's subs) between two dates.
        StandInServer.soap("PIT.asmx", "GetAppSchedule", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            LocalDate from = date(call.p("StartDate"));
            LocalDate to = date(call.p("EndDate"));
            for (Session x : sessions(call.p("Zone"), from, to)) {
                if (x.divNo.equals(call.p("DivNo")) || majorOf(x.divNo).equals(call.p("DivNo"))) {
                    rows.add(x.row());
                }
            }
            return call.dataSet(rows, SCHEDULE_COLUMNS);
        });
        // A doctor's sessions from today on (the registration's slot list and the staff's clinic list).
        StandInServer.soap("PIT.asmx", "GetVisitScheduleDtByDrNo", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            LocalDate today = LocalDate.now();
            for (Session x : sessions(call.p("Zone"), today, today.plusDays(DAYS_AHEAD))) {
                if (x.drNo.equals(call.p("DrNo"))) {
                    rows.add(x.row());
                }
            }
            return call.dataSet(rows, SCHEDULE_COLUMNS);
        });
        // The patient's registrations in the zone from the given day on (cancelled ones included,
        // marked VisitStatus "D").
        StandInServer.soap("PIT.asmx", "GetOutPatientList", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            LocalDate from = date(call.p("ToDay"));
            List<JsonObject> regs = new ArrayList<JsonObject>();
            for (JsonObject r : registrationList()) {
                if (s(r, "chartNo").equals(call.p("ChartNo")) && s(r, "zone").equals(call.p("Zone"))
                        && !LocalDate.parse(s(r, "visitDate")).isBefore(from)) {
                    regs.add(r);
                }
            }
            regs.sort((a, b) -> (s(a, "visitDate") + s(a, "section")).compareTo(s(b, "visitDate") + s(b, "section")));
            for (JsonObject r : regs) {
                JsonObject room = room(s(r, "roomNo"));
                JsonObject dr = doctor(s(r, "drNo"));
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("VisitStatus", s(r, "status"));
                row.put("VisitZone", s(r, "zone"));
                row.put("DivNo", s(r, "divNo"));
                row.put("DivName", divName(s(r, "divNo")));
                row.put("VisitDate", visitDate(LocalDate.parse(s(r, "visitDate"))));
                row.put("VisitSction", s(r, "section"));
                row.put("RoomName", s(room, "roomName"));
                row.put("RoomCode", s(room, "roomCode"));
                row.put("RoomNo", s(r, "roomNo"));
                row.put("DrNo", s(r, "drNo"));
                row.put("DrName", s(dr, "name"));
                row.put("SeqNo", s(r, "seqNo"));
                row.put("ChartNo", s(r, "chartNo"));
                row.put("VisitNo", s(r, "visitNo"));
                rows.add(row);
            }
            return call.dataSet(rows, "VisitStatus", "VisitZone", "DivNo", "DivName", "VisitDate", "VisitSction",
                    "RoomName", "RoomCode", "RoomNo", "DrNo", "DrName", "SeqNo", "ChartNo", "VisitNo");
        });
        // Takes a place in a session: the next sequence number and a new visit number, or
        // VisitNo 0 with the reason.
        StandInServer.soap("PIT.asmx", "AppendRegister", call -> {
            String zone = call.p("RegInfoDSS", "Zone");
            String chartNo = call.p("RegInfoDSS", "ChartNo");
            String roomNo = call.p("RegInfoDSS", "RoomNo");
            String section = call.p("RegInfoDSS", "VisitSction");
            String drNo = call.p("RegInfoDSS", "DrNo");
            Map<String, Object> reply = new LinkedHashMap<String, Object>();
            reply.put("SeqNo", "0");
            reply.put("RoomCode", s(room(roomNo), "roomCode"));
            reply.put("VisitNo", "0");
            reply.put("ErrorMessage", "");
            LocalDate day = date(call.p("RegInfoDSS", "VisitDate"));
            Session session = null;
            if (day != null) {
                for (Session x : sessions(zone, day, day)) {
                    if (x.roomNo.equals(roomNo) && x.section.equals(section) && x.divNo.equals(call.p("RegInfoDSS", "DivNo"))
                            && (x.drNo.equals(drNo) || x.newDrNo.equals(drNo))) {
                        session = x;
                    }
                }
            }
            String error = null;
            if (patientByChart(chartNo) == null) {
                error = "查無此病歷號，請先辦理初診資料登錄。";
            } else if (session == null || day.isBefore(LocalDate.now()) || day.isAfter(LocalDate.now().plusDays(DAYS_AHEAD))) {
                error = "查無此門診時段，請重新選擇。";
            } else if ("2".equals(session.mark) || "3".equals(session.mark) || "4".equals(session.mark)) {
                error = "本診次已停止掛號。";
            } else if (session.isPrivate) {
                error = "本診為預約門診，請洽掛號櫃台。";
            } else if (session.overRegTime()) {
                error = "已超過本診次掛號時間。";
            } else if (session.placeOf(chartNo) != null) {
                error = "您已掛號本診次，看診號碼為 " + s(session.placeOf(chartNo), "seqNo") + " 號。";
            } else if (session.taken() >= session.capacity) {
                error = "本診次掛號已額滿。";
            }
            if (error != null) {
                reply.put("ErrorMessage", error);
                return call.fields(reply);
            }
            JsonObject r = new JsonObject();
            r.addProperty("visitNo", nextNumber(registrationList(), "visitNo", 24000001));
            r.addProperty("chartNo", chartNo);
            r.addProperty("zone", zone);
            r.addProperty("divNo", session.divNo);
            r.addProperty("drNo", session.newDrNo);
            r.addProperty("roomNo", roomNo);
            r.addProperty("visitDate", day.toString());
            r.addProperty("section", section);
            r.addProperty("seqNo", session.lastSeqNo() + 1);
            r.addProperty("status", "0");
            r.addProperty("company", call.p("RegInfoDSS", "Company"));
            registrations().add(r);
            reply.put("SeqNo", s(r, "seqNo"));
            reply.put("VisitNo", s(r, "visitNo"));
            return call.fields(reply);
        });
        // Gives the place back (status "D"); only a registration not yet seen, from today on.
        StandInServer.soap("PIT.asmx", "CancelRegister", call -> {
            for (JsonObject r : registrationList()) {
                if (s(r, "visitNo").equals(call.p("VisitNo")) && s(r, "zone").equals(call.p("Zone"))
                        && "0".equals(s(r, "status")) && !LocalDate.parse(s(r, "visitDate")).isBefore(LocalDate.now())) {
                    r.addProperty("status", "D");
                    return call.scalar("true");
                }
            }
            return call.scalar("false");
        });

        // ------------------------------------------------------------ WS_MobileAPP.asmx
        // A first visit: a new patient gets the next chart number; "0" when the ID is already a
        // patient's or a detail is missing.
        StandInServer.soap("WS_MobileAPP.asmx", "RegisterdrPtInfo", call -> {
            String idNo = call.p("PtInfoNEW", "IdNo").toUpperCase();
            String birthday = call.p("PtInfoNEW", "BirthDay").replaceAll("\\D", "");
            if (idNo.isEmpty() || call.p("PtInfoNEW", "PtName").isEmpty() || birthday.length() != 8) {
                return call.scalar("0");
            }
            for (JsonObject p : list("patients")) {
                if (s(p, "idNo").equalsIgnoreCase(idNo)) {
                    return call.scalar("0");
                }
            }
            JsonObject p = new JsonObject();
            p.addProperty("chartNo", nextNumber(list("patients"), "chartNo", 100001));
            p.addProperty("idNo", idNo);
            p.addProperty("name", call.p("PtInfoNEW", "PtName"));
            p.addProperty("birthday", birthday.substring(0, 4) + "-" + birthday.substring(4, 6) + "-" + birthday.substring(6));
            p.addProperty("sex", call.p("PtInfoNEW", "Sex"));
            p.addProperty("password", birthday);
            p.addProperty("tel", call.p("PtInfoNEW", "TelArea") + "-" + call.p("PtInfoNEW", "Tel1")
                    + ("0".equals(call.p("PtInfoNEW", "Tel2")) ? "" : "-" + call.p("PtInfoNEW", "Tel2")));
            p.addProperty("areaId", call.p("PtInfoNEW", "AdrArea"));
            p.addProperty("address", call.p("PtInfoNEW", "AdrDesc"));
            StandInServer.seed("registration").getAsJsonArray("patients").add(p);
            return call.scalar(s(p, "chartNo"));
        });
        StandInServer.soap("WS_MobileAPP.asmx", "WSGetDrCode", call -> {
            JsonObject dr = doctor(call.p("EmpNo"));
            return call.scalar(dr == null ? "" : s(dr, "drCode"));
        });
        // Forecast: the session's start plus minutesPerPatient for each number before ViewNo.
        // Message: 1 session not begun, 0 on its way, 2 within half an hour, 3 time passed.
        StandInServer.soap("WS_MobileAPP.asmx", "WSGetForecastVT", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            LocalDate day = date(call.p("VisitDate"));
            JsonObject times = StandInServer.seed("registration").getAsJsonObject("sections").getAsJsonObject(call.p("VisitSction"));
            if (day != null && times != null && call.p("ViewNo").matches("\\d+")) {
                LocalDateTime start = day.atTime(LocalTime.parse(s(times, "start")));
                LocalDateTime forecast = start.plusMinutes((Long.parseLong(call.p("ViewNo")) - 1)
                        * StandInServer.seed("registration").get("minutesPerPatient").getAsLong());
                LocalDateTime now = LocalDateTime.now();
                String message = now.isBefore(start) ? "1" : now.isAfter(forecast) ? "3"
                        : now.plusMinutes(30).isAfter(forecast) ? "2" : "0";
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("Message", message);
                row.put("ForecastVisitTime", forecast.format(DateTimeFormatter.ofPattern("HH:mm")));
                rows.add(row);
            }
            return call.dataSet(rows, "Message", "ForecastVisitTime");
        });

        // ------------------------------------------------------------ RegRefill.asmx
        // Reserves the refill of a chronic prescription for a day: the confirmation or the reason
        // as text.
        StandInServer.soap("RegRefill.asmx", "RefillingAppendRegister", call -> {
            String zone = call.p("RegInfoRefill", "Zone");
            JsonObject p = patientById(call.p("RegInfoRefill", "IdNo"), call.p("RegInfoRefill", "BirthDay"));
            if (p == null) {
                return call.scalar("身分證號或生日錯誤，無法預約。");
            }
            JsonObject rx = null;
            for (JsonObject x : list("prescriptions")) {
                if (s(x, "refillNo").equalsIgnoreCase(call.p("RegInfoRefill", "RefillNo"))
                        && s(x, "idNo").equalsIgnoreCase(s(p, "idNo")) && s(x, "zone").equals(zone)) {
                    rx = x;
                }
            }
            if (rx == null) {
                return call.scalar("查無此慢性處方箋（" + call.p("RegInfoRefill", "RefillNo") + "），無法預約。");
            }
            LocalDate day = date(call.p("RegInfoRefill", "RefillDate"));
            if (day == null || day.isBefore(LocalDate.now()) || day.getDayOfWeek().getValue() == 7) {
                return call.scalar("領藥日期不在可預約期間，請重新選擇。");
            }
            for (JsonObject f : list("refills")) {
                if (s(f, "refillNo").equals(s(rx, "refillNo")) && "N".equals(s(f, "cancel"))) {
                    return call.scalar("此處方箋已預約 " + s(f, "visitDate") + " 領藥，請勿重複預約。");
                }
            }
            JsonObject f = new JsonObject();
            f.addProperty("visitNo", nextNumber(list("refills"), "visitNo", 71000001));
            f.addProperty("zone", zone);
            f.addProperty("idNo", s(p, "idNo"));
            f.addProperty("refillNo", s(rx, "refillNo"));
            f.addProperty("drNo", s(rx, "drNo"));
            f.addProperty("visitDate", day.toString());
            f.addProperty("cancel", "N");
            StandInServer.seed("registration").getAsJsonArray("refills").add(f);
            return call.scalar("預約成功：" + s(p, "name") + " 於 " + day + " 在" + refillRoom(f) + "領取慢性處方箋藥品（"
                    + s(doctor(s(rx, "drNo")), "name") + " 醫師），預約序號 " + s(f, "visitNo") + "。");
        });
        // The patient's refill reservations in the zone that are not cancelled.
        StandInServer.soap("RegRefill.asmx", "SearchRefilling", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            JsonObject p = patientById(call.p("SearchRefill", "IdNo"), call.p("SearchRefill", "BirthDay"));
            for (JsonObject f : list("refills")) {
                if (p != null && s(f, "idNo").equals(s(p, "idNo")) && s(f, "zone").equals(call.p("SearchRefill", "Zone"))
                        && "N".equals(s(f, "cancel"))) {
                    JsonObject dr = doctor(s(f, "drNo"));
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    row.put("VisitNo", s(f, "visitNo"));
                    row.put("Drcode", s(dr, "drCode"));
                    row.put("DrName", s(dr, "name"));
                    row.put("RoomName", refillRoom(f));
                    row.put("VisitDate", s(f, "visitDate"));
                    row.put("Cancel", s(f, "cancel"));
                    rows.add(row);
                }
            }
            return call.dataSet(rows, "VisitNo", "Drcode", "DrName", "RoomName", "VisitDate", "Cancel");
        });
        StandInServer.soap("RegRefill.asmx", "CancelRefillingRegister", call -> {
            for (JsonObject f : list("refills")) {
                if (s(f, "visitNo").equals(call.p("VisitNo")) && s(f, "visitDate").equals(String.valueOf(date(call.p("VisitDate"))))
                        && "N".equals(s(f, "cancel"))) {
                    f.addProperty("cancel", "Y");
                    return call.scalar("已取消 " + s(f, "visitDate") + " 的慢性處方箋領藥預約。");
                }
            }
            return call.scalar("查無此預約，無法取消。");
        });
    }

    // ------------------------------------------------------------------ registrations

    /**
     * The live registrations (seed "registration"."registrations"), their relative seed dates
     * ("+N") turned into yyyy-MM-dd. Each row: visitNo, chartNo, zone, divNo, drNo, roomNo,
     * visitDate, section, seqNo (number), status ("0" waiting, "2" visiting, "5"/"C" done, "D"
     * cancelled), company.
     */
    static JsonArray registrations() {
        JsonArray regs = StandInServer.seed("registration").getAsJsonArray("registrations");
        for (JsonElement e : regs) {
            String d = s(e.getAsJsonObject(), "visitDate");
            if (d.startsWith("+")) {
                e.getAsJsonObject().addProperty("visitDate", LocalDate.now().plusDays(Long.parseLong(d.substring(1))).toString());
            }
        }
        return regs;
    }

    private static List<JsonObject> registrationList() {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : registrations()) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    // ------------------------------------------------------------------ sessions

    /** One session of the timetable on a date, with its places. */
    private static final class Session {
        LocalDate day;
        String zone, divNo, roomNo, section, drNo, newDrNo, mark;
        int capacity;
        boolean isPrivate;

        List<JsonObject> places() {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (JsonObject r : registrationList()) {
                if (s(r, "zone").equals(zone) && s(r, "roomNo").equals(roomNo) && s(r, "section").equals(section)
                        && s(r, "visitDate").equals(day.toString())) {
                    out.add(r);
                }
            }
            return out;
        }

        int taken() {
            int n = 0;
            for (JsonObject r : places()) {
                if (!"D".equals(s(r, "status"))) {
                    n++;
                }
            }
            return n;
        }

        int lastSeqNo() {
            int max = 0;
            for (JsonObject r : places()) {
                max = Math.max(max, r.get("seqNo").getAsInt());
            }
            return max;
        }

        JsonObject placeOf(String chartNo) {
            for (JsonObject r : places()) {
                if (s(r, "chartNo").equals(chartNo) && !"D".equals(s(r, "status"))) {
                    return r;
                }
            }
            return null;
        }

        /** Registration closes at the session's end. */
        boolean overRegTime() {
            JsonObject times = StandInServer.seed("registration").getAsJsonObject("sections").getAsJsonObject(section);
            return LocalDateTime.now().isAfter(day.atTime(LocalTime.parse(s(times, "end"))));
        }

        Map<String, Object> row() {
            JsonObject room = room(roomNo);
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("VisitDate", visitDate(day));
            row.put("VisitSction", section);
            row.put("DivNo", divNo);
            row.put("DivName", divName(divNo));
            row.put("DrNo", drNo);
            row.put("DrName", s(doctor(drNo), "name"));
            row.put("NewDrNo", newDrNo);
            row.put("NewDrName", s(doctor(newDrNo), "name"));
            row.put("PtCount", String.valueOf(taken()));
            row.put("NewVisitMark", mark);
            row.put("IsOverRegTime", String.valueOf(overRegTime()));
            row.put("RoomCode", s(room, "roomCode"));
            row.put("RoomNo", roomNo);
            row.put("RoomName", s(room, "roomName"));
            row.put("IsPrivate", String.valueOf(isPrivate));
            row.put("AbleCnt", String.valueOf(Math.max(0, capacity - taken())));
            row.put("WeekDayDesc", WEEKDAYS[day.getDayOfWeek().getValue() - 1]);
            row.put("VisitSctionDesc", s(StandInServer.seed("registration").getAsJsonObject("sections").getAsJsonObject(section), "name"));
            return row;
        }
    }

    /** The zone's timetable expanded to the dates from..to, by date, section and room. */
    private static List<Session> sessions(String zone, LocalDate from, LocalDate to) {
        List<Session> out = new ArrayList<Session>();
        if (from == null || to == null) {
            return out;
        }
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            for (String section : new String[] {"1", "2", "3"}) {
                for (JsonObject t : list("timetable")) {
                    if (!s(t, "zone").equals(zone) || !contains(t.getAsJsonArray("days"), String.valueOf(d.getDayOfWeek().getValue()))
                            || !contains(t.getAsJsonArray("sections"), section)) {
                        continue;
                    }
                    Session x = new Session();
                    x.day = d;
                    x.zone = zone;
                    x.divNo = s(t, "divNo");
                    x.roomNo = s(t, "roomNo");
                    x.section = section;
                    x.drNo = s(t, "drNo");
                    x.mark = t.has("mark") ? s(t, "mark") : "0";
                    x.newDrNo = "1".equals(x.mark) ? s(t, "substituteDrNo") : x.drNo;
                    x.capacity = t.get("capacity").getAsInt();
                    x.isPrivate = t.has("private") && t.get("private").getAsBoolean();
                    out.add(x);
                }
            }
        }
        return out;
    }

    private static boolean hasSessions(String zone, String divNo) {
        for (JsonObject t : list("timetable")) {
            if (s(t, "zone").equals(zone) && s(t, "divNo").equals(divNo)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ lookups

    static List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : StandInServer.seed("registration").getAsJsonArray(name)) {
            out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static String s(JsonObject o, String key) {
        return o == null ? "" : StandInServer.str(o.get(key));
    }

    private static boolean contains(JsonArray a, String v) {
        for (JsonElement e : a) {
            if (StandInServer.str(e).equals(v)) {
                return true;
            }
        }
        return false;
    }

    /** The date at the start of a request's date text (yyyy-MM-dd...), or null. */
    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A date as the .NET DataSet writes it (25 characters). */
    private static String visitDate(LocalDate d) {
        return d + "T00:00:00+08:00";
    }

    /** One more than the largest number in the rows' key (first when there are none). */
    private static String nextNumber(Iterable<JsonObject> rows, String key, long first) {
        long max = first - 1;
        for (JsonObject r : rows) {
            try {
                max = Math.max(max, Long.parseLong(s(r, key)));
            } catch (NumberFormatException e) {
                // not a number: not counted
            }
        }
        return String.valueOf(max + 1);
    }

    private static Map<String, Object> patientRow(JsonObject p) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("IdNo", s(p, "idNo"));
        row.put("ChartNo", s(p, "chartNo"));
        row.put("PtName", s(p, "name"));
        row.put("BirthDay", visitDate(LocalDate.parse(s(p, "birthday"))));
        row.put("Sex", s(p, "sex"));
        row.put("Password", s(p, "password"));
        return row;
    }

    static JsonObject patientByChart(String chartNo) {
        for (JsonObject p : list("patients")) {
            if (s(p, "chartNo").equals(chartNo)) {
                return p;
            }
        }
        return null;
    }

    /** The patient with this ID whose birthday has the digits of the given text. */
    static JsonObject patientById(String idNo, String birthday) {
        for (JsonObject p : list("patients")) {
            if (s(p, "idNo").equalsIgnoreCase(idNo) && s(p, "birthday").replace("-", "").equals(birthday.replaceAll("\\D", ""))) {
                return p;
            }
        }
        return null;
    }

    private static Map<String, Object> divisionRow(JsonObject d) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("DivNo", s(d, "divNo"));
        row.put("DivCode", s(d, "divCode"));
        row.put("DivName", s(d, "divName"));
        return row;
    }

    static String divName(String divNo) {
        for (JsonObject major : list("divisions")) {
            for (JsonElement sub : major.getAsJsonArray("subs")) {
                if (s(sub.getAsJsonObject(), "divNo").equals(divNo)) {
                    return s(sub.getAsJsonObject(), "divName");
                }
            }
        }
        return "";
    }

    private static String majorOf(String divNo) {
        for (JsonObject major : list("divisions")) {
            for (JsonElement sub : major.getAsJsonArray("subs")) {
                if (s(sub.getAsJsonObject(), "divNo").equals(divNo)) {
                    return s(major, "divNo");
                }
            }
        }
        return "";
    }

    static JsonObject doctor(String drNo) {
        for (JsonObject d : list("doctors")) {
            if (s(d, "drNo").equals(drNo)) {
                return d;
            }
        }
        return null;
    }

    static JsonObject room(String roomNo) {
        for (JsonObject r : list("rooms")) {
            if (s(r, "roomNo").equals(roomNo)) {
                return r;
            }
        }
        return null;
    }

    /** A refill is collected at the room where its doctor holds sessions in the zone. */
    private static String refillRoom(JsonObject refill) {
        for (JsonObject t : list("timetable")) {
            if (s(t, "zone").equals(s(refill, "zone")) && s(t, "drNo").equals(s(refill, "drNo"))) {
                return s(room(s(t, "roomNo")), "roomName");
            }
        }
        return "";
    }
}
