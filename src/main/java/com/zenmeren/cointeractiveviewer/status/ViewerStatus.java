package com.zenmeren.cointeractiveviewer.status;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.utils.LogUtils;

/**
 * Where the viewer stands, written to the log: the library whose kiosk screen is showing.
 */
public class ViewerStatus {

    public void setOnLibraryMenu(Library library) {
        LogUtils.d("Viewer on the menu of library " + library.getLibraryId());
    }
}
