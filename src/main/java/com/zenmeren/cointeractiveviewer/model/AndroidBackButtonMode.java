package com.zenmeren.cointeractiveviewer.model;

/**
 * What the back key does in a catalog: close it, or go back one page first.
 */
public enum AndroidBackButtonMode {
    CLOSE_CATALOG, PREVIOUS_PAGE
}
