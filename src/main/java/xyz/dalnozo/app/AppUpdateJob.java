/*
 * Background job that runs an update check and ends when the check's callback fires.
 */
package xyz.dalnozo.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class AppUpdateJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        NativeUpdates.check(this, NativeApi.shared(this), true,
                () -> jobFinished(params, false));
        // Returning true keeps the job alive until that callback calls jobFinished without a
        // reschedule.
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) { return false; }
}
