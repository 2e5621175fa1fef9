/*
 * Empty package-private class with no fields or methods.
 */
package com.valvotix.visioncomponent.Widget;

class ExpenseWidgetPlaceholder {
}
