/*
 * A job that, on each run, brings the foreground service in line with the saved WORKING flag and
 * then schedules its own next run. Scheduling again under the same job id replaces any pending
 * job, so only one chain of wakes exists.
 */
package com.lorbetix.mobilecarriers;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.N)
public class WakeJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Context context = asContext();
        ServiceOfWorking.syncServiceState(context);
        scheduleWakeJob();
        // The job is marked finished right away with no retry.
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private void scheduleWakeJob() {
        JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            JobInfo.Builder builder = new JobInfo.Builder(995, new ComponentName(this, WakeJobService.class));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // 5 * 60 * 1000 = 300000 ms, so the next run comes no sooner than five minutes later,
            // only while some network is available, and the job persists across reboots.
            builder.setMinimumLatency(5 * 60 * 1000L);
            builder.setPersisted(true);
            JobInfo jobInfo = builder.build();

            jobScheduler.schedule(jobInfo);
        }
    }

    public Context asContext() {
        return this;
    }
}
