/*
 * Runs every request on a pool of daemon worker threads and hands each result to the main thread
 * through one Handler. exchange builds the URL from an action string that ApiAction.validate must
 * accept, and attaches the in-memory cookies and, on writes only, the CSRF token. keepSession
 * stores the reply's cookies and token unless clearSession bumped the session counter while the
 * request ran. ApiResponsePolicy sorts replies into data or a readable error, with a diagnostics
 * block appended where useful. Avatars share the same pool, an eight-entry cache and an epoch
 * counter that close bumps, and the idle timer is read from SystemClock.elapsedRealtime.
 */
package xyz.dalnozo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's client for the native API. Every action goes through ApiAction.validate, reads are
 * GET, writes are JSON POST (multipart when files go along), and every callback is posted to the
 * main thread. The session cookie and CSRF token live in memory only.
 */
public final class NativeApi {
    /**
     * Runs on the main thread. error is null only on success; a refused request can still carry
     * the server's JSON in data. status is the HTTP code, or 0 when no response was read.
     */
    public interface Callback { void done(JSONObject data, String error, int status); }

    /** A file copied into the cache, with the metadata it is sent under. */
    public static final class Upload {
        public final File file;
        public final String name, mime, field;

        /**
         * The name and mime type are passed through UploadMetadata before being stored; field is
         * kept exactly as given and later written unquoted-checked into the multipart header.
         */
        public Upload(File file, String name, String mime, String field) {
            this.file = file;
            this.name = UploadMetadata.safeName(name);
            this.mime = UploadMetadata.safeMime(mime);
            this.field = field;
        }
    }

    /** What one exchange gave: data on success, else a user-facing error. */
    private static final class Reply {
        /**
         * A status of 0 means no HTTP response was read.
         */
        JSONObject data; String error; int status;
        Reply(JSONObject data, String error, int status) { this.data = data; this.error = error; this.status = status; }
    }

    /**
     * When the system property api.origin is set, it replaces the origin from the build config.
     */
    private static final String ORIGIN = System.getProperty("api.origin", BuildConfig.API_ORIGIN);
    private static NativeApi shared;

