// Stand-in for the app's backend (the real server can't be had): complaints and their messages.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

final class SupportApi {
    /** Complaint status: 1 open, 2 answered, 3 in progress, 4 on hold, 5 closed. */
    static final int OPEN = 1, CLOSED = 5;

    private SupportApi() {
    }

    static void register(Backend b) {
        b.on("/complainList", 0, SupportApi::list);
        b.on("/complainNew", 0, SupportApi::create);
        b.on("/complainView", 0, SupportApi::view);
        b.on("/complainReplay", 0, SupportApi::reply);
    }

    static Object list(Call c) throws JSONException {
        int offset = c.s("OFFSET").isEmpty() ? 20 : c.integer("OFFSET", "offset");
        List<JSONObject> rows = c.where("complaints", "user_id", c.uid());
        Call.newestFirst(rows, "updated");
        List<JSONObject> page = Call.page(rows, offset);
        if (page.isEmpty()) return Call.ok().put("data", 0);
        JSONArray out = new JSONArray();
        for (JSONObject o : page) {
            out.put(new JSONObject().put("id", o.optString("id")).put("title", o.optString("title")).put("message", o.optString("message"))
                    .put("showDate", o.optString("time")).put("sender", c.userLabel(o.optInt("user_id"))).put("status", o.optInt("status")));
        }
        return Call.ok().put("data", 1).put("complain", out);
    }

    static Object create(Call c) throws JSONException {
        String subject = c.need("SUBJECT", "Subject");
        String message = c.need("MESSAGE", "Message");
        JSONObject o = c.add("complaints", new JSONObject().put("user_id", c.uid()).put("title", subject).put("message", message)
                .put("status", OPEN).put("time", Call.now()).put("updated", Call.now()));
        return Call.ok("Complaint #" + o.getInt("id") + " submitted. We will answer soon.");
    }

    private static JSONObject mine(Call c) throws JSONException {
        JSONObject o = c.byId("complaints", c.s("COMPLAINID"));
        if (o == null || o.getInt("user_id") != c.uid()) throw Call.refuse("Complaint not found.");
        return o;
    }

    /** The complaint's own text first, then the messages; the user's are "right", support's "left". */
    static Object view(Call c) throws JSONException {
        JSONObject o = mine(c);
        String me = c.user.getString("username");
        JSONArray data = new JSONArray().put(message(me, o.optString("time"), o.optString("message"), "right"));
        List<JSONObject> messages = c.where("complaint_messages", "complaint_id", o.getInt("id"));
        Call.newestFirst(messages, "time");
        java.util.Collections.reverse(messages);
        for (JSONObject m : messages) {
            boolean mine = m.optInt("user_id") == c.uid();
            data.put(message(mine ? me : "Support", m.optString("time"), m.optString("msg"), mine ? "right" : "left"));
        }
        return Call.ok().put("complain", new JSONObject().put("id", o.optString("id")).put("title", o.optString("title"))
                .put("status", o.optInt("status")).put("data", data));
    }

    private static JSONObject message(String sender, String time, String msg, String position) throws JSONException {
        return new JSONObject().put("sender", sender).put("time", time).put("msg", msg).put("position", position);
    }

    static Object reply(Call c) throws JSONException {
        JSONObject o = mine(c);
        if (o.getInt("status") == CLOSED) throw Call.refuse("This complaint is closed.");
        String message = c.need("MESSAGE", "Message");
        c.add("complaint_messages", new JSONObject().put("complaint_id", o.getInt("id")).put("user_id", c.uid())
                .put("msg", message).put("time", Call.now()));
        o.put("status", OPEN).put("updated", Call.now());
        return Call.ok("Reply sent.");
    }
}
