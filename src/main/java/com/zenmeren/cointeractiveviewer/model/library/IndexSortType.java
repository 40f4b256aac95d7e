package com.zenmeren.cointeractiveviewer.model.library;

/**
 * XML_ORDER keeps the catalogs in the order the library lists them.
 */
public enum IndexSortType {
    XML_ORDER, PUBLISH_DATE_NEWEST_FIRST, PUBLISH_DATE_OLDEST_FIRST
}
