/*
 * Describes where one content library comes from (a local file, a local or remote CDS, a remote
 * URL or a remote library id) and maps it to an on-disk cache folder under a base directory. The
 * parsed library is cached in memory and re-parsed only when the cached XML file's modification
 * time changes. On first run the cache can be seeded from bundled assets or an external-storage
 * folder, through a local or remote downloader chosen from the type. A typical start is
 * createFromApplicationExtras, then processInitialLibraryPackage, then getCachedLibrary. Instances
 * cross process or component boundaries as a Parcel whose write and read order must stay
 * identical.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.cointeractiveviewer.ZenvaZoConstants;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;
import com.zenmeren.cointeractiveviewer.downloader.catalog.BaseLibraryCatalogDownloader;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LocalLibraryCatalogDownloader;
import com.zenmeren.cointeractiveviewer.downloader.catalog.RemoteLibraryCatalogDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.LocalLibraryDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.RemoteLibraryDownloader;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.commons.utils.MD5Utils;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.ParcelableUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.utils.URLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The constructor is private, so instances come only from the static factories,
 * createFromApplicationExtras or CREATOR. Each path sets type, which getLibraryXMLFile,
 * getLibraryDownloader, getCatalogDownloaderForCatalog, equals and hashCode dereference without a
 * null check.
 */
public class LibraryLoadInfo implements Parcelable  {

    /**
     * Only PLAIN disables hashing in processPassword; MD5 and any other unrecognised value both
     * lead to an MD5 hash.
     */
    public static final String PASSWORD_ALGORITHM_MD5 = "MD5";
    public static final String PASSWORD_ALGORITHM_PLAIN = "PLAIN";
    /**
     * Builds an empty instance and fills it through readFromParcel, so field defaults apply to
     * anything the parcel does not supply.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public LibraryLoadInfo createFromParcel(final Parcel In) {
            final LibraryLoadInfo loadInfo = new LibraryLoadInfo();
            loadInfo.readFromParcel(In);
            return loadInfo;
        }

        @Override
        public Object[] newArray(final int size) {
            return new LibraryLoadInfo[size];
        }
    };
    /**
     * May be null until getLibraryId derives it from the cached library or the local file name and
     * stores it here.
     */
    private String libraryId;
    /**
     * Selects the naming source for the cache file (localFile for FILE_SHARING and LOCAL_CDS,
     * remotePath otherwise), the downloader kind, catalog path resolution and which fields count
     * for equality.
     */
    private LibraryLoadInfoType type;
    /**
     * Used for FILE_SHARING and LOCAL_CDS; its name gives the cache file name and its parent
     * folder anchors relative catalog paths.
     */
    private File localFile;
    /**
     * Used for the remote types; its file name gives the cache file name and its base URL prefixes
     * relative catalog paths.
     */
    private String remotePath;
    private String cdsBaseUrl;
    private String cdsConfigPath;
    private String libraryTitle;
    private ImageContainer libraryImageContainer;
    private String initialLibraryXML;
    private String initialLibraryResources;
    /**
     * When true, seeding the initial package also syncs every catalog that is not
     * autodownloadable; createFromApplicationExtras sets it when the full-resources metadata key
     * is present.
     */
    private boolean initialLibraryResourcesIsFull;
    private String initialLoadCatalog;
    private String sdCardLibraryXML;
    private String sdCardLibraryResources;
    private String sdCardLoadCatalog;
    private boolean allowSDKLoad;
    private boolean cdsUsesDefaultUsername;
    /**
     * The defaults of this and the next three fields matter because readFromParcel may leave them
     * untouched.
     */
    private boolean cdsStrict = false;
    private String listValidApplicationPublicationsPath = "coicds-list-valid-application-publications";
    private String initialFolderId;
    private String passwordAlgorithm = PASSWORD_ALGORITHM_MD5;
    private LibraryLoadInfo() {
    }

    /**
     * Together with the next field this forms a one-entry cache; getCachedLibrary re-parses when
     * the XML file's lastModified differs from the stored time.
     */
    private Library lastLibraryLoaded;
    private long lastLibraryLoadedFileTime = 0;
    /**
     * Chooses the public Downloads folder instead of the app data folder as the base for every
     * cache path.
     */
    private boolean usesDownloadFolder = false;

    /**
     * Built lazily by getLibraryDownloader unless injected with setLibraryDownloader; it is not
     * parcelled.
     */
    private BaseLibraryDownloader libraryDownloader;

    public LibraryLoadInfoType getType() {
        return type;
    }

    public void setType(LibraryLoadInfoType Type) {
        this.type = Type;
    }

    /**
     * Prefers the id from the parsed cached library, then falls back to the local file name with
     * its suffix removed. The result is stored, so later calls skip the derivation. If neither
     * source is available, the empty or null value is returned as is.
     */
    public String getLibraryId() {
        if (StringUtils.isEmpty(libraryId)) {
            final Library library = getCachedLibrary();
            if (library != null) {
                libraryId = library.getLibraryId();
            } else if (localFile != null && localFile.exists()) {
                // For a file named abc-library.xml the first replace gives abc; the second covers
                // names without the .xml extension, such as abc-library giving abc.
                libraryId = localFile.getName().replace("-library.xml", "");
                libraryId = libraryId.replace("-library", "");
            }
        }

        return libraryId;
    }

    public void setLibraryId(final String LibraryId) {
        this.libraryId = LibraryId;
    }

    public File getLocalFile() {
        return localFile;
    }

