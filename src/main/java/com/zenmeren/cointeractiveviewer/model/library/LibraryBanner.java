package com.zenmeren.cointeractiveviewer.model.library;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.Size;

/**
 * A banner of the library or of a folder: its image at its designed size, the link it opens, and
 * the only language it is shown in (null for every language).
 */
public class LibraryBanner {
    private final String language;
    private final ImageContainer imageContainer;
    private final Size size;
    private final String url;

    public LibraryBanner(String language, ImageContainer imageContainer, Size size, String url) {
        this.language = language;
        this.imageContainer = imageContainer;
        this.size = size;
        this.url = url;
    }

    public String getLanguage() {
        return language;
    }

    public ImageContainer getImageContainer() {
        return imageContainer;
    }

    public Size getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }
}
