package com.zenmeren.cointeractiveviewer.downloader.catalog;

import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.CatalogWebType;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.LogUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Brings a catalog's files to where LibraryCatalog looks for them. An interactive catalog is its
 * infocatalog.xml plus the resources its downloadable-resources list names (paths relative to the
 * catalog's folder, kept so under the catalog's local dir); an interactive package or a web zip is
 * a zip unzipped into place; any other catalog is its one file. Subclasses say how a path is read.
 * The catalog's paths come already resolved by the library parser with the load info.
 */
public abstract class BaseLibraryCatalogDownloader {

    public interface IProgressListener {
        void catalogDownloadCalculatingSize();

        void catalogDownloadProgressChanged(long downloadedSize, long totalSize);
    }

    private LibraryLoadInfo libraryLoadInfo;
    private LibraryCatalog libraryCatalog;
    private IProgressListener progressListener;
    private volatile boolean stopped;
    private long downloadedSize;

    public void setLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo) {
        this.libraryLoadInfo = libraryLoadInfo;
    }

    public void setLibraryCatalog(LibraryCatalog libraryCatalog) {
        this.libraryCatalog = libraryCatalog;
    }

    public void setProgressListener(IProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Opens the file at the path; a missing file throws FileNotFoundException.
     */
    protected abstract URLConnection openConnection(String path) throws IOException;

    /**
     * True when everything is in place. Catalogs without a path (folders, web addresses) have
     * nothing to bring.
     */
    public boolean downloadSync() {
        LibraryCatalog catalog = libraryCatalog;
        CatalogType type = catalog.getCatalogType();
        if (catalog.getPath() == null) {
            return true;
        }
        downloadedSize = 0;
        if (progressListener != null) {
            progressListener.catalogDownloadCalculatingSize();
        }
        try {
            if (type.equals(CatalogType.INTERACTIVE)) {
                // The catalog XML comes last: once it is there the catalog counts as complete.
                File resourcesFile = catalog.getInteractiveCatalogDownloadableResourcesFile();
                boolean hasResources = true;
                try {
                    fetch(catalog.getDownloadableResourcesPath(), resourcesFile);
                } catch (FileNotFoundException e) {
                    hasResources = false;
                }
                if (hasResources) {
                    String folder = catalog.getPath().substring(0, catalog.getPath().lastIndexOf('/') + 1);
                    for (DownloadableResource resource : readDownloadableResources(resourcesFile)) {
                        fetch(folder + resource.getPath(), new File(catalog.getLocalBaseDir(), resource.getPath()));
                    }
                }
                fetch(catalog.getPath(), catalog.getInteractiveCatalogXMLFile());
            } else if (type.equals(CatalogType.INTERACTIVE_PACKAGE) || (type.equals(CatalogType.WEB) && CatalogWebType.WEBZIP.equals(catalog.getCatalogWebType()))) {
                File zipFile = File.createTempFile("catalog", ".zip", ZenvaZoViewerApplication.getInstance().getCacheDir());
                try {
                    fetch(catalog.getPath(), zipFile);
                    BaseLibraryDownloader.unzip(new FileInputStream(zipFile), type.equals(CatalogType.INTERACTIVE_PACKAGE) ? catalog.getLocalBaseDir() : catalog.getLocalFile());
                } finally {
                    zipFile.delete();
                }
            } else {
                fetch(catalog.getPath(), catalog.getLocalFile());
            }
            return true;
        } catch (Exception e) {
            LogUtils.e(e);
            return false;
        }
    }

    /**
     * Brings in an interactive catalog from a zip, from a catalog directory, or from the
     * infocatalog.xml of such a directory.
     */
    public boolean processInteractiveFileOrDirectory(File file) {
        try {
            if (!file.isDirectory() && "zip".equalsIgnoreCase(FileUtils.getExtension(file))) {
                return processInteractiveFileInitialLoad(new FileInputStream(file));
            }
            BaseLibraryDownloader.copyDirectory(file.isDirectory() ? file : file.getParentFile(), libraryCatalog.getLocalBaseDir());
            return true;
        } catch (IOException e) {
            LogUtils.e(e);
            return false;
        }
    }

    /**
     * Unzips an interactive catalog's zip into the catalog's directory.
     */
    public boolean processInteractiveFileInitialLoad(InputStream inputStream) {
        try {
            BaseLibraryDownloader.unzip(inputStream, libraryCatalog.getLocalBaseDir());
            return true;
        } catch (IOException e) {
            LogUtils.e(e);
            return false;
        }
    }

    /**
     * Writes through a ".part" file, so the target only appears complete.
     */
    private void fetch(String path, File target) throws IOException {
        URLConnection connection = openConnection(path);
        Long catalogSize = libraryCatalog.getSize();
        long totalSize = catalogSize != null && catalogSize > 0 ? catalogSize : downloadedSize + Math.max(0, connection.getContentLengthLong());
        File partFile = new File(target.getPath() + ".part");
        InputStream in = connection.getInputStream();
        try {
            write(in, partFile, totalSize);
        } finally {
            in.close();
        }
        if (stopped) {
            partFile.delete();
            throw new IOException("Download stopped: " + path);
        }
        target.delete();
        if (!partFile.renameTo(target)) {
            throw new IOException("Can't write " + target);
        }
    }

    /**
     * Copies the stream into the file, reporting each chunk as progress.
     */
    private void write(InputStream in, File target, long totalSize) throws IOException {
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[16384];
            int read;
            while (!stopped && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                downloadedSize += read;
                if (progressListener != null) {
                    progressListener.catalogDownloadProgressChanged(downloadedSize, totalSize);
                }
            }
        } finally {
            out.close();
        }
    }

    private static ArrayList<DownloadableResource> readDownloadableResources(File file) throws Exception {
        final ArrayList<DownloadableResource> resources = new ArrayList<DownloadableResource>();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(file, new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if (localName.equals("downloadableResource")) {
                    resources.add(CatalogParserUtils.processDownloadableResourceElement(attributes));
                }
            }
        });
        return resources;
    }
}
