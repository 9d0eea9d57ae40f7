package xyz.dalnozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Main native screen controller. */
public final class MainActivity extends Activity {
    private NativeApi api;
    private LinearLayout body;
    private LinearLayout header;
    private ImageButton headerBack;
    private ScrollView scroll;
    private ProgressBar progress;
    private LinearLayout menuHost;
    private LinearLayout productActions;
    private String menuSnapshot = "";
    private String serviceSnapshot = "";
    private TextView title;
    private JSONObject user = new JSONObject();
    private String page = "home";
    private int itemId;
    private String query = "";
    private String orderFilter = "all";
    private boolean catalog = true;
    private boolean chatEnabled;
    private boolean digitalEnabled = true;
    private boolean rechargeEnabled = true;
    private boolean notificationsEnabled = true;
    private boolean serverPushReady;
    private final ArrayDeque<Route> back = new ArrayDeque<>();
    private final LinkedHashMap<String, LinearLayout> filePreviews = new LinkedHashMap<>();
    private NativeWizard wizard;
    private NativeApi.Upload upload;
    private TextView uploadLabel;
    private String activeDraftKey;
    private EditText[] draftFields;
    private Spinner[] draftSelectors;

    private String registrationChallenge;
    private String registrationHint;
    private FrameLayout searchAnchor;
    private View searchBox;
    private LinearLayout stickySearch;
    private volatile int generation;
    private int pendingReads;
    private int pendingWrites;
    private long lastCartRefresh;
    private boolean bootstrapped;
    private boolean initialSplash;
    private boolean idleLeaving;
    private final Handler startupHandler = new Handler(Looper.getMainLooper());
    private final NativeImages images = new NativeImages();

    private static final class Route {
        final String page;
        final int id;
        final String query;

        Route(String page, int id, String query) {
            this.page = page;
            this.id = id;
            this.query = query;
        }
    }

    private interface Result {
        void done(JSONObject data);
    }

