/*
 * Plain holder for one expense category's code and description, created empty and filled through
 * the setters; ExpenseRemoteViewsFactory fills it from the JSON fields Category_Code and Descr.
 */
package com.valvotix.visioncomponent.Widget;

public class ExpenseCategory {
    String categoryCode;
    String description;

    public ExpenseCategory() {

    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getDescription() {
        return description;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }
     public void setDescription(String description) {
        this.description = description;
    }

}
