package com.zenmeren.cointeractiveviewer.downloader.library;

/**
 * Reads the library from the load info's local file.
 */
public class LocalLibraryDownloader extends BaseLibraryDownloader {

    @Override
    protected String getLibraryXMLPath() {
        return libraryLoadInfo.getLocalFile().getAbsolutePath();
    }
}
