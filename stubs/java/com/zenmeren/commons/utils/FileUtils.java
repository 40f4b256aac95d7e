// Stand-in for the maker's commons library (not available): file name parts and directory removal.
package com.zenmeren.commons.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * The last segment of a path or URL, with its extension, without any query or fragment.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String withoutQuery = path.substring(0, end);
        int slash = Math.max(withoutQuery.lastIndexOf('/'), withoutQuery.lastIndexOf('\\'));
        return withoutQuery.substring(slash + 1);
    }

    /**
     * The file name without its last extension: "a/b.tar.gz" gives "b.tar".
     */
    public static String getBaseName(String path) {
        String fileName = getFileName(path);
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static String getBaseName(File file) {
        return getBaseName(file.getName());
    }

    /**
     * The extension after the last dot of the file name, without the dot; "" when it has none.
     */
    public static String getExtension(File file) {
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot + 1) : "";
    }

    /**
     * Deletes the directory's content, and the directory itself when deleteRoot is set. True when
     * everything asked for is gone (also when the directory was not there).
     */
    public static boolean deleteDirectory(File directory, boolean deleteRoot) {
        if (directory == null || !directory.exists()) {
            return true;
        }
        boolean deleted = true;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleted &= child.isDirectory() ? deleteDirectory(child, true) : child.delete();
            }
        }
        if (deleteRoot) {
            deleted &= directory.delete();
        }
        return deleted;
    }

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }
}
