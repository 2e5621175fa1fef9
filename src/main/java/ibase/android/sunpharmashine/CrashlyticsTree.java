/*
 * A Timber tree that sets up the Fabric Crashlytics kit when built and sends info-level and higher
 * messages to Crashlytics. Error entries that carry a throwable are also reported as non-fatal
 * exceptions.
 */
package ibase.android.sunpharmashine;

import android.content.Context;
import android.util.Log;

import timber.log.Timber;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class CrashlyticsTree extends Timber.Tree {
    CrashlyticsTree(Context context) {
        CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder().disabled(false);
        Fabric.with(context, new Kit[]{new Crashlytics.Builder().core(coreBuilder.build()).build()});
    }

    @Override protected void log(int priority, String tag, String message, Throwable throwable) {
        // Verbose and debug entries, such as the Timber.d calls here, are not sent.
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return;
        }

        Crashlytics.log(priority, tag, message);
        if (throwable != null) {
            if (priority == Log.ERROR) {
                Crashlytics.logException(throwable);
            }
        }
    }
}
