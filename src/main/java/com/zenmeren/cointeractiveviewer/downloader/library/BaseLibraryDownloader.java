package com.zenmeren.cointeractiveviewer.downloader.library;

import android.os.Handler;

import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Brings a library up to date. startDownload fetches the library XML into a file beside the cached
 * one and compares it with the current library; when its version or checksum differ, or the current
 * one never got its resources (a shared-files library read in place), the listener calls
 * startDownloadLibraryResources, which unpacks the resources zip into the library's local folder
 * and only then puts the new XML in the cache. Sources are URLs (http) or local paths.
 */
public abstract class BaseLibraryDownloader {
    protected LibraryLoadInfo libraryLoadInfo;
    private Library libraryOld;
    private ILibraryDownloaderListener downloaderListener;
    private volatile boolean downloading;

    /**
     * Where the library XML is read from.
     */
    protected abstract String getLibraryXMLPath();

    public void setLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo) {
        this.libraryLoadInfo = libraryLoadInfo;
    }

    /**
     * The library on screen, the one a fetched XML is compared with.
     */
    public void setLibraryOld(Library libraryOld) {
        this.libraryOld = libraryOld;
    }

    public Library getCachedLibrary() {
        return libraryLoadInfo.getCachedLibrary();
    }

    public void setDownloaderListener(ILibraryDownloaderListener downloaderListener) {
        this.downloaderListener = downloaderListener;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Looks for new library info on a thread of its own; the answer goes to the listener.
     */
    public void startDownload(Handler handler) {
        downloading = true;
        new Thread() {
            @Override
            public void run() {
                checkNewInfo();
            }
        }.start();
    }

    private void checkNewInfo() {
        File newXMLFile = getNewLibraryXMLFile();
        Library newLibrary = null;
        try {
            InputStream in = openConnection(getLibraryXMLPath()).getInputStream();
            try {
                write(in, newXMLFile, null, 0);
            } finally {
                in.close();
            }
            newLibrary = ZenvaZoViewerApplication.getInstance().getInfoLibraryParser().parseLibraryDataWithLibraryLoadInfo(newXMLFile, libraryLoadInfo);
        } catch (Exception e) {
            LogUtils.e(e);
        }

        // Cleared before the answer, so that the listener may start the next download at once.
        downloading = false;
        if (newLibrary == null) {
            newXMLFile.delete();
            downloaderListener.libraryErrorRetrievingNewInfo();
        } else if (libraryOld != null && libraryOld.isCompletelyDownloaded() && Objects.equals(libraryOld.getVersion(), newLibrary.getVersion())
                && Objects.equals(libraryOld.getChecksum(), newLibrary.getChecksum())) {
            newXMLFile.delete();
            downloaderListener.libraryNoNewInfoFound();
        } else if (isNewerAppNeeded(newLibrary)) {
            downloaderListener.libraryAppUpdateNeeded(newLibrary);
        } else {
            downloaderListener.libraryNewInfoFound(newLibrary);
        }
    }

    private static boolean isNewerAppNeeded(Library library) {
        String appVersion = ZenvaZoViewerApplication.getInstance().getApplicationVersion();
        return library.getMinimumAppVersion() != null && appVersion != null && StringUtils.versionCompare(appVersion, library.getMinimumAppVersion()) < 0;
    }

    /**
     * Downloads and unpacks the resources of the library that startDownload found, on a thread
     * of its own, then makes its XML the cached one.
     */
    public void startDownloadLibraryResources(final Library library) {
        downloading = true;
        new Thread() {
            @Override
            public void run() {
                downloadLibraryResources(library);
            }
        }.start();
    }

    private void downloadLibraryResources(Library library) {
        File zipFile = new File(ZenvaZoViewerApplication.getInstance().getCacheDir(), String.format("%s-resources.zip", library.getLibraryId()));
        try {
            downloaderListener.libraryDownloadStarted(1);
            URLConnection connection = openConnection(library.getResourcesPath());
            long totalSize = connection.getContentLengthLong();
            downloaderListener.libraryDownloadProgressStarted(totalSize);
            InputStream in = connection.getInputStream();
            try {
                write(in, zipFile, downloaderListener, totalSize);
            } finally {
                in.close();
            }
            unzip(new FileInputStream(zipFile), library.getLocalDir());
            downloaderListener.libraryDownloadProcessChanged(1);

            File xmlFile = libraryLoadInfo.getLibraryXMLFile();
            if (!getNewLibraryXMLFile().renameTo(xmlFile)) {
                throw new IOException("No se pudo guardar " + xmlFile);
            }
            libraryLoadInfo.clearCacheInfo();
            libraryOld = getCachedLibrary();
            downloading = false;
            downloaderListener.libraryDownloadFinished(libraryOld);
        } catch (Exception e) {
            LogUtils.e(e);
            downloading = false;
            downloaderListener.libraryDownloadError(e.getMessage());
        } finally {
            zipFile.delete();
        }
    }

    public boolean processInitialLibraryXMLFileWithTargetFile(InputStream in, File targetFile) {
        try {
            try {
                write(in, targetFile, null, 0);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            LogUtils.e(e);
            return false;
        }
    }

    /**
     * Unpacks a resources zip into the local folder of the library set with setLibraryOld.
     */
    public boolean processInitialLibraryResourcesFile(InputStream in) {
        try {
            unzip(in, libraryOld.getLocalDir());
            return true;
        } catch (IOException e) {
            LogUtils.e(e);
            return false;
        }
    }

    /**
     * Copies a resources folder into the local folder of the library set with setLibraryOld.
     */
    public boolean processInitialLibraryResourcesDir(File resourcesDir) {
        try {
            copyDirectory(resourcesDir, libraryOld.getLocalDir());
            return true;
        } catch (IOException e) {
            LogUtils.e(e);
            return false;
        }
    }

    private File getNewLibraryXMLFile() {
        return new File(libraryLoadInfo.getLibraryXMLFile().getPath() + ".new");
    }

    private static URLConnection openConnection(String path) throws IOException {
        if (!path.startsWith("http")) {
            return new File(path).toURI().toURL().openConnection();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(String.format("HTTP %d: %s", responseCode, path));
        }
        return connection;
    }

    /**
     * Writes the stream into the file, telling the listener, when given, of each chunk.
     */
    private static void write(InputStream in, File target, ILibraryDownloaderListener progressListener, long totalSize) throws IOException {
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[65536];
            long writtenSize = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                writtenSize += count;
                if (progressListener != null) {
                    progressListener.libraryDownloadProgressChanged(writtenSize, totalSize);
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Unpacks the zip into the folder.
     */
    public static void unzip(InputStream in, File targetDir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    write(zip, file, null, 0);
                }
            }
        } finally {
            zip.close();
        }
    }

    public static void copyDirectory(File source, File target) throws IOException {
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("No es una carpeta: " + source);
        }
        for (File child : children) {
            File copy = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, copy);
            } else {
                InputStream in = new FileInputStream(child);
                try {
                    write(in, copy, null, 0);
                } finally {
                    in.close();
                }
            }
        }
    }
}
