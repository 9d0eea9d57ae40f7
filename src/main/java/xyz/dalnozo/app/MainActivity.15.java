package xyz.dalnozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
	private ScrollView scroll; private LinearLayout body, productActions; private ProgressBar progress; private JSONObject user;
        private NativeApi api;
	/**
	 * Builds the product screen from one product request. Add-to-cart and order-now go in
	 * productActions, and reviews go in a separate card.
	 */
	private void product(int id) {
		request("product&id=" + id, null, d -> {
			// Nothing is drawn when the response has no product object.
			JSONObject p = d.optJSONObject("product"); if (p == null) return; LinearLayout c = productOverview(p, false);
// The wishlist label is set from the server's "wished" reply, not flipped locally. The shared text
// is the product name followed by its web link.
LinearLayout social=row();TextView wish=text(p.optBoolean("wished")?"♥ পছন্দের তালিকায়":"♡ পছন্দের তালিকা",13,0xFF064E3B,true);wish.setMinHeight(dp(44));wish.setGravity(Gravity.CENTER_VERTICAL);social.addView(wish,new LinearLayout.LayoutParams(0,dp(44),1));wish.setOnClickListener(v->request("wishlist_toggle",NativeApi.obj("product_id",id),r->wish.setText(r.optBoolean("wished")?"♥ পছন্দের তালিকায়":"♡ পছন্দের তালিকা")));TextView share=text("শেয়ার ↗",13,0xFF064E3B,true);share.setMinHeight(dp(44));share.setGravity(Gravity.CENTER);social.addView(share);share.setOnClickListener(v->{Intent i=new Intent(Intent.ACTION_SEND);i.setType("text/plain");i.putExtra(Intent.EXTRA_TEXT,p.optString("name")+"\nhttps://shop.example/user/e-commerce/electronics?id="+id);startActivity(Intent.createChooser(i,"পণ্যের লিংক শেয়ার করুন"));});c.addView(social);
			JSONObject rv = p.optJSONObject("reviews");
			// The rating line is left out when average is null.
			if (rv != null && !rv.isNull("average")) c.addView(text("★ " + rv.optString("average") + " · " + rv.optInt("count") + "টি রিভিউ", 13, 0xFFB77B00, false));
			JSONArray vs = p.optJSONArray("variants"); ArrayList<String> labels = new ArrayList<>();
			// Labels are added in the same order as vs, so the spinner position used for
			// variant_id is also the index into vs.
			if (vs != null) for (int i = 0; i < vs.length(); i++) { JSONObject v = vs.optJSONObject(i); labels.add(v.optString("sku") + " " + v.optString("size") + " " + v.optString("color") + " · ৳" + v.optString("price") + (v.optInt("stock") > 0 ? " · স্টক আছে" : " · স্টক শেষ")); }
			// The variant selector is added only when there are variants; without it variant_id is
			// sent as 0. Quantity starts at "1".
			Spinner s = labels.isEmpty() ? null : select(c, "ভ্যারিয়েন্ট বেছে নিন", labels); EditText qty = field(c, "পরিমাণ *", "1", android.text.InputType.TYPE_CLASS_NUMBER, false);
			// Ordering is allowed if the product itself or any one of its variants has stock;
			// otherwise both action buttons are shown disabled.
			boolean stock = p.optInt("stock") > 0; if (vs != null) for (int i = 0; i < vs.length(); i++) stock = stock || vs.optJSONObject(i).optInt("stock") > 0;
			// mode 0 adds to the cart, mode 1 goes straight to checkout
			for (int mode = 0; mode < 2; mode++) { final boolean buy = mode == 1; Button b = button(productActions, buy ? "এখনই অর্ডার করুন" : "কার্টে যোগ করুন", () -> request("cart_update", NativeApi.obj("action", "add", "product_id", id, "variant_id", s == null ? 0 : vs.optJSONObject(s.getSelectedItemPosition()).optInt("id"), "quantity", val(qty)), r -> { toast("কার্টে যুক্ত হয়েছে।"); open(buy ? "checkout" : "cart", 0, true); }), !buy); b.setEnabled(stock); LinearLayout.LayoutParams dockButton=new LinearLayout.LayoutParams(-1,dp(48)); dockButton.topMargin=dp(4); b.setLayoutParams(dockButton); productActions.setVisibility(View.VISIBLE); if(!buy){ Drawable cartIcon=new ServiceSymbolDrawable(this,0xf07a); cartIcon.setColorFilter(new PorterDuffColorFilter(Color.WHITE,PorterDuff.Mode.SRC_IN)); cartIcon.setBounds(0,0,dp(20),dp(20)); b.setCompoundDrawables(cartIcon,null,null,null); b.setCompoundDrawablePadding(dp(6)); } }
			LinearLayout rc = card(body); rc.addView(text("ক্রেতাদের রিভিউ", 18, 0xFF123E30, true)); JSONArray items = rv == null ? null : rv.optJSONArray("items");
			// Each review adds its name and rating, then comment and date notes; with no items a
			// single placeholder note is shown.
			if (items == null || items.length() == 0) note(rc, "এখনও কোনো প্রকাশিত রিভিউ নেই।"); else for (int i = 0; i < items.length(); i++) { JSONObject r = items.optJSONObject(i); rc.addView(text(r.optString("name") + " · ★ " + r.optInt("rating"), 14, 0xFF064E3B, true)); note(rc, r.optString("comment")); note(rc, r.optString("created_at")); }
			button(rc, "রিভিউ লিখুন / আরও দেখুন", () -> external("https://shop.example/user/e-commerce/electronics?id=" + id + "#productReviews"), false);
		});
	}

	/**
	 * Shop orders use the shop_order endpoint and a fixed subtitle, while service orders show the
	 * service name.
	 */
	private void timeline(int id, boolean shop) { request((shop ? "shop_order" : "order") + "&id=" + id, null, d -> { JSONObject o = d.optJSONObject("order"); if (o == null) return; heading("অর্ডার #" + id, shop ? "পণ্যের অর্ডার" : o.optString("service_name")); orderProgress(body, o.optString("status"), shop, o.optJSONArray("tracking")); }); }
	/**
	 * user is replaced only when the response has one; otherwise the previously stored user is
	 * used. The edit card starts hidden and the pencil button and "আমার তথ্য" share one toggle,
	 * which scrolls to the card when it opens. Saving is refused while the name is blank; after a
	 * save the profile screen is opened again so the header shows the stored values. The image
	 * pick uses request code 304, and a missing picker app gives a toast instead of a crash.
	 */
	private void profile() { request("profile", null, d -> { JSONObject u = d.optJSONObject("user"); if (u != null) { user = u; } heading("আমার প্রোফাইল", ""); LinearLayout h = card(body); LinearLayout identity = row(); ImageView avatar = new ImageView(this); avatar.setImageDrawable(new NativeIcon(4, 0xFF064E3B)); avatar.setBackground(background(0xFFE3F5E9, 12)); avatar.setClipToOutline(true); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); avatar.setContentDescription("আপনার প্রোফাইল ছবি"); identity.addView(avatar, new LinearLayout.LayoutParams(dp(58), dp(58))); if (user.optBoolean("has_photo")) api.loadAvatar(avatar, user.optLong("id")); LinearLayout names = column(); names.setPadding(dp(10), 0, 0, 0); TextView n = text(user.optString("name"), 18, Color.BLACK, true); n.setMaxLines(2); names.addView(n); TextView mail = text(user.optString("email"), 12, 0xFF123E30, false); mail.setMaxLines(2); names.addView(mail); names.addView(text(user.optString("phone"), 12, 0xFF123E30, false)); identity.addView(names, new LinearLayout.LayoutParams(0, -2, 1)); h.addView(identity); LinearLayout card = card(body); card.setVisibility(View.GONE); EditText name = field(card, "নাম *", user.optString("name"), android.text.InputType.TYPE_CLASS_TEXT, false); EditText address = field(card, "ঠিকানা", user.optString("address"), android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE, true); button(card, "পরিবর্তন সংরক্ষণ", () -> { if (val(name).isEmpty()) { name.setError("নাম দিন"); return; } request("profile_save", NativeApi.obj("name", val(name), "address", val(address)), r -> { JSONObject saved = r.optJSONObject("user"); if (saved != null) user = saved; toast("তথ্য সংরক্ষিত হয়েছে।"); open("profile", 0, false); }); }, true); button(card, "প্রোফাইল ছবি পরিবর্তন", () -> { Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.addCategory(Intent.CATEGORY_OPENABLE); pick.setType("image/*"); try { startActivityForResult(pick, 304); } catch (ActivityNotFoundException e) { toast("ছবি বাছাই করা যাচ্ছে না।"); } }, false); Runnable toggle = () -> { card.setVisibility(card.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); if (card.getVisibility() == View.VISIBLE) scroll.smoothScrollTo(0, card.getTop()); }; ImageButton edit = new ImageButton(this); edit.setImageDrawable(new ServiceSymbolDrawable(this, 0xf303)); edit.setBackgroundColor(Color.TRANSPARENT); edit.setPadding(dp(13), dp(13), dp(13), dp(13)); edit.setContentDescription("প্রোফাইল সম্পাদনা করুন"); identity.addView(edit, new LinearLayout.LayoutParams(dp(48), dp(48))); edit.setOnClickListener(v -> toggle.run()); LinearLayout options = card(body); String balance = "৳ " + user.optString("balance", "0.00"); Runnable rechargeOpen = () -> open("recharge", 0, true); profileAction(options, "আমার ব্যালেন্স", balance, 0xf555, rechargeOpen, false); profileAction(options, "আমার তথ্য", "নাম, ঠিকানা ও ছবি সম্পাদনা", 0xf007, toggle, false); profileAction(options, "সাহায্য ও সাপোর্ট", "প্রয়োজনে আমাদের সঙ্গে যোগাযোগ করুন", 0xf059, this::contact, false); profileAction(options, "অ্যাপ সম্পর্কে", "ডেমো স্টোর", 0xf05a, () -> new AlertDialog.Builder(this).setTitle("ডেমো স্টোর").setMessage("ডিজিটাল সেবা ও ই-কমার্স প্ল্যাটফর্ম\nঅ্যাপ ভার্সন 3.19.50").setPositiveButton("ঠিক আছে", null).show(), false); profileAction(options, "অ্যাকাউন্ট নিরাপত্তা", "পাসওয়ার্ড পরিবর্তন", 0xf084, this::passwordDialog, false); profileAction(options, "গোপনীয়তা", "নীতিমালা পড়ুন", 0xf3ed, this::showPolicies, false); profileAction(options, "লগআউট", "এই অ্যাকাউন্ট থেকে বের হন", 0xf2f5, this::performLogout, true); }); }
	/**
	 * Taps are ignored while the progress bar is visible, so no profile action starts while a
	 * request is still running. When danger is set, the icon and title are drawn in red.
	 */
	private void profileAction(LinearLayout parent, String title, String subtitle, int symbol, Runnable action, boolean danger) { LinearLayout r = row(); r.setPadding(dp(2), dp(10), dp(2), dp(10)); r.setMinimumHeight(dp(60)); ImageView icon = new ImageView(this); icon.setImageDrawable(new ServiceSymbolDrawable(this, symbol)); icon.setColorFilter(danger ? 0xFFB42318 : 0xFF008415); icon.setPadding(dp(5), dp(5), dp(5), dp(5)); r.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30))); LinearLayout c = column(); c.setPadding(dp(10), 0, dp(4), 0); c.addView(text(title, 15, danger ? 0xFFB42318 : Color.BLACK, true)); c.addView(text(subtitle, 12, 0xFF577067, false)); r.addView(c, new LinearLayout.LayoutParams(0, -2, 1)); r.addView(text("›", 24, 0xFF123E30, false)); parent.addView(r, new LinearLayout.LayoutParams(-1, -2)); View sep = new View(this); sep.setBackgroundColor(0xFFE8EEE8); parent.addView(sep, new LinearLayout.LayoutParams(-1, dp(1))); r.setContentDescription(title + ", " + subtitle); r.setOnClickListener(v -> { if (progress.getVisibility() != View.VISIBLE) action.run(); }); }
	/**
	 * Lays methods out two per row, so five methods give rows of 2, 2 and 1. The spinner is hidden
	 * but still holds the choice: each button selects its index n and then runs update. Matching
	 * is on the Locale.ROOT lowercase form, so "BKASH" and "bKash" get the same label and color;
	 * unknown methods keep their own text and a blue color.
	 */
	private void paymentChoices(LinearLayout parent, Spinner spinner, List<String> methods, Runnable update) { spinner.setVisibility(View.GONE); for (int i = 0; i < methods.size(); i += 2) { LinearLayout r = row(); for (int j = 0; j < 2 && i + j < methods.size(); j++) { final int n = i + j; String m = methods.get(n), key = m.toLowerCase(Locale.ROOT), name = key.contains("bkash") ? "bKash" : key.contains("nagad") ? "Nagad" : key.contains("rocket") ? "Rocket" : m; Button b = button(r, name, () -> { spinner.setSelection(n); update.run(); }, false); b.setTextColor(key.contains("bkash") ? 0xFFE2136E : key.contains("nagad") ? 0xFFEA4828 : key.contains("rocket") ? 0xFF8B159D : 0xFF1676D2); b.setContentDescription(name + " পেমেন্ট পদ্ধতি"); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(44), 1); lp.setMargins(dp(3), dp(3), dp(3), dp(3)); b.setLayoutParams(lp); } parent.addView(r); } }
}
