/*
 * Holds one static int, -1, used as the unset marker.
 */
package ibase.android.sunpharmashine.geofenceWork;

public class GeofenceDefaults {
    public static int UNSET = -1;
}
