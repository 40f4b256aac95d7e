package com.zenmeren.cointeractiveviewer.downloader.catalog;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Copies a catalog from a path on this device (a shared-files or local CDS library).
 */
public class LocalLibraryCatalogDownloader extends BaseLibraryCatalogDownloader {

    @Override
    protected URLConnection openConnection(String path) throws IOException {
        return new File(path).toURI().toURL().openConnection();
    }
}
