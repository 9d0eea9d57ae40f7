package xyz.dalnozo.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private ScrollView scroll;
    private LinearLayout body;
    private ProgressBar progress;
    private JSONObject user;
    private NativeApi api;
    private String page, query; private int itemId; private boolean catalog;
    private final NativeImages images;
    private final HashMap<Integer, String> categoryNames;
    /**
     * searchBox has one parent at a time, either searchAnchor or stickySearch.
     */
    private FrameLayout searchAnchor; private View searchBox; private LinearLayout stickySearch;
    /**
     * A negative value means there is no scroll position to restore.
     */
    private int menuRestoreY;

    private void reset() {
        LinearLayout c = authStart("\u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09b0\u09bf\u09b8\u09c7\u099f");
        EditText email = authField(c, "\u0985\u09cd\u09af\u09be\u0995\u09be\u0989\u09a8\u09cd\u099f\u09c7\u09b0 \u0987\u09ae\u09c7\u0987\u09b2", "\u0987\u09ae\u09c7\u0987\u09b2 \u09a0\u09bf\u0995\u09be\u09a8\u09be \u09b2\u09bf\u0996\u09c1\u09a8", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0xf0e0);
        LinearLayout verification = column();
        EditText code = authField(verification, "\u09af\u09be\u099a\u09be\u0987 \u0995\u09cb\u09a1", "\u0987\u09ae\u09c7\u0987\u09b2\u09c7\u09b0 \u09ec \u09b8\u0982\u0996\u09cd\u09af\u09be\u09b0 \u0995\u09cb\u09a1", "", InputType.TYPE_CLASS_NUMBER, 0xf3ed);
        // Limits input to six characters; the number input type alone does not cap the length.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        EditText password = authField(verification, "\u09a8\u09a4\u09c1\u09a8 \u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1", "\u09a8\u09a4\u09c1\u09a8 \u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09b2\u09bf\u0996\u09c1\u09a8", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0xf023);
        EditText confirm = authField(verification, "\u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09a8\u09bf\u09b6\u09cd\u099a\u09bf\u09a4 \u0995\u09b0\u09c1\u09a8", "\u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u0986\u09ac\u09be\u09b0 \u09b2\u09bf\u0996\u09c1\u09a8", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0xf023);
        authShowPasswords(verification, password, confirm);
        authPrimary(verification, "\u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3", () -> {
            // A mismatch stops here, before any request. Only the code and new password are sent,
            // not the email.
            if (!password.getText().toString().equals(confirm.getText().toString())) { confirm.setError("\u09a6\u09c1\u099f\u09bf \u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09ae\u09bf\u09b2\u09bf\u09df\u09c7 \u09a6\u09bf\u09a8"); return; }
            request("reset_confirm", NativeApi.obj("code", val(code), "password", password.getText().toString()), d -> { password.setText(""); confirm.setText(""); toast(d.optString("_message")); open("login", 0, false); });
        });
        // The code and new-password fields stay hidden until the code has been sent. Clicking the
        // change link hides them again.
        verification.setVisibility(View.GONE);
        // After a successful send, the email is locked so the code belongs to the address it was
        // sent to.
        authPrimary(c, "\u09af\u09be\u099a\u09be\u0987 \u0995\u09cb\u09a1 \u09aa\u09be\u09a0\u09be\u09a8", () -> request("reset_send", NativeApi.obj("email", val(email)), d -> { toast(d.optString("_message")); email.setEnabled(false); verification.setVisibility(View.VISIBLE); }));
        TextView change = text("\u0987\u09ae\u09c7\u0987\u09b2 \u09aa\u09b0\u09bf\u09ac\u09b0\u09cd\u09a4\u09a8 \u0995\u09b0\u09c1\u09a8", 13, 0xFF047857, false);
        change.setMinHeight(dp(44)); change.setGravity(Gravity.CENTER_VERTICAL); c.addView(change);
        // Returns to the email step and clears every entered code and password.
        change.setOnClickListener(v -> { email.setEnabled(true); verification.setVisibility(View.GONE); code.setText(""); password.setText(""); confirm.setText(""); email.requestFocus(); });
        c.addView(verification);
        authLinks(c, "reset");
    }

    private void homeBanners(LinearLayout targetView, JSONArray items) {
        if (items == null || items.length() == 0) return;
        targetView.addView(new NativeBannerSlider(this, items, images, target -> {
            String route = "shop";
            // Shop targets go to the shop only while the catalog is enabled; otherwise they are
            // treated like any other target.
            if (!target.startsWith("shop") || !catalog) {
                // substring(8) skips the "service:" prefix, so "service:42" opens service 42.
                // Targets that match neither rule clear the query and fall back to the category
                // list.
                if (target.matches("service:[0-9]+")) { open("service", Integer.parseInt(target.substring(8)), true); return; }
                query = ""; route = "categories";
            }
            open(route, 0, true);
        }, !page.equals("home")), new LinearLayout.LayoutParams(-1, -2));
        space(targetView, 6);
    }

    private void search(boolean shop) {
        LinearLayout box = row(); box.setPadding(dp(10), 0, dp(4), 0);
        GradientDrawable outline = background(0xffffffff, 12); outline.setStroke(dp(1), 0xffd8e7df); box.setBackground(outline);
        box.addView(icon(7, 0xff577067, 20));
        NativeSearchBox search = new NativeSearchBox(this, api, shop, user.optLong("id"), query, chosen -> {
            // Ignored while a request is in flight, so picking a suggestion cannot start a second,
            // overlapping page load.
            if (progress.getVisibility() == View.VISIBLE) return;
            query = chosen; ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            // The category id carries over only when searching from the same list. On "services"
            // with itemId 5, a service search keeps 5; from any other page it sends 0.
            open(shop ? "shop" : "services", shop ? page.equals("shop") ? itemId : 0 : page.equals("services") ? itemId : 0, false);
        });
        search.setHint(shop ? "\u09aa\u09a3\u09cd\u09af \u0996\u09c1\u0981\u099c\u09c1\u09a8" : "\u09b8\u09c7\u09ac\u09be \u0996\u09c1\u0981\u099c\u09c1\u09a8 (\u09af\u09c7\u09ae\u09a8: \u09aa\u09be\u09b8\u09aa\u09cb\u09b0\u09cd\u099f, \u098f\u09a8\u0986\u0987\u09a1\u09bf\u2026)"); search.setContentDescription(shop ? "\u09aa\u09a3\u09cd\u09af \u0996\u09c1\u0981\u099c\u09c1\u09a8" : "\u09b8\u09c7\u09ac\u09be \u0996\u09c1\u0981\u099c\u09c1\u09a8"); search.setSingleLine(true); search.setTextSize(13); search.setTextColor(0xff123e30); search.setHintTextColor(0xff577067); search.setBackgroundColor(0); search.setPadding(dp(8), 0, 0, 0);
        box.addView(search, new LinearLayout.LayoutParams(0, dp(40), 1));
        Runnable submit = () -> {
            if (progress.getVisibility() == View.VISIBLE) return;
            // Stores the typed text in history before it becomes the new query.
            search.remember(); query = val(search); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0);
            open(shop ? "shop" : "services", shop ? page.equals("shop") ? itemId : 0 : page.equals("services") ? itemId : 0, false);
        };
        // Tap searches; a long press clears the stored search history.
        ImageButton find = new ImageButton(this); find.setImageDrawable(new NativeIcon(7, 0xff064e3b)); find.setBackgroundColor(0); find.setPadding(dp(11), dp(11), dp(11), dp(11)); find.setContentDescription("\u0996\u09c1\u0981\u099c\u09c1\u09a8"); box.addView(find, new LinearLayout.LayoutParams(dp(44), dp(44))); find.setOnClickListener(v -> submit.run()); find.setOnLongClickListener(v -> { search.clearHistory(); return true; });
        // Only the search action submits; other editor actions fall through to default handling.
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setOnEditorActionListener((v, action, event) -> { if (action == EditorInfo.IME_ACTION_SEARCH) { submit.run(); return true; } return false; });
        // The anchor keeps a fixed 44dp height. When the box moves into the sticky bar, the space
        // stays and the content below does not jump.
        searchBox = box; searchAnchor = new FrameLayout(this); searchAnchor.addView(box, new FrameLayout.LayoutParams(-1, dp(44)));
        body.addView(searchAnchor, new LinearLayout.LayoutParams(-1, dp(44)));
    }

    // Moves the search box into the sticky bar once the page scrolls past its anchor, and back again.
    private void updateStickySearch() { if (searchAnchor == null || searchBox == null) return; boolean fixed = scroll.getScrollY() > 0 && scroll.getScrollY() >= searchAnchor.getTop(); if (fixed && searchBox.getParent() == searchAnchor) { searchAnchor.removeView(searchBox); stickySearch.addView(searchBox, new LinearLayout.LayoutParams(-1, dp(44))); stickySearch.setVisibility(View.VISIBLE); } else if (!fixed && searchBox.getParent() == stickySearch) { stickySearch.removeView(searchBox); stickySearch.setVisibility(View.GONE); searchAnchor.addView(searchBox, new FrameLayout.LayoutParams(-1, dp(44))); } }

    /**
     * Text with any character in the Bengali block U+0980–U+09FF is shown trimmed as given. Other
     * text is mapped by icon family, and an unmapped family returns the raw text untrimmed. Some
     * families share a label, such as flight and ticket.
     */
    private String categoryLabel(String raw) { if (raw.matches(".*[\u0980-\u09FF].*")) return raw.trim(); String family = ServiceIconCatalog.select(raw, raw).name; switch (family) { case "driving": return "\u09a1\u09cd\u09b0\u09be\u0987\u09ad\u09bf\u0982 \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8"; case "birth-certificate": case "death-certificate": return "\u099c\u09a8\u09cd\u09ae \u0993 \u09ae\u09c3\u09a4\u09cd\u09af\u09c1 \u09a8\u09bf\u09ac\u09a8\u09cd\u09a7\u09a8"; case "land": return "\u09ad\u09c2\u09ae\u09bf \u09b8\u09c7\u09ac\u09be"; case "tax": return "\u0987-\u099f\u09bf\u09a8"; case "education": return "\u09ad\u09b0\u09cd\u09a4\u09bf \u0986\u09ac\u09c7\u09a6\u09a8"; case "trade-license": return "\u099f\u09cd\u09b0\u09c7\u09a1 \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8"; case "certificate": return "\u09b8\u09a8\u09a6\u09aa\u09a4\u09cd\u09b0"; case "employment": return "\u099a\u09be\u0995\u09b0\u09bf \u0993 \u09a8\u09bf\u09df\u09cb\u0997"; case "resume": return "\u09b8\u09bf\u09ad\u09bf \u0993 \u09b0\u09bf\u099c\u09bf\u0989\u09ae"; case "hotel": return "\u09b9\u09cb\u099f\u09c7\u09b2 \u09ac\u09c1\u0995\u09bf\u0982"; case "allowance": return "\u09b8\u09b0\u0995\u09be\u09b0\u09bf \u09ad\u09be\u09a4\u09be"; case "electricity": return "\u09ac\u09bf\u09b2 \u09aa\u09c7\u09ae\u09c7\u09a8\u09cd\u099f"; case "passport": return "\u09aa\u09be\u09b8\u09aa\u09cb\u09b0\u09cd\u099f"; case "identity": return "\u098f\u09a8\u0986\u0987\u09a1\u09bf"; case "notary": return "\u09a8\u09cb\u099f\u09be\u09b0\u09bf"; case "visa": return "\u09ad\u09bf\u09b8\u09be"; case "flight": case "ticket": return "\u099f\u09bf\u0995\u09bf\u099f \u09ac\u09c1\u0995\u09bf\u0982"; case "bmet": return "\u09ac\u09bf\u098f\u09ae\u0987\u099f\u09bf"; case "police-clearance": return "\u09aa\u09c1\u09b2\u09bf\u09b6 \u0995\u09cd\u09b2\u09bf\u09df\u09be\u09b0\u09c7\u09a8\u09cd\u09b8"; case "courier": return "\u0995\u09c1\u09b0\u09bf\u09df\u09be\u09b0"; case "software": return "\u09b8\u09ab\u099f\u0993\u09df\u09cd\u09af\u09be\u09b0"; case "attestation": return "\u09b8\u09a4\u09cd\u09af\u09be\u09df\u09a8"; case "mobile": return "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u09b0\u09bf\u099a\u09be\u09b0\u09cd\u099c"; case "banking": return "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u09ac\u09cd\u09af\u09be\u0982\u0995\u09bf\u0982"; case "facebook": return "\u09ab\u09c7\u09b8\u09ac\u09c1\u0995"; case "youtube": return "\u0987\u0989\u099f\u09bf\u0989\u09ac"; case "design": return "\u0997\u09cd\u09b0\u09be\u09ab\u09bf\u0995 \u09a1\u09bf\u099c\u09be\u0987\u09a8"; case "website": return "\u0993\u09df\u09c7\u09ac\u09b8\u09be\u0987\u099f"; case "data": return "\u09a1\u09be\u099f\u09be \u09aa\u09cd\u09af\u09be\u0995\u09c7\u099c"; default: return raw; } }

    private void services(int number, String search) {
        // Only page 1 builds the heading, banner holder and search box; later pages just append
        // rows. The banner holder is added before the search box, so slides arriving later still
        // sit above it.
        LinearLayout banners = column(); if (number == 1) { heading(itemId > 0 ? categoryNames.getOrDefault(itemId, "\u0995\u09cd\u09af\u09be\u099f\u09be\u0997\u09b0\u09bf\u09b0 \u09b8\u09c7\u09ac\u09be") : "\u09b8\u0995\u09b2 \u09b8\u09c7\u09ac\u09be", "\u099a\u09be\u09b2\u09c1 \u09a5\u09be\u0995\u09be \u09b8\u09c7\u09ac\u09be \u0993 \u0986\u09aa\u09a8\u09be\u09b0 \u099c\u09a8\u09cd\u09af \u09aa\u09cd\u09b0\u09af\u09cb\u099c\u09cd\u09af \u09a6\u09be\u09ae"); body.addView(banners); search(false); }
        // The search text is URL-encoded, and the category filter is sent only for a positive
        // itemId. Tapping a slide scrolls just past the banners.
        request("services&page=" + number + "&q=" + Uri.encode(search) + (itemId > 0 ? "&category_id=" + itemId : ""), null, d -> { if (number == 1) { JSONArray slides = d.optJSONArray("banners"); if (slides != null && slides.length() > 0) banners.addView(new NativeBannerSlider(this, slides, images, target -> scroll.smoothScrollTo(0, banners.getBottom()))); }
            // Only page 1 is recorded. A missing array is written as "[]", so both halves are
            // always present around the "|".
            if (number == 1) serviceSnapshot = (d.optJSONArray("items") == null ? "[]" : d.optJSONArray("items").toString()) + "|" + (d.optJSONArray("banners") == null ? "[]" : d.optJSONArray("banners").toString());
            // The saved scroll position is applied once, after page 1 renders, then set back to
            // -1. Posting waits for layout so the new rows have height before scrolling.
            serviceGrid(body, d.optJSONArray("items"), 30); if (number == 1 && menuRestoreY >= 0) { int y = menuRestoreY; menuRestoreY = -1; scroll.post(() -> scroll.scrollTo(0, y)); } if (d.optBoolean("has_more")) { Button more = button(body, "\u0986\u09b0\u0993 \u09b8\u09c7\u09ac\u09be \u09a6\u09c7\u0996\u09c1\u09a8", () -> {}, false); more.setOnClickListener(v -> { if (progress.getVisibility() == View.VISIBLE) return; v.setEnabled(false); services(number + 1, search); }); } }); }
    private String serviceSnapshot;
    /**
     * Locale.ROOT keeps the English keyword matches independent of the device locale. Checks run
     * in order and the first match wins; anything unmatched gets 3.
     */
    private int serviceIcon(String name) { String n = name.toLowerCase(java.util.Locale.ROOT); if (n.contains("\u09aa\u09be\u09b8\u09aa\u09cb\u09b0\u09cd\u099f") || n.contains("passport")) return 8; if (n.contains("\u099c\u09a8\u09cd\u09ae") || n.contains("birth")) return 12; if (n.contains("nid") || n.contains("\u098f\u09a8\u0986\u0987\u09a1\u09bf") || n.contains("\u099c\u09be\u09a4\u09c0\u09df")) return 13; if (n.contains("visa") || n.contains("\u09ad\u09bf\u09b8\u09be")) return 14; if (n.contains("\u09ac\u09bf\u09b2") || n.contains("\u09ac\u09bf\u09a6\u09cd\u09af\u09c1\u09ce") || n.contains("bill")) return 20; if (n.contains("\u09a1\u09cd\u09b0\u09be\u0987\u09ad") || n.contains("driving")) return 21; if (n.contains("\u09b9\u09cb\u09b8\u09cd\u099f") || n.contains("\u0993\u09df\u09c7\u09ac") || n.contains("domain")) return 22; if (n.contains("\u099f\u09bf\u09a8") || n.contains("\u0995\u09b0") || n.contains("tax")) return 23; if (n.contains("\u099f\u09bf\u0995\u09c7\u099f") || n.contains("\u09ab\u09cd\u09b2\u09be\u0987\u099f") || n.contains("ticket")) return 24; if (n.contains("\u09ae\u09cb\u09ac\u09be\u0987\u09b2") || n.contains("\u09b0\u09bf\u099a\u09be\u09b0\u09cd\u099c")) return 25; return 3; }

}
