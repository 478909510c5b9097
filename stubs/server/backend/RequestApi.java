// Stand-in for the app's backend (the real server can't be had): operator and amount lists, recharge /
// package / mobile-banking requests, eCards, SMS, bill payment, prepaid cards and request actions.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

final class RequestApi {
    /** Request / payment status, shared by every history: 0 pending, 1 process, 2 failed, 3 cancel, 4 complete, 5 cancelled. */
    static final int PENDING = 0, PROCESS = 1, FAILED = 2, CANCEL = 3;
    static final int LOCAL = -2;

    private RequestApi() {
    }

    static void register(Backend b) {
        b.on("/ePin", Backend.OPEN | Backend.PLAIN, RequestApi::ePin);
        b.on("/checkEreq", Backend.OPEN | Backend.PLAIN, RequestApi::checkEreq);
        b.on("/intOptList", 0, RequestApi::intOptList);
        b.on("/intAmountList", 0, RequestApi::intAmountList);
        b.on("/pkgOptList", 0, RequestApi::pkgOptList);
        b.on("/pkgAmountList", 0, RequestApi::pkgAmountList);
        b.on("/offer_list", Backend.PLAIN | Backend.ARRAY, RequestApi::offerList);
        b.on("/request", 0, RequestApi::request);
        b.on("/req_action", Backend.PLAIN, RequestApi::reqAction);
        b.on("/billProviders", 0, RequestApi::billProviders);
        b.on("/billPayReq", 0, RequestApi::billPayReq);
        b.on("/sendmessege", 0, RequestApi::sendMessage);
        b.on("/getcardAmount", 0, RequestApi::cardAmounts);
        b.on("/buyCard", 0, RequestApi::buyCard);
    }

    // ---- shared rules ----

    /** An enabled service of one of the given categories, or a refusal. */
    static JSONObject service(Call c, String id, int... cats) throws JSONException {
        JSONObject s = c.byId("services", id);
        boolean catOk = false;
        for (int cat : cats) catOk |= s != null && s.getInt("cat_id") == cat;
        if (!catOk || s.optInt("enable", 1) != 1) throw Call.refuse("Service not available.");
        return s;
    }

    static void checkNumber(JSONObject service, String number) {
        if (!Call.isDigits(number)) throw Call.refuse("Invalid number " + number + ".");
        JSONObject len = service.optJSONObject("num_len");
        if (len == null || !len.has("max_len")) return;
        int min = len.optInt("min_len", 1), max = len.optInt("max_len");
        if (number.length() < min || number.length() > max) {
            throw Call.refuse(min == max ? "Number must be " + min + " digits." : "Number must be " + min + " to " + max + " digits.");
        }
    }

    static void checkAmount(JSONObject service, int type, int amount) {
        if (amount <= 0) throw Call.refuse("Invalid amount.");
        JSONObject set = service.optJSONObject("a_set");
        JSONObject range = set == null ? null : set.optJSONObject(String.valueOf(type));
        if (range == null && set != null) range = set.optJSONObject("-1");
        if (range == null) return;
        int min = range.optInt("min"), max = range.optInt("max");
        if (amount < min || amount > max) throw Call.refuse("Amount must be between " + min + " and " + max + ".");
    }

    /** The service's mode KEY_TYPE (-1 when the service has no modes); a type the service lacks is refused. */
    static JSONObject mode(Call c, JSONObject service, String typeText) throws JSONException {
        List<JSONObject> modes = c.where("service_modes", "service_id", service.getInt("id"));
        if (modes.isEmpty()) return new JSONObject().put("mode_id", -1).put("mode_name", "");
        for (JSONObject m : modes) if (m.optString("mode_id").equals(typeText)) return m;
        throw Call.refuse("Choose a valid type.");
    }

    /** The local operator whose longest prefix starts the number (the app matches prefixes the same way). */
    static JSONObject localOperator(Call c, String number) {
        JSONObject best = null;
        int bestLen = 0;
        for (JSONObject o : c.where("operators", "country_id", LOCAL)) {
            JSONArray prefixes = o.optJSONArray("prefixes");
            for (int i = 0; prefixes != null && i < prefixes.length(); i++) {
                String p = prefixes.optString(i);
                if (p.length() > bestLen && p.length() < number.length() && number.startsWith(p)) {
                    best = o;
                    bestLen = p.length();
                }
            }
        }
        return best;
    }

