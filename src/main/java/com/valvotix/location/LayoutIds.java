/*
 * Re-exports eleven layout ids of the app's generated R class as constants here, each equal to the
 * R.layout field of the same name.
 */
package com.valvotix.location;

import ibase.android.sunpharmashine.R;

/**
 * Resource id constants for layouts.
 */
public final class LayoutIds {

    /**
     * Because each value is read from R, renaming or deleting a layout file breaks compilation
     * here as well as at its users.
     */
    public static final int document_scanner_activity = R.layout.document_scanner_activity;

    public static final int layout_dialog = R.layout.layout_dialog;

    public static final int servey_dialog = R.layout.servey_dialog;

    public static final int enter_expense = R.layout.enter_expense;

    public static final int expense_app_widget_provider = R.layout.expense_app_widget_provider;

    public static final int widget_item = R.layout.widget_item;

    public static final int activity_image_presenter = R.layout.activity_image_presenter;

    public static final int activity_imageview = R.layout.activity_imageview;

    public static final int activity_labelvision = R.layout.activity_labelvision;

    public static final int item_label = R.layout.item_label;

    public static final int labelitem = R.layout.labelitem;
}
