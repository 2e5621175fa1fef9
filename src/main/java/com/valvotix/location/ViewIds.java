package com.valvotix.location;

import ibase.android.sunpharmashine.R;

/**
 * Resource id constants for views.
 */
public final class ViewIds {

    public static final int cameraButton = R.id.cameraButton;

    public static final int mediaButton = R.id.mediaButton;

    public static final int scanButton = R.id.scanButton;

    public static final int scannedImage = R.id.scannedImage;
}
