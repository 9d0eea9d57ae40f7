/*
 * Checks the server for a newer app release and tells the user about it. schedule() registers a
 * periodic background job. check() calls the update endpoint through NativeApi, and static state
 * guarded by the class lock rate-limits it and keeps it to one request at a time. A qualifying
 * release produces a one-time notification through notifyUpdate() and, when the context is a live
 * Activity, a dialog that opens the download page. Debug builds skip both scheduling and checking.
 */
package xyz.dalnozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

final class NativeUpdates {
    private static final int JOB = 7402, NOTICE = 7402;
    /**
     * elapsedRealtime stamp of the last answered check. checking marks a request in flight, and
     * dialogVersion stops the dialog from reappearing for the same version code within this
     * process.
     */
    private static long lastCheck;
    private static boolean checking;
    private static int dialogVersion;
    /**
     * Strictly greater, so an equal version code is not treated as an update.
     */
    static boolean newer(int installed, int current) { return current > installed; }
    static void schedule(Context context) {
        if (BuildConfig.DEBUG) return;
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The job is scheduled only when none with this id is pending, so repeated calls keep
            // the existing one. The period is 15 * 60_000 ms, which is 15 minutes.
            if (scheduler != null && scheduler.getPendingJob(JOB) == null) scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, AppUpdateJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000).build());
        } catch (RuntimeException e) { if (BuildConfig.DEBUG) Log.w("NativeUpdates", "Background scheduler unavailable: " + e.getClass().getSimpleName()); }
    }
    static void check(Activity activity, NativeApi api, boolean manual) { check(activity, api, manual, () -> {}); }
    static void check(Context context, NativeApi api, boolean manual, Runnable finished) {
        if (BuildConfig.DEBUG) { finished.run(); return; }
        // Returns at once, still running finished, if a check is in flight. It also returns early
        // if an automatic check comes within 21,600,000 ms (6 hours) of the last answered one.
        // Manual checks bypass only the time limit.
        synchronized (NativeUpdates.class) { if (checking || (!manual && lastCheck != 0 && SystemClock.elapsedRealtime() - lastCheck < 21_600_000L)) { finished.run(); return; } checking = true; }
        boolean live = "xyz.dalnozo.app.next.gridpreview".equals("xyz.dalnozo.app.live"); boolean next = "xyz.dalnozo.app.next.gridpreview".equals("xyz.dalnozo.app.next");
        api.call(next ? "app_update_next" : (live ? "app_update_live" : "app_update"), null, (data, error, retry) -> {
            // On error lastCheck is not updated, so the next automatic check is not held back by
            // the 6-hour limit.
            if (error != null) { synchronized (NativeUpdates.class) { checking = false; } finished.run(); return; }
            // The release is used only if its version code is newer, apk_path names a single .apk
            // file directly under /downloads/, and version_name is non-empty. The notification is
            // attempted even when no dialog can be shown. The dialog also needs an Activity that
            // is neither finishing nor destroyed.
            try { synchronized (NativeUpdates.class) { lastCheck = SystemClock.elapsedRealtime(); } JSONObject release = data.optJSONObject("release"); if (release == null) return; int code = release.optInt("version_code", 0); String path = release.optString("apk_path"), name = release.optString("version_name"); if (!newer(BuildConfig.VERSION_CODE, code) || !path.matches("/downloads/[A-Za-z0-9_.-]+\\.apk") || name.isEmpty()) return; String url = "https://downloads.example" + ((live || next) ? "/app-download.php" : "/app-download.php?channel=production"); notifyUpdate(context, code, name, url); if (!(context instanceof Activity) || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed() || dialogVersion == code) return; dialogVersion = code; new AlertDialog.Builder(context).setTitle("নতুন আপডেট পাও\u09dfা গেছে").setMessage("ভার্সন " + name + "\n\n" + release.optString("notes") + "\n\nআপডেট ডাউনলোড করে ইনস্টল করুন।").setNegativeButton("পরে", null).setPositiveButton("আপডেট ডাউনলোড", (d,w) -> { try { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException e) { Toast.makeText(context, "ব্রাউজার পাও\u09dfা যা\u09dfনি।", Toast.LENGTH_LONG).show(); } }).show(); }
            finally { synchronized (NativeUpdates.class) { checking = false; } finished.run(); }
        });
    }
    private static void notifyUpdate(Context context, int code, String name, String url) {
        // Nothing is posted without notification permission, or when this version code or a higher
        // one was already notified. The stored code is written only after notify succeeds, so a
        // SecurityException lets a later check try again.
        if (!NativePush.permission(context)) return; SharedPreferences p = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE); if (p.getInt("notified_version", 0) >= code) return; NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); String channel = "fc_app_updates"; if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel(channel, "অ্যাপের নতুন ভার্সন", NotificationManager.IMPORTANCE_DEFAULT)); PendingIntent intent = PendingIntent.getActivity(context, NOTICE, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        try { manager.notify("fc_app_update", NOTICE, b.setSmallIcon(R.drawable.ic_stat_push).setContentTitle("নতুন অ্যাপ আপডেট: " + name).setContentText("ডাউনলোড করতে চাপুন।").setContentIntent(intent).setAutoCancel(true).build()); p.edit().putInt("notified_version", code).apply(); } catch (SecurityException ignored) {}
    }
}
