package ibase.android.sunpharmashine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void phoneAppLoadsStartPageAndHoldsPlugins() {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0.6099.43";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        BaseE12 activity = Robolectric.buildActivity(BaseE12.class).setup().get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        assertEquals("https://localhost/index.html", appView.getUrl());
        assertNotNull(appView.getPluginManager().getPlugin("StoragePermission"));
    }
}
