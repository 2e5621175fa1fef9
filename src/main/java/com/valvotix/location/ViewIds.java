/*
 * Re-exports fifty-six view ids of the app's generated R class as constants of this package, each
 * equal to the R.id field of the same name. Every name must match an id declared in some layout
 * exactly as spelled, or R has no such field and this class stops compiling. The constants carry
 * no layout of their own.
 */
package com.valvotix.location;

import ibase.android.sunpharmashine.R;

/**
 * Resource id constants for views.
 */
public final class ViewIds {

    /**
     * An id name declared in several layouts has one value in R. A constant here therefore finds
     * whichever view with that id the searched hierarchy holds, not a view of one particular
     * layout.
     */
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

    public static final int btnCamera = R.id.btnCamera;

    /**
     * Twelve btnEnterExpense ids follow, one for each digit plus Dot and BackSpace. They share
     * their prefix with edtEnterExpense, ivEnterExpenseSymbol, tvEnterExpenseDone and
     * tvEnterExpenseLabel.
     */
    public static final int btnEnterExpenseBackSpace = R.id.btnEnterExpenseBackSpace;

    public static final int btnEnterExpenseDot = R.id.btnEnterExpenseDot;

    public static final int btnEnterExpenseEight = R.id.btnEnterExpenseEight;

    public static final int btnEnterExpenseFive = R.id.btnEnterExpenseFive;

    public static final int btnEnterExpenseFour = R.id.btnEnterExpenseFour;

    public static final int btnEnterExpenseNine = R.id.btnEnterExpenseNine;

    public static final int btnEnterExpenseOne = R.id.btnEnterExpenseOne;

    public static final int btnEnterExpenseSeven = R.id.btnEnterExpenseSeven;

    public static final int btnEnterExpenseSix = R.id.btnEnterExpenseSix;

    public static final int btnEnterExpenseThree = R.id.btnEnterExpenseThree;

    public static final int btnEnterExpenseTwo = R.id.btnEnterExpenseTwo;

    public static final int btnEnterExpenseZero = R.id.btnEnterExpenseZero;

    public static final int btnFileAttach = R.id.btnFileAttach;

    public static final int btnPdf = R.id.btnPdf;

    public static final int clearIcon = R.id.clearIcon;

    public static final int edtEnterExpense = R.id.edtEnterExpense;

    public static final int gvExpWidget = R.id.gvExpWidget;

    public static final int image = R.id.image;

    public static final int initials = R.id.initials;

    public static final int ivEnterExpenseSymbol = R.id.ivEnterExpenseSymbol;

    public static final int rl = R.id.rl;

    public static final int textView = R.id.textView;

    public static final int tvEnterExpenseDone = R.id.tvEnterExpenseDone;

    public static final int tvEnterExpenseLabel = R.id.tvEnterExpenseLabel;

    public static final int tv_widget_item = R.id.tv_widget_item;

    public static final int gesture = R.id.gesture;

    /**
     * The remaining ids are kept in R's own names. A rename in a layout needs the matching change
     * both here and in the constant's name, or code using the old constant stops compiling.
     */
    public static final int backTomain = R.id.backTomain;

    public static final int btn_add = R.id.btn_add;

    public static final int cardBorder = R.id.cardBorder;

    public static final int cropImageView = R.id.cropImageView;

    public static final int label = R.id.label;

    public static final int labelname = R.id.labelname;

    public static final int lblImage = R.id.lblImage;

    public static final int remove = R.id.remove;

    public static final int resetCanvas = R.id.resetCanvas;

    public static final int rvLabel = R.id.rvLabel;

    public static final int rvList = R.id.rvList;

    public static final int rvListError = R.id.rvListError;

    public static final int selctView = R.id.selctView;

    public static final int submit = R.id.submit;
}
