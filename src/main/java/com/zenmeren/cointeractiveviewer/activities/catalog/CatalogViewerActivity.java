/*
 * onCreate looks up the catalog by id in the cached library of the EXTRA_LIBRARY_LOAD_INFO extra
 * and parses it with SAXInteractiveCatalogDelegate; if parsing fails, the screen closes.
 * currentPage is the state that the buttons, the menu and the page tap share: showPage moves it
 * only to a valid index, and the bookmark items and the page tap act on it. Menu choices arrive as
 * strings and are told apart by comparing them with translated resources, so an item whose text
 * matches none of them does nothing.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.downloader.folder.IntelligentFolderManager;
import com.zenmeren.cointeractiveviewer.ZenvaZoConstants;
import com.zenmeren.cointeractiveviewer.menu.adapters.MenuTextManagerAdapter;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.OpenExternalAppAction;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog.SAXInteractiveCatalogDelegate;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a downloaded interactive catalog one page at a time. A tap on the page runs its actions;
 * the menu offers the viewer items (index, search, share, bookmark).
 */
public class CatalogViewerActivity extends Activity {

    private InteractiveCatalog catalog;
    /**
     * Zero-based index into catalog.getPages(), shown to the user counted from one.
     */
    private int currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_viewer);

        // The extra is required: without it libraryLoadInfo is null, and the next line throws
        // NullPointerException.
        LibraryLoadInfo libraryLoadInfo = getIntent().getParcelableExtra("EXTRA_LIBRARY_LOAD_INFO");
        Library library = libraryLoadInfo.getCachedLibrary();
        // Null when there is no cached library; the catalog id comes from
        // EXTRA_LIBRARY_CATALOG_ID.
        LibraryCatalog libraryCatalog = library != null ? IntelligentFolderManager.findCatalog(library, getIntent().getStringExtra("EXTRA_LIBRARY_CATALOG_ID")) : null;
        try {
            // Any exception from parsing is logged and ends the screen before any view is wired,
            // so the methods below can rely on catalog being set.
            catalog = SAXInteractiveCatalogDelegate.parse(libraryCatalog);
        } catch (Exception e) {
            LogUtils.e(e);
            finish();
            // finish only schedules the close, so return is needed to stop the rest of onCreate.
            return;
        }

        ((TextView) findViewById(R.id.catalog_viewer_title)).setText(libraryCatalog.getTitle());
        findViewById(R.id.catalog_viewer_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(currentPage - 1);
            }
        });
        findViewById(R.id.catalog_viewer_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(currentPage + 1);
            }
        });
        findViewById(R.id.catalog_viewer_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
        findViewById(R.id.catalog_viewer_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runPageActions();
            }
        });
        // Starts at the first page; with no pages, showPage ignores index 0 and the page views
        // keep what the layout gave them.
        showPage(0);
    }

    private void showPage(int pageNumber) {
        // Out-of-range requests are ignored, so previous on the first page and next on the last do
        // nothing, and currentPage stays valid.
        if (pageNumber < 0 || pageNumber >= catalog.getPages().size()) {
            return;
        }
        // Example: index 0 in a 12-page catalog is shown as 1 / 12 by the counter below.
        currentPage = pageNumber;
        CatalogPage page = catalog.getPages().get(pageNumber);
        // Image names are relative to the catalog's local base directory. A page without one
        // clears the image view, and so does a missing or unreadable file, for which decodeFile
        // returns null.
        File imageFile = page.getImage() != null ? new File(catalog.getLibraryCatalog().getLocalBaseDir(), page.getImage()) : null;
        ((ImageView) findViewById(R.id.catalog_viewer_page_image)).setImageBitmap(imageFile != null ? BitmapFactory.decodeFile(imageFile.getPath()) : null);
        ((TextView) findViewById(R.id.catalog_viewer_page_text)).setText(page.getText());
        ((TextView) findViewById(R.id.catalog_viewer_page_number)).setText(String.format("%d / %d", pageNumber + 1, catalog.getPages().size()));
    }

    /**
     * With an index entry for the page the menu offers to mark or unmark it; without one, to mark.
     */
    private void showMenu() {
        CatalogIndexPage indexPage = catalog.getIndexPageForPage(currentPage);
        final MenuTextManagerAdapter adapter = indexPage != null ? new MenuTextManagerAdapter(this, indexPage) : new MenuTextManagerAdapter(this, catalog);
        adapter.populateAdapter(ZenvaZoConstants.MENU_TYPE_VIEWER);
        new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item is cast to String, and its text decides the action in
                // onMenuItemSelected.
                onMenuItemSelected((String) adapter.getItem(which));
            }
        }).show();
    }

    private void onMenuItemSelected(String item) {
        // Compared with the translated text at the time of the tap, so an item matches only if the
        // adapter used the same translation; an unmatched item is ignored.
        if (item.equals(I18nUtils.getTranslatedResource(R.string.TR_INDICE))) {
            // The menu item's own text becomes the dialog title.
            showPagesDialog(item, catalog.getIndexPages());
        } else if (item.equals(I18nUtils.getTranslatedResource(R.string.TR_BUSCAR))) {
            final EditText input = new EditText(this);
            new AlertDialog.Builder(this).setTitle(item).setView(input)
                    .setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null)
                    .setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed text is both the search and the dialog title; when
                            // searchPages returns an empty list, the dialog has a title and no
                            // entries.
                            showPagesDialog(input.getText().toString(), catalog.searchPages(input.getText().toString()));
                        }
                    }).show();
        } else if (item.equals(I18nUtils.getTranslatedResource(R.string.TR_COMPARTIR))) {
            share();
        } else if (item.equals(I18nUtils.getTranslatedResource(R.string.TR_MARCAR_PAGINA))) {
            // Marks currentPage, the page shown when the menu was opened.
            catalog.setPageBookmarked(currentPage, true);
        } else if (item.equals(I18nUtils.getTranslatedResource(R.string.TR_DESMARCAR_PAGINA))) {
            catalog.setPageBookmarked(currentPage, false);
        }
    }

    /**
     * Lists the entries, bookmarked ones starred; a tap shows the entry's page.
     */
    private void showPagesDialog(String title, final ArrayList<CatalogIndexPage> entries) {
        String[] titles = new String[entries.size()];
        for (int i = 0; i < titles.length; i++) {
            // Example: a bookmarked entry titled Prices is listed as ★ Prices.
            titles[i] = (entries.get(i).isBookmarked() ? "★ " : "") + entries.get(i).getTitle();
        }
        new AlertDialog.Builder(this).setTitle(title).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Goes through showPage, so an entry whose page number is out of range does
                // nothing.
                showPage(entries.get(which).getPageNumber());
            }
        }).show();
    }

    private void share() {
        LibraryCatalog libraryCatalog = catalog.getLibraryCatalog();
        String text = libraryCatalog.getSocialShareText();
        String url = libraryCatalog.getSocialShareUrl();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Without a share title, the catalog title is the subject.
        intent.putExtra(Intent.EXTRA_SUBJECT, libraryCatalog.getSocialShareTitle() != null ? libraryCatalog.getSocialShareTitle() : libraryCatalog.getTitle());
        // Example: text Hello and URL u give "Hello u"; text alone gives Hello; the URL alone
        // gives u; with neither, the catalog title is sent.
        intent.putExtra(Intent.EXTRA_TEXT, text == null ? (url == null ? libraryCatalog.getTitle() : url) : (url == null ? text : text + " " + url));
        startActivity(Intent.createChooser(intent, null));
    }

    private void runPageActions() {
        // Guards against a catalog with no pages, where get(currentPage) would throw.
        if (catalog.getPages().isEmpty()) {
            return;
        }
        for (BaseCatalogAction action : catalog.getPages().get(currentPage).getActions()) {
            // Only OpenExternalAppAction is acted on; other action types on the page are passed
            // over, and each matching action is tried in list order.
            if (action instanceof OpenExternalAppAction) {
                openExternalApp((OpenExternalAppAction) action);
            }
        }
    }

    /**
     * The deep link (in the app's package when one is named), else the app itself, else the
     * install URL: the first one that starts.
     */
    private void openExternalApp(OpenExternalAppAction action) {
        String androidPackage = action.getAndroidPackage();
        // setPackage(null) leaves the deep link open to any app, so the link is still tried when
        // no package is named.
        if (action.getAndroidDeepLink() != null && tryStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.getAndroidDeepLink())).setPackage(androidPackage))) {
            return;
        }
        // getLaunchIntentForPackage returns null when the app is not installed or has no launcher
        // screen; tryStartActivity counts that as a failure, and the install URL is tried next.
        if (androidPackage != null && tryStartActivity(getPackageManager().getLaunchIntentForPackage(androidPackage))) {
            return;
        }
        if (action.getAndroidInstallUrl() != null) {
            // The last option; its result is not needed, so a failure ends the attempt silently.
            tryStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.getAndroidInstallUrl())));
        }
    }

    private boolean tryStartActivity(Intent intent) {
        // A null intent counts as a failure, so callers can pass the result of
        // getLaunchIntentForPackage directly.
        if (intent == null) {
            return false;
        }
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // No app handles the intent; returning false lets the caller try its next option.
            return false;
        }
    }
}
