package com.zenmeren.cointeractiveviewer.downloader;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

import java.util.HashMap;

/**
 * Keeps which catalogs are downloading and how far each one got. Catalogs are keyed by their
 * unique id, because every parse of the library builds new catalog objects.
 */
public class DownloadCatalogStatusManager {

    private static DownloadCatalogStatusManager instance;

    private final HashMap<String, Float> progressByCatalog = new HashMap<String, Float>();

    public static synchronized DownloadCatalogStatusManager getInstance() {
        if (instance == null) {
            instance = new DownloadCatalogStatusManager();
        }
        return instance;
    }

    public synchronized void addDownload(LibraryCatalog catalog) {
        progressByCatalog.put(catalog.getUniqueCatalogId(), 0f);
    }

    /**
     * Progress of a catalog that is not downloading is ignored, so a late report can't bring a
     * finished or stopped download back.
     */
    public synchronized void catalogChangeProgress(LibraryCatalog catalog, long downloaded, long total) {
        if (progressByCatalog.containsKey(catalog.getUniqueCatalogId())) {
            progressByCatalog.put(catalog.getUniqueCatalogId(), total > 0 ? (float) downloaded / total : 0f);
        }
    }

    /**
     * The fraction 0..1 downloaded so far, or null when the catalog is not downloading.
     */
    public synchronized Float getCatalogProgress(LibraryCatalog catalog) {
        return progressByCatalog.get(catalog.getUniqueCatalogId());
    }

    public synchronized void catalogFinishedDownload(LibraryCatalog catalog) {
        progressByCatalog.remove(catalog.getUniqueCatalogId());
    }

    public synchronized void catalogDownloadFinishedWithError(LibraryCatalog catalog) {
        progressByCatalog.remove(catalog.getUniqueCatalogId());
    }

    public synchronized void catalogArchived(LibraryCatalog catalog) {
        progressByCatalog.remove(catalog.getUniqueCatalogId());
    }

    public synchronized boolean isCatalogDownloading(LibraryCatalog catalog) {
        return progressByCatalog.containsKey(catalog.getUniqueCatalogId());
    }
}
