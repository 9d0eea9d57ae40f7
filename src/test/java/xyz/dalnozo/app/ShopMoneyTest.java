/*
 * Drives MainActivity end to end under Robolectric through the Ui helper, covering the shop
 * listing, product page, wishlist, cart and checkout, the finance wizard, wallet top-up, software
 * purchase, notice-opened vendor and chat pages, document deletion and profile edits. Most tests
 * start from a freshly signed-up customer with its own email, and the rest use the seeded
 * customer. Tests wait on screen state with Ui.until and read private activity fields such as
 * page, generation and itemId. Dialogs are answered through the newest shown dialog, and
 * closeActivities runs after each test.
 */
package xyz.dalnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Shop, software, money and profile, driven through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopMoneyTest {
    /**
     * Closes every activity Ui opened during the test and empties its list, so the next test
     * begins with none open.
     */
    @After public void closeActivities() { Ui.closeAll(); }

    /**
     * The index counts only visible Spinners in tree order, taken from views(), which reads the
     * showing dialog instead of the activity when one is up; an index past the count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Spinner spinner(Ui ui, int index) {
        return (Spinner) ui.views().stream().filter(v -> v instanceof Spinner).toArray()[index];
    }

    /** A new customer on the page of this product. */
    private static Ui productPage(String email, String product) {
        Ui ui = Ui.newCustomer(email, "shop-pass");
        ui.tab("ই-কমার্স");
        ui.click(product);
        return ui;
    }

    /**
     * Taps the positive button of the newest dialog, then drains the main looper so work posted by
     * the confirmation runs before the test checks the screen; throws ClassCastException if the
     * newest dialog is not an AlertDialog.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test public void shopListsFiltersByCategoryAndAddsASimpleProductToTheCart() {
        Ui ui = Ui.newCustomer("shopper1@example.com", "shop-pass");
        ui.tab("ই-কমার্স");
        ui.waitFor("USB-C cable");
        // Waiting for a product and then for the progress bar to hide makes sure the category
        // entries are laid out before one is tapped.
        ui.loaded();
        ui.click("Books");
        // The filter has worked only once the book shows and the cable is gone.
        ui.until(() -> ui.shows("Bangla grammar book") && !ui.shows("USB-C cable"));
        assertFalse("a product out of stock can't be added", ui.button("স্টক শেষ").isEnabled());
        // Tapping the tab again brings back the full list, confirmed by waiting for the cable.
        ui.tab("ই-কমার্স");
        ui.waitFor("USB-C cable");
        ui.loaded();
        // Several cards carry an add-to-cart button with the same label, so the button is chosen
        // by being inside the container one level above the cable title's parent.
        android.view.ViewGroup card = (android.view.ViewGroup) ui.find("USB-C cable").getParent();
        // Only the first matching button is clicked; if none matches, nothing is clicked and the
        // wait below times out.
        for (android.view.View v : ui.views()) if (v instanceof Button && "কার্টে যোগ করুন".equals(((Button) v).getText().toString()) && isInside(v, card.getParent())) { v.performClick(); break; }
        ui.until(() -> "cart".equals(ui.field("page")) && ui.shows("USB-C cable"));
    }

    /**
     * Walks the parent chain upward comparing by identity; returns false when ancestor is null or
     * is not on the chain.
     */
    private static boolean isInside(android.view.View view, Object ancestor) {
        for (Object p = view.getParent(); p != null; p = ((android.view.ViewParent) p).getParent()) if (p == ancestor) return true;
        return false;
    }

    @Test public void productPageShowsGalleryVariantsReviewsAndOrdersNow() {
        Ui ui = productPage("shopper2@example.com", "Power bank 10000 mAh");
        ui.waitFor("ক্রেতাদের রিভিউ");
        // The gallery counts if a ProductGallery instance is anywhere in the visible tree.
        assertTrue(ui.views().stream().anyMatch(v -> v instanceof ProductGallery));
        assertTrue(ui.shows("Lasts for days.") && ui.shows("★ 5.0 · 1টি রিভিউ"));
        // Picks the second entry of the first spinner, the variant choice, before setting quantity
        // 2 and ordering at once.
        spinner(ui, 0).setSelection(1);
        ui.edit("পরিমাণ *").setText("2");
        ui.click("এখনই অর্ডার করুন");
        // Ordering at once leads straight to checkout rather than to the cart.
        ui.until(() -> "checkout".equals(ui.field("page")));
    }

    @Test public void wishlistHeartFollowsTheServer() {
        Ui ui = productPage("wisher@example.com", "USB-C cable");
        ui.click("♡ পছন্দের তালিকা");
        // Waiting for the flipped label after each tap covers both the add and the remove round
        // trip.
        ui.waitFor("♥ পছন্দের তালিকায়");
        ui.click("♥ পছন্দের তালিকায়");
        ui.waitFor("♡ পছন্দের তালিকা");
    }

    @Test public void cartChangesQuantitiesKeepsTheFloorAndRemovesWithConfirmation() {
        Ui ui = productPage("carter@example.com", "USB-C cable");
        ui.click("কার্টে যোগ করুন");
        ui.until(() -> "cart".equals(ui.field("page")) && ui.shows("৳ 250.00"));
        // generation is read as a count of screen rebuilds: if minus at quantity one redrew the
        // cart, the value would change, so an equal value shows the floor holds.
        int screen = (Integer) ui.field("generation");
        ui.click("−");
        assertEquals("minus at one does nothing", screen, ui.field("generation"));
        ui.click("+");
        // One unit costs 250.00, so plus to quantity 2 gives 500.00.
        ui.until(() -> ui.shows("৳ 500.00"));
        ui.click("কার্ট থেকে সরান");
        // Removal asks first, and confirming the dialog empties the cart.
        confirmDialog();
        ui.waitFor("আপনার কার্ট খালি");
    }

    @Test public void checkoutChecksDistrictAndPhoneThenPlacesTheShopOrder() {
        Ui ui = productPage("buyer@example.com", "USB-C cable");
        ui.click("কার্টে যোগ করুন");
        ui.click("চেকআউট করুন");
        ui.waitFor("মোট মূল্য যাচাই করুন");
        ui.edit("সম্পূর্ণ ডেলিভারি ঠিকানা *").setText("Road 1, Mirpur");
        ui.click("মোট মূল্য যাচাই করুন");
        // The first check, with only an address filled and no district picked, is refused by
        // toast.
        assertEquals("নাম, পূর্ণ ঠিকানা ও জেলা বেছে দিন।", ui.toast());
        // Selects the third entry of the first spinner, the district list.
        spinner(ui, 0).setSelection(2);
        EditText phone = ui.edit("1XXXXXXXXX");
        // 2712345678 is refused with a field error, while 1712345678 below is accepted.
        phone.setText("2712345678");
        ui.click("মোট মূল্য যাচাই করুন");
        assertNotNull(phone.getError());
        phone.setText("1712345678");
        ui.click("মোট মূল্য যাচাই করুন");
        ui.waitFor("অর্ডার দিন");
        // 370.00 is the 250.00 cable plus 120.00 quoted for delivery to the picked district.
        assertTrue(ui.shows("৳ 370.00"));
        ui.click("অর্ডার দিন");
        ui.until(() -> "shop_order".equals(ui.field("page")) && ui.shows("Manual delivery"));
        assertTrue(ui.shows("MR-"));
    }

    @Test public void financeWizardChecksTheNumberQuotesAndSubmits() {
        Ui ui = Ui.customer();
        ui.click("মোবাইল ব্যাংকিং");
        ui.click("মোবাইল রিচার্জ");
        ui.waitFor("মোবাইল নম্বর *");
        ui.edit("মোবাইল নম্বর *").setText("");
        // The wizard is read here and only checked for non-null at the end, confirming the
        // recharge form was mounted as a NativeWizard.
        NativeWizard wizard = (NativeWizard) ui.field("wizard");
        // An empty number blocks the first step with a field error.
        ui.click("পরের ধাপ");
        assertNotNull(ui.edit("মোবাইল নম্বর *").getError());
        ui.edit("মোবাইল নম্বর *").setText("01812345678");
        ui.click("পরের ধাপ");
        ui.type("টাকার পরিমাণ *", "50");
        ui.click("পরের ধাপ");
        ui.click("চার্জ ও মোট টাকা যাচাই করুন");
        // An amount of 50 with a total of 50.00 means no charge was added in this quote.
        assertTrue(ui.dialogMessage().contains("মোট: ৳50.00"));
        confirmDialog();
        ui.until(() -> "order".equals(ui.field("page")) && ui.shows("Grameenphone prepaid top-up"));
        assertNotNull(wizard);
    }

    @Test public void walletTopUpChecksTheMinimumAndListsTheRequest() {
        Ui ui = Ui.newCustomer("topper@example.com", "top-pass");
        ui.tab("প্রোফাইল");
        ui.click("আমার ব্যালেন্স");
        ui.waitFor("রিচার্জের আবেদন জমা দিন");
        EditText amount = ui.edit("টাকার পরিমাণ (ন্যূনতম 200.00)");
        // 150 is below the 200.00 minimum named in the hint, so the amount gets an error; 250.5
        // then passes and is listed as 250.50.
        amount.setText("150");
        ui.click("রিচার্জের আবেদন জমা দিন");
        assertNotNull(amount.getError());
        amount.setText("250.5");
        ui.type("যে মোবাইল নম্বর থেকে টাকা পাঠিয়েছেন", "01912345678");
        ui.type("ট্রানজেকশন আইডি", "TRX9001AB");
        ui.click("রিচার্জের আবেদন জমা দিন");
        // The request appears with its transaction id and a pending state.
        ui.until(() -> ui.shows("bKash · ৳ 250.50") && ui.shows("TRX9001AB · অপেক্ষমাণ"));
    }

    @Test public void softwareIsAddedPaidFromTheWalletAndDownloaded() {
        Ui ui = Ui.customer();
        ui.click("Invoice maker");
        ui.waitFor("সফটওয়্যার কার্ট");
        ui.click("কার্টে যোগ করুন");
        ui.until(() -> "software_cart".equals(ui.field("page")) && ui.shows("Invoice maker"));
        ui.click("পেমেন্ট নিশ্চিত করুন");
        confirmDialog();
        ui.waitFor("কার্ট খালি।");
        // After paying from the wallet, the app starts a view intent whose link carries the order
        // number of the download page.
        Intent opened = shadowOf(ui.activity).getNextStartedActivity();
        assertTrue(opened.getDataString().startsWith("https://app.example/user/software/software_downloads?order="));
    }

    @Test public void vendorPickupOpensFromANoticeAndSaves() {
        Ui ui = Ui.customer();
        // Adds an inbox notice of type vendor on the server; opening it routes to the pickup
        // settings page.
        Ui.SERVER.notice(1, "Your store", "Check your pickup address.", "vendor", 0);
        ui.openNotice("Your store");
        ui.waitFor("দোকান ও পিকআপ");
        ui.type("পিকআপের সময়", "09:00-21:00");
        ui.click("সংরক্ষণ");
        ui.until(() -> "Pickup details saved.".equals(ui.toast()));
    }

    @Test public void chatAnswersFromTheCatalogueAndItsSourceOpensTheService() {
        Ui ui = Ui.customer();
        Ui.SERVER.notice(1, "Ask us", "Our helper answers questions.", "chat", 0);
        ui.openNotice("Ask us");
        ui.waitFor("পাঠান");
        // Counts the chat requests served so far, so sending an empty question can be shown to
        // leave the count unchanged.
        int asked = Ui.SERVER.served("chat");
        ui.click("পাঠান");
        assertEquals("an empty question sends nothing", asked, Ui.SERVER.served("chat"));
        ui.type("আপনার প্রশ্ন", "How much is a passport application?");
        ui.click("পাঠান");
        // The answer lists the catalogue entry with its price, and its source names the service.
        ui.until(() -> ui.shows("Services") && ui.shows("- Passport application: 1500.00 Taka"));
        ui.click("Passport application");
        // Tapping the source opens the service page for item 101.
        ui.until(() -> "service".equals(ui.field("page")) && (Integer) ui.field("itemId") == 101);
    }

    @Test public void contactDialogOpensTheContactPage() {
        Ui ui = Ui.customer();
        ui.tab("প্রোফাইল");
        ui.click("সাহায্য ও সাপোর্ট");
        confirmDialog();
        assertEquals("https://shop.example/contact-us", shadowOf(ui.activity).getNextStartedActivity().getDataString());
    }

    @Test public void documentsDeleteOnlyWithTypedDelete() {
        Ui ui = Ui.newCustomer("papers@example.com", "paper-pass");
        // placeOrder submits the passport form and returns the new order id, which is then marked
        // completed on the server before deletion is tried.
        int order = Ui.placeOrder(ui);
        Ui.SERVER.setOrderStatus(order, "completed");
        ui.tab("হোম");
        // Picks header menu item id 1, the page holding the delete button.
        ui.menu(1);
        ui.click("স্থায়ীভাবে মুছুন");
        // Confirming without typing the word is refused by toast.
        confirmDialog();
        assertEquals("DELETE লিখে নিশ্চিত করুন।", ui.toast());
        ui.click("স্থায়ীভাবে মুছুন");
        // The second dialog's text field is the first EditText in its view tree.
        EditText typed = findEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        typed.setText("DELETE");
        confirmDialog();
        // The success toast reports one item deleted and none left awaiting checks.
        ui.until(() -> "1টি মুছে গেছে; 0টি যাচাই বাকি।".equals(ui.toast()));
    }

    /**
     * Depth-first with parent before children, so the first EditText in layout order wins; returns
     * null when the tree has none.
     */
    private static EditText findEdit(android.view.View view) {
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        collectEdits(view, fields);
        return fields.isEmpty() ? null : fields.get(0);
    }

    @Test public void profileEditsRequireANameAndSave() {
        Ui ui = Ui.newCustomer("editor@example.com", "edit-pass");
        ui.tab("প্রোফাইল");
        ui.click("প্রোফাইল সম্পাদনা করুন");
        EditText name = ui.edit("নাম *");
        // A name made of a single space is refused like an empty one.
        name.setText(" ");
        ui.click("পরিবর্তন সংরক্ষণ");
        assertNotNull(name.getError());
        name.setText("Edited Name");
        ui.type("ঠিকানা", "Lane 7, Khulna");
        ui.click("পরিবর্তন সংরক্ষণ");
        ui.until(() -> "তথ্য সংরক্ষিত হয়েছে।".equals(ui.toast()) && ui.shows("Edited Name"));
    }

    /** Serves picked images with their type, as a gallery app's provider does. */
    public static final class Photos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The type comes only from the last path segment: .png gives image/png and anything else
         * application/pdf, so the cv.pdf URI below is typed as a document and refused.
         */
        @Override public String getType(Uri uri) { return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "application/pdf"; }
        /**
         * The bytes come from registerInputStream on the shadow resolver, not from this provider,
         * so query and the write methods return empty results.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void profilePhotoAcceptsOnlySmallImagesAndShowsTheAvatar() throws Exception {
        Ui ui = Ui.newCustomer("portrait@example.com", "photo-pass");
        // Registering under the test.photos authority lets the resolver answer getType for both
        // URIs below.
        ShadowContentResolver.registerProviderInternal("test.photos", new Photos());
        ui.tab("প্রোফাইল");
        ui.click("প্রোফাইল সম্পাদনা করুন");
        Uri pdf = Uri.parse("content://test.photos/cv.pdf");
        shadowOf(ui.activity.getContentResolver()).registerInputStream(pdf, new ByteArrayInputStream(new byte[10]));
        ui.click("প্রোফাইল ছবি পরিবর্তন");
        // Feeds the picker result for request code 304; Ui.answer fails if the last activity
        // started for a result used another code.
        Ui.answer(ui, 304, new Intent().setData(pdf));
        ui.until(() -> "JPG, PNG বা WebP ছবি দিন, সর্বোচ্চ ২MB।".equals(ui.toast()));
        // A real 20x20 PNG that decodes as an image, far below the 2MB limit named in the refusal
        // toast.
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://test.photos/me.png");
        shadowOf(ui.activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        ui.click("প্রোফাইল ছবি পরিবর্তন");
        Ui.answer(ui, 304, new Intent().setData(photo));
        // Success needs both the toast and has_photo set on the activity's user object.
        ui.until(() -> "প্রোফাইল ছবি সংরক্ষিত হয়েছে।".equals(ui.toast()) && ui.user().optBoolean("has_photo"));
        android.widget.ImageView avatar = (android.widget.ImageView) ui.find("আপনার প্রোফাইল ছবি");
        // The avatar's drawable becomes a BitmapDrawable once the photo has loaded.
        ui.until(() -> avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test public void passwordChangeChecksTheMatchAndTheNewPasswordSignsIn() {
        Ui ui = Ui.newCustomer("changer@example.com", "old-pass");
        ui.tab("প্রোফাইল");
        ui.click("অ্যাকাউন্ট নিরাপত্তা");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // current is kept only to check that findEdit and collectEdits agree on the first field.
        EditText current = findEdit(dialog.getWindow().getDecorView());
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        collectEdits(dialog.getWindow().getDecorView(), fields);
        // The fields in layout order are the current password, the new one and its repeat.
        fields.get(0).setText("old-pass");
        fields.get(1).setText("new-pass");
        fields.get(2).setText("new-typo");
        // A mismatched repeat puts an error on the third field and leaves the same dialog open, so
        // it is pressed again after the correction.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(current, fields.get(0));
        assertNotNull(fields.get(2).getError());
        fields.get(2).setText("new-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ui.until(() -> "পাসওয়ার্ড পরিবর্তন হয়েছে।".equals(ui.toast()));
        // Menu id 6 signs out to the login page, where the new password must work.
        ui.menu(6);
        ui.until(() -> "login".equals(ui.field("page")));
        // signIn waits until the user object has an id, so it fails by timeout if the new password
        // is refused.
        ui.signIn("changer@example.com", "new-pass");
    }

    private static void collectEdits(android.view.View view, java.util.List<EditText> out) {
        // Hidden views are included too.
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collectEdits(((android.view.ViewGroup) view).getChildAt(i), out);
    }
}