    /**
     * Every request is tied to the screen that issued it by capturing the current generation. A
     * non-null json body marks the call as a write, which blocks navigation in open() until it
     * finishes. A null body marks it as a read.
     */
    private void request(String action, JSONObject json, NativeApi.Upload file, Result result) {
        int screen = generation;
        boolean write = json != null;
        if (write) pendingWrites++; else pendingReads++;
        progress.setVisibility(View.VISIBLE);
        // Counters are only decremented by callbacks for the current screen. open() and
        // bootstrap() reset them to zero, because dropped callbacks never decrement them.
        NativeApi.Callback callback = (data, error, status) -> {
            // Responses that arrive after the screen changed are dropped.
            if (isFinishing() || isDestroyed() || screen != generation) return;
            // The clamp keeps the counters from going negative if a reset happened between the
            // call and its callback.
            if (write) pendingWrites = Math.max(0, pendingWrites - 1); else pendingReads = Math.max(0, pendingReads - 1);
            progress.setVisibility(pendingReads + pendingWrites > 0 ? View.VISIBLE : View.INVISIBLE);
            if (error != null) {
                finishInitialSplash();
                // A 401 only forces a fresh start when a user was signed in. The session and back
                // stack are cleared and bootstrap() rebuilds the screen. The error dialog below is
                // still shown over the new screen.
                if (status == 401 && user.has("id")) {
                    clearLocalCustomerData();
                    user = new JSONObject();
                    api.clearSession();
                    back.clear();
                    bootstrap();
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setTitle("\u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09b9\u09df\u09a8\u09bf")
                        .setMessage(error)
                        .setPositiveButton("\u09a0\u09bf\u0995 \u0986\u099b\u09c7", null);
                // Only a 403 whose message carries diagnostics after its first line gets a copy
                // button. Everything after the first newline is copied.
                if (status == 403 && error.contains("\nTime: ")) {
                    String details = error.substring(error.indexOf('\n') + 1);
                    dialog.setNeutralButton("\u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4 \u0995\u09aa\u09bf", (clicked, which) -> copyConnectionDetails(details));
                }
                dialog.show();
                return;
            }
            // Resetting the timestamp forces the next cart view to refetch after a cart change or
            // checkout.
            if (write && (action.equals("cart_update") || action.equals("checkout"))) lastCartRefresh = 0L;
            result.done(data);
            // On success the splash closes only after bootstrap has been applied, so an early read
            // cannot dismiss it.
            if (bootstrapped) finishInitialSplash();
        };
        NativeApi nativeApi = api;
        if (write) nativeApi.call(action, json, file, callback);
        else nativeApi.callRead(action, () -> screen == generation, callback);
    }

    private void addWebsiteLogin(LinearLayout host) {
        button(host, "\u09ac\u09cd\u09b0\u09be\u0989\u099c\u09be\u09b0\u09c7 \u0993\u09df\u09c7\u09ac \u09b2\u0997\u0987\u09a8", () -> {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/login"));
            // With no app able to open the link, a toast is shown instead of crashing.
            try { startActivity(browser); } catch (ActivityNotFoundException ignored) {
                toast("\u09ac\u09cd\u09b0\u09be\u0989\u099c\u09be\u09b0 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964");
            }
        }, false);
    }

    private void copyConnectionDetails(String details) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, nothing is copied and no toast appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Connection diagnostics", details));
            toast("\u09b8\u0982\u09af\u09cb\u0997\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4 \u0995\u09aa\u09bf \u09b9\u09af\u09bc\u09c7\u099b\u09c7");
        }
    }

    /**
     * Only the first line of the error is shown inline. For "Timeout\nTime: ...", the note shows
     * "Timeout", and the rest is reachable only through the details dialog.
     */
    private void showStartupError(LinearLayout host, String error) {
        int separator = error.indexOf('\n');
        note(host, separator < 0 ? error : error.substring(0, separator));
        if (separator >= 0) button(host, "\u09b8\u0982\u09af\u09cb\u0997\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4", () -> new AlertDialog.Builder(MainActivity.this)
                .setTitle("\u09b8\u0982\u09af\u09cb\u0997\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4")
                .setMessage(error.substring(separator + 1))
                .setNeutralButton("\u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4 \u0995\u09aa\u09bf", (dialog, which) -> copyConnectionDetails(error.substring(separator + 1)))
                .setPositiveButton("\u09a0\u09bf\u0995 \u0986\u099b\u09c7", null).show(), false);
    }

    /**
     * Resets all per-screen state the same way open() does. Incrementing generation also drops
     * every in-flight request of the previous screen.
     */
    private void bootstrap() {
        if (productActions != null) {
            productActions.removeAllViews(); productActions.setVisibility(View.GONE);
        }
        // Drops queued results of an earlier bootstrap so they cannot run after this one starts.
        startupHandler.removeCallbacksAndMessages(null);
        wizard = null;
        idleLeaving = false;
        generation++;
        pendingReads = 0;
        pendingWrites = 0;
        images.beginScreen();
        menuHost = null;
        menuSnapshot = serviceSnapshot = "";
        progress.setVisibility(View.INVISIBLE);
        body.removeAllViews();
        // On the very first start the login screen is built behind the splash. Later bootstraps
        // show a branded loading panel instead.
        boolean startup = initialSplash && !bootstrapped;
        if (startup) open("login", 0, false);
        else {
            LinearLayout start = column();
            body.addView(start, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(dp(280), getResources().getDisplayMetrics().heightPixels - dp(190))));
            start.setGravity(Gravity.CENTER);
            start.setPadding(dp(22), dp(34), dp(22), dp(34));
            ImageView logo = new ImageView(MainActivity.this);
            logo.setImageResource(R.drawable.brand_logo);
            logo.setContentDescription("Example Shop \u09b2\u09cb\u0997\u09cb");
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            start.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
            space(start, 18);
            TextView brand = text("EXAMPLE SHOP", 21, 0xff064e3b, true);
            brand.setGravity(Gravity.CENTER);
            start.addView(brand);
            TextView hero = text("\u098f\u0995 \u0985\u09cd\u09af\u09be\u09aa\u09b8\u09c7 \u09b8\u0995\u09b2 \u09b8\u09c7\u09ac\u09be", 14, 0xff577067, false);
            hero.setGravity(Gravity.CENTER);
            start.addView(hero);
            space(start, 18);
            ProgressBar spinner = new ProgressBar(MainActivity.this);
            start.addView(spinner, new LinearLayout.LayoutParams(dp(34), dp(34)));
            space(start, 12);
            TextView loading = text("\u09a8\u09bf\u09b0\u09be\u09aa\u09a6 \u09b8\u0982\u09af\u09cb\u0997 \u09b9\u099a\u09cd\u099b\u09c7\u2026", 13, 0xff577067, false);
            loading.setGravity(Gravity.CENTER);
            start.addView(loading);
        }
        int startupGeneration = generation;
        if (startup) progress.setVisibility(View.VISIBLE);
        // The result is posted to the main looper, and the generation check discards it if another
        // bootstrap or navigation happened meanwhile.
        api.call("bootstrap", null, (data, error, status) -> startupHandler.post(() -> {
            if (isFinishing() || isDestroyed() || startupGeneration != generation) return;
            if (error != null) {
                finishInitialSplash();
                progress.setVisibility(View.INVISIBLE);
                // During startup the error card is appended under the already built login screen.
                // Otherwise the loading panel is replaced.
                if (startup) {
                    LinearLayout box = card(body);
                    showStartupError(box, error);
                    button(box, "\u09b8\u0982\u09af\u09cb\u0997 \u0986\u09ac\u09be\u09b0 \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09c1\u09a8", MainActivity.this::bootstrap, false);
                    addWebsiteLogin(box);
                } else {
                    body.removeAllViews();
                    LinearLayout box = card(body);
                    box.addView(text("\u09b8\u0982\u09af\u09cb\u0997 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf", 22, 0xff123e30, true));
                    showStartupError(box, error);
                    button(box, "\u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8", MainActivity.this::bootstrap, true);
                    addWebsiteLogin(box);
                    // This button discards the local session entirely and starts over signed out.
                    button(box, "\u09b2\u0997\u0987\u09a8 \u0986\u09ac\u09be\u09b0 \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09c1\u09a8", () -> {
                        clearLocalCustomerData(); api.clearSession(); user = new JSONObject();
                        back.clear(); bootstrap();
                    }, false);
                }
                return;
            }
            applyBootstrap(data, startup);
        }));
    }

    /**
     * A missing user object is treated as signed out, so later code can always call
     * user.has("id").
     */
    private void applyBootstrap(JSONObject data, boolean startupWasPending) {
        user = data.optJSONObject("user");
        if (user == null) {
            user = new JSONObject();
        }
        JSONObject serverFeatures = data.optJSONObject("features");
        // Catalog, digital, recharge and notification menu default to enabled when the server
        // omits them. Chat and push default to disabled.
        catalog = serverFeatures == null || serverFeatures.optBoolean("catalog", true);
        chatEnabled = serverFeatures != null && serverFeatures.optBoolean("chat", false);
        serverPushReady = serverFeatures != null && serverFeatures.optBoolean("notifications", false);
        NativePush.serverReady(serverPushReady);
        // Inactivity defaults to 5 minutes when the server sends no features or no value.
        api.setInactivityMinutes(serverFeatures != null ? serverFeatures.optInt("inactivity_minutes", 5) : 5);
        if (user.has("id")) startIdle();
        digitalEnabled = serverFeatures == null || serverFeatures.optBoolean("digital", true);
        rechargeEnabled = serverFeatures == null || serverFeatures.optBoolean("recharge", true);
        notificationsEnabled = serverFeatures == null || serverFeatures.optBoolean("notification_menu", true);
        bootstrapped = true;
        progress.setVisibility(View.INVISIBLE);
        JSONObject pending = data.optJSONObject("registration_pending");
        // A pending registration is ignored once a user is signed in.
        if (pending != null && !user.has("id")) {
            registrationChallenge = pending.optString("challenge");
            registrationHint = pending.optString("email_hint");
        }
        // If startup already shows login and the server also says signed out with nothing pending,
        // the screen is not rebuilt, so typed input survives. Only the navigation is refreshed.
        if (!(startupWasPending && !user.has("id") && pending == null && page.equals("login"))) {
            String next = "login";
            if (user.has("id")) {
                next = "home";
            } else if (pending != null) {
                next = "verify_email";
            }
            open(next, 0, false);
        } else {
            nav();
        }
        // For signed-in users the splash closes when the first request of the opened screen
        // succeeds.
        if (!user.has("id")) {
            finishInitialSplash();
        }
        NativePush.afterBootstrap(this, api, user.optLong("id", 0L), serverPushReady);
        consumePush();
        scheduleUpdateCheck();
    }

    private void open(String next, int id, boolean keepBack) {
        // Navigation is refused while a write of the current screen is outstanding, so its result
        // is not silently dropped.
        if (pendingWrites > 0) {
            toast("\u0986\u0997\u09c7\u09b0 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09b6\u09c7\u09b7 \u09b9\u0993\u09df\u09be \u09aa\u09b0\u09cd\u09af\u09a8\u09cd\u09a4 \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be \u0995\u09b0\u09c1\u09a8\u0964");
            return;
        }
        // The draft is saved before its field references are cleared. Reversing these steps would
        // lose the user's input.
        saveDraft();
        activeDraftKey = null;
        draftFields = null;
        draftSelectors = null;
        if (keepBack) {
            // The route being left is pushed before page, itemId and query change.
            back.push(new Route(page, itemId, query));
        }
        wizard = null;
        // The filter is reset only when entering an order list from a different page, including
        // switching between customer and shop orders.
        if ((next.equals("orders") || next.equals("shop_orders")) && !page.equals(next)) {
            orderFilter = "all";
        }
        page = next;
        itemId = id;
        if (productActions != null) {
            productActions.removeAllViews(); productActions.setVisibility(View.GONE);
        }
        // Auth screens override this below and always show the back button.
        if (headerBack != null) headerBack.setVisibility(next.equals("home") || next.equals("login") ? android.view.View.GONE : android.view.View.VISIBLE);
        // Incrementing generation invalidates responses still in flight for the previous screen.
        generation++;
        pendingReads = 0;
        pendingWrites = 0;
        images.beginScreen();
        menuHost = null;
        menuSnapshot = serviceSnapshot = "";
        progress.setVisibility(View.INVISIBLE);
        clearAttachments();
        upload = null;
        uploadLabel = null;
        stickySearch.removeAllViews(); stickySearch.setVisibility(android.view.View.GONE); searchAnchor = null; searchBox = null;
        filePreviews.clear();
        body.removeAllViews();
        body.setFocusableInTouchMode(true);
        body.requestFocus();
        boolean authScreen = Arrays.asList("login", "register", "reset").contains(next);
        scroll.setFillViewport(authScreen || next.equals("home"));
        scroll.setBackground(authScreen ? new AuthBackdrop(false) : null);
        body.setPadding(dp(authScreen ? 17 : 12), dp(12), dp(authScreen ? 17 : 12), dp(authScreen ? 86 : 16));
        header.setBackground(authScreen ? new AuthBackdrop(true) : premiumHeader());
        if (authScreen) headerBack.setVisibility(android.view.View.VISIBLE);
        scroll.scrollTo(0, 0);
        title.setText("Example Shop");
        nav();

        switch (next) {
            // Unknown page names fall back to the home screen.
            case "home": default: home(); break;
            case "services": services(1, query); break;
            case "service": service(id); break;
            case "orders": orders(false); break;
            case "shop_orders": orders(true); break;
            case "order": order(id, false); break;
            case "shop_order": order(id, true); break;
            case "profile": profile(); break;
            case "password": password(); break;
            case "documents": documents(); break;
            case "notifications": notifications(); break;
            case "shop": products(1, query); break;
            case "product": product(id); break;
            case "cart": cart(); break;
            case "checkout": checkout(); break;
            case "categories": categories(); break;
            case "login": login(); break;
            case "register": register(); break;
            case "verify_email": verifyEmail(); break;
            case "reset": reset(); break;
            case "software": softwareProducts(1); break;
            case "software_product": softwareProduct(id); break;
            case "software_cart": softwareCart(); break;
            case "public_notices": publicNotices(); break;
            case "finance_hub": financeHub(); break;
            case "finance": finance(id); break;
            case "timeline": timeline(id, false); break;
            case "shop_timeline": timeline(id, true); break;
            case "recharge": recharge(); break;
            case "chat": chat(); break;
            case "vendor": vendor(); break;
        }
    }

    private void heading(String text, String sub) {
        TextView h = text(text, 21, 0xff123e30, true);
        body.addView(h);
        // With no subtitle, a fixed 16dp gap keeps the spacing under the title.
        if (!sub.isEmpty()) {
            TextView s = text(sub, 12, 0xff577067, false);
            s.setPadding(0, dp(4), 0, dp(10));
            body.addView(s);
        } else {
            space(body, 16);
        }
    }

    private void publicNotices() {
        heading("\u099c\u09b0\u09c1\u09b0\u09bf \u09a8\u09cb\u099f\u09bf\u09b6", "");
        // Rows that are not objects are skipped rather than failing the whole list.
        request("public_notices", null, data -> {
            JSONArray rows = data.optJSONArray("items");
            if (rows == null || rows.length() == 0) {
                note(body, "\u098f\u0996\u09a8 \u0995\u09cb\u09a8\u09cb \u099c\u09b0\u09c1\u09b0\u09bf \u09a8\u09cb\u099f\u09bf\u09b6 \u09a8\u09c7\u0987\u0964");
                return;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                LinearLayout box = card(body);
                box.addView(text(row.optString("title"), 17, 0xff064e3b, true));
                note(box, row.optString("message"));
                box.addView(text(row.optString("created_at"), 12, 0xff577067, false));
            }
        });
    }

    private void notifications() {
        button(body, "\u09ab\u09cb\u09a8\u09c7 \u09a8\u09cb\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09c1\u09a8", () -> NativePush.enable(this, api), false);
        heading("\u09a8\u09cb\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8", "\u0985\u09cd\u09af\u09be\u09a1\u09ae\u09bf\u09a8\u09c7\u09b0 \u0998\u09cb\u09b7\u09a3\u09be \u0993 \u0986\u09aa\u09a8\u09be\u09b0 \u0997\u09c1\u09b0\u09c1\u09a4\u09cd\u09ac\u09aa\u09c2\u09b0\u09cd\u09a3 \u0986\u09aa\u09a1\u09c7\u099f");
        // The inbox is requested only when the server reported push as ready. Both requests run
        // concurrently, so their cards appear in whatever order the responses arrive.
        if (serverPushReady) request("notification_inbox", null, inbox -> {
            JSONArray rows = inbox.optJSONArray("items");
            // An empty inbox adds nothing. Only an empty general list shows the empty note.
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                LinearLayout box = card(body);
                box.addView(text(row.optString("title"), 17, 0xff123e30, true));
                note(box, row.optString("message"));
                button(box, "\u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4 \u0996\u09c1\u09b2\u09c1\u09a8", () -> openPushNotice(row.optInt("id"), null), false);
            }
        });
        request("notifications", null, data -> {
            JSONArray rows = data.optJSONArray("items");
            if (rows == null || rows.length() == 0) {
                note(body, "\u098f\u0996\u09a8 \u0995\u09cb\u09a8\u09cb \u09b8\u09be\u09a7\u09be\u09b0\u09a3 \u0998\u09cb\u09b7\u09a3\u09be \u09a8\u09c7\u0987\u0964");
                return;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.optJSONObject(i);
                if (item == null) continue;
                LinearLayout box = card(body);
                box.addView(text(item.optString("title", "\u09a8\u09cb\u099f\u09bf\u09ab\u09bf\u0995\u09c7\u09b6\u09a8"), 17, 0xff123e30, true));
                note(box, item.optString("message", ""));
                note(box, item.optString("created_at", ""));
            }
        });
    }

}
