/*
 * Polls app_controls every five seconds on the main thread. It calls the change consumer only when
 * a compact signature of the settings differs from the last one recorded. applied() records
 * settings the caller already shows, so a matching poll stays silent. stop() bumps a lifecycle
 * counter that makes callbacks from earlier runs inert.
 */
package xyz.dalnozo.app;

import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Polls app controls and reports changes while running. */
final class HomeAppControls {
    private static final long POLL_INTERVAL_MS = 5_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;
    private final Supplier<NativeApi> api;
    private final BooleanSupplier ready;
    private final IntSupplier currentScreen;
    private final Consumer<JSONObject> change;
    private String applied;
    private int lifecycle;
    private boolean running;

    HomeAppControls(Supplier<NativeApi> api, BooleanSupplier ready,
                    IntSupplier currentScreen, Consumer<JSONObject> change) {
        this.api = api;
        this.ready = ready;
        this.currentScreen = currentScreen;
        this.change = change;
    }

    void start() {
        if (running) return;
        running = true;
        handler.post(poll);
    }

    void stop() {
        running = false;
        lifecycle++;
        handler.removeCallbacks(poll);
    }

    void applied(JSONObject settings) {
        applied = signature(settings);
    }

    private static String signature(JSONObject settings) {
        if (!settings.optBoolean("enabled", true)) {
            // When controls are disabled only the maintenance message counts, so a changed message
            // alone is reported as a change.
            return "off:" + settings.optString("maintenance_message");
        }
        JSONObject finance = settings.optJSONObject("finance");
        // For example "true:true:false:true:false:false". The finance flags default to false when
        // missing, and the others to true.
        return settings.optBoolean("digital", true)
                + ":" + settings.optBoolean("catalog", true)
                + ":" + settings.optBoolean("software", true)
                + ":" + settings.optBoolean("banking", true)
                + ":" + (finance != null && finance.optBoolean("mobile"))
                + ":" + (finance != null && finance.optBoolean("data"));
    }

    private void poll() {
        if (!running) return;
        if (!ready.getAsBoolean()) {
            // When not ready, it waits for the next tick without calling the API.
            handler.postDelayed(poll, POLL_INTERVAL_MS);
            return;
        }
        int screen = currentScreen.getAsInt();
        int cycle = lifecycle;
        api.get().callRead("app_controls", () -> true, (response, error, status) -> {
            // A response from before stop() neither reschedules nor applies, so stop() followed by
            // start() never leaves two poll chains running.
            if (cycle != lifecycle || !running) return;
            // Rescheduling before the checks keeps polling going after an error or a screen change
            // during the request.
            handler.postDelayed(poll, POLL_INTERVAL_MS);
            if (error != null || !response.has("enabled")
                    || screen != currentScreen.getAsInt() || !ready.getAsBoolean()) return;
            String next = signature(response);
            if (next.equals(applied)) return;
            applied = next;
            change.accept(response);
        });
    }
}
