/*
 * Integer resource id constants for an options menu and its items.
 */
package com.valvotix.location;

public final class MenuIds {

    public static final int option_menu = 2131558403;
    public static final int printoption = 2131558406;
    public static final int train = 2131558407;
}
