/*
 * Launches the app as a launcher would, first through the launcher entry resolved for this package
 * and then MainActivity directly, and builds each through its lifecycle under Robolectric. For
 * each it writes into target/start a text file, listing the component name, every visible text of
 * the window and of dialogs shown during that launch, and a PNG drawn from the window's decor
 * view.
 */
package ibase.android.sunpharmashine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The start command (README): launches the phone app and the watch launcher as a device's
 * launcher does, with Robolectric as the host, and writes what each screen shows to target/start/:
 * its visible texts and a PNG of its window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // The device's part: a current Chrome is installed, as BaseE12 requires.
        PackageInfo chrome = new PackageInfo();
        // Chrome is installed before either launch so BaseE12 finds it on the device.
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "120.0.6099.43";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        File out = new File("target/start");
        out.mkdirs();
        // Limiting the intent to this package makes resolveActivity pick the app's own launcher
        // entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        show(launcher, new File(out, "phone"));
        show(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class), new File(out, "watch"));
    }

    private static void show(Intent intent, File name) throws IOException {
        // resolveActivity returns null when nothing matches, which would end the run here with a
        // NullPointerException.
        String component = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // ShadowDialog's list keeps every dialog shown during the run, so counting first lets the
        // second launch skip the first launch's dialogs.
        int earlierDialogs = ShadowDialog.getShownDialogs().size();
        Activity activity = Robolectric.buildActivity(classFor(component), intent).setup().get();
        View window = activity.getWindow().getDecorView();
        try (PrintWriter texts = new PrintWriter(name + ".txt")) {
            texts.println(component);
            collect(window, texts);
            for (Dialog dialog : ShadowDialog.getShownDialogs().subList(earlierDialogs, ShadowDialog.getShownDialogs().size())) {
                if (dialog.isShowing()) {
                    collect(dialog.getWindow().getDecorView(), texts);
                }
            }
        }
        // createBitmap rejects zero sizes, so a window that was never laid out, 0 by 0, is drawn
        // into a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(name + ".png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Started " + component + ": " + name + ".txt, " + name + ".png");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classFor(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collect(View view, PrintWriter texts) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group's whole
        // subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels are written; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
