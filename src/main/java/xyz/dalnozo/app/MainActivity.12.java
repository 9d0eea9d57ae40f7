package xyz.dalnozo.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
private LinearLayout root;
private LinearLayout header, showcaseHeader, productActions, bottom;
private ImageButton showcaseBack;
private TextView showcaseTitle;
private FrameLayout splashOverlay;
private long splashShownAt;
    private View supportBubble;
private TextView cartBadge;
    private final NativeImages images;
    private JSONObject user;

    private String page;
private boolean catalog;
    private String query = "";
    private boolean rechargeEnabled;
    private boolean notificationsEnabled;

    private void installShowcaseHeader() {
        showcaseHeader = row(); showcaseHeader.setPadding(dp(5), dp(5), dp(5), dp(5));
        showcaseHeader.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff006616, 0xff00461c}));
        showcaseHeader.setVisibility(View.GONE);
        ImageButton back = new ImageButton(this); showcaseBack = back; back.setBackgroundColor(Color.TRANSPARENT);
        back.setImageDrawable(new ServiceSymbolDrawable(this, 0xf0c9)); back.setColorFilter(Color.WHITE);
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setContentDescription("পেছনে বা মেনু খুলুন");
        showcaseHeader.addView(back, new LinearLayout.LayoutParams(dp(44), dp(48)));
// On top-level pages the back button opens the menu; elsewhere it navigates back. This list must
// match the one in updateShowcaseChrome that picks the icon.
back.setOnClickListener(v -> { if (Arrays.asList("home", "categories", "shop", "orders", "profile").contains(page)) menu(back); else goBack(); });
        ImageView brand = new ImageView(this); brand.setImageResource(R.drawable.brand_logo);
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        showcaseHeader.addView(brand, new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout title = column(); title.setPadding(dp(7), 0, dp(2), 0);
        showcaseTitle = text("নীলাম্বর ডিজিটাল", 17, Color.WHITE, true); showcaseTitle.setSingleLine(true);
        showcaseTitle.setEllipsize(TextUtils.TruncateAt.END);
        title.addView(showcaseTitle); TextView sub = text("ডিজিটাল সেবা ও ই-কমার্স", 10, 0xffe2f5de, false);
        sub.setSingleLine(true); title.addView(sub);
        showcaseHeader.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton alerts = new ImageButton(this); alerts.setImageDrawable(new NativeIcon(9, 0xffdcff72));
        alerts.setBackgroundColor(Color.TRANSPARENT); alerts.setPadding(dp(11), dp(11), dp(11), dp(11));
        alerts.setTag("alerts"); alerts.setContentDescription("নোটিফিকেশন খুলুন");
        showcaseHeader.addView(alerts, new LinearLayout.LayoutParams(dp(44), dp(48)));
        alerts.setOnClickListener(v -> open("notifications", 0, true));
        FrameLayout cartFrame = new FrameLayout(this);
        ImageButton cart = new ImageButton(this); cart.setImageDrawable(new ServiceSymbolDrawable(this, 0xf07a)); cart.setColorFilter(Color.WHITE);
        cart.setPadding(dp(11), dp(11), dp(11), dp(11)); cart.setBackgroundColor(Color.TRANSPARENT);
        cart.setContentDescription("আমার কার্ট খুলুন");
        cartFrame.addView(cart, new FrameLayout.LayoutParams(dp(44), dp(48)));
        cartBadge = text("", 9, Color.WHITE, true); cartBadge.setGravity(Gravity.CENTER);
        cartBadge.setBackground(background(0xffe91e37, 9)); cartBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.END | Gravity.TOP);
        badgeLp.topMargin = dp(1); cartFrame.addView(cartBadge, badgeLp);
        showcaseHeader.addView(cartFrame, new LinearLayout.LayoutParams(dp(44), dp(48)));
        cartFrame.setTag("cart");
        // Ignores taps when catalog is off. The cart frame is also hidden in that case.
        cart.setOnClickListener(v -> { if (catalog) open("cart", 0, true); });
        // Index 0 puts the showcase header above every existing child of root.
        root.addView(showcaseHeader, 0, new LinearLayout.LayoutParams(-1, dp(60)));
        productActions = column(); productActions.setPadding(dp(12), dp(5), dp(12), dp(5));
        productActions.setBackgroundColor(Color.WHITE); productActions.setElevation(dp(4));
        productActions.setVisibility(View.GONE);
        // Inserts the action bar just before bottom. If bottom is not a child of root,
        // indexOfChild gives -1 and the view is appended at the end.
        root.addView(productActions, root.indexOfChild(bottom), new LinearLayout.LayoutParams(-1, -2));
    }

    private void updateShowcaseChrome() {
        boolean show = showcase();
        getWindow().setStatusBarColor(show ? 0xff005116 : 0xff073d32);
        getWindow().setNavigationBarColor(show ? 0xff005116 : 0xff073d32);
        header.setVisibility(show ? View.GONE : View.VISIBLE);
        showcaseHeader.setVisibility(show ? View.VISIBLE : View.GONE);
        if (supportBubble != null) supportBubble.setVisibility(show ? View.GONE : View.VISIBLE);
        root.setBackgroundColor(show ? Color.WHITE : 0xffedf6f0);
        if (show) {
            // Any showcase page without its own title falls back to the brand name.
            showcaseTitle.setText(page.equals("product") ? "পণ্যের বিবরণ" :
                    page.equals("timeline") || page.equals("shop_timeline") ? "অর্ডার টাইমলাইন" :
                    page.equals("order") || page.equals("shop_order") ? "অর্ডারের বিস্তারিত" : "নীলাম্বর ডিজিটাল");
            showcaseBack.setImageDrawable(Arrays.asList("home", "categories", "shop", "orders", "profile").contains(page)
                    ? new ServiceSymbolDrawable(this, 0xf0c9) : new NativeIcon(10, Color.WHITE));
            showcaseBack.setColorFilter(Color.WHITE);
            View alerts = showcaseHeader.findViewWithTag("alerts");
            // The alerts and cart views are found by the tags set in installShowcaseHeader, so
            // those tags must stay in step.
            if (alerts != null) alerts.setVisibility(notificationsEnabled ? View.VISIBLE : View.GONE);
            View cart = showcaseHeader.findViewWithTag("cart");
            if (cart != null) cart.setVisibility(catalog ? View.VISIBLE : View.GONE);
            scheduleChromeRefresh();
        }
    }

    private static final long SPLASH_MINIMUM_MS = 3000L;
    private final Handler splashHandler = new Handler(Looper.getMainLooper());
    private boolean initialSplash = true;
    private boolean splashFrameReady;
    private boolean splashExitRequested;

