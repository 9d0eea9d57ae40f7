package xyz.dalnozo.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * The push owner, its epoch, the binding that notification intents carry and the newest notice
 * shown, kept in a private preferences file.
 */
final class PushState {
    private PushState() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("push_state", Context.MODE_PRIVATE);
    }

    static synchronized JSONObject read(Context c) {
        SharedPreferences p = prefs(c);
        return NativeApi.obj("owner", p.getLong("owner", 0L), "epoch", p.getLong("epoch", 0L),
                "binding_id", p.getString("binding_id", ""), "last_notice", p.getInt("last_notice", 0));
    }

    /** A new owner, or a fresh sign-in, starts a new epoch and binding with nothing seen yet. */
    static synchronized void authenticate(Context c, long owner, boolean fresh) {
        SharedPreferences p = prefs(c);
        if (!fresh && p.getLong("owner", 0L) == owner) return;
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder binding = new StringBuilder();
        for (byte b : random) binding.append(String.format("%02x", b & 0xff));
        store(p, owner, binding.toString());
    }

    static synchronized boolean asked(Context c) { return prefs(c).getBoolean("asked", false); }

    static synchronized void markAsked(Context c) { prefs(c).edit().putBoolean("asked", true).commit(); }

    /** Drops the owner and binding, so in-flight polls and pending notice intents are refused. */
    static synchronized void revoke(Context c, boolean all) { store(prefs(c), 0L, ""); }

    static synchronized void markSeen(Context c, long owner, long epoch, int latest) {
        SharedPreferences p = prefs(c);
        if (p.getLong("owner", 0L) != owner || p.getLong("epoch", 0L) != epoch) return;
        p.edit().putInt("last_notice", Math.max(p.getInt("last_notice", 0), latest)).commit();
    }

    private static void store(SharedPreferences p, long owner, String binding) {
        p.edit().putLong("owner", owner).putLong("epoch", p.getLong("epoch", 0L) + 1)
                .putString("binding_id", binding).putInt("last_notice", 0).commit();
    }
}
