// Stand-in for the app's backend (the real server can't be had): sign-in, registration, profile,
// password/PIN, options, access logs, rate sync and the distributor finder.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

final class AccountApi {
    private AccountApi() {
    }

    static void register(Backend b) {
        b.on("/login", Backend.OPEN, AccountApi::login);
        b.on("/register", Backend.OPEN | Backend.PLAIN, AccountApi::signUp);
        b.on("/getDisCityList", Backend.OPEN | Backend.PLAIN, AccountApi::cities);
        b.on("/getDisDetails", Backend.OPEN | Backend.PLAIN, AccountApi::distributors);
        b.on("/profile", 0, AccountApi::profile);
        b.on("/profileUpdate", 0, AccountApi::profileUpdate);
        b.on("/passChange", 0, AccountApi::passChange);
        b.on("/pinChange", 0, AccountApi::pinChange);
        b.on("/options", 0, AccountApi::options);
        b.on("/accessLogs", 0, AccountApi::accessLogs);
        b.on("/rateSync", 0, AccountApi::rateSync);
    }

    static Object login(Call c) throws JSONException {
        String name = c.need("KEY_USERNAME", "User name");
        JSONObject u = null;
        for (JSONObject o : c.list("users")) if (o.optString("username").equalsIgnoreCase(name)) u = o;
        String device = c.s("KEY_DEVICE");
        if (u == null || !u.getString("password").equals(c.s("KEY_PASSWORD"))) {
            if (u != null) c.log(u, "Login Failed", "Wrong password from device " + device);
            throw Call.refuse("Wrong user name or password.");
        }
        if (!u.getString("pin").equals(c.s("KEY_USERPIN"))) {
            c.log(u, "Login Failed", "Wrong PIN from device " + device);
            throw Call.refuse("Wrong PIN.");
        }
        if (u.optInt("status", 1) != 1) throw Call.refuse("Your account is inactive. Please contact your distributor.");
        int uid = u.getInt("id");
        String key = Call.hex(16);
        c.add("sessions", new JSONObject().put("key", key).put("user_id", uid).put("device", device).put("ip", c.ip)
                .put("lati", c.s("KEY_LATI")).put("logi", c.s("KEY_LOGI")).put("created", Call.now())
                .put("last_seen", Call.now()).put("expires", Call.later(c.settings().optInt("session_minutes", 120))));
        c.log(u, "Login", "Logged in from device " + device);

        JSONObject login = new JSONObject().put("balance", Call.money(u.getDouble("balance")))
                .put("username", u.getString("username")).put("fullname", u.optString("fullname"))
                .put("email", u.optString("email")).put("mobile", u.optString("mobile")).put("key", key)
                .put("id", uid).put("type", u.getInt("type")).put("user_parent", u.getInt("parent_id"))
                .put("lock", u.optInt("lock"));
        JSONArray services = new JSONArray();
        for (JSONObject s : c.list("services")) {
            services.put(new JSONObject().put("title", s.getString("title")).put("type", String.valueOf(s.getInt("id")))
                    .put("enable", s.optString("enable", "1")).put("require_pin", s.optString("require_pin", "0"))
                    .put("req_id", s.optString("req_id", "0")).put("req_idname", s.optString("req_idname", "0"))
                    .put("country_id", s.optString("country_id")).put("cat_id", s.optString("cat_id"))
                    .put("a_set", String.valueOf(s.opt("a_set"))).put("opt_type", s.optString("opt_type", "0"))
                    .put("num_len", String.valueOf(s.opt("num_len"))));
        }
        JSONArray modes = new JSONArray();
        for (JSONObject m : c.list("service_modes")) {
            modes.put(new JSONObject().put("mode_id", m.optString("mode_id")).put("mode_name", m.optString("mode_name"))
                    .put("srv_id", m.optString("service_id")));
        }
        JSONArray notices = new JSONArray();
        for (JSONObject n : c.list("notices")) {
            int to = n.optInt("user_id");
            if (to == 0 || to == uid) notices.put(n);
        }
        return Call.ok().put("login", login).put("services", services).put("service_modes", modes)
                .put("rates", rateRows(c, uid)).put("notice", notices);
    }