    public void setLocalFile(final File LocalFile) {
        this.localFile = LocalFile;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(final String RemotePath) {
        this.remotePath = RemotePath;
    }

    public String getInitialLibraryXML() {
        return initialLibraryXML;
    }

    public void setInitialLibraryXML(final String InitialLoadLibraryXML) {
        this.initialLibraryXML = InitialLoadLibraryXML;
    }

    public String getInitialLibraryResources() {
        return initialLibraryResources;
    }

    public void setInitialLibraryResources(final String InitialLoadLibraryResources) {
        this.initialLibraryResources = InitialLoadLibraryResources;
    }

    public String getInitialLoadCatalog() {
        return initialLoadCatalog;
    }

    public void setInitialLoadCatalog(final String InitialLoadCatalog) {
        this.initialLoadCatalog = InitialLoadCatalog;
    }

    public String getSdCardLibraryXML() {
        return sdCardLibraryXML;
    }

    public void setSdCardLibraryXML(final String SDCardLoadLibraryXML) {
        this.sdCardLibraryXML = SDCardLoadLibraryXML;
    }

    public String getSdCardLibraryResources() {
        return sdCardLibraryResources;
    }

    public void setSdCardLibraryResources(final String SdCardLibraryResources) {
        this.sdCardLibraryResources = SdCardLibraryResources;
    }

    public String getSdCardLoadCatalog() {
        return sdCardLoadCatalog;
    }

    public void setSdCardLoadCatalog(final String SDCardLoadCatalog) {
        this.sdCardLoadCatalog = SDCardLoadCatalog;
    }

    public void setLibraryDownloader(final BaseLibraryDownloader libraryDownloader) {
        this.libraryDownloader = libraryDownloader;
    }

    public ImageContainer getLibraryImageContainer() {
        return libraryImageContainer;
    }

    public void setLibraryImageContainer(final ImageContainer libraryImageContainer) {
        this.libraryImageContainer = libraryImageContainer;
    }

    public void setLibraryTitle(final String libraryTitle) {
        this.libraryTitle = libraryTitle;
    }

    public boolean isAllowSDKLoad() {
        return allowSDKLoad;
    }

    public void setAllowSDKLoad(final boolean AllowSDKLoad) {
        this.allowSDKLoad = AllowSDKLoad;
    }


    public boolean isCdsUsesDefaultUsername() {
        return cdsUsesDefaultUsername;
    }

    public void setCdsUsesDefaultUsername(final boolean cdsUsesDefaultUsername) {
        this.cdsUsesDefaultUsername = cdsUsesDefaultUsername;
    }

    /**
     * Checks only that the cache file exists; it does not parse it.
     */
    public boolean hasCachedLibrary() {
        final File libraryXMLFile = getLibraryXMLFile();
        return libraryXMLFile.exists();
    }

    /**
     * Resetting both fields forces the next getCachedLibrary call to parse the XML again even if
     * its timestamp is unchanged.
     */
    public void clearCacheInfo() {
        lastLibraryLoaded = null;
        lastLibraryLoadedFileTime = 0;
    }

    /**
     * Returns null when the cache file does not exist. Otherwise it returns the memoised library,
     * re-parsing when the file was modified since the last parse or when no library is held. A
     * parse that yields null is retried on every call.
     */
    public Library getCachedLibrary() {
        final File libraryXMLFile = getLibraryXMLFile();
        if (!libraryXMLFile.exists()) {
            return null;
        }

        if (libraryXMLFile.lastModified() != lastLibraryLoadedFileTime || lastLibraryLoaded == null) {

            LogUtils.d("En cachedLibrary " + this);
            lastLibraryLoaded = ZenvaZoViewerApplication.getInstance().getInfoLibraryParser().parseLibraryDataWithLibraryLoadInfo(libraryXMLFile, this);
            // The timestamp is recorded only after parsing, so a parse that throws leaves the old
            // pair in place.
            lastLibraryLoadedFileTime = libraryXMLFile.lastModified();
        }

        return lastLibraryLoaded;
    }

    public File buildBaseDirectory() {
        return buildBaseDirectoryWithUsesDownloadFolder(usesDownloadFolder);
    }

    /**
     * Static so createFromApplicationExtras can compute paths before an instance exists. The
     * mkdirs result is ignored and the directory is returned whether or not it could be created.
     * Without the download folder, the base is the 480Libraries subfolder of the app data
     * directory.
     */
    public static File buildBaseDirectoryWithUsesDownloadFolder(final boolean usesDownloadFolder) {
        File baseDirectory;

        if (usesDownloadFolder) {
            baseDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            baseDirectory.mkdirs();
        } else {
            baseDirectory = new File(ZenvaZoViewerApplication.getInstance().getAppDataDir(), "480Libraries");
            baseDirectory.mkdirs();
        }
        return baseDirectory;
    }


    /**
     * Gives the cache location base/id/fileName, where id is the file name with its -library.xml
     * or -library suffix removed. For a file name abc-library.xml this is
     * base/abc/abc-library.xml. The id comes from the file name, not the libraryId field, so two
     * infos with the same file name share one cache file.
     */
    public File getLibraryXMLFile() {
        String libraryFileName;
        if (type.equals(LibraryLoadInfoType.FILE_SHARING) || type.equals(LibraryLoadInfoType.LOCAL_CDS)) {
            libraryFileName = getLocalFile().getName();
        } else {
            libraryFileName = FileUtils.getFileName(remotePath);
        }
        String libraryId = libraryFileName.replace("-library.xml", "").replace("-library", "");
        File libraryLocalPath = new File(new File(buildBaseDirectory(), libraryId), libraryFileName);
        return libraryLocalPath;
    }

    /**
     * Returns the per-library folder that removeLocalFiles deletes. The name comes from
     * FileUtils.getBaseName rather than the full file name, then the same suffixes are stripped as
     * in getLibraryXMLFile.
     */
    public File getLibraryLocalCacheBaseDir() {

        String libraryFileName;

        if (type.equals(LibraryLoadInfoType.FILE_SHARING) || type.equals(LibraryLoadInfoType.LOCAL_CDS)) {
            libraryFileName = FileUtils.getBaseName(getLocalFile());
        } else {
            libraryFileName = FileUtils.getBaseName(remotePath);
        }
        String libraryId = libraryFileName.replace("-library.xml", "").replace("-library", "");
        File libraryLocalPath = new File(buildBaseDirectory(), libraryId);
        return libraryLocalPath;
    }

    /**
     * The sync folder sits directly under the app data directory as sync_<libraryId>, outside the
     * base directory, whatever usesDownloadFolder is set to.
     */
    public File getLibraryLocalSyncBaseDir() {
        File rootDir = ZenvaZoViewerApplication.getInstance().getAppDataDir();
        return new File(rootDir, String.format("sync_%s", getLibraryId()));
    }

    /**
     * A title set by setter or parcel is returned without parsing. Otherwise the cached library is
     * used when present; failing that, the local file is parsed once, only its title is kept and
     * the parsed library is not stored in the cache.
     */
    public String getLibraryTitle() {
        if (libraryTitle == null) {
            if (hasCachedLibrary()) {
                Library sourceLibrary = getCachedLibrary();
                if (sourceLibrary != null) {
                    libraryTitle = sourceLibrary.getTitle();
                }
            } else if (getLocalFile() != null && getLocalFile().exists()) {
                final Library sourceLibrary = ZenvaZoViewerApplication.getInstance().getInfoLibraryParser().parseLibraryDataWithLibraryLoadInfo(getLocalFile(), this);
                if (sourceLibrary != null) {
                    libraryTitle = sourceLibrary.getTitle();
                }
            }
        }

        return libraryTitle;
    }

    /**
     * Resolved once and stored in the field, first from the cached library and otherwise from a
     * direct parse of the local file. A null result is not remembered, so the next call tries
     * again.
     */
    public ImageContainer getLibraryImage() {
        if (libraryImageContainer == null) {
            if (hasCachedLibrary()) {
                final Library sourceLibrary = getCachedLibrary();
                if (sourceLibrary != null) {
                    libraryImageContainer = sourceLibrary.getLibraryImageContainer();
                    // For the two local types, an image whose file is missing is looked up in the
                    // sync folder instead; if that also lacks it the container becomes null.
                    if (libraryImageContainer != null && !libraryImageContainer.getFile().exists() && (getType().equals(LibraryLoadInfoType.LOCAL_CDS) || getType().equals(LibraryLoadInfoType.FILE_SHARING))) {
                        libraryImageContainer = getSyncLibraryImageContainer(sourceLibrary);
                    }

                }
            } else if (getLocalFile() != null && getLocalFile().exists()) {

                final Library sourceLibrary = ZenvaZoViewerApplication.getInstance().getInfoLibraryParser().parseLibraryDataWithLibraryLoadInfo(getLocalFile(), this);
                if (sourceLibrary != null) {
                    libraryImageContainer = sourceLibrary.getLibraryImageContainer();


                    if (libraryImageContainer != null && !libraryImageContainer.getFile().exists() && (getType().equals(LibraryLoadInfoType.LOCAL_CDS) || getType().equals(LibraryLoadInfoType.FILE_SHARING))) {
                        libraryImageContainer = getSyncLibraryImageContainer(sourceLibrary);
                    }

                }
            }
        }


        return libraryImageContainer;
    }


    /**
     * Parses the local file on every call, ignoring both the in-memory cache and the stored
     * container, but it still overwrites the stored container. When the local file is absent it
     * returns whatever container was stored before.
     */
    public ImageContainer getLibraryImageNotCached() {
        if (getLocalFile() != null && getLocalFile().exists()) {

            final Library sourceLibrary = ZenvaZoViewerApplication.getInstance().getInfoLibraryParser().parseLibraryDataWithLibraryLoadInfo(getLocalFile(), this);
            if (sourceLibrary != null) {
                libraryImageContainer = sourceLibrary.getLibraryImageContainer();

                if (libraryImageContainer != null && !libraryImageContainer.getFile().exists() && (getType().equals(LibraryLoadInfoType.LOCAL_CDS) || getType().equals(LibraryLoadInfoType.FILE_SHARING))) {
                    libraryImageContainer = getSyncLibraryImageContainer(sourceLibrary);
                }
            }
        }
        return libraryImageContainer;
    }

    private ImageContainer getSyncLibraryImageContainer(final Library sourceLibrary) {
        File rootDir = ZenvaZoViewerApplication.getInstance().getAppDataDir();
        // Builds appData/sync_<libraryId>/<relative image path> from the libraryId field as it
        // currently stands, without calling getLibraryId.
        File localFile = new File(rootDir, String.format("sync_%s/%s", libraryId, sourceLibrary.getRelativeImagePath()));
        return localFile.exists() ? ImageContainer.imageWithLocalFile(localFile) : null;
    }

    /**
     * Seeds the cache only when the cache XML is missing and both asset names are configured;
     * otherwise it returns false without doing anything. A false result therefore also means
     * "already cached". An IOException from opening assets is logged and gives false.
     */
    public boolean processInitialLibraryPackage(final Context context) {
        boolean result = false;

        final File libraryXMLFile = getLibraryXMLFile();
        try {

            boolean existsLibraryXML = libraryXMLFile.exists();
            if (!existsLibraryXML && initialLibraryXML != null && initialLibraryResources != null) {

                // External storage takes precedence: if allowed and the XML exists under
                // 480Interactive/<libraryId>, that copy and its resources subfolder are used.
                if (allowSDKLoad) {

                    File initialLoadDir = new File(getSDCard480iResourcesDir(), getLibraryId());

                    File initialLibrarySDCardFile = new File(initialLoadDir, sdCardLibraryXML);
                    File initialLibraryResourcesSDCardDir = new File(initialLoadDir, "resources");
                    if (initialLibrarySDCardFile.exists()) {
                        final InputStream inputStreamInitialLibrary = new FileInputStream(initialLibrarySDCardFile);
                        // Returns this result directly, so the bundled assets are not tried even
                        // if the external copy fails.
                        return doProcessInitialLibraryPackage(inputStreamInitialLibrary, initialLibraryResourcesSDCardDir, libraryXMLFile);
                    }
                }

                final InputStream inputStreamInitialLibrary = context.getAssets().open(initialLibraryXML);
                final InputStream inputStreamInitialLibraryResources = context.getAssets().open(initialLibraryResources);

                result = doProcessInitialLibraryPackage(inputStreamInitialLibrary, inputStreamInitialLibraryResources, libraryXMLFile);
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }


        return result;
    }

    private File getSDCard480iResourcesDir() {
        return new File(FileUtils.getExternalStorageDirectory(), "480Interactive");
    }


    /**
     * Steps run in a fixed order: write the XML into the cache file, re-read it as the
     * downloader's old library, mark it completely downloaded, unpack the resources and then, for
     * full packages, sync catalogs. Any exception, including a null library after writing, yields
     * false. It returns true without work when either initial asset name is null.
     */
    public boolean doProcessInitialLibraryPackage(final InputStream inputStreamInitialLibrary, final InputStream inputStreamInitialLibraryResources, final File libraryXMLFile) {
        boolean result = true;
        try {
            if (initialLibraryXML != null && initialLibraryResources != null) {

                if (!getLibraryDownloader().processInitialLibraryXMLFileWithTargetFile(inputStreamInitialLibrary, libraryXMLFile)) {
                    throw new RuntimeException("Error inesperado procesando initial library XML");
                }

                // The downloader may have been created before this XML existed and captured an
                // older cached library, so the fresh one is read and set again.
                Library libraryOld = getLibraryDownloader().getCachedLibrary();
                getLibraryDownloader().setLibraryOld(libraryOld);
                libraryOld.setIsCompletelyDownloaded(true);

                if (!getLibraryDownloader().processInitialLibraryResourcesFile(inputStreamInitialLibraryResources)) {
                    throw new RuntimeException("Error inesperado procesando initial resources");
                }

                if (isInitialLibraryResourcesIsFull()) {
                    processLibraryResourcesFull(libraryOld);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Same sequence as the stream overload, except that resources are taken from a directory on
     * external storage rather than an asset stream.
     */
    public boolean doProcessInitialLibraryPackage(final InputStream inputStreamInitialLibrary, final File resourcesDir, final File libraryXMLFile) {
        boolean result = true;
        try {
            if (initialLibraryXML != null && initialLibraryResources != null) {

                if (!getLibraryDownloader().processInitialLibraryXMLFileWithTargetFile(inputStreamInitialLibrary, libraryXMLFile)) {
                    throw new RuntimeException("Error inesperado procesando initial library XML");
                }

                Library libraryOld = getLibraryDownloader().getCachedLibrary();
                getLibraryDownloader().setLibraryOld(libraryOld);
                libraryOld.setIsCompletelyDownloaded(true);

                if (!getLibraryDownloader().processInitialLibraryResourcesDir(resourcesDir)) {
                    throw new RuntimeException("Error inesperado procesando initial resources");
                }

                if (isInitialLibraryResourcesIsFull()) {
                    processLibraryResourcesFull(libraryOld);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;

    }

    /**
     * Re-parses the freshly written library through a separate local load info and synchronously
     * syncs each catalog that is not autodownloadable, marking it downloaded. Any failure is
     * rethrown as a RuntimeException, which the calling doProcessInitialLibraryPackage turns into
     * false. If that parse yields null, the loop throws and the result is false as well.
     */
    private void processLibraryResourcesFull(final Library libraryRemote) {
        LibraryLoadInfo libraryLoadInfoGood = libraryRemote.getLibraryLoadInfo();
        LibraryLoadInfo libraryLoadInfoLocal = buildLibraryLoadInfoLocalFromLibraryLoadInfo(libraryLoadInfoGood);
        Library libraryLocal = libraryLoadInfoLocal.getCachedLibrary();

        for (LibraryCatalog catalog : libraryLocal.getAllDescendantCatalogs()) {
            if (!catalog.isCatalogAutodownloadable()) {

                try {
                    LocalLibraryCatalogDownloader localLibraryCatalogDownloader = new LocalLibraryCatalogDownloader();
                    localLibraryCatalogDownloader.setLibraryCatalog(catalog);
                    if (!localLibraryCatalogDownloader.downloadSync()) {
                        throw new RuntimeException("Error inesperado procesando initial resources");
                    }
                    catalog.setIsDownloaded(true);
                } catch (Exception e) {
                    throw new RuntimeException("Error inesperado procesando initial resources");
                }

            }

        }

    }

    /**
     * For id abc and base B, the XML path is B/abc/abc-library.xml. An empty CDS base URL gives a
     * FILE_SHARING info; otherwise a LOCAL_CDS info is returned, with its config at
     * B/abc/abc-cds-config.xml.
     */
    private static LibraryLoadInfo buildLibraryLoadInfoLocalFromLibraryLoadInfo(final LibraryLoadInfo libraryLoadInfoGood) {
        File libraryLocalPath = new File(new File(libraryLoadInfoGood.buildBaseDirectory(), libraryLoadInfoGood.getLibraryId()), String.format("%s-library.xml", libraryLoadInfoGood.getLibraryId()));

        LibraryLoadInfo libraryLoadInfo;
        if (StringUtils.isEmpty(libraryLoadInfoGood.getCdsBaseUrl())) {
            libraryLoadInfo = LibraryLoadInfo.localLibraryWithPath(libraryLocalPath, libraryLoadInfoGood.getLibraryId());
        } else {
            File libraryCDSConfigPath = new File(new File(libraryLoadInfoGood.buildBaseDirectory(), libraryLoadInfoGood.getLibraryId()), String.format("%s-cds-config.xml", libraryLoadInfoGood.getLibraryId()));
            libraryLoadInfo = LibraryLoadInfo.localCdsLibraryWithFile(libraryLocalPath, libraryCDSConfigPath, libraryLoadInfoGood.getLibraryId());
        }
        return libraryLoadInfo;
    }

    /**
     * Tries the external-storage catalog first when allowed. Both branches look for
     * sdCardLoadCatalog under 480Interactive/<libraryId>, and if it exists its result is returned
     * without trying assets. Otherwise the initialLoadCatalog asset is processed. The catalog is
     * marked downloaded only on success; no configured source or any exception gives false.
     */
    public boolean processInitialCatalog(final Context context, final LibraryCatalog libraryCatalog) {
        boolean result = false;
        try {
            if (allowSDKLoad) {

                if (libraryCatalog.getLibrary().isCompressedResources()) {
                    File initialLoadDir = new File(getSDCard480iResourcesDir(), getLibraryId());
                    File initialCatalogFile = new File(initialLoadDir, sdCardLoadCatalog);

                    if (initialCatalogFile.exists()) {
                        BaseLibraryCatalogDownloader baseLibraryCatalogDownloader = getCatalogDownloaderForCatalog(libraryCatalog);
                        result = baseLibraryCatalogDownloader.processInteractiveFileOrDirectory(initialCatalogFile);

                        if (result) {
                            libraryCatalog.setIsDownloaded(true);
                        }
                        return result;
                    }

                } else {
                    File initialLoadDir = new File(getSDCard480iResourcesDir(), getLibraryId());
                    File initialCatalogXMLFile = new File(initialLoadDir, sdCardLoadCatalog);

                    if (initialCatalogXMLFile.exists()) {
                        BaseLibraryCatalogDownloader baseLibraryCatalogDownloader = getCatalogDownloaderForCatalog(libraryCatalog);
                        result = baseLibraryCatalogDownloader.processInteractiveFileOrDirectory(initialCatalogXMLFile);
                        if (result) {
                            libraryCatalog.setIsDownloaded(true);
                        }
                        return result;
                    }
                }
            }

            if (initialLoadCatalog != null) {
                final InputStream is = context.getAssets().open(initialLoadCatalog);
                BaseLibraryCatalogDownloader baseLibraryCatalogDownloader = getCatalogDownloaderForCatalog(libraryCatalog);
                result = baseLibraryCatalogDownloader.processInteractiveFileInitialLoad(is);
                if (result) {
                    libraryCatalog.setIsDownloaded(true);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Deletes the sync folder and then the cache folder, but the return value reflects only the
     * cache folder deletion. The in-memory library stays until clearCacheInfo is called.
     */
    public boolean removeLocalFiles() {


        File localSyncBaseDir = getLibraryLocalSyncBaseDir();
        if (localSyncBaseDir != null) {
            FileUtils.deleteDirectory(localSyncBaseDir, true);
        }

        File localCacheBaseDir = getLibraryLocalCacheBaseDir();
        boolean deleteDirectory = FileUtils.deleteDirectory(localCacheBaseDir, true);


        return deleteDirectory;
    }

    /**
     * Returns an empty list, not null, when no cached library exists. Each catalog is given the
     * parsed library before its checks run.
     */
    public ArrayList<LibraryCatalog> getDownloadedCatalogsAndValid() {
        Library library = getCachedLibrary();
        ArrayList<LibraryCatalog> libraryCatalogs = new ArrayList<LibraryCatalog>();

        if (library != null) {
            for (final LibraryCatalog libraryCatalog : library.getAllDescendantCatalogs()) {
                libraryCatalog.setLibrary(library);
                if (libraryCatalog.canBeBought() && !libraryCatalog.isBoughtNow()) {
                    //No lo aniadimos a la cola porque hay que comprarlo
                    continue;
                }

                if (libraryCatalog.isCatalogAutodownloadable()) {
                    //Item no valido
                    continue;
                }

                if (!libraryCatalog.isDownloaded()) {
                    //Item no descargado
                    continue;
                }
                libraryCatalogs.add(libraryCatalog);
            }

        }
        return libraryCatalogs;
    }

    /**
     * Argument order is id then path here, but path then id in remoteLibraryWithPath.
     */
    public static LibraryLoadInfo remoteLibraryWithIdAndRemotePath(final String LibraryId, final String RemotePath) {
        final LibraryLoadInfo loadInfo = new LibraryLoadInfo();
        loadInfo.type = LibraryLoadInfoType.REMOTE_LIBRARY_ID;
        loadInfo.remotePath = RemotePath;
        loadInfo.libraryId = LibraryId;
        return loadInfo;
    }

    public static LibraryLoadInfo remoteLibraryWithPath(String RemotePath, String LibraryId) {
        final LibraryLoadInfo loadInfo = new LibraryLoadInfo();
        loadInfo.type = LibraryLoadInfoType.ABSOLUTE_URL;
        loadInfo.remotePath = RemotePath;
        loadInfo.libraryId = LibraryId;
        return loadInfo;
    }

    public static LibraryLoadInfo localLibraryWithPath(File LocalFilePath,String LibraryId) {
        LibraryLoadInfo loadInfo = new LibraryLoadInfo();
        loadInfo.type = LibraryLoadInfoType.FILE_SHARING;
        loadInfo.localFile = LocalFilePath;
        loadInfo.libraryId = LibraryId;
        return loadInfo;
    }

    /**
     * The config path is stored as an absolute path string, while the library file is kept as a
     * File.
     */
    public static LibraryLoadInfo localCdsLibraryWithFile(File CdsLocalFilePath, File CDSConfigPath, String LibraryId) {
        LibraryLoadInfo loadInfo = new LibraryLoadInfo();
        loadInfo.type = LibraryLoadInfoType.LOCAL_CDS;
        loadInfo.localFile = CdsLocalFilePath;
        loadInfo.cdsConfigPath = CDSConfigPath.getAbsolutePath();
        loadInfo.libraryId = LibraryId;
        return loadInfo;
    }

    /**
     * The config URL may be null, as createFromApplicationExtras passes it.
     */
    public static LibraryLoadInfo remoteCdsLibraryWithPath(String RemoteUrl, final String cdsConfigUrl, final String CdsBaseUrl, String LibraryId) {
        LibraryLoadInfo loadInfo = new LibraryLoadInfo();
        loadInfo.type = LibraryLoadInfoType.REMOTE_CDS;
        loadInfo.cdsConfigPath = cdsConfigUrl;
        loadInfo.remotePath = RemoteUrl;
        loadInfo.cdsBaseUrl=CdsBaseUrl;
        loadInfo.libraryId = LibraryId;
        return loadInfo;
    }

    /**
     * A new downloader is built on every call. Local types use a local catalog downloader only for
     * catalogs whose path is local; remote types always get a remote one.
     */
    public BaseLibraryCatalogDownloader getCatalogDownloaderForCatalog(final LibraryCatalog libraryCatalog) {
        BaseLibraryCatalogDownloader baseLibraryCatalogDownloader;
        if (type.equals(LibraryLoadInfoType.FILE_SHARING) || type.equals(LibraryLoadInfoType.LOCAL_CDS)) {
            if (libraryCatalog.isPathLocal()) {

                LocalLibraryCatalogDownloader localDownloader = new LocalLibraryCatalogDownloader();
                baseLibraryCatalogDownloader = localDownloader;
                localDownloader.setLibraryLoadInfo(this);
                localDownloader.setLibraryCatalog(libraryCatalog);
            } else {
                RemoteLibraryCatalogDownloader remoteLibraryCatalogDownloader = new RemoteLibraryCatalogDownloader();
                baseLibraryCatalogDownloader = remoteLibraryCatalogDownloader;
                remoteLibraryCatalogDownloader.setLibraryLoadInfo(this);
                remoteLibraryCatalogDownloader.setLibraryCatalog(libraryCatalog);
            }
        } else {
            RemoteLibraryCatalogDownloader remoteLibraryCatalogDownloader = new RemoteLibraryCatalogDownloader();
            baseLibraryCatalogDownloader = remoteLibraryCatalogDownloader;
            remoteLibraryCatalogDownloader.setLibraryLoadInfo(this);
            remoteLibraryCatalogDownloader.setLibraryCatalog(libraryCatalog);
        }
        return baseLibraryCatalogDownloader;
    }


    /**
     * Built once and reused, so a later change of type does not swap it. The remote variant logs
     * and ignores a failure to read its old library, leaving libraryOld unset, while the local
     * variant lets such a failure propagate.
     */
    public BaseLibraryDownloader getLibraryDownloader() {
        if (libraryDownloader == null) {
            if (type.equals(LibraryLoadInfoType.FILE_SHARING) || type.equals(LibraryLoadInfoType.LOCAL_CDS)) {
                final LocalLibraryDownloader localLibraryDownloader = new LocalLibraryDownloader();
                localLibraryDownloader.setLibraryLoadInfo(this);

                final Library libraryOld = localLibraryDownloader.getCachedLibrary();
                localLibraryDownloader.setLibraryOld(libraryOld);
                libraryDownloader = localLibraryDownloader;
            } else {
                RemoteLibraryDownloader remoteLibraryDownloader = new RemoteLibraryDownloader();
                remoteLibraryDownloader.setLibraryLoadInfo(this);
                try {
                    remoteLibraryDownloader.setLibraryOld(remoteLibraryDownloader.getCachedLibrary());
                } catch (Exception e) {
                    LogUtils.e(e);
                }
                libraryDownloader = remoteLibraryDownloader;
            }

        }
        return libraryDownloader;
    }


    /**
     * Paths starting with http, which includes https, are returned unchanged. Relative paths are
     * resolved against the local file's folder for local types, or appended after the remote base
     * URL as base/path for remote types, so cat.zip becomes B/cat.zip for base URL B. Any other
     * type gives null.
     */
    public String processCatalogPath(String path) {
        if (!path.startsWith("http")) {
            if (type.equals(LibraryLoadInfoType.FILE_SHARING)) {
                File parentFolder = localFile.getParentFile();
                File catalogFile = new File(parentFolder, path);

                path = catalogFile.getAbsolutePath();

            } else if (type.equals(LibraryLoadInfoType.REMOTE_LIBRARY_ID)) {
                String baseUrl = URLUtils.getBaseUrl(this.remotePath);
                path = String.format("%s/%s", baseUrl, path);

            } else if (type.equals(LibraryLoadInfoType.ABSOLUTE_URL)) {
                String baseUrl = URLUtils.getBaseUrl(this.remotePath);
                path = String.format("%s/%s", baseUrl, path);

            } else if (type.equals(LibraryLoadInfoType.REMOTE_CDS)) {

                String baseUrl = URLUtils.getBaseUrl(remotePath);
                path = String.format("%s/%s", baseUrl, path);

            } else if (type.equals(LibraryLoadInfoType.LOCAL_CDS)) {

                File parentFolder = localFile.getParentFile();
                File catalogFile = new File(parentFolder, path);

                path = catalogFile.getAbsolutePath();

            } else {
                path = null;
            }
        }


        return path;
    }

    public String getCdsConfigPath() {
        return cdsConfigPath;
    }

    public void setCdsConfigPath(String cdsConfigPath) {
        this.cdsConfigPath = cdsConfigPath;
    }

    public String getCdsBaseUrl() {
        return cdsBaseUrl;
    }

    public void setCdsBaseUrl(String cdsBaseUrl) {
        this.cdsBaseUrl = cdsBaseUrl;
    }


    /**
     * Fields are written in a fixed order that readFromParcel must mirror exactly. The parsed
     * library, its timestamp, the image container and the downloader are not written and are
     * rebuilt lazily after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(remotePath);
        dest.writeString(libraryId);
        dest.writeString(cdsBaseUrl);
        dest.writeString(cdsConfigPath);
        ParcelableUtils.encodeBoolean(dest, cdsStrict);
        dest.writeString(libraryTitle);
        dest.writeString(initialLibraryXML);
        dest.writeString(initialLibraryResources);
        ParcelableUtils.encodeBoolean(dest, initialLibraryResourcesIsFull);
        dest.writeString(initialLoadCatalog);
        dest.writeString(sdCardLibraryXML);
        dest.writeString(sdCardLibraryResources);
        dest.writeString(sdCardLoadCatalog);
        ParcelableUtils.encodeBoolean(dest, allowSDKLoad);
        // The File is sent as its absolute path, with null standing for no local file.
        if (localFile != null) {
            dest.writeString(localFile.getAbsolutePath());
        } else {
            dest.writeString(null);
        }
        ParcelableUtils.encodeBoolean(dest, cdsUsesDefaultUsername);
        // Fields from here on come after all the others, so the reader can stop at any of them
        // without disturbing earlier values.
        dest.writeString(listValidApplicationPublicationsPath);
        dest.writeString(initialFolderId);
        dest.writeString(passwordAlgorithm);
        ParcelableUtils.encodeBoolean(dest, usesDownloadFolder);

    }

    /**
     * Reads in the write order. Failures in the trailing fields are swallowed, so those fields
     * keep their defaults or the values read before the failure.
     */
    private void readFromParcel(Parcel in) {
        type = LibraryLoadInfoType.valueOf(in.readString());
        remotePath = in.readString();
        libraryId = in.readString();
        cdsBaseUrl = in.readString();
        cdsConfigPath = in.readString();
        cdsStrict = ParcelableUtils.decodeBoolean(in);
        libraryTitle = in.readString();
        initialLibraryXML = in.readString();
        initialLibraryResources = in.readString();
        initialLibraryResourcesIsFull = ParcelableUtils.decodeBoolean(in);
        initialLoadCatalog = in.readString();
        sdCardLibraryXML = in.readString();
        sdCardLibraryResources = in.readString();
        sdCardLoadCatalog = in.readString();
        allowSDKLoad = ParcelableUtils.decodeBoolean(in);
        String localFileStr = in.readString();
        if (localFileStr != null) {
            localFile = new File(localFileStr);
        }

        // Fields below may be missing in parcels written by older versions
        try {
            cdsUsesDefaultUsername = ParcelableUtils.decodeBoolean(in);
            listValidApplicationPublicationsPath = in.readString();
            initialFolderId = in.readString();
            passwordAlgorithm = in.readString();
        } catch (Exception e) {
        }
        // A null here would make processPassword hash anyway; restoring MD5 keeps the stored value
        // consistent with the initializer default.
        if (passwordAlgorithm == null) {
            passwordAlgorithm = PASSWORD_ALGORITHM_MD5;
        }
        try {
            usesDownloadFolder = ParcelableUtils.decodeBoolean(in);
        } catch (Exception e) {
        }

    }


    public boolean isCdsStrict() {
        return cdsStrict;
    }

    public void setCdsStrict(boolean cdsStrict) {
        this.cdsStrict = cdsStrict;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Identity depends on type: the local file for the local types, id plus path for
     * REMOTE_LIBRARY_ID, and the path alone for ABSOLUTE_URL and REMOTE_CDS. Titles, asset names
     * and flags are ignored. Any other type makes all instances of that type equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LibraryLoadInfo other = (LibraryLoadInfo) obj;
        if (!type.equals(other.type)) {
            return false;
        }
        // The same fields as hashCode, compared one by one.
        if (type.equals(LibraryLoadInfoType.FILE_SHARING) || type.equals(LibraryLoadInfoType.LOCAL_CDS)) {
            return localFile.equals(other.localFile);
        } else if (type.equals(LibraryLoadInfoType.REMOTE_LIBRARY_ID)) {
            return libraryId.equals(other.libraryId) && remotePath.equals(other.remotePath);
        } else if (type.equals(LibraryLoadInfoType.ABSOLUTE_URL) || type.equals(LibraryLoadInfoType.REMOTE_CDS)) {
            return remotePath.equals(other.remotePath);
        }
        return true;
    }

    /**
     * Adds the hashes of the same fields equals compares, so equal instances hash alike; a type
     * outside the listed ones hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        if (type.equals(LibraryLoadInfoType.FILE_SHARING) || type.equals(LibraryLoadInfoType.LOCAL_CDS)) {
            hash += type.hashCode();
            hash += localFile.hashCode();
        } else if (type.equals(LibraryLoadInfoType.REMOTE_LIBRARY_ID)) {
            hash += type.hashCode();
            hash += libraryId.hashCode();
            hash += remotePath.hashCode();
        } else if (type.equals(LibraryLoadInfoType.ABSOLUTE_URL) || type.equals(LibraryLoadInfoType.REMOTE_CDS)) {

            hash += type.hashCode();
            hash += remotePath.hashCode();
        }
        return hash;
    }

    public boolean useCDS() {
        return type.equals(LibraryLoadInfoType.LOCAL_CDS) || type.equals(LibraryLoadInfoType.REMOTE_CDS);
    }

    /**
     * True when either the asset or the external-storage catalog name is set, even though
     * processInitialCatalog uses the external one only when allowSDKLoad is on.
     */
    public boolean hasInitialLoadCatalog() {
        return this.initialLoadCatalog != null || this.sdCardLoadCatalog != null;
    }

    public boolean hasInitialLibraryXML() {
        return this.initialLibraryXML != null || this.sdCardLibraryXML != null;
    }

    public String getListValidApplicationPublicationsPath() {
        return listValidApplicationPublicationsPath;
    }

    public void setListValidApplicationPublicationsPath(String listValidApplicationPublicationsPath) {
        this.listValidApplicationPublicationsPath = listValidApplicationPublicationsPath;
    }

    public String getInitialFolderId() {
        return initialFolderId;
    }

    public void setInitialFolderId(String initialFolderId) {
        this.initialFolderId = initialFolderId;
    }

    /**
     * Reads the app's manifest meta-data. The library id is read with get().toString(), so a
     * numeric manifest value, which Android stores as a number, still works. A missing id or
     * meta-data bundle throws. CDS mode gives REMOTE_CDS; otherwise an empty URL gives a local
     * FILE_SHARING path and a URL gives ABSOLUTE_URL.
     */
    public static LibraryLoadInfo createFromApplicationExtras(final Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle aBundle = ai.metaData;

        final String libraryUrl = aBundle.getString(ZenvaZoConstants.METADATA_LIBRARY_URL);
        final String libraryId = aBundle.get(ZenvaZoConstants.METADATA_LIBRARY_ID).toString();
        final String initialLoadLibraryXML = aBundle.getString(ZenvaZoConstants.METADATA_INITIAL_LOAD_LIBRARY_XML);
        final String initialLoadLibraryResources = aBundle.getString(ZenvaZoConstants.METADATA_INITIAL_LOAD_LIBRARY_RESOURCES);
        final String initialLoadLibraryResourcesFull = aBundle.getString(ZenvaZoConstants.METADATA_INITIAL_LOAD_LIBRARY_RESOURCES_FULL);
        final String initialLoadCatalog = aBundle.getString(ZenvaZoConstants.METADATA_INITIAL_LOAD_CATALOG);
        final String sdCardLoadLibraryXML = aBundle.getString(ZenvaZoConstants.METADATA_SDCARD_LOAD_LIBRARY_XML);
        final String sdCardLoadLibraryResources = aBundle.getString(ZenvaZoConstants.METADATA_SDCARD_LOAD_LIBRARY_RESOURCES);
        final String sdCardLoadCatalog = aBundle.getString(ZenvaZoConstants.METADATA_SDCARD_LOAD_CATALOG);
        final boolean allowSDKLoad = aBundle.getBoolean(ZenvaZoConstants.METADATA_ALLOW_SDCARD_LOAD, false);
        final boolean usesDownloadFolder = aBundle.getBoolean(ZenvaZoConstants.METADATA_USES_DOWNLOAD_FOLDER, false);


        LibraryLoadInfo libraryLoadInfo;
        if (ZenvaZoViewerApplication.getInstance().useCDSForLibraryLoad()) {
            final String passwordAlgorithmValue = aBundle.getString(ZenvaZoConstants.METADATA_PASSWORD_ALGORITHM);

            libraryLoadInfo = LibraryLoadInfo.remoteCdsLibraryWithPath(libraryUrl, null, ZenvaZoViewerApplication.getInstance().getCDSBaseUrl(), libraryId);
            libraryLoadInfo.setCdsUsesDefaultUsername(ZenvaZoViewerApplication.getInstance().usesCDSDefaultUsername());
            // An empty or missing algorithm keeps the MD5 default.
            if (!StringUtils.isEmpty(passwordAlgorithmValue)) {
                libraryLoadInfo.setPasswordAlgorithm(passwordAlgorithmValue);

            }

        } else {

            if (StringUtils.isEmpty(libraryUrl)) {
                // For id abc the path is base/abc/abc-library.xml, where base is chosen from the
                // metadata flag because the instance does not yet exist.
                libraryLoadInfo = localLibraryWithPath(new File(new File(buildBaseDirectoryWithUsesDownloadFolder(usesDownloadFolder), libraryId), String.format("%s-library.xml", libraryId)), libraryId);
            } else {
                libraryLoadInfo = remoteLibraryWithPath(libraryUrl, libraryId);
            }
        }

        libraryLoadInfo.setInitialLibraryXML(initialLoadLibraryXML);
        libraryLoadInfo.setInitialLibraryResources(initialLoadLibraryResources);
        libraryLoadInfo.setInitialLoadCatalog(initialLoadCatalog);
        libraryLoadInfo.setSdCardLibraryXML(sdCardLoadLibraryXML);
        libraryLoadInfo.setSdCardLibraryResources(sdCardLoadLibraryResources);
        libraryLoadInfo.setSdCardLoadCatalog(sdCardLoadCatalog);
        // Applied to every type, so buildLibraryLoadInfoLocalFromLibraryLoadInfo yields a
        // LOCAL_CDS info whenever the application returns a non-empty CDS base URL.
        libraryLoadInfo.setCdsBaseUrl(ZenvaZoViewerApplication.getInstance().getCDSBaseUrl());
        libraryLoadInfo.setLibraryId(libraryId);
        libraryLoadInfo.setAllowSDKLoad(allowSDKLoad);
        libraryLoadInfo.setUsesDownloadFolder(usesDownloadFolder);

        // When both resource keys are present, the full one replaces the plain one and enables the
        // catalog sync during seeding.
        if (initialLoadLibraryResourcesFull != null) {
            libraryLoadInfo.setInitialLibraryResources(initialLoadLibraryResourcesFull);
            libraryLoadInfo.setInitialLibraryResourcesIsFull(true);
        }
        return libraryLoadInfo;
    }

    public boolean isUsesDownloadFolder() {
        return usesDownloadFolder;
    }

    public void setUsesDownloadFolder(final boolean usesDownloadFolder) {
        this.usesDownloadFolder = usesDownloadFolder;
    }

    public boolean isInitialLibraryResourcesIsFull() {
        return initialLibraryResourcesIsFull;
    }

    public void setInitialLibraryResourcesIsFull(final boolean initialLoadLibraryResourcesFull) {
        this.initialLibraryResourcesIsFull = initialLoadLibraryResourcesFull;
    }

    public String getPasswordAlgorithm() {
        return passwordAlgorithm;
    }

    /**
     * Null is ignored, so the field keeps its previous value, MD5 by default.
     */
    public void setPasswordAlgorithm(final String passwordAlgorithm) {
        if (passwordAlgorithm != null) {
            this.passwordAlgorithm = passwordAlgorithm;
        }
    }

    /**
     * Returns null when the cache file is missing or hashing throws.
     */
    public String getLibraryXMLMD5() {
        final File libraryXMLFile = getLibraryXMLFile();
        if (libraryXMLFile != null && libraryXMLFile.exists()) {
            try {
                return MD5Utils.calculateMD5(libraryXMLFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null or empty passwords are returned unchanged, as is any password when the algorithm is
     * PLAIN; any other algorithm string, recognised or not, hashes with MD5.
     */
    public String processPassword(String password) {
        if (password != null && !password.isEmpty() && !PASSWORD_ALGORITHM_PLAIN.equals(passwordAlgorithm)) {
            return MD5Utils.calculateMD5(password);
        } else {
            return password;
        }
    }
}
