// Stand-in for the maker's commons library (not available): URL helpers.
package com.zenmeren.commons.utils;

public class URLUtils {

    /**
     * The URL without its query and last path segment, with no trailing slash:
     * "http://host/a/b.xml?x=1" gives "http://host/a"; a URL with no path is returned as it is.
     */
    public static String getBaseUrl(String url) {
        String base = url.replaceFirst("[?#].*$", "");
        int schemeEnd = base.indexOf("://");
        int slash = base.lastIndexOf('/');
        return slash > (schemeEnd >= 0 ? schemeEnd + 2 : -1) ? base.substring(0, slash) : base;
    }
}
