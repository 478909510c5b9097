// Stand-in for the app's backend (the real server can't be had): period reports (spend per service,
// transfers, returns, balance), the sub-reseller report, the one-day profit/loss and the bank report.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ReportApi {
    private ReportApi() {
    }

    static void register(Backend b) {
        b.on("/thisMonth", 0, c -> summary(c, c.user, since(Calendar.DAY_OF_MONTH, 0)));
        b.on("/last30day", 0, c -> summary(c, c.user, since(Calendar.DAY_OF_YEAR, -30)));
        b.on("/last3Month", 0, c -> summary(c, c.user, since(Calendar.MONTH, -3)));
        b.on("/totalReport", 0, ReportApi::totalReport);
        b.on("/profitLoss", 0, ReportApi::profitLoss);
        b.on("/payReport", 0, ReportApi::payReport);
    }

    /** The start of a period as a time string; DAY_OF_MONTH 0 = the first day of this month. */
    static String since(int field, int amount) {
        Calendar cal = Calendar.getInstance();
        if (field == Calendar.DAY_OF_MONTH) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()) + " 00:00:00";
        }
        cal.add(field, amount);
        return new SimpleDateFormat(Call.TIME).format(cal.getTime());
    }

    /**
     * Amount and cost per service of what the user spent in [from, to): recharges, packages, mobile banking,
     * SMS (amount = parts), bill payments and prepaid cards; failed and cancelled requests don't count.
     */
    static Map<Integer, double[]> spend(Call c, int uid, String from, String to) {
        Map<Integer, double[]> sums = new TreeMap<>();
        String[][] sources = {{"requests", "time", "amount"}, {"sms", "time", "parts"}, {"bill_payments", "time", "amount"},
                {"prepaid_cards", "buy_time", "amount"}};
        for (String[] src : sources) {
            for (JSONObject o : c.where(src[0], "user_id", uid)) {
                String time = o.optString(src[1]);
                int status = o.optInt("status");
                boolean counts = src[0].equals("prepaid_cards") ? status == 1 : status != 2 && status != 3 && status != 5;
                if (!counts || time.compareTo(from) < 0 || (to != null && time.compareTo(to) >= 0)) continue;
                double[] sum = sums.get(o.optInt("service_id"));
                if (sum == null) sums.put(o.optInt("service_id"), sum = new double[2]);
                sum[0] += o.optDouble(src[2], 0);
                sum[1] += o.optDouble("cost", 0);
            }
        }
        return sums;
    }

    static Object summary(Call c, JSONObject who, String from) throws JSONException {
        int uid = who.getInt("id");
        JSONArray report = new JSONArray();
        for (Map.Entry<Integer, double[]> e : spend(c, uid, from, null).entrySet()) {
            report.put(new JSONObject().put("service_id", e.getKey()).put("amount", Math.round(e.getValue()[0]))
                    .put("cost", Math.round(e.getValue()[1])));
        }
        double transfer = 0, back = 0;
        for (JSONObject p : c.where("payments", "to_user_id", uid)) {
            if (p.optString("time").compareTo(from) < 0) continue;
            if (p.optString("type").equals("transfer")) transfer += p.optDouble("amount");
            if (p.optString("type").equals("return")) back += p.optDouble("amount");
        }
        return Call.ok().put("transfer", Math.round(transfer)).put("return", Math.round(back))
                .put("balance", Math.round(who.getDouble("balance"))).put("report", report);
    }

    /** All-time report of a sub-reseller (RS_USERNAME) of the signed-in user. */
    static Object totalReport(Call c) throws JSONException {
        String name = c.need("RS_USERNAME", "Reseller");
        JSONObject sub = c.find("users", "username", name);
        if (sub == null || sub.getInt("parent_id") != c.uid()) throw Call.refuse(name + " is not your reseller.");
        return summary(c, sub, "");
    }

    /** KEY_DATE (yyyy-MM-dd): per service title, the amount sold and what it cost that day. */
    static Object profitLoss(Call c) throws JSONException {
        String day = HistoryApi.day(c.need("KEY_DATE", "Date"));
        if (!day.matches("\\d{4}-\\d{2}-\\d{2}")) throw Call.refuse("Invalid date " + day + ".");
        JSONArray data = new JSONArray();
        for (Map.Entry<Integer, double[]> e : spend(c, c.uid(), day, day + " 99").entrySet()) {
            JSONObject s = c.byId("services", e.getKey());
            data.put(new JSONObject().put("service", s == null ? "Service " + e.getKey() : s.getString("title"))
                    .put("amount", Math.round(e.getValue()[0])).put("cost", Math.round(e.getValue()[1])));
        }
        return Call.ok().put("date", day).put("data", data);
    }

    /** The user's bank payment requests (KEY_USERNAME sent as a plain field). */
    static Object payReport(Call c) throws JSONException {
        List<JSONObject> rows = c.where("bank_payments", "user_id", c.uid());
        Call.newestFirst(rows, "created");
        JSONArray report = new JSONArray();
        for (JSONObject p : rows) {
            JSONObject account = c.byId("bank_accounts", p.optInt("account_id"));
            report.put(new JSONObject().put("amount", Call.money(p.optDouble("amount"))).put("charge", Call.money(p.optDouble("charge")))
                    .put("details", p.optString("details")).put("note", p.optString("note")).put("updated", p.optString("updated"))
                    .put("created", p.optString("created")).put("short_name", account == null ? "" : account.optString("short_name"))
                    .put("status", p.optInt("status")));
        }
        if (report.length() == 0) throw Call.refuse("No bank payment found.");
        return Call.ok().put("report", report);
    }
}
