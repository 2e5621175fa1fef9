/*
 * Re-exports two style ids of the app's generated R class, each equal to the R.style field of the
 * same name.
 */
package com.valvotix.location;

import ibase.android.sunpharmashine.R;

/**
 * Resource id constants for styles.
 */
public final class StyleIds {

    public static final int MyDialog = R.style.MyDialog;

    public static final int Theme_AppCompat_Light_Dialog = R.style.Theme_AppCompat_Light_Dialog;
}
