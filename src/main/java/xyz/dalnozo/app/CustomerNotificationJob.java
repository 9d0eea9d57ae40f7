/*
 * Confirms the session with a bootstrap call before polling for notifications.
 */
package xyz.dalnozo.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Polls the API for customer notifications in the background. */
public final class CustomerNotificationJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        // Returning false tells the scheduler that no work is pending, either because no owner is
        // stored or because notification permission is missing.
        if (PushState.read(this).optLong("owner") <= 0
                || !NativePush.permission(this)) return false;
        NativeApi api = NativeApi.shared(this);
        api.call("bootstrap", null, (response, error, status) -> {
            if (error != null) {
                // A 401 or 403 clears the local session, and any other error just ends the run.
                if (status == 401 || status == 403) {
                    NativePush.localLogout(this);
                }
                jobFinished(params, false);
                return;
            }
            NativePush.poll(this, api, () -> jobFinished(params, false));
        });
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) { return false; }
}
