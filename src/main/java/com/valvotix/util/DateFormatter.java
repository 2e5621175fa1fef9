/*
 * Formats the current date and time using the given SimpleDateFormat pattern and default locale.
 */
package com.valvotix.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
    public static boolean enabled = true;

    public static String format(String format) {
        return (new SimpleDateFormat(format)).format(new Date());
    }
}
