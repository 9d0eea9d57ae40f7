package xyz.dalnozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private interface Result { void done(JSONObject data); }
    private static final class Route {
        final String page; final int id; final String query;
        Route(String p, int i, String q) { page = p; id = i; query = q; }
    }

    private NativeApi api; private LinearLayout body; private LinearLayout productActions; private ProgressBar progress;
    private final NativeImages images;
    private JSONObject user; private String orderFilter;
    private boolean catalog;

    /**
     * Builds one page of service or product orders into body. Page 1 adds the heading, tabs and
     * summary; later pages only append cards below the earlier ones.
     */
    private void orders(boolean shop, int page) {
        if (page == 1) {
            heading("আমার অর্ডার", "");
            LinearLayout tabs = row();
            for (boolean tab : new boolean[]{false, true}) {
                // The product-order tab appears only when catalog is set.
                if (tab && !catalog) continue;
                TextView item = text(tab ? "পণ্যের অর্ডার" : "সেবার অর্ডার", 13, tab == shop ? 0xFF008415 : 0xFF577067, true);
                item.setGravity(Gravity.CENTER); item.setMinHeight(dp(44));
                tabs.addView(item, new LinearLayout.LayoutParams(0, dp(44), 1)); item.setOnClickListener(v -> open(tab ? "shop_orders" : "orders", 0, false));
            }
            body.addView(tabs);
        }
        LinearLayout summaryBox = column(); if (page == 1) body.addView(summaryBox);
        // Page 1 fills the summary box after the response arrives, so the box is added first to
        // keep it above the order cards.
        request((shop ? "shop_orders" : "orders") + "&page=" + page + "&filter=" + orderFilter, null, res -> {
            if (page == 1) orderTabs(summaryBox, res.optJSONObject("summary"), shop);
            JSONArray items = res.optJSONArray("items");
            // An empty or missing list adds the note on any page, including pages loaded with the
            // more button.
            if (items == null || items.length() == 0) {
                note(body, "এই তালিকায় কোনো অর্ডার নেই।");
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject order = items.optJSONObject(i);
                LinearLayout item = card(body);
                LinearLayout top = row();
                ImageView orderIcon = icon(shop ? 6 : serviceIcon(order.optString("service_name")), 0xFF087C2A, 44);
                orderIcon.setPadding(dp(6), dp(6), dp(6), dp(6)); orderIcon.setBackground(background(0xFFF0F8EF, 10)); top.addView(orderIcon);
                LinearLayout meta = column(); meta.setPadding(dp(10), 0, dp(4), 0);
                meta.addView(text("#" + order.optInt("id"), 14, 0xff000000, true));
                meta.addView(text(shop ? "পণ্যের অর্ডার" : order.optString("service_name"), 14, 0xFF123E30, true));
                meta.addView(text("৳ " + order.optString(shop ? "total" : "price"), 15, 0xFF008415, true));
                top.addView(meta, new LinearLayout.LayoutParams(0, -2, 1)); top.addView(statusChip(order.optString("status"))); item.addView(top);
                TextView created = text(order.optString("created_at"), 11, 0xFF577067, false); created.setGravity(Gravity.END); created.setPadding(0, dp(8), 0, 0); item.addView(created);
                item.setContentDescription("অর্ডার #" + order.optInt("id") + ", বিস্তারিত খুলুন");
                item.setOnClickListener(v -> open(shop ? "shop_order" : "order", order.optInt("id"), true));
            }
            if (res.optBoolean("has_more")) {
                // The button's click handler is replaced right away, so the empty action passed
                // here never runs.
                Button more = button(body, "আরও অর্ডার", () -> {}, false);
                more.setOnClickListener(v -> {
                    // Taps are ignored while a request is showing progress, and the button
                    // disables itself so one tap loads exactly one next page.
                    if (progress.getVisibility() == View.VISIBLE) return;
                    v.setEnabled(false); orders(shop, page + 1);
                });
            }
        });
    }

    void attachWizardControls(NativeWizard wizard) {
        if (!showcase() || productActions == null) return;
        View bar = wizard.navigationView();
        // A View can have only one parent, and addView throws if it is still attached elsewhere.
        if (bar.getParent() instanceof ViewGroup) ((ViewGroup) bar.getParent()).removeView(bar);
        productActions.removeAllViews();
        productActions.addView(bar, new LinearLayout.LayoutParams(-1, dp(50)));
        productActions.setVisibility(View.VISIBLE);
    }

    /**
     * Hides a non-required field that already has a value, along with the child just before it in
     * the parent. If the input is first or not in the parent, only the input is hidden.
     */
    private void hideDefaultField(LinearLayout parent, EditText input, boolean required) {
        if (required || val(input).isEmpty()) return;
        int index = parent.indexOfChild(input);
        input.setVisibility(View.GONE);
        if (index > 0) parent.getChildAt(index - 1).setVisibility(View.GONE);
    }

    /**
     * Spaces, parentheses and hyphens are removed before matching. For example, "+880 1712-345678"
     * becomes "+8801712345678", which is 14 characters, and that stripped form is written back.
     */
    private boolean validServicePhone(EditText input) {
        String phone = val(input).replaceAll("[ ()-]", "");
        if (!phone.matches("\\+8801[3-9][0-9]{8}")) {
            input.setError("+880-এর পরে সঠিক মোবাইল নম্বর লিখুন");
            input.requestFocus(); return false;
        }
        input.setText(phone); return true;
    }

    /** Applies a masked presentation without hiding the real value from the app. */
    private void maskContactField(EditText input) {
        String value = val(input);
        // "01712345678" becomes "+8801712345678", and "8801712345678" gets a leading "+". Other
        // values are left unchanged.
        if (value.matches("01[0-9]{9}")) input.setText("+88" + value);
        else if (value.matches("8801[0-9]{9}")) input.setText("+" + value);
        input.setTransformationMethod(new PhonePrivacy());
        // Long-press and selection are turned off so the shown text cannot be selected from the
        // field.
        input.setLongClickable(false); input.setTextIsSelectable(false);
    }

    private String maskedPhone(String value) {
        return "+880**********";
    }

    private void passwordDialog() {
        LinearLayout box = column(); box.setPadding(dp(20), dp(8), dp(20), dp(12));
        EditText current = field(box, "বর্তমান পাসওয়ার্ড *", "", 129, false);
        EditText next = field(box, "নতুন পাসওয়ার্ড *", "", 129, false);
        EditText confirm = field(box, "আবার নতুন পাসওয়ার্ড *", "", 129, false);
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("অ্যাকাউন্ট নিরাপত্তা").setView(scroll)
                .setNegativeButton("বন্ধ করুন", null).setPositiveButton("সংরক্ষণ", null).create();
        // The save listener is set after the dialog is shown, replacing the builder's null
        // handler. A failed check then keeps the dialog open instead of dismissing it.
        dialog.setOnShowListener(item -> {
            NativeTypography.apply(box);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (val(current).isEmpty() || val(next).isEmpty() || !val(next).equals(val(confirm))) {
                    confirm.setError("বর্তমান পাসওয়ার্ড দিন এবং নতুন পাসওয়ার্ড দুটি মিলিয়ে নিন।"); return;
                }
                JSONObject data = NativeApi.obj("current_password", val(current), "new_password", val(next));
                // The fields are cleared and the dialog closed only when the request succeeds.
                request("password_change", data, item2 -> {
                    current.setText(""); next.setText(""); confirm.setText(""); dialog.dismiss(); toast("পাসওয়ার্ড পরিবর্তন হয়েছে।");
                });
            });
        }); dialog.show();
    }

    private long lastActivitySent; private boolean idleLeaving;
    private final Handler idleHandler;
    private final Runnable idleCheck;
    private void startIdle() {
        if (idleLeaving) return;
        api.ensureUserActivity(); idleHandler.removeCallbacks(idleCheck);
        // Waits at least 1 s, so a remaining time of zero or less cannot start a tight loop of
        // checks.
        idleHandler.postDelayed(idleCheck, Math.max(1000L, api.idleRemaining()));
    }
    private void checkIdle() {
        if (!user.has("id") || idleLeaving) return;
        if (api.idleExpired()) expireIdle();
        else {
            // Removing any pending check first keeps only one check queued.
            idleHandler.removeCallbacks(idleCheck);
            idleHandler.postDelayed(idleCheck, Math.max(1000L, api.idleRemaining()));
        }
    }
    private void expireIdle() {
        if (idleLeaving || api == null) return;
        // Setting this flag first makes logout run once, even when a timer and a touch both find
        // the session expired.
        idleLeaving = true; idleHandler.removeCallbacks(idleCheck);
        toast("নিষ্ক্রিয় থাকার সময় শেষ। আবার লগইন করুন।"); performLogout();
    }
    @Override public void onUserInteraction() {
        super.onUserInteraction();
        if (api == null || !user.has("id") || idleLeaving) return;
        if (api.idleExpired()) { expireIdle(); return; }
        api.recordUserActivity(); idleHandler.removeCallbacks(idleCheck);
        idleHandler.postDelayed(idleCheck, api.idleRemaining());
        long now = SystemClock.elapsedRealtime();
        // The server is told about activity at most once every 15 s. A 401 reply ends the session
        // locally.
        if (now - lastActivitySent > 15_000L) {
            lastActivitySent = now;
            api.call("native_activity", NativeApi.obj(), (res, err, status) -> { if (status == 401) expireIdle(); });
        }
    }

    private void productCardImage(LinearLayout parent, JSONObject product, boolean software) {
        FrameLayout media = productArtworkFrame();
        ImageView image = new ImageView(this);
        image.setScaleType(software ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        // Starts with a grey-tinted placeholder symbol. The tint is cleared before a real image
        // loads so the loaded picture is not tinted.
        image.setImageDrawable(new ServiceSymbolDrawable(this, 0xF03E)); image.setColorFilter(0xFFBBCAC3);
        image.setContentDescription(product.optString("name") + " পণ্যের ছবি");
        media.addView(image, new FrameLayout.LayoutParams(-1, software ? -1 : dp(116)));
        String url = product.optString("image_url");
        // These placeholder file names count as having no image.
        if (!url.isEmpty() && !url.endsWith("image-unavailable.svg") && !url.endsWith("software-placeholder.svg")) {
            image.clearColorFilter(); images.load(url, image);
        } else {
            TextView empty = text("ছবি পাওয়া যায়নি", 11, 0xFF577067, false); empty.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); media.addView(empty, params);
        }
        // Accepts is_hot as either a boolean or the number 1.
        if (product.optBoolean("is_hot") || product.optInt("is_hot") == 1) {
            TextView tag = text("🔥 হট", 12, 0xFFC52B18, true); tag.setPadding(dp(7), dp(3), dp(7), dp(3));
            tag.setBackground(background(0xFFFFECE5, 7)); media.addView(tag, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        }
        if (!software) {
            ImageButton wish = new ImageButton(this); wish.setBackground(new InsetDrawable(background(0xF5FFFFFF, 14), dp(8)));
            wish.setImageDrawable(new ServiceSymbolDrawable(this, 0xf004)); wish.setColorFilter(product.optBoolean("wished") ? 0xFFE1284B : 0xFF698376);
            wish.setPadding(dp(15), dp(15), dp(15), dp(15)); wish.setContentDescription(product.optString("name") + " উইশলিস্ট");
            wish.setSelected(product.optBoolean("wished"));
            media.addView(wish, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.TOP | Gravity.END));
            // The button stays disabled until the reply arrives, and the shown state comes from
            // the server's "wished" value, not from a local toggle.
            wish.setOnClickListener(v -> { wish.setEnabled(false); api.call("wishlist_toggle", NativeApi.obj("product_id", Integer.valueOf(product.optInt("id"))), (res, err, status) -> { wish.setEnabled(true); if (err != null) toast(err); else { wish.setSelected(res.optBoolean("wished")); wish.setColorFilter(res.optBoolean("wished") ? 0xFFE1284B : 0xFF698376); } }); });
        }
        parent.addView(media, new LinearLayout.LayoutParams(-1, dp(120)));
    }

}
