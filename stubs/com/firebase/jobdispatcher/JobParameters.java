// Stand-in for Firebase JobDispatcher's JobParameters (com.firebase.jobdispatcher), which no
// registry serves: what a JobService is told of the job it runs.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
