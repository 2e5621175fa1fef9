package ibase.android.sunpharmashine;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.e.l;

import g.a.a.a.i_2;

/**
 * Logging tree that forwards only info-level and above to Crashlytics; the constructor initialises
 * the crash reporter before any log call arrives.
 */
public class CrashlyticsTree extends i.a.a_2.b_2 {
    CrashlyticsTree(Context context) {
        l.d_2 coreBuilder = new l.d_2().a(false);
        g.a.a.a.c_2.a(context, new i_2[]{new com.crashlytics.android.a_2.a_3().a(coreBuilder.a()).a()});
    }

    /**
     * Verbose and debug messages are dropped so they never reach the crash log.
     */
    @Override protected void a(int priority, String tag, String message, Throwable throwable) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return;
        }

        com.crashlytics.android.a_2.a(priority, tag, message);
        // A throwable is recorded as a non-fatal exception only at ERROR priority; warnings with a
        // throwable keep just the message.
        if (throwable != null) {
            if (priority == Log.ERROR) {
                com.crashlytics.android.a_2.a(throwable);
            }
        }
    }
}
