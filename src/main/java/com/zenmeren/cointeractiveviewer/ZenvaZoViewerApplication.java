/*
 * Holds the process-wide services of the viewer and the settings a customer app can override.
 * onCreate stores the instance in the static field, then builds the tracker, the viewer status and
 * the sync server and starts the server. Until then getInstance and the getters for these services
 * return null. Settings come either from overridable methods with fixed defaults or from manifest
 * meta-data read through getMetaData, which never returns null. Payment managers are built on
 * first request and kept in a map for the life of the application.
 */
package com.zenmeren.cointeractiveviewer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.parser.sax.library.SAXInfoLibraryParser;
import com.zenmeren.cointeractiveviewer.payment.COIPaymentManager;
import com.zenmeren.cointeractiveviewer.status.ViewerStatus;
import com.zenmeren.cointeractiveviewer.sync.SyncServer;
import com.zenmeren.cointeractiveviewer.tracking.COITracker;

import java.io.File;
import java.util.HashMap;

/**
 * Base application of the viewer. The customer app extends it, names its start screen and icon,
 * and may override the settings below, whose defaults are plain.
 */
public abstract class ZenvaZoViewerApplication extends Application {

    /**
     * Set in onCreate and never cleared; ZenvaZoViewerApplicationCache compares its own context
     * against it to tell whether the process has a new application object.
     */
    private static ZenvaZoViewerApplication instance;

    private final SAXInfoLibraryParser infoLibraryParser = new SAXInfoLibraryParser();
    /**
     * Keyed by library id and never emptied, so each manager lives as long as the application.
     */
    private final HashMap<String, COIPaymentManager> paymentManagers = new HashMap<>();
    private COITracker coiTracker;
    private ViewerStatus currentViewerStatus;
    private SyncServer syncServer;
    private Activity currentActivity;

    public static ZenvaZoViewerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so getInstance already returns this object while the services below are
        // constructed.
        instance = this;
        coiTracker = new COITracker();
        currentViewerStatus = new ViewerStatus();
        syncServer = new SyncServer(this);
        syncServer.start();
    }

    public abstract Class getStartActivityClass();

    public abstract int getSingleIssueAppDownloadIcon();

    /**
     * The LAUNCH_MODE meta-data of the application, LIBRARY_MENU when it is not given.
     */
    public String getLaunchMode() {
        // getString returns null when the key is absent or holds a non-string value, and both
        // cases fall back to the library menu mode.
        String launchMode = getMetaData().getString(ZenvaZoConstants.METADATA_LAUNCH_MODE);
        return launchMode != null ? launchMode : ZenvaZoConstants.LAUNCH_MODE_LIBRARY_MENU;
    }

    public Bundle getMetaData() {
        try {
            // metaData is null when the manifest declares no meta-data for the application; an
            // empty Bundle is returned instead, so callers can read keys without a null check.
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the package manager cannot find this app's own package; callers then
            // see no meta-data, and each setting takes its default.
            return new Bundle();
        }
    }

    public File getAppDataDir() {
        return getFilesDir();
    }

    public String getApplicationVersion() {
        try {
            // versionName from the manifest; null when the package is not found or no version name
            // is declared.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public SAXInfoLibraryParser getInfoLibraryParser() {
        return infoLibraryParser;
    }

    /**
     * One payment manager per library id, created on first use.
     */
    public COIPaymentManager getPaymentManagerForLibrary(Library library) {
        // Example: two calls with Library objects whose getLibraryId is equal return the same
        // manager, which keeps the Library from the first call.
        COIPaymentManager paymentManager = paymentManagers.get(library.getLibraryId());
        if (paymentManager == null) {
            paymentManager = new COIPaymentManager(this, library);
            paymentManagers.put(library.getLibraryId(), paymentManager);
        }
        return paymentManager;
    }

    public COITracker getCoiTracker() {
        return coiTracker;
    }

    public ViewerStatus getCurrentViewerStatus() {
        return currentViewerStatus;
    }

    public SyncServer getSyncServer() {
        return syncServer;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void manageNotificationInOnCreate(Activity activity, Intent intent) {
        com.zenmeren.cointeractiveviewer.notifications.ActivitiyNotificationBroadcastMessageReceiver
                .actOnStartIntent(activity, intent);
    }

    /**
     * Example: for the package a.b.c this yields a.b.c.NEW_NOTIFICATION, so each customer app gets
     * its own action name.
     */
    public String getNewNotificationIntentName() {
        return getPackageName() + ".NEW_NOTIFICATION";
    }

    public boolean areEnabledNotifications() {
        return true;
    }

    public boolean useCDSForLibraryLoad() {
        return false;
    }

    /**
     * The CDS_BASE_URL meta-data of the application.
     */
    public String getCDSBaseUrl() {
        // Null when the key is missing; unlike getLaunchMode, there is no default.
        return getMetaData().getString("CDS_BASE_URL");
    }

    public boolean usesCDSDefaultUsername() {
        return true;
    }

    public boolean isDemoApplication() {
        return false;
    }

    public boolean showDownloadSizes() {
        return true;
    }

    /**
     * An intent of the app's own PDF viewer for the file, or null to use the system viewer.
     */
    public Intent getPDFIntentForFile(File pdfFile) {
        return null;
    }
}
