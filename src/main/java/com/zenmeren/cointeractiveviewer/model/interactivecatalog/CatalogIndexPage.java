package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

/**
 * An entry of a catalog's index: a title and the page (0 based) it leads to.
 */
public class CatalogIndexPage {
    private final InteractiveCatalog catalog;
    private final int pageNumber;
    private final String title;

    public CatalogIndexPage(InteractiveCatalog catalog, int pageNumber, String title) {
        this.catalog = catalog;
        this.pageNumber = pageNumber;
        this.title = title;
    }

    public InteractiveCatalog getCatalog() {
        return catalog;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getTitle() {
        return title;
    }

    public boolean isBookmarked() {
        return catalog.isPageBookmarked(pageNumber);
    }
}