    /** Resolves the operator of a number for a service: by prefix at home, by KEY_OPERATOR abroad. */
    static JSONObject operatorFor(Call c, JSONObject service, String number, String given) throws JSONException {
        if (service.getInt("country_id") == LOCAL) {
            JSONObject op = localOperator(c, number);
            if (op == null) throw Call.refuse("Unknown operator for number " + number + ".");
            if (!given.isEmpty() && !given.equals("-1") && !given.equals("-2") && !given.equals(op.optString("id"))) {
                JSONObject want = c.byId("operators", given);
                throw Call.refuse(number + " is not a " + (want == null ? "valid" : want.getString("name")) + " number.");
            }
            return op;
        }
        JSONObject op = c.byId("operators", given);
        if (op == null || op.getInt("country_id") != service.getInt("country_id")) throw Call.refuse("Choose an operator.");
        return op;
    }

    /** The user's rate for a service: an exact operator beats "-1", then an exact type beats "-1". */
    static JSONObject rate(Call c, JSONObject service, int type, int operatorId) throws JSONException {
        JSONObject best = null;
        int bestScore = -1;
        for (JSONObject r : c.where("rates", "user_id", c.uid())) {
            if (r.getInt("service_id") != service.getInt("id") || r.optInt("enable", 1) != 1) continue;
            int t = r.getInt("type"), op = r.getInt("operator_id");
            if ((t != -1 && t != type) || (op != -1 && op != operatorId)) continue;
            int score = (op != -1 ? 2 : 0) + (t != -1 ? 1 : 0);
            if (score > bestScore) {
                best = r;
                bestScore = score;
            }
        }
        if (best == null) throw Call.refuse("Rate not available for " + service.getString("title") + ".");
        return best;
    }

    /** cost = amount*rate - commission% + charge% (of amount*rate), as the app's confirm dialogs compute it. */
    static double cost(JSONObject rate, double amount) throws JSONException {
        double total = amount * rate.getDouble("rate");
        return Call.round2(total - total * rate.getDouble("commission") / 100 + total * rate.getDouble("charge") / 100);
    }

    /** The special offer or package of this operator with this amount, if any. */
    static JSONObject packageFor(Call c, int operatorId, int amount) {
        for (String kind : new String[]{"offers", "packages"}) {
            for (JSONObject p : c.where(kind, "operator_id", operatorId)) if (p.optInt("amount") == amount) return p;
        }
        return null;
    }

    static void checkIdentity(Call c, JSONObject service, int amount) {
        if (amount <= 4999) return;
        if (service.optInt("req_id") == 1 && c.s("KEY_NID").isEmpty()) throw Call.refuse("NID is required above 4999.");
        if (service.optInt("req_idname") == 1 && c.s("KEY_SENDER").isEmpty()) throw Call.refuse("Sender name is required above 4999.");
    }

    /** Takes the cost from the user's balance, or refuses when it is too low. */
    static double debit(Call c, double cost) throws JSONException {
        double balance = c.balance();
        if (cost > balance) throw Call.refuse("Insufficient balance. Balance " + Call.money(balance) + ", cost " + Call.money(cost) + ".");
        c.setBalance(c.user, balance - cost);
        return c.balance();
    }

    static String trx(String prefix, int id) {
        return prefix + String.format("%08d", id);
    }

    // ---- operator and amount lists ----

    static Object intOptList(Call c) throws JSONException {
        int country = c.integer("KEY_COUNTRY", "country");
        JSONArray ops = new JSONArray();
        for (JSONObject o : c.where("operators", "country_id", country)) {
            if (o.optInt("enable", 1) != 1) continue;
            ops.put(new JSONObject().put("oid", o.optString("id")).put("name", o.getString("name")).put("pid", String.valueOf(country)));
        }
        if (ops.length() == 0) throw Call.refuse("No Operator");
        return Call.ok().put("oparator", ops);
    }

    static Object intAmountList(Call c) throws JSONException {
        JSONObject op = c.byId("operators", c.s("KEY_OPARATOR"));
        if (op == null) throw Call.refuse("No Operator");
        int opId = op.getInt("id");
        JSONArray special = new JSONArray(), data = new JSONArray(), voice = new JSONArray();
        for (JSONObject p : c.where("offers", "operator_id", opId)) special.put(amountRow(p));
        for (JSONObject p : c.where("packages", "operator_id", opId)) data.put(amountRow(p));
        for (JSONObject a : c.where("amount_lists", "country_id", op.getInt("country_id"))) {
            int forOp = a.optInt("operator_id", -1);
            if (forOp == -1 || forOp == opId) voice.put(new JSONObject().put("id", a.optString("id")).put("amount", a.optString("amount")));
        }
        return Call.ok().put("opt_amounts", new JSONObject().put("Special", special).put("Data", data).put("Voice", voice));
    }

