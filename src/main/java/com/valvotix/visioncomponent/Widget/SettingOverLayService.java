/*
 * Runs a floating numeric keypad drawn over other apps for typing an expense amount. onCreate puts
 * the service in the foreground on O and later and checks the overlay permission; without it the
 * service opens the system setting screen and stops. With the permission it adds the keypad window
 * and wires every key to onClick. onStartCommand fills the title and icon from the starting
 * intent's extras. Key presses edit amountBuffer, and the display mirrors it after every edit;
 * Done shows the amount in a toast and stops the service, and onDestroy then removes the window.
 */
package com.valvotix.visioncomponent.Widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.valvotix.location.DrawableIds;
import com.valvotix.location.LayoutIds;
import com.valvotix.location.ViewIds;

public class SettingOverLayService extends Service implements View.OnClickListener {

    private WindowManager windowManager;
    /**
     * Stays null when onCreate stops early for lack of overlay permission; onStartCommand and
     * onDestroy test it to tell whether the window was added.
     */
    private View overlayView;
    private ImageView symbolImage, clearIcon;
    private TextView doneView, title, display;
    private Button oneButton, twoButton, threeButton, fourButton, fiveButton, sixButton, sevenButton, eightButton, nineButton, zeroButton, dotButton, backSpaceButton;
    /**
     * Characters typed so far; every edit path writes its contents back to the display, and
     * appendDigit caps it at 7 characters.
     */
    private StringBuilder amountBuffer;

