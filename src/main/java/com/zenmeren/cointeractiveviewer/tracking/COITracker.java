package com.zenmeren.cointeractiveviewer.tracking;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.utils.LogUtils;

/**
 * The app's analytics. The analytics service is a host the app can't reach here, so every event
 * and screen is written to the log, tagged with the library and user it was configured for.
 */
public class COITracker {

    private final TrackerManager trackerManager = new TrackerManager();
    private String libraryId;
    private String username;

    public TrackerManager getTrackerManager() {
        return trackerManager;
    }

    public void configureAnalyticsTrackerForLibraryAndUsername(Library library, String username) {
        this.libraryId = library != null ? library.getLibraryId() : null;
        this.username = username;
    }

    public class TrackerManager {

        public void trackEvent(String category, String action, String label) {
            LogUtils.d(String.format("Track event %s/%s/%s (library %s, user %s)", category, action, label,
                    libraryId, username));
        }

        public void trackScreen(String name) {
            trackScreen(name, null);
        }

        public void trackScreen(String name, String title) {
            LogUtils.d(String.format("Track screen %s%s (library %s, user %s)", name,
                    title != null ? " \"" + title + "\"" : "", libraryId, username));
        }
    }
}
