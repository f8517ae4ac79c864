// Stand-in for Firebase JobDispatcher (not served by any registry): a Service that runs its job each time
// it is started.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public abstract class JobService extends Service {

    private final List<JobParameters> running = new ArrayList<>();

    /** Returns true when the job goes on in the background; it then ends with jobFinished. */
    public abstract boolean onStartJob(JobParameters job);

    /** Called for a job still running when the service is destroyed; true asks for a retry. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters job = new JobParameters(startId);
        if (onStartJob(job)) {
            synchronized (running) {
                running.add(job);
            }
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        synchronized (running) {
            if (!running.remove(job)) {
                return;
            }
        }
        stopSelf(job.startId);
    }

    @Override
    public void onDestroy() {
        List<JobParameters> stopped;
        synchronized (running) {
            stopped = new ArrayList<>(running);
            running.clear();
        }
        for (JobParameters job : stopped) {
            onStopJob(job);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
