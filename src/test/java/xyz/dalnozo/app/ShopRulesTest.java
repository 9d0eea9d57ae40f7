/*
 * Checks the helpers that the shop and money screens rely on, each called directly: phone
 * normalising in CheckoutPhone, URL checks in UrlPolicy, the PhonePrivacy masking transform,
 * keyword-based icon choice in ServiceIconCatalog, and paging in NativeWizard. Only the privacy
 * and wizard tests need views, so they build a plain Activity with Robolectric.
 */
package xyz.dalnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the shop, money and profile jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {
    @Test public void checkoutPhoneTakesLocalFormsAndRefusesOthers() {
        // Spaces, dashes, a +880 or 880 prefix, a leading 0 and Bengali digits all reduce to the
        // ten-digit subscriber part.
        assertEquals("1712345678", CheckoutPhone.subscriber("+880 1712-345678"));
        assertEquals("1712345678", CheckoutPhone.subscriber("০১৭১২৩৪৫৬৭৮"));
        assertEquals("1712345678", CheckoutPhone.subscriber("8801712345678"));
        // international puts +880 before the subscriber part; 1212345678 and the nine-digit
        // 171234567 are both refused with IllegalArgumentException.
        assertEquals("+8801912345678", CheckoutPhone.international("(019) 1234-5678"));
        assertThrows(IllegalArgumentException.class, () -> CheckoutPhone.international("1212345678"));
        assertThrows(IllegalArgumentException.class, () -> CheckoutPhone.international("171234567"));
    }

    @Test public void urlPolicyAllowsHttpsOnTheDefaultPortAndListedSchemes() {
        // host lowercases the host it returns.
        assertEquals("shop.example", UrlPolicy.host("https://Shop.Example/a"));
        // Refused in turn: plain http, user info, a non-default port, unparsable text and an empty
        // host.
        for (String refused : new String[]{"http://shop.example", "https://u@shop.example", "https://shop.example:8443", "not a url", "https:///x"}) {
            assertFalse(refused, UrlPolicy.isHttps(refused));
        }
        // externalScheme matches tel and mailto regardless of case, and rejects javascript and
        // http.
        assertTrue(UrlPolicy.externalScheme("tel:+8801712345678") && UrlPolicy.externalScheme("MAILTO:a@b.c"));
        assertFalse(UrlPolicy.externalScheme("javascript:alert(1)") || UrlPolicy.externalScheme("http://x"));
        assertTrue(UrlPolicy.isSite("https://sample-store.example/x") && !UrlPolicy.isSite("https://evil.example/"));
    }

    @Test public void phonePrivacyMasksDigitsAfterTheCountryCodeOnly() {
        TextView view = new TextView(Robolectric.buildActivity(Activity.class).setup().get());
        // Only digits after +880 are masked; the dash in +880-171 stays, and length is kept, 14
        // characters in and 14 out.
        CharSequence shown = new PhonePrivacy().getTransformation("+8801712345678", view);
        assertEquals("+880**********", shown.toString());
        assertEquals("+880-***", new PhonePrivacy().getTransformation("+880-171", view).toString());
        assertEquals(14, shown.length());
    }

    @Test public void iconChoiceFollowsTheRuleOrder() {
        // The first matching rule wins: banking beats passport although the second argument names
        // passport, a birth and death record picks birth-certificate, and null inputs fall back to
        // document.
        assertEquals("banking", ServiceIconCatalog.select("bKash cash out", "Passport").name);
        assertEquals("tax", ServiceIconCatalog.select("E-TIN registration", "").name);
        assertEquals("passport", ServiceIconCatalog.select("Passport renewal", "").name);
        assertEquals("birth-certificate", ServiceIconCatalog.select("Birth and death record", "").name);
        assertEquals("death-certificate", ServiceIconCatalog.select("Death record", "").name);
        assertEquals("document", ServiceIconCatalog.select(null, null).name);
    }

    @Test public void wizardStepsOnlyPastValidPagesAndBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout body = new LinearLayout(activity);
        activity.setContentView(body);
        View[] pages = {new TextView(activity), new TextView(activity), new TextView(activity)};
        for (View page : pages) body.addView(page);
        // A one-element array so the validator lambda sees later changes to valid[0].
        boolean[] valid = {false};
        NativeWizard wizard = NativeWizard.mount(activity, body, pages, new String[]{"one", "two", "three"}, step -> valid[0], () -> "summary");
        // There is no step before the first, so previousStep reports false.
        assertFalse(wizard.previousStep());
        LinearLayout navigation = (LinearLayout) wizard.navigationView();
        // The next button is taken as the last child of the navigation row.
        View next = navigation.getChildAt(navigation.getChildCount() - 1);
        next.performClick();
        // With the validator returning false, the wizard stays on the first page.
        assertEquals(View.VISIBLE, pages[0].getVisibility());
        valid[0] = true;
        next.performClick();
        // Two valid clicks reach the last page, where next is hidden.
        next.performClick();
        assertEquals(View.VISIBLE, pages[2].getVisibility());
        assertEquals(View.GONE, next.getVisibility());
        // Going back from the third page shows the second and returns true.
        assertTrue(wizard.previousStep());
        assertEquals(View.VISIBLE, pages[1].getVisibility());
    }
}
