// Stand-in for Firebase JobDispatcher (not served by any registry): the parameters of one run of a job.
package com.firebase.jobdispatcher;

public final class JobParameters {

    final int startId;

    JobParameters(int startId) {
        this.startId = startId;
    }
}
