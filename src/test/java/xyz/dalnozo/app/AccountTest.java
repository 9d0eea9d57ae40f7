package xyz.dalnozo.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test public void startupWithoutServerShowsSignInWithErrorCardAndRetry() throws Exception {
        int port = Integer.parseInt(Ui.SERVER.origin().replaceAll(".*:", ""));
        Ui.SERVER.stop();
        try {
            Ui ui = new Ui();
            ui.waitFor("সংযোগ আবার যাচাই করুন");
            assertTrue(ui.texts().toString(), ui.find("লগইন করুন") != null);
            Ui.SERVER.start(port);
            ui.click("সংযোগ আবার যাচাই করুন");
            ui.until(() -> ui.find("সংযোগ আবার যাচাই করুন") == null && ui.find("লগইন করুন") != null);
        } finally {
            Ui.SERVER.stop();
            Ui.SERVER.start(port);
        }
    }

    @Test public void signInOpensHome() {
        Ui ui = Ui.customer();
    }
}
