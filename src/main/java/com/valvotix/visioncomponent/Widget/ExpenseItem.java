/*
 * Serializable value object holding a code, a label and a description, each set by the constructor
 * and read through getters.
 */
package com.valvotix.visioncomponent.Widget;

import java.io.Serializable;

public class ExpenseItem implements Serializable {

    private String code;
    private String label;
    private String description;

    /**
     * Arguments arrive in label, description, code order, not in the order the fields are
     * declared, so callers must match this order.
     */
    public ExpenseItem(String label, String description, String code, String imageUrl) {
        this.label = label;
        this.description = description;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
