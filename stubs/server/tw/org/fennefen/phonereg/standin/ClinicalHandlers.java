/*
 * Stand-in for the hospital's clinical services that the app calls and that can't be had in a test:
 * call status and progress (PIT.asmx, WS_MobileAPP.asmx), health information (wshealthnews.asmx), reports
 * (ExamReportService.asmx), news and the medicine search; registered on StandInServer.
 */
package tw.org.fennefen.phonereg.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Clinical part: call status, health information, reports, medicine search, news, rooms, measurements. The rooms, the
 * patients and the rooms' queues are the registration part's (its rooms, patients and registrations, see
 * {@link RegistrationHandlers}: status 0 registered, 1/3 checked in and waiting, 2 in the room, 5/C done, D cancelled).
 * Seed key "clinical":
 * <ul>
 * <li>agreeUse: the chart numbers of the patients who applied for reading their reports online;</li>
 * <li>labReports {ChartNo, DaysAgo, Text}, examReports {ChartNo, DaysAgo, TypeName, PlanDesc, ReportText,
 * ExamUserName}: reports dated DaysAgo days before today;</li>
 * <li>health {HealthID, HealthPreID ("0" = root), HealthName, HealthDir, HealthSort, Pages}: health topics and
 * their article pages (each page a placeholder picture);</li>
 * <li>education {Title, Date, URL}, news {Zone, NewsID, Title, NewsDate, Content, URL}, medicines {medicineID,
 * productName, scientificName, medicineName}.</li>
 * </ul>
 */
final class ClinicalHandlers {
    /** Page colours of the health article pictures, by page index. */
    private static final int[] PAGE_COLOURS = {0x4A90D9, 0x50B86C, 0xE8A33D, 0xB05CC8};
    private static final String MEDICINE_SEARCH = "/unit/branch/Pharmacy/pharm/identify-app.asp";
    private static final String MEDICINE_PAGE = "/unit/branch/Pharmacy/pharm/identify-detail.asp";

    private ClinicalHandlers() {
    }

