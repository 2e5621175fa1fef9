// Stand-in for Fabric (the crash-report service is not served): takes the kits it is given and sends no report.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
