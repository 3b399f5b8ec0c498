/*
 * Stand-in for the hospital's news service (PIT.asmx GetWPNew) and the app store page that the
 * update check reads, which can't be had in a test; registered on StandInServer.
 */
package tw.org.fennefen.phonereg.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Core part: the news ticker (PIT.asmx GetWPNew) and the app store page the update check reads.
 * Seed key "core": news rows {Title, Date, URL, TaxonomyID}; store {package, version, updated,
 * size, installs}.
 */
final class CoreHandlers {
    private CoreHandlers() {
    }

    static void register() {
        // All news rows, newest first; a TaxonomyID parameter, when sent, keeps that taxonomy only.
        StandInServer.soap("GetWPNew", call -> {
            String taxonomy = call.p("TaxonomyID");
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonElement e : StandInServer.seed("core").getAsJsonArray("news")) {
                JsonObject row = e.getAsJsonObject();
                if (taxonomy.isEmpty() || taxonomy.equals(StandInServer.str(row.get("TaxonomyID")))) {
                    rows.add(row);
                }
            }
            rows.sort((a, b) -> StandInServer.str(b.get("Date")).compareTo(StandInServer.str(a.get("Date"))));
            return call.dataSet(rows, "Title", "Date", "URL", "TaxonomyID");
        });

        // The store's page of an app: its facts as label/value rows, each value in a nested
        // .htlgb pair (so the version, the fourth row, is the 8th ".hAyfc .htlgb" node).
        StandInServer.http("play.google.com", "/store/apps/details", call -> {
            JsonObject store = StandInServer.seed("core").getAsJsonObject("store");
            String id = call.q("id");
            if (!id.equals(StandInServer.str(store.get("package")))) {
                return HttpCall.status(404, "not found: " + id);
            }
            String[][] facts = {
                {"Aggiornata", StandInServer.str(store.get("updated"))},
                {"Dimensioni", StandInServer.str(store.get("size"))},
                {"Installazioni", StandInServer.str(store.get("installs"))},
                {"Versione corrente", StandInServer.str(store.get("version"))},
                {"Richiede Android", StandInServer.str(store.get("requires"))},
            };
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                    .append(SoapCall.esc(StandInServer.str(store.get("title")))).append("</title></head><body><h1>")
                    .append(SoapCall.esc(StandInServer.str(store.get("title")))).append("</h1><div class=\"IxB2fe\">");
            for (String[] f : facts) {
                page.append("<div class=\"hAyfc\"><div class=\"BgcNfc\">").append(SoapCall.esc(f[0]))
                        .append("</div><span class=\"htlgb\"><div class=\"IQ1z0d\"><span class=\"htlgb\">")
                        .append(SoapCall.esc(f[1])).append("</span></div></span></div>");
            }
            return HttpCall.html(page.append("</div></body></html>").toString());
        });
    }
}
