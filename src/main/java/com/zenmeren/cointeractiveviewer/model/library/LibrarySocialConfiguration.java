/*
 * Holds one mutable string, the share catalog text, behind a plain getter and setter; it is null
 * until set.
 */
package com.zenmeren.cointeractiveviewer.model.library;

public class LibrarySocialConfiguration {
    private String shareCatalogText;

    public String getShareCatalogText() {
        return shareCatalogText;
    }

    public void setShareCatalogText(String shareCatalogText) {
        this.shareCatalogText = shareCatalogText;
    }
}
