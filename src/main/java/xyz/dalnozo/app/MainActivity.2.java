package xyz.dalnozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;

/**
 * Builds every view in code on one activity. layout() creates the header, progress line, sticky
 * search, scrolling body, support button and bottom bar once, and the rest of the class reuses
 * those fields.
 */
public final class MainActivity extends Activity {
    private ProgressBar progress;
    private ScrollView scroll;
    private LinearLayout root;
    private LinearLayout header;
    private ImageButton headerBack;
    private ImageView headerAvatar;
    private LinearLayout body;
    private LinearLayout bottom;
    private View supportBubble;
    private TextView title;
    private String page;
    private JSONObject user;
    private final ArrayDeque<Route> back;
    private FrameLayout splashOverlay;
    private NativeApi.Upload upload;
    private String query;
    private boolean catalog;
    private boolean digitalEnabled;
    private boolean notificationsEnabled;
    private LinearLayout stickySearch;
    private String pushId;
    private String pushBinding;

    private interface Result { void done(JSONObject response); }

    private void finishStartup(Bundle state) {
        capturePush(getIntent());
        // Restore a pending push only if it still belongs to the locally stored binding.
        if (state != null && pushId == null) {
            String restored = state.getString("push_pending_id");
            String binding = state.getString("push_pending_binding");
            JSONObject local = PushState.read(this);
            // A missing stored owner is read as 0 and a missing binding as an empty string before
            // the policy check.
            if (PushPolicy.accepts(local.optLong("owner", 0L), local.optString("binding_id"), binding, restored)) {
                pushId = restored;
                pushBinding = binding;
            }
        }
        layout();
        // The splash is added after layout() calls setContentView, so it stacks above the whole
        // content tree instead of being replaced by it.
        addContentView(splashOverlay, new ViewGroup.LayoutParams(-1, -1));
        // The back-invoked dispatcher exists only from API 33; 0 is the default priority.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, this::goBack);
        }
        NativeUpdates.schedule(this);
        bootstrap();
        finishInitialSplash();
    }

    /**
     * Converts dp to whole pixels; at a density of 2.75, 16 dp gives round(44.0) = 44 px.
     */
    private int dp(float value) { return Math.round(getResources().getDisplayMetrics().density * value); }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private GradientDrawable premiumCard() {
        GradientDrawable drawable = background(Color.WHITE, showcase() ? 12 : 20);
        drawable.setStroke(dp(1), 0xffe1ece8);
        return drawable;
    }

    private GradientDrawable premiumHeader() {
        GradientDrawable drawable = background(0xff064e3b, 0);
        return drawable;
    }

    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private ImageView icon(int type, int color, int sizeDp) {
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new NativeIcon(type, color));
        icon.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        // Icons are decorative; the adjacent labels or content descriptions carry their meaning
        // for screen readers.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private void space(LinearLayout parent, int height) {
        View view = new View(this);
        // A 1 px wide spacer; only its height matters in a vertical column.
        parent.addView(view, new LinearLayout.LayoutParams(1, dp(height)));
    }

    private LinearLayout card(LinearLayout parent) {
        LinearLayout layout = column();
        layout.setPadding(dp(showcase() ? 12 : 18), dp(showcase() ? 12 : 18), dp(showcase() ? 12 : 18),
                dp(showcase() ? 12 : 18));
        layout.setBackground(premiumCard());
        layout.setElevation(dp(1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(16);
        parent.addView(layout, params);
        return layout;
    }

    private Button button(LinearLayout parent, String label, Runnable action, boolean primary) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? 0xffffffff : 0xff064e3b);
        GradientDrawable bg = background(primary ? 0xff047857 : 0xfff0f8f4, 14);
        if (!primary) bg.setStroke(dp(1), 0xffcbe2d5);
        // In showcase mode, primary buttons take the showcase gradient; secondary buttons always
        // keep the outlined pale background.
        button.setBackground(primary && showcase() ? showcaseGreen(24) : bg);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setMinHeight(dp(50));
        // Showcase buttons wrap their content; otherwise the height is fixed at 52 dp, matching
        // the 50 dp minimum plus padding.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                showcase() ? -2 : dp(52));
        params.topMargin = dp(12);
        parent.addView(button, params);
        button.setOnClickListener(ignored -> {
            // While the progress bar is visible, a tap only shows the wait toast, so an action
            // cannot be started a second time during a load.
            if (progress != null && progress.getVisibility() == View.VISIBLE) {
                toast("একটু অপেক্ষা করুন…"); return;
            }
            action.run();
        });
        return button;
    }

    private EditText field(LinearLayout parent, String label, String value, int inputType, boolean multiline) {
        TextView labelView = text(label, 14, 0xff123e30, true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        labelParams.topMargin = dp(13);
        labelParams.bottomMargin = dp(7);
        parent.addView(labelView, labelParams);
        EditText edit = new EditText(this);
        edit.setText(value == null ? "" : value);
        edit.setTextSize(15);
        edit.setTextColor(0xff123e30);
        edit.setHintTextColor(0xff577067);
        edit.setHint(label);
        edit.setInputType(inputType);
        edit.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable normal = background(0xfff7faf9, 10);
        normal.setStroke(dp(1), 0xffd8e7df);
        edit.setBackground(normal);
        // The background is rebuilt on every focus change: a 2 dp green stroke while focused, and
        // a 1 dp grey stroke after focus leaves.
        edit.setOnFocusChangeListener((ignored, hasFocus) -> {
            GradientDrawable focused = background(hasFocus ? Color.WHITE : 0xfff7faf9, 12);
            focused.setStroke(dp(hasFocus ? 2 : 1), hasFocus ? 0xff047857 : 0xffd8e7df);
            edit.setBackground(focused);
        });
        edit.setMinHeight(dp(54));
        edit.setSelectAllOnFocus(false);
        // Clearing the tint stops the theme from recoloring the custom rounded background.
        edit.setBackgroundTintList(null);
        if (multiline) {
            edit.setMinLines(3);
            edit.setGravity(Gravity.TOP);
            edit.setSingleLine(false);
        } else {
            edit.setSingleLine(true);
        }
        // Masking runs after setSingleLine, which replaces the transformation method; applied
        // earlier, the mask would be lost.
        maskPasswordField(edit, inputType);
        parent.addView(edit, new LinearLayout.LayoutParams(-1, -2));
        return edit;
    }

    private Spinner select(LinearLayout parent, String label, List<String> options) {
        parent.addView(text(label, 14, 0xff123e30, true));
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options);
        spinner.setAdapter(adapter);
        parent.addView(spinner, new LinearLayout.LayoutParams(-1, dp(52)));
        return spinner;
    }

    /** Applies Android's built-in password masking. */
    private static void maskPasswordField(EditText edit, int inputType) {
        // The class and variation are masked out separately, because a variation value only has
        // meaning within its class.
        int klass = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        // Only text password, web password and number password are masked. Other variations,
        // including visible password, keep their plain text.
        if ((klass == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
                || (klass == InputType.TYPE_CLASS_NUMBER
                && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)) {
            edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    // Number and phone fields get Bengali digits converted to ASCII digits.
    private String val(EditText edit) {
        String value = edit.getText().toString().trim();
        int type = edit.getInputType() & InputType.TYPE_MASK_CLASS;
        // Text-class fields are only trimmed; digit conversion applies to number and phone classes
        // alone.
        if (type != InputType.TYPE_CLASS_NUMBER && type != InputType.TYPE_CLASS_PHONE) return value;
        StringBuilder digits = new StringBuilder();
        for (char ch : value.toCharArray()) {
            // Bengali digits are U+09E6 to U+09EF, so subtracting 0x09E6 and adding '0' maps each
            // one to its ASCII digit; for example, '৫' (0x09EB) becomes 0x09EB - 0x09E6 + '0' =
            // '5'. Every other character passes through unchanged.
            digits.append(ch >= '০' && ch <= '৯' ? (char) (ch + '0' - 0x09e6) : ch);
        }
        return digits.toString();
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private void note(LinearLayout parent, String message) {
        TextView view = text(message, 14, 0xff577067, false);
        view.setPadding(0, dp(8), 0, dp(8));
        parent.addView(view);
    }

    private void detail(LinearLayout parent, String label, String value) {
        parent.addView(text(label, 12, 0xff577067, false));
        // A null or empty value is shown as an em dash, so the row keeps its height.
        parent.addView(text(value == null || value.isEmpty() ? "—" : value, 16, 0xff123e30, true));
        space(parent, 10);
    }

    private void layout() {
        root = column();
        root.setBackgroundColor(0xffedf6f0);
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30+, root pads itself by the system bar and keyboard insets and consumes them
            // so children do not pad again. Including the IME lets the keyboard push the content
            // up instead of covering it.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        } else {
            // Before API 30, the platform fitsSystemWindows handling pads for the system bars
            // instead.
            root.setFitsSystemWindows(true);
        }

        header = row();
        header.setPadding(dp(16), dp(8), dp(8), dp(8));
        header.setBackground(premiumHeader());
        headerBack = new ImageButton(this);
        headerBack.setImageDrawable(new NativeIcon(10, Color.WHITE));
        headerBack.setBackgroundColor(Color.TRANSPARENT);
        headerBack.setContentDescription("পেছনে যান");
        headerBack.setPadding(dp(10), dp(10), dp(10), dp(10));
        header.addView(headerBack, new LinearLayout.LayoutParams(dp(38), dp(44)));
        // Hidden until there is somewhere to go back to.
        headerBack.setVisibility(View.GONE);
        headerBack.setOnClickListener(v -> goBack());
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.brand_logo);
        brand.setContentDescription("Farhad Computer");
        header.addView(brand, new LinearLayout.LayoutParams(dp(32), dp(32)));
        title = text("Farhad Computer", 18, Color.WHITE, true);
        title.setPadding(dp(10), 0, 0, 0);
        title.setSingleLine(true);
        if (Build.VERSION.SDK_INT >= 26) {
            // Shrinks long titles from 18 sp down to 12 sp in 1 sp steps so the single line still
            // fits; unit 2 is TypedValue.COMPLEX_UNIT_SP.
            title.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, 2);
        }
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton notificationButton = new ImageButton(this);
        notificationButton.setImageDrawable(new NativeIcon(9, Color.WHITE));
        notificationButton.setPadding(dp(12), dp(12), dp(12), dp(12));
        notificationButton.setBackgroundColor(Color.TRANSPARENT);
        notificationButton.setTag("alerts");
        notificationButton.setContentDescription("নোটিফিকেশন খুলুন");
        header.addView(notificationButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // A user with an "id" is treated as signed in and gets personal notifications; guests see
        // public notices. The user must already be non-null before any tap.
        notificationButton.setOnClickListener(v -> open(user.has("id") ? "notifications" : "public_notices", 0, true));
        headerAvatar = new ImageView(this);
        headerAvatar.setImageDrawable(new NativeIcon(4, Color.WHITE));
        GradientDrawable avatarBg = background(0xff14674f, 22);
        headerAvatar.setBackground(avatarBg);
        headerAvatar.setClipToOutline(true);
        headerAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerAvatar.setContentDescription("আমার প্রোফাইল খুলুন");
        LinearLayout.LayoutParams avatarLayout = new LinearLayout.LayoutParams(dp(36), dp(36));
        avatarLayout.setMargins(dp(4), 0, dp(6), 0);
        header.addView(headerAvatar, avatarLayout);
        headerAvatar.setOnClickListener(v -> {if (user.has("id")) open("profile", 0, true); else open("login", 0, false);});
        Button menu = new Button(this);
        menu.setText("⋮");
        menu.setTextSize(24);
        menu.setTextColor(Color.WHITE);
        menu.setBackgroundColor(Color.TRANSPARENT);
        menu.setContentDescription("আরও অপশন");
        header.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48)));
        menu.setOnClickListener(v -> menu(menu));
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(58)));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(View.INVISIBLE);
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));

        stickySearch = column();
        stickySearch.setPadding(dp(12), dp(5), dp(12), dp(5));
        stickySearch.setBackgroundColor(0xffedf6f0);
        stickySearch.setElevation(dp(4));
        stickySearch.setVisibility(View.GONE);
        root.addView(stickySearch, new LinearLayout.LayoutParams(-1, -2));

        // Pull-to-refresh is blocked on the profile and recharge pages and while an upload is
        // pending; the check reads page, so page must be set before the first pull.
        scroll = new NativeRefreshScrollView(this, this::refreshCurrentPage,
                () -> canRefreshCurrentPage() && !page.equals("profile")
                        && !page.equals("recharge") && upload == null);
        scroll.setFillViewport(false);
        body = column();
        body.setPadding(dp(12), dp(12), dp(12), dp(16));
        scroll.addView(body);
        FrameLayout contentFrame = new FrameLayout(this);
        contentFrame.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        ImageButton support = new ImageButton(this);
        support.setImageDrawable(new NativeIcon(15, Color.WHITE));
        support.setPadding(dp(15), dp(15), dp(15), dp(15));
        support.setBackground(background(0xff047857, 30));
        support.setElevation(dp(7));
        support.setContentDescription("কাস্টমার সেবা ও যোগাযোগ");
        FrameLayout.LayoutParams supportParams = new FrameLayout.LayoutParams(dp(56), dp(56),
                Gravity.END | Gravity.BOTTOM);
        supportParams.setMargins(dp(14), dp(12), dp(14), dp(14));
        contentFrame.addView(support, supportParams);
        supportBubble = support;
        support.setOnClickListener(v -> {
            if (user.has("id")) new AlertDialog.Builder(this).setTitle("কাস্টমার সেবা")
                    .setItems(new String[]{"চ্যাটে সহায়তা", "যোগাযোগের তথ্য"}, (dialog, choice) -> {
                        if (choice == 0) open("chat", 0, true); else contact();
                    }).show();
            else contact();
        });
        // Zero height with weight 1 lets the content frame fill whatever space the header,
        // progress, sticky search and bottom bar leave.
        root.addView(contentFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        bottom = row();
        bottom.setPadding(dp(4), dp(2), dp(4), dp(2));
        bottom.setBackground(premiumCard());
        bottom.setElevation(dp(7));
        root.addView(bottom, new LinearLayout.LayoutParams(-1, dp(60)));
        setContentView(root);
        scroll.setOnScrollChangeListener((View v, int sx, int sy, int osx, int osy) -> updateStickySearch());
        installShowcaseHeader();
        // Typography is reapplied on every layout pass, so views added later also receive it.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> NativeTypography.apply(root));
    }

    private void nav() {
        updateShowcaseChrome();
        if (headerAvatar != null) {
            headerAvatar.setVisibility(user.has("id") ? View.VISIBLE : View.GONE);
            headerAvatar.setImageDrawable(new NativeIcon(4, Color.WHITE));
        }
        bottom.removeAllViews();
        bottom.setBackgroundColor(0xff00451c);
        // The bottom bar is shown only to signed-in users.
        bottom.setVisibility(user.has("id") ? View.VISIBLE : View.GONE);
        String[] labels = {"হোম", "সেবা সমূহ", "ই-কমার্স", "অর্ডার", "প্রোফাইল"};
        String[] routes = {"home", "categories", "shop", "orders", "profile"};
        for (int i = 0; i < labels.length; i++) {
            // The positions in labels and routes must stay aligned. Index 1 (services) is dropped
            // when digital services are off, and index 2 (shop) when the catalog is off.
            if ((i == 2 && !catalog) || (i == 1 && !digitalEnabled)) continue;
            int routeIndex = i;
            LinearLayout slot = column();
            slot.setGravity(Gravity.CENTER);
            slot.setPadding(0, dp(2), 0, dp(2));
            // Detail pages highlight their parent tab; for example, cart and checkout light up the
            // shop tab.
            boolean activePage = page.equals(routes[i])
                    || (i == 1 && Arrays.asList("service", "services", "finance").contains(page))
                    || (i == 2 && Arrays.asList("shop", "product", "cart", "checkout").contains(page))
                    || (i == 3 && (page.equals("order") || page.equals("shop_order")
                    || page.equals("shop_orders") || page.equals("timeline")
                    || page.equals("shop_timeline")));
            if (activePage) {
                GradientDrawable active = background(0xffc6ef27, 10);
                slot.setBackground(active);
            }
            int color = activePage ? 0xff073d16 : Color.WHITE;
            ImageView icon = icon(i, color, 24);
            if (i == 2) {
                // The shop slot replaces the generic icon with a symbol drawable and tints it to
                // match the label color.
                icon.setImageDrawable(new ServiceSymbolDrawable(this, 0xf07a));
                icon.setColorFilter(color);
            }
            slot.addView(icon);
            TextView label = text(labels[i], 11, color, activePage);
            label.setGravity(Gravity.CENTER);
            slot.addView(label);
            LinearLayout.LayoutParams slotParams =
                    new LinearLayout.LayoutParams(0, -1, 1);
            slotParams.setMargins(dp(2), 0, dp(2), 0);
            bottom.addView(slot, slotParams);
            slot.setContentDescription(labels[i]);
            slot.setOnClickListener(v -> {
                // Tabs are navigation roots, so the back stack is cleared. The services tab also
                // resets the search query.
                back.clear();
                if (routeIndex == 1) query = "";
                open(routes[routeIndex], 0, false);
            });
        }
    }

    private void menu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        String[] labels = user.has("id")
                ? new String[]{"রিফ্রেশ", "আমার ডকুমেন্ট", "ইলেকট্রনিক শপ", "কুরিয়ার / শপ অর্ডার", "নোটিফিকেশন", "যোগাযোগ", "লগআউট"}
                : new String[]{"আবার সংযোগ করুন", "যোগাযোগ"};
        // Item ids equal their array index even when items are skipped, so the switch below still
        // maps correctly. Items 2 and 3 need the catalog, and item 4 needs notifications enabled.
        for (int i = 0; i < labels.length; i++)
            if (!user.has("id") || ((catalog || (i != 2 && i != 3)) && (notificationsEnabled || i != 4)))
                menu.getMenu().add(0, i, i, labels[i]);
        menu.setOnMenuItemClickListener(item -> {
            // Guest menu: id 0 reconnects, and any other id opens contact.
            if (!user.has("id")) {if (item.getItemId() == 0) bootstrap(); else contact(); return true;}
            switch (item.getItemId()) {
                case 0: refreshCurrentPage(); return true;
                case 1: open("documents", 0, true); return true;
                case 2: open("shop", 0, true); return true;
                case 3: open("shop_orders", 0, true); return true;
                case 4: open("notifications", 0, true); return true;
                case 5: contact(); return true;
                // Only id 6 (logout) reaches the default case.
                default: performLogout(); return true;
            }
        });
        menu.show();
    }

    private void request(String action, JSONObject data, Result result) {
        // The overload without a third argument passes null for it.
        request(action, data, null, result);
    }

}
