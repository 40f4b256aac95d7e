/*
 * Kinds of video catalog: FILE or STREAMING.
 */
package com.zenmeren.cointeractiveviewer.model.library;

public enum CatalogVideoType {
    FILE, STREAMING
}
