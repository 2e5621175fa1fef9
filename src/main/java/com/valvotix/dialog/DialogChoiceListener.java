/*
 * Reports the pressed button (true for positive) and its dialog.
 */
package com.valvotix.dialog;

import android.content.DialogInterface;

public interface DialogChoiceListener {

    void onChoice(boolean isPositive, DialogInterface dialogInterface);
}
