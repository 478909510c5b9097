// Stand-in for the app's backend (the real DeshExpressPro server can't be had): a small loopback
// HTTP server that keeps its state in memory, seeded from stubs/server/seed.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import plus.sbs.DeshExpressPro.CryptoHelper;

public class Backend {
    /** Answer as plain JSON instead of encrypted hex. */
    static final int PLAIN = 1;
    /** No session needed (login, registration, eCard, distributors). */
    static final int OPEN = 2;
    /** The caller parses a bare JSON array: every refusal becomes "[]". */
    static final int ARRAY = 4;

    interface Handler {
        Object handle(Call c) throws Exception;
    }

    static final class Route {
        final int flags;
        final Handler handler;

        Route(int flags, Handler handler) {
            this.flags = flags;
            this.handler = handler;
        }
    }

    public static final String BASE = "/sbs_andro";

    /** The whole in-memory state: one array per kind of record (see seed.json). */
    public final JSONObject data;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Map<String, Route> routes = new HashMap<>();
    /** Icons by file name, each a disc of the next colour, so that the icons on one screen tell apart. */
    private final Map<String, byte[]> icons = new HashMap<>();
    private static final int[] ICON_COLORS = {0xE53935, 0xFB8C00, 0x43A047, 0x00ACC1, 0x8E24AA, 0xFDD835,
            0x6D4C41, 0xD81B60, 0x7CB342, 0xF4511E, 0x26A69A, 0x78909C};

    private Backend(int port) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("stubs/server/seed.json: " + e.getMessage(), e);
        }
        shiftDates();
        AccountApi.register(this);
        RequestApi.register(this);
        HistoryApi.register(this);
        ReportApi.register(this);
        BalanceApi.register(this);
        SupportApi.register(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(BASE + "/", this::serve);
        server.setExecutor(pool);
        server.start();
    }

    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8077);
        System.out.println("Backend stand-in listening on " + backend.url());
        Thread.currentThread().join();
    }

    void on(String path, int flags, Handler handler) {
        routes.put(path, new Route(flags, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith(".png")) {
                send(ex, 200, "image/png", icon(path.substring(path.lastIndexOf('/') + 1)));
                return;
            }
            Route route = routes.get(path.substring(BASE.length()));
            if (route == null) {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body;
            synchronized (data) {
                body = answer(route, new Call(this, ex));
            }
            send(ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String answer(Route route, Call c) throws Exception {
        Object out;
        if (c.blocked()) {
            out = Call.code(3);
        } else if ((route.flags & OPEN) == 0 && !c.signIn()) {
            out = Call.code(2);
        } else {
            try {
                c.readData();
                out = route.handler.handle(c);
            } catch (Call.Refusal r) {
                out = Call.code(0).put("error", r.getMessage()).put("message", r.getMessage());
            }
        }
        if ((route.flags & ARRAY) != 0 && !(out instanceof JSONArray)) {
            out = new JSONArray();
        }
        String json = out.toString();
        return (route.flags & PLAIN) != 0 ? json : CryptoHelper.encode(new CryptoHelper().encrypt(json));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized byte[] icon(String name) throws IOException {
        byte[] png = icons.get(name);
        if (png == null) {
            System.setProperty("java.awt.headless", "true");
            BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(ICON_COLORS[icons.size() % ICON_COLORS.length]));
            g.fillOval(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            icons.put(name, png = out.toByteArray());
        }
        return png;
    }

    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    /** The seed is written as of its "seed_date": move every date in it by whole days so that it reads as of today. */
    private void shiftDates() throws IOException {
        try {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            long seedDay = day.parse(data.getString("seed_date")).getTime();
            long today = day.parse(day.format(new java.util.Date())).getTime();
            long days = Math.round((today - seedDay) / 86400000.0);
            if (days != 0) shift(data, days);
        } catch (Exception e) {
            throw new IOException("seed_date: " + e, e);
        }
    }

    private static Object shift(Object value, long days) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                o.put(k, shift(o.get(k), days));
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) a.put(i, shift(a.get(i), days));
        } else if (value instanceof String && DATE.matcher((String) value).matches()) {
            String s = (String) value;
            boolean withTime = s.length() > 10;
            SimpleDateFormat f = new SimpleDateFormat(withTime ? Call.TIME : "yyyy-MM-dd");
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(f.parse(s));
            cal.add(java.util.Calendar.DAY_OF_MONTH, (int) days);
            return f.format(cal.getTime());
        }
        return value;
    }
}
