/*
 * Receives the result of BaseLibraryDownloader's check for new library info, and then the progress
 * and result of its resources download.
 */
package com.zenmeren.cointeractiveviewer.downloader.library;

import com.zenmeren.cointeractiveviewer.model.library.Library;

/**
 * Called from the downloader's thread.
 */
public interface ILibraryDownloaderListener {

    void libraryNewInfoFound(Library library);

    void libraryAppUpdateNeeded(Library library);

    void libraryNoNewInfoFound();

    void libraryErrorRetrievingNewInfo();

    /**
     * BaseLibraryDownloader passes 1 here, because the resources zip is its only item, and reports
     * it done once the zip is unpacked.
     */
    void libraryDownloadStarted(int numItemsToDownload);

    void libraryDownloadProcessChanged(int numItemsDownloaded);

    void libraryDownloadProgressStarted(long totalSize);

    void libraryDownloadProgressChanged(long downloadedSize, long totalSize);

    void libraryDownloadFinished(Library library);

    void libraryDownloadError(String message);

    void libraryDownloadStopped();
}
