package com.zenmeren.cointeractiveviewer.downloader;

import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

import java.util.HashSet;

/**
 * Keeps which catalogs are downloading. Catalogs are keyed by their unique id, because every
 * parse of the library builds new catalog objects. The progress itself is shown by the cell.
 */
public class DownloadCatalogStatusManager {

    private static DownloadCatalogStatusManager instance;

    private final ZenvaZoViewerApplication application;
    private final HashSet<String> downloading = new HashSet<String>();

    private DownloadCatalogStatusManager(ZenvaZoViewerApplication application) {
        this.application = application;
    }

    /**
     * One manager per running application: a new application instance starts with no downloads.
     */
    public static synchronized DownloadCatalogStatusManager getInstance() {
        ZenvaZoViewerApplication application = ZenvaZoViewerApplication.getInstance();
        if (instance == null || instance.application != application) {
            instance = new DownloadCatalogStatusManager(application);
        }
        return instance;
    }

    public synchronized void addDownload(LibraryCatalog catalog) {
        downloading.add(catalog.getUniqueCatalogId());
    }

    /**
     * Nothing to keep: a download is recorded by addDownload, and its progress lives in the cell.
     */
    public void catalogChangeProgress(LibraryCatalog catalog, long downloaded, long total) {
    }

    public synchronized void catalogFinishedDownload(LibraryCatalog catalog) {
        downloading.remove(catalog.getUniqueCatalogId());
    }

    public synchronized void catalogDownloadFinishedWithError(LibraryCatalog catalog) {
        downloading.remove(catalog.getUniqueCatalogId());
    }

    public synchronized void catalogArchived(LibraryCatalog catalog) {
        downloading.remove(catalog.getUniqueCatalogId());
    }

    public synchronized boolean isCatalogDownloading(LibraryCatalog catalog) {
        return downloading.contains(catalog.getUniqueCatalogId());
    }
}
