// Stand-in for the crash-report service (not served, and it reports to a remote host): what it
// would send goes to the device log under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    static final String TAG = "Crashlytics";
    private static CrashlyticsCore core = new CrashlyticsCore.Builder().build();

    public Crashlytics() {
    }

    Crashlytics(CrashlyticsCore core) {
        Crashlytics.core = core;
    }

    public static void log(int priority, String tag, String message) {
        if (!core.isDisabled()) {
            Log.println(priority, TAG, tag + ": " + message);
        }
    }

    public static void logException(Throwable throwable) {
        if (!core.isDisabled()) {
            Log.e(TAG, "non-fatal", throwable);
        }
    }

    public static class Builder {
        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
