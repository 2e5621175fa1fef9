package ibase.android.sunpharmashine.geofenceWork;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import i.a.a_2;

import java.util.concurrent.TimeUnit;

public class WorkScheduler {

    /**
     * Unique work with KEEP, so calling this again while the work is queued leaves the existing
     * schedule as it is.
     */
    public void startGpsCheck() {
        a_2.a("startGpsCheckWork");
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(CheckGpsWorker.class, 1, TimeUnit.HOURS)
                        .build();

        WorkManager
                .getInstance()
                .enqueueUniquePeriodicWork("GPS_TAG", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    public void triggerGeofenceWork() {
        a_2.a("triggerForGeoFenceDoWork: ");
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(MyWorker.class, 1, TimeUnit.HOURS)
                        .build();

        WorkManager
                .getInstance()
                .enqueueUniquePeriodicWork("TEST_TAG", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }
}
