/*
 * Robolectric tests that drive catalog download, opening and viewing end to end against a local
 * JDK HttpServer that serves files from a temporary directory. setUp resets FileProvider's cached
 * roots, starts the server on a free port and writes the served files. library() writes
 * LIBRARY_XML, with BASE replaced by the server address, straight into the library's cache file
 * and parses it, so no library fetch happens. Tests then download through the service or a catalog
 * downloader, build intents and activities, and assert on broadcasts, files and views. Paths under
 * /fail/ always answer 500, and paths under /slow/ wait on the hold latch.
 */
package com.zenmeren.cointeractiveviewer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenmeren.cointeractiveviewer.activities.browser.BrowserActivity;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.activities.downloads.DownloadsListActivity;
import com.zenmeren.cointeractiveviewer.activities.video.VideoActivity;
import com.zenmeren.cointeractiveviewer.downloader.DownloadCatalogStatusManager;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.downloader.folder.IIntelligentFolderManagerListener;
import com.zenmeren.cointeractiveviewer.downloader.folder.IntelligentFolderManager;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogsTest {

    /**
     * Holds one catalog per type the tests open. "bad" is served under /fail/ and "slow" under
     * /slow/, which gives them the server's error and delayed behaviour.
     */
    private static final String LIBRARY_XML = "<library><libraryId>test</libraryId><title>Test</title><version>1</version>"
            + "<compressedResources>true</compressedResources>"
            + catalog("pdf1", "PDF", "<path>files/doc.pdf</path>")
            + catalog("bad", "PDF", "<path>fail/doc.pdf</path>")
            + catalog("slow", "PDF", "<path>slow/doc.pdf</path>")
            + catalog("other1", "OTHER", "<path>files/notes.txt</path>")
            + catalog("int1", "INTERACTIVE", "<path>int1/infocatalog.xml</path><enableTextSearch>true</enableTextSearch><socialShareText>Mira</socialShareText>")
            + catalog("url1", "WEB", "<url>http://example.org/</url><showNavigationBar>true</showNavigationBar><showReloadButton>true</showReloadButton>")
            + catalog("html1", "WEB", "<catalogWebType>HTML</catalogWebType>")
            + catalog("zip1", "WEB", "<catalogWebType>WEBZIP</catalogWebType><path>web/site.zip</path>")
            + catalog("vid1", "VIDEO", "<path>files/clip.mp4</path><backgroundColor>#FF0000</backgroundColor>")
            + catalog("if1", "INTELLIGENT_FOLDER", "<intelligentFolderUrl>BASE/#APPID#/folder.xml?user=#USER#</intelligentFolderUrl>")
            + "</library>";

    /**
     * Holds two pages. The first has a title, image, text "Uno" and an external-app block with
     * package, deep link and install URL; the second has text "Dos palabras".
     */
    private static final String INFOCATALOG_XML = "<catalog>"
            + "<page><title>Portada</title><image>img/p1.png</image><text>Uno</text><openExternalApp>\n  "
            + "<androidPackage>com.example.app</androidPackage>\n  <androidDeepLink>example://open</androidDeepLink>\n  "
            + "<androidInstallUrl>https://install.example/app</androidInstallUrl>\n</openExternalApp></page>"
            + "<page><title>Fin</title><text>Dos palabras</text></page></catalog>";

    private HttpServer server;
    private File root;
    private String base;
    /**
     * Counted once per request to a /fail/ path, before the answer is sent, so it equals the
     * number of download attempts for "bad".
     */
    private final AtomicInteger failedRequests = new AtomicInteger();
    /**
     * Only released by the stopped-download test. /slow/ requests otherwise wait up to 20 seconds,
     * and every other path waits 0 seconds.
     */
    private final CountDownLatch hold = new CountDownLatch(1);

    /**
     * Titles come out as "T " plus the id, such as "T url1", which the browser and video tests
     * read back from the screen.
     */
    private static String catalog(String id, String type, String more) {
        return "<catalog><catalogId>" + id + "</catalogId><title>T " + id + "</title><catalogType>" + type
                + "</catalogType><version>1</version>" + more + "</catalog>";
    }

    @Before
    public void setUp() throws Exception {
        // Runs before any file is served, so FileProvider resolves content URIs under this test's
        // directories and not under a previous test's.
        forgetFileProviderRoots();
        root = Files.createTempDirectory("served").toFile();
        // Port 0 lets the system choose a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request path, such as /files/doc.pdf, is resolved under root.
            File file = new File(root, path);
            if (path.startsWith("/fail/")) {
                failedRequests.incrementAndGet();
            }
            try {
                // A 0-second wait returns at once whether or not the latch was released.
                hold.await(path.startsWith("/slow/") ? 20 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // /fail/ is checked first, so it answers 500 even if a file exists there; a missing
            // file answers 404.
            int code = path.startsWith("/fail/") ? 500 : file.isFile() ? 200 : 404;
            byte[] body = code == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
            // HttpExchange takes -1 to mean no body; passing 0 would instead start a chunked body
            // of unknown length.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool gives each request its own thread, so a held /slow/ request does not block
        // requests for other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // "%PDF-1.4 test" is 13 bytes, the downloaded and total size the service test expects in
        // its progress broadcast.
        serve("files/doc.pdf", "%PDF-1.4 test");
        serve("files/notes.txt", "notas");
        serve("files/clip.mp4", "video");
        serve("int1/infocatalog.xml", INFOCATALOG_XML);
        // Lists img/p1.png, so downloading int1 also fetches int1/img/p1.png.
        serve("int1/infocatalog-downloadable-resources.xml", "<downloadableResources><downloadableResource path=\"img/p1.png\"/></downloadableResources>");
        serve("int1/img/p1.png", "png");
        zip(new File(root, "web/site.zip"), "index.html", "<html>hola</html>");
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // Clearing here as well keeps this test's roots from reaching the next test class that
        // uses FileProvider.
        forgetFileProviderRoots();
    }

    /**
     * FileProvider keeps the folders of the first test that used it, but each test has its own.
     */
    static void forgetFileProviderRoots() throws Exception {
        // Reads the private static cache by reflection and empties it, so the next getUriForFile
        // builds its roots again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private void serve(String path, String content) throws IOException {
        File file = new File(root, path);
        // Creates parent folders, so nested paths such as int1/img/p1.png can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    /**
     * Arguments come in name-then-content pairs, so their count must be even; an odd count makes
     * the loop read past the end.
     */
    private static void zip(File target, String... namesAndContents) throws IOException {
        target.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target));
        for (int i = 0; i < namesAndContents.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndContents[i]));
            zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
        }
        zip.close();
    }

    /**
     * A remote library served at the test server, as if already downloaded, parsed anew.
     */
    private Library library() throws IOException {
        // Points the load info at the server URL with library id "test", then places the XML in
        // its cache file. getCachedLibrary parses that file again on every call, so each call
        // returns fresh objects that only know what was saved on disk.
        LibraryLoadInfo libraryLoadInfo = LibraryLoadInfo.remoteLibraryWithPath(base + "/test-library.xml", "test");
        File xml = libraryLoadInfo.getLibraryXMLFile();
        xml.getParentFile().mkdirs();
        Files.write(xml.toPath(), LIBRARY_XML.replace("BASE", base).getBytes("UTF-8"));
        return libraryLoadInfo.getCachedLibrary();
    }

    private LibraryCatalog downloaded(String catalogId) throws IOException {
        LibraryCatalog catalog = library().getCatalogWithId(catalogId);
        // Downloads synchronously on the test thread, must succeed, and the catalog is then marked
        // downloaded on this object only.
        assertTrue(catalog.getLibrary().getLibraryLoadInfo().getCatalogDownloaderForCatalog(catalog).downloadSync());
        catalog.setIsDownloaded(true);
        return catalog;
    }

    private static Intent openIntent(LibraryCatalog catalog) {
        return LibraryOpenUtils.getOpenCatalogIntent(RuntimeEnvironment.getApplication(), catalog, null);
    }

    /**
     * Polls up to 400 times, idling the main looper so broadcasts and callbacks are delivered and
     * sleeping 50 ms each time, which is about 20 seconds; the final assertion fails the test on
     * timeout.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private static Intent startIntent(Library library, String catalogId) {
        // These are the extras the service reads to find the library and the catalog to download.
        return new Intent(RuntimeEnvironment.getApplication(), LibraryCatalogDownloaderService.class)
                .putExtra("EXTRA_LIBRARY_LOAD_INFO", library.getLibraryLoadInfo()).putExtra("EXTRA_CATALOG_ID", catalogId);
    }

    private List<Intent> listen() {
        // Synchronized because the test thread reads the list while receivers add to it; receivers
        // run when the main looper is idled.
        final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("LibraryCatalogDownloaderService"));
        return broadcasts;
    }

    private static void awaitLast(final List<Intent> broadcasts, final String type) throws Exception {
        // Only the newest broadcast is checked, so the wait ends once the stated type is the
        // latest one.
        await(() -> !broadcasts.isEmpty() && type.equals(broadcasts.get(broadcasts.size() - 1).getStringExtra("LOCAL_BROADCAST_TYPE")));
    }

    /** The service's broadcasts up to FINISH. */
    private List<Intent> downloadWithService(Library library, String catalogId) throws Exception {
        List<Intent> broadcasts = listen();
        // The service is started with flags 0 and startId 1.
        Robolectric.buildService(LibraryCatalogDownloaderService.class, startIntent(library, catalogId)).create().startCommand(0, 1);
        awaitLast(broadcasts, "LOCAL_BROADCAST_TYPE_FINISH");
        return broadcasts;
    }

    private static List<String> types(List<Intent> broadcasts) {
        return broadcasts.stream().map(intent -> intent.getStringExtra("LOCAL_BROADCAST_TYPE")).collect(Collectors.toList());
    }

    @Test
    public void serviceDownloadsDocumentsThatOpenWithTheSystemViewer() throws Exception {
        Library library = library();
        List<Intent> broadcasts = downloadWithService(library, "pdf1");

        assertEquals(Arrays.asList("LOCAL_BROADCAST_TYPE_PROGESS_STARTED", "LOCAL_BROADCAST_TYPE_PROGESS_CALCULATING_SIZE",
                "LOCAL_BROADCAST_TYPE_PROGRESS_CHANGED", "LOCAL_BROADCAST_TYPE_FINISH"), types(broadcasts));
        // The third broadcast is the progress change; both of its sizes equal the 13 served bytes.
        Intent progress = broadcasts.get(2);
        assertEquals("pdf1", progress.getStringExtra("LOCAL_BROADCAST_EXTRA_CATALOG_ID"));
        assertEquals(13, progress.getLongExtra("LOCAL_BROADCAST_EXTRA_DOWNLOADED_SIZE", 0));
        assertEquals(13, progress.getLongExtra("LOCAL_BROADCAST_EXTRA_TOTAL_SIZE", 0));
        assertTrue(broadcasts.get(3).getBooleanExtra("LOCAL_BROADCAST_EXTRA_RESULT", false));

        // Parsed anew, so the downloaded flag and local file checked here come from disk and not
        // from the service's objects.
        LibraryCatalog catalog = library().getCatalogWithId("pdf1");
        assertEquals("%PDF-1.4 test", new String(Files.readAllBytes(catalog.getLocalFile().toPath()), "UTF-8"));
        assertTrue(catalog.isDownloaded());
        Intent pdf = openIntent(catalog);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // The PDF is handed to the viewer as a content URI through FileProvider, which is why its
        // cached roots are reset for each test.
        assertEquals("content", pdf.getData().getScheme());

        // A catalog of type OTHER also opens with ACTION_VIEW, pointing at its own file.
        Intent other = openIntent(downloaded("other1"));
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertTrue(other.getData().getPath().endsWith("notes.txt"));
    }

    @Test
    public void serverErrorIsRetriedThenFinishesFalse() throws Exception {
        Library library = library();
        LibraryCatalog catalog = library.getCatalogWithId("bad");
        // Registered as downloading before the service runs, so the test can check that the
        // failure clears the registration.
        DownloadCatalogStatusManager.getInstance().addDownload(catalog);

        List<Intent> broadcasts = downloadWithService(library, "bad");

        assertFalse(broadcasts.get(broadcasts.size() - 1).getBooleanExtra("LOCAL_BROADCAST_EXTRA_RESULT", true));
        // Each attempt hits /fail/ once, so the request count must equal the configured number of
        // retries.
        assertEquals(ZenvaZoConstants.DOWNLOAD_MANAGER_NUM_RETRIES, failedRequests.get());
        assertFalse(DownloadCatalogStatusManager.getInstance().isCatalogDownloading(catalog));
    }

    @Test
    public void stoppedDownloadGivesWayToANewStart() throws Exception {
        serve("slow/doc.pdf", "%PDF-1.4 test");
        Library library = library();
        List<Intent> broadcasts = listen();
        LibraryCatalogDownloaderService service = Robolectric.buildService(LibraryCatalogDownloaderService.class,
                startIntent(library, "slow")).create().startCommand(0, 1).get();
        // CALCULATING_SIZE means the first request is in flight and held by the server.
        awaitLast(broadcasts, "LOCAL_BROADCAST_TYPE_PROGESS_CALCULATING_SIZE");
        // Stopped while the server holds its answer, the first download still holds the catalog.
        service.stopDownloadForCatalog(library.getCatalogWithId("slow"));
        // Starts the same catalog again as startId 2 while the stopped first download still waits
        // on the server.
        service.onStartCommand(startIntent(library, "slow"), 0, 2);
        // Gives the second start time to run into the still-busy first download before the server
        // releases it.
        Thread.sleep(500);
        hold.countDown();

        awaitLast(broadcasts, "LOCAL_BROADCAST_TYPE_FINISH");
        assertTrue(broadcasts.get(broadcasts.size() - 1).getBooleanExtra("LOCAL_BROADCAST_EXTRA_RESULT", false));
        // Across both starts exactly one FINISH arrives, and it reports success.
        assertEquals(1, Collections.frequency(types(broadcasts), "LOCAL_BROADCAST_TYPE_FINISH"));
    }

    @Test
    public void webCatalogsOpenInTheBrowser() throws Exception {
        Intent url = openIntent(library().getCatalogWithId("url1"));
        // setup() takes the activity through create, start and resume, so the WebView has already
        // loaded its URL.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, url).setup().get();
        WebView webView = browser.findViewById(R.id.browser_webview);
        assertEquals("http://example.org/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("T url1", ((TextView) browser.findViewById(R.id.browser_title)).getText().toString());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_navigation_bar).getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.browser_reload).getVisibility());
        // url1 enables only the navigation bar and reload button, so back and share stay hidden.
        assertEquals(View.GONE, browser.findViewById(R.id.browser_back).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.browser_share).getVisibility());

        Intent html = openIntent(library().getCatalogWithId("html1"));
        // A WEB catalog of type HTML, with no url or path, opens at the server base plus its id,
        // here /html1/index.html.
        assertEquals(base + "/html1/index.html", html.getStringExtra("EXTRA_URL"));

        LibraryCatalog webZip = downloaded("zip1");
        assertTrue(webZip.isDownloaded());
        Intent zip = openIntent(webZip);
        // EXTRA_URL is a URI of a file on disk; reading index.html from it shows that the
        // downloaded zip was unpacked.
        File index = new File(Uri.parse(zip.getStringExtra("EXTRA_URL")).getPath());
        assertEquals("<html>hola</html>", new String(Files.readAllBytes(index.toPath()), "UTF-8"));
    }

    @Test
    public void videoOpensInTheVideoScreen() throws Exception {
        Intent intent = openIntent(downloaded("vid1"));
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // 0xFFFF0000 is the catalog's #FF0000 as an ARGB int with full alpha.
        assertEquals(0xFFFF0000, ((ColorDrawable) video.findViewById(R.id.video_root).getBackground()).getColor());
        assertEquals("T vid1", ((TextView) video.findViewById(R.id.video_title)).getText().toString());
    }

    private CatalogViewerActivity openInteractive() throws Exception {
        LibraryCatalog catalog = downloaded("int1");
        // The image named in the downloadable-resources list ends up under the catalog's local
        // base folder.
        assertTrue(new File(catalog.getLocalBaseDir(), "img/p1.png").isFile());
        Intent intent = openIntent(catalog);
        return Robolectric.buildActivity(CatalogViewerActivity.class, intent).setup().get();
    }

    private static String text(CatalogViewerActivity viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    @Test
    public void interactiveCatalogShowsPagesAndOpensExternalApp() throws Exception {
        CatalogViewerActivity viewer = openInteractive();
        assertEquals("Uno", text(viewer, R.id.catalog_viewer_page_text));
        assertEquals("1 / 2", text(viewer, R.id.catalog_viewer_page_number));

        viewer.findViewById(R.id.catalog_viewer_page).performClick();
        // With activity checks off, the first click starts the deep link aimed at the given
        // package.
        Intent deepLink = shadowOf(viewer).getNextStartedActivity();
        assertEquals("example://open", deepLink.getDataString());
        assertEquals("com.example.app", deepLink.getPackage());

        // Neither the deep link nor the app can be opened: the install URL is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse("https://install.example/app"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.store";
        store.activityInfo.name = "Store";
        // Only the install URL is given a resolving activity, so the second click falls through to
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(install, store);
        viewer.findViewById(R.id.catalog_viewer_page).performClick();
        assertEquals("https://install.example/app", shadowOf(viewer).getNextStartedActivity().getDataString());

        // The next button moves to the second of the two pages.
        viewer.findViewById(R.id.catalog_viewer_next).performClick();
        assertEquals("Dos palabras", text(viewer, R.id.catalog_viewer_page_text));
        assertEquals("2 / 2", text(viewer, R.id.catalog_viewer_page_number));
    }

    private static List<String> items(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        // Lists each adapter item's text in order, so menus can be compared as whole lists.
        return IntStream.range(0, adapter.getCount()).mapToObj(i -> adapter.getItem(i).toString()).collect(Collectors.toList());
    }

    private static AlertDialog openMenu(CatalogViewerActivity viewer) {
        viewer.findViewById(R.id.catalog_viewer_menu).performClick();
        // The click shows a new dialog, and the latest one is that menu.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void viewerMenuBookmarksIndexesSearchesAndShares() throws Exception {
        CatalogViewerActivity viewer = openInteractive();
        AlertDialog menu = openMenu(viewer);
        assertEquals(Arrays.asList("Índice", "Buscar", "Compartir", "Marcar página"), items(menu));

        // The fourth entry bookmarks the current first page, and its label then reads as the
        // unmark action.
        shadowOf(menu).clickOnItem(3);
        assertEquals("Desmarcar página", items(openMenu(viewer)).get(3));

        shadowOf(openMenu(viewer)).clickOnItem(0);
        AlertDialog index = ShadowAlertDialog.getLatestAlertDialog();
        // The star marks the bookmarked first page in the index.
        assertEquals(Arrays.asList("★ Portada", "Fin"), items(index));
        // Choosing the second index entry jumps to page 2.
        shadowOf(index).clickOnItem(1);
        assertEquals("2 / 2", text(viewer, R.id.catalog_viewer_page_number));

        shadowOf(openMenu(viewer)).clickOnItem(1);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(search).getView()).setText("UNO");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the search result dialog appear. "UNO" finds only the page with "Uno", so
        // the match ignores case.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("★ Portada"), items(ShadowAlertDialog.getLatestAlertDialog()));

        shadowOf(openMenu(viewer)).clickOnItem(2);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // Share starts a chooser that wraps an intent whose text is the catalog's socialShareText.
        assertEquals("Mira", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void intelligentFolderIsDownloadedCachedAndShown() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // The proxy records each listener method name in call order and returns null for every
        // call.
        IIntelligentFolderManagerListener listener = (IIntelligentFolderManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IIntelligentFolderManagerListener.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                });
        // The download has ended once any of the three terminal events has arrived.
        Callable<Boolean> ended = () -> events.contains("intelligentFolderDownloadFinished") || events.contains("intelligentFolderErrorRetrievingNewInfo")
                || events.contains("intelligentFolderNoNewInfoFound");
        final LibraryCatalog folder = library().getCatalogWithId("if1");
        IntelligentFolderManager manager = new IntelligentFolderManager();
        manager.setListener(listener);
        // Nothing has been cached for the folder yet, so filling from the cache fails.
        assertFalse(manager.fillLibraryWithCacheIntelligentFolder(folder));

        // folder.xml is not served yet, so the only event is the retrieval error.
        manager.startDownload(folder);
        await(ended);
        assertEquals(Arrays.asList("intelligentFolderErrorRetrievingNewInfo"), events);

        // Served at the path the folder URL resolves to in these tests: a PDF "f1" and a FOLDER
        // "sub" whose child "f2" is also a PDF.
        serve("test/folder.xml", "<catalogs>" + catalog("f1", "PDF", "<path>files/doc.pdf</path>")
                + catalog("sub", "FOLDER", "<child><catalogId>f2</catalogId><title>F2</title><catalogType>PDF</catalogType><path>files/doc.pdf</path></child>")
                + "</catalogs>");
        events.clear();
        manager.startDownload(folder);
        await(ended);
        assertTrue(events.contains("intelligentFolderDownloadProgressStarted"));
        assertEquals("intelligentFolderDownloadFinished", events.get(events.size() - 1));
        // The top level holds "f1" and "sub"; the child "f2" is nested inside "sub".
        assertEquals(2, folder.getIndexCatalogs().size());
        LibraryCatalog sub = folder.getIndexCatalogs().get(1);
        assertEquals("sub", sub.getCatalogId());
        // A catalog nested under "sub" still points back to the intelligent folder as its parent.
        assertEquals(folder, sub.getAllChildrenCatalogs().get(0).getParentIntelligentFolder());

        LibraryCatalog cachedFolder = library().getCatalogWithId("if1");
        // A fresh parse has no folder contents until the cache saved by the earlier download fills
        // them in.
        assertTrue(new IntelligentFolderManager().fillLibraryWithCacheIntelligentFolder(cachedFolder));
        assertEquals("f1", cachedFolder.getIndexCatalogs().get(0).getCatalogId());
        // The service finds a folder's catalog in a library it parses anew, through the cache.
        List<Intent> broadcasts = downloadWithService(library(), "f2");
        // "f2" was reached through the folder cache and downloaded successfully.
        assertTrue(broadcasts.get(broadcasts.size() - 1).getBooleanExtra("LOCAL_BROADCAST_EXTRA_RESULT", false));
        // So does the downloads list.
        DownloadsListActivity downloads = Robolectric.buildActivity(DownloadsListActivity.class,
                new Intent().putExtra("EXTRA_LIBRARY_LOAD_INFO", library().getLibraryLoadInfo())).setup().get();
        ListAdapter downloaded = ((ListView) downloads.findViewById(R.id.downloads_list_listview)).getAdapter();
        // Only "f2" has been downloaded in this library, and the list shows it by its title "F2".
        assertEquals(1, downloaded.getCount());
        assertEquals("F2", downloaded.getItem(0));

        events.clear();
        manager.startDownload(folder);
        await(ended);
        // A third download of unchanged content reports that no new information was found.
        assertEquals("intelligentFolderNoNewInfoFound", events.get(events.size() - 1));
    }

    @Test
    public void initialCatalogComesFromTheSdCardZip() throws Exception {
        // The zip sits under the external storage directory, in a folder named with library id
        // "test", and holds the same infocatalog and image the server offers.
        File sdCardZip = new File(FileUtils.getExternalStorageDirectory(), "480Interactive/test/int1.zip");
        zip(sdCardZip, "infocatalog.xml", INFOCATALOG_XML, "img/p1.png", "png");
        LibraryCatalog catalog = library().getCatalogWithId("int1");
        LibraryLoadInfo libraryLoadInfo = catalog.getLibrary().getLibraryLoadInfo();
        // Both settings are set before processInitialCatalog is asked to load the catalog from the
        // card.
        libraryLoadInfo.setAllowSDKLoad(true);
        libraryLoadInfo.setSdCardLoadCatalog("int1.zip");

        // Loading from the card marks the catalog downloaded and unpacks its image without any
        // request to the server.
        assertTrue(libraryLoadInfo.processInitialCatalog(RuntimeEnvironment.getApplication(), catalog));
        assertTrue(catalog.isDownloaded());
        assertTrue(new File(catalog.getLocalBaseDir(), "img/p1.png").isFile());
    }
}
