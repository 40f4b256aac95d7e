/*
 * Exercises the library model, its load descriptors and the downloader under Robolectric, with a
 * temporary folder and a local HTTP server serving remote files. Helpers build library XML,
 * single-entry zip archives and files on disk. A listener turns each downloader callback into a
 * string in a blocking queue, so a test can wait for the events in the order they arrive. The
 * tests cover the bundled initial package, remote and shared-folder downloads, version and minimum
 * app version checks, parsing rules, folder navigation and search, parcel round trips, catalog
 * path resolution and local file removal.
 */
package com.zenmeren.cointeractiveviewer;

import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.customviews.HeaderGridView2;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.ILibraryDownloaderListener;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalogStatus;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.server.PublisherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so two tests can each create
     * a "site" folder without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared catalog fragment with two device languages. c1 has a padded title to check trimming,
     * c2 is only in English, and folder f holds c3, a PDF with a SKU, and c4, a map-type WEB
     * catalog. The parsing, folder and downloaded-catalog tests all read it.
     */
    private static final String CATALOGS =
            "<deviceLanguage>es</deviceLanguage><deviceLanguage>en</deviceLanguage>"
            + "<catalog><catalogId>c1</catalogId><catalogType>PDF</catalogType><title> Uno </title><path>c1.pdf</path></catalog>"
            + "<catalog><catalogId>c2</catalogId><catalogType>PDF</catalogType><title>Dos</title><language>en</language></catalog>"
            + "<catalog><catalogId>f</catalogId><catalogType>FOLDER</catalogType><title>Carpeta</title>"
            + "<child><catalogId>c3</catalogId><catalogType>PDF</catalogType><title>Tres</title><path>c3.pdf</path><sku>sku.c3</sku></child>"
            + "<child><catalogId>c4</catalogId><catalogType>WEB</catalogType><catalogWebType>GOOGLE_MAPS</catalogWebType><title>Cuatro</title></child>"
            + "</catalog>";

    /**
     * The title spans lines and contains an escaped ampersand, so parsing must both unescape and
     * trim it. For example, xml("1", "") is a library "lib" at version 1 with no catalogs.
     */
    private static String xml(String version, String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><library><libraryId>lib</libraryId><version>" + version
                + "</version><title>\n   Mi biblioteca &amp; más\n</title>" + content + "</library>";
    }

    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream before toByteArray is read, and closing writes the
        // archive's central directory; read earlier, the bytes would not form a complete zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static File write(File file, byte[] data) throws Exception {
        // mkdirs lets nested targets such as resources/images/logo.png be written in one call.
        // Files.write creates or truncates the file, so rewriting lib-library.xml replaces the
        // earlier version.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private static File write(File file, String text) throws Exception {
        return write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A shared-files library, as the app reads one put in its own folder.
     */
    private static LibraryLoadInfo localLibrary(String content) throws Exception {
        // The folder is the non-download base directory plus the library id, with the XML named
        // "<id>-library.xml". It is always written as version 3, which the shared-files test
        // expects to see as "newInfo 3".
        File file = new File(new File(LibraryLoadInfo.buildBaseDirectoryWithUsesDownloadFolder(false), "lib"), "lib-library.xml");
        write(file, xml("3", content));
        return LibraryLoadInfo.localLibraryWithPath(file, "lib");
    }

    /**
     * Records downloader callbacks. The fields are volatile because the callbacks may arrive on
     * another thread than the test.
     */
    private static class Recorder implements ILibraryDownloaderListener {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        volatile Library library;
        volatile long downloadedSize;

        String next() throws InterruptedException {
            // Waits at most 20 seconds and returns null on timeout, so a missing callback fails
            // the following assertEquals instead of hanging the test.
            return events.poll(20, TimeUnit.SECONDS);
        }

        public void libraryNewInfoFound(Library library) {
            this.library = library;
            events.add("newInfo " + library.getVersion());
        }

        public void libraryAppUpdateNeeded(Library library) {
            events.add("appUpdate " + library.getVersion());
        }

        public void libraryNoNewInfoFound() {
            events.add("noNewInfo");
        }

        public void libraryErrorRetrievingNewInfo() {
            events.add("errorRetrieving");
        }

        /**
         * Start and count callbacks queue nothing, because no test asserts on them; only the final
         * progress value is kept.
         */
        public void libraryDownloadStarted(int numItemsToDownload) {
        }

        public void libraryDownloadProcessChanged(int numItemsDownloaded) {
        }

        public void libraryDownloadProgressStarted(long totalSize) {
        }

        public void libraryDownloadProgressChanged(long downloadedSize, long totalSize) {
            this.downloadedSize = downloadedSize;
        }

        public void libraryDownloadFinished(Library library) {
            // As the kiosk does.
            library.setIsCompletelyDownloaded(true);
            // Keeps the finished library so tests can check it is the same instance the load info
            // now caches.
            this.library = library;
            events.add("finished " + library.getVersion());
        }

        public void libraryDownloadError(String message) {
            events.add("error");
        }

        public void libraryDownloadStopped() {
        }
    }

    @Test
    public void bundledInitialLibraryIsUnpackedAndShown() throws Exception {
        ZenvaZoViewerApplication app = ZenvaZoViewerApplication.getInstance();
        LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(app);
        // The first call unpacks the bundled package and returns true; the second call below
        // returns false once the library is cached.
        assertTrue(info.processInitialLibraryPackage(app));
        Library library = info.getCachedLibrary();
        assertTrue(library.isCompletelyDownloaded());
        assertTrue(new File(library.getLocalDir(), "guia.png").exists());
        assertEquals(LibraryCatalogStatus.NOT_DOWNLOADED, library.getCatalogWithId("guia").getStatus());
        assertFalse("already cached", info.processInitialLibraryPackage(app));

        LibraryMenuActivity kiosk = Robolectric.buildActivity(LibraryMenuActivity.class).setup().get();
        // Runs work posted to the main looper so the grid adapter is filled before its count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((HeaderGridView2) kiosk.findViewById(R.id.category_list_gridview)).getOriginalAdapter().getCount());

        // The same package read from the SD card folder: the XML and a resources folder.
        LibraryLoadInfo sdInfo = LibraryLoadInfo.remoteLibraryWithPath("http://localhost:1/sd-library.xml", "sd");
        sdInfo.setInitialLibraryXML("sd-library.xml");
        sdInfo.setInitialLibraryResources("sd-resources.zip");
        sdInfo.setSdCardLibraryXML("sd-library.xml");
        sdInfo.setAllowSDKLoad(true);
        File sdDir = new File(Environment.getExternalStorageDirectory(), "480Interactive/sd");
        // The id is swapped from lib to sd to match the load info, and the version is set to 7, so
        // the assertion below shows this copy was read and not the bundled one.
        write(new File(sdDir, "sd-library.xml"), xml("7", "").replace(">lib<", ">sd<"));
        // Resources here are a plain folder next to the XML rather than a zip; the check below
        // expects images/logo.png under the library's local dir.
        write(new File(sdDir, "resources/images/logo.png"), "png");
        assertTrue(sdInfo.processInitialLibraryPackage(app));
        assertEquals("7", sdInfo.getCachedLibrary().getVersion());
        assertTrue(new File(sdInfo.getCachedLibrary().getLocalDir(), "images/logo.png").exists());
        assertFalse(sdInfo.processInitialLibraryPackage(app));
    }

    @Test
    public void fullInitialResourcesBringEveryCatalogInAsDownloaded() throws Exception {
        ZenvaZoViewerApplication app = ZenvaZoViewerApplication.getInstance();
        // The metadata must be set before createFromApplicationExtras reads it, or the
        // full-resources option is not picked up.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("INITIAL_LOAD_LIBRARY_RESOURCES_FULL", "sample-resources.zip");
        LibraryLoadInfo info = LibraryLoadInfo.createFromApplicationExtras(app);
        assertTrue(info.processInitialLibraryPackage(app));
        Library library = info.getCachedLibrary();
        // The bundled sample is expected to hold five catalogs, and the full resources mark each
        // one DOWNLOADED.
        assertEquals(5, library.getAllDescendantCatalogs().size());
        for (LibraryCatalog catalog : library.getAllDescendantCatalogs()) {
            assertEquals(catalog.getCatalogId(), LibraryCatalogStatus.DOWNLOADED, catalog.getStatus());
        }
        assertTrue(library.getCatalogWithId("ofertas").getLocalFile().exists());
    }

    @Test
    public void remoteLibraryIsDownloadedAndANewerVersionFound() throws Exception {
        File site = tmp.newFolder("site");
        write(new File(site, "lib-library.xml"), xml("1", ""));
        write(new File(site, "lib-resources.zip"), zip("images/logo.png", "png"));
        HttpServer server = PublisherServer.start(site, 0);
        try {
            // The URL uses the port the server reports, so it does not depend on a fixed port.
            LibraryLoadInfo info = LibraryLoadInfo.remoteLibraryWithPath("http://localhost:" + server.getAddress().getPort() + "/lib-library.xml", "lib");
            BaseLibraryDownloader downloader = info.getLibraryDownloader();
            Recorder recorder = new Recorder();
            downloader.setDownloaderListener(recorder);

            // startDownload(null) only fetches and compares the XML. The library is cached only
            // after its resources finish, as the null check below shows.
            downloader.startDownload(null);
            assertEquals("newInfo 1", recorder.next());
            assertNull("not cached before its resources", info.getCachedLibrary());
            downloader.startDownloadLibraryResources(recorder.library);
            assertEquals("finished 1", recorder.next());
            assertSame(info.getCachedLibrary(), recorder.library);
            assertTrue(new File(recorder.library.getLocalDir(), "images/logo.png").exists());
            // The last progress value must equal the size of the zip on the site, meaning the
            // whole archive was counted.
            assertEquals(new File(site, "lib-resources.zip").length(), recorder.downloadedSize);

            // Fetching the same version again reports noNewInfo.
            downloader.startDownload(null);
            assertEquals("noNewInfo", recorder.next());

            // Raising the served version to 2 makes the next check report new info.
            write(new File(site, "lib-library.xml"), xml("2", ""));
            downloader.startDownload(null);
            assertEquals("newInfo 2", recorder.next());
            downloader.startDownloadLibraryResources(recorder.library);
            assertEquals("finished 2", recorder.next());
            assertEquals("2", info.getCachedLibrary().getVersion());
            assertFalse(downloader.isDownloading());
        } finally {
            // Stops with no delay so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void sharedFilesLibraryUnpacksItsResourcesOnce() throws Exception {
        LibraryLoadInfo info = localLibrary("");
        File folder = info.getLocalFile().getParentFile();
        // The resources zip sits beside the XML, where the shared-files loader looks for it.
        write(new File(folder, "lib-resources.zip"), zip("images/logo.png", "png"));
        BaseLibraryDownloader downloader = info.getLibraryDownloader();
        Recorder recorder = new Recorder();
        downloader.setDownloaderListener(recorder);
        downloader.startDownload(null);
        assertEquals("newInfo 3", recorder.next());
        downloader.startDownloadLibraryResources(recorder.library);
        assertEquals("finished 3", recorder.next());
        // Resources are unpacked into the same folder as the XML.
        assertTrue(new File(folder, "images/logo.png").exists());
        // Once version 3 is fully loaded, checking again reports no new info.
        downloader.startDownload(null);
        assertEquals("noNewInfo", recorder.next());
    }

    @Test
    public void appUpdateNeededAndErrorsAreReported() throws Exception {
        File site = tmp.newFolder("site");
        HttpServer server = PublisherServer.start(site, 0);
        LibraryLoadInfo info = LibraryLoadInfo.remoteLibraryWithPath("http://localhost:" + server.getAddress().getPort() + "/lib-library.xml", "lib");
        BaseLibraryDownloader downloader = info.getLibraryDownloader();
        Recorder recorder = new Recorder();
        downloader.setDownloaderListener(recorder);
        try {
            // The test expects a minimum of 1.10 to be above the running app version and 0.9 to be
            // below it.
            write(new File(site, "lib-library.xml"), xml("5", "<minimumAppVersionAndroid>1.10</minimumAppVersionAndroid>"));
            downloader.startDownload(null);
            assertEquals("appUpdate 5", recorder.next());

            write(new File(site, "lib-library.xml"), xml("5", "<minimumAppVersionAndroid>0.9</minimumAppVersionAndroid>"));
            downloader.startDownload(null);
            assertEquals("newInfo 5", recorder.next());
            // The resources zip is missing on the server: the cache stays as it was.
            downloader.startDownloadLibraryResources(recorder.library);
            assertEquals("error", recorder.next());
            assertNull(info.getCachedLibrary());

            // The version element is never closed, so the XML cannot be parsed and retrieval
            // fails.
            write(new File(site, "lib-library.xml"), "<library><version>6</library>");
            downloader.startDownload(null);
            assertEquals("errorRetrieving", recorder.next());
        } finally {
            server.stop(0);
        }
        // With the server stopped the request cannot connect, which is also reported as
        // errorRetrieving.
        downloader.startDownload(null);
        assertEquals("errorRetrieving", recorder.next());
    }

    @Test
    public void parsingKeepsTheLibraryRules() throws Exception {
        // Surrounding whitespace and line breaks are added to the store id and the install URL to
        // test trimming. Of the two horizontal banners, one is for es and one for en.
        LibraryLoadInfo info = localLibrary("<androidStoreId>  QUJD\r\nREVG== </androidStoreId>\n <installUrlAppVersionAndroid> http://localhost/app</installUrlAppVersionAndroid>"
                + "<visualTemplate><showQRButton>true</showQRButton><bannerInterval>7</bannerInterval>"
                + "<horizontalBanner image=\"b1.png\" width=\"1024\" height=\"200\" url=\"zenvazo://openissue/c1\" language=\"es\"/>"
                + "<horizontalBanner image=\"b2.png\" width=\"1024\" height=\"200\" language=\"en\"/>"
                + "<verticalBanner image=\"b3.png\" width=\"768\" height=\"300\"/></visualTemplate>" + CATALOGS);
        Library library = info.getCachedLibrary();
        // Language and publication limit are set, then the cache is cleared and reloaded. The
        // assertions below expect both settings to still apply to the reparsed library.
        library.setCurrentLanguage("es");
        library.setLimitPublications(2);
        info.clearCacheInfo();
        library = info.getCachedLibrary();

        assertEquals("Mi biblioteca & más", library.getTitle());
        assertEquals("Uno", library.getCatalogWithId("c1").getTitle());
        // Leading and trailing whitespace is trimmed and the carriage return dropped, while the
        // interior newline is kept.
        assertEquals("QUJD\nREVG==", library.getGooglePlayLicenseKey());
        assertEquals("http://localhost/app", library.getInstallUrlAppVersion());
        // With no resources path in the XML, it defaults to "<libraryId>-resources.zip" beside the
        // XML.
        assertEquals(new File(info.getLocalFile().getParentFile(), "lib-resources.zip").getAbsolutePath(), library.getResourcesPath());
        // A relative catalog path is resolved against the XML's folder.
        assertEquals(new File(info.getLocalFile().getParentFile(), "c1.pdf").getAbsolutePath(), library.getCatalogWithId("c1").getPath());
        assertTrue(library.isShowQRButton());
        assertEquals(7, library.getBannerInterval());

        // Only the es banner matches the current language.
        assertEquals(1, library.getCurrentHorizontalBanners().size());
        assertEquals("zenvazo://openissue/c1", library.getCurrentHorizontalBanners().get(0).getUrl());
        assertEquals(300, library.getCurrentVerticalBanners().get(0).getSize().getHeight());
        // c2's language is en, so it is dropped while es is current.
        assertNull("catalog only in English", library.getCatalogWithId("c2"));

        // c1 and c3 fit in the limit of two publications; c4 goes from its folder.
        LibraryCatalog folder = library.getCatalogWithId("f");
        assertSame(folder, library.getCatalogWithId("c3").getParentCatalog());
        // The two publications left are c1 and c3; the folder f is not counted.
        assertEquals(2, library.getAllDescendantCatalogsNotFolder().size());
        assertNull(library.getCatalogWithId("c4"));
    }

    @Test
    public void folderStackIndexAndSearch() throws Exception {
        Library library = localLibrary(CATALOGS).getCachedLibrary();
        // At the root the index lists three top-level entries.
        assertEquals(3, library.getIndexCatalogs().size());

        // Pushing a normal folder puts a go-up entry first, followed by its two children: 1 + 2 =
        // 3.
        library.pushCatalogInStack(library.getCatalogWithId("f"));
        assertEquals(CatalogType.GO_UP_FOLDER, library.getIndexCatalogs().get(0).getCatalogType());
        assertEquals(3, library.getIndexCatalogs().size());
        library.resetStack();
        // A folder used as root gets no go-up entry, so only c3 and c4 remain.
        library.getCatalogWithId("f").setUseAsRoot(true);
        library.pushCatalogInStack(library.getCatalogWithId("f"));
        assertTrue(library.isInUseAsRootCatalog());
        assertEquals(2, library.getIndexCatalogs().size());

        // Search ignores case: "TRES" matches the title "Tres". An empty filter restores the full
        // list of two.
        library.filterIndexCatalogs("TRES");
        assertEquals("c3", library.getIndexCatalogs().get(0).getCatalogId());
        assertEquals(1, library.getIndexCatalogs().size());
        library.filterIndexCatalogs("");
        assertEquals(2, library.getIndexCatalogs().size());
    }

    @Test
    public void loadInfoParcelRoundTrip() {
        LibraryLoadInfo info = LibraryLoadInfo.remoteCdsLibraryWithPath("http://localhost:8480/lib-library.xml", null, "http://localhost:8480/cds", "lib");
        info.setInitialLibraryXML("lib-library.xml");
        info.setInitialLibraryResourcesIsFull(true);
        info.setPasswordAlgorithm(LibraryLoadInfo.PASSWORD_ALGORITHM_PLAIN);
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // The parcel must be rewound, or createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        LibraryLoadInfo copy = (LibraryLoadInfo) LibraryLoadInfo.CREATOR.createFromParcel(parcel);

        // The copy must equal the original field for field, including type, CDS URL and
        // initial-package settings.
        assertEquals(info, copy);
        assertEquals(LibraryLoadInfoType.REMOTE_CDS, copy.getType());
        assertEquals("http://localhost:8480/cds", copy.getCdsBaseUrl());
        assertEquals("lib-library.xml", copy.getInitialLibraryXML());
        assertTrue(copy.isInitialLibraryResourcesIsFull());
        // The plain algorithm returns the password unchanged.
        assertEquals("plain", copy.processPassword("plain"));
    }

    @Test
    public void catalogPathsFollowTheLoadType() {
        File file = new File("/data/shared/lib/lib-library.xml");
        // Local types resolve relative paths against the XML file's folder, and remote types
        // against the URL's directory. An absolute http URL is returned as given.
        assertEquals("/data/shared/lib/c/a.pdf", LibraryLoadInfo.localLibraryWithPath(file, "lib").processCatalogPath("c/a.pdf"));
        assertEquals("/data/shared/lib/c/a.pdf", LibraryLoadInfo.localCdsLibraryWithFile(file, new File("/cfg.xml"), "lib").processCatalogPath("c/a.pdf"));
        String url = "http://localhost:8480/libs/lib-library.xml";
        assertEquals("http://localhost:8480/libs/c/a.pdf", LibraryLoadInfo.remoteLibraryWithPath(url, "lib").processCatalogPath("c/a.pdf"));
        assertEquals("http://localhost:8480/libs/c/a.pdf", LibraryLoadInfo.remoteLibraryWithIdAndRemotePath("lib", url).processCatalogPath("c/a.pdf"));
        assertEquals("http://localhost:8480/libs/c/a.pdf", LibraryLoadInfo.remoteCdsLibraryWithPath(url, null, null, "lib").processCatalogPath("c/a.pdf"));
        assertEquals("http://other/a.pdf", LibraryLoadInfo.localLibraryWithPath(file, "lib").processCatalogPath("http://other/a.pdf"));
    }

    @Test
    public void downloadedCatalogsAndValidAndRemoveLocalFiles() throws Exception {
        LibraryLoadInfo info = localLibrary(CATALOGS);
        Library library = info.getCachedLibrary();
        // Only c1 and c3 get files and are marked downloaded.
        for (String id : new String[]{"c1", "c3"}) {
            LibraryCatalog catalog = library.getCatalogWithId(id);
            write(catalog.getLocalFile(), "pdf");
            catalog.setIsDownloaded(true);
        }
        // c3 is not bought, c4 is a map that needs no download, c2 is not downloaded.
        assertEquals(1, info.getDownloadedCatalogsAndValid().size());
        assertEquals("c1", info.getDownloadedCatalogsAndValid().get(0).getCatalogId());

        // A file in the sync folder makes sure removal has real content to delete.
        write(new File(info.getLibraryLocalSyncBaseDir(), "x.png"), "png");
        // Removal must delete both the cache and sync base folders and drop the cached library.
        assertTrue(info.removeLocalFiles());
        assertFalse(info.getLibraryLocalCacheBaseDir().exists());
        assertFalse(info.getLibraryLocalSyncBaseDir().exists());
        assertFalse(info.hasCachedLibrary());
    }
}
