/*
 * Holds the pages and optional index entries of an opened interactive catalog and answers the
 * viewer's index, search and bookmark questions. The index type is derived, not stored: while no
 * custom entry has been added, the index is built on each call as one entry per page by running
 * the page search with an empty query. Bookmarks live outside this object, as one JSON object in
 * the shared application cache under the library catalog's bookmarks id, with page numbers as
 * keys.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.commons.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The content of a downloaded interactive catalog (its infocatalog.xml). Bookmarked pages are kept
 * in the cache under the library catalog's bookmarks id.
 */
public class InteractiveCatalog {
    private final LibraryCatalog libraryCatalog;
    private final ArrayList<CatalogPage> pages = new ArrayList<CatalogPage>();
    /**
     * Filled only through addIndexPage; while it stays empty the index falls back to one entry per
     * page.
     */
    private final ArrayList<CatalogIndexPage> customIndexPages = new ArrayList<CatalogIndexPage>();

    public InteractiveCatalog(LibraryCatalog libraryCatalog) {
        this.libraryCatalog = libraryCatalog;
    }

    public LibraryCatalog getLibraryCatalog() {
        return libraryCatalog;
    }

    public ArrayList<CatalogPage> getPages() {
        return pages;
    }

    /**
     * CUSTOM as soon as the XML gives index entries.
     */
    public InteractiveCatalogIndexType getIndexType() {
        return customIndexPages.isEmpty() ? InteractiveCatalogIndexType.CATALOG_PAGE : InteractiveCatalogIndexType.CUSTOM;
    }

    public void addIndexPage(CatalogIndexPage indexPage) {
        customIndexPages.add(indexPage);
    }

    /**
     * For CATALOG_PAGE one entry per page, titled by the page's title or else its number (1 based).
     */
    public ArrayList<CatalogIndexPage> getIndexPages() {
        if (getIndexType().equals(InteractiveCatalogIndexType.CUSTOM)) {
            return customIndexPages;
        }
        // An empty query matches every page, because every string contains "", so this yields one
        // entry per page.
        return searchPages("");
    }

    /**
     * An entry for each page whose title or text holds the text, ignoring case.
     */
    public ArrayList<CatalogIndexPage> searchPages(String text) {
        // Text must not be null; trimming and lowercasing mean "  Sofa " becomes "sofa" and
        // matches a page titled "SOFA set".
        String query = text.trim().toLowerCase();
        ArrayList<CatalogIndexPage> indexPages = new ArrayList<CatalogIndexPage>();
        for (int i = 0; i < pages.size(); i++) {
            CatalogPage page = pages.get(i);
            // Title and text are joined with a newline, so a query without one cannot match across
            // the end of the title and the start of the text.
            if ((StringUtils.getStringNullSafe(page.getTitle()) + "\n" + StringUtils.getStringNullSafe(page.getText())).toLowerCase().contains(query)) {
                // The page number is the 0 based list position, while the fallback title is 1
                // based: an untitled first page is listed as "1".
                indexPages.add(new CatalogIndexPage(this, i, page.getTitle() != null ? page.getTitle() : String.valueOf(i + 1)));
            }
        }
        return indexPages;
    }

    public CatalogIndexPage getIndexPageForPage(int pageNumber) {
        // A linear scan; under CUSTOM it returns null for a page that no entry points at.
        for (CatalogIndexPage indexPage : getIndexPages()) {
            if (indexPage.getPageNumber() == pageNumber) {
                return indexPage;
            }
        }
        return null;
    }

    public boolean isPageBookmarked(int pageNumber) {
        JSONObject bookmarks = ZenvaZoViewerApplicationCache.getInstance().getJSON(libraryCatalog.getBookmarksCatalogId());
        // A missing cache entry or a missing key both read as not bookmarked, since optBoolean
        // gives false for an absent key.
        return bookmarks != null && bookmarks.optBoolean(String.valueOf(pageNumber));
    }

    public void setPageBookmarked(int pageNumber, boolean bookmarked) {
        JSONObject bookmarks = ZenvaZoViewerApplicationCache.getInstance().getJSON(libraryCatalog.getBookmarksCatalogId());
        if (bookmarks == null) {
            bookmarks = new JSONObject();
        }
        try {
            if (bookmarked) {
                bookmarks.put(String.valueOf(pageNumber), true);
            } else {
                // Unbookmarking removes the key rather than storing false, so the object only ever
                // holds bookmarked pages.
                bookmarks.remove(String.valueOf(pageNumber));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The whole object is written back on each change.
        ZenvaZoViewerApplicationCache.getInstance().saveJSON(libraryCatalog.getBookmarksCatalogId(), bookmarks);
    }
}
