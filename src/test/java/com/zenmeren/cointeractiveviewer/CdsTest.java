/*
 * Exercises CDS publication filtering, login, logout and the availability check end to end under
 * Robolectric, against a local HTTP server that PublisherServer starts over a temporary folder.
 * setUp writes a library XML and a users file, starts the server on a free port and points the
 * app's CDS_BASE_URL metadata at it. Each test builds a LibraryLoadInfo whose cached XML is
 * already on disk, then drives CDSManager or LibraryMenuActivity. Results are read either from a
 * queue that listener callbacks fill or from the kiosk grid's adapter. Credentials live in the
 * shared ZenvaZoViewerApplicationCache, so what one step stores is seen by the next retrieve in
 * the same test.
 */
package com.zenmeren.cointeractiveviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.zenmeren.cointeractiveviewer.activities.library.ILibraryCatalogListListener;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.activities.library.adapter.CategoryListAdapter;
import com.zenmeren.cointeractiveviewer.cds.CDSManager;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.CDSValidApplicationPublicationInfo;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.ICDSValidApplicationPublicationsListener;
import com.zenmeren.cointeractiveviewer.customviews.HeaderGridView2;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.cointeractiveviewer.webservice.checkavailability.ICOICheckAvailabilityListener;
import com.zenmeren.commons.utils.MD5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The CDS publication filter and login, and the licence check, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CdsTest {

    /**
     * Two top-level WEB catalogs c1 and c2, a folder f1 whose only child is WEB catalog c4, and a
     * PDF catalog p1, in a library marked singleIssueApp. The same XML is served over HTTP and
     * written as the local copy in loadInfo, so filtering and catalog lookups work without a fresh
     * download.
     */
    private static final String LIBRARY = "<library><libraryId>cds</libraryId><title>CDS</title><version>1</version>"
            + "<singleIssueApp>true</singleIssueApp>"
            + "<catalog><catalogId>c1</catalogId><title>Uno</title><catalogType>WEB</catalogType><url>http://localhost/1</url></catalog>"
            + "<catalog><catalogId>c2</catalogId><title>Dos</title><catalogType>WEB</catalogType><url>http://localhost/2</url></catalog>"
            + "<catalog><catalogId>f1</catalogId><title>Carpeta</title><catalogType>FOLDER</catalogType>"
            + "<child><catalogId>c4</catalogId><title>Cuatro</title><catalogType>WEB</catalogType><url>http://localhost/4</url></child></catalog>"
            + "<catalog><catalogId>p1</catalogId><title>Revista</title><catalogType>PDF</catalogType><path>p1.pdf</path></catalog>"
            + "</library>";

    /**
     * Fresh for each test and deleted afterward, so the users file rewritten by one test never
     * reaches another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started in setUp on a port the OS picks; some tests stop it early to make the CDS
     * unreachable.
     */
    private HttpServer server;
    private String baseUrl;
    /**
     * Callbacks may arrive on another thread, so each outcome is handed to the test thread here as
     * one string, such as "ok false [c1]", which the asserts compare whole.
     */
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        File site = tmp.newFolder("site");
        Files.write(new File(site, "cds-library.xml").toPath(), LIBRARY.getBytes("UTF-8"));
        // The first line starts with # and names the columns; every other line holds a user, the
        // MD5 digest of that user's password, and comma-separated publication ids. Here default
        // sees c1, ana sees c2 and c4, and admin holds ALL.
        Files.write(new File(site, "cds-users.txt").toPath(), ("# user digest publications\n"
                + "default " + MD5Utils.calculateMD5("default") + " c1\n"
                + "ana " + MD5Utils.calculateMD5("secreto") + " c2,c4\n"
                + "admin " + MD5Utils.calculateMD5("admin") + " ALL\n").getBytes("UTF-8"));
        // Port 0 asks for any free port; the one actually bound is read back on the next line.
        server = standin.server.PublisherServer.start(site, 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        // Writes the /cds endpoint of this server into the application's metadata under
        // CDS_BASE_URL, which is what sends the app's CDS requests here; it has to be in place
        // before any CDSManager call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("CDS_BASE_URL", baseUrl + "/cds");
    }

    @After
    public void tearDown() {
        // A zero delay closes the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Builds a remote CDS load info for the served XML and the /cds endpoint, with default-user
     * mode on. It then writes the XML where the info keeps its local copy, creating the folders
     * first. With that file present, getCachedLibrary parses without a download, and tests that
     * stop the server still have a library to show.
     */
    private LibraryLoadInfo loadInfo() throws Exception {
        LibraryLoadInfo info = LibraryLoadInfo.remoteCdsLibraryWithPath(baseUrl + "/cds-library.xml", null, baseUrl + "/cds", "cds");
        info.setCdsUsesDefaultUsername(true);
        info.getLibraryXMLFile().getParentFile().mkdirs();
        Files.write(info.getLibraryXMLFile().toPath(), LIBRARY.getBytes("UTF-8"));
        return info;
    }

    /**
     * The process-wide cache that keeps credentials per library id.
     */
    private static ZenvaZoViewerApplicationCache cache() {
        return ZenvaZoViewerApplicationCache.getInstance();
    }

    /**
     * Drains the main looper, then sleeps 40 ms, fifteen times over, about 600 ms in all, so that
     * work posted from background threads in between also runs. It waits a fixed count rather than
     * for a condition.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /**
     * Starts one valid-publications request from a fresh plain activity and turns each of the four
     * listener outcomes into one string in answers. The idle at the end runs what the manager
     * posted to the main thread, such as the login dialog, so login can be called straight
     * afterward.
     */
    private void retrieve(LibraryLoadInfo info, boolean useDefaultUser) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CDSManager(activity).retrieveValidApplicationPublicationIds(info, useDefaultUser, new ICDSValidApplicationPublicationsListener() {
            @Override
            public void validApplicationPublicationsRetrievedWithFullAccess(ArrayList<CDSValidApplicationPublicationInfo> infos, boolean fullAccess) {
                List<String> ids = new ArrayList<>();
                for (CDSValidApplicationPublicationInfo info : infos) {
                    ids.add(info.getPublicationId());
                }
                // fullAccess comes before the ids, which are printed in list form, for example "ok
                // true []" for admin.
                answers.add("ok " + fullAccess + " " + ids);
            }

            @Override
            public void validApplicationPublicationsExceptionRetrieving(String errorMessage) {
                answers.add("exception");
            }

            @Override
            public void validApplicationPublicationsErrorRetrieving(String errorMessage) {
                answers.add("error " + errorMessage);
            }

            @Override
            public void validApplicationPublicationsCancelledLogin() {
                answers.add("cancelled");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to ten seconds for the next outcome and returns null on timeout, which then fails
     * the comparing assert. The idle afterward lets main-thread work set off by the callback
     * finish before the test reads the cache.
     */
    private String answer() throws InterruptedException {
        String answer = answers.poll(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Types into the shown login dialog and presses the given button. */
    private static void login(String username, String password, int button) {
        // Expects the latest alert to be the login dialog, checked by its title.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Iniciar sesión", shadowOf(dialog).getTitle().toString());
        List<EditText> fields = new ArrayList<>();
        // Walks the whole decor view because the fields sit inside the dialog's own layout. The
        // first EditText found is taken as the username and the second as the password.
        collectEditTexts(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(username);
        fields.get(1).setText(password);
        // button is an AlertDialog constant: BUTTON_POSITIVE submits, BUTTON_NEGATIVE cancels.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first and in child order; an EditText's own children are not searched.
     */
    private static void collectEditTexts(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    /**
     * In default mode with nothing stored, the default user gets c1 without full access, and
     * nothing is written to the cache. Later, stored admin credentials, whose line says ALL, give
     * full access with an empty id list, so stored credentials win over the default user.
     */
    @Test
    public void defaultUserSeesItsPublicationsAndStoredUserGetsFullAccess() throws Exception {
        LibraryLoadInfo info = loadInfo();
        retrieve(info, true);
        assertEquals("ok false [c1]", answer());
        assertNull("the default user is not stored", cache().getCurrentUsernameForLibraryId("cds"));

        ArrayList<CDSValidApplicationPublicationInfo> infos = new ArrayList<>(Arrays.asList(new CDSValidApplicationPublicationInfo("c4")));
        // f1 passes even though its own id is absent, because its child c4 is in the list; c1 is
        // neither listed nor a folder holding a listed id.
        assertTrue("a folder holding a valid publication", CDSValidApplicationPublicationInfo.isCatalogValidWithInfoArray(info.getCachedLibrary().getCatalogWithId("f1"), infos));
        assertFalse(CDSValidApplicationPublicationInfo.isCatalogValidWithInfoArray(info.getCachedLibrary().getCatalogWithId("c1"), infos));

        cache().setCurrentUsernameForLibraryId("admin", "cds");
        cache().setCurrentPasswordForLibraryId("admin", "cds");
        retrieve(info, true);
        assertEquals("ok true []", answer());
    }

    /**
     * With useDefaultUser false, the request first asks for a login.
     */
    @Test
    public void loginDialogRefusesWrongPasswordAndStoresAcceptedOnes() throws Exception {
        LibraryLoadInfo info = loadInfo();
        retrieve(info, false);
        // The digest of "mal" does not match ana's line, so the server refuses; the error text
        // arrives unchanged and nothing is stored.
        login("ana", "mal", AlertDialog.BUTTON_POSITIVE);
        assertEquals("error Usuario o contraseña incorrectos", answer());
        assertNull(cache().getCurrentUsernameForLibraryId("cds"));

        retrieve(info, false);
        login("ana", "secreto", AlertDialog.BUTTON_POSITIVE);
        // Ids come back in the order of ana's line, c2 then c4.
        assertEquals("ok false [c2, c4]", answer());
        assertEquals("ana", cache().getCurrentUsernameForLibraryId("cds"));
        assertEquals("secreto", cache().getCurrentPasswordForLibraryId("cds"));

        // Stored credentials that the CDS no longer accepts are forgotten, so login is asked again.
        cache().setCurrentPasswordForLibraryId("cambiada", "cds");
        // The stored user is sent in place of the default one; the changed password fails and the
        // cached username is cleared.
        retrieve(info, true);
        assertTrue(answer().startsWith("error "));
        assertNull(cache().getCurrentUsernameForLibraryId("cds"));
    }

    /**
     * With the library's default-user flag off, even useDefaultUser true leads to the login
     * dialog. Pressing the negative button is reported as a cancel, not as an error.
     */
    @Test
    public void cancelledLoginIsReported() throws Exception {
        LibraryLoadInfo info = loadInfo();
        info.setCdsUsesDefaultUsername(false);
        retrieve(info, true);
        login("ana", "secreto", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("cancelled", answer());
    }

    /**
     * Opens the library screen with the load info as an intent extra, then lets the library load
     * and the CDS request settle before the grid is read.
     */
    private LibraryMenuActivity startKiosk(LibraryLoadInfo info) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryMenuActivity.class)
                .putExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO, info);
        LibraryMenuActivity kiosk = Robolectric.buildActivity(LibraryMenuActivity.class, intent).setup().get();
        settle();
        return kiosk;
    }

    /**
     * Reads the grid's original adapter, which holds only catalogs, so the titles come back in
     * display order without the header cells.
     */
    private static List<String> titles(LibraryMenuActivity kiosk) {
        CategoryListAdapter adapter = (CategoryListAdapter) ((HeaderGridView2) kiosk.findViewById(R.id.category_list_gridview)).getOriginalAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((LibraryCatalog) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * The default user sees only Uno (c1). After logging in as ana, the top level shows Dos (c2)
     * and Carpeta, which is kept because its child c4 is valid. Logging out clears the stored
     * user, and the list falls back to Uno.
     */
    @Test
    public void kioskFiltersByUserThroughLoginAndLogout() throws Exception {
        LibraryMenuActivity kiosk = startKiosk(loadInfo());
        assertEquals(Arrays.asList("Uno"), titles(kiosk));

        kiosk.onListItemSelected("MENU_TYPE_QUIOSCO", "Iniciar sesión");
        settle();
        login("ana", "secreto", AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(Arrays.asList("Dos", "Carpeta"), titles(kiosk));
        assertEquals("ana", cache().getCurrentUsernameForLibraryId("cds"));

        kiosk.onListItemSelected("MENU_TYPE_QUIOSCO", "Cerrar sesión");
        settle();
        assertNull(cache().getCurrentUsernameForLibraryId("cds"));
        assertEquals(Arrays.asList("Uno"), titles(kiosk));
    }

    @Test
    public void subscriptionLinkWhileTheInitialFolderWaitsForLoginIsNotAvailable() throws Exception {
        // The initial folder asks for a login, so the store products are not loaded; no newer library is served.
        File site = new File(tmp.getRoot(), "site");
        // The default user may now see only the folder f1.
        Files.write(new File(site, "cds-users.txt").toPath(), ("default " + MD5Utils.calculateMD5("default") + " f1\n").getBytes("UTF-8"));
        Files.delete(new File(site, "cds-library.xml").toPath());
        LibraryLoadInfo info = loadInfo();
        // The local copy marks f1 as requiring a login and adds subscription s1 with its SKU, so
        // the buy link below names a known subscription.
        Files.write(info.getLibraryXMLFile().toPath(), LIBRARY.replace("FOLDER</catalogType>", "FOLDER</catalogType><requireLogin>true</requireLogin>")
                .replace("</library>", "<appleSubscription><subscriptionId>s1</subscriptionId><name>Anual</name><androidSku>s.sku</androidSku></appleSubscription></library>")
                .getBytes("UTF-8"));
        // Opening in f1, whose login prompt holds up loading the store products.
        info.setInitialFolderId("f1");
        ILibraryCatalogListListener kiosk = startKiosk(info).getLibraryCatalogListListener();

        // Without loaded products, the buy link for s1 can only show the unavailable message.
        kiosk.processLibraryOpenUrl("zenvazo://buysubscription/s1");
        assertEquals("Producto no disponible en estos momentos.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Stored ana credentials give Dos and Carpeta. After the server stops, a second kiosk on the
     * same load info shows the same filtered list instead of falling back to the default user's.
     */
    @Test
    public void unreachableServerKeepsTheCachedFilter() throws Exception {
        cache().setCurrentUsernameForLibraryId("ana", "cds");
        cache().setCurrentPasswordForLibraryId("secreto", "cds");
        LibraryLoadInfo info = loadInfo();
        assertEquals(Arrays.asList("Dos", "Carpeta"), titles(startKiosk(info)));

        server.stop(0);
        assertEquals(Arrays.asList("Dos", "Carpeta"), titles(startKiosk(info)));
    }

    @Test
    public void availabilityIsAlwaysBlocked() throws Exception {
        // A remote library: the kiosk shows the blocked message and closes on OK.
        LibraryMenuActivity kiosk = startKiosk(loadInfo());
        // Keeps the last shown alert whose message matches; if none does, blocked stays null and
        // the click below throws a NullPointerException.
        AlertDialog blocked = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && "La aplicación está bloqueada.".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                blocked = (AlertDialog) dialog;
            }
        }
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(kiosk.isFinishing());

        // A single-issue PDF does not open.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // p1 is a PDF in a single-issue library; no activity starts, and the blocked message is
        // shown instead.
        LibraryOpenUtils.openCatalog(activity, loadInfo().getCachedLibrary().getCatalogWithId("p1"), false, null);
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("La aplicación está bloqueada.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // An unreachable server does not count as available either.
        server.stop(0);
        // With the server stopped, the callback is applicationCompletelyBlocked with a null
        // message, which concatenation turns into "blocked null".
        new CDSManager(activity).checkAppAvailability(loadInfo(), new ICOICheckAvailabilityListener() {
            @Override
            public void applicationCompletelyBlocked(String errorMessage) {
                answers.add("blocked " + errorMessage);
            }

            @Override
            public void applicationUpdatesBlocked(String errorMessage) {
                answers.add("updates blocked");
            }

            @Override
            public void applicationAvailableWithLimitPublications(Integer limitPublications) {
                answers.add("available");
            }
        });
        assertEquals("blocked null", answer());
    }

    /**
     * The USERNAME and PASSWORD extras of the start intent are stored under the library id taken
     * from the application's LIBRARY_ID metadata. The activity is only built, not set up, so none
     * of its lifecycle methods run.
     */
    @Test
    public void startExtrasStoreCredentials() {
        Intent intent = new Intent().putExtra("USERNAME", "ana").putExtra("PASSWORD", "secreto");
        LibraryOpenUtils.processStartAppExtras(Robolectric.buildActivity(Activity.class, intent).get());
        String libraryId = ZenvaZoViewerApplication.getInstance().getMetaData().getString("LIBRARY_ID");
        assertEquals("ana", cache().getCurrentUsernameForLibraryId(libraryId));
        assertEquals("secreto", cache().getCurrentPasswordForLibraryId(libraryId));
    }
}
