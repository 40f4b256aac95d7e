/*
 * Callbacks through which catalog cells, banners and downloads hand user actions and download
 * events back to the screen that owns them, each keyed by the LibraryCatalog concerned. In the
 * catalog adapter, each cell button calls one action here, and a long press on the open button
 * calls showAdditionalOptions.
 */
package com.zenmeren.cointeractiveviewer.activities.library;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

import java.util.ArrayList;

/**
 * What a catalog cell, a banner or a download asks of the kiosk screen.
 */
public interface ILibraryCatalogListListener {
    void openLibraryCatalogFromList(LibraryCatalog libraryCatalog);

    void downloadLibraryCatalog(LibraryCatalog libraryCatalog);

    void archiveLibraryCatalog(LibraryCatalog libraryCatalog);

    void updateLibraryCatalog(LibraryCatalog libraryCatalog);

    void buyLibraryCatalog(LibraryCatalog libraryCatalog);

    void cancelDownloadLibraryCatalog(LibraryCatalog libraryCatalog);

    void catalogFinishedDownload(LibraryCatalog libraryCatalog);

    void catalogErrorDownload(LibraryCatalog libraryCatalog);

    void catalogStoppedDownload(LibraryCatalog libraryCatalog);

    ArrayList<LibraryCatalog> getCatalogsDownloading();

    void processLibraryOpenUrl(String link);

    void showAdditionalOptions(LibraryCatalog libraryCatalog);
}
