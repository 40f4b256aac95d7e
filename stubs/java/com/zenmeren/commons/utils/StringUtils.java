// Stand-in for the maker's commons library (not available): small string helpers.
package com.zenmeren.commons.utils;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static String getStringNullSafe(String text) {
        return text != null ? text : "";
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" is above "1.9"); a missing part or
     * a null version counts as 0, and only a part's leading digits count. Negative, zero or
     * positive as the first is below, equal to or above the second.
     */
    public static int versionCompare(String first, String second) {
        String[] firstParts = first != null ? first.split("\\.") : new String[0];
        String[] secondParts = second != null ? second.split("\\.") : new String[0];
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int result = Long.compare(versionPart(firstParts, i), versionPart(secondParts, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].trim().replaceFirst("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
