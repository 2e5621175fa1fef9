/*
 * Shows a floating window over other apps where the user picks the distance limit, saves it to
 * preferences and closes. onCreate first needs the overlay permission; without it, it opens the
 * system permission screen and stops. Otherwise it adds the view and reads max_distance from a
 * bundled JSON asset to decide whether the kilometer checkbox is usable. It then preloads the seek
 * bar and text field from the saved defaultDistance. The value is stored in kilometers, while the
 * bar and field work in meters unless the checkbox switches them to kilometers. A successful save
 * asks CollectionAppWidgetProvider to update; save and cancel stop the service, and onDestroy
 * removes the window.
 */
package ibase.android.sunpharmashine.AppWidget;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ibase.android.sunpharmashine.R;

import com.valvotix.prefs.AppPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class SettingOverLayService extends Service {

    /**
     * Stays null when the permission check stops the service early, and onDestroy relies on that
     * to skip removeView.
     */
    private View overlayView;
    private WindowManager windowManager;

    private int progress;

    AppPreferences prefs;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no binder; the widget starts this service through a pending intent.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android M, drawing over other apps needs a runtime grant. Without it, the settings
        // screen for this package opens in a new task, since a service has no task of its own. The
        // service then stops before inflating anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)){
                Toast.makeText(this, "Please enable setting overlay permissions to continue.", Toast.LENGTH_LONG).show();
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                stopSelf();
                return;
            }
        }

        //Inflate the floating view layout we created
        overlayView = LayoutInflater.from(this).inflate(R.layout.activity_set_location_distance, null);
        prefs = new AppPreferences(this);
        double setDefaultDistance = prefs.getDouble("defaultDistance");
        int layoutType;
        int windowFlags;
        //Add the view to the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O, TYPE_APPLICATION_OVERLAY is the overlay type apps may use. NOT_TOUCH_MODAL
            // passes touches outside the window to the apps behind it, and WATCH_OUTSIDE_TOUCH
            // reports them as outside events.
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            windowFlags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                windowFlags,
                PixelFormat.TRANSLUCENT);

        // With TOP gravity, y is an offset from the top edge, so the window sits centered 200
        // pixels down.
        params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = 200;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayView, params);

        //The root element of the collapsed view layout
        Button btnSetDistance = (Button) overlayView.findViewById(R.id.submitWithDistance);
        Button btncancel = (Button) overlayView.findViewById(R.id.cancelWidgit);
        EditText etMeterDisplay = (EditText) overlayView.findViewById(R.id.inputMeter);
        final TextView selectedDistance = (TextView) overlayView.findViewById(R.id.distanceSelected);
        final SeekBar mSeekBarTransparency = (SeekBar) overlayView.findViewById(R.id.distanceProgressBar);
        // In meter mode the bar spans 0 to 100000 m, that is up to 100 km. The kilometer checkbox
        // switches it to 0..100.
        mSeekBarTransparency.setMax(100000);
        mSeekBarTransparency.setProgress(0);
        final CheckBox selectBetweenMeterKM = (CheckBox)overlayView.findViewById(R.id.selectInMeters);


        // An unreadable asset gives an empty buffer, which skips the JSON block below.
        StringBuffer privateInfo = readPrivateInfo();

        if(privateInfo != null && privateInfo.length() != 0){
            try {

                JSONObject resObj = new JSONObject(privateInfo.toString());
                // DETAILS may be a JSON array or a string holding one, and its first element must
                // carry max_distance. A missing key or a different shape throws JSONException,
                // which is only logged and leaves the checkbox enabled.
                JSONArray aList = new JSONArray(resObj.getString("DETAILS"));

                JSONObject object = new JSONObject(aList.getString(0));
                if(object.getString("max_distance") != null){
                    int maxDistance = object.getInt("max_distance");

                    // A limit below 999 disables the checkbox so the user cannot switch units. For
                    // example, 500 disables it and 5000 leaves it usable.
                    if(maxDistance < 999){
                        selectBetweenMeterKM.setEnabled(false);
                    }

                }
            }catch (JSONException e){
                Timber.d(e);

            }
        }

        // Zero means unset, so the default of 1 km (1000 meters) is saved; the fields keep their
        // initial values this time.
        if (setDefaultDistance == 0){
            prefs.putDouble("defaultDistance",1.0);
        } else {
            // Saved kilometers become meters for the field and bar: 2.5 gives 2500. The bar clamps
            // anything above its max of 100000, while the field still shows the full number.
            int defaultMeters = (int)(setDefaultDistance * 1000);

            etMeterDisplay.setText(String.valueOf(defaultMeters));

            mSeekBarTransparency.setProgress(defaultMeters);

        }

        // Dragging writes the raw position into the field, so in kilometer mode the field shows
        // whole kilometers from 0 to 100.
        mSeekBarTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                etMeterDisplay.setText(String.valueOf(i));
                progress = i;

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        btnSetDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // With the box checked the field holds kilometers and is stored directly;
                // otherwise meters are divided by 1000, so 2500 is stored as 2.5. An empty or
                // non-numeric field sets nothing and the overlay stays open.
                try {
                    // The checkbox state, not the seek bar's current max, decides which unit the
                    // field is read in.
                    if(selectBetweenMeterKM.isChecked()) {
                        prefs.putDouble("defaultDistance",(Double.parseDouble(etMeterDisplay.getText().toString())));
                    }
                    else{
                        prefs.putDouble("defaultDistance",(Double.parseDouble(etMeterDisplay.getText().toString())/1000));
                    }
                } catch (NumberFormatException e) {
                    return;
                }

                // Reached only after a value was saved; the widget then receives an update
                // broadcast.
                CollectionAppWidgetProvider.requestUpdate(getApplicationContext());



                stopSelf();
            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stopSelf();
            }
        });
        selectBetweenMeterKM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {

                // Both branches convert the field's value into the new unit and rescale the bar so
                // that the bar and field agree.
                int getInputBoxValue =0;

                if(isChecked) {
                    selectedDistance.setText(" KM");

                    if(etMeterDisplay.getText().toString().length() != 0) {
                        // In meter mode the field holds whole meters, so it is read as an int.
                        getInputBoxValue = Integer.parseInt(etMeterDisplay.getText().toString());//in meters
                    }

                    mSeekBarTransparency.setMax(100);

                    // Integer division drops the fraction on the bar: 2500 m sets progress 2 while
                    // the field shows 2.5.
                    mSeekBarTransparency.setProgress(getInputBoxValue/1000);
                    etMeterDisplay.setText(String.valueOf(getInputBoxValue/1000.0));
                    // The phone keypad lets the user type the decimal point that kilometer values
                    // need.
                    etMeterDisplay.setInputType(InputType.TYPE_CLASS_PHONE);


                }else{

                    // An empty field, or one that is no number (the phone keypad of kilometers
                    // mode also types symbols), counts as 0.
                    double dbVal = 0;
                    try {
                        dbVal = Double.parseDouble(etMeterDisplay.getText().toString());
                    } catch (NumberFormatException e) {
                        Timber.d(e);
                    }
                    selectedDistance.setText(" Meters");
                    // The max is raised before progress is set, because a progress above the old
                    // max of 100 would be clamped to 100.
                    mSeekBarTransparency.setMax(100000);
                    if(etMeterDisplay.getText().toString().length() != 0) {
                        // 2.5 km becomes 2500 m; an empty field leaves the progress at 0.
                        getInputBoxValue = (int) (dbVal * 1000);//km to meters
                    }
                    mSeekBarTransparency.setProgress(getInputBoxValue);
                    etMeterDisplay.setText(String.valueOf((int) (dbVal * 1000)));
                    // The number input type takes digits only, matching the int parse used when
                    // switching back to kilometers.
                    etMeterDisplay.setInputType(InputType.TYPE_CLASS_NUMBER);

                }

            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view exists only if onCreate got past the permission check.
        if (overlayView != null)
            windowManager.removeView(overlayView);
    }

    /**
     * Reads the bundled privateInfo.json asset line by line and joins the lines without
     * separators, which JSON parsing tolerates. A missing asset or read error is swallowed, and
     * whatever was read so far is returned. The result may be empty but is never null.
     */
    private StringBuffer readPrivateInfo() {
        StringBuffer sb = new StringBuffer();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("privateInfo.json")));
            String mLine;

            while ((mLine = reader.readLine()) != null) {
                sb.append(mLine);
            }
        } catch (IOException ex) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return sb;
    }
}
