/*
 * Kinds of library entry; GO_UP_FOLDER marks the grid's synthetic ".." item.
 */
package com.zenmeren.cointeractiveviewer.model.library;

public enum CatalogType {
    INTERACTIVE, INTERACTIVE_PACKAGE, PDF, VIDEO, WEB, OTHER, FOLDER, INTELLIGENT_FOLDER, GO_UP_FOLDER
}
