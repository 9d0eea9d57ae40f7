/*
 * Checks PushPolicy's rules for accepting a push and for which pages a notice may open, and walks
 * PushState's stored record through one sequence. The record holds owner, epoch, binding_id and
 * last_notice. The state test runs authenticate, markSeen, repeat and forced authenticate, then
 * revoke, and each step's assertions depend on the steps before it. The first read expects the
 * empty record, because Robolectric gives each test a fresh application.
 */
package xyz.dalnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that tie pushes to the signed-in owner and decide which pages a notice may open. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    /**
     * 32 lowercase hex characters, the same format PushState gives a binding id.
     */
    private static final String BINDING = "0123456789abcdef0123456789abcdef";

    @Test public void pushIsAcceptedOnlyForTheStoredOwnerAndBinding() {
        // A push is accepted only with a nonzero owner, two equal non-empty bindings and a plain
        // numeric id.
        assertTrue(PushPolicy.accepts(7, BINDING, BINDING, "42"));
        assertFalse(PushPolicy.accepts(0, BINDING, BINDING, "42"));
        assertFalse(PushPolicy.accepts(7, "", "", "42"));
        // Equal bindings in uppercase are still refused, so case matters.
        assertFalse(PushPolicy.accepts(7, BINDING.toUpperCase(), BINDING.toUpperCase(), "42"));
        assertFalse(PushPolicy.accepts(7, BINDING, null, "42"));
        assertFalse(PushPolicy.accepts(7, BINDING, BINDING, null));
        // Ids with a leading zero or of ten digits are refused, along with null.
        assertFalse(PushPolicy.accepts(7, BINDING, BINDING, "042"));
        assertFalse(PushPolicy.accepts(7, BINDING, BINDING, "1234567890"));
    }

    @Test public void routesNeedAResourceExactlyWhenTheyShowOne() {
        // "order" and "software_product" need a resource id above zero. "recharge" and "vendor"
        // open with 0, while "home" is refused when given a resource.
        assertTrue(PushPolicy.route("order", 5) && PushPolicy.route("software_product", 1));
        assertTrue(PushPolicy.route("recharge", 0) && PushPolicy.route("vendor", 0));
        assertFalse(PushPolicy.route("order", 0));
        assertFalse(PushPolicy.route("home", 3));
        for (String closed : new String[]{"login", "register", "reset", "verify_email", "checkout", "finance", "elsewhere", null}) {
            // Each listed page, and null, is refused with and without a resource.
            assertFalse(String.valueOf(closed), PushPolicy.route(closed, 0) || PushPolicy.route(closed, 4));
        }
    }

    @Test public void stateStartsANewBindingPerOwnerAndRevokesEverything() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("{\"owner\":0,\"epoch\":0,\"binding_id\":\"\",\"last_notice\":0}", PushState.read(c).toString());
        PushState.authenticate(c, 7, false);
        JSONObject first = PushState.read(c);
        // The first authenticate for owner 7 creates a 32-character lowercase hex binding.
        assertTrue(first.getString("binding_id").matches("[0-9a-f]{32}"));
        PushState.markSeen(c, 7, first.getLong("epoch"), 12);
        PushState.markSeen(c, 7, first.getLong("epoch"), 9);
        PushState.markSeen(c, 7, first.getLong("epoch") - 1, 30);
        // last_notice only rises: 9 after 12 is ignored, and 30 under the previous epoch is
        // ignored, so 12 stays.
        assertEquals(12, PushState.read(c).getInt("last_notice"));
        PushState.authenticate(c, 7, false);
        // Authenticating the same owner again without forcing keeps the binding.
        assertEquals(first.getString("binding_id"), PushState.read(c).getString("binding_id"));
        PushState.authenticate(c, 7, true);
        JSONObject fresh = PushState.read(c);
        assertNotEquals(first.getString("binding_id"), fresh.getString("binding_id"));
        // A forced authenticate makes a new binding and resets last_notice to 0.
        assertEquals(0, fresh.getInt("last_notice"));
        PushState.markAsked(c);
        PushState.revoke(c, true);
        JSONObject revoked = PushState.read(c);
        assertEquals(0, revoked.getLong("owner"));
        assertEquals("", revoked.getString("binding_id"));
        // Revoking clears the owner and binding and raises the epoch, so markSeen calls with an
        // older epoch are ignored.
        assertTrue(revoked.getLong("epoch") > fresh.getLong("epoch"));
        assertTrue("the prompt is not asked again after sign-out", PushState.asked(c));
    }
}
