package com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications;

import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

import java.util.ArrayList;

/**
 * One publication the CDS allows the current user to see, named by its catalog id.
 */
public class CDSValidApplicationPublicationInfo {

    private final String publicationId;

    public CDSValidApplicationPublicationInfo(String publicationId) {
        this.publicationId = publicationId;
    }

    public String getPublicationId() {
        return publicationId;
    }

    /**
     * A publication is valid when an info names it. A folder is valid when any catalog inside it
     * is; an intelligent folder's catalogs come per user from its own server, so it stays.
     */
    public static boolean isCatalogValidWithInfoArray(LibraryCatalog catalog,
                                                      ArrayList<CDSValidApplicationPublicationInfo> infos) {
        CatalogType catalogType = catalog.getCatalogType();
        if (catalogType == CatalogType.INTELLIGENT_FOLDER) {
            return true;
        }
        if (catalogType == CatalogType.FOLDER) {
            for (LibraryCatalog child : catalog.getAllChildrenCatalogs()) {
                if (isCatalogValidWithInfoArray(child, infos)) {
                    return true;
                }
            }
            return false;
        }
        for (CDSValidApplicationPublicationInfo info : infos) {
            if (info.publicationId.equals(catalog.getCatalogId())) {
                return true;
            }
        }
        return false;
    }
}
