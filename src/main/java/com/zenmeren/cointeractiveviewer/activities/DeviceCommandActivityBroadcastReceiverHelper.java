/*
 * Owns one BroadcastReceiver and registers it with the app's LocalBroadcastManager, so only
 * broadcasts sent inside this process reach it. On each broadcast the receiver resolves the
 * catalog id against the screen's library at that moment, then maps the command string to one
 * listener callback. The same receiver object is registered and unregistered, so the two calls
 * must be paired.
 */
package com.zenmeren.cointeractiveviewer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

/**
 * Passes the device commands that the publisher's server sends (a stand-in here: whoever sends the
 * local broadcast ACTION_DEVICE_COMMAND with EXTRA_COMMAND and EXTRA_CATALOG_ID) to the listener,
 * with the catalog of that id in the screen's current library, while registered. Commands for an
 * unknown catalog, or before the screen has a library, are ignored.
 */
public class DeviceCommandActivityBroadcastReceiverHelper {

    public static final String ACTION_DEVICE_COMMAND = "DEVICE_COMMAND";
    public static final String EXTRA_COMMAND = "COMMAND";
    public static final String EXTRA_CATALOG_ID = "CATALOG_ID";
    /**
     * Command values are compared with equals; any other value, or none, is dropped after the
     * catalog lookup.
     */
    public static final String COMMAND_DOWNLOAD = "download";
    public static final String COMMAND_DELETE = "delete";
    public static final String COMMAND_DOWNLOADED = "downloaded";

    private final Activity activity;
    private final DefaultDeviceCommandActivityBroadcastReceiverListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an ActionBarBaseActivity can name its current library; for any other activity,
            // library stays null and every command is dropped.
            Library library = activity instanceof ActionBarBaseActivity
                    ? ((ActionBarBaseActivity) activity).getCurrentLibrary() : null;
            String catalogId = intent.getStringExtra(EXTRA_CATALOG_ID);
            LibraryCatalog catalog = library != null ? library.getCatalogWithId(catalogId) : null;
            if (catalog == null) {
                return;
            }
            String command = intent.getStringExtra(EXTRA_COMMAND);
            // Calling equals on the constant also handles a missing EXTRA_COMMAND, which arrives
            // as null.
            if (COMMAND_DOWNLOAD.equals(command)) {
                listener.downloadCatalog(catalog);
            } else if (COMMAND_DELETE.equals(command)) {
                listener.catalogDeleted(catalog);
            } else if (COMMAND_DOWNLOADED.equals(command)) {
                listener.catalogDownloaded(catalog);
            }
        }
    };

    public DeviceCommandActivityBroadcastReceiverHelper(Activity activity,
                                                        DefaultDeviceCommandActivityBroadcastReceiverListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void registerForDeviceCommands() {
        // Registering twice adds a second entry for the same receiver, which then gets each
        // command twice; unregisterForDeviceCommands removes every entry for it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(ACTION_DEVICE_COMMAND));
    }

    public void unregisterForDeviceCommands() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }
}
