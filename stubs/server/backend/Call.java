// Stand-in for the app's backend (the real server can't be had): the protocol helper shared by every
// handler. One Call is one POST: its form fields, the decrypted KEY_DATA map, the signed-in user, and
// small helpers over the in-memory state.
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import plus.sbs.DeshExpressPro.CryptoHelper;

final class Call {
    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A request the backend turns down: answered as success 0 with this text as `error`. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    final Backend backend;
    final JSONObject data;
    final String ip;
    /** The outer form fields (KEY_USERKEY, KEY_DEVICE, KEY_DATA or plain fields). */
    final Map<String, String> form = new HashMap<>();
    /** The decrypted KEY_DATA plaintext, a Java Map.toString() read back into a map. */
    final Map<String, String> plain = new LinkedHashMap<>();
    JSONObject user;
    JSONObject session;

    Call(Backend backend, HttpExchange ex) throws IOException {
        this.backend = backend;
        this.data = backend.data;
        this.ip = ex.getRemoteAddress().getAddress().getHostAddress();
        readForm(ex.getRequestURI().getRawQuery());
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        readForm(body.toString("UTF-8"));
    }

    private void readForm(String text) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(k, v);
        }
    }

    /** `{KEY_A=v, KEY_B=w, x}`: split only at ", " that is followed by an upper-case key and '='. */
    static Map<String, String> parseMap(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        String s = text.trim();
        if (s.startsWith("{") && s.endsWith("}")) s = s.substring(1, s.length() - 1);
        if (s.isEmpty()) return map;
        for (String part : s.split(", (?=[A-Z_][A-Z0-9_]*=)")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String v = part.substring(eq + 1);
            map.put(part.substring(0, eq), v.equals("null") ? "" : v);
        }
        return map;
    }

    // ---- protocol steps (called by Backend in this order) ----

    boolean blocked() {
        String device = form.get("KEY_DEVICE");
        return (device != null && contains(arr("blocked_devices"), device)) || contains(arr("blocked_ips"), ip);
    }

    /** Finds the session of KEY_USERKEY; false when unknown, expired, or its user is gone or inactive. */
    boolean signIn() throws JSONException {
        String key = form.get("KEY_USERKEY");
        session = key == null ? null : find("sessions", "key", key);
        if (session == null || session.optString("expires").compareTo(now()) < 0) return false;
        user = byId("users", session.getInt("user_id"));
        if (user == null || user.optInt("status", 1) != 1) return false;
        session.put("expires", later(data.getJSONObject("settings").optInt("session_minutes", 120)));
        session.put("last_seen", now());
        return true;
    }

    /** Decrypts KEY_DATA when sent; a KEY_USERNAME that names another user than the session's is refused. */
    void readData() throws JSONException {
        String hex = form.get("KEY_DATA");
        if (hex != null && !hex.isEmpty()) {
            try {
                plain.putAll(parseMap(new String(new CryptoHelper().decrypt(hex), "UTF-8")));
            } catch (Exception e) {
                throw refuse("Invalid request data.");
            }
        }
        String name = s("KEY_USERNAME");
        if (user != null && !name.isEmpty() && !name.equalsIgnoreCase(user.getString("username"))) {
            throw refuse("This session belongs to another user.");
        }
    }

    // ---- reading the request ----

    /** A field from the KEY_DATA map, else from the plain form; "" when absent. */
    String s(String key) {
        String v = plain.containsKey(key) ? plain.get(key) : form.get(key);
        return v == null ? "" : v.trim();
    }

    String need(String key, String what) {
        String v = s(key);
        if (v.isEmpty() || v.equalsIgnoreCase("N/A")) throw refuse(what + " is required.");
        return v;
    }

    int integer(String key, String what) {
        try {
            return Integer.parseInt(s(key));
        } catch (NumberFormatException e) {
            throw refuse("Invalid " + what + ".");
        }
    }

    int uid() throws JSONException {
        return user.getInt("id");
    }

    JSONObject settings() throws JSONException {
        return data.getJSONObject("settings");
    }

    // ---- answers ----

    static JSONObject code(int success) {
        try {
            return new JSONObject().put("success", success);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject ok() {
        return code(1);
    }

    /** success 1 with the message the app toasts (it reads `error` on success too). */
    static JSONObject ok(String message) throws JSONException {
        return code(1).put("error", message).put("message", message);
    }

    static Refusal refuse(String message) {
        return new Refusal(message);
    }

    // ---- state ----

    JSONArray arr(String name) {
        JSONArray a = data.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            try {
                data.put(name, a);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return a;
    }

    List<JSONObject> list(String name) {
        JSONArray a = arr(name);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    /** Records of `name` whose int field `key` equals `value`. */
    List<JSONObject> where(String name, String key, int value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(name)) if (o.optInt(key, Integer.MIN_VALUE) == value) out.add(o);
        return out;
    }

    JSONObject byId(String name, int id) {
        for (JSONObject o : list(name)) if (o.optInt("id", Integer.MIN_VALUE) == id) return o;
        return null;
    }

    JSONObject byId(String name, String id) {
        try {
            return byId(name, Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    JSONObject find(String name, String key, String value) {
        for (JSONObject o : list(name)) if (o.has(key) && o.optString(key).equals(value)) return o;
        return null;
    }

    JSONObject add(String name, JSONObject record) throws JSONException {
        int id = 0;
        for (JSONObject o : list(name)) id = Math.max(id, o.optInt("id"));
        record.put("id", id + 1);
        arr(name).put(record);
        return record;
    }

    void remove(String name, JSONObject record) {
        JSONArray a = arr(name);
        for (int i = a.length() - 1; i >= 0; i--) if (a.opt(i) == record) a.remove(i);
    }

    static boolean contains(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(value)) return true;
        return false;
    }

    void log(JSONObject who, String event, String text) throws JSONException {
        add("access_logs", new JSONObject().put("user_id", who.getInt("id")).put("ip", ip)
                .put("date", now()).put("event", event).put("log", text));
    }

    double balance() throws JSONException {
        return user.getDouble("balance");
    }

    void setBalance(JSONObject who, double value) throws JSONException {
        who.put("balance", round2(value));
    }

    /** Checks the user's PIN (`KEY_PIN` or another key) when `required`. */
    void checkPin(String key, boolean required) throws JSONException {
        if (!required) return;
        String pin = s(key);
        if (pin.isEmpty()) throw refuse("PIN is required.");
        if (!pin.equals(user.getString("pin"))) throw refuse("Wrong PIN.");
    }

    String userLabel(int userId) {
        JSONObject u = byId("users", userId);
        return u == null ? "" : u.optString("username");
    }

    /** Newest first by the time field `key` (then by id), as every history and list answers. */
    static void newestFirst(List<JSONObject> rows, final String key) {
        java.util.Collections.sort(rows, new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int byTime = b.optString(key).compareTo(a.optString(key));
                return byTime != 0 ? byTime : b.optInt("id") - a.optInt("id");
            }
        });
    }

    /** The page the app asks for: its limit/offset grows by 20 a page, so a page is rows [n-20, n). */
    static List<JSONObject> page(List<JSONObject> rows, int end) {
        int from = Math.max(0, end - 20);
        return from >= rows.size() ? new ArrayList<JSONObject>() : rows.subList(from, Math.min(end, rows.size()));
    }

    // ---- values ----

    static String now() {
        return new SimpleDateFormat(TIME).format(new Date());
    }

    static String later(int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat(TIME).format(cal.getTime());
    }

    static double round2(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    static String money(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        sb.append((char) ('1' + RANDOM.nextInt(9)));
        while (sb.length() < n) sb.append((char) ('0' + RANDOM.nextInt(10)));
        return sb.toString();
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return CryptoHelper.encode(b);
    }

    static boolean isDigits(String s) {
        return !s.isEmpty() && s.matches("\\d+");
    }
}
