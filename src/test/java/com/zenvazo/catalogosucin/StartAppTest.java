/*
 * Launches the app from its splash screen into the kiosk on a real library folder and waits until
 * the screen settles. It then writes the visible texts and a picture of the window, with the open
 * dialogs drawn over it, under target. The test passes when the catalog grid has at least one
 * item, and it reports the collected texts when it fails.
 */
package com.zenvazo.catalogosucin;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.customviews.HeaderGridView2;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenvazo.catalogosucin.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: hosts the app under Robolectric from its launcher, on the library folder named by
 * -Dlibrary.folder (default stubs/sample-library). By default the folder is served by the server
 * stand-in at the manifest's LIBRARY_URL; with -Dfile.sharing=true it is put where the app reads its
 * shared-files library. What the screen shows goes to target/start-screen.txt and .png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherReachesKioskShowingCatalogs() throws Exception {
        // A relative folder resolves against the working directory of the test run.
        File folder = new File(System.getProperty("library.folder", "stubs/sample-library"));
        ZenvaZoApplication application = (ZenvaZoApplication) ZenvaZoApplication.getInstance();
        // LIBRARY_ID in the manifest meta-data names the subfolder the local copy goes into.
        String libraryId = application.getMetaData().getString("LIBRARY_ID");
        com.sun.net.httpserver.HttpServer server = null;
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (Boolean.getBoolean("file.sharing")) {
            // Edits the meta-data Robolectric holds for the package, in place and before the
            // splash starts, so the app finds no LIBRARY_URL.
            shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                    .applicationInfo.metaData.remove("LIBRARY_URL");
            File target = new File(LibraryLoadInfo.buildBaseDirectoryWithUsesDownloadFolder(false), libraryId);
            copyFolder(folder, target);
        } else {
            // The server is kept so the finally block can stop it, and it serves the folder on the
            // fixed port 8480.
            server = standin.server.PublisherServer.start(folder, 8480);
        }
        try {
            // Started with no extras, the splash picks the next activity, and that intent launches
            // the kiosk.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next = shadowOf(splash).getNextStartedActivity();
            LibraryMenuActivity kiosk = Robolectric.buildActivity(LibraryMenuActivity.class, next).setup().get();
            HeaderGridView2 grid = kiosk.findViewById(com.zenmeren.cointeractiveviewer.R.id.category_list_gridview);
            // The library the kiosk uses, read back from the application's extras, for the
            // download check below.
            Library library = LibraryLoadInfo.createFromApplicationExtras(kiosk).getCachedLibrary();
            // Waits until, for a whole second, the catalogs are shown, the library's resources are
            // in, no download is in progress and, for a remote library, availability has answered.
            for (int i = 0, quiet = 0; i < 300 && quiet < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                boolean settled = grid.getOriginalAdapter() != null && grid.getOriginalAdapter().getCount() > 0
                        && library.isCompletelyDownloaded() && !kiosk.getCurrentDialog().isShowing()
                        && (server == null || ShadowDialog.getLatestDialog() != null);
                // quiet counts settled rounds in a row and any unsettled round resets it to 0, so
                // the loop ends after 10 in a row (1 s) or after 300 rounds (about 30 s).
                quiet = settled ? quiet + 1 : 0;
                Thread.sleep(100);
            }

            // Texts come from the activity window first, then from each dialog still showing, in
            // the order shown.
            StringBuilder texts = new StringBuilder();
            View decor = kiosk.getWindow().getDecorView();
            collectTexts(decor, texts);
            ArrayList<Dialog> dialogs = new ArrayList<>();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    dialogs.add(dialog);
                    collectTexts(dialog.getWindow().getDecorView(), texts);
                }
            }
            // Output paths are relative to the working directory.
            new File("target").mkdirs();
            Files.write(new File("target/start-screen.txt").toPath(), texts.toString().getBytes("UTF-8"));
            writeScreen(decor, dialogs, new File("target/start-screen.png"));

            // The collected texts are the failure message, so a failing run reports what the
            // screen showed.
            assertTrue(texts.toString(), grid.getOriginalAdapter().getCount() > 0);
        } finally {
            // The server is stopped with no delay whether or not the test passed, which frees the
            // port.
            if (server != null) {
                server.stop(0);
            }
        }
    }

    /**
     * A view that is not visible is skipped with its whole subtree; each non-empty text becomes
     * one line.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void writeScreen(View decor, ArrayList<Dialog> dialogs, File file) throws Exception {
        // The bitmap takes the laid-out size of the decor; createBitmap throws if the width or
        // height is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogs) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.save();
            // Each dialog is drawn centred on the window: a 600x400 dialog on 1080x1920 is offset
            // by 240 and 760. Save and restore keep that offset from carrying over to the next
            // dialog.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Copies the tree recursively and replaces files that already exist; files that are only in
     * the target are left in place.
     */
    private static void copyFolder(File from, File to) throws Exception {
        to.mkdirs();
        for (File file : from.listFiles()) {
            if (file.isDirectory()) {
                copyFolder(file, new File(to, file.getName()));
            } else {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
