/*
 * Lists the titles of the library's downloaded, valid catalogs and, on a tap, finishes with result
 * code 1028 and the tapped catalog's id in RESULT_EXTRA_OPEN_CATALOG_ID. The load info arrives as
 * a parcelable extra from the library menu and also supplies the cached library that
 * getCurrentLibrary returns.
 */
package com.zenmeren.cointeractiveviewer.activities.downloads;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.downloader.folder.IntelligentFolderManager;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.i18n.I18nUtils;

import java.util.ArrayList;

/**
 * The downloaded catalogs of the library. A tap returns the catalog's id for the kiosk to open.
 */
public class DownloadsListActivity extends ActionBarBaseActivity {

    /**
     * Read from the launching intent first in onCreate, because getCurrentLibrary and the catalog
     * list both depend on it.
     */
    private LibraryLoadInfo libraryLoadInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        libraryLoadInfo = getIntent().getParcelableExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO);
        setContentView(R.layout.activity_downloads_list);
        setActionBarTitle(I18nUtils.getTranslatedResource(R.string.TR_DESCARGAS));
        setUpButton(true);

        // Runs only when a library is cached, because the folder manager is handed that library.
        if (getCurrentLibrary() != null) {
            IntelligentFolderManager.fillLibraryWithCacheIntelligentFolders(getCurrentLibrary());
        }
        // Kept final for the click listener. Titles are added in this list's order, so a tapped
        // position maps straight back to its catalog: the third row is catalogs.get(2).
        final ArrayList<LibraryCatalog> catalogs = libraryLoadInfo.getDownloadedCatalogsAndValid();
        ArrayList<String> titles = new ArrayList<>();
        for (LibraryCatalog catalog : catalogs) {
            titles.add(catalog.getTitle());
        }
        ListView listView = (ListView) findViewById(R.id.downloads_list_listview);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(1028, new Intent().putExtra("RESULT_EXTRA_OPEN_CATALOG_ID", catalogs.get(position).getCatalogId()));
                finish();
            }
        });
    }

    @Override
    public Library getCurrentLibrary() {
        return libraryLoadInfo.getCachedLibrary();
    }
}
