/*
 * Builds paths on external storage: the storage root with a trailing slash, and a join of two path
 * parts.
 */
package com.melravel.rdsmsmms.util;

import android.os.Environment;

public class SmsMmsUtil {
    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    /**
     * Adds or removes at most one slash at the seam; "a" + "b" and "a/" + "/b" both give "a/b".
     */
    public static String combine(String path1, String path2) {
        boolean firstEndsWithSlash = path1.endsWith("/");
        boolean secondStartsWithSlash = path2.startsWith("/");
        if (!firstEndsWithSlash && !secondStartsWithSlash)
            return path1+ "/" + path2;
        else if (firstEndsWithSlash && secondStartsWithSlash)
            return path1 + path2.replaceFirst("/", "");
        else return path1 + path2;
    }
}
