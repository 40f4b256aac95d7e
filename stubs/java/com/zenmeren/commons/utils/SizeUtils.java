// Stand-in for the maker's commons library (not available): byte counts as readable sizes.
package com.zenmeren.commons.utils;

public class SizeUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * For example 512 gives "512 B" and 1536 gives "1.5 KB" (decimal mark of the default locale);
     * null gives "".
     */
    public static String sizeToString(Long size) {
        if (size == null) {
            return "";
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " B" : String.format("%.1f %s", value, UNITS[unit]);
    }
}
