package com.zenmeren.cointeractiveviewer.sync;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Stand-in for the desktop sync host, which pushes library updates to the device. Once started it
 * is alive, and an update it announces reaches open screens as the local broadcast
 * NOTIFICATION_SYNC_SERVER_LIBRARY_UPDATED_LIBRARY_ID with the library id in LIBRARY_ID.
 */
public class SyncServer {

    public static final String NOTIFICATION_LIBRARY_UPDATED = "NOTIFICATION_SYNC_SERVER_LIBRARY_UPDATED_LIBRARY_ID";
    public static final String EXTRA_LIBRARY_ID = "LIBRARY_ID";

    private final Context context;
    private boolean alive;

    public SyncServer(Context context) {
        this.context = context;
    }

    public void start() {
        alive = true;
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * Announces that the library's files were updated; nothing is sent while not started.
     */
    public void announceLibraryUpdated(String libraryId) {
        if (alive) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(NOTIFICATION_LIBRARY_UPDATED).putExtra(EXTRA_LIBRARY_ID, libraryId));
        }
    }
}
