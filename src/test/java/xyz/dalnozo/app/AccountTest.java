/*
 * Drives the sign-in, sign-up, code verification, password reset, policies, idle timeout, sign-out
 * and back-button flows through the Ui helper, which finds views by their exact text, types,
 * clicks and polls with until or waitFor. The local server Ui.SERVER answers the app's requests.
 * Codes it would send are read back with Ui.code, and server-side state is arranged through
 * Ui.newCustomer and Ui.SERVER.passTime.
 */
package xyz.dalnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account jobs, driven through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Closes every activity after each test so the next one starts from a fresh screen.
     */
    @After public void closeActivities() { Ui.closeAll(); }

    /**
     * Exact view texts that the tests look up; a change to the app's wording must be made here
     * too.
     */
    private static final String RESET_SEND = "\u09af\u09be\u099a\u09be\u0987 \u0995\u09cb\u09a1 \u09aa\u09be\u09a0\u09be\u09a8";
    private static final String RETRY = "\u09b8\u0982\u09af\u09cb\u0997 \u0986\u09ac\u09be\u09b0 \u09af\u09be\u099a\u09be\u0987 \u0995\u09b0\u09c1\u09a8";
    private static final String RESET_SAVE = "\u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3";

    @Test public void startupWithoutServerShowsSignInWithErrorCardAndRetry() throws Exception {
        // Everything up to the last colon is stripped, so an origin ending in ":8123" gives port
        // 8123, reused to restart the server where the app expects it.
        int port = Integer.parseInt(Ui.SERVER.origin().replaceAll(".*:", ""));
        Ui.SERVER.stop();
        try {
            Ui ui = new Ui();
            ui.waitFor(RETRY);
            assertTrue(ui.shows("এই নেটওয়ার্ক থেকে সার্ভারে পৌঁছানো যায়নি।"));
            assertNotNull(ui.find("লগইন করুন"));
            // Restarted on the same port so the app's origin stays valid for the retry.
            Ui.SERVER.start(port);
            ui.click(RETRY);
            ui.until(() -> ui.find(RETRY) == null && ui.find("লগইন করুন") != null);
        } finally {
            Ui.SERVER.stop();
            Ui.SERVER.start(port);
        }
    }

    @Test public void signInChecksFieldsShowsServerRefusalThenOpensHome() {
        Ui ui = Ui.guest();
        // The login count taken before the attempt proves the missing-password case was refused on
        // the device, with no request.
        int sent = Ui.SERVER.served("login");
        ui.type("মোবাইল অথবা ইমেইল লিখুন", "customer@example.com");
        ui.click("লগইন করুন");
        assertEquals("মোবাইল/ইমেইল ও পাসওয়ার্ড দিন।", ui.toast());
        assertEquals(sent, Ui.SERVER.served("login"));
        ui.type("পাসওয়ার্ড লিখুন", "wrong-password");
        ui.click("লগইন করুন");
        // The dialog shows the server's own refusal text.
        assertEquals("Wrong e-mail, phone or password.", ui.dialogMessage());
        // Dismissed so the dialog does not cover the next steps.
        ShadowDialog.getLatestDialog().dismiss();
        ui.signIn("+8801712345678", "secret123");
        ui.until(() -> "home".equals(ui.field("page")) && ui.shows("বর্তমান ব্যালেন্স"));
        assertEquals(1, ui.user().optLong("id"));
    }

    /**
     * Consent is checked before the passwords: the first attempt only shows a toast, and the
     * mismatch then shows as an error on the confirm field.
     */
    @Test public void signUpChecksConsentAndPasswordsThenAsksForTheCode() {
        Ui ui = Ui.guest();
        ui.click("সাইন-আপ");
        ui.type("আপনার পুরো নাম লিখুন", "Nadia Islam");
        ui.type("ইমেইল ঠিকানা লিখুন", "nadia@example.com");
        ui.type("দেশের কোডসহ মোবাইল নম্বর", "+8801911223344");
        ui.type("অন্তত ৬ অক্ষরের পাসওয়ার্ড", "garden42");
        ui.type("পাসওয়ার্ড আবার লিখুন", "garden43");
        ui.click("অ্যাকাউন্ট তৈরি করুন");
        assertEquals("নীতি ও শর্তাবলীতে সম্মতি দিন।", ui.toast());
        ui.click("আমি নীতি ও শর্তাবলীতে সম্মত");
        ui.click("অ্যাকাউন্ট তৈরি করুন");
        EditText confirm = ui.edit("পাসওয়ার্ড আবার লিখুন");
        assertNotNull(confirm.getError());
        confirm.setText("garden42");
        ui.click("অ্যাকাউন্ট তৈরি করুন");
        ui.waitFor("৬ সংখ্যার যাচাই কোড *");
        // The address is shown masked, keeping only its first letter before the domain.
        assertTrue(ui.shows("n***@example.com"));
        assertNotNull(Ui.code("registration code for nadia@example.com"));
    }

    @Test public void verificationRefusesAWrongCodeResendsAndSignsIn() {
        Ui ui = Ui.signUp("omar@example.com", "river123");
        String first = Ui.code("registration code for omar@example.com");
        // Chooses a code certain to differ from the one sent: 111111 if the real code is 000000,
        // otherwise 000000.
        ui.type("৬ সংখ্যার যাচাই কোড *", first.equals("000000") ? "111111" : "000000");
        ui.click("ইমেইল যাচাই করে প্রবেশ করুন");
        assertEquals("The code is wrong.", ui.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        ui.click("আবার কোড পাঠান");
        ui.until(() -> ui.toast() != null && ui.toast().startsWith("A new code was sent"));
        // Read again after the resend, so the newest code is typed.
        ui.type("৬ সংখ্যার যাচাই কোড *", Ui.code("registration code for omar@example.com"));
        ui.click("ইমেইল যাচাই করে প্রবেশ করুন");
        ui.until(() -> ui.user().has("id") && "home".equals(ui.field("page")));
        assertEquals("omar@example.com", ui.user().optString("email"));
    }

    @Test public void passwordResetChecksMatchThenTheNewPasswordSignsIn() {
        // The account is created on the server before the app opens as a guest.
        Ui.newCustomer("lina@example.com", "first-pass");
        Ui ui = Ui.guest();
        ui.click("পাসওয়ার্ড পুনরুদ্ধার");
        ui.type("\u0987\u09ae\u09c7\u0987\u09b2 \u09a0\u09bf\u0995\u09be\u09a8\u09be \u09b2\u09bf\u0996\u09c1\u09a8", "lina@example.com");
        ui.click(RESET_SEND);
        ui.until(() -> ui.find(RESET_SAVE) != null);
        // Relies on the form's field order: 0 is the email, then the code, the new password and
        // its confirmation.
        EditText[] fields = ui.views().stream().filter(v -> v instanceof EditText).toArray(EditText[]::new);
        fields[1].setText(Ui.code("password reset code for lina@example.com"));
        fields[2].setText("second-pass");
        fields[3].setText("second-typo");
        ui.click(RESET_SAVE);
        // The mismatch is flagged on the confirm field before anything is saved.
        assertNotNull(fields[3].getError());
        fields[3].setText("second-pass");
        ui.click(RESET_SAVE);
        ui.until(() -> "login".equals(ui.field("page")));
        // Signing in with the new password proves the reset was stored.
        ui.signIn("lina@example.com", "second-pass");
    }

    @Test public void policiesSheetListsTheLegalDocuments() {
        Ui ui = Ui.guest();
        ui.click("সাইন-আপ");
        ui.click("গোপনীয়তা নীতি ও শর্তাবলী পড়ুন");
        ui.until(() -> ui.shows("Terms of service") && ui.shows("Privacy policy"));
    }

    @Test public void idleTimeoutSignsOutOnTheClockAndOnAServerRefusal() {
        Ui ui = Ui.customer();
        // Five minutes matches NativeApi's default inactivity time, and idleExpired counts exactly
        // that much as expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        ui.until(() -> "login".equals(ui.field("page")));
        assertEquals("নিষ্ক্রিয় থাকার সময় শেষ। আবার লগইন করুন।", ui.toast());

        Ui again = Ui.customer();
        // The server's clock moves six minutes while the device's moves only twenty seconds, well
        // short of the limit, so the sign-out must come from the server refusing the session.
        Ui.SERVER.passTime(6 * 60_000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        again.activity.onUserInteraction();
        again.until(() -> "login".equals(again.field("page")));
        assertFalse(again.user().has("id"));
    }

    @Test public void signOutFromTheMenuWipesDraftsAndShowsSignIn() {
        Ui ui = Ui.customer();
        // A draft written before sign-out must be gone afterwards.
        new SecureDraftStore(ui.activity).put("draft_v1_1_checkout", "{}");
        // Menu entry 6 is the one this test expects to sign out.
        ui.menu(6);
        ui.until(() -> "login".equals(ui.field("page")) && !ui.user().has("id"));
        assertNull(new SecureDraftStore(ui.activity).get("draft_v1_1_checkout"));
    }

    @Test public void backWaitsForAWriteStepsThroughPagesThenAsksBeforeExit() {
        Ui ui = Ui.guest();
        ui.type("মোবাইল অথবা ইমেইল লিখুন", "customer@example.com");
        ui.type("পাসওয়ার্ড লিখুন", "secret123");
        // performClick returns at once, so back is pressed while the login request can still be
        // running.
        ui.find("লগইন করুন").performClick();
        ui.activity.onBackPressed();
        assertEquals("অনুরোধ শেষ হওয়া পর্যন্ত অপেক্ষা করুন।", ui.toast());
        ui.until(() -> "home".equals(ui.field("page")));
        ui.menu(1);
        ui.until(() -> "documents".equals(ui.field("page")));
        ui.activity.onBackPressed();
        ui.until(() -> "home".equals(ui.field("page")));
        // On the home page back asks for confirmation instead of leaving.
        ui.activity.onBackPressed();
        assertEquals("অ্যাপ থেকে বের হতে চান?", ui.dialogMessage());
    }
}
