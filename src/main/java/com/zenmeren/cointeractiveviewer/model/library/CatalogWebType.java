package com.zenmeren.cointeractiveviewer.model.library;

/**
 * HTML, GOOGLE_MAPS, TWITTER and FACEBOOK open the library's own index page of the catalog,
 * WEBZIP an unzipped site; the rest open the downloaded file in another app.
 */
public enum CatalogWebType {
    HTML, GOOGLE_MAPS, TWITTER, FACEBOOK, WEBZIP, ZIP, OTHER
}
