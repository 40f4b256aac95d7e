package com.zenvazo.catalogosucin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenmeren.cointeractiveviewer.ZenvaZoConstants;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.utils.LogUtils;

/**
 * The launcher: stores the start extras, then opens what the application's launch mode names.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LibraryOpenUtils.processStartAppExtras(this);

        ZenvaZoViewerApplication application = ZenvaZoViewerApplication.getInstance();
        String launchMode = application.getLaunchMode();

        if (ZenvaZoConstants.LAUNCH_MODE_CATALOG.equals(launchMode)) {
            // openCatalog finishes this activity once the catalog is on its way.
            if (openStartCatalog()) {
                return;
            }
        } else if (ZenvaZoConstants.LAUNCH_MODE_CUSTOM_VIEW.equals(launchMode)) {
            try {
                String className = application.getMetaData().getString(ZenvaZoConstants.METADATA_CUSTOM_VIEW_CLASS_NAME);
                startActivity(new Intent(this, Class.forName(className)));
            } catch (Exception e) {
                LogUtils.e(e);
            }
        } else {
            // LIBRARY and LIBRARY_MENU: the kiosk builds its load info from the application.
            Intent kioskIntent = new Intent(this, LibraryMenuActivity.class);
            LibraryOpenUtils.putExtraInfoInIntent(getIntent(), kioskIntent);
            startActivity(kioskIntent);
        }
        finish();
    }

    /**
     * Opens the catalog named by CATALOG_ID in the application's library, bringing in its bundled
     * copy first when it is not downloaded. Returns false when there is nothing to open.
     */
    private boolean openStartCatalog() {
        try {
            LibraryLoadInfo libraryLoadInfo = LibraryLoadInfo.createFromApplicationExtras(this);
            if (!libraryLoadInfo.hasCachedLibrary() && libraryLoadInfo.getInitialLibraryXML() != null) {
                libraryLoadInfo.processInitialLibraryPackage(this);
            }
            Library library = libraryLoadInfo.getCachedLibrary();
            Object catalogId = ZenvaZoViewerApplication.getInstance().getMetaData().get(ZenvaZoConstants.METADATA_CATALOG_ID);
            LibraryCatalog catalog = library != null && catalogId != null ? library.getCatalogWithId(catalogId.toString()) : null;
            if (catalog != null) {
                if (!catalog.isDownloaded()) {
                    libraryLoadInfo.processInitialCatalog(this, catalog);
                }
                LibraryOpenUtils.openCatalog(this, catalog, true, getIntent());
                return true;
            }
        } catch (Exception e) {
            LogUtils.e(e);
        }
        return false;
    }
}
