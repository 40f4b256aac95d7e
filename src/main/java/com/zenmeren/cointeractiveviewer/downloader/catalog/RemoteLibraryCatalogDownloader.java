/*
 * Supplies the connection a catalog is copied from by opening its URL over HTTP. It checks the
 * response status first, so a failed request raises an exception instead of handing back an error
 * body to copy.
 */
package com.zenmeren.cointeractiveviewer.downloader.catalog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a catalog over HTTP.
 */
public class RemoteLibraryCatalogDownloader extends BaseLibraryCatalogDownloader {

    @Override
    protected URLConnection openConnection(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getResponseCode sends the request. A 404 raises FileNotFoundException, which stays
        // distinct from the plain IOException raised below for any other status of 400 or above.
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new FileNotFoundException(path);
        }
        if (responseCode >= 400) {
            throw new IOException(String.format("HTTP %d for %s", responseCode, path));
        }
        return connection;
    }
}
