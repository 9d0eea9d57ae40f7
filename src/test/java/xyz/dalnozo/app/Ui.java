package xyz.dalnozo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Drives MainActivity as a user would, against one stand-in server shared by every test. */
final class Ui {
    static final StandIn SERVER = start();
    private static final List<Ui> OPEN = new ArrayList<>();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private static StandIn start() {
        try {
            StandIn server = new StandIn().start(0);
            System.setProperty("api.origin", server.origin());
            return server;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    Ui() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        OPEN.add(this);
        frameCommitted();
    }

    /**
     * Closes every activity the test opened, as leaving the app does. Replies still on their way
     * then find it destroyed, instead of laying out its views while Robolectric sets up the next
     * test with no application yet.
     */
    static void closeAll() {
        for (Ui ui : OPEN) ui.controller.close();
        OPEN.clear();
    }

    /**
     * The host's part that Robolectric lacks: it never reports a committed frame to a hardware
     * accelerated window, so this hands the app's frame-commit callbacks their signal, as the
     * renderer does after the first frame.
     */
    @SuppressWarnings("unchecked")
    private void frameCommitted() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            java.lang.reflect.Method capture = android.view.ViewTreeObserver.class.getDeclaredMethod("captureFrameCommitCallbacks");
            capture.setAccessible(true);
            List<Runnable> callbacks = (List<Runnable>) capture.invoke(activity.getWindow().getDecorView().getViewTreeObserver());
            if (callbacks != null) for (Runnable callback : callbacks) callback.run();
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and waits for the sign-in screen, with the splash gone. */
    static Ui guest() {
        Ui ui = new Ui();
        ui.until(() -> ui.find("লগইন করুন") != null && ui.field("splashOverlay") == null);
        return ui;
    }

    /** Signs the seeded customer in and waits for home. */
    static Ui customer() { return guest().signIn("customer@example.com", "secret123"); }

    Ui signIn(String identity, String password) {
        type("মোবাইল অথবা ইমেইল লিখুন", identity);
        type("পাসওয়ার্ড লিখুন", password);
        click("লগইন করুন");
        until(() -> user().has("id"));
        return this;
    }

    org.json.JSONObject user() { return (org.json.JSONObject) field("user"); }

    /** A private field of the activity, read as the screen state a user sees. */
    Object field(String name) {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * Runs the main looper, 50 ms of its time a round, letting worker replies land, until the
     * condition holds (15 s of real time at most).
     */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen shows: " + texts());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(String text) { until(() -> find(text) != null); }

    List<View> views() {
        List<View> all = new ArrayList<>();
        View root = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
        collect(root, all);
        return all;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * The visible view whose text, hint or description is the given one; failing that, one whose
     * text starts with it; else null.
     */
    View find(String text) {
        List<View> all = views();
        for (View view : all) {
            if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                    || text.equals(String.valueOf(((TextView) view).getHint())))) return view;
            if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        }
        for (View view : all) if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        return null;
    }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View view : views()) if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        return out;
    }

    boolean shows(String part) {
        for (String text : texts()) if (text.contains(part)) return true;
        return false;
    }

    /**
     * Waits for the view that find() names and for the screen's requests to finish, as a user waits
     * for the progress line, then taps it (or the clickable view holding it).
     */
    void click(String text) {
        waitFor(text);
        loaded();
        View view = find(text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a tab of the bottom bar. */
    void tab(String label) {
        until(() -> tabView(label) != null);
        tabView(label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View tabView(String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        ((View) field("bottom")).findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A pull down from the top of the page, as far as the given dp. */
    void pull(float dp) {
        View scroll = (View) field("scroll");
        float distance = dp * activity.getResources().getDisplayMetrics().density;
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP}) {
            float y = action == android.view.MotionEvent.ACTION_DOWN ? 5 : 5 + distance;
            scroll.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 20, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible button with this label. */
    android.widget.Button button(String label) {
        for (View view : views()) if (view instanceof android.widget.Button && label.equals(((android.widget.Button) view).getText().toString())) return (android.widget.Button) view;
        throw new AssertionError("no button '" + label + "' on " + texts());
    }

    /** The visible text field with this hint. */
    EditText edit(String hint) {
        for (View view : views()) if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        throw new AssertionError("no field '" + hint + "' on " + texts());
    }

    void type(String hint, String value) { edit(hint).setText(value); }

    /** Picks an item of the header's overflow menu by its id, as many times in a row as asked. */
    void menu(int id, int... times) {
        click(find("⋮") != null ? "⋮" : "পেছনে বা মেনু খুলুন");
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < (times.length > 0 ? times[0] : 1); i++) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no request of the screen is outstanding. */
    void loaded() { until(() -> ((View) field("progress")).getVisibility() != View.VISIBLE); }

    /** The newest code the stand-in printed to its log under this label. */
    static String code(String label) {
        String found = null;
        for (String line : SERVER.log()) if (line.startsWith(label)) found = line.substring(line.length() - 6);
        return found;
    }

    private static int accounts;

    /** Fills in the sign-up form for a new customer and sends it, then waits for the code screen. */
    static Ui signUp(String email, String password) {
        Ui ui = guest();
        ui.click("সাইন-আপ");
        ui.type("আপনার পুরো নাম লিখুন", "Test Customer");
        ui.type("ইমেইল ঠিকানা লিখুন", email);
        ui.type("দেশের কোডসহ মোবাইল নম্বর", String.format("+88017%08d", ++accounts + 1000));
        ui.type("অন্তত ৬ অক্ষরের পাসওয়ার্ড", password);
        ui.type("পাসওয়ার্ড আবার লিখুন", password);
        ui.click("আমি নীতি ও শর্তাবলীতে সম্মত");
        ui.click("অ্যাকাউন্ট তৈরি করুন");
        ui.waitFor("৬ সংখ্যার যাচাই কোড *");
        return ui;
    }

    /** A new customer, signed up and verified through the screens, on home. */
    static Ui newCustomer(String email, String password) {
        Ui ui = signUp(email, password);
        ui.type("৬ সংখ্যার যাচাই কোড *", code("registration code for " + email));
        ui.click("ইমেইল যাচাই করে প্রবেশ করুন");
        ui.until(() -> ui.user().has("id") && "home".equals(ui.field("page")));
        return ui;
    }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The message of the alert dialog on top, once one shows. */
    String dialogMessage() {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
    /** Hands the activity the result of the last activity it started for a result. */
    static void answer(Ui ui, int request, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(ui.activity).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        shadowOf(ui.activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picked document: a content URI whose bytes the resolver serves. */
    static Intent picked(Ui ui, String name, int size) {
        Uri uri = Uri.parse("content://test.files/" + name);
        shadowOf(ui.activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[size]));
        return new Intent().setData(uri);
    }

    /** Applies for the passport service through its form, with a picked document, and waits for the new order. */
    static int placeOrder(Ui ui) {
        ui.click("Passport help");
        ui.waitFor("অর্ডার জমা দিন");
        ui.type("National ID number", "1990123456789");
        ((android.widget.Spinner) ui.views().stream().filter(v -> v instanceof android.widget.Spinner).findFirst().get()).setSelection(1);
        ui.type("Date of birth", "1990-01-31");
        ui.edit("Applicant phone *").setText("+8801712345678");
        ui.loaded();
        ui.button("ফাইল নির্বাচন করুন").performClick();
        answer(ui, 301, picked(ui, "nid.pdf", 100));
        ui.until(() -> ui.shows("বাছাই হয়েছে: document"));
        ui.click("অর্ডার জমা দিন");
        ui.until(() -> "order".equals(ui.field("page")));
        return (Integer) ui.field("itemId");
    }

    /** Opens the notifications page and the details of the inbox notice with this title. */
    void openNotice(String title) {
        menu(4);
        waitFor(title);
        loaded();
        android.view.ViewGroup card = (android.view.ViewGroup) find(title).getParent();
        for (int i = 0; i < card.getChildCount(); i++) if (card.getChildAt(i) instanceof android.widget.Button) card.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
