/*
 * Robolectric tests that start the two launch screens and check what each shows. The phone
 * activity's Cordova web view loads the local start page and registers the StoragePermission
 * plug-in. The watch launcher shows both menu buttons, and pressing the work-flow button starts
 * WorkFlowActivity with a "sync" extra.
 */
package ibase.android.sunpharmashine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import ibase.android.sunpharmashine.workflow.WorkFlowActivity;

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
        // Registers a package with this name and version in the shadow package manager before the
        // activity is built, so anything the activity reads from the package manager during setup
        // finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        BaseE12 activity = Robolectric.buildActivity(BaseE12.class).setup().get();
        // appView is read by reflection, so this lookup depends on the activity keeping a field of
        // exactly that name.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        assertEquals("https://localhost/index.html", appView.getUrl());
        assertNotNull(appView.getPluginManager().getPlugin("StoragePermission"));
    }

    @Test
    public void watchLauncherShowsItsTwoButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.ble_remote).isShown());
        assertTrue(activity.findViewById(R.id.workflow).isShown());
        activity.findViewById(R.id.workflow).performClick();
        // Robolectric only records the intent and does not start the target activity, so the test
        // checks the recorded component and extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkFlowActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sync", next.getStringExtra("sync"));
    }
}
