package com.valvotix.location;

/**
 * Resource id constant for the expense item.
 */
public final class ExpenseIds {

    public static final int expense = 2130903042;
}
