/*
 * Each of the three command callbacks goes through logIgnored, which writes one debug line naming
 * the command word, the catalog id and the simple class name of the screen. Subclasses override
 * the callbacks they act on.
 */
package com.zenmeren.cointeractiveviewer.activities;

import android.app.Activity;

import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.commons.utils.LogUtils;

/**
 * What a screen does with device commands unless it says otherwise: it only logs them.
 */
public class DefaultDeviceCommandActivityBroadcastReceiverListener {

    private final Activity activity;

    public DefaultDeviceCommandActivityBroadcastReceiverListener(Activity activity) {
        this.activity = activity;
    }

    public void downloadCatalog(LibraryCatalog catalog) {
        logIgnored("download", catalog);
    }

    public void catalogDeleted(LibraryCatalog catalog) {
        logIgnored("delete", catalog);
    }

    public void catalogDownloaded(LibraryCatalog catalog) {
        logIgnored("downloaded", catalog);
    }

    /**
     * The catalog must not be null; DeviceCommandActivityBroadcastReceiverHelper calls only with a
     * catalog it has found.
     */
    private void logIgnored(String command, LibraryCatalog catalog) {
        LogUtils.d(String.format("Device command %s for catalog %s not handled by %s", command,
                catalog.getCatalogId(), activity.getClass().getSimpleName()));
    }
}
