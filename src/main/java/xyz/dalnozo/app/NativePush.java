/*
 * Polls a notification inbox for the signed-in account and posts a system notification for each
 * item whose id is above the last one recorded. It also keeps a periodic background job scheduled
 * to repeat the poll. Two static flags are shared between calls and guarded by the class lock:
 * `ready` says whether the server may be polled, and `syncing` blocks a second poll while one is
 * running. The account owner and epoch are read before the request and checked again in the reply
 * and in `show`, so nothing is posted for an account that changed in the meantime.
 * `afterBootstrap` sets `ready`, authenticates, asks for permission once, then schedules and
 * syncs.
 */
package xyz.dalnozo.app;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePush {
    static final int JOB = 7401, PERMISSION = 401;
    private static boolean ready = false, syncing = false;
    static synchronized void serverReady(boolean value) { ready = value; }
    /**
     * Returns true only when notifications can actually be shown. On API 33+ the runtime
     * permission must be granted, and notifications must also be enabled for the app. A missing
     * manager or a runtime exception counts as no permission.
     */
    static boolean permission(Context c) {
        try {
            if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
            NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager != null && manager.areNotificationsEnabled();
        } catch (RuntimeException e) { return false; }
    }
    static void afterBootstrap(Activity a, NativeApi api, long owner, boolean available) {
        ready = available;
        // An owner of zero or less means no account is signed in, so local state is revoked and
        // the background job is cancelled.
        if (owner <= 0) { localLogout(a); return; }
        PushState.authenticate(a, owner, false);
        // The automatic prompt appears at most once, because `PushState` records that it was
        // asked. A user who declined is not prompted again on each bootstrap.
        if (Build.VERSION.SDK_INT >= 33 && !permission(a) && !PushState.asked(a)) {
            PushState.markAsked(a); a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
        }
        schedule(a); sync(a, api);
    }
    static void enable(Activity a, NativeApi api) {
        // This path is driven by the user and prompts even if the user was asked before. Below API
        // 33 no runtime prompt exists, so a denied state can only be fixed in system settings, and
        // the toast points there.
        if (Build.VERSION.SDK_INT >= 33 && !permission(a)) { PushState.markAsked(a); a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION); }
        else if (!permission(a)) Toast.makeText(a, "ফোনের App notification settings থেকে অনুমতি দিন।", Toast.LENGTH_LONG).show();
        else { schedule(a); sync(a, api); }
    }
    static void observedAuth(Context c, NativeApi api, long owner, boolean fresh) {
        PushState.authenticate(c, owner, fresh);
    }
    static void schedule(Context c) {
        // Background polling is only scheduled when notifications are allowed and an account is
        // stored.
        if (!permission(c) || PushState.read(c).optLong("owner") <= 0) return;
        try {
            JobScheduler jobs = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A pending job with the same id means one is already scheduled. Returning here keeps
            // its existing period instead of replacing it.
            if (jobs == null || jobs.getPendingJob(JOB) != null) return;
            jobs.schedule(new JobInfo.Builder(JOB, new ComponentName(c, CustomerNotificationJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000L).build());
        } catch (RuntimeException unavailable) {
            if (BuildConfig.DEBUG) Log.w("NativePush", "Background scheduler unavailable: " + unavailable.getClass().getSimpleName());
        }
    }
    static void localLogout(Context c) {
        PushState.revoke(c, true);
        try {
            JobScheduler jobs = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobs != null) jobs.cancel(JOB);
        } catch (RuntimeException unavailable) {
            if (BuildConfig.DEBUG) Log.w("NativePush", "Background cancellation unavailable: " + unavailable.getClass().getSimpleName());
        }
    }
    static void sync(Context c, NativeApi api) { poll(c, api, () -> {}); }
    /**
     * The callback `done` runs on every path: directly when polling is skipped, or from the
     * `finally` block once the reply is handled. Callers waiting on it are therefore released even
     * for errors or stale replies.
     */
    static void poll(Context context, NativeApi api, Runnable done) {
        Context c = context.getApplicationContext();
        JSONObject initial = PushState.read(c); long owner = initial.optLong("owner"), epoch = initial.optLong("epoch");
        synchronized (NativePush.class) {
            // The check and the setting of `syncing` happen under one lock, so two overlapping
            // calls cannot both start a request.
            if (!ready || syncing || owner <= 0 || !permission(c)) { done.run(); return; }
            syncing = true;
        }
        Runnable finish = done;
        api.call("notification_inbox", null, (data, error, status) -> {
            try {
            JSONObject current = PushState.read(c);
            // Only 401 and 403 sign the device out. Other errors leave `last_notice` unchanged, so
            // the same items are retried on the next poll.
            if (error != null) { if (status == 401 || status == 403) localLogout(c); return; }
            // Ignore the reply if the signed-in account changed while the request was running.
            if (current.optLong("owner") != owner || current.optLong("epoch") != epoch) return;
            JSONArray items = data.optJSONArray("items"); if (items == null) return;
            int latest = initial.optInt("last_notice");
            // Ids are compared with the `last_notice` from the snapshot taken before the request.
            // For example, with a `last_notice` of 10 and item ids [13, 12, 9], the loop skips 9,
            // shows 12 and 13, and ends with `latest` at 13.
            for (int i = items.length() - 1; i >= 0; i--) {
                JSONObject n = items.optJSONObject(i); if (n == null) continue;
                int id = n.optInt("id"); if (id <= initial.optInt("last_notice")) continue;
                show(c, owner, epoch, id, current.optString("binding_id")); latest = Math.max(latest, id);
            }
            // This is recorded even when nothing was new, in which case `latest` stays at the old
            // value.
            PushState.markSeen(c, owner, epoch, latest);
            } finally { synchronized (NativePush.class) { syncing = false; } finish.run(); }
        });
    }
    /**
     * The owner and epoch are checked again for each notice, since the account can change between
     * the reply and posting. `PushPolicy` must also accept the binding and id.
     */
    private static void show(Context c, long owner, long epoch, int id, String binding) {
        JSONObject current = PushState.read(c);
        if (current.optLong("owner") != owner || current.optLong("epoch") != epoch
            || !PushPolicy.accepts(owner, current.optString("binding_id"), binding, Integer.toString(id)) || !permission(c)) return;
        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = "fc_customer_updates";
        // The channel is created before each post on API 26+. Creating a channel whose id already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= 26) { NotificationChannel ch = new NotificationChannel(channel, "গ্রাহকের আপডেট", NotificationManager.IMPORTANCE_DEFAULT); ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); manager.createNotificationChannel(ch); }
        Intent open = new Intent(c, MainActivity.class).setAction("xyz.dalnozo.app.OPEN_NOTICE").setData(Uri.parse("farhad-notice://" + binding + "/" + id)).putExtra("push_id", Integer.toString(id)).putExtra("push_binding", binding).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the id and binding, so different notices get separate
        // pending intents. `FLAG_UPDATE_CURRENT` refreshes the extras when the same code is
        // reused.
        PendingIntent click = PendingIntent.getActivity(c, (id + binding).hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, channel) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_stat_push).setContentTitle("রূপসা টেক").setContentText("নতুন আপডেট আছে। অ্যাপ খুলে দেখুন।").setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(click);
        // The tag together with the id is the key, so a repeated id replaces its earlier
        // notification instead of stacking.
        manager.notify("fc_notice", id, b.build());
    }
}
