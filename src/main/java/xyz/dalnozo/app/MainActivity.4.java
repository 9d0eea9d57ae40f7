package xyz.dalnozo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

	private NativeApi api;
	private LinearLayout body;
	private TextView title;
	private final ArrayDeque<Route> back = new ArrayDeque<>();
	private JSONObject user;
	// Callbacks compare against this counter to ignore results for a screen that is gone.
	private volatile int generation;
	private String registrationChallenge = "", registrationHint = "";

	/* Membership screen-level builders */
	private LinearLayout authStart(String pageTitle) {
		LinearLayout logoPanel = column();
		logoPanel.setGravity(Gravity.CENTER);
		logoPanel.setPadding(0, dp(8), 0, dp(12));
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.brand_logo);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		logo.setContentDescription("Nova Tech লোগো");
		logoPanel.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));
		TextView shop = text("Nova Tech", 26, 0xFF064E3B, true);
		shop.setGravity(Gravity.CENTER);
		shop.setPadding(0, dp(8), 0, dp(5));
		logoPanel.addView(shop);
		LinearLayout icons = row();
		icons.setGravity(Gravity.CENTER);
		// Three slots give line, icon, line, so the symbol sits between two rules.
		for (int i = 0; i < 3; i++) {
			if (i == 1) {
				ImageView laptop = new ImageView(this);
				laptop.setImageDrawable(new ServiceSymbolDrawable(this, 61705));
				LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(28), dp(28));
				iconParams.setMargins(dp(10), 0, dp(10), 0);
				icons.addView(laptop, iconParams);
			} else {
				View line = new View(this);
				line.setBackgroundColor(0xFF4A9D83);
				icons.addView(line, new LinearLayout.LayoutParams(dp(44), dp(1)));
			}
		}
		logoPanel.addView(icons);
		body.addView(logoPanel);
		TextView t = text(pageTitle, 24, 0xFF064E3B, true);
		body.addView(t);
		View rule = new View(this);
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[]{0xFF047857, 0xFFDAEEE5});
		gradient.setCornerRadius(dp(3));
		rule.setBackground(gradient);
		LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(dp(55), dp(3));
		ruleParams.topMargin = dp(4);
		ruleParams.bottomMargin = dp(12);
		body.addView(rule, ruleParams);
		LinearLayout c = card(body);
		c.setPadding(dp(18), dp(8), dp(18), dp(12));
		c.setBackground(background(0xFFFFFFFF, 26));
		c.setElevation(dp(3));
		return c;
	}

	/**
	 * Adds a labelled single-line input to parent; the same symbol is drawn beside both the label
	 * and the field.
	 */
	private EditText authField(LinearLayout parent, String label, String hint, String value, int type,
			int symbol) {
		TextView labelText = text(label, 16, 0xFF064E3B, true);
		Drawable labelIcon = new ServiceSymbolDrawable(this, symbol);
		labelIcon.setBounds(0, 0, dp(18), dp(18));
		labelText.setCompoundDrawables(labelIcon, null, null, null);
		labelText.setCompoundDrawablePadding(dp(8));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.topMargin = dp(12);
		params.bottomMargin = dp(6);
		parent.addView(labelText, params);
		EditText edit = new EditText(this);
		edit.setText(value);
		edit.setHint(hint);
		edit.setContentDescription(label);
		edit.setTextSize(15);
		edit.setTextColor(0xFF123E30);
		edit.setHintTextColor(0xFF7A8C83);
		edit.setInputType(type);
		// setSingleLine(true) swaps in a single-line transformation, so password masking has to be
		// applied after it.
		edit.setSingleLine(true);
		maskPasswordField(edit, type);
		edit.setPadding(dp(12), dp(10), dp(12), dp(10));
		edit.setMinHeight(dp(54));
		edit.setTypeface(NativeTypography.font(this, false));
		Drawable fieldIcon = new ServiceSymbolDrawable(this, symbol);
		fieldIcon.setBounds(0, 0, dp(20), dp(20));
		edit.setCompoundDrawables(fieldIcon, null, null, null);
		edit.setCompoundDrawablePadding(dp(10));
		GradientDrawable fieldBackground = background(0xFFF7FAF8, 12);
		fieldBackground.setStroke(dp(1), 0xFFBFDDD0);
		edit.setBackground(fieldBackground);
		edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// Focus only changes the look: white fill with a 2dp accent stroke while focused, the
		// plain 1dp border otherwise.
		edit.setOnFocusChangeListener((focused, hasFocus) -> {
			GradientDrawable active = background(hasFocus ? 0xFFFFFFFF : 0xFFF7FAF8, 12);
			active.setStroke(dp(hasFocus ? 2 : 1), hasFocus ? 0xFF047857 : 0xFFBFDDD0);
			edit.setBackground(active);
		});
		parent.addView(edit, new LinearLayout.LayoutParams(-1, -2));
		return edit;
	}

	private Button authPrimary(LinearLayout parent, String label, Runnable callback) {
		Button button = button(parent, label + "  →", callback, true);
		button.setTextSize(17);
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[]{0xFF08B981, 0xFF087956, 0xFF064E3B});
		gradient.setCornerRadius(dp(17));
		gradient.setStroke(dp(1), 0xFF0B9C70);
		button.setBackground(gradient);
		button.setElevation(dp(3));
		// The cast assumes button() added the view with LinearLayout params; the height and margin
		// here replace its defaults.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
		params.height = dp(58);
		params.topMargin = dp(14);
		button.setLayoutParams(params);
		return button;
	}

	private void authLinks(LinearLayout parent, String active) {
		LinearLayout links = row();
		// labels and routes are matched by index, so both arrays must keep the same length and
		// order.
		String[] labels = {"লগইন", "পাসওয়ার্ড পুনরুদ্ধার", "সাইন-আপ"};
		String[] routes = {"login", "reset", "register"};
		for (int i = 0; i < labels.length; i++) {
			// A divider goes before every link except the first.
			if (i > 0) {
				View border = new View(this);
				border.setBackgroundColor(0xFFCEDFD7);
				links.addView(border, new LinearLayout.LayoutParams(dp(1), dp(17)));
			}
			String route = routes[i];
			TextView link = text(labels[i], 12, 0xFF064E3B, route.equals(active));
			link.setGravity(Gravity.CENTER);
			link.setMinHeight(dp(48));
			link.setMaxLines(2);
			link.setPadding(dp(2), dp(7), dp(2), dp(3));
			links.addView(link, new LinearLayout.LayoutParams(0, -2, 1));
			link.setOnClickListener(view -> {
				// Tapping the link for the current screen does nothing.
				if (!route.equals(active)) {
					open(route, 0, true);
				}
			});
		}
		parent.addView(links);
	}

	/**
	 * One checkbox toggles masking on every field passed in.
	 */
	private void authShowPasswords(LinearLayout parent, EditText... fields) {
		CheckBox show = new CheckBox(this);
		show.setText("পাসওয়ার্ড দেখুন");
		show.setTextSize(14);
		show.setTextColor(0xFF123E30);
		show.setButtonTintList(ColorStateList.valueOf(0xFF047857));
		show.setMinHeight(dp(40));
		parent.addView(show);
		show.setOnCheckedChangeListener((button, checked) -> {
			for (EditText field : fields) {
				// getSelectionStart() gives -1 with no selection, and the text length can differ,
				// so the restored cursor is clamped to 0..length.
				int cursor = field.getSelectionStart();
				field.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
				field.setSelection(Math.max(0, Math.min(cursor, field.length())));
			}
		});
	}

	/**
	 * Shows the policies as a bottom sheet and fills it from the legal_documents call once that
	 * returns.
	 */
	private void showPolicies() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout host = column();
		host.setPadding(dp(20), dp(18), dp(20), dp(16));
		host.setBackground(background(0xFFFFFFFF, 24));
		host.addView(text("গোপনীয়তা নীতি ও শর্তাবলী", 20, 0xFF064E3B, true));
		ScrollView scroll = new ScrollView(this);
		LinearLayout content = column();
		scroll.addView(content);
		TextView status = text("ওয়েবসাইটের নীতিমালা আনা হচ্ছে…", 15, 0xFF577067, false);
		content.addView(status);
		// Height is the smaller of 420dp and 56% of the screen; on a 1000px-tall screen that is
		// 560px unless 420dp is smaller.
		host.addView(scroll, new LinearLayout.LayoutParams(-1,
				Math.min(dp(420), (int) (getResources().getDisplayMetrics().heightPixels * 0.56f))));
		// Retry closes this dialog and opens a fresh one, which repeats the request.
		Button retry = button(content, "আবার চেষ্টা করুন", () -> {
			dialog.dismiss();
			showPolicies();
		}, false);
		retry.setVisibility(View.GONE);
		button(host, "বন্ধ করুন", dialog::dismiss, true);
		dialog.setContentView(host);
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(0));
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.gravity = Gravity.BOTTOM;
			attributes.dimAmount = .5f;
			window.setAttributes(attributes);
		}
		NativeTypography.apply(host);
		dialog.show();
		// Full width is set after show(), because the dialog's own sizing can override a layout
		// set before the window is attached.
		if (window != null) {
			window.setLayout(-1, -2);
		}
		// The generation is captured now so a reply that arrives after the screen changes is
		// dropped.
		int screen = generation;
		api.call("legal_documents", null, (data, error, code) -> {
			// Results are also dropped when the activity is ending or the user has already closed
			// the dialog.
			if (isFinishing() || isDestroyed() || !dialog.isShowing() || screen != generation) {
				return;
			}
			if (error != null) {
				status.setText(error);
				retry.setVisibility(View.VISIBLE);
				return;
			}
			// Removes the loading text and the hidden retry button along with it.
			content.removeAllViews();
			JSONArray documents = data.optJSONArray("items");
			if (documents == null || documents.length() == 0) {
				content.addView(text("নীতিমালা পাওয়া যায়নি। পরে চেষ্টা করুন।", 15, 0xFF577067, false));
				return;
			}
			for (int i = 0; i < documents.length(); i++) {
				JSONObject document = documents.optJSONObject(i);
				// Entries that are not objects are skipped instead of failing the whole list.
				if (document == null) {
					continue;
				}
				TextView title = text(document.optString("title"), 18, 0xFF064E3B, true);
				title.setPadding(0, dp(16), 0, dp(6));
				content.addView(title);
				TextView policyText = text(document.optString("text"), 15, 0xFF123E30, false);
				policyText.setTextIsSelectable(true);
				// Mask 0 leaves addresses and URLs in the policy text as plain, non-clickable
				// text.
				policyText.setAutoLinkMask(0);
				policyText.setPadding(0, 0, 0, dp(12));
				content.addView(policyText);
			}
			// Views added after the first apply() on host need the typeface applied again.
			NativeTypography.apply(content);
		});
	}

	/* Membership screens */
	private void login() {
		LinearLayout c = authStart("লগইন");
		EditText identity = authField(c, "মোবাইল অথবা ইমেইল", "মোবাইল অথবা ইমেইল লিখুন", "",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 62413);
		EditText password = authField(c, "পাসওয়ার্ড", "পাসওয়ার্ড লিখুন", "",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 61475);
		authShowPasswords(c, password);
		authPrimary(c, "লগইন করুন", () -> {
			if (val(identity).isEmpty() || val(password).isEmpty()) {
				toast("মোবাইল/ইমেইল ও পাসওয়ার্ড দিন।");
				return;
			}
			request("login", NativeApi.obj("identity", val(identity), "password", password.getText().toString()), d -> {
				api.rememberSession(false);
				// Clearing the back stack stops Back from returning to the login screens after
				// sign-in.
				back.clear();
				// A response with features already holds the bootstrap data.
				if (d.optJSONObject("features") != null) {
					applyBootstrap(d, false);
				} else {
					user = d.optJSONObject("user");
					bootstrap();
				}
			});
		});
		authLinks(c, "login");
	}

	private void verifyEmail() {
		heading("ইমেইল যাচাই করুন", registrationHint + " ঠিকানায় পাঠানো কোড দিন");
		LinearLayout card = card(body);
		card.addView(icon(8, 0xFF064E3B, 42));
		note(card, "কোড ১০ মিনিট কার্যকর। ইনবক্স ও স্প্যাম ফোল্ডার দেখুন।");
		EditText code = field(card, "৬ সংখ্যার যাচাই কোড *", "", InputType.TYPE_CLASS_NUMBER, false);
		code.setTextSize(25);
		code.setLetterSpacing(.25f);
		// The filter only caps the code at 6 characters; shorter codes are still sent.
		code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		// On success the pending challenge and hint are cleared, so this screen can't submit them
		// a second time.
		button(card, "ইমেইল যাচাই করে প্রবেশ করুন", () -> request("register_verify", NativeApi.obj("challenge", registrationChallenge, "code", val(code)), d -> {
			registrationChallenge = "";
			registrationHint = "";
			user = d.optJSONObject("user");
			back.clear();
			bootstrap();
		}), true);
		// Resend reuses the current challenge and only shows the server message.
		button(card, "আবার কোড পাঠান", () -> request("register_resend", NativeApi.obj("challenge", registrationChallenge),
				d -> toast(d.optString("_message"))), false);
		button(card, "রেজিস্ট্রেশন ফর্মে ফিরুন", () -> open("register", 0, false), false);
	}

	private void register() {
		LinearLayout c = authStart("সাইন-আপ");
		EditText name = authField(c, "পূর্ণ নাম", "আপনার পুরো নাম লিখুন", "",
				InputType.TYPE_CLASS_TEXT, 61447);
		EditText email = authField(c, "ইমেইল", "ইমেইল ঠিকানা লিখুন", "",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 61664);
		EditText phone = authField(c, "মোবাইল নম্বর", "দেশের কোডসহ মোবাইল নম্বর", "+880",
				InputType.TYPE_CLASS_PHONE, 62413);
		EditText password = authField(c, "পাসওয়ার্ড", "অন্তত ৬ অক্ষরের পাসওয়ার্ড", "",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 61475);
		EditText confirm = authField(c, "পাসওয়ার্ড নিশ্চিত করুন", "পাসওয়ার্ড আবার লিখুন", "",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 61475);
		authShowPasswords(c, password, confirm);
		TextView privacy = text("গোপনীয়তা নীতি ও শর্তাবলী পড়ুন", 14, 0xFF047857, true);
		privacy.setMinHeight(dp(48));
		privacy.setGravity(Gravity.CENTER_VERTICAL);
		privacy.setPaintFlags(privacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		c.addView(privacy);
		privacy.setOnClickListener(view -> showPolicies());
		CheckBox accepted = new CheckBox(this);
		accepted.setText("আমি নীতি ও শর্তাবলীতে সম্মত");
		accepted.setTextSize(14);
		accepted.setTextColor(0xFF123E30);
		accepted.setButtonTintList(ColorStateList.valueOf(0xFF047857));
		accepted.setMinHeight(dp(44));
		c.addView(accepted);
		authPrimary(c, "অ্যাকাউন্ট তৈরি করুন", () -> {
			// Consent is checked before the passwords are compared, so a missing tick is reported
			// first.
			if (!accepted.isChecked()) {
				toast("নীতি ও শর্তাবলীতে সম্মতি দিন।");
				return;
			}
			if (!password.getText().toString().equals(confirm.getText().toString())) {
				confirm.setError("দুটি পাসওয়ার্ড মিলিয়ে দিন");
				return;
			}
			request("register", NativeApi.obj("name", val(name), "email", val(email), "phone", val(phone), "password", password.getText().toString(),
					"otp_flow", "email"), d -> {
				// The passwords are cleared once the server accepts them; only the challenge and
				// email hint are kept for the verify screen.
				password.setText("");
				confirm.setText("");
				registrationChallenge = d.optString("challenge");
				registrationHint = d.optString("email_hint");
				open("verify_email", 0, true);
			});
		});
		authLinks(c, "register");
	}
}
