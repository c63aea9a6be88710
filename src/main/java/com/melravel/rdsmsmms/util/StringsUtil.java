package com.melravel.rdsmsmms.util;

public class StringsUtil {

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    /**
     * Upper-cases the first character only, so "monday" gives "Monday".
     */
    public static String capitalizeString(String string) {
        if (isNullOrEmpty(string)) {
            return string;
        }
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }
}