    static void register() {
        // ---- call status: one mark per sequence number of the room's session (" " when nobody is registered);
        // the leading space stands for number 0, so the n-th mark after it is number n; a gap is a space
        StandInServer.soap("PIT.asmx", "GetViewStatusMark", call -> {
            List<JsonObject> visits = visits(call.p("VisitZone"), day(call.p("VisitDate")), call.p("VisitSection"),
                    call.p("RoomNo"));
            if (visits.isEmpty()) {
                return call.scalar(" ");
            }
            char[] marks = new char[seq(visits.get(visits.size() - 1)) + 1];
            java.util.Arrays.fill(marks, ' ');
            for (JsonObject v : visits) {
                marks[seq(v)] = "0".equals(str(v, "status")) ? '1' : str(v, "status").charAt(0);
            }
            return call.scalar(new String(marks));
        });

        // The number being seen in the room now (0 before the first patient is called).
        StandInServer.soap("WS_MobileAPP.asmx", "GetNowSeqNo", call -> {
            int now = 0;
            LocalDate last = day(call.p("VisitDate2"));
            for (LocalDate d = day(call.p("VisitDate1")); d != null && last != null && !d.isAfter(last);
                    d = d.plusDays(1)) {
                now = Math.max(now, nowSeq(visits("", d, call.p("VisitSction"), call.p("RoomNo"))));
            }
            return call.scalar(now);
        });

        StandInServer.soap("WS_MobileAPP.asmx", "GetOpdRoomSetByZone", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (JsonObject r : RegistrationHandlers.list("rooms")) {
                if (str(r, "zone").equalsIgnoreCase(call.p("Zone"))) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    row.put("No", str(r, "roomNo"));
                    row.put("Name", str(r, "roomName"));
                    rows.add(row);
                }
            }
            return call.dataSet(rows, "No", "Name");
        });

        // A patient's visits today in the zone: department, session, room, doctor, own number, the number being seen
        // and how many wait before the patient. Nothing for an unknown ID or a wrong birthday.
        StandInServer.soap("WS_MobileAPP.asmx", "GetPatientOpdProgress", call -> {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            JsonObject patient = RegistrationHandlers.patientById(call.p("IdNo"), call.p("BirthDay"));
            List<JsonObject> mine = new ArrayList<JsonObject>();
            for (JsonElement e : RegistrationHandlers.registrations()) {
                JsonObject r = e.getAsJsonObject();
                if (patient != null && str(r, "chartNo").equals(str(patient, "chartNo"))
                        && str(r, "zone").equalsIgnoreCase(call.p("Zone")) && !"D".equals(str(r, "status"))
                        && LocalDate.now().equals(day(str(r, "visitDate")))) {
                    mine.add(r);
                }
            }
            mine.sort((a, b) -> str(a, "section").compareTo(str(b, "section")));
            for (JsonObject r : mine) {
                List<JsonObject> visits = visits(str(r, "zone"), LocalDate.now(), str(r, "section"), str(r, "roomNo"));
                int waiting = 0;
                for (JsonObject o : visits) {
                    if (seq(o) < seq(r) && "013".contains(str(o, "status"))) {
                        waiting++;
                    }
                }
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                row.put("DivName", RegistrationHandlers.divName(str(r, "divNo")));
                row.put("NoonName", str(StandInServer.seed("registration").getAsJsonObject("sections")
                        .getAsJsonObject(str(r, "section")), "name"));
                row.put("RoomName", str(RegistrationHandlers.room(str(r, "roomNo")), "roomName"));
                row.put("DrName", str(RegistrationHandlers.doctor(str(r, "drNo")), "name"));
                row.put("SeqNo", seq(r));
                row.put("NowSeqNo", nowSeq(visits));
                row.put("WaitCount", waiting);
                row.put("Notice", str(StandInServer.seed("clinical").getAsJsonObject("opdNotices"), call.p("Zone").toUpperCase()));
                rows.add(row);
            }
            return call.dataSet(rows, "DivName", "NoonName", "RoomName", "DrName", "SeqNo", "NowSeqNo", "WaitCount", "Notice");
        });

        // ---- reports: 1 unknown ID or wrong birthday (sent as Password), 2 not applied for online reports, 3 agreed
        StandInServer.soap("PIT.asmx", "GetPatientAgreeUse", call -> {
            JsonObject patient = RegistrationHandlers.patientById(call.p("IdNo"), call.p("Password"));
            return call.scalar(patient == null ? 1 : agreed(str(patient, "chartNo")) ? 3 : 2);
        });
        StandInServer.soap("ExamReportService.asmx", "GetLabReportTextToAppService", call -> call.scalar(agreed(call.p("ChartNo"))
                ? labText(call) : "N"));
        StandInServer.soap("ExamReportService.asmx", "GetLabReportTextToWebService", call -> call.scalar(labText(call)));
        StandInServer.soap("ExamReportService.asmx", "GetExamReportListToAppService", call -> {
            if (!agreed(call.p("ChartNo"))) {
                Map<String, Object> no = new LinkedHashMap<String, Object>();
                no.put("ChartNo", "N");
                return call.dataSet(java.util.Collections.singletonList(no), EXAM_COLUMNS);
            }
            return call.dataSet(examRows(call), EXAM_COLUMNS);
        });
        StandInServer.soap("ExamReportService.asmx", "GetExamReportListToWebService", call -> call.dataSet(examRows(call), EXAM_COLUMNS));

        // ---- health information (wshealthnews.asmx) and medical information links (PIT.asmx GetWPEdu)
        StandInServer.soap("wshealthnews.asmx", "GetHealthRoot", call -> call.dataSet(health("HealthPreID", "0"),
                "HealthID", "HealthPreID", "HealthName", "HealthDir", "HealthSort"));
        StandInServer.soap("wshealthnews.asmx", "GetHealthList", call -> call.dataSet(health("HealthPreID", call.p("HealthID")),
                "HealthID", "HealthPreID", "HealthName", "HealthDir", "HealthSort"));
        StandInServer.soap("wshealthnews.asmx", "GetHealthPicList", call -> {
            List<String> pages = new ArrayList<String>();
            for (JsonObject h : health("HealthDir", call.p("HealthDir"))) {
                for (JsonElement p : h.getAsJsonArray("Pages")) {
                    pages.add(p.getAsString());
                }
            }
            return call.scalar(String.join(",", pages));
        });
        StandInServer.soap("wshealthnews.asmx", "GetHealthPic", call -> {
            for (JsonObject h : health("HealthDir", call.p("HealthDir"))) {
                JsonArray pages = h.getAsJsonArray("Pages");
                for (int i = 0; i < pages.size(); i++) {
                    if (pages.get(i).getAsString().equals(call.p("PicName"))) {
                        return call.scalar(picture(PAGE_COLOURS[i % PAGE_COLOURS.length]));
                    }
                }
            }
            return call.scalar("");
        });
        StandInServer.soap("PIT.asmx", "GetWPEdu", call -> {
            List<JsonObject> rows = list("education");
            rows.sort((a, b) -> str(b, "Date").compareTo(str(a, "Date")));
            return call.dataSet(rows, "Title", "Date", "URL");
        });

        // ---- the hospital's news, newest first; a NewsID keeps that item only
        StandInServer.soap("PIT.asmx", "GetNewsList", call -> {
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject n : list("news")) {
                if (str(n, "Zone").equalsIgnoreCase(call.p("Zone"))
                        && (call.p("NewsID").isEmpty() || call.p("NewsID").equals(str(n, "NewsID")))) {
                    rows.add(n);
                }
            }
            rows.sort((a, b) -> str(b, "NewsDate").compareTo(str(a, "NewsDate")));
            return call.dataSet(rows, "NewsID", "Title", "Content", "NewsDate", "URL");
        });

        // ---- medicine search (JSON): products whose names contain the keyword; each with its page
        StandInServer.http(MEDICINE_SEARCH, call -> {
            String key = call.q("keyword").trim().toLowerCase();
            JsonArray found = new JsonArray();
            for (JsonObject m : list("medicines")) {
                String names = (str(m, "productName") + "\n" + str(m, "scientificName") + "\n"
                        + str(m, "medicineName")).toLowerCase();
                if (!key.isEmpty() && names.contains(key)) {
                    JsonObject r = m.deepCopy();
                    r.addProperty("contentUrl", "http://" + call.host + MEDICINE_PAGE + "?id=" + str(m, "medicineID"));
                    found.add(r);
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("isSuccess", "Y");
            reply.addProperty("message", found.size() + " 筆");
            reply.add("resultList", found);
            return HttpCall.json(reply);
        });
        StandInServer.http(MEDICINE_PAGE, call -> {
            for (JsonObject m : list("medicines")) {
                if (str(m, "medicineID").equals(call.q("id"))) {
                    return HttpCall.html("<html><head><meta charset=\"utf-8\"></head><body><h1>"
                            + SoapCall.esc(str(m, "medicineName")) + "</h1><p>" + SoapCall.esc(str(m, "productName"))
                            + "</p><p>" + SoapCall.esc(str(m, "scientificName")) + "</p></body></html>");
                }
            }
            return HttpCall.status(404, "no medicine " + call.q("id"));
        });
    }

    private static final String[] EXAM_COLUMNS = {"ChartNo", "TypeName", "ReportTime", "ReportText", "ExamTime",
        "PlanDesc", "ExamUserName"};

    // ------------------------------------------------------------------ data

    private static List<JsonObject> list(String key) {
        return list(StandInServer.seed("clinical"), key);
    }

    private static List<JsonObject> list(JsonObject from, String key) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        JsonArray a = from.has(key) && from.get(key).isJsonArray() ? from.getAsJsonArray(key) : null;
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(a.get(i).getAsJsonObject());
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        return o == null ? "" : StandInServer.str(o.get(key));
    }

    private static int seq(JsonObject visit) {
        return Integer.parseInt(str(visit, "seqNo"));
    }

    /** The date of "yyyy-M-d..." (padded or not, any time after it), or null. */
    private static LocalDate day(String text) {
        String[] p = text.replaceFirst("[T ].*$", "").split("[-/]");
        try {
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The registrations of a room's session on a day (a zone "" matches any), by sequence number; the registration
     * part's, their relative seed dates resolved.
     */
    private static List<JsonObject> visits(String zone, LocalDate date, String section, String roomNo) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : RegistrationHandlers.registrations()) {
            JsonObject r = e.getAsJsonObject();
            if ((zone.isEmpty() || str(r, "zone").equalsIgnoreCase(zone)) && str(r, "section").equals(section)
                    && str(r, "roomNo").equals(roomNo) && date != null && date.equals(day(str(r, "visitDate")))) {
                out.add(r);
            }
        }
        out.sort((a, b) -> seq(a) - seq(b));
        return out;
    }

    /** The number in the room now: the one being seen, else the last one done, else 0. */
    private static int nowSeq(List<JsonObject> visits) {
        int seeing = 0;
        int done = 0;
        for (JsonObject v : visits) {
            String st = str(v, "status");
            if ("2".equals(st)) {
                seeing = seq(v);
            } else if ("5".equals(st) || "C".equals(st)) {
                done = seq(v);
            }
        }
        return seeing > 0 ? seeing : done;
    }

    private static boolean agreed(String chartNo) {
        for (JsonElement e : StandInServer.seed("clinical").getAsJsonArray("agreeUse")) {
            if (e.getAsString().equals(chartNo)) {
                return true;
            }
        }
        return false;
    }

    /** A report's day, DaysAgo days before today, when it lies in the call's StartTime..EndTime, else null. */
    private static LocalDate inRange(JsonObject report, SoapCall call) {
        LocalDate d = LocalDate.now().minusDays(Long.parseLong(str(report, "DaysAgo")));
        LocalDate from = day(call.p("StartTime"));
        LocalDate to = day(call.p("EndTime"));
        return from == null || to == null || d.isBefore(from) || d.isAfter(to) ? null : d;
    }

    /** The chart's lab reports in the range, newest first, each headed by its date ("\n" when none). */
    private static String labText(SoapCall call) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject r : list("labReports")) {
            if (str(r, "ChartNo").equals(call.p("ChartNo")) && inRange(r, call) != null) {
                found.add(r);
            }
        }
        found.sort((a, b) -> Integer.parseInt(str(a, "DaysAgo")) - Integer.parseInt(str(b, "DaysAgo")));
        StringBuilder sb = new StringBuilder();
        for (JsonObject r : found) {
            sb.append(inRange(r, call).toString().replace('-', '/')).append('\n').append(str(r, "Text")).append('\n');
        }
        return sb.length() == 0 ? "\n" : sb.toString();
    }

    /** The chart's exam reports in the range, newest first; times in UTC, as the service keeps them. */
    private static List<Map<String, Object>> examRows(SoapCall call) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (JsonObject r : list("examReports")) {
            LocalDate d = inRange(r, call);
            if (!str(r, "ChartNo").equals(call.p("ChartNo")) || d == null) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (String c : EXAM_COLUMNS) {
                row.put(c, str(r, c));
            }
            row.put("ExamTime", d + "T01:30:00");
            row.put("ReportTime", d.plusDays(1) + "T06:00:00");
            rows.add(row);
        }
        rows.sort((a, b) -> String.valueOf(b.get("ExamTime")).compareTo(String.valueOf(a.get("ExamTime"))));
        return rows;
    }

    /** The health nodes whose field has the value, by HealthSort. */
    private static List<JsonObject> health(String field, String value) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject h : list("health")) {
            if (str(h, field).equals(value)) {
                out.add(h);
            }
        }
        out.sort((a, b) -> str(a, "HealthSort").compareTo(str(b, "HealthSort")));
        return out;
    }

    /** A page picture: a small JPEG of one colour, base64. */
    private static String picture(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
