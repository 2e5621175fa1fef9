/*
 * Runs once at process start: plants a CrashlyticsTree so Timber output goes to it, then loads the
 * network security policy from R.xml.network_security_config.
 */
package ibase.android.sunpharmashine;

import android.app.Application;

import timber.log.Timber;

import network.security.policy.loader.NetworkPolicyLoader;

public class ApplicationController extends Application {




    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new CrashlyticsTree(this));
        NetworkPolicyLoader.init(this,R.xml.network_security_config);

    }

}
