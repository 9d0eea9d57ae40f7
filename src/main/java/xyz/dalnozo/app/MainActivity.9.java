package xyz.dalnozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    private LinearLayout body;
    private final NativeImages images; private JSONObject user;

    /**
     * The label and the empty section are added to body in that order. The caller fills in the
     * returned section.
     */
    private LinearLayout profileSection(String title) {
        TextView label = text(title, 17, 0xFF064E3B, true);
        label.setPadding(dp(2), dp(12), 0, dp(8));
        body.addView(label);
        LinearLayout section = column();
        body.addView(section);
        return section;
    }

    private void password() {
        heading("পাসওয়ার্ড পরিবর্তন", "বর্তমান পাসওয়ার্ড দিয়ে নিশ্চিত করুন");
        LinearLayout c = card(body);
        EditText old = field(c, "বর্তমান পাসওয়ার্ড *", "", 129, false);
        EditText pw = field(c, "নতুন পাসওয়ার্ড *", "", 129, false);
        EditText confirm = field(c, "আবার নতুন পাসওয়ার্ড *", "", 129, false);
        button(c, "সংরক্ষণ", () -> {
            // The check is only that both new entries match, and no request is sent on a mismatch.
            if (!pw.getText().toString().equals(confirm.getText().toString())) { toast("দুটি পাসওয়ার্ড মিলিয়ে দিন।"); return; }
            // On success the user is sent back to the profile screen.
            request("password_change", NativeApi.obj("current_password", old.getText().toString(), "new_password", pw.getText().toString()), d -> { toast("পাসওয়ার্ড পরিবর্তন হয়েছে।"); open("profile", 0, false); });
        }, true);
    }

    private void cart() {
        heading("আমার কার্ট", "পণ্য, পরিমাণ ও মূল্য যাচাই করুন");
        request("cart", null, d -> {
            JSONArray items = d.optJSONArray("items");
            if (items == null || items.length() == 0) {
                LinearLayout empty = card(body);
                empty.addView(icon(6, 0xFF064E3B, 48));
                space(empty, 12); empty.addView(text("আপনার কার্ট খালি", 20, 0xFF123E30, true));
                note(empty, "পছন্দের পণ্য কার্টে যোগ করে এখানে চেকআউট করুন।");
                button(empty, "পণ্য দেখুন", () -> open("shop", 0, true), true);
                return;
            }
            BigDecimal subtotal = BigDecimal.ZERO;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                LinearLayout c = card(body);
                LinearLayout line = row();
                ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.FIT_CENTER); img.setBackground(background(0xFFEDF6F0, 10));
                line.addView(img, new LinearLayout.LayoutParams(dp(74), dp(74)));
                String image = item.optString("image_url");
                // An item with no image URL gets the placeholder icon instead.
                if (!image.isEmpty()) images.load(image, img);
                else img.setImageDrawable(new NativeIcon(6, 0xFF064E3B));
                LinearLayout info = column(); info.setPadding(dp(12), 0, 0, 0);
                info.addView(text(item.optString("name"), 16, 0xFF123E30, true));
                info.addView(text(item.optString("sku"), 12, 0xFF577067, false));
                line.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
                c.addView(line); space(c, 12);
                LinearLayout actions = row();
                TextView price = text("৳ " + item.optString("price"), 17, 0xFF064E3B, true);
                actions.addView(price, new LinearLayout.LayoutParams(0, -2, 1));
                // A missing quantity counts as 1, both for display and for the subtotal.
                int qty = item.optInt("quantity", 1);
                // Three controls: decrease, current quantity, increase.
                for (int a = 0; a < 3; a++) {
                    // Only the minus (0) and plus (2) controls use next. The middle control only
                    // shows the count and gets no click listener.
                    final int action = a, next = a == 0 ? qty - 1 : qty + 1;
                    TextView b = text(a == 0 ? "−" : a == 1 ? Integer.toString(qty) : "+", 20, 0xFF064E3B, true);
                    b.setGravity(Gravity.CENTER); b.setBackground(background(0xFFE8F4ED, 9));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(42), dp(42)); p.leftMargin = dp(4); actions.addView(b, p);
                    if (action != 1) b.setOnClickListener(v -> {
                        // Quantity never drops below 1 from the minus button. Removing an item
                        // goes through the separate confirm link.
                        if (next < 1) return;
                        // After any update the whole cart is reloaded, so quantities and the
                        // subtotal come from the server again.
                        request("cart_update", NativeApi.obj("action", "update", "product_id", item.optInt("id"), "variant_id", item.optInt("variant_id"), "quantity", next), r -> open("cart", 0, false));
                    });
                }
                c.addView(actions);
                TextView remove = text("কার্ট থেকে সরান", 13, 0xFFB42318, true);
                remove.setPadding(0, dp(14), 0, 0); c.addView(remove);
                // Removal asks for confirmation first. Choosing "থাকুক" just closes the dialog.
                remove.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("পণ্যটি কার্ট থেকে সরাবেন?").setNegativeButton("থাকুক", null).setPositiveButton("সরান", (dialog, which) -> request("cart_update", NativeApi.obj("action", "remove", "product_id", item.optInt("id"), "variant_id", item.optInt("variant_id")), r -> open("cart", 0, false))).show());
                // Each line adds price × quantity, e.g. "120.50" × 3 gives 361.50. If a price does
                // not parse, that item is left out of the subtotal but its card is still shown.
                try { subtotal = subtotal.add(new BigDecimal(item.optString("price", "0")).multiply(new BigDecimal(qty))); } catch (Exception ignored) {}
            }
            LinearLayout delivery = card(body);
            delivery.addView(text("ডেলিভারি ঠিকানা", 18, 0xFF064E3B, true));
            note(delivery, user.optString("name"));
            String address = user.optString("address"); note(delivery, address.isEmpty() ? "চেকআউটে সম্পূর্ণ ডেলিভারি ঠিকানা দিন।" : address);
            button(delivery, "ঠিকানা দিন / পরিবর্তন করুন ›", () -> open("checkout", 0, true), false);
            LinearLayout summary = card(body); summary.addView(text("মূল্য সংক্ষিপ্তসার", 18, 0xFF064E3B, true));
            // Rounded half up to two places, e.g. 10.005 becomes 10.01.
            detail(summary, "পণ্যের মোট মূল্য", "৳ " + subtotal.setScale(2, RoundingMode.HALF_UP));
            note(summary, "ডেলিভারি চার্জ জেলা ও পেমেন্ট পদ্ধতি অনুযায়ী চেকআউটে সার্ভার থেকে হিসাব হবে।");
            button(summary, "চেকআউট করুন", () -> open("checkout", 0, true), true);
        });
    }

    private EditText checkoutPhone(LinearLayout parent) {
        // The country code is a fixed label outside the editable field.
        TextView label = text("ফোন *", 15, 0xFF064E3B, true);
        label.setPadding(0, dp(12), 0, dp(8)); parent.addView(label);
        LinearLayout input = row();
        // Keep the code immediately before the editable local number, even
        // when the surrounding layout runs right-to-left.
        input.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        input.setPadding(dp(14), dp(3), dp(12), dp(3));
        input.setBackground(background(0xFFF6FAF8, 12));
        TextView code = text("+880", 17, 0xFF064E3B, true);
        code.setContentDescription("বাংলাদেশের কোড +880");
        input.addView(code);
        EditText local = new EditText(this);
        local.setSingleLine(true); local.setTextColor(0xFF123E30); local.setTextSize(17);
        local.setInputType(InputType.TYPE_CLASS_PHONE);
        // With no transformation, the digits are shown exactly as typed.
        local.setTransformationMethod(null);
        local.setHint("1XXXXXXXXX");
        local.setContentDescription("+880-এর পরের ১০ সংখ্যার মোবাইল নম্বর");
        local.setBackgroundColor(Color.TRANSPARENT); local.setPadding(dp(10), dp(10), 0, dp(10));
        input.addView(local, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return local;
    }

    /**
     * Locale.US keeps a '.' decimal separator whatever the device locale, e.g. 12345 cents gives
     * "৳ 123.45".
     */
    private String checkoutMoney(long cents) { return "৳ " + String.format(Locale.US, "%.2f", cents / 100.0); }

    private void confirmCheckout(JSONObject quote, String address, String district, String payment, Runnable submit) {
        // Order summary shown in a scrollable dialog, with the actions at the bottom.
        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(20), dp(20), dp(18));
        panel.setBackground(background(0xFFFFFFFF, 20));

        LinearLayout hero = column();
        hero.setPadding(dp(20), dp(18), dp(20), dp(18));
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF047857, 0xFF0369A1});
        gradient.setCornerRadius(dp(16)); hero.setBackground(gradient);
        hero.addView(text("অর্ডারের মোট মূল্য", 16, 0xFFFFFFFF, true));
        // The total comes from the server quote, not the cart's local subtotal. A missing key
        // shows as 0.00.
        hero.addView(text(checkoutMoney(quote.optLong("total_cents")), 32, 0xFFFFFFFF, true));
        hero.addView(text("ডেলিভারি চার্জসহ সার্ভারে হিসাব করা মোট", 13, 0xFFFFFFFF, false));
        panel.addView(hero);

        LinearLayout breakdown = column();
        breakdown.setPadding(dp(14), dp(12), dp(14), dp(12));
        breakdown.setBackground(background(0xFFFFF5D6, 12));
        LinearLayout.LayoutParams breakdownParams = new LinearLayout.LayoutParams(-1, -2); breakdownParams.topMargin = dp(14);
        panel.addView(breakdown, breakdownParams);
        breakdown.addView(text("পণ্যের মূল্য: " + checkoutMoney(quote.optLong("subtotal_cents")), 15, 0xFF123E30, true));
        breakdown.addView(text("ডেলিভারি চার্জ: " + checkoutMoney(quote.optLong("delivery_cents")), 15, 0xFF123E30, false));

        TextView destination = text("ডেলিভারি ঠিকানা\n" + address + "\nজেলা: " + district + "\nপেমেন্ট: " + payment, 14, 0xFF123E30, false);
        destination.setPadding(0, dp(14), 0, dp(12)); panel.addView(destination);

        // The panel keeps its natural height and scrolls only when it is taller than the dialog.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.addView(panel);
        AlertDialog alert = new AlertDialog.Builder(this).setView(scroll).create();
        // The buttons are added to the panel, not set as dialog buttons, so they scroll with the
        // summary.
        LinearLayout buttons = row();
        Button cancel = button(buttons, "ফিরে যান", alert::dismiss, false);
        // The dialog is dismissed before submit runs, so it is already closed when the order is
        // sent.
        Button order = button(buttons, "অর্ডার দিন", () -> { alert.dismiss(); submit.run(); }, true);
        cancel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams orderParams = new LinearLayout.LayoutParams(0, -2, 1); orderParams.leftMargin = dp(10); order.setLayoutParams(orderParams);
        panel.addView(buttons);
        // This runs after every child is added, so the buttons get the same typography as the
        // rest.
        NativeTypography.apply(panel);
        alert.show();
        // A transparent window lets the panel's rounded white background show instead of the
        // default dialog frame.
        if (alert.getWindow() != null) alert.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

}
