package com.valvotix.location;

/**
 * Resource id constant for the expense array.
 */
public final class ArrayIds {

    public static final int expense = 2130903042;
}
