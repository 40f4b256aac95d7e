package com.zenmeren.cointeractiveviewer.status;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.utils.LogUtils;

/**
 * Where the viewer stands: the library whose kiosk screen is showing.
 */
public class ViewerStatus {

    private Library libraryOnMenu;

    public void setOnLibraryMenu(Library library) {
        libraryOnMenu = library;
        LogUtils.d("Viewer on the menu of library " + (libraryOnMenu != null ? libraryOnMenu.getLibraryId() : null));
    }
}
