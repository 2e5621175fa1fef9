package com.valvotix.location;

import ibase.android.sunpharmashine.R;

/**
 * Resource id constants for layouts.
 */
public final class LayoutIds {

    public static final int document_scanner_activity = R.layout.document_scanner_activity;
}
