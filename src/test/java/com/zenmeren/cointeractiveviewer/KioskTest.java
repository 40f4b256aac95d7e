/*
 * Drives LibraryMenuActivity, the kiosk grid, under Robolectric on a library written here as XML
 * plus a resources zip of small PNGs. Billing goes through ShadowIabHelper, whose TEST_PRICES map
 * supplies the SKU prices. Each test starts the kiosk from a LibraryLoadInfo and waits in settle
 * until the library is loaded and the current dialog is hidden. It then checks the grid through
 * the adapter behind HeaderGridView2: cell titles, per-cell buttons, taps offset past the banner
 * header, and the activities or services the kiosk starts. downloadRevista changes catalog state
 * directly and resumes the activity so the cells are rebuilt.
 */
package com.zenmeren.cointeractiveviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenmeren.codroidbilling.util.IabHelper;
import com.zenmeren.codroidbilling.util.ShadowIabHelper;
import com.zenmeren.cointeractiveviewer.activities.downloads.DownloadsListActivity;
import com.zenmeren.cointeractiveviewer.activities.help.HelpActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.library.adapter.CategoryListAdapter;
import com.zenmeren.cointeractiveviewer.activities.subscriptions.SubscriptionsListActivity;
import com.zenmeren.cointeractiveviewer.customviews.HeaderGridView2;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.genericviewflow.ViewFlow;

import standin.server.PublisherServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk screen as the app starts it, on a small shared-files library written here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIabHelper.class, instrumentedPackages = "com.zenmeren.codroidbilling")
public class KioskTest {

    /**
     * A format string: %s is where a test inserts extra catalogs, just before the subscription.
     * The base catalogs are a PDF at version 2 that may be archived, a WEB page, a folder holding
     * one PDF, and a WEB catalog tagged en. Five vertical banners each link to a different kiosk
     * action and rotate every 5 seconds; 192 over 768 is the height-to-width ratio the banner row
     * keeps.
     */
    private static final String LIBRARY = "<library><libraryId>kiosk</libraryId><title>Kiosk</title><version>1</version>"
            + "<horizontalIndex>true</horizontalIndex><verticalIndex>true</verticalIndex>"
            + "<deviceLanguage>es</deviceLanguage><deviceLanguage>en</deviceLanguage>"
            + "<visualTemplate><showSearchButton>true</showSearchButton><showChangeLanguageButton>true</showChangeLanguageButton>"
            + "<showSubscriptionsButton>true</showSubscriptionsButton><bannerInterval>5</bannerInterval>"
            + "<verticalInfoImageContainer>help.png</verticalInfoImageContainer><horizontalInfoImageContainer>help.png</horizontalInfoImageContainer>"
            + "<verticalBanner image=\"b1.png\" width=\"768\" height=\"192\" url=\"zenvazo://showsubscriptions\"/>"
            + "<verticalBanner image=\"b2.png\" width=\"768\" height=\"192\" url=\"http://localhost/promo\"/>"
            + "<verticalBanner image=\"b2.png\" width=\"768\" height=\"192\" url=\"zenvazo://buycatalog/paid\"/>"
            + "<verticalBanner image=\"b2.png\" width=\"768\" height=\"192\" url=\"zenvazo://buysubscription/sub1\"/>"
            + "<verticalBanner image=\"b2.png\" width=\"768\" height=\"192\" url=\"zenvazo://openissue/inner\"/>"
            + "<horizontalBanner image=\"b1.png\" width=\"1024\" height=\"192\" url=\"zenvazo://showsubscriptions\"/></visualTemplate>"
            + "<catalog><catalogId>pdf1</catalogId><title>Revista</title><catalogType>PDF</catalogType><path>revista.pdf</path>"
            + "<version>2</version><allowArchive>true</allowArchive></catalog>"
            + "<catalog><catalogId>web1</catalogId><title>Web</title><catalogType>WEB</catalogType><url>http://localhost/web</url></catalog>"
            + "<catalog><catalogId>folder1</catalogId><title>Carpeta</title><catalogType>FOLDER</catalogType>"
            + "<child><catalogId>inner</catalogId><title>Interior</title><catalogType>PDF</catalogType><path>inner.pdf</path></child></catalog>"
            + "<catalog><catalogId>en1</catalogId><title>English only</title><catalogType>WEB</catalogType><url>http://localhost/en</url><language>en</language></catalog>"
            + "%s<appleSubscription><subscriptionId>sub1</subscriptionId><name>Anual</name><androidSku>sub.sku</androidSku></appleSubscription>"
            + "</library>";

