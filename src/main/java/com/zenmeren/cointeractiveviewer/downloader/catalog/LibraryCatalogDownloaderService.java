/*
 * Each start command runs startDownload on a new thread. That thread finds the catalog in the load
 * info's cached library and registers its downloader in downloaders under the catalog's unique id.
 * It then calls download, which runs downloadSync for up to DOWNLOAD_MANAGER_NUM_RETRIES attempts.
 * The downloaders map is the shared state: stopDownloadForCatalog finds running downloaders there,
 * each thread removes only the downloader it put in, and stopSelfWhenIdle stops the service once
 * the map is empty. Progress turns into whole-percent broadcasts and one notification per catalog.
 */
package com.zenmeren.cointeractiveviewer.downloader.catalog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmeren.cointeractiveviewer.ZenvaZoConstants;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;
import com.zenmeren.cointeractiveviewer.downloader.DownloadCatalogStatusManager;
import com.zenmeren.cointeractiveviewer.downloader.folder.IntelligentFolderManager;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.utils.LogUtils;

import java.util.HashMap;

/**
 * Downloads catalogs, each on its own thread, started with EXTRA_LIBRARY_LOAD_INFO and
 * EXTRA_CATALOG_ID. It reports through local broadcasts on the action
 * "LibraryCatalogDownloaderService" (the receiver matches the type strings, misspellings
 * included) and a progress notification per catalog.
 */
public class LibraryCatalogDownloaderService extends Service {

    /**
     * Receivers register for this action string.
     */
    private static final String ACTION = "LibraryCatalogDownloaderService";
    private static final String NOTIFICATION_CHANNEL_ID = "LibraryCatalogDownloaderService";

    private final IBinder binder = new LocalBinder();
    /**
     * Keyed by unique catalog id; its monitor also guards lastStartId.
     */
    private final HashMap<String, BaseLibraryCatalogDownloader> downloaders = new HashMap<String, BaseLibraryCatalogDownloader>();
    private NotificationManager notificationManager;
    /**
     * stopSelf with this id stops the service only if no later start has arrived since.
     */
    private int lastStartId;

    /**
     * Lets a bound client in the same process call stopDownloadForCatalog and
     * removeNotificationForCatalog directly.
     */
    public class LocalBinder extends Binder {
        public LibraryCatalogDownloaderService getService() {
            return LibraryCatalogDownloaderService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; low importance shows progress
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (downloaders) {
            lastStartId = startId;
        }
        // A null intent starts nothing.
        if (intent != null) {
            startDownload((LibraryLoadInfo) intent.getParcelableExtra("EXTRA_LIBRARY_LOAD_INFO"), intent.getStringExtra("EXTRA_CATALOG_ID"));
        }
        return START_NOT_STICKY;
    }

    public void stopDownloadForCatalog(LibraryCatalog catalog) {
        synchronized (downloaders) {
            BaseLibraryCatalogDownloader downloader = downloaders.get(catalog.getUniqueCatalogId());
            if (downloader != null) {
                // Only raises the flag: the thread finishes its current chunk, skips any retries
                // left and ends without a FINISH broadcast.
                downloader.stop();
            }
        }
    }

    public void removeNotificationForCatalog(LibraryCatalog catalog) {
        // The tag and id 0 match those used by showNotification.
        notificationManager.cancel(catalog.getUniqueCatalogId(), 0);
    }

    /**
     * A catalog already downloading is not started twice, but a stopped download that is still
     * winding down (say, waiting to retry) gives way to a new start. A stopped download ends
     * without FINISH, as the screen that stopped it has already recorded that.
     */
    private void startDownload(final LibraryLoadInfo libraryLoadInfo, final String catalogId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // STARTED goes out before the lookup. A catalog that is not found still gets
                // FINISH with false, but a catalog already running returns below with no FINISH.
                broadcast(newBroadcast(catalogId, "LOCAL_BROADCAST_TYPE_PROGESS_STARTED"));
                boolean result = false;
                try {
                    Library library = libraryLoadInfo.getCachedLibrary();
                    LibraryCatalog catalog = library != null ? IntelligentFolderManager.findCatalog(library, catalogId) : null;
                    if (catalog != null) {
                        BaseLibraryCatalogDownloader downloader = libraryLoadInfo.getCatalogDownloaderForCatalog(catalog);
                        String id = catalog.getUniqueCatalogId();
                        synchronized (downloaders) {
                            BaseLibraryCatalogDownloader running = downloaders.get(id);
                            // Example: a second start while the first still runs leaves here. If
                            // the first was stopped, the new downloader replaces it in the map.
                            if (running != null && !running.isStopped()) {
                                return;
                            }
                            downloaders.put(id, downloader);
                        }
                        try {
                            result = download(catalog, downloader);
                        } finally {
                            synchronized (downloaders) {
                                // If a newer start has replaced this downloader, the entry and the
                                // notification belong to it and are left alone.
                                if (downloaders.get(id) == downloader) {
                                    downloaders.remove(id);
                                    removeNotificationForCatalog(catalog);
                                }
                            }
                        }
                        if (downloader.isStopped()) {
                            return;
                        }
                        // Recorded here too, so the catalog's state is right even when no screen
                        // listens for FINISH.
                        if (result) {
                            catalog.setIsDownloaded(true);
                        } else {
                            DownloadCatalogStatusManager.getInstance().catalogDownloadFinishedWithError(catalog);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                    result = false;
                } finally {
                    // Runs on every path, the early returns included, after this thread's entry
                    // has left the map.
                    stopSelfWhenIdle();
                }
                Intent intent = newBroadcast(catalogId, "LOCAL_BROADCAST_TYPE_FINISH");
                intent.putExtra("LOCAL_BROADCAST_EXTRA_RESULT", result);
                broadcast(intent);
            }
        }).start();
    }

