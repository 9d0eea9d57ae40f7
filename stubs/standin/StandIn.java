/*
 * Stand-in for the app's web server, which can't be had here. It answers the native API
 * (/native-api.php?action=...) on 127.0.0.1 from its own state: users, sessions with CSRF tokens and
 * idle time, registrations and reset codes (printed to its log instead of e-mailed), carts,
 * wishlists, orders with tracking and files, wallet, recharges, documents, notices and settings.
 * The state starts from stubs/seed.json. Nothing here is a canned reply: every answer is computed
 * from that state and the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandIn {
    /** A reply other than 2xx: {"message": ...} with this status. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** Raw bytes for order files, photos and images. */
    static final class Binary {
        final byte[] bytes; final String type;
        Binary(byte[] bytes, String type) { this.bytes = bytes; this.type = type; }
    }

    static final class Session {
        final String id, csrf;
        long user, lastActive;
        String challenge;
        JSONObject reset;
        Session(String id, String csrf) { this.id = id; this.csrf = csrf; }
    }

    static final class Part {
        final String name, filename, type; final byte[] bytes;
        Part(String name, String filename, String type, byte[] bytes) { this.name = name; this.filename = filename; this.type = type; this.bytes = bytes; }
    }

    static final class Request {
        String action, method; Map<String, String> params = new HashMap<>();
        JSONObject body = new JSONObject(); List<Part> files = new ArrayList<>();
        Session session; String setCookie; boolean sendCsrf;
        String param(String name) { return params.getOrDefault(name, ""); }
        int intParam(String name) { try { return Integer.parseInt(param(name)); } catch (NumberFormatException e) { return 0; } }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final List<String> PUBLIC = List.of("bootstrap", "login", "register", "register_verify",
            "register_resend", "reset_send", "reset_confirm", "legal_documents", "public_notices", "app_update");
    private static final List<String> SIGNED_IN = List.of(("logout native_activity password_change dashboard app_controls service_categories services service "
            + "service_quote service_order orders shop_orders order shop_order order_attachment_upload order_file "
            + "notifications notification_inbox notification shop_banners shop_categories products product "
            + "wishlist_toggle cart cart_update delivery_quote checkout finance_catalog finance_quote "
            + "finance_submit recharge recharge_submit software_products software_product software_cart "
            + "software_cart_update software_checkout vendor_pickup vendor_pickup_save chat documents "
            + "documents_delete profile profile_save profile_photo_upload profile_photo").split(" "));

    private final JSONObject seed, settings;
    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JSONObject> registrations = new HashMap<>();
    private final Map<Long, List<JSONObject>> carts = new HashMap<>();
    private final Map<Long, Set<Integer>> softwareCarts = new HashMap<>(), wishlists = new HashMap<>();
    private final Map<Long, String> checkoutKeys = new HashMap<>(), softwareKeys = new HashMap<>();
    private final List<JSONObject> orders = new ArrayList<>(), recharges = new ArrayList<>(), inbox = new ArrayList<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<Long, byte[]> photos = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> served = new HashMap<>();
    private int nextOrder = 1000, nextFile = 1, nextNotice = 1;
    private long skew;
    private final java.util.concurrent.ExecutorService workers = Executors.newFixedThreadPool(4, task -> {
        Thread t = new Thread(task, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private HttpServer server;
    private int port;

    public StandIn() {
        try (InputStream in = StandIn.class.getResourceAsStream("/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            settings = seed.getJSONObject("settings");
            JSONArray list = seed.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) users.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
        } catch (IOException | JSONException e) { throw new IllegalStateException("seed.json unreadable", e); }
    }

    /** Listens on 127.0.0.1 at the given port (0 picks a free one), or again after stop(). */
    public synchronized StandIn start(int wanted) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 16);
        server.createContext("/", this::handle);
        server.setExecutor(workers);
        server.start();
        port = server.getAddress().getPort();
        say("stand-in listening on " + origin());
        return this;
    }

    public synchronized void stop() { if (server != null) server.stop(0); server = null; }

    public String origin() { return "http://127.0.0.1:" + port; }

    public List<String> log() { synchronized (log) { return new ArrayList<>(log); } }

    /** How many requests for this action have come in. */
    public synchronized int served(String action) { return served.getOrDefault(action, 0); }

    /** Changes one setting (features live under "features"), as an operator would. */
    public synchronized void setting(String name, Object value) {
        try { (settings.getJSONObject("features").has(name) ? settings.getJSONObject("features") : settings).put(name, value); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    /** Moves the server's clock on, for idle sessions and code expiry. */
    public synchronized void passTime(long millis) { skew += millis; }

    /** Opens or closes a service, as staff do. */
    public synchronized void setServiceAvailable(int id, boolean available) {
        for (JSONObject s : list(seed.optJSONArray("services"))) if (s.optInt("id") == id) put(s, "available", available);
    }

    /** What staff do on an order: a new status and tracking event; a completed service order gets its result file. */
    public synchronized void setOrderStatus(int id, String status) {
        JSONObject order = orderById(id);
        put(order, "status", status);
        track(order, status, "Status changed to " + status);
        if (status.equals("completed") && !order.optString("kind").equals("shop")) {
            files.put(-id, ("Result of order #" + id + " (" + order.optString("service_name") + ")\n").getBytes(StandardCharsets.UTF_8));
            put(order, "has_result", 1);
        }
        notice(order.optLong("user_id"), "Order #" + id, "Your order is now " + status + ".", order.optString("kind").equals("shop") ? "shop_order" : "order", id);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        Object reply; int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) reply = image(path.substring(8));
            else if (!path.equals("/native-api.php")) throw new Fail(404, "Unknown path");
            else {
                read(exchange, request);
                synchronized (this) {
                    served.merge(request.action, 1, Integer::sum);
                    reply = dispatch(request);
                }
            }
        } catch (Fail fail) {
            status = fail.status; reply = json("message", fail.getMessage());
        } catch (RuntimeException | JSONException e) {
            say("error in " + request.action + ": " + e);
            status = 500; reply = json("message", "Server error");
        }
        if (request.setCookie != null) exchange.getResponseHeaders().add("Set-Cookie", "sid=" + request.setCookie + "; Path=/; HttpOnly");
        if (request.sendCsrf && request.session != null) exchange.getResponseHeaders().add("X-CSRF-Token", request.session.csrf);
        byte[] bytes = reply instanceof Binary ? ((Binary) reply).bytes : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", reply instanceof Binary ? ((Binary) reply).type : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private void read(HttpExchange exchange, Request request) throws IOException {
        request.method = exchange.getRequestMethod();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) request.params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
        }
        request.action = request.param("action");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("sid")) synchronized (this) { request.session = sessions.get(pair[1]); }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!request.method.equals("POST")) return;
        String token = exchange.getRequestHeaders().getFirst("X-CSRF-Token");
        if (request.session == null || !request.session.csrf.equals(token)) throw new Fail(403, "Security token missing or expired. Reload the app.");
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        try {
            if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9), request);
            else if (body.length > 0) request.body = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) { throw new Fail(422, "The request body is not JSON."); }
    }

    private static void multipart(byte[] body, String boundary, Request request) throws JSONException {
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, marker, 0);
        while (at >= 0) {
            int start = at + marker.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, marker, headersEnd);
            if (headersEnd < 0 || next < 0) throw new Fail(422, "Broken multipart body");
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headerValue(headers, "name"), filename = headerValue(headers, "filename");
            String type = "application/octet-stream";
            for (String line : headers.split("\r\n")) if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) type = line.substring(13).trim();
            if (filename == null && "payload".equals(name)) request.body = new JSONObject(new String(content, StandardCharsets.UTF_8));
            else if (filename != null) request.files.add(new Part(name, filename, type, content));
            at = next;
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String decode(String value) { return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8); }

    // ---- dispatch ----

    private Object dispatch(Request r) throws JSONException {
        long user = signedIn(r.session);
        if (!PUBLIC.contains(r.action) && !SIGNED_IN.contains(r.action)) throw new Fail(404, "Unknown action");
        if (!PUBLIC.contains(r.action) && user == 0) throw new Fail(401, "Please sign in again.");
        if (r.method.equals("POST") && user != 0) r.session.lastActive = now();
        JSONObject b = r.body;
        switch (r.action) {
            case "bootstrap": return bootstrap(r);
            case "login": return login(r);
            case "register": return register(r);
            case "register_verify": return registerVerify(r);
            case "register_resend": return registerResend(r);
            case "reset_send": return resetSend(r);
            case "reset_confirm": return resetConfirm(r);
            case "legal_documents": return json("items", seed.getJSONArray("legal"));
            case "public_notices": return json("items", seed.getJSONArray("public_notices"));
            case "app_update": return settings.isNull("release") ? json() : json("release", settings.getJSONObject("release"));
            case "logout": r.session.user = 0; return json();
            case "native_activity": return json();
            case "password_change": return passwordChange(user, b);
            case "dashboard": return json("user", publicUser(user), "features", features(), "banners", banners("home_banners"));
            case "app_controls": return features().put("enabled", settings.get("enabled")).put("maintenance_message", settings.get("maintenance_message"));
            case "service_categories": return json("items", seed.getJSONArray("service_categories"), "home_items", seed.getJSONArray("home_service_categories"));
            case "services": return services(r);
            case "service": return service(r.intParam("id"));
            case "service_quote": return json("price", quote(serviceById(b.optInt("service_id")), b.optJSONObject("fields")).toPlainString());
            case "service_order": return serviceOrder(user, r);
            case "orders": return orders(user, r, false);
            case "shop_orders": return orders(user, r, true);
            case "order": return json("order", orderView(ownOrder(user, r.intParam("id"), false)));
            case "shop_order": return json("order", orderView(ownOrder(user, r.intParam("id"), true)));
            case "order_attachment_upload": return attachmentUpload(user, r);
            case "order_file": return orderFile(user, r.intParam("id"), r.intParam("q"));
            case "notifications": return json("title", "Announcements", "items", seed.getJSONArray("announcements"));
            case "notification_inbox": return json("items", inboxOf(user));
            case "notification": return json("notification", noticeById(user, r.intParam("id")));
            case "shop_banners": return json("items", banners("shop_banners"));
            case "shop_categories": return json("items", seed.getJSONArray("shop_categories"));
            case "products": return products(user, r);
            case "product": return json("product", productView(user, productById(r.intParam("id"))));
            case "wishlist_toggle": return wishlistToggle(user, b.optInt("product_id"));
            case "cart": return cart(user);
            case "cart_update": return cartUpdate(user, b);
            case "delivery_quote": return deliveryQuote(user, r.param("district"), r.param("payment_method"));
            case "checkout": return checkout(user, b);
            case "finance_catalog": return financeCatalog(r.param("q"));
            case "finance_quote": return financeQuote(b);
            case "finance_submit": return financeSubmit(user, b);
            case "recharge": return json("user", publicUser(user), "recipients", seed.getJSONObject("recharge").getJSONObject("recipients"),
                    "minimum", seed.getJSONObject("recharge").getString("minimum"), "items", rechargesOf(user));
            case "recharge_submit": return rechargeSubmit(user, b);
            case "software_products": return softwareProducts(r.intParam("page"));
            case "software_product": return json("product", softwareView(softwareById(r.intParam("id"))));
            case "software_cart": return softwareCart(user);
            case "software_cart_update": return softwareCartUpdate(user, b);
            case "software_checkout": return softwareCheckout(user, b);
            case "vendor_pickup": return vendor(user);
            case "vendor_pickup_save": return vendorSave(user, b);
            case "chat": return chat(b.optString("message"));
            case "documents": return json("items", documents(user));
            case "documents_delete": return documentsDelete(user, b);
            case "profile": return json("user", publicUser(user));
            case "profile_save": return profileSave(user, b);
            case "profile_photo_upload": return photoUpload(user, r);
            case "profile_photo": return photo(user, r.intParam("id"));
            default: throw new Fail(404, "Unknown action");
        }
    }

    // ---- sessions and accounts ----

    private long now() { return System.currentTimeMillis() + skew; }

    private String stamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
        return format.format(new Date(now()));
    }

    /** The signed-in user, or 0; a session idle for inactivity_minutes is signed out here. */
    private long signedIn(Session s) {
        if (s == null || s.user == 0) return 0;
        if (now() - s.lastActive >= settings.optInt("inactivity_minutes", 5) * 60_000L) {
            say("session of user " + s.user + " expired after inactivity");
            s.user = 0;
        }
        return s.user;
    }

    private Session newSession(Request r, long user) {
        if (r.session != null) sessions.remove(r.session.id);
        Session s = new Session(hex(16), hex(32));
        if (r.session != null) { s.challenge = r.session.challenge; s.reset = r.session.reset; }
        s.user = user; s.lastActive = now();
        sessions.put(s.id, s);
        r.session = s; r.setCookie = s.id; r.sendCsrf = true;
        return s;
    }

    private JSONObject bootstrap(Request r) throws JSONException {
        if (r.session == null) newSession(r, 0);
        r.sendCsrf = true;
        long user = signedIn(r.session);
        JSONObject reply = json("features", features());
        if (user != 0) return reply.put("user", publicUser(user));
        JSONObject pending = r.session.challenge == null ? null : registrations.get(r.session.challenge);
        if (pending != null) reply.put("registration_pending", json("challenge", r.session.challenge, "email_hint", pending.getString("email_hint")));
        return reply;
    }

    private JSONObject login(Request r) throws JSONException {
        String identity = r.body.optString("identity").trim();
        for (JSONObject user : users.values()) {
            boolean match = user.getString("email").equalsIgnoreCase(identity) || (!digits(identity).isEmpty() && digits(user.getString("phone")).endsWith(digits(identity)) && digits(identity).length() >= 11);
            if (match && user.getString("password").equals(r.body.optString("password"))) {
                newSession(r, user.getLong("id"));
                say("user " + user.getLong("id") + " signed in");
                return bootstrap(r);
            }
        }
        throw new Fail(422, "Wrong e-mail, phone or password.");
    }

    private JSONObject register(Request r) throws JSONException {
        JSONObject b = r.body;
        String name = b.optString("name").trim(), email = b.optString("email").trim().toLowerCase(Locale.ROOT), phone = b.optString("phone").trim();
        if (name.isEmpty()) throw new Fail(422, "Name is required.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "Enter a valid e-mail address.");
        if (!phone.matches("\\+8801[3-9][0-9]{8}")) throw new Fail(422, "Enter a valid Bangladeshi mobile number.");
        if (b.optString("password").length() < 6) throw new Fail(422, "The password needs at least 6 characters.");
        for (JSONObject user : users.values()) {
            if (user.getString("email").equalsIgnoreCase(email) || user.getString("phone").equals(phone)) throw new Fail(422, "An account with this e-mail or phone already exists.");
        }
        if (r.session == null) newSession(r, 0);
        String challenge = hex(16);
        JSONObject pending = json("name", name, "email", email, "phone", phone, "password", b.optString("password"),
                "email_hint", email.charAt(0) + "***" + email.substring(email.indexOf('@')), "session", r.session.id);
        registrations.put(challenge, pending);
        r.session.challenge = challenge;
        issueCode(pending, "registration code for " + email);
        return json("challenge", challenge, "email_hint", pending.getString("email_hint"));
    }

    private void issueCode(JSONObject holder, String label) throws JSONException {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        holder.put("code", code).put("expires", now() + 10 * 60_000L);
        say(label + ": " + code);
    }

    private JSONObject pendingRegistration(Request r) {
        JSONObject pending = registrations.get(r.body.optString("challenge"));
        if (pending == null || !pending.optString("session").equals(r.session.id)) throw new Fail(410, "This registration has expired. Register again.");
        return pending;
    }

    private JSONObject registerVerify(Request r) throws JSONException {
        JSONObject pending = pendingRegistration(r);
        if (pending.getLong("expires") < now()) throw new Fail(422, "The code has expired. Ask for a new one.");
        if (!pending.getString("code").equals(r.body.optString("code"))) throw new Fail(422, "The code is wrong.");
        registrations.remove(r.body.optString("challenge"));
        long id = Collections.max(users.keySet()) + 1;
        users.put(id, json("id", id, "name", pending.get("name"), "email", pending.get("email"), "phone", pending.get("phone"),
                "password", pending.get("password"), "address", "", "balance", "0.00"));
        newSession(r, id).challenge = null;
        say("user " + id + " registered");
        return json("user", publicUser(id), "features", features());
    }

    private JSONObject registerResend(Request r) throws JSONException {
        JSONObject pending = pendingRegistration(r);
        issueCode(pending, "registration code for " + pending.getString("email"));
        return json("_message", "A new code was sent to " + pending.getString("email_hint") + ".");
    }

    private JSONObject resetSend(Request r) throws JSONException {
        String email = r.body.optString("email").trim();
        if (r.session == null) newSession(r, 0);
        r.session.reset = null;
        for (JSONObject user : users.values()) if (user.getString("email").equalsIgnoreCase(email)) {
            r.session.reset = json("user", user.getLong("id"));
            issueCode(r.session.reset, "password reset code for " + user.getString("email"));
        }
        return json("_message", "If the address is registered, a code was sent to it.");
    }

    private JSONObject resetConfirm(Request r) throws JSONException {
        JSONObject reset = r.session == null ? null : r.session.reset;
        if (reset == null || reset.getLong("expires") < now() || !reset.getString("code").equals(r.body.optString("code"))) throw new Fail(422, "The code is wrong or has expired.");
        if (r.body.optString("password").length() < 6) throw new Fail(422, "The password needs at least 6 characters.");
        users.get(reset.getLong("user")).put("password", r.body.optString("password"));
        r.session.reset = null;
        return json("_message", "Password changed. Sign in with the new password.");
    }

    private JSONObject passwordChange(long user, JSONObject b) throws JSONException {
        JSONObject account = users.get(user);
        if (!account.getString("password").equals(b.optString("current_password"))) throw new Fail(422, "The current password is wrong.");
        if (b.optString("new_password").length() < 6) throw new Fail(422, "The password needs at least 6 characters.");
        account.put("password", b.optString("new_password"));
        return json("_message", "Password changed.");
    }

    private JSONObject publicUser(long id) throws JSONException {
        JSONObject u = users.get(id);
        return json("id", id, "name", u.getString("name"), "email", u.getString("email"), "phone", u.getString("phone"),
                "address", u.optString("address"), "balance", u.getString("balance"), "has_photo", photos.containsKey(id));
    }

    /** One source for bootstrap and dashboard features and app_controls (only the last adds the switch). */
    private JSONObject features() throws JSONException {
        JSONObject f = new JSONObject(settings.getJSONObject("features").toString());
        for (String key : new String[]{"inactivity_minutes", "home_message"}) f.put(key, settings.get(key));
        return f;
    }

    // ---- catalogue ----

    private JSONArray banners(String name) throws JSONException {
        JSONArray source = seed.getJSONArray(name), result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject banner = new JSONObject(source.getJSONObject(i).toString());
            result.put(banner.put("image", imageUrl(banner.getString("image"))));
        }
        return result;
    }

    private String imageUrl(String name) { return name.isEmpty() ? "" : origin() + "/images/" + name; }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(array.optJSONObject(i));
        return result;
    }

    private static boolean matches(String name, String q) { return q.isEmpty() || name.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)); }

    /** One page of a filtered list, with has_more. */
    private static JSONObject page(List<JSONObject> all, int page, int size, JSONObject reply) throws JSONException {
        int from = Math.max(0, (Math.max(page, 1) - 1) * size);
        JSONArray items = new JSONArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) items.put(all.get(i));
        return reply.put("items", items).put("has_more", all.size() > from + size);
    }

    private JSONObject services(Request r) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        int category = r.intParam("category_id");
        for (JSONObject s : list(seed.getJSONArray("services"))) {
            if ((category > 0 && s.getInt("category_id") != category) || !matches(s.getString("name"), r.param("q"))) continue;
            found.add(json("id", s.getInt("id"), "name", s.getString("name"), "category", s.getString("category"),
                    "available", s.getBoolean("available"), "price", s.get("price"), "price_label", s.optString("price_label", null), "is_shop", false));
        }
        JSONObject reply = r.intParam("page") <= 1 ? json("banners", banners("service_banners")) : json();
        return page(found, r.intParam("page"), seed.getInt("service_page_size"), reply);
    }

    private JSONObject serviceById(int id) throws JSONException {
        for (JSONObject s : list(seed.getJSONArray("services"))) if (s.getInt("id") == id && s.getBoolean("available")) return s;
        throw new Fail(410, "This service is not available.");
    }

    private JSONObject service(int id) throws JSONException {
        JSONObject s = serviceById(id);
        JSONObject reply = json("service", json("id", id, "name", s.getString("name"), "category", s.getString("category"),
                "price", s.get("price"), "price_label", s.optString("price_label", null), "description", s.getString("description"), "details", s.getString("details")));
        return s.has("form") ? reply.put("form", s.getJSONObject("form")) : reply;
    }

    /** The base price, doubled for express handling, plus 2% of a declared amount. */
    private static BigDecimal quote(JSONObject service, JSONObject fields) {
        BigDecimal price = service.isNull("price") ? BigDecimal.ZERO : new BigDecimal(service.optString("price"));
        if (fields == null) fields = new JSONObject();
        if ("express".equals(fields.optString("passport_type"))) price = price.add(price);
        try { price = price.add(new BigDecimal(fields.optString("amount")).multiply(new BigDecimal("0.02"))); } catch (NumberFormatException ignored) {}
        return price.setScale(2, RoundingMode.HALF_UP);
    }

    private JSONObject productById(int id) throws JSONException {
        for (JSONObject p : list(seed.getJSONArray("products"))) if (p.getInt("id") == id) return p;
        throw new Fail(410, "This product is no longer sold.");
    }

    private JSONObject card(long user, JSONObject p) throws JSONException {
        return json("id", p.getInt("id"), "name", p.getString("name"), "price", p.getString("price"), "category", p.getString("category"),
                "image_url", imageUrl(p.getString("image")), "compare_price", p.getString("compare_price"), "stock", p.getInt("stock"),
                "is_hot", p.getBoolean("is_hot"), "wished", wishlists.getOrDefault(user, Set.of()).contains(p.getInt("id")),
                "has_variants", p.getJSONArray("variants").length() > 0);
    }

    private JSONObject products(long user, Request r) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        int category = r.intParam("category_id");
        for (JSONObject p : list(seed.getJSONArray("products"))) {
            if ((category > 0 && p.getInt("category_id") != category) || !matches(p.getString("name"), r.param("q"))) continue;
            found.add(card(user, p));
        }
        return page(found, r.intParam("page"), seed.getInt("product_page_size"), json());
    }

    private JSONObject productView(long user, JSONObject p) throws JSONException {
        JSONObject view = card(user, p);
        JSONArray reviews = p.getJSONArray("reviews"), images = new JSONArray();
        int sum = 0;
        for (int i = 0; i < reviews.length(); i++) sum += reviews.getJSONObject(i).getInt("rating");
        JSONArray names = p.optJSONArray("images");
        if (names != null) for (int i = 0; i < names.length(); i++) images.put(imageUrl(names.getString(i)));
        return view.put("description", p.getString("description")).put("variants", p.getJSONArray("variants")).put("images", images)
                .put("reviews", json("average", reviews.length() == 0 ? JSONObject.NULL : String.format(Locale.ROOT, "%.1f", sum / (double) reviews.length()),
                        "count", reviews.length(), "items", reviews));
    }

    private JSONObject wishlistToggle(long user, int product) throws JSONException {
        productById(product);
        Set<Integer> wished = wishlists.computeIfAbsent(user, k -> new LinkedHashSet<>());
        if (!wished.remove(product)) wished.add(product);
        return json("wished", wished.contains(product));
    }

    // ---- cart and checkout ----

    private JSONObject variant(JSONObject product, int id) throws JSONException {
        for (JSONObject v : list(product.getJSONArray("variants"))) if (v.getInt("id") == id) return v;
        return null;
    }

    private JSONArray cartLines(long user) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject line : carts.getOrDefault(user, List.of())) {
            JSONObject p = productById(line.getInt("product_id")), v = variant(p, line.getInt("variant_id"));
            items.put(json("id", p.getInt("id"), "variant_id", line.getInt("variant_id"), "image_url", imageUrl(p.getString("image")),
                    "name", p.getString("name"), "sku", v == null ? "" : v.getString("sku"), "price", v == null ? p.getString("price") : v.getString("price"),
                    "quantity", line.getInt("quantity")));
        }
        return items;
    }

    private JSONObject cart(long user) throws JSONException {
        JSONObject districts = new JSONObject();
        for (JSONObject d : list(seed.getJSONArray("districts"))) districts.put(d.getString("key"), d.getString("label"));
        return json("items", cartLines(user), "districts", districts);
    }

    private JSONObject cartUpdate(long user, JSONObject b) throws JSONException {
        List<JSONObject> lines = carts.computeIfAbsent(user, k -> new ArrayList<>());
        int productId = b.optInt("product_id"), variantId = b.optInt("variant_id");
        JSONObject product = productById(productId), line = null;
        for (JSONObject l : lines) if (l.getInt("product_id") == productId && l.getInt("variant_id") == variantId) line = l;
        String action = b.optString("action");
        if (action.equals("remove")) { lines.remove(line); return json(); }
        int quantity = b.optInt("quantity", 0);
        if (quantity < 1 || quantity > 99) throw new Fail(422, "Quantity must be between 1 and 99.");
        JSONObject v = variant(product, variantId);
        if (product.getJSONArray("variants").length() > 0 && v == null) throw new Fail(422, "Choose a variant first.");
        if (action.equals("add")) {
            if (line == null) lines.add(line = json("product_id", productId, "variant_id", variantId, "quantity", 0));
            quantity += line.getInt("quantity");
        } else if (!action.equals("update") || line == null) throw new Fail(422, "Unknown cart change.");
        if (quantity > (v == null ? product.getInt("stock") : v.getInt("stock"))) throw new Fail(422, "Not enough stock.");
        line.put("quantity", quantity);
        return json();
    }

    private long cents(String amount) { return new BigDecimal(amount).movePointRight(2).longValueExact(); }

    private static String money(long cents) { return BigDecimal.valueOf(cents, 2).toPlainString(); }

    private JSONObject deliveryQuote(long user, String district, String payment) throws JSONException {
        JSONArray lines = cartLines(user);
        if (lines.length() == 0) throw new Fail(422, "The cart is empty.");
        JSONObject where = null;
        for (JSONObject d : list(seed.getJSONArray("districts"))) if (d.getString("key").equals(district)) where = d;
        if (where == null) throw new Fail(422, "Choose a district.");
        if (!payment.equals("cod") && !payment.equals("wallet")) throw new Fail(422, "Choose a payment method.");
        long subtotal = 0;
        for (JSONObject line : list(lines)) subtotal += cents(line.getString("price")) * line.getInt("quantity");
        long delivery = Math.max(0, where.getLong("fee_cents") - (payment.equals("wallet") ? seed.getLong("wallet_delivery_discount_cents") : 0));
        String key = hex(16);
        checkoutKeys.put(user, key + "|" + district + "|" + payment + "|" + lines);
        return json("quote", json("subtotal_cents", subtotal, "delivery_cents", delivery, "total_cents", subtotal + delivery), "checkout_key", key);
    }

    private JSONObject checkout(long user, JSONObject b) throws JSONException {
        String district = b.optString("district"), payment = b.optString("payment_method");
        JSONArray lines = cartLines(user);
        if (!(b.optString("checkout_key") + "|" + district + "|" + payment + "|" + lines).equals(checkoutKeys.get(user))) throw new Fail(422, "The cart or delivery changed. Check the price again.");
        if (b.optString("customer_name").trim().isEmpty() || b.optString("address").trim().isEmpty()) throw new Fail(422, "Name and address are required.");
        if (!b.optString("phone").matches("\\+8801[3-9][0-9]{8}")) throw new Fail(422, "Enter a valid mobile number.");
        JSONObject quote = deliveryQuote(user, district, payment).getJSONObject("quote");
        checkoutKeys.remove(user);
        long total = quote.getLong("total_cents");
        if (payment.equals("wallet")) charge(user, total);
        JSONArray items = new JSONArray();
        for (JSONObject line : list(lines)) {
            JSONObject p = productById(line.getInt("id")), v = variant(p, line.getInt("variant_id"));
            JSONObject stock = v == null ? p : v;
            stock.put("stock", stock.getInt("stock") - line.getInt("quantity"));
            items.put(json("image_url", line.getString("image_url"), "name", line.getString("name"), "quantity", line.getInt("quantity"), "price", line.getString("price")));
        }
        carts.remove(user);
        JSONObject order = newOrder(user, "shop", "Shop order");
        order.put("total", money(total)).put("payment_method", payment).put("payment_status", payment.equals("wallet") ? "paid" : "unpaid")
                .put("customer_name", b.optString("customer_name")).put("phone", b.optString("phone")).put("address", b.optString("address"))
                .put("district", district).put("notes", b.optString("order_notes")).put("items", items)
                .put("couriers", new JSONArray().put(json("vendor_name", "Example Shop", "courier_name", "Manual delivery", "consignment_id", "",
                        "manual_reference", "MR-" + order.getInt("id"), "stage", "booked", "provider_status", "pending", "courier_person", "",
                        "courier_phone", "", "events", new JSONArray().put(json("stage", "booked", "created_at", stamp())))));
        return json("id", order.getInt("id"), "_message", "Order placed.");
    }

    private void charge(long user, long cents) throws JSONException {
        JSONObject account = users.get(user);
        long balance = cents(account.getString("balance"));
        if (balance < cents) throw new Fail(422, "Not enough wallet balance.");
        account.put("balance", money(balance - cents));
    }

    // ---- orders ----

    private JSONObject newOrder(long user, String kind, String name) throws JSONException {
        JSONObject order = json("id", ++nextOrder, "user_id", user, "kind", kind, "service_name", name, "status", "pending",
                "created_at", stamp(), "tracking", new JSONArray(), "attachments", new JSONArray(), "has_result", 0);
        track(order, "pending", "Order received");
        orders.add(order);
        notice(user, "Order #" + order.getInt("id"), "We received your order.", kind.equals("shop") ? "shop_order" : "order", order.getInt("id"));
        return order;
    }

    private void track(JSONObject order, String status, String note) {
        order.optJSONArray("tracking").put(json("status", status, "created_at", stamp(), "note", note));
    }

    private JSONObject orderById(int id) {
        for (JSONObject o : orders) if (o.optInt("id") == id) return o;
        throw new Fail(410, "No such order.");
    }

    private JSONObject ownOrder(long user, int id, boolean shop) {
        JSONObject o = orderById(id);
        if (o.optLong("user_id") != user || o.optString("kind").equals("shop") != shop || o.optString("kind").equals("software")) throw new Fail(410, "No such order.");
        return o;
    }

    private JSONObject orderView(JSONObject o) throws JSONException {
        JSONObject view = new JSONObject(o.toString());
        view.remove("user_id");
        if (!o.optString("kind").equals("shop")) view.put("result_filename", "order-" + o.getInt("id") + "-result.txt");
        return view;
    }

    /** The user's order already placed with this body's request_id (the idempotency key), else null. */
    private JSONObject placedBefore(long user, JSONObject b) {
        String id = b.optString("request_id");
        for (JSONObject o : orders) if (o.optLong("user_id") == user && !id.isEmpty() && id.equals(o.optString("request_id"))) return o;
        return null;
    }

    private JSONObject serviceOrder(long user, Request r) throws JSONException {
        JSONObject b = r.body;
        JSONObject placed = placedBefore(user, b);
        if (placed != null) return json("order", json("id", placed.getInt("id")), "_message", "This order was already placed.");
        JSONObject service = serviceById(b.optInt("service_id"));
        JSONObject form = service.optJSONObject("form"), fields = b.optJSONObject("fields");
        if (form == null) throw new Fail(422, "This service takes no orders in the app.");
        if (fields == null) fields = new JSONObject();
        if (b.optString("customer_name").trim().isEmpty()) throw new Fail(422, "Name is required.");
        if (!b.optString("customer_phone").matches("\\+8801[3-9][0-9]{8}")) throw new Fail(422, "Enter a valid mobile number.");
        StringBuilder details = new StringBuilder();
        for (JSONObject field : list(form.getJSONArray("fields"))) {
            String value = fields.optString(field.getString("key")).trim();
            if (field.optBoolean("required") && value.isEmpty()) throw new Fail(422, field.getString("label") + " is required.");
            if (!value.isEmpty()) details.append(field.getString("label")).append(": ").append(value).append('\n');
        }
        JSONArray slots = form.optJSONArray("attachments");
        for (JSONObject slot : slots == null ? List.<JSONObject>of() : list(slots)) {
            boolean given = false;
            for (Part part : r.files) given |= part.name.equals(slot.optString("key", "document"));
            if (slot.optBoolean("required") && !given) throw new Fail(422, slot.getString("label") + " is required.");
        }
        BigDecimal price = quote(service, fields);
        if (!b.optString("quoted_price").isEmpty() && new BigDecimal(b.optString("quoted_price")).compareTo(price) != 0) throw new Fail(422, "The price changed. Check it again.");
        JSONObject order = newOrder(user, "service", service.getString("name"));
        order.put("price", price.toPlainString()).put("customer_name", b.optString("customer_name")).put("customer_phone", b.optString("customer_phone"))
                .put("details", details.toString().trim()).put("request_id", b.optString("request_id")).put("result_link", "");
        for (Part part : r.files) store(order, part);
        return json("order", json("id", order.getInt("id")), "_message", "Order placed.");
    }

    private void store(JSONObject order, Part part) {
        if (part.bytes.length > 10 << 20) throw new Fail(422, "A file is larger than 10 MB.");
        int id = nextFile++;
        files.put(id, part.bytes);
        order.optJSONArray("attachments").put(json("id", id, "filename", part.filename, "mime", part.type, "field", part.name));
    }

    private JSONObject orders(long user, Request r, boolean shop) throws JSONException {
        String filter = r.param("filter");
        List<String> running = shop ? List.of("pending", "processing", "shipped") : List.of("pending", "approved", "processing");
        List<JSONObject> found = new ArrayList<>();
        int total = 0;
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject o = orders.get(i);
            String status = o.getString("status");
            if (o.getLong("user_id") != user || o.getString("kind").equals("shop") != shop || o.getString("kind").equals("software")) continue;
            total++;
            boolean keep = filter.isEmpty() || filter.equals("all") || (filter.equals("running") && running.contains(status))
                    || (filter.equals("cancelled") && (status.equals("cancelled") || status.equals("rejected"))) || filter.equals(status);
            if (keep) found.add(shop ? json("id", o.getInt("id"), "total", o.getString("total"), "status", status, "created_at", o.getString("created_at"))
                    : json("id", o.getInt("id"), "service_name", o.getString("service_name"), "price", o.optString("price"), "status", status, "created_at", o.getString("created_at")));
        }
        return page(found, r.intParam("page"), 10, json("summary", json("total", total)));
    }

    private JSONObject attachmentUpload(long user, Request r) throws JSONException {
        JSONObject order = ownOrder(user, r.body.optInt("order_id"), false);
        if (!List.of("pending", "processing", "approved").contains(order.getString("status"))) throw new Fail(422, "Files can no longer be added to this order.");
        if (r.files.isEmpty()) throw new Fail(422, "Choose a file.");
        for (Part part : r.files) store(order, part);
        track(order, order.getString("status"), "Customer added a file");
        return json("_message", "File added to the order.");
    }

    private Binary orderFile(long user, int orderId, int attachment) throws JSONException {
        JSONObject order = ownOrder(user, orderId, false);
        if (attachment == 0 && order.getInt("has_result") == 1) return new Binary(files.get(-orderId), "text/plain; charset=utf-8");
        for (JSONObject a : list(order.getJSONArray("attachments"))) if (a.getInt("id") == attachment && files.containsKey(attachment)) return new Binary(files.get(attachment), a.getString("mime"));
        throw new Fail(410, "No such file.");
    }

    private JSONArray documents(long user) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject o : orders) if (o.getLong("user_id") == user) for (JSONObject a : list(o.getJSONArray("attachments"))) {
            if (files.containsKey(a.getInt("id"))) items.put(json("id", a.getInt("id"), "path", "uploads/orders/" + o.getInt("id") + "/" + a.getString("filename"),
                    "order_id", o.getInt("id"), "order_status", o.getString("status")));
        }
        return items;
    }

    /** Files of finished orders are deleted; files of orders still running are kept and counted as pending. */
    private JSONObject documentsDelete(long user, JSONObject b) throws JSONException {
        if (!"DELETE".equals(b.optString("confirm"))) throw new Fail(422, "Type DELETE to confirm.");
        JSONArray wanted = b.optJSONArray("documents");
        int deleted = 0, pending = 0;
        for (JSONObject d : list(documents(user))) {
            boolean asked = false;
            for (int i = 0; wanted != null && i < wanted.length(); i++) asked |= wanted.optInt(i) == d.getInt("id");
            if (!asked) continue;
            if (List.of("completed", "delivered", "cancelled", "rejected").contains(d.getString("order_status"))) { files.remove(d.getInt("id")); deleted++; }
            else pending++;
        }
        return json("deleted", deleted, "pending", pending);
    }

    // ---- finance, recharge, software ----

    private JSONObject financeCatalog(String q) throws JSONException {
        JSONObject f = settings.getJSONObject("features"), finance = f.getJSONObject("finance"), seedFinance = seed.getJSONObject("finance");
        switch (q) {
            case "services": return json("available", json("banking", f.getBoolean("banking"), "mobile", finance.getBoolean("mobile"), "data", finance.getBoolean("data")));
            case "mobile": return json("operators", finance.getBoolean("mobile") ? seedFinance.getJSONArray("operators") : new JSONArray());
            case "banking": return json("methods", f.getBoolean("banking") ? seedFinance.getJSONArray("methods") : new JSONArray());
            case "data": return json("packages", finance.getBoolean("data") ? seedFinance.getJSONArray("packages") : new JSONArray());
            default: throw new Fail(422, "Unknown catalogue.");
        }
    }

    /** Mobile top-up: 10 to 5000, no fee. Banking: 500 to 50000 plus the method's fee per cent. Data: the package price. */
    private JSONObject financeQuote(JSONObject b) throws JSONException {
        String mode = b.optString("mode");
        if (!localMobile(b.optString("mobile"))) throw new Fail(422, "Enter a valid mobile number.");
        BigDecimal amount, fee = BigDecimal.ZERO;
        String title;
        JSONObject finance = seed.getJSONObject("finance");
        if (mode.equals("data")) {
            JSONObject pack = null;
            for (JSONObject p : list(finance.getJSONArray("packages"))) if (p.getInt("id") == b.optInt("package_id")) pack = p;
            if (pack == null) throw new Fail(422, "Choose a package.");
            amount = new BigDecimal(pack.getString("price"));
            title = pack.getString("operator_name") + " " + pack.getString("package_name");
        } else {
            try { amount = new BigDecimal(b.optString("amount")); } catch (NumberFormatException e) { throw new Fail(422, "Enter an amount."); }
            if (mode.equals("mobile")) {
                if (!finance.getJSONArray("operators").toString().contains("\"" + b.optString("operator") + "\"")) throw new Fail(422, "Choose an operator.");
                if (amount.compareTo(BigDecimal.TEN) < 0 || amount.compareTo(new BigDecimal(5000)) > 0) throw new Fail(422, "Top-ups are 10 to 5000 Taka.");
                title = b.optString("operator") + " " + b.optString("sim_type") + " top-up";
            } else if (mode.equals("banking")) {
                JSONObject method = null;
                for (JSONObject m : list(finance.getJSONArray("methods"))) if (m.getInt("id") == b.optInt("method_id")) method = m;
                if (method == null) throw new Fail(422, "Choose a method.");
                if (amount.compareTo(new BigDecimal(500)) < 0 || amount.compareTo(new BigDecimal(50000)) > 0) throw new Fail(422, "Banking requests are 500 to 50000 Taka.");
                fee = amount.multiply(new BigDecimal(method.getString("fee"))).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                title = method.getString("method_name") + " " + b.optString("transaction_type").replace('_', ' ');
            } else throw new Fail(422, "Unknown service.");
        }
        amount = amount.setScale(2, RoundingMode.HALF_UP);
        return json("title", title, "amount", amount.toPlainString(), "fee", fee.setScale(2).toPlainString(), "total", amount.add(fee).toPlainString());
    }

    private JSONObject financeSubmit(long user, JSONObject b) throws JSONException {
        JSONObject placed = placedBefore(user, b);
        if (placed != null) return json("_message", "This request was already placed.", "order", json("id", placed.getInt("id")));
        JSONObject quote = financeQuote(b);
        if (!quote.getString("total").equals(b.optString("quoted_total"))) throw new Fail(422, "The price changed. Check it again.");
        charge(user, cents(quote.getString("total")));
        JSONObject order = newOrder(user, "finance", quote.getString("title"));
        order.put("price", quote.getString("total")).put("customer_name", users.get(user).getString("name")).put("customer_phone", b.optString("mobile"))
                .put("details", "Mobile: " + b.optString("mobile")).put("request_id", b.optString("request_id")).put("result_link", "");
        return json("_message", "Request placed. The amount is held from your wallet.", "order", json("id", order.getInt("id")));
    }

    private JSONArray rechargesOf(long user) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = recharges.size() - 1; i >= 0; i--) if (recharges.get(i).getLong("user_id") == user) {
            JSONObject item = new JSONObject(recharges.get(i).toString());
            item.remove("user_id");
            items.put(item);
        }
        return items;
    }

    private JSONObject rechargeSubmit(long user, JSONObject b) throws JSONException {
        JSONObject config = seed.getJSONObject("recharge");
        String method = b.optString("method"), amount = b.optString("amount"), trxid = b.optString("trxid").trim();
        if (config.getJSONObject("recipients").optString(method).trim().isEmpty()) throw new Fail(422, "This method is not available.");
        if (!amount.matches("[0-9]+(\\.[0-9]{1,2})?") || new BigDecimal(amount).compareTo(new BigDecimal(config.getString("minimum"))) < 0
                || new BigDecimal(amount).compareTo(new BigDecimal(1_000_000)) > 0) throw new Fail(422, "The amount must be at least " + config.getString("minimum") + ".");
        if (!trxid.matches("[A-Za-z0-9]{6,30}")) throw new Fail(422, "Enter the transaction ID.");
        if (!localMobile(b.optString("sender_phone"))) throw new Fail(422, "Enter the sending number.");
        for (JSONObject item : recharges) if (item.getString("trxid").equalsIgnoreCase(trxid)) throw new Fail(422, "This transaction ID was already used.");
        recharges.add(json("user_id", user, "method", method, "amount", new BigDecimal(amount).setScale(2).toPlainString(), "trxid", trxid,
                "status", "pending", "rejection_reason", JSONObject.NULL, "created_at", stamp()));
        return json("_message", "Recharge request received.");
    }

    private JSONObject softwareById(int id) throws JSONException {
        for (JSONObject s : list(seed.getJSONArray("software"))) if (s.getInt("id") == id) return s;
        throw new Fail(410, "No such software.");
    }

    private JSONObject softwareView(JSONObject s) throws JSONException {
        return json("id", s.getInt("id"), "name", s.getString("name"), "price", s.getString("price"), "compare_price", s.getString("compare_price"),
                "is_hot", s.getBoolean("is_hot"), "description", s.getString("description"), "image_url", imageUrl(s.getString("image")),
                "images", s.getString("image").isEmpty() ? new JSONArray() : new JSONArray().put(imageUrl(s.getString("image"))));
    }

    private JSONObject softwareProducts(int page) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject s : list(seed.getJSONArray("software"))) all.add(softwareView(s));
        boolean enabled = settings.getJSONObject("features").getBoolean("software");
        return page(enabled ? all : List.of(), page, 10, json("enabled", enabled, "banners", page <= 1 ? banners("service_banners") : new JSONArray()));
    }

    private JSONObject softwareCart(long user) throws JSONException {
        JSONArray items = new JSONArray();
        long total = 0;
        for (int id : softwareCarts.getOrDefault(user, Set.of())) {
            JSONObject s = softwareById(id);
            items.put(json("id", id, "name", s.getString("name"), "price", s.getString("price"), "available", s.getBoolean("available")));
            total += cents(s.getString("price"));
        }
        if (items.length() > 0) softwareKeys.putIfAbsent(user, hex(16));
        return json("items", items, "request_key", items.length() > 0 ? softwareKeys.get(user) : "", "total", money(total));
    }

    private JSONObject softwareCartUpdate(long user, JSONObject b) throws JSONException {
        int id = b.optInt("product_id");
        softwareById(id);
        Set<Integer> cart = softwareCarts.computeIfAbsent(user, k -> new LinkedHashSet<>());
        if (b.optString("operation").equals("add")) cart.add(id); else cart.remove(id);
        softwareKeys.remove(user);
        return json();
    }

    private JSONObject softwareCheckout(long user, JSONObject b) throws JSONException {
        JSONObject cart = softwareCart(user);
        if (cart.getJSONArray("items").length() == 0 || !b.optBoolean("confirm") || !b.optString("request_key").equals(softwareKeys.get(user))) throw new Fail(422, "The cart changed. Open it again.");
        for (JSONObject item : list(cart.getJSONArray("items"))) if (!item.getBoolean("available")) throw new Fail(422, item.getString("name") + " is not ready for download yet.");
        charge(user, cents(cart.getString("total")));
        JSONObject order = json("id", ++nextOrder, "user_id", user, "kind", "software", "status", "completed", "items", cart.getJSONArray("items"),
                "total", cart.getString("total"), "attachments", new JSONArray());
        orders.add(order);
        softwareCarts.remove(user);
        softwareKeys.remove(user);
        return json("download_path", "/user/software/software_downloads?order=" + order.getInt("id"), "_message", "Paid from your wallet.");
    }

    // ---- profile, vendor, chat, notices ----

    private JSONObject profileSave(long user, JSONObject b) throws JSONException {
        if (b.optString("name").trim().isEmpty()) throw new Fail(422, "Name is required.");
        users.get(user).put("name", b.optString("name").trim()).put("address", b.optString("address").trim());
        return json("user", publicUser(user), "_message", "Profile saved.");
    }

    private JSONObject photoUpload(long user, Request r) throws JSONException {
        Part photo = r.files.isEmpty() ? null : r.files.get(0);
        if (photo == null || !photo.name.equals("photo") || !List.of("image/jpeg", "image/png", "image/webp").contains(photo.type)) throw new Fail(422, "Send a JPG, PNG or WebP photo.");
        if (photo.bytes.length > 2 << 20) throw new Fail(422, "The photo is larger than 2 MB.");
        photos.put(user, photo.bytes);
        return json("user", publicUser(user));
    }

    private Binary photo(long user, int id) {
        byte[] bytes = id == user ? photos.get(user) : null;
        if (bytes == null) throw new Fail(410, "No photo.");
        return new Binary(bytes, "application/octet-stream");
    }

    private JSONObject vendor(long user) throws JSONException {
        JSONObject vendor = seed.getJSONObject("vendors").optJSONObject(Long.toString(user));
        if (vendor == null) throw new Fail(403, "This account has no vendor store.");
        return vendor;
    }

    private JSONObject vendorSave(long user, JSONObject b) throws JSONException {
        JSONObject vendor = vendor(user);
        if (b.optString("store_name").trim().isEmpty() || !localMobile(b.optString("store_phone"))) throw new Fail(422, "Store name and a valid phone are required.");
        vendor.put("vendor", json("store_name", b.optString("store_name").trim(), "phone", b.optString("store_phone").trim(),
                "address", b.optString("store_address").trim(), "description", b.optString("store_description")));
        vendor.put("pickup", json("contact", b.optString("pickup_contact").trim(), "hours", b.optString("pickup_hours").trim(), "instructions", b.optString("pickup_instructions").trim()));
        return json("_message", "Pickup details saved.");
    }

    /** Answers from the catalogue: services and products whose names share a word with the question. */
    private JSONObject chat(String message) throws JSONException {
        if (message.trim().isEmpty()) throw new Fail(422, "Write a question.");
        Set<String> words = new LinkedHashSet<>();
        for (String word : message.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (word.length() > 2) words.add(word);
        StringBuilder answer = new StringBuilder();
        JSONObject source = null;
        for (JSONObject s : list(seed.getJSONArray("services"))) if (shares(s.getString("name"), words) && s.getBoolean("available")) {
            if (source == null) { answer.append("# Services\n"); source = json("url", "/service_details?id=" + s.getInt("id"), "title", s.getString("name")); }
            answer.append("- ").append(s.getString("name")).append(": ").append(s.isNull("price") ? s.optString("price_label") : s.getString("price") + " Taka").append('\n');
        }
        boolean products = false;
        for (JSONObject p : list(seed.getJSONArray("products"))) if (shares(p.getString("name"), words)) {
            if (!products) answer.append("# Shop\n");
            products = true;
            answer.append("- ").append(p.getString("name")).append(": ").append(p.getString("price")).append(" Taka\n");
        }
        if (answer.length() == 0) answer.append("I found nothing for that. See all our services:\n");
        if (source == null) source = json("url", "/services", "title", "All services");
        return json("answer", answer.toString().trim(), "sources", new JSONArray().put(source));
    }

    private static boolean shares(String name, Set<String> words) {
        for (String word : name.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) if (words.contains(word)) return true;
        return false;
    }

    /** Puts a notice in a user's inbox, as staff or the order flow do. */
    public synchronized void notice(long user, String title, String message, String route, int resource) {
        inbox.add(json("id", nextNotice++, "user_id", user, "title", title, "message", message, "route", route, "resource_id", resource, "created_at", stamp()));
    }

    private JSONArray inboxOf(long user) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = inbox.size() - 1; i >= 0; i--) if (inbox.get(i).getLong("user_id") == user) {
            JSONObject n = inbox.get(i);
            items.put(json("id", n.getInt("id"), "title", n.getString("title"), "message", n.getString("message"), "created_at", n.getString("created_at")));
        }
        return items;
    }

    private JSONObject noticeById(long user, int id) throws JSONException {
        for (JSONObject n : inbox) if (n.getInt("id") == id && n.getLong("user_id") == user) {
            JSONObject view = new JSONObject(n.toString());
            view.remove("user_id");
            return view;
        }
        throw new Fail(410, "No such notice.");
    }

    // ---- helpers ----

    /** A solid placeholder PNG whose colour comes from the name, so different images look different. */
    private Binary image(String name) {
        if (!name.matches("[a-z0-9-]+\\.png")) throw new Fail(404, "No such image");
        int rgb = name.hashCode() & 0x7f7f7f | 0x404040, w = 64, h = 48;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int at = y * (1 + w * 3) + 1 + x * 3;
            raw[at] = (byte) (rgb >> 16); raw[at + 1] = (byte) (rgb >> 8); raw[at + 2] = (byte) rgb;
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream(), png = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new Binary(png.toByteArray(), "image/png");
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] header = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(header);
        crc.update(data);
        for (long value : new long[]{data.length}) out.writeBytes(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
        out.writeBytes(header);
        out.writeBytes(data);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    private static String digits(String value) { return value.replaceAll("[^0-9]", ""); }

    /** A Bangladeshi mobile number written any common way: its digits are 01XXXXXXXXX, maybe after 88. */
    private static boolean localMobile(String value) { return digits(value).matches("(88)?01[3-9][0-9]{8}"); }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder out = new StringBuilder();
        for (byte b : random) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static void put(JSONObject target, String key, Object value) {
        try { target.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    static JSONObject json(Object... pairs) {
        JSONObject result = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) put(result, (String) pairs[i], pairs[i + 1]);
        return result;
    }

    private void say(String line) {
        log.add(line);
        System.out.println("[stand-in] " + line);
    }
}