    private static JSONObject amountRow(JSONObject p) throws JSONException {
        return new JSONObject().put("id", p.optString("id")).put("amount", p.optString("amount"))
                .put("p_desc", p.optString("description")).put("p_disc", p.optString("discount", "0"));
    }

    static Object pkgOptList(Call c) throws JSONException {
        JSONArray ops = new JSONArray();
        for (JSONObject o : c.where("operators", "country_id", LOCAL)) {
            if (o.optInt("enable", 1) == 1 && !c.where("packages", "operator_id", o.getInt("id")).isEmpty()) {
                ops.put(new JSONObject().put("id", o.optString("id")).put("name", o.getString("name")));
            }
        }
        if (ops.length() == 0) throw Call.refuse("No Operator");
        return Call.ok().put("oparator", ops);
    }

    static Object pkgAmountList(Call c) throws JSONException {
        JSONObject op = c.byId("operators", c.s("KEY_OPARATOR"));
        if (op == null) throw Call.refuse("No Amount");
        JSONArray amounts = new JSONArray();
        for (JSONObject p : c.where("packages", "operator_id", op.getInt("id"))) {
            amounts.put(new JSONObject().put("id", p.optString("id")).put("amount", p.optString("amount"))
                    .put("description", p.optString("description")));
        }
        if (amounts.length() == 0) throw Call.refuse("No Amount");
        return Call.ok().put("amount", amounts);
    }

