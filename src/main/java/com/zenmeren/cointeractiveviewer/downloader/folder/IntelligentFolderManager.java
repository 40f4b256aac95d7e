/*
 * Downloads an intelligent folder's catalog list on a background thread and compares it byte for
 * byte with the copy cached in the library's local dir. Only when the two differ does it parse the
 * answer, write the new cache and swap the folder's children through the main-thread handler.
 * Parsing fills a separate folder object, so the real folder changes only after a parse has
 * succeeded. The static helpers refill folders from their caches alone, with a fresh manager that
 * has no listener. Progress and outcome go to one listener, which may be null.
 */
package com.zenmeren.cointeractiveviewer.downloader.folder;

import android.os.Handler;
import android.os.Looper;

import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.sax.library.SAXLibraryCatalogDelegate;
import com.zenmeren.commons.utils.LogUtils;

import org.xml.sax.Attributes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Fills an intelligent folder with the catalogs its URL answers: library catalog XML (catalog
 * elements, with nested child elements, under any root element). The last answer is cached in
 * the library's local dir. The folder's children change on the main thread only.
 */
public class IntelligentFolderManager {

    /**
     * Carries the final fillFolder and the finished report from the download thread to the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read from the download thread as well; when null, every report is skipped.
     */
    private IIntelligentFolderManagerListener listener;

    public void setListener(IIntelligentFolderManagerListener listener) {
        this.listener = listener;
    }

    /**
     * True when the folder had a readable cache, now its children.
     */
    public boolean fillLibraryWithCacheIntelligentFolder(LibraryCatalog intelligentFolder) {
        // With no cache file the method gives false without touching the children. A cache that
        // fails to read or parse is logged and also gives false, and the children stay as they
        // were because fillFolder runs only after parse returns.
        File cacheFile = getCacheFile(intelligentFolder);
        if (!cacheFile.exists()) {
            return false;
        }
        try {
            // readAll gets no folder here, so no progress is reported while reading the cache.
            fillFolder(intelligentFolder, parse(intelligentFolder, readAll(new FileInputStream(cacheFile), null, 0)));
            return true;
        } catch (Exception e) {
            LogUtils.e(e);
            return false;
        }
    }

    /**
     * The catalog with the id, looked for also in the cached content of the intelligent folders,
     * which a library parsed anew (as by the downloader service or the viewer) does not hold.
     */
    public static LibraryCatalog findCatalog(Library library, String catalogId) {
        LibraryCatalog catalog = library.getCatalogWithId(catalogId);
        // On a miss, every intelligent folder is refilled from its cache and the lookup is
        // repeated; a catalog still absent gives null.
        if (catalog == null) {
            fillLibraryWithCacheIntelligentFolders(library);
            catalog = library.getCatalogWithId(catalogId);
        }
        return catalog;
    }

