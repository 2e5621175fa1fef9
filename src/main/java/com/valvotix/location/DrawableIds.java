package com.valvotix.location;

import ibase.android.sunpharmashine.R;

/**
 * Resource id constants for drawables.
 */
public final class DrawableIds {

    public static final int icon = R.drawable.icon;
}
