/*
 * Fills the current LibraryCatalog from its XML. Attribute-only elements (downloadable resources
 * and banners) are handled at their start. Text elements go through a setter when they end, using
 * the trimmed text collected by characters. When the delegate is popped, the catalog gets default
 * types and is filed under its parent or the library if its languages allow. The catalog below it
 * on libraryCatalogsStack then becomes current. libraryCatalog, parentLibraryCatalog and the stack
 * are shared with whoever pushes this delegate, and setLibraryCatalog and setParentLibraryCatalog
 * can be called in either order because each one sets the catalog's parent.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.library;

import android.graphics.Color;

import com.zenmeren.cointeractiveviewer.model.ChangePageMode;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.CatalogVideoType;
import com.zenmeren.cointeractiveviewer.model.library.CatalogWebType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryBanner;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Fills the current catalog from its elements, each named like the LibraryCatalog property it
 * sets (lists by one element per item: deviceType, language, downloadableResource,
 * horizontalBanner, verticalBanner). One instance serves every catalog: whoever pushes it first
 * sets the catalog, its parent (null for the library's top level) and puts the catalog on the
 * stack. A nested child element goes to the delegate below, which opens it the same way.
 */
public class SAXLibraryCatalogDelegate extends BaseSAXParserDelegate {
    private final Library library;
    /**
     * Open catalogs, innermost last; filled by code using getLibraryCatalogsStack, while this
     * class only removes from it.
     */
    private final ArrayList<LibraryCatalog> libraryCatalogsStack = new ArrayList<LibraryCatalog>();
    private LibraryCatalog libraryCatalog;
    private LibraryCatalog parentLibraryCatalog;
    private final StringBuilder text = new StringBuilder();

    public SAXLibraryCatalogDelegate(BaseSAXParserHandler mainParser, Library library) {
        super(mainParser);
        this.library = library;
    }

    /**
     * The catalog must not be null; it gets whatever parent is set now, and a later
     * setParentLibraryCatalog corrects it.
     */
    public void setLibraryCatalog(LibraryCatalog libraryCatalog) {
        this.libraryCatalog = libraryCatalog;
        libraryCatalog.setParentCatalog(parentLibraryCatalog);
    }

    public void setParentLibraryCatalog(LibraryCatalog parentLibraryCatalog) {
        this.parentLibraryCatalog = parentLibraryCatalog;
        if (libraryCatalog != null) {
            libraryCatalog.setParentCatalog(parentLibraryCatalog);
        }
    }

