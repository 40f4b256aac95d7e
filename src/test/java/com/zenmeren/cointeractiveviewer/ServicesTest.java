/*
 * Runs the viewer under Robolectric against a small library written to disk, a PDF catalog "p" and
 * a web catalog "w" plus a resources zip. The tests that open the kiosk write that library, start
 * the kiosk and drain the main looper until it has loaded. They then send notification,
 * device-command or sync events and check the dialogs, started activities and services, files and
 * log lines that follow. Robolectric's dialog and log records, and the library folder, are what
 * the helpers read back. The last tests call utility classes directly, with no activity.
 */
package com.zenmeren.cointeractiveviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zenmeren.cointeractiveviewer.activities.DeviceCommandActivityBroadcastReceiverHelper;
import com.zenmeren.cointeractiveviewer.activities.browser.BrowserActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.MD5Utils;
import com.zenmeren.commons.utils.ParcelableUtils;
import com.zenmeren.commons.utils.SizeUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.utils.URLUtils;
import com.zenvazo.catalogosucin.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Catalog entries appended to every written library; the tests refer to them by their ids "p"
     * and "w".
     */
    private static final String CATALOGS =
            "<catalog><catalogId>p</catalogId><catalogType>PDF</catalogType><title>Uno</title><path>p.pdf</path></catalog>"
            + "<catalog><catalogId>w</catalogId><catalogType>WEB</catalogType><title>Web</title><url>http://example.org/</url></catalog>";

    /**
     * Writes lib/lib-library.xml under the non-download base directory, with id "lib", version 1
     * and the given extra XML placed before the catalogs, then returns load info for that file. A
     * second call overwrites both files.
     */
    private static LibraryLoadInfo writeLibrary(String extra) throws Exception {
        File file = new File(new File(LibraryLoadInfo.buildBaseDirectoryWithUsesDownloadFolder(false), "lib"), "lib-library.xml");
        // mkdirs returns false when the folder already exists, so its result is not checked.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><library><libraryId>lib</libraryId><version>1</version>"
                + "<title>Biblioteca</title>" + extra + CATALOGS + "</library>").getBytes(StandardCharsets.UTF_8));
        // The archive holds one empty logo.png entry; the try block closes the stream, which
        // finishes the zip before the library is loaded.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(file.getParentFile(), "lib-resources.zip")))) {
            zip.putNextEntry(new ZipEntry("logo.png"));
        }
        return LibraryLoadInfo.localLibraryWithPath(file, "lib");
    }

    /**
     * The kiosk reads the library it shows from this extra.
     */
    private static Intent kioskIntent(LibraryLoadInfo info) {
        return new Intent(RuntimeEnvironment.getApplication(), LibraryMenuActivity.class)
                .putExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO, info);
    }

    /**
     * Creates, starts and resumes the kiosk, then polls until it has a current library and its
     * current dialog is no longer showing. It returns even if the limit is reached, leaving the
     * failure to the assertions that follow.
     */
    private static LibraryMenuActivity startKiosk(Intent intent) throws Exception {
        LibraryMenuActivity kiosk = Robolectric.buildActivity(LibraryMenuActivity.class, intent).setup().get();
        // At most 200 rounds of 50 ms, about 10 s; each round drains the looper so posted loading
        // work runs, and the sleep lets background threads progress.
        for (int i = 0; i < 200 && (kiosk.getCurrentLibrary() == null || kiosk.getCurrentDialog().isShowing()); i++) {
            idle();
            Thread.sleep(50);
        }
        // One more drain runs callbacks queued during the last round.
        idle();
        return kiosk;
    }

    /**
     * Runs the tasks queued on the main looper, so posted runnables, handlers and receivers fire
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Local broadcasts are delivered through the main looper, so the idle after sending is what
     * makes the receivers run.
     */
    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        idle();
    }

    /**
     * Message of the most recent AlertDialog; it fails with an exception when none has been shown.
     */
    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * True when any entry under the tag contains the text; ShadowLog keeps every entry of the
     * test, so lines logged earlier count as well.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins, depth first and in child order, the text of each TextView in the tree, with no
     * separator; for an AdView holding one banner the result is just "Anuncio".
     */
    private static String textsOf(View view) {
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(textsOf(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * A URL notification broadcast on the app's notification action shows its message in an alert,
     * and the positive button opens the URL with ACTION_VIEW.
     */
    @Test
    public void notificationBroadcastWhileKioskOpenShowsItsTextAndOffersTheUrl() throws Exception {
        LibraryMenuActivity kiosk = startKiosk(kioskIntent(writeLibrary("")));
        broadcast(new Intent(ZenvaZoViewerApplication.getInstance().getNewNotificationIntentName())
                .putExtra(ZenvaZoConstants.NOTIFICACIONES_MESSAGE, "Nuevo número")
                .putExtra(ZenvaZoConstants.NOTIFICACIONES_TYPE, ZenvaZoConstants.NOTIFICACIONES_TYPE_URL)
                .putExtra(ZenvaZoConstants.NOTIFICACIONES_URL, "http://example.org/n"));
        assertEquals("Nuevo número", latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are queued, so the looper is drained before reading the started
        // activity.
        idle();
        Intent opened = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.org/n", opened.getDataString());
    }

    @Test
    public void startFromNotificationShowsTheMessageAndOpensTheIssue() throws Exception {
        // The notification extras go to the splash, which passes them on to the activity it
        // starts.
        Intent launcher = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_MESSAGE, "Ya está aquí")
                .putExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_TYPE, ZenvaZoConstants.NOTIFICACIONES_TYPE_ISSUE)
                .putExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_ISSUE_ID, "w");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // putExtra replaces any load info the splash set, so the kiosk opens the library written
        // here.
        Intent intent = shadowOf(splash).getNextStartedActivity()
                .putExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO, writeLibrary(""));
        LibraryMenuActivity kiosk = startKiosk(intent);
        boolean shown = false;
        // Every shown dialog is searched, so the check does not depend on which dialog came last.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown |= dialog instanceof AlertDialog && "Ya está aquí".equals(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        assertTrue(shown);
        Intent opened = shadowOf(kiosk).getNextStartedActivity();
        // Issue "w" is the web catalog, which is expected to open in the browser activity with the
        // issue id and message, while the kiosk's own intent no longer carries the message.
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("w", opened.getStringExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_ISSUE_ID));
        assertEquals("Ya está aquí", opened.getStringExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_MESSAGE));
        assertFalse(kiosk.getIntent().hasExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_MESSAGE));
        // The push installation logs its values as key=value under tag ParseInstallation, so the
        // key with "=" shows the app-open value was saved.
        assertTrue(logged("ParseInstallation", ZenvaZoConstants.PARSE_APERTURA_APP + "="));
    }

    @Test
    public void clearNotificationIntentExtrasKeepsOtherExtras() {
        Intent intent = new Intent().putExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_TITLE, "t")
                .putExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_TYPE, "txt").putExtra("OTHER", "o");
        LibraryOpenUtils.clearNotificationIntentExtras(intent);
        // Of the three extras, the notification title and type are removed and only "OTHER" is
        // left.
        assertEquals(1, intent.getExtras().size());
        assertEquals("o", intent.getStringExtra("OTHER"));
    }

    /**
     * Device command broadcast naming the command and the catalog it targets.
     */
    private static Intent command(String command, String catalogId) {
        return new Intent(DeviceCommandActivityBroadcastReceiverHelper.ACTION_DEVICE_COMMAND)
                .putExtra(DeviceCommandActivityBroadcastReceiverHelper.EXTRA_COMMAND, command)
                .putExtra(DeviceCommandActivityBroadcastReceiverHelper.EXTRA_CATALOG_ID, catalogId);
    }

    @Test
    public void deviceCommandsReachTheKiosk() throws Exception {
        // bindService to the downloader then returns false, so no service connection is made while
        // startService calls are still recorded.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), LibraryCatalogDownloaderService.class));
        LibraryMenuActivity kiosk = startKiosk(kioskIntent(writeLibrary("")));
        LibraryCatalog catalog = kiosk.getCurrentLibrary().getCatalogWithId("p");

        // An unknown catalog id starts no service; the known id "p" starts the downloader with
        // that id.
        broadcast(command(DeviceCommandActivityBroadcastReceiverHelper.COMMAND_DOWNLOAD, "unknown"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        broadcast(command(DeviceCommandActivityBroadcastReceiverHelper.COMMAND_DOWNLOAD, "p"));
        assertEquals("p", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("EXTRA_CATALOG_ID"));

        // Creates the file the PDF catalog's path names in its local folder, as a download would
        // leave it, so delete has something to remove.
        File downloaded = new File(catalog.getLocalBaseDir(), "p.pdf");
        downloaded.getParentFile().mkdirs();
        assertTrue(downloaded.createNewFile());
        broadcast(command(DeviceCommandActivityBroadcastReceiverHelper.COMMAND_DELETE, "p"));
        assertFalse(downloaded.exists());

        // The title is changed first so that the reset to the translated kiosk title is visible.
        kiosk.setActionBarTitle("otro");
        broadcast(command(DeviceCommandActivityBroadcastReceiverHelper.COMMAND_DOWNLOADED, "p"));
        assertEquals(I18nUtils.getTranslatedResource(R.string.TR_KIOSKO), kiosk.getActionBar().getTitle().toString());
    }

    @Test
    public void syncAnnouncementForTheLibraryOnScreenIsShown() throws Exception {
        startKiosk(kioskIntent(writeLibrary("")));
        // Kept to show, with assertSame, that an announcement for another library adds no alert.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ZenvaZoViewerApplication.getInstance().getSyncServer().announceLibraryUpdated("other");
        idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // "lib" is the id of the library on screen, so this announcement shows the
        // current-library-updated message.
        ZenvaZoViewerApplication.getInstance().getSyncServer().announceLibraryUpdated("lib");
        idle();
        assertEquals(I18nUtils.getTranslatedResource(R.string.TR_CURRENT_LIBRARY_UPDATED), latestMessage());
    }

    @Test
    public void libraryWithAdUnitShowsThePlaceholderBannerAndTrackingIsLogged() throws Exception {
        // The extra XML gives the library an ad unit, which makes the container visible with an
        // AdView as its first child.
        LibraryMenuActivity kiosk = startKiosk(kioskIntent(writeLibrary("<adMobAdUnitId>unit-1</adMobAdUnitId>")));
        ViewGroup container = kiosk.findViewById(R.id.category_list_ad_container_view);
        assertEquals(View.VISIBLE, container.getVisibility());
        AdView adView = (AdView) container.getChildAt(0);
        assertEquals("Anuncio", textsOf(adView));
        assertTrue(logged(LogUtils.TAG, "BANNER/VIEW/unit-1"));
        // The banner TextView is the AdView's only child; its click reports the user leaving the
        // app, after which the click line is expected in the log.
        adView.getChildAt(0).performClick();
        assertTrue(logged(LogUtils.TAG, "BANNER/CLICK/unit-1"));
        assertTrue(logged(LogUtils.TAG, "Track screen PUBLICATION_INDEX"));
    }

    @Test
    public void utilityRules() throws Exception {
        // Versions compare part by part as numbers, so 1.10 is above 1.9, 2.0 equals 2, and null
        // sorts below 0.1.
        assertTrue(StringUtils.versionCompare("1.10", "1.9") > 0);
        assertEquals(0, StringUtils.versionCompare("2.0", "2"));
        assertTrue(StringUtils.versionCompare(null, "0.1") < 0);
        // isEmpty is true for null and "" but false for a single blank.
        assertTrue(StringUtils.isEmpty("") && StringUtils.isEmpty(null) && !StringUtils.isEmpty(" "));
        assertEquals("", StringUtils.getStringNullSafe(null));

        // getBaseUrl drops the last path segment and the query; a URL with no path comes back
        // unchanged.
        assertEquals("http://host/a", URLUtils.getBaseUrl("http://host/a/lib-library.xml?v=1"));
        assertEquals("http://host", URLUtils.getBaseUrl("http://host"));

        // getBaseName strips only the last extension, so b.tar.gz gives b.tar; .hidden, whose only
        // dot comes first, has no extension.
        assertEquals("lib-library.xml", FileUtils.getFileName("http://host/a/lib-library.xml?v=1"));
        assertEquals("lib-library", FileUtils.getBaseName("/a/lib-library.xml"));
        assertEquals("b.tar", FileUtils.getBaseName(new File("/a/b.tar.gz")));
        assertEquals("pdf", FileUtils.getExtension(new File("/a/b.pdf")));
        assertEquals("", FileUtils.getExtension(new File("/a/.hidden")));

        // Units step by 1024, so 1536 bytes is 1.5 KB; String.format builds the expected text so
        // its decimal separator follows the default locale.
        assertEquals("512 B", SizeUtils.sizeToString(512L));
        assertEquals(String.format("%.1f KB", 1.5), SizeUtils.sizeToString(1536L));
        assertEquals(String.format("%.1f MB", 2.0), SizeUtils.sizeToString(2L * 1024 * 1024));

        // The string and a file holding the same bytes must give the same digest, and a missing
        // file gives null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.calculateMD5("abc"));
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.calculateMD5(file));
        assertNull(MD5Utils.calculateMD5(new File(file.getParentFile(), "missing")));

        // Booleans written in order are read back in order once the position is reset to 0.
        Parcel parcel = Parcel.obtain();
        ParcelableUtils.encodeBoolean(parcel, true);
        ParcelableUtils.encodeBoolean(parcel, false);
        parcel.setDataPosition(0);
        assertTrue(ParcelableUtils.decodeBoolean(parcel));
        assertFalse(ParcelableUtils.decodeBoolean(parcel));
        parcel.recycle();

        // nanoTime keeps the folder name unique; deleting with false empties the folder and keeps
        // it, with true the folder itself goes too.
        File dir = new File(file.getParentFile(), "del-" + System.nanoTime());
        assertTrue(new File(dir, "x/y").mkdirs());
        assertTrue(FileUtils.deleteDirectory(dir, false) && dir.exists() && dir.list().length == 0);
        assertTrue(FileUtils.deleteDirectory(dir, true) && !dir.exists());
    }

    @Test
    public void translatedResourceFollowsTheLibraryLanguage() {
        // The translation follows the language set here, not the device locale; it is set back to
        // null at the end so later tests do not run with it.
        I18nUtils.setLanguage("es");
        assertEquals("Cancelar", I18nUtils.getTranslatedResource(android.R.string.cancel));
        I18nUtils.setLanguage("en");
        assertEquals("Cancel", I18nUtils.getTranslatedResource(android.R.string.cancel));
        I18nUtils.setLanguage(null);
    }
}
