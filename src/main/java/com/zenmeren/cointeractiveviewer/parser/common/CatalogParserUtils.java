package com.zenmeren.cointeractiveviewer.parser.common;

import com.zenmeren.cointeractiveviewer.model.AndroidBackButtonMode;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.library.IndexSortType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryBanner;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import java.io.File;

import org.xml.sax.Attributes;

public class CatalogParserUtils {

    /**
     * A downloadableResource element names its file in the attribute path.
     */
    public static DownloadableResource processDownloadableResourceElement(Attributes atts) {
        return new DownloadableResource(atts.getValue("path"));
    }

    /**
     * A banner element gives its image path in the library, its designed width and height, the
     * link it opens and, optionally, its only language, all as attributes.
     */
    public static LibraryBanner processBannerElement(Attributes atts, Library library) {
        return new LibraryBanner(atts.getValue("language"),
                ImageContainer.getImageWithRelativePathInLibrary(atts.getValue("image"), library),
                new Size(Integer.parseInt(atts.getValue("width")), Integer.parseInt(atts.getValue("height"))),
                atts.getValue("url"));
    }

    /**
     * A path relative to where the library was loaded from, as LibraryLoadInfo.processCatalogPath
     * resolves it.
     */
    public static String processCatalogPathWithLibraryLoadInfo(String path, LibraryLoadInfo libraryLoadInfo) {
        return libraryLoadInfo.processCatalogPath(path);
    }

    /**
     * A path relative to the library's local folder; URLs stay as they are.
     */
    public static String processResourcePathInLibrary(String path, Library library) {
        return path.startsWith("http") ? path : new File(library.getLocalDir(), path).getAbsolutePath();
    }

    public static AndroidBackButtonMode processAndroidBackButtonMode(String text) {
        return parseEnum(AndroidBackButtonMode.class, text, AndroidBackButtonMode.CLOSE_CATALOG);
    }

    public static IndexSortType processIndexSortType(String text) {
        return parseEnum(IndexSortType.class, text, IndexSortType.XML_ORDER);
    }

    /**
     * The value named by the text in any case, or the fallback when none is.
     */
    public static <T extends Enum<T>> T parseEnum(Class<T> type, String text, T fallback) {
        for (T value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(text)) {
                return value;
            }
        }
        return fallback;
    }

    /**
     * Hands the library's store key on as the XML carries it.
     */
    public static String decodeStringForLibrary(Library library, String text) {
        return text;
    }
}
