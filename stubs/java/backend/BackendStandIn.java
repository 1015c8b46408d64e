package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Working replacement of the app's API server (see ../shared/BACKEND.md): a JDK HttpServer on
 * 127.0.0.1 keeping accounts, views and my-style choices in memory, its meditations read from
 * /backend/meditations.json. Nothing over HTTP grants a subscription; test code may add one to
 * {@link Account#subscriptions}.
 */
public class BackendStandIn {

    private static final String API = "/api/v1";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern MEDITATION = Pattern.compile("^/api/v1/meditations/(\\d+)/(view|mystyle)$");
    private static final AtomicInteger NEXT_PURCHASE_ID = new AtomicInteger(1);

    /** A subscription on an account: type 0 = weeks 1-5, 1 = weeks 6-10, 2 = all; createdAt in seconds. */
    public static class Purchase {
        public int id;
        public int type;
        public long createdAt;

        public Purchase(int id, int type, long createdAt) {
            this.id = id;
            this.type = type;
            this.createdAt = createdAt;
        }

        public Purchase(int type, long createdAt) {
            this(NEXT_PURCHASE_ID.getAndIncrement(), type, createdAt);
        }

        /** The app's Subscription.isExpired: types 0 and 1 last 182 days, type 2 365, others none. */
        public boolean isExpired() {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(createdAt * 1000L));
            if (type == 0 || type == 1) {
                cal.add(Calendar.DAY_OF_MONTH, 182);
            } else if (type == 2) {
                cal.add(Calendar.DAY_OF_MONTH, 365);
            }
            return cal.getTime().before(new Date());
        }
    }

    /** A user account (finished) or a registration waiting to be finished (pending). */
    public static class Account {
        public int id;
        public String email, firstname, lastname, password, token, fbid, instagramId;
        public Boolean newsletter;
        public final List<Purchase> subscriptions = new CopyOnWriteArrayList<>();
        public final Map<Integer, Integer> views = new ConcurrentHashMap<>();
        public final Set<Integer> myStyle = ConcurrentHashMap.newKeySet();

        /** Type of the newest unexpired subscription, or null. */
        public Integer activeSubscription() {
            Purchase newest = null;
            for (Purchase p : subscriptions) {
                if (!p.isExpired() && (newest == null || p.createdAt >= newest.createdAt)) {
                    newest = p;
                }
            }
            return newest == null ? null : newest.type;
        }

        /** Whether an unexpired subscription opens the given week. */
        public boolean covers(int week) {
            for (Purchase p : subscriptions) {
                if (!p.isExpired() && (p.type == 2 || (p.type == 0 && week <= 5) || (p.type == 1 && week >= 6))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Every request as "METHOD /path?query", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> pending = new ConcurrentHashMap<>();
    private final Set<String> fbidsAwaitingMerge = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextAccountId = new AtomicInteger(1);
    private final Map<String, byte[]> mediaCache = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> weeks;
    private final List<Map<String, Object>> meditations;
    private final Set<String> mediaPaths = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final ExecutorService executor;

    @SuppressWarnings("unchecked")
    private BackendStandIn(int port) throws IOException {
        Map<String, Object> data;
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/backend/meditations.json")) {
            if (in == null) {
                throw new IOException("/backend/meditations.json not on the class path");
            }
            data = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        weeks = (List<Map<String, Object>>) data.get("weeks");
        meditations = (List<Map<String, Object>>) data.get("meditations");
        for (Map<String, Object> m : meditations) {
            mediaPaths.add((String) m.get("image"));
            mediaPaths.add((String) m.get("androidImage"));
            mediaPaths.add((String) ((Map<String, Object>) m.get("en")).get("mp3"));
            mediaPaths.add((String) ((Map<String, Object>) m.get("de")).get("mp3"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the port (0 = a free one). */
    public static BackendStandIn start(int port) {
        try {
            return new BackendStandIn(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendStandIn backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.url());
        System.out.flush();
        Thread.currentThread().join();
    }

    /** The finished account with this email, or null. */
    public Account account(String email) {
        return email == null ? null : accounts.get(key(email));
    }

    /** The registration waiting to be finished for this email, or null. */
    public Account pending(String email) {
        return email == null ? null : pending.get(key(email));
    }

    /** Creates a finished account (for tests). */
    public synchronized Account addAccount(String email, String firstname, String password) {
        Account a = new Account();
        a.email = email;
        a.firstname = firstname;
        a.lastname = "";
        a.password = password;
        return finish(a);
    }

    private Account finish(Account a) {
        a.id = nextAccountId.getAndIncrement();
        a.token = UUID.randomUUID().toString().replace("-", "");
        accounts.put(key(a.email), a);
        pending.remove(key(a.email));
        return a;
    }

    private static String key(String email) {
        return email.trim().toLowerCase();
    }

    // ---- HTTP ----

    private record Reply(int status, String type, byte[] body) {
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        Reply reply;
        try {
            String lang = lang(ex.getRequestHeaders().getFirst("Accept-Language"));
            if (path.startsWith("/media/")) {
                reply = media(method, path);
            } else {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, Object> body;
                try {
                    body = asMap(text.isBlank() ? new LinkedHashMap<>() : Json.parse(text));
                } catch (IllegalArgumentException e) {
                    body = null;
                }
                String route = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
                reply = body == null ? error(400, "Malformed JSON body.") : api(method, route, query(rawQuery), body, lang);
            }
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
        ex.close();
    }

    private synchronized Reply api(String method, String route, Map<String, String> q, Map<String, Object> body, String lang) {
        boolean de = lang.equals("de");
        switch (method + " " + route) {
            case "POST " + API + "/users/register": {
                String email = str(body, "email");
                if (email == null || !EMAIL.matcher(email.trim()).matches()) {
                    return error(400, de ? "Ungültige E-Mail-Adresse." : "Invalid email address.");
                }
                String fbid = str(body, "fbid");
                if (account(email) != null) {
                    if (fbid != null && !fbid.isEmpty()) {
                        fbidsAwaitingMerge.add(fbid);
                    }
                    return error(409, de ? "Ein Konto mit dieser E-Mail existiert bereits." : "An account with this email already exists.");
                }
                Account a = new Account();
                a.email = email.trim();
                a.firstname = str(body, "firstname");
                a.lastname = str(body, "lastname");
                a.fbid = fbid;
                a.instagramId = str(body, "instagram_id");
                pending.put(key(email), a);
                return ok(new LinkedHashMap<>());
            }
            case "POST " + API + "/users/register/finish": {
                String email = str(body, "email");
                String firstname = str(body, "firstname");
                String password = str(body, "password");
                String fbid = str(body, "fbid");
                String instagramId = str(body, "instagram_id");
                boolean social = (fbid != null && !fbid.isEmpty()) || (instagramId != null && !instagramId.isEmpty());
                Map<String, Object> errors = new LinkedHashMap<>();
                if (email == null || !EMAIL.matcher(email.trim()).matches()) {
                    errors.put("email", List.of(de ? "Gib eine gültige E-Mail-Adresse ein." : "Enter a valid email address."));
                } else if (account(email) != null) {
                    errors.put("email", List.of(de ? "Diese E-Mail ist bereits registriert." : "This email is already registered."));
                }
                if (password == null ? !social : (password.length() < 6 && !(social && password.isEmpty()))) {
                    errors.put("password", List.of(de ? "Das Passwort muss mindestens 6 Zeichen haben." : "The password must have at least 6 characters."));
                }
                if (firstname == null || firstname.trim().isEmpty()) {
                    errors.put("firstname", List.of(de ? "Der Vorname darf nicht leer sein." : "The first name must not be empty."));
                }
                if (!errors.isEmpty()) {
                    return reply(400, errors);
                }
                Account waiting = pending(email);
                Account a = new Account();
                a.email = email.trim();
                a.firstname = firstname.trim();
                a.lastname = waiting != null && waiting.lastname != null ? waiting.lastname : "";
                a.password = password == null || password.isEmpty() ? null : password;
                a.fbid = fbid != null ? fbid : waiting != null ? waiting.fbid : null;
                a.instagramId = instagramId != null ? instagramId : waiting != null ? waiting.instagramId : null;
                a.newsletter = body.get("newsletter") instanceof Boolean ? (Boolean) body.get("newsletter") : null;
                return ok(user(finish(a)));
            }
            case "POST " + API + "/users/login": {
                Account a = account(str(body, "email"));
                if (a == null || a.password == null || !a.password.equals(str(body, "password"))) {
                    return error(400, de ? "Falsche E-Mail oder falsches Passwort." : "Wrong email or password.");
                }
                return ok(user(a));
            }
            case "POST " + API + "/users/password": {
                if (account(str(body, "email")) == null) {
                    return error(400, de ? "Zu dieser E-Mail gibt es kein Konto." : "There is no account with this email.");
                }
                return ok(new LinkedHashMap<>());
            }
            case "PUT " + API + "/users/newsletter": {
                Account a = byToken(q.get("token"));
                if (a == null) {
                    return unauthorized(de);
                }
                if (!(body.get("newsletter") instanceof Boolean)) {
                    return error(400, "newsletter must be true or false.");
                }
                a.newsletter = (Boolean) body.get("newsletter");
                return ok(new LinkedHashMap<>());
            }
            case "GET " + API + "/users": {
                Account a = byToken(q.get("token"));
                return a == null ? unauthorized(de) : ok(user(a));
            }
            case "POST " + API + "/users/fblogin": {
                String fbid = q.get("fbid");
                if (fbid == null || fbid.isEmpty()) {
                    return error(400, "fbid is missing.");
                }
                Account linked = linked(a -> fbid.equals(a.fbid));
                if (linked != null) {
                    return ok(user(linked));
                }
                if (fbidsAwaitingMerge.contains(fbid)) {
                    return error(409, de ? "Bitte bestätige die Zusammenführung per E-Mail." : "Please confirm the account merge sent by email.");
                }
                return ok(new LinkedHashMap<>());
            }
            case "POST " + API + "/users/instagram_login": {
                String id = q.get("instagram_id");
                if (id == null || id.isEmpty()) {
                    return error(400, "instagram_id is missing.");
                }
                Account linked = linked(a -> id.equals(a.instagramId));
                return ok(linked == null ? new LinkedHashMap<>() : user(linked));
            }
            case "GET " + API + "/meditations": {
                Account a = byToken(q.get("token"));
                return a == null ? unauthorized(de) : ok(meditationList(a, lang));
            }
            case "POST " + API + "/purchases/google":
                return error(400, de ? "Der Kauf konnte bei Google nicht bestätigt werden." : "The purchase could not be verified with Google.");
            default:
                break;
        }
        Matcher m = MEDITATION.matcher(route);
        if (m.matches() && (method.equals("POST") || (method.equals("DELETE") && m.group(2).equals("mystyle")))) {
            Account a = byToken(method.equals("DELETE") ? q.get("token") : str(body, "token"));
            if (a == null) {
                return unauthorized(de);
            }
            int id = Integer.parseInt(m.group(1));
            if (meditation(id) == null) {
                return error(404, de ? "Unbekannte Meditation." : "Unknown meditation.");
            }
            if (m.group(2).equals("view")) {
                a.views.merge(id, 1, Integer::sum);
            } else if (method.equals("POST")) {
                a.myStyle.add(id);
            } else {
                a.myStyle.remove(id);
            }
            return ok(new LinkedHashMap<>());
        }
        return error(404, "No such endpoint: " + method + " " + route);
    }

    private Account byToken(String token) {
        return token == null || token.isEmpty() ? null : linked(a -> token.equals(a.token));
    }

    private Account linked(Predicate<Account> test) {
        for (Account a : accounts.values()) {
            if (test.test(a)) {
                return a;
            }
        }
        return null;
    }

    private Map<String, Object> meditation(int id) {
        for (Map<String, Object> m : meditations) {
            if (((Number) m.get("id")).intValue() == id) {
                return m;
            }
        }
        return null;
    }

    private Map<String, Object> user(Account a) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", a.id);
        u.put("email", a.email);
        u.put("firstname", a.firstname == null ? "" : a.firstname);
        u.put("lastname", a.lastname == null ? "" : a.lastname);
        u.put("token", a.token);
        u.put("subscription", a.activeSubscription());
        List<Object> subs = new ArrayList<>();
        for (Purchase p : a.subscriptions) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("id", p.id);
            s.put("type", p.type);
            s.put("createdAt", p.createdAt);
            subs.add(s);
        }
        u.put("subscriptions", subs);
        return u;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> meditationList(Account a, String lang) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> w : weeks) {
            int week = ((Number) w.get("id")).intValue();
            boolean open = week == 1 || a.covers(week);
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> m : meditations) {
                if (((Number) m.get("week")).intValue() != week) {
                    continue;
                }
                int id = ((Number) m.get("id")).intValue();
                Map<String, Object> text = (Map<String, Object>) m.get(lang);
                Map<String, Object> j = new LinkedHashMap<>();
                j.put("id", id);
                j.put("name", text.get("name"));
                j.put("description", text.get("description"));
                j.put("preparations", text.get("preparations"));
                j.put("benefits", text.get("benefits"));
                j.put("mp3", url() + text.get("mp3"));
                j.put("image", url() + m.get("image"));
                j.put("androidImage", url() + m.get("androidImage"));
                j.put("length", m.get("length"));
                j.put("views", a.views.getOrDefault(id, 0));
                j.put("myStyle", a.myStyle.contains(id));
                for (String k : new String[] {"posture", "element", "difficulty", "activity"}) {
                    j.put(k, m.get(k));
                }
                j.put("isPreview", !open);
                j.put("updatedAt", m.get("updatedAt"));
                list.add(j);
            }
            Map<String, Object> jw = new LinkedHashMap<>();
            jw.put("id", week);
            jw.put("name", w.get(lang));
            jw.put("meditations", list);
            out.add(jw);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("weeks", out);
        return result;
    }

    /** Serves the media files the data names: a solid-colour PNG per image, two silent MP3 frames per audio. */
    private Reply media(String method, String path) {
        if (!method.equals("GET") || !mediaPaths.contains(path)) {
            return error(404, "No such media file: " + path);
        }
        if (path.endsWith(".mp3")) {
            return new Reply(200, "audio/mpeg", mediaCache.computeIfAbsent(path, p -> {
                byte[] mp3 = new byte[2 * 417];
                for (int f = 0; f < 2; f++) {
                    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, no padding: 417 bytes, silent
                    mp3[f * 417] = (byte) 0xFF;
                    mp3[f * 417 + 1] = (byte) 0xFB;
                    mp3[f * 417 + 2] = (byte) 0x90;
                    mp3[f * 417 + 3] = (byte) 0xC4;
                }
                return mp3;
            }));
        }
        return new Reply(200, "image/png", mediaCache.computeIfAbsent(path, p -> {
            boolean cropped = p.contains("_android");
            BufferedImage img = new BufferedImage(cropped ? 96 : 64, cropped ? 48 : 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((p.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    img.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }));
    }

    // ---- helpers ----

    private static String lang(String header) {
        return header != null && header.trim().toLowerCase().startsWith("de") ? "de" : "en";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return (Map<String, Object>) o;
    }

    private static String str(Map<String, Object> body, String k) {
        Object v = body.get(k);
        return v == null ? null : v.toString();
    }

    private static Reply reply(int status, Object json) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object json) {
        return reply(200, json);
    }

    private static Reply error(int status, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("error", message);
        return reply(status, e);
    }

    private static Reply unauthorized(boolean de) {
        return error(401, de ? "Ungültiges oder fehlendes Token." : "Invalid or missing token.");
    }
}
