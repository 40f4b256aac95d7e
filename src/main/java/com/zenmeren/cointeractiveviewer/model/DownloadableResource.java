package com.zenmeren.cointeractiveviewer.model;

/**
 * A file to bring in with its catalog or library, at a path relative to it.
 */
public class DownloadableResource {
    private final String path;

    public DownloadableResource(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
