/*
 * Schedules two hourly periodic jobs with WorkManager: CheckGpsWorker under "GPS_TAG" and MyWorker
 * under "TEST_TAG". Each job has a unique name.
 */
package ibase.android.sunpharmashine.geofenceWork;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import timber.log.Timber;

import java.util.concurrent.TimeUnit;

public class WorkScheduler {

    public void startGpsCheck() {
        Timber.d("startGpsCheckWork");
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(CheckGpsWorker.class, 1, TimeUnit.HOURS)
                        .build();

        WorkManager
                .getInstance()
                .enqueueUniquePeriodicWork("GPS_TAG", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    public void triggerGeofenceWork() {
        Timber.d("triggerForGeoFenceDoWork: ");
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(MyWorker.class, 1, TimeUnit.HOURS)
                        .build();

        WorkManager
                .getInstance()
                .enqueueUniquePeriodicWork("TEST_TAG", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }
}
