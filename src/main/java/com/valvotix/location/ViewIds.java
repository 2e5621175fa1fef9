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

    public static final int cancel = R.id.cancel;

    public static final int cancelServey = R.id.cancelServey;

    public static final int easeRating = R.id.easeRating;

    public static final int feedbackText = R.id.feedbackText;

    public static final int funtionalityRating = R.id.funtionalityRating;

    public static final int performanceRating = R.id.performanceRating;

    public static final int rateApp = R.id.rateApp;

    public static final int rootLayout = R.id.rootLayout;

    public static final int servey = R.id.servey;

    public static final int submitServey = R.id.submitServey;

    public static final int yes = R.id.yes;
}
