package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;

import java.util.ArrayList;

/**
 * One page of an interactive catalog: a title, an image (a path relative to the catalog's
 * directory), a text and the actions a tap runs.
 */
public class CatalogPage {
    private final InteractiveCatalog catalog;
    private String title;
    private String image;
    private String text;
    private final ArrayList<BaseCatalogAction> actions = new ArrayList<BaseCatalogAction>();

    public CatalogPage(InteractiveCatalog catalog) {
        this.catalog = catalog;
    }

    public InteractiveCatalog getCatalog() {
        return catalog;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ArrayList<BaseCatalogAction> getActions() {
        return actions;
    }
}
