package com.zenmeren.cointeractiveviewer.downloader.library;

/**
 * Reads the library from the load info's remote path over HTTP.
 */
public class RemoteLibraryDownloader extends BaseLibraryDownloader {

    @Override
    protected String getLibraryXMLPath() {
        return libraryLoadInfo.getRemotePath();
    }
}
