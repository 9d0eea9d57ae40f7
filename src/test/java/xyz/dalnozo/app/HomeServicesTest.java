/*
 * Drives MainActivity end to end through the Ui helper against Ui.SERVER: signing in, opening
 * tabs, clicking by the texts and labels the screen shows, and waiting until expected text
 * appears. Which screen is current is read from activity fields such as "page", "orderFilter",
 * "itemId" and "generation" through ui.field. Tests that switch a server setting or a service's
 * availability put it back in a finally block, so a failed assertion does not leak that state into
 * later tests.
 */
package xyz.dalnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Home, services and orders, driven through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeServicesTest {
    /**
     * Closing every activity after each test keeps one test's screens and their pending work out
     * of the next.
     */
    @After public void closeActivities() { Ui.closeAll(); }

    /**
     * The escaped text is the notice the form shows after restoring a saved draft; the draft test
     * expects it after a return and not once the draft has expired.
     */
    private static final String RESTORED = "\u0986\u0997\u09c7\u09b0 \u0985\u09b8\u09ae\u09cd\u09aa\u09c2\u09b0\u09cd\u09a3 \u09ab\u09b0\u09cd\u09ae \u09ab\u09bf\u09b0\u09c7 \u098f\u09b8\u09c7\u099b\u09c7\u0964";
    /**
     * The escaped text is the control that loads the next page of services, as the paging test
     * clicks it to reach a later service.
     */
    private static final String MORE_SERVICES = "\u0986\u09b0\u0993 \u09b8\u09c7\u09ac\u09be \u09a6\u09c7\u0996\u09c1\u09a8";

    /**
     * Signs in as a customer, opens "Passport help" from home and waits for the form's submit
     * text, so callers start on the service form.
     */
    private static Ui passportForm() {
        Ui ui = Ui.customer();
        ui.click("Passport help");
        ui.waitFor("অর্ডার জমা দিন");
        return ui;
    }

    @Test public void homeShowsWalletTilesBannersProductsSoftwareAndMessage() {
        Ui ui = Ui.customer();
        // Home fills in over several replies, so the test waits for both the product and the
        // software titles before checking the rest.
        ui.until(() -> ui.shows("Power bank 10000 mAh") && ui.shows("Invoice maker"));
        assertTrue(ui.texts().toString(), ui.shows("বর্তমান ব্যালেন্স") && ui.shows("Passport help"));
        assertNotNull(ui.find("Bill payment, সাবমেনু খুলুন"));
        // The message states the rule: a category marked unavailable gets no tile on home.
        assertNull("unavailable categories stay off home", ui.find("Travel, সাবমেনু খুলুন"));
    }

    @Test public void categoriesRefuseAClosedOneAndOpenItsServices() {
        Ui ui = Ui.customer();
        ui.tab("সেবা সমূহ");
        ui.waitFor("Travel, সাবমেনু খুলুন");
        ui.click("Travel, সাবমেনু খুলুন");
        // Tapping a closed category only shows this toast and leaves the screen where it was.
        assertEquals("এই সেবাটি বর্তমানে চালু নেই।", ui.toast());
        ui.click("Government forms, সাবমেনু খুলুন");
        ui.until(() -> "services".equals(ui.field("page")) && ui.shows("Passport application"));
        // The services page is limited to the chosen category, so a service from another category
        // stays hidden.
        assertFalse(ui.shows("Electricity bill"));
    }

    @Test public void servicesListClosedOnesAndLoadTheNextPage() {
        Ui ui = Ui.customer();
        ui.tab("সেবা সমূহ");
        ui.click("Government forms, সাবমেনু খুলুন");
        ui.waitFor(MORE_SERVICES);
        // A closed service is still listed, but tapping it below only shows a toast.
        assertTrue(ui.shows("Fee by case"));
        ui.click("Trade licence renewal, আবেদন খুলুন");
        assertEquals("সেবাটি এখন চালু নেই। অ্যাডমিনকে জানান।", ui.toast());
        ui.click(MORE_SERVICES);
        ui.waitFor("TIN certificate");
    }

    @Test public void searchSuggestsRemembersAndRefusesUnsafeText() {
        Ui ui = Ui.customer();
        ui.tab("সেবা সমূহ");
        ui.until(() -> ui.views().stream().anyMatch(v -> v instanceof NativeSearchBox));
        NativeSearchBox box = (NativeSearchBox) ui.views().stream().filter(v -> v instanceof NativeSearchBox).findFirst().get();
        box.requestFocus();
        box.setText("pass");
        // Advances the main looper's clock by one second before waiting for suggestions to arrive
        // in the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ui.until(() -> box.getAdapter() != null && box.getAdapter().getCount() > 0);
        assertEquals("Passport application", box.getAdapter().getItem(0));
        ui.loaded();
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ui.until(() -> "services".equals(ui.field("page")) && ui.shows("Passport application") && !ui.shows("TIN certificate"));
        // The submitted term is remembered as a JSON array under this key.
        assertEquals("[\"pass\"]", new SecureDraftStore(ui.activity).get("search_v1_1_services"));
        ui.tab("হোম");
        ui.tab("সেবা সমূহ");
        ui.until(() -> ui.views().stream().anyMatch(v -> v instanceof NativeSearchBox));
        NativeSearchBox again = (NativeSearchBox) ui.views().stream().filter(v -> v instanceof NativeSearchBox).findFirst().get();
        again.requestFocus();
        again.setText("");
        // With the box emptied, the adapter offers the remembered term.
        assertEquals("pass", again.getAdapter().getItem(0));
        // A long press on the control named by the escaped text is expected to delete the stored
        // history.
        ui.find("\u0996\u09c1\u0981\u099c\u09c1\u09a8").performLongClick();
        assertNull(new SecureDraftStore(ui.activity).get("search_v1_1_services"));
        // Text with an apostrophe is refused. NativeApiTest shows such a query coming back with
        // status 0, and here a dialog opens while the activity's window stays attached.
        again.setText("it's");
        ui.loaded();
        again.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ui.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ui.activity.getWindow().getDecorView().isAttachedToWindow());
    }

    @Test public void serviceApplicationChecksEveryFieldThenPlacesTheOrder() throws Exception {
        Ui ui = passportForm();
        EditText name = ui.edit("Applicant name *"), phone = ui.edit("Applicant phone *");
        // The submit checks run in order: name first, then phone, then the remaining fields, then
        // the required file. Each click below fixes one and expects the next to be flagged.
        name.setText("");
        ui.click("অর্ডার জমা দিন");
        assertNotNull(name.getError());
        name.setText("Rahim Uddin");
        phone.setText("+8801212345678");
        ui.click("অর্ডার জমা দিন");
        // The first phone number is refused, shown either by focus moving to the field or by an
        // error on it. The next number passes.
        assertTrue(ui.activity.getCurrentFocus() == phone || phone.getError() != null);
        phone.setText("+8801712345678");
        ui.click("অর্ডার জমা দিন");
        assertNotNull(ui.edit("National ID number").getError());
        ui.type("National ID number", "1990123456789");
        ((Spinner) ui.views().stream().filter(v -> v instanceof Spinner).findFirst().get()).setSelection(2);
        ui.type("Date of birth", "1990-01-31");
        ui.click("অর্ডার জমা দিন");
        // With every text field valid, the missing required file is reported as a toast.
        assertEquals("National ID copy নির্বাচন করুন।", ui.toast());
        ui.button("ফাইল নির্বাচন করুন").performClick();
        // Request code 301 returns the picker result for a 2048-byte file. The label then shows
        // "document", not the picked file name.
        Ui.answer(ui, 301, Ui.picked(ui, "nid.pdf", 2048));
        ui.until(() -> ui.shows("বাছাই হয়েছে: document"));
        ui.click("অর্ডার জমা দিন");
        ui.until(() -> "order".equals(ui.field("page")) && ui.shows("Passport application"));
        // The order page shows the service's price, 3000.00.
        assertTrue(ui.shows("3000.00"));
    }

    @Test public void attachmentsComeFromThePickerOrCameraAndBigFilesAreRefused() {
        Ui ui = passportForm();
        ui.button("ফাইল নির্বাচন করুন").performClick();
        // 10 * 1024 * 1024 + 1 = 10,485,761 bytes, one byte over the 10 MB limit, so the pick is
        // refused with a toast.
        Ui.answer(ui, 301, Ui.picked(ui, "huge.pdf", 10 * 1024 * 1024 + 1));
        ui.until(() -> "ফাইলটি বাছাই হয়নি। সর্বোচ্চ ১০MB ফাইল দিন।".equals(ui.toast()));
        ui.button("ক্যামেরায় ছবি তুলুন").performClick();
        // Request code 303 returns a camera result carrying a 40×30 bitmap as the "data" extra. It
        // is accepted as camera-photo.jpg with type image/jpeg.
        Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        Ui.answer(ui, 303, shot);
        ui.until(() -> ui.shows("ক্যামেরার ছবি বাছাই হয়েছে: camera-photo.jpg"));
        assertTrue(ui.shows("image/jpeg"));
    }

    @Test public void ordersListFiltersByStatusAndOpensTheDetail() throws Exception {
        Ui ui = Ui.customer();
        int id = Ui.placeOrder(ui);
        // The order is cancelled on the server, so the "running" filter must hide it and the next
        // filter chip must list it again.
        Ui.SERVER.setOrderStatus(id, "cancelled");
        ui.tab("অর্ডার");
        ui.waitFor("অর্ডার #" + id + ", বিস্তারিত খুলুন");
        ui.click("চলমান");
        ui.until(() -> "running".equals(ui.field("orderFilter")) && ui.find("অর্ডার #" + id + ", বিস্তারিত খুলুন") == null);
        ui.click("বাতিল");
        ui.click("অর্ডার #" + id + ", বিস্তারিত খুলুন");
        ui.until(() -> "order".equals(ui.field("page")) && ui.shows("অর্ডার নম্বর: #" + id));
    }

    @Test public void orderDetailTakesAnExtraFileOnlyWhenOneIsChosen() throws Exception {
        Ui ui = Ui.customer();
        int id = Ui.placeOrder(ui);
        ui.waitFor("ফাইল আপলোড করুন");
        ui.click("ফাইল আপলোড করুন");
        // Uploading with no file chosen only shows a toast.
        assertNotNull(ui.toast());
        ui.button("ফাইল নির্বাচন করুন").performClick();
        Ui.answer(ui, 301, Ui.picked(ui, "extra.pdf", 300));
        ui.until(() -> ui.shows("বাছাই হয়েছে: document"));
        ui.click("ফাইল আপলোড করুন");
        ui.until(() -> "File added to the order.".equals(ui.toast()));
        // After the upload, two download buttons for "document" are expected: the one from the
        // placed order and the one just added.
        ui.until(() -> ui.views().stream().filter(v -> v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().startsWith("ডাউনলোড · document")).count() == 2);
    }

    @Test public void timelineFollowsTheTrackingEvents() throws Exception {
        Ui ui = Ui.customer();
        int id = Ui.placeOrder(ui);
        Ui.SERVER.setOrderStatus(id, "approved");
        // Going back and reopening the order from the list makes the detail show the server's new
        // "approved" status before the timeline is opened.
        ui.activity.onBackPressed();
        ui.until(() -> !"order".equals(ui.field("page")));
        ui.tab("অর্ডার");
        ui.click("অর্ডার #" + id + ", বিস্তারিত খুলুন");
        ui.waitFor("অর্ডার টাইমলাইন দেখুন");
        ui.click("অর্ডার টাইমলাইন দেখুন");
        ui.until(() -> "timeline".equals(ui.field("page")) && ui.shows("অর্ডার #" + id));
    }

    @Test public void resultFileIsSavedToTheChosenDocument() throws Exception {
        Ui ui = Ui.customer();
        int id = Ui.placeOrder(ui);
        Ui.SERVER.setOrderStatus(id, "completed");
        ui.loaded();
        // A pull of 120 refreshes the order detail so it picks up the completed status and offers
        // the result-file button.
        ui.pull(120);
        ui.click("ফলাফলের ফাইল সংরক্ষণ");
        File target = File.createTempFile("result", ".txt");
        Uri uri = Uri.parse("content://test.documents/result");
        // Registers an output stream for the content URI so that whatever the app writes to that
        // document lands in the temporary file.
        shadowOf(ui.activity.getContentResolver()).registerOutputStream(uri, new FileOutputStream(target));
        // Request code 302 answers the save-document request with that URI.
        Ui.answer(ui, 302, new Intent().setData(uri));
        ui.until(() -> "ফাইল সংরক্ষিত হয়েছে।".equals(ui.toast()));
        assertTrue(new String(Files.readAllBytes(target.toPath())).startsWith("Result of order #" + id));
    }

    @Test public void maintenanceSwitchReplacesHomeAndComesBack() {
        Ui ui = Ui.guest();
        try {
            // The message is set before the switch is turned off, so signing in shows it in place
            // of home.
            Ui.SERVER.setting("maintenance_message", "Back at noon.");
            Ui.SERVER.setting("enabled", false);
            ui.signIn("customer@example.com", "secret123");
            ui.until(() -> ui.shows("Back at noon."));
            Ui.SERVER.setting("enabled", true);
            // Home returns once the setting is switched back on, with no further action from the
            // test.
            ui.until(() -> ui.shows("Eid delivery schedule"));
        } finally {
            // Re-enabling in finally keeps the server usable by later tests even if a wait above
            // fails.
            Ui.SERVER.setting("enabled", true);
        }
    }

    @Test public void backgroundRefreshRedrawsChangedMenusAndSetsTheCartBadge() throws Exception {
        Ui ui = Ui.customer();
        ui.until(() -> "0".equals(String.valueOf(((android.widget.TextView) ui.field("cartBadge")).getText())));
        ui.tab("সেবা সমূহ");
        ui.waitFor("Bill payment, সাবমেনু খুলুন");
        Object grid = ui.find("Bill payment, সাবমেনু খুলুন");
        // Advances the clock 16 seconds. The same view object must still be present afterwards,
        // showing that an unchanged menu keeps its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue("an unchanged menu is not redrawn", grid == ui.find("Bill payment, সাবমেনু খুলুন"));
        ui.click("Government forms, সাবমেনু খুলুন");
        ui.waitFor("এখন বন্ধ");
        try {
            Ui.SERVER.setServiceAvailable(103, true);
            // Making service 103 available makes its price appear on the open list without
            // navigating.
            ui.until(() -> ui.shows("৳ 900.00"));
        } finally {
            // Returns service 103 to unavailable, since other tests expect it closed.
            Ui.SERVER.setServiceAvailable(103, false);
        }
    }

    @Test public void refreshReloadsListsRefusesWhileLoadingAndSkipsForms() {
        Ui ui = Ui.customer();
        ui.tab("অর্ডার");
        ui.until(() -> "orders".equals(ui.field("page")));
        ui.loaded();
        // "generation" counts how many times the screen was built. A pull of 120 on the orders
        // list must raise it.
        int screen = (Integer) ui.field("generation");
        ui.pull(120);
        ui.until(() -> (Integer) ui.field("generation") > screen && ui.shows("আমার অর্ডার"));
        ui.loaded();
        ui.menu(0, 2);
        // The menu action is expected to be turned away with the toast given by the escaped text.
        assertEquals("\u0986\u0997\u09c7\u09b0 \u0985\u09a8\u09c1\u09b0\u09cb\u09a7 \u09b6\u09c7\u09b7 \u09b9\u09b2\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964", ui.toast());
        ui.tab("হোম");
        ui.click("Passport help");
        ui.waitFor("অর্ডার জমা দিন");
        int form = (Integer) ui.field("generation");
        ui.pull(120);
        // On the service form the same pull leaves the generation unchanged, so typed input is not
        // rebuilt away.
        assertEquals(form, ui.field("generation"));
    }

    @Test public void draftsComeBackOnReturnAndExpireAfterThirtyDays() throws Exception {
        Ui ui = passportForm();
        ui.type("National ID number", "5550001112223");
        ui.activity.onBackPressed();
        ui.until(() -> "home".equals(ui.field("page")));
        ui.click("Passport help");
        ui.waitFor("অর্ডার জমা দিন");
        assertEquals("5550001112223", ui.edit("National ID number").getText().toString());
        assertTrue(ui.shows(RESTORED));
        SecureDraftStore store = new SecureDraftStore(ui.activity);
        // The draft for service 101 is stored as JSON under this key, with a saved_at time.
        String key = "draft_v1_1_service_schema2_101";
        JSONObject saved = new JSONObject(store.get(key));
        // The form is left before the draft is backdated. Leaving saves the draft, as the first
        // return proves, and would write a fresh saved_at over the edited one.
        ui.activity.onBackPressed();
        ui.until(() -> "home".equals(ui.field("page")));
        // 31L keeps the product in long: 31 * 24 * 60 * 60 * 1000 = 2,678,400,000 ms, which
        // exceeds the int range. Thirty-one days back is past the thirty-day expiry.
        store.put(key, saved.put("saved_at", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).toString());
        ui.click("Passport help");
        ui.waitFor("অর্ডার জমা দিন");
        assertEquals("", ui.edit("National ID number").getText().toString());
        assertFalse(ui.shows(RESTORED));
    }
}
