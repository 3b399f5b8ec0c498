/*
 * Stand-in for the push service (JSON over HTTP, at the address the pushnotice.url setting gives)
 * that the app calls and that can't be had in a test; registered on StandInServer.
 */
package tw.org.fennefen.phonereg.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Push part (M21): the push service's items and subscriptions (the pushnotice.url address +
 * "api/ManPushNotice"). Seed key "push": items {itemCode, name, isPush (the default choice)};
 * subscribers {idNumber, idType, birthday, eqptOS, eqptToken, items {itemCode: on/off}}.
 * Every request is signed: header IntegrityKey = lowercase hex MD5 of the salt + ("?" + the raw
 * query of a GET that has one | the raw body of a POST); a wrong key is refused with 401.
 */
final class PushHandlers {
    private static final String SALT = "SALT_PLACEHOLDER";

    private PushHandlers() {
    }

    static void register() {
        StandInServer.http("/PushService/api/ManPushNotice", call -> {
            boolean post = "POST".equals(call.method);
            String signed = post ? call.body : call.query.isEmpty() ? "" : "?" + call.query;
            if (!md5(SALT + signed).equals(call.header("IntegrityKey"))) {
                return HttpCall.status(401, "IntegrityKey does not match");
            }
            return post ? save(call.json()) : query(call.queryParams());
        });
    }

    /**
     * GET: without a person, every item with its default; with idNumber/idType/birthday, that
     * person's saved choices (an item saved before it existed takes its default). A person with no
     * saved settings has no entry in resultList; a birthday that does not match is refused.
     */
    private static HttpCall.Reply query(Map<String, String> q) {
        JsonObject push = StandInServer.seed("push");
        JsonArray resultList = new JsonArray();
        String idNumber = q.containsKey("idNumber") ? q.get("idNumber").trim().toUpperCase() : null;
        JsonObject person = idNumber == null ? null : find(push, idNumber, q.get("idType"));
        if (person != null && !StandInServer.str(person.get("birthday")).equals(q.get("birthday"))) {
            return reply(false, "證件號碼與出生日期不符");
        }
        if (idNumber == null || person != null) {
            JsonObject chosen = person == null ? new JsonObject() : person.getAsJsonObject("items");
            JsonArray itemList = new JsonArray();
            for (JsonElement e : push.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                String code = StandInServer.str(item.get("itemCode"));
                JsonObject row = new JsonObject();
                row.addProperty("itemCode", code);
                row.addProperty("name", StandInServer.str(item.get("name")));
                row.addProperty("isPush", StandInServer.str(chosen.has(code) ? chosen.get(code) : item.get("isPush")));
                itemList.add(row);
            }
            JsonObject entry = new JsonObject();
            entry.add("itemList", itemList);
            resultList.add(entry);
        }
        JsonObject out = reply(resultList.size() > 0 ? "查詢成功" : "查無此人的推播設定");
        out.add("resultList", resultList);
        return HttpCall.json(out);
    }

    /**
     * POST: stores the person's choices and device token (a new person is added). Refused: no ID
     * number, a birthday that does not match the person's, an item code the service does not have,
     * an on/off other than "true"/"false".
     */
    private static HttpCall.Reply save(JsonElement body) {
        JsonObject push = StandInServer.seed("push");
        if (!body.isJsonObject()) {
            return reply(false, "資料格式錯誤");
        }
        JsonObject in = body.getAsJsonObject();
        String idNumber = StandInServer.str(in.get("idNumber")).trim().toUpperCase();
        String idType = StandInServer.str(in.get("idType"));
        String birthday = StandInServer.str(in.get("birthday"));
        if (idNumber.isEmpty() || !birthday.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return reply(false, "請輸入證件號碼及出生日期");
        }
        JsonObject person = find(push, idNumber, idType);
        if (person != null && !StandInServer.str(person.get("birthday")).equals(birthday)) {
            return reply(false, "證件號碼與出生日期不符，無法儲存設定");
        }
        JsonObject items = new JsonObject();
        JsonElement list = in.get("itemList");
        for (JsonElement e : list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
            JsonObject item = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String code = StandInServer.str(item.get("itemCode"));
            String on = StandInServer.str(item.get("isPush"));
            if (!known(push, code)) {
                return reply(false, "推播項目代碼錯誤：" + (code.isEmpty() ? "(空白)" : code));
            }
            if (!on.equals("true") && !on.equals("false")) {
                return reply(false, "推播項目 " + code + " 的設定值錯誤");
            }
            items.addProperty(code, Boolean.parseBoolean(on));
        }
        if (person == null) {
            person = new JsonObject();
            person.addProperty("idNumber", idNumber);
            person.addProperty("idType", idType);
            person.addProperty("birthday", birthday);
            person.add("items", new JsonObject());
            push.getAsJsonArray("subscribers").add(person);
        }
        person.addProperty("eqptOS", StandInServer.str(in.get("eqptOS")));
        person.addProperty("eqptToken", StandInServer.str(in.get("eqptToken")));
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            person.getAsJsonObject("items").add(e.getKey(), e.getValue());
        }
        return HttpCall.json(reply("設定已儲存"));
    }

    private static JsonObject find(JsonObject push, String idNumber, String idType) {
        for (JsonElement e : push.getAsJsonArray("subscribers")) {
            JsonObject p = e.getAsJsonObject();
            if (StandInServer.str(p.get("idNumber")).equals(idNumber) && StandInServer.str(p.get("idType")).equals(idType)) {
                return p;
            }
        }
        return null;
    }

    private static boolean known(JsonObject push, String code) {
        for (JsonElement e : push.getAsJsonArray("items")) {
            if (StandInServer.str(e.getAsJsonObject().get("itemCode")).equals(code)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject reply(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("isSuccess", "Y");
        out.addProperty("message", message);
        return out;
    }

    private static HttpCall.Reply reply(boolean ok, String message) {
        JsonObject out = reply(message);
        out.addProperty("isSuccess", ok ? "Y" : "N");
        return HttpCall.json(out);
    }

    private static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
