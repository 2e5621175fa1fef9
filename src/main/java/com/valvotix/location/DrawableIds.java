/*
 * Re-exports four drawable ids of the app's generated R class as constants here, each equal to the
 * R field of the same name.
 */
package com.valvotix.location;

import ibase.android.sunpharmashine.R;

/**
 * Resource id constants for drawables.
 */
public final class DrawableIds {

    public static final int icon = R.drawable.icon;

    public static final int ic_gray = R.drawable.ic_gray;

    public static final int ic_insert_drive_file_black_24dp = R.drawable.ic_insert_drive_file_black_24dp;

    public static final int sample = R.drawable.sample;
}
