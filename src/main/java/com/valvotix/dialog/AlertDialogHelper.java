/*
 * Builds AppCompat alert dialogs in a light dialog theme through one eagerly created shared
 * instance. showMessageDialog posts to the activity's UI thread and shows an OK-only dialog with a
 * success or error icon. showConfirmDialog and showChoiceDialog build on the calling thread,
 * return the shown dialog, and report presses to a DialogChoiceListener, with true for the
 * positive button and false for the negative one.
 */
package com.valvotix.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.valvotix.location.DrawableIds;
import com.valvotix.location.MipmapIds;
import com.valvotix.location.StyleIds;

public class AlertDialogHelper {

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static AlertDialogHelper instance = new AlertDialogHelper();

    private AlertDialogHelper() {

    }

    public static AlertDialogHelper getInstance() {

        return instance;
    }

    public void showMessageDialog(final Activity activity, final String title, final String message, final boolean isSuccess, final boolean isCancelabe) {

        // Posting through runOnUiThread lets callers use this from a background thread, such as a
        // network callback; the dialog appears once the UI thread runs the task.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.Theme_AppCompat_Light_Dialog);
                builder.setTitle(title);

                builder.setCancelable(false);
                builder.setMessage(message);

                // isSuccess picks a mipmap icon, while the other two methods use one fixed
                // drawable icon.
                if (isSuccess) {

                    builder.setIcon(MipmapIds.success);
                } else {

                    builder.setIcon(MipmapIds.error);
                }

                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();
                    }
                });

                builder.show();


            }
        });


    }


    /**
     * Unlike showMessageDialog, this builds and shows on the calling thread, so it must be called
     * on the UI thread; the returned dialog lets the caller dismiss it later.
     */
    public AlertDialog showConfirmDialog(final DialogChoiceListener listener, Activity activity, String title, String message,
                                       boolean isCancelabe, String positiveMessage, String negativeMessage) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.Theme_AppCompat_Light_Dialog);
        builder.setTitle(title);

        // When cancelable, back or an outside touch closes the dialog without any listener call,
        // because no cancel listener is registered.
        builder.setCancelable(isCancelabe);
        builder.setMessage(message);
        builder.setIcon(DrawableIds.icon);


        builder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onChoice(true, dialog);
            }
        });

        builder.setNegativeButton(negativeMessage, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                listener.onChoice(false, dialog);

            }
        });

        return builder.show();

    }


    /**
     * Single-button variant: the listener is only ever called with true.
     */
    public AlertDialog showChoiceDialog(final DialogChoiceListener listener, Activity activity,
                                      String title, String message, boolean isCancelabe, String positiveMessage) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, StyleIds.Theme_AppCompat_Light_Dialog);
        builder.setTitle(title);

        builder.setCancelable(isCancelabe);
        builder.setMessage(message);
        builder.setIcon(DrawableIds.icon);


        builder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                listener.onChoice(true, dialog);
            }
        });


        return builder.show();

    }

    public void trackEvent(String category, String action) {
    }
}
