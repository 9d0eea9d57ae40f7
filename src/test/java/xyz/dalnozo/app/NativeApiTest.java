/*
 * Calls the shared NativeApi instance directly against Ui.SERVER. The tests cover error text and
 * statuses, callback delivery on the main looper, dropping of unwanted reads, the inactivity clock
 * and the own-origin check. All of them go through the one shared instance, so the tests that
 * depend on being signed out call clearSession first.
 */
package xyz.dalnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NativeApi's errors, delivery and idle clock, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {
    /**
     * The server's origin, used to build URLs on and off it.
     */
    private final String origin = Ui.SERVER.origin();
    private final NativeApi api = NativeApi.shared(RuntimeEnvironment.getApplication());

    /** Sends a call and waits for its callback on the main looper: {data, error, status}. */
    private Object[] call(String action, JSONObject body) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        api.call(action, body, (data, error, status) -> result.set(new Object[]{data, error, status}));
        // The callback never runs inside api.call itself. It arrives only when the main looper is
        // run.
        assertNull("never delivered inside the call", result.get());
        long end = System.currentTimeMillis() + 10_000;
        while (result.get() == null && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return result.get();
    }

    @Test public void errorsComeBackThroughTheCallbackWithTheirStatus() {
        api.clearSession();
        // An action carrying "&" and an apostrophe is refused with status 0, a value no HTTP reply
        // has, and a String error.
        Object[] refused = call("products&q=it's", null);
        assertEquals(0, refused[2]);
        assertTrue(refused[1] instanceof String);
        Object[] unknown = call("no_such_action", null);
        assertEquals(404, unknown[2]);
        // Error text carries extra lines, such as the action name here and the time and HTTP
        // status below.
        assertTrue(((String) unknown[1]).contains("\nAction: no_such_action"));
        Object[] guest = call("profile", null);
        assertEquals(401, guest[2]);
        assertEquals("Please sign in again.", guest[1]);
        Object[] noToken = call("logout", new JSONObject());
        assertEquals(403, noToken[2]);
        assertTrue(((String) noToken[1]).contains("\nTime: ") && ((String) noToken[1]).contains("\nHTTP: 403"));
        // bootstrap succeeds without a session.
        assertNull(call("bootstrap", null)[1]);
        Object[] wrong = call("login", NativeApi.obj("identity", "customer@example.com", "password", "nope"));
        assertEquals(422, wrong[2]);
        assertEquals("Wrong e-mail, phone or password.", wrong[1]);
        // A successful login stores the session, so profile then succeeds. After clearSession,
        // profile gives 401 again.
        Object[] signedIn = call("login", NativeApi.obj("identity", "customer@example.com", "password", "secret123"));
        assertEquals(1, ((JSONObject) signedIn[0]).optJSONObject("user").optInt("id"));
        assertNull(call("profile", null)[1]);
        api.clearSession();
        assertEquals(401, call("profile", null)[2]);
    }

    @Test public void readsNoLongerWantedAreDropped() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        // The supplier reports the read as unwanted. After a 300 ms wait and running the queued
        // looper work, no callback is expected to have been delivered.
        api.callRead("bootstrap", () -> false, (data, error, status) -> seen.set("delivered"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(seen.get());
    }

    @Test public void idleClockCountsFromTheLastActivity() {
        api.clearSession();
        api.setInactivityMinutes(2);
        assertFalse(api.idleExpired());
        // A two-minute limit gives 120,000 ms before any activity is recorded.
        assertEquals(120_000L, api.idleRemaining());
        api.ensureUserActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // A second ensureUserActivity does not restart the clock: 120,000 − 90,000 = 30,000 ms
        // remain.
        api.ensureUserActivity();
        assertEquals(30_000L, api.idleRemaining());
        api.recordUserActivity();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(api.idleExpired());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After recordUserActivity restarts the clock, it has not expired at 119 s but has at
        // exactly 120 s.
        assertTrue(api.idleExpired());
    }

    @Test public void ownOriginMeansSameSchemeHostAndPort() {
        assertTrue(NativeApi.isOwnOrigin(origin + "/images/a.png"));
        // Inserting "1" before the port changes the port, for example :8080 to :18080, so the URL
        // is refused.
        assertFalse(NativeApi.isOwnOrigin(origin.replace("127.0.0.1:", "127.0.0.1:1") + "/a.png"));
        // A URL with user info before the host, a relative path and null are all refused.
        assertFalse(NativeApi.isOwnOrigin(origin.replace("http://", "http://user@") + "/a.png"));
        assertFalse(NativeApi.isOwnOrigin("/images/a.png"));
        assertFalse(NativeApi.isOwnOrigin(null));
        // Keys whose value is null are left out of the object.
        assertEquals("{\"a\":1}", NativeApi.obj("a", 1, "b", null).toString());
    }
}