private void showBrandSplash() {
        if (!initialSplash) return;
        splashShownAt = SystemClock.elapsedRealtime();
        getWindow().setStatusBarColor(0xff003713);
        getWindow().setNavigationBarColor(0xff003713);
        splashOverlay = new ShowcaseSplash(this);
        // A clickable, focusable overlay takes touches and focus, so the views underneath stay
        // unreachable while the splash is up.
        splashOverlay.setClickable(true);
        splashOverlay.setFocusable(true);
        addContentView(splashOverlay, new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Clears initialSplash before hiding, so later calls to showBrandSplash and
     * finishInitialSplash return early.
     */
    private final Runnable endInitialSplash = () -> { initialSplash = false; hideBrandSplash(); };

    private void finishInitialSplash() {
        if (!initialSplash) return;
        splashExitRequested = true;
        // Until the first frame is ready, the exit is only recorded.
        if (!splashFrameReady) return;
        // Removing first means repeated calls reschedule a single exit instead of queuing several.
        splashHandler.removeCallbacks(endInitialSplash);
        // Waits out whatever remains of the minimum display time. For example, an exit requested
        // 1200ms after showing waits 1800ms more, and one requested after 3000ms runs at once.
        splashHandler.postDelayed(endInitialSplash, Math.max(0, SPLASH_MINIMUM_MS - (SystemClock.elapsedRealtime() - splashShownAt)));
    }

    private void hideBrandSplash() {
        if (BuildConfig.DEBUG) Log.i("StoreUI", "splash_shown_ms=" + (SystemClock.elapsedRealtime() - splashShownAt));
        // The parent check makes a second hide return without effect, since the overlay has
        // already been removed and nulled.
        if (splashOverlay == null || !(splashOverlay.getParent() instanceof ViewGroup)) return;
        ((ViewGroup) splashOverlay.getParent()).removeView(splashOverlay); splashOverlay = null;
    }

    private void sectionTitle(LinearLayout parent, String label, String actionText, Runnable action) {
        sectionTitle(parent, label, actionText, action, false); }
    private void bannerSectionTitle(LinearLayout parent, String label, String actionText, Runnable action) {
        sectionTitle(parent, label, actionText, action, true);
    }
    private void sectionTitle(LinearLayout parent, String label, String actionText, Runnable action,
                              boolean showcaseStyle) {
        LinearLayout line = row();
        if (showcaseStyle) { View bar = new View(this); bar.setBackground(background(0xff18851d, 3));
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(dp(4), dp(19));
            barLp.setMarginEnd(dp(7)); line.addView(bar, barLp); }
        TextView title = text(label, 19, Color.BLACK, true);
        line.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // With a null action, no action text is added and actionText is unused.
        if (action != null) {
            TextView more = text(actionText, 13, 0xff008415, true); more.setGravity(Gravity.CENTER);
            more.setMinHeight(dp(44)); more.setPadding(dp(8), 0, dp(4), 0);
            line.addView(more); more.setOnClickListener(v -> action.run());
        }
        parent.addView(line, new LinearLayout.LayoutParams(-1, -2));
    }

    private void walletStrip(LinearLayout parent) {
        // The recharge page uses tighter padding, a smaller balance and smaller margins.
        LinearLayout strip = row(); strip.setPadding(dp(14), dp(page.equals("recharge") ? 8 : 10), dp(12),
                dp(page.equals("recharge") ? 8 : 10));
        strip.setBackground(showcaseGreen(12));
        LinearLayout copy = column();
        copy.addView(text("বর্তমান ব্যালেন্স", 12, 0xffe2f5de, false));
        // A missing balance shows as 0.00.
        TextView balance = text("৳ " + user.optString("balance", "0.00"),
                page.equals("recharge") ? 21 : 23, Color.WHITE, true);
        copy.addView(balance);
        strip.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        TextView recharge = text("রিচার্জ  +", 14, Color.WHITE, true); recharge.setGravity(Gravity.CENTER);
        recharge.setMinHeight(dp(48));
        // The recharge action is left out on the recharge page itself and whenever recharge is
        // disabled.
        if (!page.equals("recharge") && rechargeEnabled) strip.addView(recharge);
        recharge.setOnClickListener(v -> open("recharge", 0, true));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(page.equals("recharge") ? 4 : 8), 0, dp(page.equals("recharge") ? 6 : 12));
        parent.addView(strip, lp);
    }

    private void shopCarousel(LinearLayout parent, JSONArray slides) {
        if (slides == null || slides.length() == 0) return;
        NativeBannerSlider slider = new NativeBannerSlider(this, slides, images, route -> {
            // A route such as "shop:12" opens shop 12. Any other route opens shop 0. The search
            // query is cleared first.
            query = ""; int value = route.matches("shop:[0-9]+") ? Integer.parseInt(route.substring(5)) : 0;
            open("shop", value, true); }, !page.equals("home"));
        slider.setContentDescription("ই-কমার্সের স্লাইডিং ব্যানার");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = dp(10);
        parent.addView(slider, lp);
    }

    private void productCards(LinearLayout parent, JSONArray products, int limit, boolean software) {
        // An empty or missing list shows a note instead of the grid.
        if (products == null || products.length() == 0) {
            note(parent, software ? "বর্তমানে কোনো সক্রিয় সফটওয়্যার নেই।" : "বর্তমানে কোনো প্রকাশিত পণ্য নেই।"); return; }
        parent.addView(new HomeServiceGrid(this, products, limit,
                item -> productTile(item, software), 3), new LinearLayout.LayoutParams(-1, -2)); }

    private LinearLayout productTile(JSONObject product, boolean software) {
        LinearLayout card = commerceCard(); productCardImage(card, product, software);
        LinearLayout body = column(); body.setPadding(dp(3), dp(6), dp(3), dp(3));
        if (!software) { TextView category = text(product.optString("category", "ই-কমার্স"), 10, 0xff44675f, true);
            category.setSingleLine(true); category.setEllipsize(TextUtils.TruncateAt.END); body.addView(category);
            space(body, 3); }
        addCommerceCardTitle(body, product.optString("name"));
        if (product.has("product_views")) {
            space(body, 2); TextView views = text(product.optInt("product_views") + " বার দেখা", 10, 0xff44675f, false);
            views.setIncludeFontPadding(false); body.addView(views); }
        space(body, 5);
        // Software is always available. A physical product needs a positive stock, and a missing
        // stock counts as 0.
        boolean available = software || product.optInt("stock") > 0;
        addCardPrice(body, product, software, available);
        if (software) { space(body, 4); TextView download = text("ডিজিটাল ডাউনলোড", 10, 0xff086447, true);
            download.setIncludeFontPadding(false); download.setPadding(dp(4), dp(3), dp(4), dp(3));
            download.setBackground(background(0xffe5f5eb, 5)); body.addView(download, new LinearLayout.LayoutParams(-2, -2)); }
        space(body, 8);
        // The weighted spacer pushes the button to the bottom, so buttons line up across tiles of
        // different text heights.
        body.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));
        int id = product.optInt("id");
        Runnable detail = () -> open(software ? "software_product" : "product", id, true);
        Button cart = button(body, available ? "কার্টে যোগ করুন" : "স্টক শেষ", () -> {
            if (software) request("software_cart_update", NativeApi.obj("operation", "add", "product_id", id),
                    result -> openSoftwareCart());
            else if (product.has("has_variants") && !product.optBoolean("has_variants")) request("cart_update",
                    NativeApi.obj("action", "add", "product_id", id, "variant_id", 0, "quantity", 1), result -> {
                        toast("কার্টে যুক্ত হয়েছে।"); open("cart", 0, true); });
            else detail.run(); }, true);
        // Ellipsizing is turned off because the layout listener below shrinks the label to fit
        // instead.
        cart.setTextSize(11); cart.setSingleLine(true); cart.setEllipsize(null);
        // Shrinks the label to fit the button width without ellipsizing.
        cart.addOnLayoutChangeListener((view, left, top, right, bottomEdge, oldLeft, oldTop, oldRight, oldBottom) -> {
            int textWidth = right - left - cart.getCompoundPaddingLeft() - cart.getCompoundPaddingRight();
            // Returns when there is no room yet or the width is unchanged. setTextSize requests
            // another layout, and this check keeps that pass from measuring again.
            if (textWidth <= 0 || right - left == oldRight - oldLeft) return;
            // Measures at the preferred size so the result does not depend on a size set by an
            // earlier pass.
            float preferred = getResources().getDisplayMetrics().scaledDensity * 11;
            TextPaint paint = new TextPaint(cart.getPaint()); paint.setTextSize(preferred);
            float required = paint.measureText(cart.getText().toString());
            // The size is scaled from the 11sp measurement, not the current size, so the label can
            // grow back when the button widens. For example, at scaledDensity 2, preferred is
            // 22px; if the text needs 200px but only 150px is free, the size becomes 149 × 22 /
            // 200 ≈ 16.4px. The max(1, …) keeps the factor positive and leaves one pixel of slack.
            cart.setTextSize(TypedValue.COMPLEX_UNIT_PX, required > textWidth ? Math.max(1, textWidth - 1) * preferred / required : preferred);
        });
        // Clearing both minimums lets the fixed 42dp height set below take effect.
        cart.setMinHeight(0); cart.setMinimumHeight(0); cart.setEnabled(available);
        cart.setBackground(new InsetDrawable(background(available ? 0xff008362 : 0xff63736f, 7),
                dp(3), dp(5), dp(3), dp(5)));
        cart.setPadding(dp(6), 0, dp(6), 0);
        cart.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(42)));
        card.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        card.setContentDescription(product.optString("name") + ", পণ্যের বিস্তারিত");
        card.setOnClickListener(view -> detail.run());
        return card;
    }

    private void addCardPrice(LinearLayout body, JSONObject product, boolean software, boolean available) {
        String price = product.optString("price"), old = product.optString("compare_price");
        TextView priceText = text("৳" + price, 13, 0xff007f62, true);
        if (software) body.addView(priceText, new LinearLayout.LayoutParams(-1, -2));
        else {
            TextView stock = text(available ? "স্টক আছে" : "স্টক শেষ", 9, available ? 0xff086447 : 0xff8e2536, true);
            stock.setPadding(dp(4), dp(2), dp(4), dp(2));
            stock.setBackground(background(available ? 0xffe5f5eb : 0xffffeef1, 5));
            addCardPair(body, priceText, stock, true);
        }
        // An empty or non-numeric price or compare_price throws here. The card then keeps only the
        // price row added above.
        try { BigDecimal regular = new BigDecimal(old), sale = new BigDecimal(price);
            // The signum check also rules out dividing by zero below. No compare row is shown
            // unless the old price is positive and above the sale price.
            if (regular.signum() <= 0 || regular.compareTo(sale) <= 0) return;
            TextView compare = text("৳" + old, 10, 0xff50645d, false);
            compare.setPaintFlags(compare.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // Truncates the percentage toward zero. For example, 500 down to 375 gives 125 × 100 /
            // 500 = 25, shown as "-25%". 1000 down to 999 gives 0, so the tag shows the
            // special-price label instead of "-0%".
            int discount = regular.subtract(sale).multiply(BigDecimal.valueOf(100)).divide(regular, 0, RoundingMode.DOWN).intValue();
            TextView tag = text(discount > 0 ? "-" + discount + "%" : "বিশেষ মূল্য", 10, 0xff9f3045, true);
            tag.setPadding(dp(4), dp(2), dp(4), dp(2)); tag.setBackground(background(0xffffe9ee, 5));
            space(body, 3); addCardPair(body, compare, tag, false);
        } catch (NumberFormatException ignored) {}
    }

}
