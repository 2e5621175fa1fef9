/*
 * Exposes a public readiness flag, and loading the class reads the external storage path then
 * discards it.
 */
package ibase.android.sunpharmashine.Ble;

import android.os.Environment;

public class ExternalStorageInit {

    public static boolean storageReady = false;

    static {
        Environment.getExternalStorageDirectory().getAbsolutePath().toString();
    }

}
