/*
 * Callbacks through which IntelligentFolderManager reports how refreshing one intelligent folder
 * went.
 */
package com.zenmeren.cointeractiveviewer.downloader.folder;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

/**
 * What an IntelligentFolderManager reports about a folder's download. Calls may come from any
 * thread.
 */
public interface IIntelligentFolderManagerListener {
    /**
     * Sent when the downloaded bytes equal the cached answer byte for byte, and the folder is left
     * as it was.
     */
    void intelligentFolderNoNewInfoFound(LibraryCatalog intelligentFolder);

    /**
     * Sent when connecting or reading fails, before anything is parsed.
     */
    void intelligentFolderErrorRetrievingNewInfo(LibraryCatalog intelligentFolder);

    void intelligentFolderDownloadStopped(LibraryCatalog intelligentFolder);

    /**
     * totalSize is the response's content length, or -1 when none is sent.
     */
    void intelligentFolderDownloadProgressStarted(LibraryCatalog intelligentFolder, long totalSize);

    void intelligentFolderDownloadProgressChanged(LibraryCatalog intelligentFolder, long downloadSize, long totalSize);

    void intelligentFolderDownloadFinished(LibraryCatalog intelligentFolder);

    /**
     * Sent when parsing or writing the cache fails; errorMessage is the exception's message.
     */
    void intelligentFolderDownloadError(LibraryCatalog intelligentFolder, String errorMessage);
}