    static Object offerList(Call c) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : c.list("offers")) {
            JSONObject op = c.byId("operators", p.getInt("operator_id"));
            if (op == null || op.optInt("enable", 1) != 1) continue;
            JSONObject country = c.byId("countries", op.getInt("country_id"));
            out.put(new JSONObject().put("country", country == null ? "" : country.getString("name"))
                    .put("operator", op.getString("name")).put("p_desc", p.optString("description"))
                    .put("amount", p.optString("amount")).put("p_disc", p.optString("discount", "0")));
        }
        return out;
    }

    // ---- flexiload, package, mobile banking ----

    static Object request(Call c) throws JSONException {
        JSONObject s = service(c, c.s("KEY_SERVICE"), 2, 3, 6);
        String number = c.need("KEY_NUMBER", "Number");
        checkNumber(s, number);
        JSONObject mode = mode(c, s, c.s("KEY_TYPE"));
        int type = mode.getInt("mode_id");
        int amount = c.integer("KEY_AMOUNT", "amount");
        checkAmount(s, type, amount);
        c.checkPin("KEY_PIN", s.optInt("require_pin") == 1);
        checkIdentity(c, s, amount);
        JSONObject op = operatorFor(c, s, number, c.s("KEY_OPERATOR"));
        double cost = cost(rate(c, s, type, op.getInt("id")), amount);
        int cat = s.getInt("cat_id");
        JSONObject pack = cat == 6 ? null : packageFor(c, op.getInt("id"), amount);
        if (cat == 3 && pack == null) throw Call.refuse("No " + op.getString("name") + " package of " + amount + ".");
        // the flexiload screen's offer and package tiles price p_disc off; the package screen's list has no discount
        if (pack != null && cat == 2) cost = Call.round2(cost * (1 - pack.optDouble("discount", 0) / 100));
        double balance = debit(c, cost);
        JSONObject r = c.add("requests", new JSONObject().put("user_id", c.uid()).put("service_id", s.getInt("id")).put("cat_id", cat)
                .put("number", number).put("amount", amount).put("cost", cost).put("balance", balance).put("type", type)
                .put("type_name", mode.optString("mode_name")).put("country_id", s.getInt("country_id")).put("operator_id", op.getInt("id"))
                .put("package_id", pack == null ? 0 : pack.getInt("id")).put("description", pack == null ? "" : pack.optString("description"))
                .put("status", PENDING).put("sender_name", c.s("KEY_SENDER")).put("nid", c.s("KEY_NID")).put("ip", c.ip)
                .put("time", Call.now()).put("update_time", Call.now()).put("via", "app"));
        r.put("trx_id", trx("DX", r.getInt("id")));
        return Call.ok(s.getString("title") + " request of " + amount + " to " + number + " received. Cost "
                + Call.money(cost) + ", balance " + Call.money(balance) + ".");
    }

    /** Resend a failed request (charged again) or cancel a pending/failed one (a pending one is refunded). */
    static Object reqAction(Call c) throws JSONException {
        JSONObject r = c.byId("requests", c.s("KEY_REQID"));
        if (r == null || r.getInt("user_id") != c.uid()) throw Call.refuse("Request not found.");
        int status = r.getInt("status");
        String action = c.s("KEY_ACTION");
        if (status > FAILED) throw Call.refuse("This request is already closed.");
        if (action.equals("cancel")) {
            if (status == PROCESS) throw Call.refuse("This request is in process and can't be cancelled.");
            double refund = status == PENDING ? r.getDouble("cost") : 0;
            c.setBalance(c.user, c.balance() + refund);
            r.put("status", CANCEL).put("update_time", Call.now());
            return Call.ok("Request cancelled." + (refund > 0 ? " " + Call.money(refund) + " refunded." : ""));
        }
        if (action.equals("resend")) {
            if (status != FAILED) throw Call.refuse("This request is still in process.");
            double balance = debit(c, r.getDouble("cost"));
            r.put("status", PENDING).put("balance", balance).put("update_time", Call.now());
            return Call.ok("Request sent again.");
        }
        throw Call.refuse("Unknown action.");
    }

    // ---- eCard ----

    /** With no fields: the eCard services. With KEY_SID, KEY_EPIN, KEY_NUMBER: redeem an eCard PIN into a recharge. */
    static Object ePin(Call c) throws JSONException {
        if (c.s("KEY_SID").isEmpty() && c.s("KEY_EPIN").isEmpty()) {
            JSONArray list = new JSONArray();
            for (JSONObject e : c.list("ecard_services")) {
                if (e.optInt("enable", 1) == 1) list.put(new JSONObject().put("title", e.getString("title")).put("type", e.optString("id")));
            }
            if (list.length() == 0) throw Call.refuse("No eCard service.");
            return Call.ok().put("error", list);
        }
        JSONObject es = c.byId("ecard_services", c.s("KEY_SID"));
        if (es == null || es.optInt("enable", 1) != 1) throw Call.refuse("eCard service not available.");
        String pin = c.need("KEY_EPIN", "eCard PIN");
        String number = c.need("KEY_NUMBER", "Number");
        JSONObject card = c.find("ecards", "pin", pin);
        if (card == null) throw Call.refuse("Invalid eCard PIN.");
        if (card.getInt("status") != 0) throw Call.refuse("This eCard PIN is already used.");
        if (card.getInt("ecard_service_id") != es.getInt("id")) throw Call.refuse("This PIN is not a " + es.getString("title") + " PIN.");
        JSONObject s = c.byId("services", es.getInt("service_id"));
        checkNumber(s, number);
        JSONObject op = localOperator(c, number);
        if (op == null || (es.optInt("operator_id", -1) != -1 && op.getInt("id") != es.getInt("operator_id"))) {
            JSONObject want = c.byId("operators", es.optInt("operator_id", -1));
            throw Call.refuse(number + " is not a " + (want == null ? "valid" : want.getString("name")) + " number.");
        }
        JSONObject owner = c.byId("users", card.getInt("user_id"));
        JSONObject r = c.add("requests", new JSONObject().put("user_id", card.getInt("user_id")).put("service_id", s.getInt("id"))
                .put("cat_id", s.getInt("cat_id")).put("number", number).put("amount", card.getInt("amount")).put("cost", 0)
                .put("balance", owner == null ? 0 : owner.getDouble("balance")).put("type", 1).put("type_name", "Prepaid")
                .put("country_id", s.getInt("country_id")).put("operator_id", op.getInt("id")).put("package_id", 0)
                .put("description", es.getString("title")).put("status", PENDING).put("sender_name", "").put("nid", "")
                .put("ip", c.ip).put("time", Call.now()).put("update_time", Call.now()).put("via", "ecard").put("ecard_id", card.getInt("id")));
        r.put("trx_id", trx("EC", r.getInt("id")));
        card.put("status", 1).put("request_id", r.getInt("id")).put("number", number).put("used_time", Call.now());
        return Call.ok(es.getString("title") + " accepted: " + card.getInt("amount") + " will be sent to " + number + ".");
    }

    /** Status of the recharge an eCard PIN (or, without a PIN, the newest eCard recharge of a number) made. */
    static Object checkEreq(Call c) throws JSONException {
        String pin = c.s("KEY_PIN"), number = c.s("KEY_NUMBER");
        if (pin.isEmpty() && number.isEmpty()) throw Call.refuse("Enter the eCard PIN or the number.");
        JSONObject r = null;
        if (!pin.isEmpty()) {
            JSONObject card = c.find("ecards", "pin", pin);
            if (card != null) r = c.byId("requests", card.optInt("request_id"));
            if (r != null && !number.isEmpty() && !number.equals(r.optString("number"))) r = null;
        } else {
            List<JSONObject> all = c.list("requests");
            Call.newestFirst(all, "time");
            for (JSONObject o : all) {
                if (r == null && o.optString("via").equals("ecard") && o.optString("number").equals(number)) r = o;
            }
        }
        if (r == null) throw Call.refuse("No request found.");
        return Call.ok().put("receiver", r.optString("number")).put("trxid", r.optString("trx_id"))
                .put("amount", r.optString("amount")).put("error", String.valueOf(r.getInt("status"))).put("req_time", r.optString("time"));
    }

    // ---- bill pay ----

    static Object billProviders(Call c) throws JSONException {
        JSONObject s = service(c, c.s("KEY_SERVICE"), 8);
        JSONArray list = new JSONArray();
        for (JSONObject p : c.where("bill_providers", "service_id", s.getInt("id"))) {
            list.put(new JSONObject().put("comCode", p.getString("com_code")).put("operator", p.getString("name"))
                    .put("req_fields", String.valueOf(p.opt("req_fields"))));
        }
        if (list.length() == 0) throw Call.refuse("No biller for " + s.getString("title") + ".");
        return Call.ok().put("billPay", list);
    }

    static Object billPayReq(Call c) throws JSONException {
        JSONObject s = service(c, c.s("KEY_SERVICE"), 8);
        JSONObject p = null;
        for (JSONObject o : c.where("bill_providers", "service_id", s.getInt("id"))) if (o.optString("com_code").equals(c.s("KEY_PROVIDER"))) p = o;
        if (p == null) throw Call.refuse("Unknown biller.");
        String account = c.need("KEY_RECEIVER", "Account number");
        int min = p.optInt("acc_min_len", 1), max = p.optInt("acc_max_len", 30);
        if (!Call.isDigits(account) || account.length() < min || account.length() > max) {
            throw Call.refuse("Account number must be " + min + " to " + max + " digits.");
        }
        int amount = c.integer("KEY_AMOUNT", "amount");
        if (amount < p.optInt("min_amount", 1) || amount > p.optInt("max_amount", Integer.MAX_VALUE)) {
            throw Call.refuse("Amount must be between " + p.optInt("min_amount", 1) + " and " + p.optInt("max_amount") + ".");
        }
        JSONObject fields = p.optJSONObject("req_fields");
        String title = c.s("KEY_AC_TITLE"), area = c.s("KEY_AC_AREA");
        if (fields != null && fields.optInt("ac_name") > 0) title = c.need("KEY_AC_TITLE", "Account name");
        if (fields != null && fields.optInt("area_name") > 0) area = c.need("KEY_AC_AREA", "Area");
        String mobile = c.s("KEY_MOBILE");
        if (!mobile.isEmpty() && !mobile.equalsIgnoreCase("N/A") && (!Call.isDigits(mobile) || mobile.length() < 9)) {
            throw Call.refuse("Invalid customer mobile number.");
        }
        c.checkPin("KEY_PIN", s.optInt("require_pin") == 1);
        checkIdentity(c, s, amount);
        double cost = cost(rate(c, s, -1, -1), amount);
        double balance = debit(c, cost);
        String sender = c.s("KEY_SENDER");
        JSONObject bill = c.add("bill_payments", new JSONObject().put("user_id", c.uid()).put("service_id", s.getInt("id"))
                .put("provider_id", p.getInt("id")).put("receiver", account).put("ac_title", title).put("ac_area", area)
                .put("amount", amount).put("cost", cost).put("balance", balance).put("mobile", mobile).put("note", c.s("KEY_NOTE"))
                .put("sender_name", sender.isEmpty() ? mobile : sender).put("nid", c.s("KEY_NID")).put("status", PENDING)
                .put("ref_number", "").put("time", Call.now()).put("update_time", Call.now()).put("ip", c.ip));
        bill.put("ref_id", trx("BP", bill.getInt("id")));
        return Call.ok(p.getString("name") + " bill of " + amount + " for account " + account + " received. Cost "
                + Call.money(cost) + ", balance " + Call.money(balance) + ".");
    }

    // ---- SMS ----

    static Object sendMessage(Call c) throws JSONException {
        JSONObject s = service(c, c.s("KEY_SERVICE"), 1);
        String sender = c.need("KEY_SENDER", "Sender name");
        String number = c.need("KEY_NUMBER", "Number");
        checkNumber(s, number);
        String text = c.need("KEY_SMS", "Message");
        int max = c.settings().optInt("sms_max_len", 320);
        if (text.length() > max) throw Call.refuse("Message is too long (" + max + " characters at most).");
        int parts = (text.length() + 159) / 160;
        JSONObject op = s.getInt("country_id") == LOCAL ? localOperator(c, number) : null;
        if (s.getInt("country_id") == LOCAL && op == null) throw Call.refuse("Unknown operator for number " + number + ".");
        double cost = cost(rate(c, s, -1, op == null ? -1 : op.getInt("id")), parts);
        double balance = debit(c, cost);
        c.add("sms", new JSONObject().put("user_id", c.uid()).put("service_id", s.getInt("id")).put("sender_name", sender)
                .put("receiver", number).put("sms", text).put("parts", parts).put("cost", cost).put("balance", balance)
                .put("status", PENDING).put("time", Call.now()).put("send_time", "").put("ip", c.ip));
        return Call.ok("SMS to " + number + " received (" + parts + " part" + (parts > 1 ? "s" : "") + "). Cost "
                + Call.money(cost) + ", balance " + Call.money(balance) + ".");
    }

    // ---- prepaid cards ----

    /** KEY_OPERATOR names an operator, or a prepaid-card service (the dashboard passes the service id). */
    static JSONObject cardOperator(Call c, String given) throws JSONException {
        JSONObject s = c.byId("services", given);
        if (s != null && s.getInt("cat_id") == 4) given = s.optString("operator_id");
        JSONObject op = c.byId("operators", given);
        if (op == null) throw Call.refuse("Unknown operator.");
        return op;
    }

    static Object cardAmounts(Call c) throws JSONException {
        JSONObject op = cardOperator(c, c.s("KEY_OPERATOR"));
        JSONArray list = new JSONArray();
        for (JSONObject a : c.where("card_amounts", "operator_id", op.getInt("id"))) {
            list.put(new JSONObject().put("id", a.optString("id")).put("amount", a.optString("amount")));
        }
        if (list.length() == 0) throw Call.refuse("No " + op.getString("name") + " card available.");
        return Call.ok().put("amount", list);
    }

    static Object buyCard(Call c) throws JSONException {
        JSONObject s = service(c, c.s("KEY_SERVICE"), 4);
        String given = c.s("KEY_OPERATOR");
        JSONObject op = cardOperator(c, given.isEmpty() ? s.optString("operator_id") : given);
        JSONObject amountRow = c.byId("card_amounts", c.s("KEY_AMOUNT"));
        if (amountRow == null || amountRow.getInt("operator_id") != op.getInt("id")) throw Call.refuse("Choose a card amount.");
        JSONObject mode = mode(c, s, c.s("KEY_TYPE"));
        c.checkPin("KEY_PIN", s.optInt("require_pin") == 1);
        int amount = amountRow.getInt("amount");
        JSONObject card = null;
        for (JSONObject o : c.where("prepaid_cards", "amount_id", amountRow.getInt("id"))) {
            if (o.getInt("status") == 0 && (card == null || o.optString("expire_date").compareTo(card.optString("expire_date")) < 0)) card = o;
        }
        if (card == null) throw Call.refuse("Out of stock: no " + op.getString("name") + " card of " + amount + " left.");
        double cost = cost(rate(c, s, mode.getInt("mode_id"), op.getInt("id")), amount);
        double balance = debit(c, cost);
        card.put("status", 1).put("user_id", c.uid()).put("service_id", s.getInt("id")).put("cost", cost).put("balance", balance)
                .put("buy_time", Call.now()).put("ip", c.ip).put("type", mode.getInt("mode_id"));
        JSONObject out = new JSONObject().put("operator", op.getString("name")).put("amount", String.valueOf(amount))
                .put("serial", card.getString("serial")).put("pin", card.getString("pin")).put("buy_date", card.getString("buy_time"))
                .put("expire_date", card.optString("expire_date")).put("usage_desc", card.optString("usage_desc"));
        return Call.ok("Buy card successfully").put("card", out);
    }
}
