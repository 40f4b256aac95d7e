package com.zenmeren.cointeractiveviewer.model;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.utils.StringUtils;

import java.io.File;

/**
 * An image kept as a local file.
 */
public class ImageContainer {
    private final File file;

    private ImageContainer(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public static ImageContainer imageWithLocalFile(File file) {
        return new ImageContainer(file);
    }

    /**
     * The image at a path relative to the library's local folder, where its resources are
     * unpacked. An empty path gives null.
     */
    public static ImageContainer getImageWithRelativePathInLibrary(String relativePath, Library library) {
        return StringUtils.isEmpty(relativePath) ? null : imageWithLocalFile(new File(library.getLocalDir(), relativePath));
    }
}
