/*
 * Five constants naming the kinds of library load info; the enum has no behavior of its own.
 */
package com.zenmeren.cointeractiveviewer.model.library;

public enum LibraryLoadInfoType {
    FILE_SHARING, LOCAL_CDS, REMOTE_LIBRARY_ID, ABSOLUTE_URL, REMOTE_CDS
}
