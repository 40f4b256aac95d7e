/*
 * Fills one Library object from a stream of SAX events. startElement either records attributes
 * directly or hands control to a child delegate, then endElement stores each simple element's
 * trimmed text in a matching Library property. characters collects that text in a buffer shared by
 * both methods. Catalogs and their nested children all go through one shared catalog delegate,
 * whose stack records the nesting. When this delegate is popped, beforePopDelegate adds derived
 * defaults, drops banners for other languages and trims the catalog tree to the publication limit.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.library;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryBanner;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySocialConfiguration;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserDelegate;
import com.zenmeren.cointeractiveviewer.parser.common.BaseSAXParserHandler;
import com.zenmeren.cointeractiveviewer.parser.common.CatalogParserUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SAXLibraryDelegate extends BaseSAXParserDelegate {
    /**
     * The object that every branch below writes into; the constructor supplies it and also passes
     * it to each child delegate.
     */
    private Library library;
    /**
     * One instance is reused for every catalog and child, so its catalog stack keeps growing
     * across the whole document rather than starting fresh for each catalog.
     */
    private SAXLibraryCatalogDelegate libraryCatalogDelegate;
    /**
     * Text of the current element, filled by characters and read in endElement.
     */
    private StringBuilder text = new StringBuilder();

    public SAXLibraryDelegate(BaseSAXParserHandler mainParser, Library library) {
        super(mainParser);
        this.library = library;
        // Created once here so that top-level catalogs and their nested children all push onto the
        // same stack.
        this.libraryCatalogDelegate = new SAXLibraryCatalogDelegate(mainParser, library);
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {

        // Every element's text starts empty; it is trimmed as a whole when the element ends.
        text.setLength(0);

        // A pushed delegate receives the nested events until it is popped. Its child elements
        // never reach this method, except a catalog's child, which the catalog delegate hands here.
        if (localName.equals("visualTemplate")) {
            // Visual template, social configuration and subscription each get a fresh delegate,
            // which receives that element's nested events.
            SAXVisualTemplateDelegate delegate = new SAXVisualTemplateDelegate(mainParser, library);
            mainParser.pushServiceHandlerDelegate(delegate);

        } else if (localName.equals("downloadableResource")) {
            // Built only from the element's attributes, so no delegate is pushed and any nested
            // text is ignored.
            library.getDownloadableResources().add(CatalogParserUtils.processDownloadableResourceElement(atts));

        }else if (localName.equals("catalog")) {
            // A top-level catalog has no parent, so the parent is cleared before the catalog
            // delegate takes over.
            LibraryCatalog libraryCatalog = new LibraryCatalog(library);
            this.libraryCatalogDelegate.setLibraryCatalog(libraryCatalog);
            this.libraryCatalogDelegate.getLibraryCatalogsStack().add(libraryCatalog);
            this.libraryCatalogDelegate.setParentLibraryCatalog(null);
            mainParser.pushServiceHandlerDelegate(libraryCatalogDelegate);
            
        }else if (localName.equals("child")) {
            LibraryCatalog libraryCatalog = new LibraryCatalog(library);
            this.libraryCatalogDelegate.setLibraryCatalog(libraryCatalog);
            // The parent is the catalog most recently added to the stack, which is read before the
            // new catalog is added so the child never becomes its own parent.
            this.libraryCatalogDelegate.setParentLibraryCatalog(this.libraryCatalogDelegate.getLibraryCatalogsStack().get(this.libraryCatalogDelegate.getLibraryCatalogsStack().size() - 1));
            this.libraryCatalogDelegate.getLibraryCatalogsStack().add(libraryCatalog);
            mainParser.pushServiceHandlerDelegate(libraryCatalogDelegate);

        } else if (localName.equals("socialConfiguration")) {
            LibrarySocialConfiguration librarySocialConfiguration = new LibrarySocialConfiguration();
            // Attached to the library before its delegate fills it, so the library holds the
            // object even while it is still being parsed.
            library.setLibrarySocialConfiguration(librarySocialConfiguration);
            SAXLibrarySocialConfigurationDelegate delegate = new SAXLibrarySocialConfigurationDelegate(mainParser, library, librarySocialConfiguration);
            mainParser.pushServiceHandlerDelegate(delegate);

        } else if (localName.equals("appleSubscription")) {
            LibrarySubscription subscription = new LibrarySubscription();
            // Each subscription element adds another entry; earlier ones are kept.
            library.getAllSubscriptions().add(subscription);
            SAXLibrarySubscriptionDelegate delegate = new SAXLibrarySubscriptionDelegate(mainParser, library, subscription);
            mainParser.pushServiceHandlerDelegate(delegate);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // Trimmed as a whole, so the spaces inside a value stay however the parser splits it.
        String value = text.toString().trim();
        // Replaces the buffer with its trimmed form, so every branch below reads the value without
        // surrounding whitespace.
        text.setLength(0);
        text.append(value);

        if(localName.equals("title")){
            library.setTitle(text.toString());

        }else if (localName.equals("appUrl")){
            library.setAppUrl(text.toString());

        }else if (localName.equals("baseUrl")){
            library.setBaseUrl(text.toString());

        }else if(localName.equals("libraryId")){
            library.setLibraryId(text.toString());

        }else if(localName.equals("version")){
            library.setVersion(text.toString());    

        }else if(localName.equals("baseUrl")){
            library.setBaseUrl(text.toString());

        }else if(localName.equals("horizontalIndex")){
            // Boolean.parseBoolean returns true only for "true" in any letter case; an empty or
            // misspelled value becomes false rather than an error.
            library.setHorizontalIndex(Boolean.parseBoolean(text.toString()));
        
        }else if(localName.equals("verticalIndex")){
            library.setVerticalIndex(Boolean.parseBoolean(text.toString()));

        }else if(localName.equals("compressedResources")){
            library.setCompressedResources(Boolean.parseBoolean(text.toString()));

        }else if(localName.equals("libraryViewControllerClassName")){
            library.setLibraryActivityClassName(text.toString());

        }else if(localName.equals("checksum")){
            library.setChecksum(text.toString());
        
        }else if(localName.equals("resourcesFilePath")){
            // The raw path is adjusted with the library's load information; if this element is
            // missing, beforePopDelegate builds a default path instead.
            library.setResourcesPath(CatalogParserUtils.processCatalogPathWithLibraryLoadInfo(text.toString(), library.getLibraryLoadInfo()));
    
        }else if(localName.equals("sandboxMode")){
            library.setSandboxMode(Boolean.parseBoolean(text.toString()));
        
        }else if(localName.equals("androidBackButtonMode")){
            library.setAndroidBackButtonMode(CatalogParserUtils.processAndroidBackButtonMode(text.toString()));

        }else if(localName.equals("enableAnalytics")){
            library.setEnableAnalytics(Boolean.parseBoolean(text.toString()));

        }else if(localName.equals("enableAnalyticsIDFACollection")){
            library.setEnableAnalyticsIDFACollection(Boolean.parseBoolean(text.toString()));

        }else if(localName.equals("analyticsUserIdDimension")){
            // Integer.parseInt throws NumberFormatException for empty or non-numeric text, so a
            // malformed value ends the parse with that exception.
            library.setAnalyticsUserIdDimension(Integer.parseInt(text.toString()));

        }else if(localName.equals("analyticsId")){
            library.setAnalyticsId(text.toString());

        }else if(localName.equals("singleIssueApp")){
            library.setSingleIssueApp(Boolean.parseBoolean(text.toString()));
        
        }else if(localName.equals("expandPagesXml")){
            library.setExpandPagesXml(Boolean.parseBoolean(text.toString()));

        }else if(localName.equals("enableRemoteControl")){
            library.setEnableRemoteControl(Boolean.parseBoolean(text.toString()));
            
        }else if(localName.equals("enableVoiceRecognition")){
            library.setEnableVoiceRecognition(Boolean.parseBoolean(text.toString()));

        }else if(localName.equals("autoStart")){
            library.setAutoStart(Boolean.parseBoolean(text.toString()));

        }else if (localName.equals("deviceLanguage")) {
            // Repeated elements accumulate, and a duplicate value is added again.
            library.getLanguages().add(text.toString());
        
        }else if(localName.equals("defaultLanguage")){
            library.setDefaultLanguage(text.toString());

        }else if(localName.equals("viewType")){
            library.getViewTypes().add(text.toString());
            
        }else if(localName.equals("image")){
            // The same relative path is stored twice: once resolved into an image container and
            // once as the raw string.
            library.setLibraryImageContainer(ImageContainer.getImageWithRelativePathInLibrary(text.toString(), library));
            library.setRelativeImagePath(text.toString());
        
        }else if(localName.equals("indexSortType")){
            library.setIndexSortType(CatalogParserUtils.processIndexSortType(text.toString()));

        }else if(localName.equals("androidStoreId")){
            // Line endings are normalized from CRLF to LF before the value is passed on to
            // decodeStringForLibrary.
            String androidStoreIdCrypted = text.toString().trim().replaceAll("\r\n","\n");
            library.setGooglePlayLicenseKey(CatalogParserUtils.decodeStringForLibrary(library, androidStoreIdCrypted));

        }else if(localName.equals("installUrlAppVersionAndroid")){
            library.setInstallUrlAppVersion(text.toString());

        }else if(localName.equals("minimumAppVersionAndroid")){
            library.setMinimumAppVersion(text.toString());

        }else if(localName.equals("adMobAdUnitId")){
            library.setAdMobAdUnitId(text.toString());

        }else if(localName.equals("adMobTestDevices")){       
            library.setAdMobTestDevices(text.toString());

        }else if(localName.equals("cdsRecoverPasswordUrl")){
            library.setCdsRecoverPasswordUrl(text.toString());

        }else if(localName.equals("cdsCreateNewUserUrl")){
            library.setCdsCreateNewUserUrl(text.toString());

        }else if(localName.equals("translationsUrl")){
            // Unlike the other URLs, this one is resolved against the library before it is stored.
            library.setTranslationsPath(CatalogParserUtils.processResourcePathInLibrary(text.toString(), library));

        }else if(localName.equals("askBeforeDownloadIssue")){
            library.setAskBeforeDownloadIssue(Boolean.parseBoolean(text.toString()));

        }else if(localName.equals("updateOnlyFromWifi")){
            library.setUpdatingOnlyFromWifi(Boolean.parseBoolean(text.toString()));

        }

        // Clears the buffer so text from this element never reaches the enclosing element's end
        // event.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length){
        // The parser may deliver one element's text in several calls, so the pieces are appended
        // rather than assigned.
        text.append(ch, start, length);
    }

    @Override
    public void beforePopDelegate() {
        // Runs after every child element has been handled, so each value used below is final.
        super.beforePopDelegate();
        
        //los zips en android deben llamarse como el libraryid
        if(library.getResourcesPath() == null) {
            library.setResourcesPath(CatalogParserUtils.processCatalogPathWithLibraryLoadInfo(String.format("%s-resources.zip", library.getLibraryId()), library.getLibraryLoadInfo()));
        }

        // Banners are filtered before the catalog pruning below runs.
        removeInvalidBanners();

        // A null limit means no pruning. Example: with a limit of 3 and 5 non-folder catalogs,
        // index 3 is removed twice and the loop stops at 3.
        if (library.getLimitPublications() != null) {
            int numBefore = 0;
            // numBefore stops the loop when a pass fails to shrink the list, which would otherwise
            // repeat forever.
            while (library.getAllDescendantCatalogsNotFolder().size() > library.getLimitPublications()
                    && (numBefore != library.getAllDescendantCatalogsNotFolder().size())) {
                numBefore = library.getAllDescendantCatalogsNotFolder().size();

                // With zero-based indexes, position limit is the first catalog beyond the allowed
                // count.
                LibraryCatalog catalogToDelete = library.getAllDescendantCatalogsNotFolder().get(library.getLimitPublications());
                // The catalog is detached from whichever container holds it: a parent catalog
                // first, then an intelligent folder, and otherwise the library root.
                if (catalogToDelete.getParentCatalog() != null) {
                    catalogToDelete.getParentCatalog().removeCatalog(catalogToDelete);
                    continue;
                }
                if (catalogToDelete.getParentIntelligentFolder() != null) {
                    catalogToDelete.getParentIntelligentFolder().removeCatalog(catalogToDelete);
                    continue;
                }
                library.removeCatalog(catalogToDelete);
            }
        }

        // Called last, after every catalog removal.
        library.resetStack();
    }

    /**
     * Keeps a banner if its language is null or equal to the library's current language. Every
     * other banner is removed from both orientation lists.
     */
    private void removeInvalidBanners() {
        String currentLanguage = library.getCurrentLanguage();
        // Banners are collected first and removed afterwards, so neither list changes while it is
        // being iterated.
        ArrayList<LibraryBanner> bannersToDelete = new ArrayList<>();

        for (LibraryBanner banner : library.getHorizontalBanners()) {
            if (banner.getLanguage() != null && !banner.getLanguage().equals(currentLanguage)) {
                bannersToDelete.add(banner);
            }
        }

        for (LibraryBanner banner : library.getVerticalBanners()) {
            if (banner.getLanguage() != null && !banner.getLanguage().equals(currentLanguage)) {
                bannersToDelete.add(banner);
            }
        }

        // Each collected banner is removed from both lists, so the removal does not depend on
        // which list it came from.
        for(LibraryBanner bannerToDelete : bannersToDelete) {
            library.getVerticalBanners().remove(bannerToDelete);
            library.getHorizontalBanners().remove(bannerToDelete);
        }
    }
}
