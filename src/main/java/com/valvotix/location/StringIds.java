/*
 * Re-exports four string ids of the app's generated R class as constants here, each equal to the
 * R.string field of the same name.
 */
package com.valvotix.location;

import ibase.android.sunpharmashine.R;

/**
 * Resource id constants for strings.
 */
public final class StringIds {

    public static final int app_name = R.string.app_name;

    public static final int invalid_lat_long_used = R.string.invalid_lat_long_used;

    public static final int no_address_found = R.string.no_address_found;

    public static final int service_not_available = R.string.service_not_available;
}