    /**
     * The service is only started, never bound, so binding returns no binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One listener serves every key; it dispatches on the view id, and an id matching no branch
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.edtEnterExpense || id == ViewIds.ivEnterExpenseSymbol || id == ViewIds.tvEnterExpenseLabel) {
            // The amount display, symbol and label take no action on click.
        } else if (id == ViewIds.tvEnterExpenseDone) {
            String value = display.getText().toString();
            // An empty display shows no toast, but the service stops in either case.
            if (!(TextUtils.isEmpty(display.getText().toString()))) {
                Toast.makeText(this, "Entered amount: " + value, Toast.LENGTH_SHORT).show();
            }
            // Stopping leads to onDestroy, which takes the keypad window off the screen.
            stopSelf();
        } else if (id == ViewIds.btnEnterExpenseOne) {
            // Each digit key appends its own label text, so the button text decides what gets
            // typed.
            appendDigit(((Button) v).getText().toString());
        } else if (id == ViewIds.btnEnterExpenseTwo) {
            appendDigit(((Button) v).getText().toString());
        } else if (id == ViewIds.btnEnterExpenseThree) {
            appendDigit(((Button) v).getText().toString());
        } else if (id == ViewIds.btnEnterExpenseFour) {
            appendDigit(((Button) v).getText().toString());
        } else if (id == ViewIds.btnEnterExpenseFive) {
            appendDigit(((Button) v).getText().toString());
        } else if (id == ViewIds.btnEnterExpenseSix) {
            appendDigit(((Button) v).getText().toString());
        } else if (id == ViewIds.btnEnterExpenseSeven) {
            appendDigit(((Button) v).getText().toString());
        } else if (id == ViewIds.btnEnterExpenseEight) {
            appendDigit(((Button) v).getText().toString());
        } else if (id == ViewIds.btnEnterExpenseNine) {
            appendDigit(((Button) v).getText().toString());
        } else if (id == ViewIds.btnEnterExpenseZero) {
            appendDigit(((Button) v).getText().toString());
        } else if (id == ViewIds.btnEnterExpenseDot) {
            String data = ((Button) v).getText().toString();
            // A dot is taken only after at least one character and only once. With "12" a dot
            // gives "12.", a second dot is ignored, and on an empty buffer the dot is ignored too.
            if (!(amountBuffer.length() == 0 || amountBuffer.toString().contains(".")))
                appendDigit(data);
        } else if (id == ViewIds.btnEnterExpenseBackSpace) {
            deleteLastDigit();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On O and later the notification puts the service in the foreground at once, before the
        // permission check below may stop it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showForegroundNotification();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without this permission the system refuses to add an overlay window, so the user is
            // sent to the setting screen instead.
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "Please enable setting overlay permissions to continue.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                // A service has no task of its own to start the screen in.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                stopSelf();
                // Returning here skips the rest of onCreate, including the creation of
                // amountBuffer, and leaves overlayView null.
                return;
            }
        }
        // Inflated with no parent because the window manager, not a view group, hosts this view.
        overlayView = LayoutInflater.from(this).inflate(LayoutIds.enter_expense, null);
        WindowManager.LayoutParams params;
        // TYPE_APPLICATION_OVERLAY is the overlay window type on O and later; older versions use
        // TYPE_PHONE. On O and later the window is also not focusable, so it takes no key input,
        // and touches outside it pass to the apps behind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        else
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // With top gravity, y = 200 moves the window 200 pixels down from the top edge, and x = 0
        // keeps it horizontally centred.
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.x = 0;
        params.y = 200;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The window stays on screen until onDestroy removes it.
        windowManager.addView(overlayView, params);
        symbolImage = overlayView.findViewById(ViewIds.ivEnterExpenseSymbol);
        doneView = overlayView.findViewById(ViewIds.tvEnterExpenseDone);
        title = overlayView.findViewById(ViewIds.tvEnterExpenseLabel);
        display = overlayView.findViewById(ViewIds.edtEnterExpense);
        oneButton = overlayView.findViewById(ViewIds.btnEnterExpenseOne);
        twoButton = overlayView.findViewById(ViewIds.btnEnterExpenseTwo);
        threeButton = overlayView.findViewById(ViewIds.btnEnterExpenseThree);
        fourButton = overlayView.findViewById(ViewIds.btnEnterExpenseFour);
        fiveButton = overlayView.findViewById(ViewIds.btnEnterExpenseFive);
        sixButton = overlayView.findViewById(ViewIds.btnEnterExpenseSix);
        sevenButton = overlayView.findViewById(ViewIds.btnEnterExpenseSeven);
        eightButton = overlayView.findViewById(ViewIds.btnEnterExpenseEight);
        nineButton = overlayView.findViewById(ViewIds.btnEnterExpenseNine);
        zeroButton = overlayView.findViewById(ViewIds.btnEnterExpenseZero);
        dotButton = overlayView.findViewById(ViewIds.btnEnterExpenseDot);
        backSpaceButton = overlayView.findViewById(ViewIds.btnEnterExpenseBackSpace);
        // Only Done and the keys get click listeners; the label, symbol and display get none.
        doneView.setOnClickListener(this);
        oneButton.setOnClickListener(this);
        twoButton.setOnClickListener(this);
        threeButton.setOnClickListener(this);
        fourButton.setOnClickListener(this);
        fiveButton.setOnClickListener(this);
        sixButton.setOnClickListener(this);
        sevenButton.setOnClickListener(this);
        eightButton.setOnClickListener(this);
        nineButton.setOnClickListener(this);
        zeroButton.setOnClickListener(this);
        dotButton.setOnClickListener(this);
        backSpaceButton.setOnClickListener(this);
        clearIcon = overlayView.findViewById(ViewIds.clearIcon);
        clearIcon.setOnClickListener(this);
        // A long press on backspace empties the whole amount. Returning false leaves the press
        // unconsumed, so a click that may follow reaches the backspace branch, which does nothing
        // on an empty buffer.
        backSpaceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                amountBuffer.setLength(0);
                display.setText(amountBuffer.toString());
                return false;
            }
        });
        // A long press on the clear icon empties the amount in the same way.
        clearIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                amountBuffer.setLength(0);
                display.setText(amountBuffer.toString());
                return false;
            }
        });
        // Assigned before any click can arrive, because clicks are delivered only after onCreate
        // returns.
        amountBuffer = new StringBuilder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When onCreate stopped for lack of permission, no window was added, so there is nothing
        // to remove.
        if (overlayView != null)
            windowManager.removeView(overlayView);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the overlay (no permission) there is nothing to fill, and a sticky restart
        // delivers no intent to fill it from.
        if (overlayView == null || intent == null) return START_STICKY;
        // Title text comes from the WidgetItem extra; a missing extra gives null, which the
        // TextView shows as empty.
        String alphabet = intent.getStringExtra("WidgetItem");
        // Both branches set the title and the icon the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
            title.setText(alphabet);
            // WidgetImage carries a drawable resource id; ic_gray is used when the extra is
            // missing.
            symbolImage.setImageDrawable(getDrawable(intent.getIntExtra("WidgetImage", DrawableIds.ic_gray)));
        } else {
            title.setText(alphabet);
            symbolImage.setImageDrawable(getDrawable(intent.getIntExtra("WidgetImage", DrawableIds.ic_gray)));
        }
        // Each start command posts the foreground notification again under id 1, which replaces
        // the earlier one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            showForegroundNotification();
        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // may pass a null intent, which the check above handles.
        return START_STICKY;
    }

    /**
     * Removes one character, so "12.5" becomes "12."; on an empty buffer it returns and leaves the
     * display as it is.
     */
    private void deleteLastDigit() {
        if (amountBuffer.length() == 0) return;
        amountBuffer.deleteCharAt(amountBuffer.length() - 1);
        display.setText(amountBuffer.toString());
    }

    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /*
             * Notifications are required to run foreground services on O+.
             */
            String channelId = "my_channel_01";
            // Creating a channel whose id already exists makes no change, so repeated calls add no
            // extra channels; low importance posts it without sound.
            NotificationChannel channel = new NotificationChannel(channelId, "Expense Widget", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channelId);
            notification.setContentTitle("");
            notification.setContentText("");
            // Id 1 names this notification; startForeground does not accept an id of 0.
            startForeground(1, notification.build());
        }
    }

    private void appendDigit(String digit) {
        // Appends only while the buffer holds fewer than 7 characters, dot included: "123456"
        // takes one more key to become "1234567", and after that every key is dropped.
        if (amountBuffer.length() < 7) {
            amountBuffer.append(digit);
            display.setText(amountBuffer.toString());
        }
    }

}