    /**
     * The user's rates as the app's rates table wants them: a local (country -2) rate gives one row per number
     * prefix of its operators (the app finds the rate from the number's prefix) plus a "-1" prefix row (used
     * for offers); any other rate gives one "-1" prefix row.
     */
    static JSONArray rateRows(Call c, int uid) throws JSONException {
        JSONArray rows = new JSONArray();
        List<JSONObject> mine = c.where("rates", "user_id", uid);
        for (JSONObject r : mine) {
            if (r.optInt("enable", 1) != 1) continue;
            JSONObject s = c.byId("services", r.getInt("service_id"));
            if (s == null) continue;
            int type = r.getInt("type"), country = r.getInt("country_id"), op = r.getInt("operator_id");
            JSONObject opRec = c.byId("operators", op);
            String typeName = "All";
            for (JSONObject m : c.where("service_modes", "service_id", s.getInt("id"))) {
                if (m.optInt("mode_id") == type) typeName = m.optString("mode_name");
            }
            JSONObject base = new JSONObject().put("service_id", String.valueOf(s.getInt("id"))).put("type", String.valueOf(type))
                    .put("rate", String.valueOf(r.getDouble("rate"))).put("commision", String.valueOf(r.getDouble("commission")))
                    .put("charge", String.valueOf(r.getDouble("charge"))).put("enable", "1").put("title", s.getString("title"))
                    .put("r_cnt", String.valueOf(country)).put("oname", opRec == null ? "All" : opRec.getString("name"))
                    .put("type_name", typeName);
            if (country == -2) {
                for (JSONObject o : c.where("operators", "country_id", -2)) {
                    if (op != -1 && o.getInt("id") != op) continue;
                    if (op == -1 && hasOwnRate(mine, r, o.getInt("id"))) continue;
                    JSONArray prefixes = o.optJSONArray("prefixes");
                    for (int i = 0; prefixes != null && i < prefixes.length(); i++) {
                        rows.put(new JSONObject(base.toString()).put("prefix", prefixes.getString(i)).put("r_opt", "-1"));
                    }
                }
            }
            rows.put(new JSONObject(base.toString()).put("prefix", "-1").put("r_opt", String.valueOf(op)));
        }
        return rows;
    }

    private static boolean hasOwnRate(List<JSONObject> rates, JSONObject general, int operatorId) {
        for (JSONObject r : rates) {
            if (r.optInt("service_id") == general.optInt("service_id") && r.optInt("type") == general.optInt("type")
                    && r.optInt("operator_id") == operatorId && r.optInt("enable", 1) == 1) return true;
        }
        return false;
    }

