/*
 * Reports whether the GPS location provider is enabled and formats a millisecond count as a
 * clock-style string; the two methods share no state and can be called in any order.
 */
package ibase.android.sunpharmashine;

import android.content.Context;
import android.location.LocationManager;

public class GpsStatusChecker {
    /**
     * Queries the system location service on every call, so the result follows the current
     * setting.
     */
    public boolean isGpsEnabled(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Formats 3,725,000 ms as "1:02:05" and 65,000 ms as "01:05". Hours appear only when above
     * zero.
     */
    public String formatDuration(long millis) {
        // Hours are not capped at 24, so 90,000,000 ms gives 25 hours.
        int hours = (int) (millis / 3600000L);
        long remainder = millis % 3600000L;
        // The remainder is under 3,600,000, so the int cast cannot overflow.
        int minutes = (int) remainder / 60000;
        // Partial seconds are dropped, so 65,999 ms still shows 5 seconds.
        int seconds = (int) (remainder % 60000L / 1000L);
        StringBuilder builder = new StringBuilder();
        String hoursPart = "";
        if (hours > 0) {
            hoursPart = hours + ":";
        }
        builder.append(hoursPart);
        String minutesPart;
        if (minutes < 10) {
            minutesPart = "0" + minutes;
        } else {
            minutesPart = minutes + "";
        }
        builder.append(minutesPart);
        builder.append(":");
        String secondsPart = seconds + "";
        if (seconds < 10) {
            secondsPart = "0" + seconds;
        }
        builder.append(secondsPart);
        return builder.toString();
    }
}
