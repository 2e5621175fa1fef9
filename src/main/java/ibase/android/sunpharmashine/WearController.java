/*
 * Application subclass whose startup adds nothing beyond the default behaviour.
 */
package ibase.android.sunpharmashine;

import android.app.Application;

public class WearController extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