    /**
     * Fills each intelligent folder of a library parsed anew with its cached catalogs.
     */
    public static void fillLibraryWithCacheIntelligentFolders(Library library) {
        for (LibraryCatalog folder : library.getAllDescendantCatalogs()) {
            if (folder.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER)) {
                // Each folder gets its own manager with no listener, so cache loading reports
                // nothing, and a missing or broken cache leaves that folder as it is.
                new IntelligentFolderManager().fillLibraryWithCacheIntelligentFolder(folder);
            }
        }
    }

    /**
     * Each call starts a new thread. The outcome is reported as errorRetrievingNewInfo,
     * noNewInfoFound, downloadError or, after the folder is refilled on the main thread,
     * downloadFinished.
     */
    public void startDownload(final LibraryCatalog intelligentFolder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(intelligentFolder.getIntelligentFolderUrlForCurrentUser()).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    // Any status of 400 or more becomes an IOException, so it takes the
                    // error-retrieving path below.
                    if (connection.getResponseCode() >= 400) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    // getContentLength is -1 when the server sends no length, and that -1 is
                    // passed on as totalSize in every progress report.
                    long totalSize = connection.getContentLength();
                    if (listener != null) {
                        listener.intelligentFolderDownloadProgressStarted(intelligentFolder, totalSize);
                    }
                    data = readAll(connection.getInputStream(), intelligentFolder, totalSize);
                } catch (IOException e) {
                    LogUtils.e(e);
                    if (listener != null) {
                        listener.intelligentFolderErrorRetrievingNewInfo(intelligentFolder);
                    }
                    return;
                }

                final ArrayList<LibraryCatalog> catalogs;
                try {
                    File cacheFile = getCacheFile(intelligentFolder);
                    // The comparison is on raw bytes, so even a whitespace change counts as new
                    // info and leads to a parse and a cache rewrite.
                    if (cacheFile.exists() && Arrays.equals(data, readAll(new FileInputStream(cacheFile), null, 0))) {
                        if (listener != null) {
                            listener.intelligentFolderNoNewInfoFound(intelligentFolder);
                        }
                        return;
                    }
                    // The parse comes before the write, so a malformed answer raises here and
                    // never replaces the existing cache.
                    catalogs = parse(intelligentFolder, data);
                    // The result of mkdirs is not checked; if the dir cannot be made, the
                    // FileOutputStream below throws and the catch reports a download error.
                    cacheFile.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(cacheFile);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                    if (listener != null) {
                        listener.intelligentFolderDownloadError(intelligentFolder, e.getMessage());
                    }
                    return;
                }

                // Only the child swap and the finished report run on the main thread; everything
                // before happened on this download thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fillFolder(intelligentFolder, catalogs);
                        if (listener != null) {
                            listener.intelligentFolderDownloadFinished(intelligentFolder);
                        }
                    }
                });
            }
        }).start();
    }

    private File getCacheFile(LibraryCatalog intelligentFolder) {
        // One cache file per folder, named by catalog id: id 42 gives intelligent-folder-42.xml in
        // the library's local dir.
        return new File(intelligentFolder.getLibrary().getLocalDir(), String.format("intelligent-folder-%s.xml", intelligentFolder.getCatalogId()));
    }

    private void fillFolder(LibraryCatalog intelligentFolder, ArrayList<LibraryCatalog> catalogs) {
        // Children are cleared and re-added from scratch, and the library's index catalog is reset
        // only once they are all in place.
        intelligentFolder.resetChildCatalogs();
        for (LibraryCatalog catalog : catalogs) {
            intelligentFolder.addChildCatalog(catalog);
        }
        intelligentFolder.getLibrary().resetIndexCatalog();
    }

    /**
     * The catalogs are parsed into a stand-in folder, so a failed parse leaves the real one alone.
     */
    private static ArrayList<LibraryCatalog> parse(LibraryCatalog intelligentFolder, byte[] data) throws Exception {
        LibraryCatalog parsedFolder = new LibraryCatalog(intelligentFolder.getLibrary(), CatalogType.INTELLIGENT_FOLDER);
        BaseSAXParserHandler handler = new BaseSAXParserHandler();
        handler.pushServiceHandlerDelegate(new SAXIntelligentFolderDelegate(handler, parsedFolder));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser fill localName, which the delegate matches on.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(data), handler);
        return new ArrayList<LibraryCatalog>(parsedFolder.getAllChildrenCatalogs());
    }

    /**
     * Reads the whole stream, reporting progress for the folder when one is given.
     */
    private byte[] readAll(InputStream in, LibraryCatalog intelligentFolder, long totalSize) throws IOException {
        // The input stream is closed in every case, including the cache file streams the callers
        // open inline.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (intelligentFolder != null && listener != null) {
                    // Reports the running total after each chunk of up to 8192 bytes; a 20000-byte
                    // answer gives 8192, 16384, then 20000.
                    listener.intelligentFolderDownloadProgressChanged(intelligentFolder, out.size(), totalSize);
                }
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Like the library's own delegate for catalog and child elements, with the folder as the
     * parent of the top-level catalogs.
     */
    private static class SAXIntelligentFolderDelegate extends BaseSAXParserDelegate {
        /**
         * Parent of every catalog element; child elements attach instead to the catalog last
         * pushed on the stack.
         */
        private final LibraryCatalog folder;
        /**
         * One delegate serves every element: its current and parent catalog are set each time, and
         * it is pushed on the handler to take the element's content.
         */
        private final SAXLibraryCatalogDelegate catalogDelegate;

        SAXIntelligentFolderDelegate(BaseSAXParserHandler mainParser, LibraryCatalog folder) {
            super(mainParser);
            this.folder = folder;
            this.catalogDelegate = new SAXLibraryCatalogDelegate(mainParser, folder.getLibrary());
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            // Other elements are passed over, so the root element's name does not matter.
            if (localName.equals("catalog") || localName.equals("child")) {
                List<LibraryCatalog> stack = catalogDelegate.getLibraryCatalogsStack();
                LibraryCatalog catalog = new LibraryCatalog(folder.getLibrary());
                catalogDelegate.setLibraryCatalog(catalog);
                // The parent is read from the stack before the new catalog is added. For
                // <catalog><child/></catalog> the catalog gets the folder as parent, and the child
                // gets the catalog.
                catalogDelegate.setParentLibraryCatalog(localName.equals("catalog") ? folder : stack.get(stack.size() - 1));
                stack.add(catalog);
                mainParser.pushServiceHandlerDelegate(catalogDelegate);
            }
        }
    }
}