    private boolean download(final LibraryCatalog catalog, BaseLibraryCatalogDownloader downloader) {
        downloader.setProgressListener(new BaseLibraryCatalogDownloader.IProgressListener() {
            // Starts at -1 so the first report is always sent.
            private int lastPercent = -1;

            @Override
            public void catalogDownloadCalculatingSize() {
                broadcast(newBroadcast(catalog.getCatalogId(), "LOCAL_BROADCAST_TYPE_PROGESS_CALCULATING_SIZE"));
                showNotification(catalog, -1);
            }

            @Override
            public void catalogDownloadProgressChanged(long downloadedSize, long totalSize) {
                // Reported once per whole percent, not once per chunk.
                int percent = totalSize > 0 ? (int) Math.min(100, downloadedSize * 100 / totalSize) : 0;
                // Example: with a total of 2,000,000 bytes, 30,000 bytes give 1 percent and
                // nothing more is sent until 40,000 give 2. The cap at 100 covers a downloaded
                // size that passes the total.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    Intent intent = newBroadcast(catalog.getCatalogId(), "LOCAL_BROADCAST_TYPE_PROGRESS_CHANGED");
                    intent.putExtra("LOCAL_BROADCAST_EXTRA_DOWNLOADED_SIZE", downloadedSize);
                    intent.putExtra("LOCAL_BROADCAST_EXTRA_TOTAL_SIZE", totalSize);
                    broadcast(intent);
                    // A total of 0 means an unknown size, shown as an indeterminate bar.
                    showNotification(catalog, totalSize > 0 ? percent : -1);
                }
            }
        });

        boolean result = false;
        // Ends on the first success or once stopped, sleeping between attempts on this download's
        // own thread.
        for (int attempt = 0; attempt < ZenvaZoConstants.DOWNLOAD_MANAGER_NUM_RETRIES && !result && !downloader.isStopped(); attempt++) {
            if (attempt > 0) {
                SystemClock.sleep(ZenvaZoConstants.DOWNLOAD_MANAGER_WAIT_TIME_RETRIES);
            }
            result = downloader.downloadSync();
        }
        return result;
    }

    /**
     * A negative percent shows an indeterminate bar.
     */
    private void showNotification(LibraryCatalog catalog, int percent) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, NOTIFICATION_CHANNEL_ID) : new Notification.Builder(this);
        // A percent of -1 becomes an indeterminate bar at 0; ongoing keeps it from being swiped
        // away, and alerting once keeps updates quiet.
        builder.setSmallIcon(ZenvaZoViewerApplication.getInstance().getSingleIssueAppDownloadIcon())
                .setContentTitle(catalog.getTitle())
                .setProgress(100, Math.max(percent, 0), percent < 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Tagged by unique id, so each catalog has one notification, updated in place.
        notificationManager.notify(catalog.getUniqueCatalogId(), 0, builder.build());
    }

    private void stopSelfWhenIdle() {
        synchronized (downloaders) {
            // Other downloads still in the map keep the service running.
            if (downloaders.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    private Intent newBroadcast(String catalogId, String type) {
        Intent intent = new Intent(ACTION);
        // Receivers match on the catalog id, not on the unique id that keys the map and the
        // notifications.
        intent.putExtra("LOCAL_BROADCAST_EXTRA_CATALOG_ID", catalogId);
        intent.putExtra("LOCAL_BROADCAST_TYPE", type);
        return intent;
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
