/*
 * Tracks the device position by registering one listener with both the network and GPS providers
 * and keeping the best fix seen in lastLocation. onCreate stores the context that the listener's
 * toasts use, onStart fetches the LocationManager and requests updates, and onDestroy removes them
 * from that same manager. GpsListener is an inner class, so every fix it accepts replaces the
 * service's shared lastLocation, and every callback shows a short toast.
 */
package com.renvovia.plugins.gpstracking;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

public class GpsService extends Service {

    public LocationManager locationManager;
    public GpsListener locationListener;
    public Location lastLocation = null;
    Context context;


    /**
     * Accepts a fix when there is no previous one or it is more than 5 s newer, and rejects it
     * when it is more than 5 s older; otherwise accuracy decides, where a smaller accuracy value
     * is better.
     */
    protected boolean isBetterLocation(Location currentLocation, Location lastLocation) {
        if (lastLocation == null) {
            return true;
        }
        long timeDelta = currentLocation.getTime() - lastLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 5000; // 5 seconds
        boolean isSignificantlyOlder = timeDelta < -5000;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        }else if(isSignificantlyOlder){
            return false;
        }
        // The float difference is truncated toward zero, so 20.7 m against 20.2 m gives 0 and
        // counts as neither more nor less accurate.
        int accuracyDelta = (int) (currentLocation.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = providersEqual(currentLocation.getProvider(), lastLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    public void onCreate() {
        super.onCreate();
        context = this;
    }


    public void onDestroy() {
        super.onDestroy();
        locationManager.removeUpdates(locationListener);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onStart(Intent intent, int i) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // One listener for the service's life: a later start renews its requests instead of adding
        // another listener that onDestroy would not remove.
        if (locationListener == null) locationListener = new GpsListener();
        // Minimum time 0 ms and minimum distance 1 m, so no time throttling is asked for, only a
        // one-metre movement threshold.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                0, 1, locationListener);

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                0, 1, locationListener);

    }

    /**
     * Null-safe comparison in which two null providers count as equal.
     */
    private boolean providersEqual(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public class GpsListener implements LocationListener {


        public void onLocationChanged(Location location) {
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location;
            }
            Toast.makeText(context, "Location Changed", Toast.LENGTH_SHORT).show();
        }

        public void onProviderDisabled(String provider) {
            Toast.makeText(context,"onProviderDisabled",Toast.LENGTH_SHORT).show();
        }

        public void onProviderEnabled(String provider) {
            Toast.makeText(context,"onProviderEnabled",Toast.LENGTH_SHORT).show();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Toast.makeText(context,"onProviderEnabled",Toast.LENGTH_SHORT).show();
        }
    }
}
