package xyz.dalnozo.app;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private final NativeImages images;
    private final HashMap<Integer, String> categoryNames;
    private LinearLayout body;
    private String query;
    private ProgressBar progress;
    private int itemId;
    private String orderFilter;
    private String menuSnapshot;
    private LinearLayout menuHost;
    private boolean bankingEnabled, mobileFinanceEnabled, dataFinanceEnabled;

    private void categoryGrid(LinearLayout target, JSONArray menu, int limit, boolean home) {
        menuHost = target;
        // A null menu is stored as "[]" so the snapshot is always a parseable JSON array string.
        menuSnapshot = menu == null ? "[]" : menu.toString();
        // Home keeps the fetched order; the full page puts the primary service families first.
        JSONArray selected = new JSONArray();
        ArrayList<JSONObject> available = new ArrayList<>();
        if (menu != null) for (int i = 0; i < menu.length(); i++) {
            JSONObject c = menu.optJSONObject(i);
            if (c != null) available.add(c);
        }
        if (home) {
            for (JSONObject c : available) selected.put(c);
        } else {
            String[] primarySuites = {
                "identity", "birth-certificate", "passport", "driving",
                "visa", "education", "land", "tax"
            };
            // Ids already placed in a primary slot; any other entry with the same id (including
            // entries with no id, which read as 0) is also left out of the remaining list.
            HashSet<Integer> used = new HashSet<>();
            for (String suite : primarySuites) {
                for (JSONObject c : available) {
                    // Each suite takes only the first unused category whose icon match has that
                    // name, so one suite never fills two slots.
                    if (!used.contains(c.optInt("id")) && ServiceIconCatalog.select(c.optString("name"), c.optString("name")).name.equals(suite)) {
                        selected.put(c);
                        used.add(c.optInt("id"));
                        break;
                    }
                }
            }
            for (JSONObject c : available) if (!used.contains(c.optInt("id"))) selected.put(c);
        }
        // Home never shows the empty note, because homeCompactGrid still adds the finance tiles
        // when the menu is empty.
        if (home) homeCompactGrid(target, selected);
        else if (selected.length() == 0) note(target, "বর্তমানে কোনো চালু ক্যাটাগরি নেই।");
        else categoryCircleGrid(target, selected, limit);
    }

    private ImageView serviceArtwork(String label, String routeSeed, int dp) {
        ImageView badge = new ImageView(this);
        badge.setImageDrawable(new ServiceArtworkDrawable(this, label, routeSeed));
        badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Padding is 13% of the badge size; a 48 dp badge gets about 6.2 dp on each side.
        int pad = dp(dp * 0.13f);
        badge.setPadding(pad, pad, pad, pad);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xfff8faf9);
        circle.setStroke(dp(1.3f), 0xffc6cad0);
        badge.setBackground(circle);
        badge.setLayoutParams(new LinearLayout.LayoutParams(dp(dp), dp(dp)));
        return badge;
    }

    // Single centred line; the text shrinks only if the label would otherwise exceed the available width.
    private TextView compactServiceLabel(String text) {
        TextView label = text(text, 11, 0xff000000, false);
        label.setSingleLine(true);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, dp(5), 0, 0);
        // The size is recomputed after every layout, so the label re-fits when its width changes.
        label.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, nr, nb) -> {
            int available = label.getWidth() - label.getPaddingLeft() - label.getPaddingRight();
            // Before the first layout the width is zero, so no size is computed yet.
            if (available <= 0) return;
            float pixels = 11f * getResources().getDisplayMetrics().scaledDensity;
            // The paint is reset to the 11 sp base before measuring, so the shrink never compounds
            // on an earlier shrink.
            label.getPaint().setTextSize(pixels);
            float width = label.getPaint().measureText(text);
            // The size scales in proportion to the overflow; at 33 px, 125 px of text in 100 px of
            // room becomes 26.4 px.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, width > available ? available * pixels / width : pixels);
        });
        label.setContentDescription(text);
        return label;
    }

    private void homeCompactGrid(LinearLayout target, JSONArray allNative) {
        int columns = 8;
        JSONArray selected = new JSONArray();
        // The banking tile replaces the recharge and data tiles rather than joining them.
        if (bankingEnabled) {
            selected.put(NativeApi.obj("id", -11, "name", "মোবাইল ব্যাংকিং", "route", "finance_hub"));
        } else {
            if (mobileFinanceEnabled) selected.put(NativeApi.obj("id", -10, "name", "মোবাইল রিচার্জ", "route", "finance"));
            if (dataFinanceEnabled) selected.put(NativeApi.obj("id", -12, "name", "ডাটা প্যাকেজ", "route", "finance"));
        }
        // The eight-tile cap includes the finance tiles, so fetched services fill only the
        // remaining slots.
        for (int i = 0; i < allNative.length() && selected.length() < columns; i++) {
            JSONObject service = allNative.optJSONObject(i);
            // A fetched entry with id -11 is skipped so the banking tile never appears twice.
            if (service != null && service.optInt("id") != -11) selected.put(service);
        }
        HomeServiceGrid grid = new HomeServiceGrid(this, selected, columns, c -> {
            String name = c.optString("name").trim();
            // Names are recorded by id so later screens can look up the tapped category's title.
            categoryNames.put(c.optInt("id"), name);
            LinearLayout b = column();
            b.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            b.addView(serviceArtwork(name, name, 48));
            TextView label = text(name, 12, 0xff000000, false);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(2), dp(5), dp(2), 0);
            b.addView(label, new LinearLayout.LayoutParams(-1, -2));
            b.setContentDescription(name + ", সাবমেনু খুলুন");
            b.setOnClickListener(v -> {
                // Entries without an "available" flag count as available.
                if (!c.optBoolean("available", true)) { toast("এই সেবাটি বর্তমানে চালু নেই।"); return; }
                // The search text is cleared so the opened page does not inherit the previous
                // query.
                query = "";
                open(c.optString("route", "services"), c.optInt("id"), true);
            });
            return b;
        }, true);
        target.addView(grid, new LinearLayout.LayoutParams(-1, -2));
    }

    // Fixed four-column grid; text wraps without changing tile dimensions.
    private void categoryCircleGrid(LinearLayout target, JSONArray menu, int limit) {
        int columns = 4;
        int count = Math.min(menu.length(), limit);
        // Font scales below 1 never shrink tiles; at 1.3 the minimum height is dp(145.5).
        float textScale = Math.max(1f, getResources().getConfiguration().fontScale);
        int tileHeight = dp(100 + 35 * textScale);
        for (int start = 0; start < count; start += columns) {
            LinearLayout rowLayout = row();
            rowLayout.setGravity(Gravity.TOP);
            for (int slot = 0; slot < columns; slot++) {
                int index = start + slot;
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, -2, 1);
                param.setMargins(dp(3), dp(8), dp(3), dp(9));
                // Empty spacers keep the tiles in a partial last row at a quarter width.
                if (index >= count) {
                    rowLayout.addView(new View(this), param);
                    continue;
                }
                JSONObject c = menu.optJSONObject(index);
                String name = c.optString("name").trim();
                categoryNames.put(c.optInt("id"), name);
                LinearLayout b = column(); b.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); b.setMinimumHeight(tileHeight); b.setPadding(dp(2), dp(3), dp(2), dp(4));
                b.addView(serviceArtwork(name, name, 52));
                TextView label = text(name, 13, 0xff000000, true);
                label.setGravity(Gravity.CENTER); label.setMinLines(2); label.setMaxLines(3); label.setEllipsize(TextUtils.TruncateAt.END); label.setPadding(0, dp(9), 0, 0);
                b.addView(label, new LinearLayout.LayoutParams(-1, -2));
                b.setContentDescription(name + ", সাবমেনু খুলুন");
                b.setOnClickListener(v -> { if (!c.optBoolean("available", true)) { toast("এই সেবাটি বর্তমানে চালু নেই।"); return; } query = ""; open(c.optString("route", "services"), c.optInt("id"), true); });
                rowLayout.addView(b, param);
            }
            target.addView(rowLayout);
        }
    }

    private void orderTabs(LinearLayout target, JSONObject data, boolean shop) {
        target.removeAllViews();
        LinearLayout r = row();
        String[] names = {"সব অর্ডার", "চলমান", "সম্পন্ন", "বাতিল"};
        // The shop list names its third state "delivered"; other orders use "completed".
        String[] keys = {"all", "running", shop ? "delivered" : "completed", "cancelled"};
        for (int i = 0; i < names.length; i++) {
            final String key = keys[i];
            TextView t = text(names[i], 12, key.equals(orderFilter) ? 0xffffffff : 0xff123e30, true);
            t.setGravity(Gravity.CENTER); t.setPadding(dp(2), dp(7), dp(2), dp(7));
            t.setBackground(key.equals(orderFilter) ? showcaseGreen(8) : background(0xfff5f8f5, 8));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, dp(44), 1);
            param.setMargins(dp(2), dp(6), dp(2), dp(12));
            r.addView(t, param);
            // Taps are ignored while a request is showing progress, so filters cannot overlap
            // loads.
            t.setOnClickListener(v -> { if (progress.getVisibility() == View.VISIBLE) return; orderFilter = key; open(shop ? "shop_orders" : "orders", 0, false); });
        }
        target.addView(r);
    }

    private void products(int page, String q) {
        // Only the first page builds the banner, search, chips and title; later pages only append
        // cards.
        if (page == 1) {
            LinearLayout carousel = column();
            body.addView(carousel);
            request("shop_banners", null, response -> shopCarousel(carousel, response.optJSONArray("items")));
            heading("ইলেকট্রনিক্স শপ", "");
            search(true);
            HorizontalScrollView chipsScroll = new HorizontalScrollView(this);
            chipsScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout chips = row();
            chipsScroll.addView(chips);
            body.addView(chipsScroll);
            request("shop_categories", null, response -> {
                JSONArray categories = response.optJSONArray("items");
                TextView all = text("সব পণ্য", 13, 0xff008415, true);
                all.setPadding(dp(12), dp(14), dp(12), dp(14));
                chips.addView(all);
                all.setOnClickListener(v -> { query = ""; open("shop", 0, false); });
                if (categories != null) for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.optJSONObject(i);
                    TextView tab = text(category.optString("name"), 13, 0xff123e30, true);
                    tab.setPadding(dp(12), dp(14), dp(12), dp(14));
                    chips.addView(tab);
                    tab.setOnClickListener(v -> { query = ""; open("shop", category.optInt("id"), false); });
                }
            });
            sectionTitle(body, "পণ্যসমূহ", "আমার কার্ট →", () -> open("cart", 0, true));
        }
        // The query is URL-encoded, and the category filter is sent only for a positive itemId.
        request("products&page=" + page + "&q=" + Uri.encode(q) + (itemId > 0 ? "&category_id=" + itemId : ""), null, response -> {
            productCards(body, response.optJSONArray("items"), 20, false);
            if (response.optBoolean("has_more")) {
                // The placeholder action is replaced at once; the real listener disables the
                // button so one tap loads one page.
                Button more = button(body, "আরও পণ্য দেখুন", () -> {}, false);
                more.setOnClickListener(ignored -> {
                    if (progress.getVisibility() != View.VISIBLE) {
                        ignored.setEnabled(false);
                        products(page + 1, q);
                    }
                });
            }
        });
    }

    private LinearLayout productOverview(JSONObject product, boolean digital) {
        space(body, 4);
        LinearLayout wrapper = card(body);
        wrapper.addView(new ProductGallery(this, images, product));
        space(wrapper, 10);
        // The hot flag is accepted either as a boolean or as the number 1.
        if (product.optBoolean("is_hot") || product.optInt("is_hot") == 1) {
            wrapper.addView(text("🔥 হট পণ্য", 13, 0xffd34216, true));
        }
        wrapper.addView(text(product.optString("name"), 20, 0xff000000, true));
        priceLine(wrapper, product, 23);
        int stock = product.optInt("stock");
        note(wrapper, digital ? "ডিজিটাল ডাউনলোড" : (stock > 0 ? "স্টক আছে" : "পণ্যটি এখন স্টকে নেই"));
        String description = product.optString("description");
        if (!description.isEmpty())
            note(wrapper, digital ? description : Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString());
        return wrapper;
    }
}
