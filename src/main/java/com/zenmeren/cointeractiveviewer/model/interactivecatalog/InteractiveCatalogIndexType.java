package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

/**
 * CATALOG_PAGE: the index lists every page. CUSTOM: the index lists the entries the catalog XML
 * gives.
 */
public enum InteractiveCatalogIndexType {
    CATALOG_PAGE,
    CUSTOM
}
