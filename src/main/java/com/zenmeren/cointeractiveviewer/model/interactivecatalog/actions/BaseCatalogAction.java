package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

/**
 * Something a catalog page does when it is tapped; each kind of action is a subclass.
 */
public abstract class BaseCatalogAction {
}