    static Object signUp(Call c) throws JSONException {
        String mobile = c.need("KEY_MOBILE", "Mobile number");
        String fullName = c.need("KEY_FULLNAME", "Full name");
        String email = c.need("KEY_EMAIL", "E-mail");
        String digits = mobile.replaceAll("[^0-9]", "");
        if (digits.length() < 9) throw Call.refuse("Invalid mobile number.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Call.refuse("Invalid e-mail address.");
        String tail = digits.substring(digits.length() - 9);
        for (JSONObject o : c.list("registrations")) {
            if (o.optString("mobile").replaceAll("[^0-9]", "").endsWith(tail)) throw Call.refuse("This mobile number is already registered.");
        }
        for (JSONObject o : c.list("users")) {
            if (o.optString("mobile").replaceAll("[^0-9]", "").endsWith(tail)) throw Call.refuse("This mobile number is already registered.");
        }
        c.add("registrations", new JSONObject().put("mobile", mobile).put("fullname", fullName).put("email", email)
                .put("lati", c.s("KEY_LATI")).put("logi", c.s("KEY_LOGI")).put("ip", c.ip).put("status", 0).put("time", Call.now()));
        return Call.ok("Registration received. We will call you on " + mobile + " to open your account.");
    }

    static Object cities(Call c) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject o : c.list("cities")) result.put(new JSONObject().put("city", o.getString("name")));
        if (result.length() == 0) throw Call.refuse("No city found.");
        return Call.ok().put("result", result);
    }

    static Object distributors(Call c) throws JSONException {
        String city = c.need("KEY_CITY", "City");
        JSONArray result = new JSONArray();
        for (JSONObject o : c.list("distributors")) {
            if (!o.optString("city").equalsIgnoreCase(city)) continue;
            result.put(new JSONObject().put("fullname", o.optString("fullname")).put("mobile", o.optString("mobile"))
                    .put("address", o.optString("address")).put("city", o.optString("city"))
                    .put("state", o.optString("state")).put("country", o.optString("country")));
        }
        if (result.length() == 0) throw Call.refuse("No distributor found in " + city + ".");
        return Call.ok().put("result", result);
    }

    static Object profile(Call c) throws JSONException {
        JSONObject u = c.user;
        return Call.ok().put("fullname", u.optString("fullname")).put("mobile", u.optString("mobile"))
                .put("email", u.optString("email")).put("username", u.getString("username"))
                .put("balance", Call.money(u.getDouble("balance")));
    }

    static Object profileUpdate(Call c) throws JSONException {
        if (!c.s("KEY_PASS").equals(c.user.getString("password"))) throw Call.refuse("Wrong password.");
        String fullName = c.need("KEY_USERFULLNAME", "Full name");
        String mobile = c.need("KEY_USERMOBILE", "Mobile number");
        String email = c.need("KEY_USEREMAIL", "E-mail");
        if (mobile.replaceAll("[^0-9]", "").length() < 9) throw Call.refuse("Invalid mobile number.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Call.refuse("Invalid e-mail address.");
        c.user.put("fullname", fullName).put("mobile", mobile).put("email", email);
        c.log(c.user, "Profile Update", "Name, mobile and e-mail changed");
        return Call.ok("Profile updated successfully.");
    }

    static Object passChange(Call c) throws JSONException {
        String old = c.s("KEY_PASS"), fresh = c.s("KEY_NEWPASS");
        if (!old.equals(c.user.getString("password"))) throw Call.refuse("Old password is wrong.");
        if (!fresh.equals(c.s("KEY_CONPASS"))) throw Call.refuse("New password and confirm password do not match.");
        int min = c.settings().optInt("password_min_len", 6);
        if (fresh.length() < min) throw Call.refuse("Password must be at least " + min + " characters.");
        c.user.put("password", fresh);
        c.log(c.user, "Password Change", "Password changed; all sessions closed");
        for (JSONObject s : c.where("sessions", "user_id", c.uid())) c.remove("sessions", s);
        return Call.ok("Password changed successfully. Please log in again.");
    }

    static Object pinChange(Call c) throws JSONException {
        String old = c.s("KEY_PIN"), fresh = c.s("KEY_NEWPIN");
        if (!old.equals(c.user.getString("pin"))) throw Call.refuse("Old PIN is wrong.");
        if (!fresh.equals(c.s("KEY_CONPIN"))) throw Call.refuse("New PIN and confirm PIN do not match.");
        int len = c.settings().optInt("pin_len", 4);
        if (!Call.isDigits(fresh) || fresh.length() < len) throw Call.refuse("PIN must be at least " + len + " digits.");
        c.user.put("pin", fresh);
        c.log(c.user, "PIN Change", "PIN changed");
        return Call.ok("PIN changed successfully.");
    }

    static Object options(Call c) throws JSONException {
        String option = c.need("KEY_OPTION", "Option");
        if (!c.settings().has(option)) throw Call.refuse("Unknown option " + option + ".");
        return Call.ok().put("options", c.settings().get(option));
    }

    static Object accessLogs(Call c) throws JSONException {
        List<JSONObject> logs = c.where("access_logs", "user_id", c.uid());
        Call.newestFirst(logs, "date");
        JSONArray access = new JSONArray();
        for (JSONObject o : logs.subList(0, Math.min(50, logs.size()))) {
            access.put(new JSONObject().put("date", o.optString("date")).put("ip", o.optString("ip"))
                    .put("event", o.optString("event")).put("log", o.optString("log")));
        }
        if (access.length() == 0) throw Call.refuse("No access logs.");
        return Call.ok().put("access", access);
    }

    /** Gives the user (or a sub-reseller) every rate his parent has and he lacks, less the parent's margin
     * (taken from the commission, or added to the charge). */
    static Object rateSync(Call c) throws JSONException {
        String name = c.s("KEY_RSNAME");
        JSONObject target = name.isEmpty() ? c.user : c.find("users", "username", name);
        if (target == null) throw Call.refuse("Unknown reseller " + name + ".");
        if (target != c.user && target.getInt("parent_id") != c.uid()) throw Call.refuse(name + " is not your reseller.");
        List<JSONObject> own = c.where("rates", "user_id", target.getInt("id"));
        double margin = c.settings().optDouble("rate_margin", 0.5);
        int added = 0;
        for (JSONObject p : c.where("rates", "user_id", target.getInt("parent_id"))) {
            boolean has = false;
            for (JSONObject r : own) {
                has |= r.optInt("service_id") == p.optInt("service_id") && r.optInt("type") == p.optInt("type")
                        && r.optInt("country_id") == p.optInt("country_id") && r.optInt("operator_id") == p.optInt("operator_id");
            }
            if (has) continue;
            JSONObject copy = new JSONObject(p.toString()).put("user_id", target.getInt("id"))
                    .put("commission", Math.max(0, Call.round2(p.getDouble("commission") - margin)))
                    .put("charge", p.getDouble("charge") > 0 ? Call.round2(p.getDouble("charge") + margin) : 0);
            c.add("rates", copy);
            added++;
        }
        target.put("rate_sync", Call.now());
        return Call.ok("Rates are in sync (" + added + " new).");
    }
}
