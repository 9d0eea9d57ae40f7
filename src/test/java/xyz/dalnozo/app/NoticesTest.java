/*
 * Covers notices, push notifications and the update job. Guests get the public notices page. A
 * customer's notice opens the page it names. A server-side order change becomes a system
 * notification when CustomerNotificationJob is run by hand, and delivering its tap intent to the
 * running activity opens that order. The notification test needs its steps in order: sign in until
 * the push job is scheduled, clear old notifications, change the order, then run the job.
 */
package xyz.dalnozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notices, push notifications through the background job, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    /**
     * Closing every activity after each test keeps screens from one test out of the next.
     */
    @After public void closeActivities() { Ui.closeAll(); }

    @Test public void guestsSeePublicNoticesAndCustomersTheirInboxWhoseDetailsOpenThePage() {
        Ui guest = Ui.guest();
        guest.click("নোটিফিকেশন খুলুন");
        guest.until(() -> "public_notices".equals(guest.field("page")) && guest.shows("Sign in to order services"));
        Ui ui = Ui.customer();
        // The notice points to the "recharge" page with resource 0, a route PushPolicy accepts, so
        // opening it moves to that page.
        Ui.SERVER.notice(1, "Wallet tips", "Top up from the profile page.", "recharge", 0);
        ui.openNotice("Wallet tips");
        ui.until(() -> "recharge".equals(ui.field("page")));
        ui.menu(4);
        ui.until(() -> ui.shows("Holiday hours"));
    }

    @Test public void aNewInboxItemBecomesASystemNotificationThatOpensItsPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Granting the notification permission lets the job post its notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Ui ui = Ui.customer();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Signing in schedules the push job; the test waits for it before going on.
        ui.until(() -> jobs.getPendingJob(NativePush.JOB) != null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels earlier notifications so the first one found below is the new one.
        manager.cancelAll();
        int order = Ui.placeOrder(ui);
        Ui.SERVER.setOrderStatus(order, "processing");
        CustomerNotificationJob job = Robolectric.buildService(CustomerNotificationJob.class).create().get();
        // JobService's contract: returning true means the work goes on after onStartJob returns,
        // so the test then waits for the notification.
        assertTrue(job.onStartJob(null));
        ui.until(() -> shadowOf(manager).getAllNotifications().size() > 0);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        JSONObject state = PushState.read(app);
        // The tap intent carries the binding stored in PushState, the value PushPolicy.accepts
        // compares.
        assertEquals(state.getString("binding_id"), tap.getStringExtra("push_binding"));
        ui.tab("হোম");
        // Moving to home first makes the later switch to the order page observable.
        ui.until(() -> "home".equals(ui.field("page")));
        ui.controller.newIntent(tap);
        ui.until(() -> "order".equals(ui.field("page")) && (Integer) ui.field("itemId") == order);
    }

    @Test public void updateCheckReturnsAtOnceInThisDebugBuild() {
        int asked = Ui.SERVER.served("app_update");
        AppUpdateJob job = Robolectric.buildService(AppUpdateJob.class).create().get();
        assertTrue(job.onStartJob(null));
        assertTrue(BuildConfig.DEBUG);
        // The served count for app_update is unchanged, so in this debug build the job asks the
        // server nothing, even though onStartJob returns true.
        assertEquals(asked, Ui.SERVER.served("app_update"));
    }
}
