/*
 * ExpenseRemoteViewsFactory creates one per entry of its expense title array; the constructor
 * stores nothing.
 */
package com.valvotix.visioncomponent.Widget;

public class ExpenseType {

    public ExpenseType(String title) {
    }
}