    /**
     * Kept so tests can drive the lifecycle after start: pause and resume to refresh cells, or
     * destroy to stop the banner rotation.
     */
    private ActivityController<LibraryMenuActivity> controller;
    private LibraryMenuActivity kiosk;

    /**
     * The price map is static in the shadow and would otherwise leak into later tests; the
     * FileProvider roots are cleared through CatalogsTest.
     */
    @After
    public void tearDown() throws Exception {
        ShadowIabHelper.TEST_PRICES.clear();
        CatalogsTest.forgetFileProviderRoots();
    }

    private LibraryMenuActivity startKiosk(String extraCatalogs) throws Exception {
        return startKiosk(extraCatalogs, null);
    }

    /**
     * Writes the library into a kiosk subfolder of the base directory used when the download
     * folder is off, and loads it from that local path. A null initialFolderId starts at the
     * library root.
     */
    private LibraryMenuActivity startKiosk(String extraCatalogs, String initialFolderId) throws Exception {
        File xml = writeLibrary(new File(LibraryLoadInfo.buildBaseDirectoryWithUsesDownloadFolder(false), "kiosk"), extraCatalogs);
        LibraryLoadInfo info = LibraryLoadInfo.localLibraryWithPath(xml, "kiosk");
        info.setInitialFolderId(initialFolderId);
        start(info);
        return kiosk;
    }

    /** The library's XML and its resources zip with the images. */
    private static File writeLibrary(File dir, String extraCatalogs) throws Exception {
        dir.mkdirs();
        File xml = new File(dir, "kiosk-library.xml");
        Files.write(xml.toPath(), String.format(LIBRARY, extraCatalogs).getBytes("UTF-8"));
        // Both files carry the library id kiosk in their names. Every image the template
        // references gets an entry holding an 8 by 2 PNG, which is enough to decode.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "kiosk-resources.zip")))) {
            for (String image : new String[]{"b1.png", "b2.png", "help.png"}) {
                zip.putNextEntry(new ZipEntry(image));
                // compress writes into the entry just opened; the next putNextEntry closes it, and
                // try-with-resources finishes the zip.
                Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
        }
        return xml;
    }

