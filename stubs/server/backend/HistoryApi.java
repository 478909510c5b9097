// Stand-in for the app's backend (the real server can't be had): the histories (recharges, SMS, bill
// payments, prepaid cards, balance cards) and the balance transfers made and received.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class HistoryApi {
    private HistoryApi() {
    }

    static void register(Backend b) {
        b.on("/history", 0, HistoryApi::history);
        b.on("/paymentHistory", 0, c -> payments(c, true));
        b.on("/balanceHistory", 0, c -> payments(c, false));
    }

    /**
     * KEY_CAT 1 SMS, 8 bill payments, 4 prepaid cards bought, 9 balance cards issued, none: recharges and
     * mobile banking (filtered by KEY_NUMBER, KEY_FROM, KEY_TO, KEY_SERVICE). KEY_LIMIT n asks rows [n-20, n).
     */
    static Object history(Call c) throws JSONException {
        int limit = c.s("KEY_LIMIT").isEmpty() ? 20 : c.integer("KEY_LIMIT", "limit");
        String cat = c.s("KEY_CAT");
        List<JSONObject> rows;
        String timeKey = "time";
        if (cat.isEmpty()) {
            rows = recharges(c);
        } else if (cat.equals("1")) {
            rows = c.where("sms", "user_id", c.uid());
        } else if (cat.equals("8")) {
            rows = c.where("bill_payments", "user_id", c.uid());
        } else if (cat.equals("4")) {
            rows = new ArrayList<>();
            for (JSONObject o : c.where("prepaid_cards", "user_id", c.uid())) if (o.optInt("status") == 1) rows.add(o);
            timeKey = "buy_time";
        } else if (cat.equals("9")) {
            rows = c.where("balance_cards", "user_id", c.uid());
            timeKey = "created";
        } else {
            throw Call.refuse("Unknown history.");
        }
        Call.newestFirst(rows, timeKey);
        List<JSONObject> page = Call.page(rows, limit);
        if (page.isEmpty()) return Call.ok().put("data", 0);
        JSONArray out = new JSONArray();
        for (JSONObject o : page) {
            out.put(cat.isEmpty() ? recharge(c, o) : cat.equals("1") ? sms(c, o) : cat.equals("8") ? bill(c, o)
                    : cat.equals("4") ? card(c, o) : balanceCard(c, o));
        }
        return Call.ok().put("data", 1).put("history", out);
    }

    private static List<JSONObject> recharges(Call c) throws JSONException {
        String number = c.s("KEY_NUMBER"), from = day(c.s("KEY_FROM")), to = day(c.s("KEY_TO")), service = c.s("KEY_SERVICE");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : c.where("requests", "user_id", c.uid())) {
            int cat = r.optInt("cat_id");
            if (cat != 2 && cat != 3 && cat != 6) continue;
            String when = r.optString("time");
            String d = when.length() >= 10 ? when.substring(0, 10) : when;
            if (!number.isEmpty() && !r.optString("number").contains(number)) continue;
            if ((!from.isEmpty() && d.compareTo(from) < 0) || (!to.isEmpty() && d.compareTo(to) > 0)) continue;
            if (!service.isEmpty() && !service.equals(r.optString("service_id")) && !service.equalsIgnoreCase(title(c, r))) continue;
            rows.add(r);
        }
        return rows;
    }

    /** yyyy-MM-dd from yyyy-MM-dd or dd/MM/yyyy (dd-MM-yyyy). */
    static String day(String text) {
        if (text.matches("\\d{2}[-/]\\d{2}[-/]\\d{4}")) return text.substring(6) + "-" + text.substring(3, 5) + "-" + text.substring(0, 2);
        return text;
    }

    static String title(Call c, JSONObject record) {
        JSONObject s = c.byId("services", record.optInt("service_id"));
        return s == null ? "" : s.optString("title");
    }

    private static String name(Call c, String table, int id) {
        JSONObject o = c.byId(table, id);
        return o == null ? "" : o.optString("name");
    }

    private static JSONObject recharge(Call c, JSONObject r) throws JSONException {
        return new JSONObject().put("number", r.optString("number")).put("amount", r.optString("amount"))
                .put("cost", Call.money(r.optDouble("cost"))).put("balance", Call.money(r.optDouble("balance")))
                .put("transaction_id", r.optString("trx_id")).put("status", r.optInt("status")).put("service_id", r.optInt("service_id"))
                .put("service_name", title(c, r)).put("time", r.optString("time")).put("service_type", r.optString("type_name"))
                .put("vendor_name", c.userLabel(r.optInt("user_id"))).put("sender_name", r.optString("sender_name"))
                .put("update_time", r.optString("update_time")).put("ip_address", r.optString("ip"))
                .put("request_time", r.optString("time")).put("reference_id", r.optString("id"))
                .put("category_id", r.optString("cat_id")).put("country_id", r.optString("country_id"))
                .put("country_name", name(c, "countries", r.optInt("country_id"))).put("operator_id", r.optString("operator_id"))
                .put("operator_name", name(c, "operators", r.optInt("operator_id")));
    }

    private static JSONObject sms(Call c, JSONObject o) throws JSONException {
        return new JSONObject().put("id", o.optString("id")).put("sender", c.userLabel(o.optInt("user_id")))
                .put("sender_name", o.optString("sender_name")).put("sender_id", o.optString("user_id"))
                .put("receiver", o.optString("receiver")).put("sms", o.optString("sms")).put("status", o.optInt("status"))
                .put("send_time", o.optString("send_time")).put("mycost", Call.money(o.optDouble("cost")))
                .put("bal", Call.money(o.optDouble("balance"))).put("time", o.optString("time")).put("ip", o.optString("ip"))
                .put("service", title(c, o));
    }

    private static JSONObject bill(Call c, JSONObject o) throws JSONException {
        return new JSONObject().put("id", o.optString("id")).put("sender", c.userLabel(o.optInt("user_id")))
                .put("sender_name", o.optString("sender_name")).put("receiver", o.optString("receiver"))
                .put("ac_title", o.optString("ac_title")).put("amount", o.optString("amount")).put("ac_area", o.optString("ac_area"))
                .put("opt_name", name(c, "bill_providers", o.optInt("provider_id"))).put("mycost", Call.money(o.optDouble("cost")))
                .put("bal", Call.money(o.optDouble("balance"))).put("ref_id", o.optString("ref_id"))
                .put("ref_number", o.optString("ref_number")).put("last_update", o.optString("update_time"))
                .put("time", o.optString("time")).put("ip", o.optString("ip")).put("service", title(c, o))
                .put("status", o.optInt("status"));
    }

    private static JSONObject card(Call c, JSONObject o) throws JSONException {
        JSONObject u = c.byId("users", o.optInt("user_id"));
        return new JSONObject().put("operator", name(c, "operators", o.optInt("operator_id"))).put("amount", o.optString("amount"))
                .put("cost", Call.money(o.optDouble("cost"))).put("balance", Call.money(o.optDouble("balance")))
                .put("refer_id", o.optString("serial")).put("update_time", o.optString("buy_time"))
                .put("buy_date", o.optString("buy_time")).put("ip", o.optString("ip")).put("pos_id", c.userLabel(o.optInt("user_id")))
                .put("sender", u == null ? "" : u.optString("fullname")).put("pin", o.optString("pin"))
                .put("ex_date", o.optString("expire_date")).put("use", o.optString("usage_desc")).put("image_name", title(c, o));
    }

    private static JSONObject balanceCard(Call c, JSONObject o) throws JSONException {
        boolean used = o.optInt("status") == 1;
        return new JSONObject().put("number", o.optString("number").replaceFirst("^0+", "")).put("amount", o.optString("amount"))
                .put("cost", Call.money(o.optDouble("cost"))).put("serial", o.optString("serial")).put("pin", o.optString("pin"))
                .put("create_date", o.optString("created")).put("use_time", used ? o.optString("use_time") : "")
                .put("status", used ? "Used" : "Not Used").put("pos_id", c.userLabel(o.optInt("user_id")))
                .put("used_by", used ? c.userLabel(o.optInt("used_by")) : "");
    }

    /** P_TYPE 0 all, 1 transfer, 2 return, 3 refund ("Canceled"); OFFSET n asks rows [n-20, n). */
    static Object payments(Call c, boolean made) throws JSONException {
        int offset = c.s("OFFSET").isEmpty() ? 20 : c.integer("OFFSET", "offset");
        String type = c.s("P_TYPE");
        String want = type.equals("1") ? "transfer" : type.equals("2") ? "return" : type.equals("3") ? "Canceled" : "";
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : c.where("payments", made ? "from_user_id" : "to_user_id", c.uid())) {
            if (want.isEmpty() || p.optString("type").equals(want)) rows.add(p);
        }
        Call.newestFirst(rows, "time");
        List<JSONObject> page = Call.page(rows, offset);
        if (page.isEmpty()) return Call.ok().put("data", 0);
        JSONArray out = new JSONArray();
        for (JSONObject p : page) {
            out.put(new JSONObject().put("bal_to_name", c.userLabel(p.optInt(made ? "to_user_id" : "from_user_id")))
                    .put("amount", Call.money(p.optDouble("amount"))).put("actual", Call.money(p.optDouble("balance")))
                    .put("paytime", p.optString("time")).put("note", p.optString("note")).put("type", p.optString("type")));
        }
        return Call.ok().put("data", 1).put("history", out);
    }
}