    public ArrayList<LibraryCatalog> getLibraryCatalogsStack() {
        return libraryCatalogsStack;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        text.setLength(0);
        // The child's start is forwarded to the delegate below, and getDelegateUnder skips every
        // occurrence of this shared instance. Anything that delegate pushes is recorded at the
        // current depth, so the handler pops it when the child element ends.
        if (localName.equals("child")) {
            BaseSAXParserDelegate delegate = mainParser.getDelegateUnder(this);
            if (delegate != null) {
                delegate.startElement(namespaceURI, localName, qName, atts);
            }
        } else if (localName.equals("downloadableResource")) {
            // Needs a current catalog; the resource comes wholly from attributes, so the text at
            // its end is unused.
            libraryCatalog.getDownloadableResources().add(CatalogParserUtils.processDownloadableResourceElement(atts));
        } else if (localName.equals("horizontalBanner") || localName.equals("verticalBanner")) {
            LibraryBanner banner = CatalogParserUtils.processBannerElement(atts, library);
            // Banners in another language are dropped while parsing; the match uses String.equals,
            // so it is case-sensitive, and a banner with no language is always kept.
            if (banner.getLanguage() == null || banner.getLanguage().equals(library.getCurrentLanguage())) {
                (localName.equals("horizontalBanner") ? libraryCatalog.getHorizontalBanners() : libraryCatalog.getVerticalBanners()).add(banner);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Local copy of the catalog that is current when this element ends.
        LibraryCatalog catalog = libraryCatalog;
        String value = text.toString().trim();
        // Computed for every element but used only by the flag cases; only "true" in any case
        // gives true, so "yes" or "1" gives false.
        boolean flag = Boolean.parseBoolean(value);
        text.setLength(0);

        switch (localName) {
            case "title": catalog.setTitle(value); break;
            case "subtitle": catalog.setSubtitle(value); break;
            case "catalogDescription": catalog.setCatalogDescription(value); break;
            case "catalogId": catalog.setCatalogId(value); break;
            // Matching is case-insensitive, so "web" gives WEB; unknown text falls back to OTHER.
            case "catalogType": catalog.setCatalogType(CatalogParserUtils.parseEnum(CatalogType.class, value, CatalogType.OTHER)); break;
            case "catalogWebType": catalog.setCatalogWebType(CatalogParserUtils.parseEnum(CatalogWebType.class, value, CatalogWebType.OTHER)); break;
            case "catalogVideoType": catalog.setCatalogVideoType(CatalogParserUtils.parseEnum(CatalogVideoType.class, value, CatalogVideoType.FILE)); break;
            // The raw path is kept as written, and the resolved path depends on how the library
            // was loaded.
            case "path":
                catalog.setOriginalPath(value);
                catalog.setPath(CatalogParserUtils.processCatalogPathWithLibraryLoadInfo(value, library.getLibraryLoadInfo()));
                break;
            case "url": catalog.setUrl(value); break;
            case "version": catalog.setVersion(value); break;
            case "minimumAppVersion": catalog.setMinimumAppVersion(value); break;
            case "intelligentFolderUrl": catalog.setIntelligentFolderUrl(value); break;
            case "sku": catalog.setSku(value); break;
            // Empty or non-numeric text throws NumberFormatException, which aborts the whole
            // parse; SAXInfoLibraryParser then returns null.
            case "size": catalog.setSize(Long.valueOf(value)); break;
            case "numPages": catalog.setNumPages(Integer.valueOf(value)); break;
            case "checksum": catalog.setChecksum(value); break;
            case "downloadableResourcesChecksum": catalog.setDownloadableResourcesChecksum(value); break;
            case "publishDate":
                try {
                    // Expects a year-month-day form joined by hyphens. Each element gets a new
                    // formatter, so threads parsing at once never share one. Locale.US keeps the
                    // parse independent of the device locale.
                    catalog.setPublishDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value));
                } catch (ParseException e) {
                    throw new SAXException(e);
                }
                break;
            case "horizontalImageContainer": catalog.setHorizontalImageContainer(ImageContainer.getImageWithRelativePathInLibrary(value, library)); break;
            case "verticalImageContainer": catalog.setVerticalImageContainer(ImageContainer.getImageWithRelativePathInLibrary(value, library)); break;
            case "backImageContainer": catalog.setBackImageContainer(ImageContainer.getImageWithRelativePathInLibrary(value, library)); break;
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB; other text throws
            // IllegalArgumentException and ends the parse.
            case "backgroundColor": catalog.setBackgroundColor(Color.parseColor(value)); break;
            case "socialShareUrl": catalog.setSocialShareUrl(value); break;
            case "socialShareTitle": catalog.setSocialShareTitle(value); break;
            case "socialShareText": catalog.setSocialShareText(value); break;
            // Each element appends one entry, and repeats are kept.
            case "deviceType": catalog.getDeviceTypes().add(value); break;
            case "language": catalog.getLanguages().add(value); break;
            case "changePageMode": catalog.setChangePageMode(CatalogParserUtils.parseEnum(ChangePageMode.class, value, ChangePageMode.AUTOMATIC)); break;
            case "androidBackButtonMode": catalog.setAndroidBackButtonMode(CatalogParserUtils.processAndroidBackButtonMode(value)); break;
            case "allowArchive": catalog.setAllowArchive(flag); break;
            case "fullscreen": catalog.setFullscreen(flag); break;
            case "catalogProtected": catalog.setCatalogProtected(flag); break;
            case "useAsRoot": catalog.setUseAsRoot(flag); break;
            case "requireLogin": catalog.setRequireLogin(flag); break;
            case "downloadCatalogResourcesOnDemand": catalog.setDownloadCatalogResourcesOnDemand(flag); break;
            case "autoStart": catalog.setAutoStart(flag); break;
            case "enableTextSearch": catalog.setEnableTextSearch(flag); break;
            case "enableShare": catalog.setEnableShare(flag); break;
            case "showTitle": catalog.setShowTitle(flag); break;
            case "showNavigationBar": catalog.setShowNavigationBar(flag); break;
            case "showAndroidZoomControls": catalog.setShowAndroidZoomControls(flag); break;
            case "showBackButton":
                catalog.setShowBackButton(flag);
                // Records that the element was present, so an explicit false can be told apart
                // from a catalog that never set it.
                catalog.setShowBackButtonParsed(true);
                break;
            case "showReloadButton": catalog.setShowReloadButton(flag); break;
            case "openOutside": catalog.setOpenOutside(flag); break;
            case "enableTapNavigation": catalog.setEnableTapNavigation(flag); break;
            case "showIndexButton": catalog.setShowIndexButton(flag); break;
            case "showPageSlider": catalog.setShowPageSlider(flag); break;
            case "enableRemoteControl": catalog.setEnableRemoteControl(flag); break;
            case "enableVoiceChangePage": catalog.setEnableVoiceChangePage(flag); break;
            case "enableVoiceRecognition": catalog.setEnableVoiceRecognition(flag); break;
            case "showExitButton": catalog.setShowExitButton(flag); break;
            case "showBookmarksButton": catalog.setShowBookmarksButton(flag); break;
            case "showCatalogMenu": catalog.setShowCatalogMenu(flag); break;
            case "showShareButton": catalog.setShowShareButton(flag); break;
            // Any other element name leaves the catalog unchanged.
            default: break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    /**
     * The catalog ends: it joins its parent, or the library's top level, unless its languages
     * leave out the library's current one. The catalog below it on the stack becomes current.
     */
    @Override
    public void beforePopDelegate() {
        LibraryCatalog catalog = libraryCatalog;
        // Removes the most recent occurrence of the current catalog; if the catalog is not on the
        // stack, nothing is removed.
        int index = libraryCatalogsStack.lastIndexOf(catalog);
        if (index >= 0) {
            libraryCatalogsStack.remove(index);
        }

        // Defaults are applied before filing, so no catalog reaches the library without a type.
        if (catalog.getCatalogType() == null) {
            catalog.setCatalogType(CatalogType.OTHER);
        }
        // HTML applies only when the web type element is absent, because unrecognized text already
        // became OTHER in endElement.
        if (catalog.getCatalogType().equals(CatalogType.WEB) && catalog.getCatalogWebType() == null) {
            catalog.setCatalogWebType(CatalogWebType.HTML);
        }

        // An empty language list means every language. Children end before their parent and are
        // filed into it first, so when a parent is dropped its whole subtree goes with it. For
        // example, languages es and en with current language fr drops the catalog.
        if (catalog.getLanguages().isEmpty() || catalog.getLanguages().contains(library.getCurrentLanguage())) {
            if (catalog.getParentCatalog() != null) {
                catalog.getParentCatalog().addChildCatalog(catalog);
            } else {
                library.addChildCatalog(catalog);
            }
        }

        // The next current catalog is the stack's top. Its own parent is restored as the parent,
        // so the next setLibraryCatalog links correctly.
        libraryCatalog = libraryCatalogsStack.isEmpty() ? null : libraryCatalogsStack.get(libraryCatalogsStack.size() - 1);
        parentLibraryCatalog = libraryCatalog != null ? libraryCatalog.getParentCatalog() : null;
    }
}