    /**
     * setup takes the activity through create, start and resume; settle then waits for the
     * library.
     */
    private void start(LibraryLoadInfo info) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryMenuActivity.class)
                .putExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO, info);
        controller = Robolectric.buildActivity(LibraryMenuActivity.class, intent).setup();
        kiosk = controller.get();
        settle();
    }

    /**
     * Lets the work on other threads (library download, store products) and what they post to the
     * screen finish: the library is shown and the progress dialog down once they have.
     */
    private void settle() throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 seconds. There are always at least five rounds, and
        // the loop stops earlier once the library is set and the current dialog is not showing.
        // Reaching the limit fails nothing here; the asserts that follow do.
        for (int i = 0; i < 250 && (i < 5 || kiosk.getCurrentLibrary() == null || kiosk.getCurrentDialog().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HeaderGridView2 grid() {
        return (HeaderGridView2) kiosk.findViewById(R.id.category_list_gridview);
    }

    private CategoryListAdapter adapter() {
        return (CategoryListAdapter) grid().getOriginalAdapter();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            titles.add(((LibraryCatalog) adapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Builds a fresh view from the adapter, not the one on screen, so it shows the catalog's
     * current state.
     */
    private View cell(String title) {
        int position = titles().indexOf(title);
        return adapter().getView(position, null, grid());
    }

    /**
     * Labels of the cell's button row in display order, for example Abrir then Archivar for a
     * downloaded catalog.
     */
    private static List<String> buttons(View cell) {
        List<String> labels = new ArrayList<>();
        ViewGroup buttons = (ViewGroup) cell.findViewById(R.id.item_category_list_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            labels.add(((TextView) buttons.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private void press(String title, String button) throws InterruptedException {
        View cell = cell(title);
        ViewGroup buttons = (ViewGroup) cell.findViewById(R.id.item_category_list_buttons);
        // The button is found by its label in a freshly built cell, so its position follows
        // whatever the adapter currently offers.
        buttons.getChildAt(buttons(cell).indexOf(button)).performClick();
        settle();
    }

    /** A tap on a cell, as the grid reports it: after the header row. */
    private void tap(String title) throws InterruptedException {
        // The grid's wrapping adapter counts the header row cells plus the catalogs, so the
        // difference is how many cells the header takes. For example, with 9 against 4, Carpeta at
        // catalog index 2 is clicked at position 7.
        int headerCells = grid().getAdapter().getCount() - adapter().getCount();
        grid().performItemClick(null, headerCells + titles().indexOf(title), 0);
        settle();
    }

    private String title() {
        return kiosk.getActionBar().getTitle().toString();
    }

    /** Marks the PDF catalog downloaded at the given version, its file in place. */
    private LibraryCatalog downloadRevista(String version) throws Exception {
        LibraryCatalog catalog = kiosk.getCurrentLibrary().getCatalogWithId("pdf1");
        catalog.getLocalFile().getParentFile().mkdirs();
        Files.write(catalog.getLocalFile().toPath(), new byte[]{1});
        catalog.setIsDownloaded(true);
        catalog.setLastDownloadedVersion(version);
        controller.pause().resume();
        settle();
        return catalog;
    }

    /**
     * Each call takes the next intent the kiosk started and returns null when there is none.
     */
    private Intent nextStarted() {
        return shadowOf(kiosk).getNextStartedActivity();
    }

    /**
     * The buy button shows the price from TEST_PRICES for Pago's SKU. A PDF not yet downloaded
     * offers Descargar, while WEB and FOLDER offer Abrir. English only is listed because no
     * language has been chosen yet.
     */
    @Test
    public void gridShowsCatalogCellsWithStatusButtons() throws Exception {
        ShadowIabHelper.TEST_PRICES.put("mag.sku", "1,99 €");
        startKiosk("<catalog><catalogId>paid</catalogId><title>Pago</title><catalogType>PDF</catalogType><path>p.pdf</path><sku>mag.sku</sku></catalog>");

        assertEquals("Kiosko", title());
        assertEquals(Arrays.asList("Revista", "Web", "Carpeta", "English only", "Pago"), titles());
        assertEquals(Arrays.asList("Descargar"), buttons(cell("Revista")));
        assertEquals(Arrays.asList("Abrir"), buttons(cell("Web")));
        assertEquals(Arrays.asList("Abrir"), buttons(cell("Carpeta")));
        assertEquals(Arrays.asList("Comprar 1,99 €"), buttons(cell("Pago")));
        assertEquals("Revista", ((TextView) cell("Revista").findViewById(R.id.item_category_list_title)).getText().toString());
    }

    @Test
    public void folderOpensAndBackReturnsToKiosk() throws Exception {
        startKiosk("");
        // Position 0 lies in the header row, so no activity starts.
        grid().performItemClick(null, 0, 0);
        assertNull("the header row is no catalog", nextStarted());
        tap("Carpeta");
        assertEquals("Carpeta", title());
        // Inside a folder, ".." comes first as the way up, then the children.
        assertEquals(Arrays.asList("..", "Interior"), titles());

        // Back is consumed: it returns to the four top-level catalogs without finishing the
        // activity.
        assertTrue(kiosk.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        settle();
        assertEquals("Kiosko", title());
        assertEquals(4, titles().size());
        assertFalse(kiosk.isFinishing());
    }

    /**
     * Starting in root makes root the top level: its title is shown and it lists no ".." entry,
     * while the folder below it does. Home from inside Sub finishes the kiosk instead of going up.
     */
    @Test
    public void initialFolderIsTheRootAndBackLeavesTheKiosk() throws Exception {
        startKiosk("<catalog><catalogId>root</catalogId><title>Raíz</title><catalogType>FOLDER</catalogType>"
                + "<child><catalogId>sub</catalogId><title>Sub</title><catalogType>FOLDER</catalogType>"
                + "<child><catalogId>deep</catalogId><title>Hondo</title><catalogType>PDF</catalogType><path>d.pdf</path></child></child></catalog>", "root");
        assertEquals("Raíz", title());
        assertEquals(Arrays.asList("Sub"), titles());
        tap("Sub");
        assertEquals(Arrays.asList("..", "Hondo"), titles());
        tap("..");
        assertEquals("Raíz", title());
        tap("Sub");

        kiosk.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(kiosk.isFinishing());
    }

    /**
     * The query is matched without regard to case and reaches folder children: "inter" finds
     * Interior inside Carpeta, and the query becomes the action bar title. Closing the search
     * brings back the title and all four catalogs.
     */
    @Test
    public void searchFiltersTitleAndClosingRestores() throws Exception {
        startKiosk("");
        kiosk.onListItemSelected("MENU_TYPE_QUIOSCO", "Buscar");
        assertTrue(kiosk.isSearchViewShowed());
        SearchView searchView = findSearchView((ViewGroup) kiosk.findViewById(R.id.toolbar));
        searchView.setQuery("inter", false);
        settle();
        assertEquals("inter", title());
        assertEquals(Arrays.asList("Interior"), titles());

        kiosk.hideSearchView();
        settle();
        assertFalse(kiosk.isSearchViewShowed());
        assertEquals("Kiosko", title());
        assertEquals(4, titles().size());
    }

    /**
     * Looks only at the toolbar's direct children and returns null if none is a SearchView.
     */
    private static SearchView findSearchView(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof SearchView) {
                return (SearchView) toolbar.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The header is position 0 of the wrapping adapter. The banner height is 192 times the screen
     * width over 768; for example, 480 px wide gives 120. Each banner is then clicked in turn:
     * showsubscriptions starts SubscriptionsListActivity, the http link starts ACTION_VIEW,
     * buycatalog/paid starts a purchase with that catalog's SKU, buysubscription/sub1 shows the
     * payment message with the subscription name, and openissue/inner opens the folder holding
     * inner and offers to download it.
     */
    @Test
    public void bannersRotateAndEachLinkDoesItsAction() throws Exception {
        ShadowIabHelper.TEST_PRICES.put("mag.sku", "1,99 €");
        ShadowIabHelper.TEST_PRICES.put("sub.sku", "9,99 €");
        startKiosk("<catalog><catalogId>paid</catalogId><title>Pago</title><catalogType>PDF</catalogType><path>p.pdf</path><sku>mag.sku</sku></catalog>");
        View header = grid().getAdapter().getView(0, null, grid());
        ViewFlow viewFlow = (ViewFlow) header.findViewById(R.id.coi_common_viewflow);
        assertEquals(View.VISIBLE, header.findViewById(R.id.coi_common_viewflow_indicator).getVisibility());
        int width = kiosk.getResources().getDisplayMetrics().widthPixels;
        assertEquals(192 * width / 768, header.findViewById(R.id.fragment_list_catalogs_library_menu_banner_viewflow).getLayoutParams().height);

        viewFlow.getChildAt(0).performClick();
        assertEquals(SubscriptionsListActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Advancing the clock by one interval of 5 seconds moves the rotation on by exactly one
        // banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, viewFlow.getSelectedItemPosition());
        viewFlow.getChildAt(0).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/promo", view.getDataString());

        viewFlow.setSelection(2);
        viewFlow.getChildAt(0).performClick();
        assertEquals("mag.sku", nextStarted().getStringExtra("SKU"));
        viewFlow.setSelection(3);
        viewFlow.getChildAt(0).performClick();
        assertEquals("Iniciando el pago de Anual…", latestMessage());
        viewFlow.setSelection(4);
        viewFlow.getChildAt(0).performClick();
        assertEquals("¿Desea descargar la publicación Interior?", latestMessage());
        assertEquals("Carpeta", title());

        // Closing the kiosk ends the rotation.
        int shown = viewFlow.getSelectedItemPosition();
        // After destroy, another 5 seconds leave the shown banner unchanged.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(shown, viewFlow.getSelectedItemPosition());
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The menu is a DialogFragment tagged MENU_MANAGER, painted in the library's theme toolbar
     * colour. Its items include Suscripciones, Buscar and Idiomas, which the template's buttons
     * enable. Choosing Ayuda dismisses the menu and starts HelpActivity, which shows a single page
     * from help.png.
     */
    @Test
    public void menuListsKioskItemsAndHelpShowsItsImages() throws Exception {
        startKiosk("");
        downloadRevista("2");
        kiosk.onOptionsItemSelected(new RoboMenuItem(R.id.action_single));
        settle();
        DialogFragment menu = (DialogFragment) kiosk.getSupportFragmentManager().findFragmentByTag("MENU_MANAGER");
        ListView list = ((AlertDialog) menu.getDialog()).getListView();
        assertEquals(kiosk.getCurrentLibrary().getThemeToolbarColor().intValue(),
                ((ColorDrawable) menu.getDialog().getWindow().getDecorView().getBackground()).getColor());
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("Descargas", "Suscripciones", "Actualizar biblioteca", "Buscar", "Idiomas", "Ayuda"), items);

        list.performItemClick(null, items.indexOf("Ayuda"), 0);
        settle();
        assertNull(kiosk.getSupportFragmentManager().findFragmentByTag("MENU_MANAGER"));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, nextStarted()).setup().get();
        assertEquals("Ayuda", help.getActionBar().getTitle());
        assertEquals(1, ((ViewFlow) help.findViewById(R.id.help_viewflow)).getChildCount());
    }

    /**
     * Only downloaded catalogs are listed, hence the single Revista entry. Clicking it finishes
     * the list with a result, and once that result reaches the kiosk it starts the PDF with type
     * application/pdf.
     */
    @Test
    public void downloadsListReturnsTheCatalogToOpen() throws Exception {
        startKiosk("");
        downloadRevista("2");
        kiosk.onListItemSelected("MENU_TYPE_QUIOSCO", "Descargas");
        Intent request = nextStarted();

        DownloadsListActivity downloads = Robolectric.buildActivity(DownloadsListActivity.class, request).setup().get();
        ListView list = (ListView) downloads.findViewById(R.id.downloads_list_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Revista", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertTrue(downloads.isFinishing());
        shadowOf(kiosk).receiveResult(request, shadowOf(downloads).getResultCode(), shadowOf(downloads).getResultIntent());
        assertEquals("application/pdf", nextStarted().getType());
    }

    /**
     * Tapping Anual finishes the list with a result; back in the kiosk, that result starts a
     * purchase with the subscription's SKU.
     */
    @Test
    public void subscriptionsListTapBuysTheSubscription() throws Exception {
        ShadowIabHelper.TEST_PRICES.put("sub.sku", "9,99 €");
        startKiosk("");
        kiosk.onListItemSelected("MENU_TYPE_QUIOSCO", "Suscripciones");
        Intent request = nextStarted();
        SubscriptionsListActivity subscriptions = Robolectric.buildActivity(SubscriptionsListActivity.class, request).setup().get();
        ListView list = (ListView) subscriptions.findViewById(R.id.subscriptions_list_listview);
        assertEquals("Anual", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        shadowOf(kiosk).receiveResult(request, shadowOf(subscriptions).getResultCode(), shadowOf(subscriptions).getResultIntent());
        assertEquals("sub.sku", nextStarted().getStringExtra("SKU"));
    }

    /**
     * Choosing español sets the library language to es and reloads it, dropping the catalog tagged
     * en.
     */
    @Test
    public void languageChangeReloadsTheLibrary() throws Exception {
        startKiosk("");
        assertTrue(titles().contains("English only"));
        kiosk.onListItemSelected("MENU_TYPE_IDIOMAS", "español");
        settle();
        assertEquals("es", kiosk.getCurrentLibrary().getCurrentLanguage());
        assertEquals(Arrays.asList("Revista", "Web", "Carpeta"), titles());
    }

    /**
     * With the camera permission granted, Escanear QR starts the scanner directly. A scanned URL
     * is opened with ACTION_VIEW. Once checkActivities is on, an intent that no activity resolves
     * cannot start, and the kiosk shows a toast instead.
     */
    @Test
    public void scannedQrOpensItsUrlAndAnUnopenableOneShowsToast() throws Exception {
        startKiosk("");
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(android.Manifest.permission.CAMERA);
        kiosk.onListItemSelected("MENU_TYPE_QUIOSCO", "Escanear QR");
        Intent scan = nextStarted();

        shadowOf(kiosk).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://localhost/qr"));
        assertEquals("http://localhost/qr", nextStarted().getDataString());

        shadowOf(application).checkActivities(true);
        shadowOf(kiosk).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "nada"));
        assertEquals("Código QR incorrecto.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void archiveButtonArchivesTheDownloadedCatalog() throws Exception {
        startKiosk("");
        LibraryCatalog catalog = downloadRevista("2");
        // At version 2 the catalog is up to date, so no Actualizar is offered.
        assertEquals(Arrays.asList("Abrir", "Archivar"), buttons(cell("Revista")));
        press("Revista", "Archivar");
        // Archiving clears the downloaded flag, and the cell goes back to offering Descargar.
        assertFalse(catalog.isDownloaded());
        assertEquals(Arrays.asList("Descargar"), buttons(cell("Revista")));
    }

    /**
     * The downloader service is created by Robolectric and registered with the shadow application,
     * so the kiosk's bindService receives its binder. Pressing Actualizar starts the service for
     * pdf1, and the cell switches to Cancelar. Progress broadcasts are then sent by hand: 512 of
     * 1024 bytes gives 50 on the bar. Cancelling restores the three buttons of a downloaded but
     * outdated catalog.
     */
    @Test
    public void updateStartsDownloadShowingProgressAndCancelStopsIt() throws Exception {
        startKiosk("");
        downloadRevista("1");
        assertEquals(Arrays.asList("Abrir", "Actualizar", "Archivar"), buttons(cell("Revista")));
        Application application = RuntimeEnvironment.getApplication();
        LibraryCatalogDownloaderService service = Robolectric.buildService(LibraryCatalogDownloaderService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, LibraryCatalogDownloaderService.class),
                new ComponentName(application, LibraryCatalogDownloaderService.class), service.onBind(null));

        press("Revista", "Actualizar");
        assertEquals("pdf1", shadowOf(kiosk).getNextStartedService().getStringExtra("EXTRA_CATALOG_ID"));
        assertEquals(Arrays.asList("Cancelar"), buttons(cell("Revista")));

        broadcast(new Intent("LibraryCatalogDownloaderService").putExtra("LOCAL_BROADCAST_TYPE", "LOCAL_BROADCAST_TYPE_PROGESS_CALCULATING_SIZE"));
        assertEquals("Calculando tamaño…", ((TextView) cell("Revista").findViewById(R.id.item_category_list_status)).getText().toString());
        broadcast(new Intent("LibraryCatalogDownloaderService").putExtra("LOCAL_BROADCAST_TYPE", "LOCAL_BROADCAST_TYPE_PROGRESS_CHANGED")
                .putExtra("LOCAL_BROADCAST_EXTRA_DOWNLOADED_SIZE", 512L).putExtra("LOCAL_BROADCAST_EXTRA_TOTAL_SIZE", 1024L));
        assertEquals(50, ((ProgressBar) cell("Revista").findViewById(R.id.item_category_list_progress)).getProgress());

        press("Revista", "Cancelar");
        assertEquals(Arrays.asList("Abrir", "Actualizar", "Archivar"), buttons(cell("Revista")));
    }

    private void broadcast(Intent intent) throws InterruptedException {
        // Adds the catalog id the kiosk matches on and delivers the broadcast synchronously;
        // settle then lets the cell update before it is read.
        LocalBroadcastManager.getInstance(kiosk).sendBroadcastSync(intent.putExtra("LOCAL_BROADCAST_EXTRA_CATALOG_ID", "pdf1"));
        settle();
    }

    @Test
    public void remoteLibraryDownloadShowsItsProgressThenTheGrid() throws Exception {
        // Serves the folder just written from a temporary directory. The server is stopped as soon
        // as start returns, because settle inside start has already waited for the download.
        HttpServer server = PublisherServer.start(writeLibrary(Files.createTempDirectory("site").toFile(), "").getParentFile(), 0);
        try {
            start(LibraryLoadInfo.remoteLibraryWithPath("http://localhost:" + server.getAddress().getPort() + "/kiosk-library.xml", "kiosk"));
        } finally {
            server.stop(0);
        }
        boolean barFilled = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps every dialog shown during the test, so any progress dialog
            // that reached 100 counts.
            barFilled |= dialog instanceof ProgressDialog && ((ProgressDialog) dialog).getProgress() == 100;
        }
        assertTrue(barFilled);
        assertFalse(kiosk.getCurrentDialog().isShowing());
        assertEquals(Arrays.asList("Revista", "Web", "Carpeta", "English only"), titles());
    }
}