    /**
     * A cached pool starts a new thread whenever all existing ones are busy; daemon threads do not
     * keep the JVM alive.
     */
    private final ExecutorService work = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "native-api");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * LruCache counts each entry as 1 by default, so at most eight decoded bitmaps are kept, keyed
     * by user id.
     */
    private final LruCache<Long, Bitmap> avatars = new LruCache<>(8);
    /**
     * Maps a cookie name to its full "name=value" pair; the values are joined with "; " into the
     * Cookie header.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private String csrf;
    /** Bumped by clearSession, so replies of an earlier session never restore its cookie. */
    private int session;
    /** Bumped by close, so avatar decodes still running are not delivered. */
    private volatile int avatarEpoch;
    /**
     * -1 means no activity has been recorded yet, so the idle clock has not started.
     */
    private long lastActivity = -1;
    private int inactivityMinutes = 5;

    private NativeApi() {}

    /**
     * Lazily creates one instance; synchronized so two first calls on different threads still
     * share it.
     */
    public static synchronized NativeApi shared(Context context) {
        if (shared == null) shared = new NativeApi();
        return shared;
    }

    /** Builds an object from name and value pairs; a null value leaves its name out. */
    public static JSONObject obj(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            // The loop stops once fewer than two items remain, so an odd trailing name is dropped:
            // obj("a", 1, "b") gives {"a":1}. Names must be Strings; a JSONException, such as for
            // a null name, becomes an IllegalArgumentException.
            for (int i = 0; i + 1 < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
        return result;
    }

    /** Same scheme, host and port as the API origin, with no user info. */
    public static boolean isOwnOrigin(String url) {
        try {
            // A relative URL has no scheme or host and so returns false, as does any string URI
            // cannot parse.
            URI own = new URI(ORIGIN), other = new URI(url);
            return other.getScheme() != null && other.getHost() != null && other.getRawUserInfo() == null
                    && other.getScheme().equalsIgnoreCase(own.getScheme())
                    && other.getHost().equalsIgnoreCase(own.getHost()) && port(other) == port(own);
        } catch (Exception e) { return false; }
    }

    private static int port(URI uri) {
        return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    public void call(String action, JSONObject body, Callback cb) { call(action, body, null, cb); }

    /** Without a body or file this is a GET; otherwise a POST carrying the CSRF token. */
    public void call(String action, JSONObject body, Upload file, Callback cb) {
        send(action, body, file == null ? null : Collections.singletonList(file), null, cb);
    }

    /** A GET whose result is dropped, without a callback, once wanted turns false. */
    public void callRead(String action, BooleanSupplier wanted, Callback cb) { send(action, null, null, wanted, cb); }

    public void callAttachments(String action, JSONObject body, List<Upload> files, Callback cb) {
        // A null body becomes {}, so this is always a POST: multipart when files is non-null,
        // plain JSON otherwise.
        send(action, body == null ? new JSONObject() : body, files, null, cb);
    }

    /** Copies an order's result file (attachment 0) or attachment into out, and always closes out. */
    public void download(int orderId, int attachmentId, OutputStream out, Callback cb) {
        work.execute(() -> {
            Reply reply;
            // try-with-resources closes out even when the exchange fails. Only a 2xx body is
            // copied into it, so a refused download leaves out empty. If closing throws, the reply
            // becomes a connection failure with status 0.
            try (OutputStream sink = out) {
                reply = exchange("order_file&id=" + orderId + "&q=" + attachmentId, null, null, sink);
            } catch (Exception e) {
                reply = new Reply(null, ApiResponsePolicy.connectionFailure(e), 0);
            }
            // The lambda needs an effectively final copy of reply.
            Reply done = reply;
            main.post(() -> cb.done(done.data, done.error, done.status));
        });
    }

    /** Shows the user's photo once it is decoded, if the view still wants this user. */
    public void loadAvatar(ImageView view, long userId) {
        String wanted = "avatar:" + userId;
        // The tag is set before the cache is checked, so a decode started earlier for another user
        // on this view fails the check when it finishes.
        view.setTag(wanted);
        Bitmap cached = avatars.get(userId);
        // A cache hit is shown at once, with no request.
        if (cached != null) { view.setImageBitmap(cached); return; }
        // Snapshot of the epoch; close changes it, and the main-thread check drops the result.
        int epoch = avatarEpoch;
        work.execute(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // On any error the view is left as it was and nothing is reported.
            if (exchange("profile_photo&id=" + userId, null, null, bytes).error != null) return;
            byte[] image = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions into options.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 512) options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
            if (bitmap == null) return;
            main.post(() -> {
                // Checked on the main thread, where close also runs, so a decode finishing after
                // close never reaches the cache or the view.
                if (epoch != avatarEpoch) return;
                avatars.put(userId, bitmap);
                if (wanted.equals(view.getTag())) view.setImageBitmap(bitmap);
            });
        });
    }

    /** Sessions are kept in memory only; there is no disk store to turn on. */
    public void rememberSession(boolean persist) {}

    /**
     * Bumping session makes keepSession ignore replies to requests started before now;
     * lastActivity -1 stops the idle clock.
     */
    public synchronized void clearSession() {
        cookies.clear();
        csrf = null;
        lastActivity = -1;
        session++;
    }

    public synchronized void setInactivityMinutes(int minutes) { inactivityMinutes = minutes; }

    public synchronized boolean idleExpired() {
        // False until activity is recorded. Minutes are multiplied as a long; 5 gives 300000 ms,
        // and exactly that much elapsed already counts as expired.
        return lastActivity >= 0 && SystemClock.elapsedRealtime() - lastActivity >= inactivityMinutes * 60_000L;
    }

    public synchronized long idleRemaining() {
        long timeout = inactivityMinutes * 60_000L;
        // The full timeout when the clock has not started; negative once the timeout has passed.
        return lastActivity < 0 ? timeout : lastActivity + timeout - SystemClock.elapsedRealtime();
    }

    public synchronized void recordUserActivity() { lastActivity = SystemClock.elapsedRealtime(); }

    /**
     * Starts the clock only if it is not running, so repeated calls never push the deadline back.
     */
    public synchronized void ensureUserActivity() { if (lastActivity < 0) recordUserActivity(); }

    public void close() {
        // Decodes still running compare this epoch before delivering; the worker pool itself keeps
        // running.
        avatarEpoch++;
        avatars.evictAll();
    }

    private void send(String action, JSONObject body, List<Upload> files, BooleanSupplier wanted, Callback cb) {
        work.execute(() -> {
            // Checked first so a read no longer wanted costs no request.
            if (wanted != null && !wanted.getAsBoolean()) return;
            Reply reply = exchange(action, body, files, null);
            // Checked again because wanted can turn false while the request runs; then the
            // callback is never called.
            if (wanted != null && !wanted.getAsBoolean()) return;
            main.post(() -> cb.done(reply.data, reply.error, reply.status));
        });
    }

    /** One HTTP exchange on a worker thread. With a sink, a 2xx body is copied there. */
    private Reply exchange(String action, JSONObject body, List<Upload> files, OutputStream sink) {
        // The action name is the text before the first '&': "order_file&id=7&q=0" gives
        // "order_file". It labels diagnostics and triggers the avatar eviction below; null gives
        // "".
        String name = action == null ? "" : action.split("&", 2)[0];
        int status = 0;
        HttpURLConnection connection = null;
        try {
            // If validate refuses the action it throws, the catch below reports it with status 0,
            // and nothing is sent.
            URL url = new URL(ORIGIN + "/native-api.php?action=" + ApiAction.validate(action));
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx status reaches ApiResponsePolicy.failure, which
            // reports it.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(15_000);
            // Uploads get 180 s to read a reply instead of 30 s.
            connection.setReadTimeout(files == null ? 30_000 : 180_000);
            connection.setRequestProperty("Accept", "application/json");
            int started;
            // The session number is read under the same lock as the cookies and token, so
            // keepSession can tell whether clearSession ran while this request was in flight.
            synchronized (this) {
                started = session;
                if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", String.join("; ", cookies.values()));
                if (csrf != null && (body != null || files != null)) connection.setRequestProperty("X-CSRF-Token", csrf);
            }
            if (body != null || files != null) write(connection, body == null ? new JSONObject() : body, files);
            status = connection.getResponseCode();
            // Runs for every status and before the body is read, so cookies from error replies are
            // kept as well.
            keepSession(connection, started);
            // The error stream can be null; the null check below then leaves the text empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Downloads stream a 2xx body into the sink and return an empty object as data.
            if (sink != null && status / 100 == 2) {
                copy(in, sink);
                return new Reply(new JSONObject(), null, status);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) copy(in, text);
            // Decoded as UTF-8 whatever charset the Content-Type names.
            String raw = text.toString("UTF-8");
            // A non-null result means the reply is unusable, for example a non-JSON content type
            // or a redirect; diagnostics are then appended for every status.
            String error = ApiResponsePolicy.failure(status, connection.getContentType(), raw);
            if (error != null) return new Reply(null, error + diagnostics(connection, status, name), status);
            JSONObject json = null;
            // A blank body counts as {}; unparsable JSON leaves json null.
            try { json = new JSONObject(raw.trim().isEmpty() ? "{}" : raw); } catch (JSONException ignored) {}
            if (status / 100 == 2) {
                if (json == null) return new Reply(null, "সার্ভারের উত্তর পড়া যায়নি।", status);
                // A successful photo upload empties the avatar cache, so the next loadAvatar
                // fetches the new photo.
                if (name.equals("profile_photo_upload")) avatars.evictAll();
                return new Reply(json, null, status);
            }
            String message = json == null ? "" : json.optString("message").trim();
            // The server's message is preferred; otherwise a fixed text naming the status. A 422
            // with {"message":"x"} gives error "x", keeps the JSON as data and, as 422 is below
            // 500, adds no diagnostics.
            if (message.isEmpty()) message = "অনুরোধটি গ্রহণ করা হয়নি (HTTP " + status + ")।";
            return new Reply(json, message + (status == 403 || status >= 500 ? diagnostics(connection, status, name) : ""), status);
        } catch (Exception e) {
            // connection is still null if the failure came before openConnection; status 0 keeps
            // diagnostics from reading headers.
            return new Reply(null, ApiResponsePolicy.connectionFailure(e) + diagnostics(connection, 0, name), 0);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** A JSON body, or multipart: the JSON as part "payload", then one part per file. */
    private static void write(HttpURLConnection connection, JSONObject body, List<Upload> files) throws Exception {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        if (files == null) {
            connection.setRequestProperty("Content-Type", "application/json");
            // The JSON length is known, so it is sent with a fixed length.
            connection.setFixedLengthStreamingMode(json.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(json); }
            return;
        }
        // A fresh random boundary for each request.
        String boundary = "native-" + UUID.randomUUID();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Chunked streaming means the files' total size need not be known before sending.
        connection.setChunkedStreamingMode(64 * 1024);
        try (OutputStream out = connection.getOutputStream()) {
            // The JSON payload always comes first, before any file part.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"payload\"\r\n"
                    + "Content-Type: application/json\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(json);
            for (Upload file : files) {
                out.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.field
                        + "\"; filename=\"" + file.name + "\"\r\nContent-Type: " + file.mime + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                // Each file is streamed from disk and its stream closed before the next part
                // starts.
                try (InputStream in = new FileInputStream(file.file)) { copy(in, out); }
            }
            // The final delimiter is the boundary followed by "--".
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Keeps the reply's cookies and a valid CSRF token, unless the session was cleared meanwhile. */
    private synchronized void keepSession(HttpURLConnection connection, int started) {
        // The session was cleared while this request ran, so nothing from its reply is kept.
        if (started != session) return;
        // Header names are case-insensitive, so "Set-cookie" counts as well.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // getHeaderFields has a null key for the status line, which fails this comparison.
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String cookie : header.getValue()) {
                // "sid=abc; Path=/; HttpOnly" keeps "sid=abc" under the name "sid", dropping the
                // attributes; a later cookie of the same name replaces it. A pair with no '=' or
                // an empty name is skipped.
                String pair = cookie.split(";", 2)[0].trim();
                int equals = pair.indexOf('=');
                if (equals > 0) cookies.put(pair.substring(0, equals), pair);
            }
        }
        String token = connection.getHeaderField("X-CSRF-Token");
        // A missing or invalid token keeps the previous one.
        if (ApiResponsePolicy.validCsrf(token)) csrf = token;
    }

    private static String diagnostics(HttpURLConnection connection, int status, String action) {
        // Built per call, so worker threads never share a SimpleDateFormat.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder details = new StringBuilder("\nTime: ").append(utc.format(new Date()))
                .append("\nHTTP: ").append(status).append("\nAction: ").append(action);
        // Server headers are read only when a response arrived; the safeDiagnosticHeader checks
        // yield null for values such as ones with line breaks, and those lines are then omitted.
        if (connection != null && status > 0) {
            String server = ApiResponsePolicy.safeDiagnosticHeader(connection.getHeaderField("Server"));
            String request = ApiResponsePolicy.safeDiagnosticHeader(connection.getHeaderField("X-Request-Id"));
            if (server != null) details.append("\nServer: ").append(server);
            if (request != null) details.append("\nRequest-Id: ").append(request);
        }
        return details.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[16 * 1024];
        // Neither stream is closed here; callers close them.
        for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
    }
}
