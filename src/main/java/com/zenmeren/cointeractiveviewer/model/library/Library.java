/*
 * Holds a parsed library's settings as plain fields, its top level catalogs and the folder stack
 * that drives the catalog grid. The grid list is built lazily by getIndexCatalogs and cached in
 * indexCatalogs; pushing, popping or clearing the stack, removing a catalog and applying a filter
 * all clear that cache so the next read rebuilds it, while a search replaces it until the next
 * reset. The filter narrows the top level into directValidCatalogs and makes every folder
 * recompute its own filtered and index lists. The values kept in the cache use keys ending in
 * libraryId, so libraryId must be set before any of them is read or written.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import android.graphics.Color;

import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.CDSValidApplicationPublicationInfo;
import com.zenmeren.cointeractiveviewer.downloader.folder.IntelligentFolderManager;
import com.zenmeren.cointeractiveviewer.model.AndroidBackButtonMode;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.commons.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed library. Besides its settings it keeps the stack of folders the user has opened; the
 * index shows the catalogs of the top folder, or of the library when the stack is empty. The
 * current language, the publication limit, the CDS filter and the downloaded and update-asked
 * flags are kept in the cache per library id, so they outlive a new parse.
 */
public class Library {

    /**
     * Supplies the local cache directory, whether the filter is in use and whether a cached
     * library exists; it cannot change after construction.
     */
    private final LibraryLoadInfo libraryLoadInfo;
    private String libraryId;
    private String version;
    private String title;
    private String appUrl;
    private String baseUrl;
    private String checksum;
    private String resourcesPath;
    private String translationsPath;
    private String libraryActivityClassName;
    private String relativeImagePath;
    private String defaultLanguage;
    private String googlePlayLicenseKey;
    private String installUrlAppVersion;
    private String minimumAppVersion;
    private String adMobAdUnitId;
    private String adMobTestDevices;
    private String analyticsId;
    private String cdsRecoverPasswordUrl;
    private String cdsCreateNewUserUrl;
    private int analyticsUserIdDimension;
    private boolean horizontalIndex;
    private boolean verticalIndex;
    private boolean compressedResources;
    private boolean sandboxMode;
    private boolean enableAnalytics;
    private boolean enableAnalyticsIDFACollection;
    private boolean singleIssueApp;
    private boolean expandPagesXml;
    private boolean enableRemoteControl;
    private boolean enableVoiceRecognition;
    private boolean autoStart;
    private boolean askBeforeDownloadIssue;
    private boolean updatingOnlyFromWifi;
    private AndroidBackButtonMode androidBackButtonMode = AndroidBackButtonMode.CLOSE_CATALOG;
    private IndexSortType indexSortType = IndexSortType.XML_ORDER;
    private ImageContainer libraryImageContainer;
    private LibrarySocialConfiguration librarySocialConfiguration;

    /**
     * ARGB colour defaults that stand until the parse sets others; the fields are boxed, so a
     * setter may store null and callers of the getters must allow for it.
     */
    private Integer themeToolbarColor = 0xFFF5F5F5;
    private Integer themeToolbarTintSecondaryColor = 0xFF424242;
    private Integer themeListCatalogsBackgroundColor = Color.WHITE;
    private Integer themeSeparatorLinerColor = 0xFFDDDDDD;
    private boolean showSearchButton = true;
    private boolean showUpdateButton = true;
    private boolean showSubscriptionsButton = true;
    private boolean showChangeLanguageButton = true;
    /**
     * The only show flag left at false by default; every other button, slider and menu flag starts
     * as true.
     */
    private boolean showQRButton;
    private boolean showIndexButton = true;
    private boolean showPageSlider = true;
    private boolean showExitButton = true;
    private boolean showBookmarksButton = true;
    private boolean showCatalogMenu = true;
    private boolean showShareButton = true;
    /**
     * Used until the parse sets another value; the setter accepts any int unchecked.
     */
    private int bannerInterval = 5;

    private final ArrayList<String> languages = new ArrayList<String>();
    private final ArrayList<String> viewTypes = new ArrayList<String>();
    private final ArrayList<DownloadableResource> downloadableResources = new ArrayList<DownloadableResource>();
    private final ArrayList<LibrarySubscription> allSubscriptions = new ArrayList<LibrarySubscription>();
    private final ArrayList<LibraryBanner> horizontalBanners = new ArrayList<LibraryBanner>();
    private final ArrayList<LibraryBanner> verticalBanners = new ArrayList<LibraryBanner>();
    private final ArrayList<ImageContainer> horizontalInfoImageContainers = new ArrayList<ImageContainer>();
    private final ArrayList<ImageContainer> verticalInfoImageContainers = new ArrayList<ImageContainer>();
    /**
     * Top level catalogs in the order they were added, unfiltered; folder contents are held by the
     * folders themselves.
     */
    private final ArrayList<LibraryCatalog> allChildrenCatalogs = new ArrayList<LibraryCatalog>();
    /**
     * Opened folders, oldest first; the last entry is the folder on screen and the first decides
     * whether the use-as-root rule applies.
     */
    private final ArrayList<LibraryCatalog> catalogsStack = new ArrayList<LibraryCatalog>();
    /**
     * Null means no filter is applied, either because none was built yet or because the infos were
     * null; getDirectValidCatalogs then falls back to allChildrenCatalogs.
     */
    private ArrayList<LibraryCatalog> directValidCatalogs;
    /**
     * Cache of the grid list; null marks it stale so getIndexCatalogs rebuilds it on the next
     * call.
     */
    private ArrayList<LibraryCatalog> indexCatalogs;

    public Library(LibraryLoadInfo libraryLoadInfo) {
        this.libraryLoadInfo = libraryLoadInfo;
    }

    public LibraryLoadInfo getLibraryLoadInfo() {
        return libraryLoadInfo;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getResourcesPath() {
        return resourcesPath;
    }

    public void setResourcesPath(String resourcesPath) {
        this.resourcesPath = resourcesPath;
    }

    public void setTranslationsPath(String translationsPath) {
        this.translationsPath = translationsPath;
    }

    public void setLibraryActivityClassName(String libraryActivityClassName) {
        this.libraryActivityClassName = libraryActivityClassName;
    }

    public String getRelativeImagePath() {
        return relativeImagePath;
    }

    public void setRelativeImagePath(String relativeImagePath) {
        this.relativeImagePath = relativeImagePath;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public String getGooglePlayLicenseKey() {
        return googlePlayLicenseKey;
    }

    public void setGooglePlayLicenseKey(String googlePlayLicenseKey) {
        this.googlePlayLicenseKey = googlePlayLicenseKey;
    }

    public String getInstallUrlAppVersion() {
        return installUrlAppVersion;
    }

    public void setInstallUrlAppVersion(String installUrlAppVersion) {
        this.installUrlAppVersion = installUrlAppVersion;
    }

    public String getMinimumAppVersion() {
        return minimumAppVersion;
    }

    public void setMinimumAppVersion(String minimumAppVersion) {
        this.minimumAppVersion = minimumAppVersion;
    }

    public String getAdMobAdUnitId() {
        return adMobAdUnitId;
    }

    public void setAdMobAdUnitId(String adMobAdUnitId) {
        this.adMobAdUnitId = adMobAdUnitId;
    }

    public String getAdMobTestDevices() {
        return adMobTestDevices;
    }

    public void setAdMobTestDevices(String adMobTestDevices) {
        this.adMobTestDevices = adMobTestDevices;
    }

    public void setAnalyticsId(String analyticsId) {
        this.analyticsId = analyticsId;
    }

    public void setAnalyticsUserIdDimension(int analyticsUserIdDimension) {
        this.analyticsUserIdDimension = analyticsUserIdDimension;
    }

    public void setCdsRecoverPasswordUrl(String cdsRecoverPasswordUrl) {
        this.cdsRecoverPasswordUrl = cdsRecoverPasswordUrl;
    }

    public void setCdsCreateNewUserUrl(String cdsCreateNewUserUrl) {
        this.cdsCreateNewUserUrl = cdsCreateNewUserUrl;
    }

    public boolean isHorizontalIndex() {
        return horizontalIndex;
    }

    public void setHorizontalIndex(boolean horizontalIndex) {
        this.horizontalIndex = horizontalIndex;
    }

    public boolean isVerticalIndex() {
        return verticalIndex;
    }

    public void setVerticalIndex(boolean verticalIndex) {
        this.verticalIndex = verticalIndex;
    }

    public boolean isCompressedResources() {
        return compressedResources;
    }

    public void setCompressedResources(boolean compressedResources) {
        this.compressedResources = compressedResources;
    }

    public void setSandboxMode(boolean sandboxMode) {
        this.sandboxMode = sandboxMode;
    }

    public void setEnableAnalytics(boolean enableAnalytics) {
        this.enableAnalytics = enableAnalytics;
    }

    public void setEnableAnalyticsIDFACollection(boolean enableAnalyticsIDFACollection) {
        this.enableAnalyticsIDFACollection = enableAnalyticsIDFACollection;
    }

    public boolean isSingleIssueApp() {
        return singleIssueApp;
    }

    public void setSingleIssueApp(boolean singleIssueApp) {
        this.singleIssueApp = singleIssueApp;
    }

    public void setExpandPagesXml(boolean expandPagesXml) {
        this.expandPagesXml = expandPagesXml;
    }

    public boolean isEnableRemoteControl() {
        return enableRemoteControl;
    }

    public void setEnableRemoteControl(boolean enableRemoteControl) {
        this.enableRemoteControl = enableRemoteControl;
    }

    public void setEnableVoiceRecognition(boolean enableVoiceRecognition) {
        this.enableVoiceRecognition = enableVoiceRecognition;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isAskBeforeDownloadIssue() {
        return askBeforeDownloadIssue;
    }

    public void setAskBeforeDownloadIssue(boolean askBeforeDownloadIssue) {
        this.askBeforeDownloadIssue = askBeforeDownloadIssue;
    }

    public boolean isUpdatingOnlyFromWifi() {
        return updatingOnlyFromWifi;
    }

    public void setUpdatingOnlyFromWifi(boolean updatingOnlyFromWifi) {
        this.updatingOnlyFromWifi = updatingOnlyFromWifi;
    }

    public AndroidBackButtonMode getAndroidBackButtonMode() {
        return androidBackButtonMode;
    }

    public void setAndroidBackButtonMode(AndroidBackButtonMode androidBackButtonMode) {
        this.androidBackButtonMode = androidBackButtonMode;
    }

    public IndexSortType getIndexSortType() {
        return indexSortType;
    }

    public void setIndexSortType(IndexSortType indexSortType) {
        this.indexSortType = indexSortType;
    }

    public ImageContainer getLibraryImageContainer() {
        return libraryImageContainer;
    }

    public void setLibraryImageContainer(ImageContainer libraryImageContainer) {
        this.libraryImageContainer = libraryImageContainer;
    }

    public LibrarySocialConfiguration getLibrarySocialConfiguration() {
        return librarySocialConfiguration;
    }

    public void setLibrarySocialConfiguration(LibrarySocialConfiguration librarySocialConfiguration) {
        this.librarySocialConfiguration = librarySocialConfiguration;
    }

    /**
     * Returns the live list the parse fills; getLanguageCodes hands out this same list object.
     */
    public ArrayList<String> getLanguages() {
        return languages;
    }

    public ArrayList<String> getViewTypes() {
        return viewTypes;
    }

    public ArrayList<DownloadableResource> getDownloadableResources() {
        return downloadableResources;
    }

    public ArrayList<LibrarySubscription> getAllSubscriptions() {
        return allSubscriptions;
    }

    public ArrayList<LibraryBanner> getHorizontalBanners() {
        return horizontalBanners;
    }

    public ArrayList<LibraryBanner> getVerticalBanners() {
        return verticalBanners;
    }

    public ArrayList<ImageContainer> getHorizontalInfoImageContainers() {
        return horizontalInfoImageContainers;
    }

    public ArrayList<ImageContainer> getVerticalInfoImageContainers() {
        return verticalInfoImageContainers;
    }

    public Integer getThemeToolbarColor() {
        return themeToolbarColor;
    }

    public void setThemeToolbarColor(Integer themeToolbarColor) {
        this.themeToolbarColor = themeToolbarColor;
    }

    public Integer getThemeToolbarTintSecondaryColor() {
        return themeToolbarTintSecondaryColor;
    }

    public void setThemeToolbarTintSecondaryColor(Integer themeToolbarTintSecondaryColor) {
        this.themeToolbarTintSecondaryColor = themeToolbarTintSecondaryColor;
    }

    public Integer getThemeListCatalogsBackgroundColor() {
        return themeListCatalogsBackgroundColor;
    }

    public void setThemeListCatalogsBackgroundColor(Integer themeListCatalogsBackgroundColor) {
        this.themeListCatalogsBackgroundColor = themeListCatalogsBackgroundColor;
    }

    public Integer getThemeSeparatorLinerColor() {
        return themeSeparatorLinerColor;
    }

    public void setThemeSeparatorLinerColor(Integer themeSeparatorLinerColor) {
        this.themeSeparatorLinerColor = themeSeparatorLinerColor;
    }

    public boolean isShowSearchButton() {
        return showSearchButton;
    }

    public void setShowSearchButton(boolean showSearchButton) {
        this.showSearchButton = showSearchButton;
    }

    public boolean isShowUpdateButton() {
        return showUpdateButton;
    }

    public void setShowUpdateButton(boolean showUpdateButton) {
        this.showUpdateButton = showUpdateButton;
    }

    public boolean isShowSubscriptionsButton() {
        return showSubscriptionsButton;
    }

    public void setShowSubscriptionsButton(boolean showSubscriptionsButton) {
        this.showSubscriptionsButton = showSubscriptionsButton;
    }

    public boolean isShowChangeLanguageButton() {
        return showChangeLanguageButton;
    }

    public void setShowChangeLanguageButton(boolean showChangeLanguageButton) {
        this.showChangeLanguageButton = showChangeLanguageButton;
    }

    public boolean isShowQRButton() {
        return showQRButton;
    }

    public void setShowQRButton(boolean showQRButton) {
        this.showQRButton = showQRButton;
    }

    public boolean isShowIndexButton() {
        return showIndexButton;
    }

    public void setShowIndexButton(boolean showIndexButton) {
        this.showIndexButton = showIndexButton;
    }

    public boolean isShowPageSlider() {
        return showPageSlider;
    }

    public void setShowPageSlider(boolean showPageSlider) {
        this.showPageSlider = showPageSlider;
    }

    public boolean isShowExitButton() {
        return showExitButton;
    }

    public void setShowExitButton(boolean showExitButton) {
        this.showExitButton = showExitButton;
    }

    public boolean isShowBookmarksButton() {
        return showBookmarksButton;
    }

    public void setShowBookmarksButton(boolean showBookmarksButton) {
        this.showBookmarksButton = showBookmarksButton;
    }

    public boolean isShowCatalogMenu() {
        return showCatalogMenu;
    }

    public void setShowCatalogMenu(boolean showCatalogMenu) {
        this.showCatalogMenu = showCatalogMenu;
    }

    public boolean isShowShareButton() {
        return showShareButton;
    }

    public void setShowShareButton(boolean showShareButton) {
        this.showShareButton = showShareButton;
    }

    /**
     * Seconds each banner stays on screen.
     */
    public int getBannerInterval() {
        return bannerInterval;
    }

    public void setBannerInterval(int bannerInterval) {
        this.bannerInterval = bannerInterval;
    }

    /**
     * The banners of the top folder when it has its own, else those of the library.
     */
    public ArrayList<LibraryBanner> getCurrentHorizontalBanners() {
        // A folder's banners win only when it has at least one; a folder with no horizontal
        // banners shows the library's list instead.
        LibraryCatalog folder = getLibraryCatalogStackRoot();
        return folder != null && !folder.getHorizontalBanners().isEmpty() ? folder.getHorizontalBanners() : horizontalBanners;
    }

    public ArrayList<LibraryBanner> getCurrentVerticalBanners() {
        LibraryCatalog folder = getLibraryCatalogStackRoot();
        return folder != null && !folder.getVerticalBanners().isEmpty() ? folder.getVerticalBanners() : verticalBanners;
    }

    /**
     * The same list object as getLanguages, not a copy.
     */
    public ArrayList<String> getLanguageCodes() {
        return languages;
    }

    /**
     * The language chosen for this library; else the device's when the library offers it (or
     * offers no list), else the library's default, else its first language.
     */
    public String getCurrentLanguage() {
        // A stored code counts only if the library lists it: with languages ["es", "en"], a stored
        // "fr" is ignored and the device language is tried next.
        String language = ZenvaZoViewerApplicationCache.getInstance().getString("CURRENT_LANGUAGE_" + libraryId);
        if (language != null && languages.contains(language)) {
            return language;
        }
        language = Locale.getDefault().getLanguage();
        // With no language list every stored choice was skipped above, so the device language is
        // returned as is; with a list, device "en" returns "en" but device "de" falls through.
        if (languages.isEmpty() || languages.contains(language)) {
            return language;
        }
        // The list cannot be empty here, since the empty case returned above, so get(0) always
        // finds an element.
        return defaultLanguage != null ? defaultLanguage : languages.get(0);
    }

    public void setCurrentLanguage(String language) {
        // Saved without checking the language list; getCurrentLanguage later ignores a code the
        // library does not offer.
        ZenvaZoViewerApplicationCache.getInstance().saveString("CURRENT_LANGUAGE_" + libraryId, language);
    }

    /**
     * The number of publications the app may show; applied when the library is parsed.
     */
    public Integer getLimitPublications() {
        String limit = ZenvaZoViewerApplicationCache.getInstance().getString("LIMIT_PUBLICATIONS_" + libraryId);
        // Stored as text and parsed back; setLimitPublications only writes an Integer's toString,
        // so values written through it round trip.
        return limit != null ? Integer.valueOf(limit) : null;
    }

    public void setLimitPublications(Integer limitPublications) {
        if (limitPublications != null) {
            ZenvaZoViewerApplicationCache.getInstance().saveString("LIMIT_PUBLICATIONS_" + libraryId, limitPublications.toString());
        } else {
            // Removing the key makes getLimitPublications return null again.
            ZenvaZoViewerApplicationCache.getInstance().removeKey("LIMIT_PUBLICATIONS_" + libraryId);
        }
    }

    public boolean isCompletelyDownloaded() {
        // False when nothing was ever saved for this library id.
        return ZenvaZoViewerApplicationCache.getInstance().getBoolean("LIBRARY_COMPLETELY_DOWNLOADED_" + libraryId, false);
    }

    public void setIsCompletelyDownloaded(boolean completelyDownloaded) {
        ZenvaZoViewerApplicationCache.getInstance().saveBoolean("LIBRARY_COMPLETELY_DOWNLOADED_" + libraryId, completelyDownloaded);
    }

    /**
     * Whether the user was already asked to update the app for this minimum version.
     */
    public boolean updateAsked() {
        // Reads false when nothing was saved, so a fresh library or a new minimum version asks
        // again.
        return ZenvaZoViewerApplicationCache.getInstance().getBoolean(getUpdateAskedKey(), false);
    }

    /**
     * Remembers the question only when a cached library can still be used; without one the user
     * is asked again next time.
     */
    public void markUpdateAskedIfCachedInfo() {
        if (libraryLoadInfo.hasCachedLibrary()) {
            ZenvaZoViewerApplicationCache.getInstance().saveBoolean(getUpdateAskedKey(), true);
        }
    }

    private String getUpdateAskedKey() {
        // The minimum version is part of the key, so raising it gives a new key: library "lib"
        // with minimum "2.1" uses UPDATE_ASKED_lib_2.1, and a null version is formatted as the
        // text null.
        return String.format("UPDATE_ASKED_%s_%s", libraryId, minimumAppVersion);
    }

    /**
     * The publications the CDS allows, or null when nothing is filtered.
     */
    public ArrayList<CDSValidApplicationPublicationInfo> getValidApplicationPublicationInfos() {
        // No stored object means no filter, which getValidChildren and keepPublicationsWithInfos
        // treat as keep everything.
        JSONObject json = ZenvaZoViewerApplicationCache.getInstance().getJSON("VALID_PUBLICATIONS_" + libraryId);
        if (json == null) {
            return null;
        }
        ArrayList<CDSValidApplicationPublicationInfo> infos = new ArrayList<CDSValidApplicationPublicationInfo>();
        // An object without an "ids" array yields an empty list, not null, so it is still passed
        // on as a filter.
        JSONArray ids = json.optJSONArray("ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            infos.add(new CDSValidApplicationPublicationInfo(ids.optString(i)));
        }
        return infos;
    }

    public void setValidApplicationPublicationInfos(ArrayList<CDSValidApplicationPublicationInfo> infos) {
        if (infos == null) {
            ZenvaZoViewerApplicationCache.getInstance().removeKey("VALID_PUBLICATIONS_" + libraryId);
        } else {
            JSONArray ids = new JSONArray();
            for (CDSValidApplicationPublicationInfo info : infos) {
                // Only the publication ids are stored; getValidApplicationPublicationInfos
                // rebuilds each info from its id alone.
                ids.put(info.getPublicationId());
            }
            try {
                ZenvaZoViewerApplicationCache.getInstance().saveJSON("VALID_PUBLICATIONS_" + libraryId, new JSONObject().put("ids", ids));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Applied in memory right away, with the same null meaning as in the cache, so the grid
        // matches what was saved.
        keepPublicationsWithInfos(infos);
    }

    public File getLocalDir() {
        return libraryLoadInfo.getLibraryLocalCacheBaseDir();
    }

    public File getLocalCatalogsDir() {
        // The catalogs subdirectory of the library's local cache directory.
        return new File(getLocalDir(), "catalogs");
    }

    public void addChildCatalog(LibraryCatalog catalog) {
        // Clears no cache: a grid list that was already built keeps its old content until
        // resetIndexCatalog runs.
        allChildrenCatalogs.add(catalog);
    }

    public void removeCatalog(LibraryCatalog catalog) {
        // Only the top level lists are touched; a catalog that sits inside a folder is not found
        // here and stays where it is.
        allChildrenCatalogs.remove(catalog);
        if (directValidCatalogs != null) {
            directValidCatalogs.remove(catalog);
        }
        resetIndexCatalog();
    }

    /**
     * Every catalog at any depth, folders and their content included.
     */
    public ArrayList<LibraryCatalog> getAllDescendantCatalogs() {
        // Depth first, each folder before its content: top level [A, F(B, C), D] gives A, F, B, C,
        // D; the filter is not applied, and nested levels come from each folder's own
        // getAllDescendantCatalogs.
        ArrayList<LibraryCatalog> catalogs = new ArrayList<LibraryCatalog>();
        for (LibraryCatalog catalog : allChildrenCatalogs) {
            catalogs.add(catalog);
            if (isFolder(catalog)) {
                catalogs.addAll(catalog.getAllDescendantCatalogs());
            }
        }
        return catalogs;
    }

    public ArrayList<LibraryCatalog> getAllDescendantCatalogsNotFolder() {
        ArrayList<LibraryCatalog> catalogs = new ArrayList<LibraryCatalog>();
        // Keeps the same depth first order with both folder kinds dropped.
        for (LibraryCatalog catalog : getAllDescendantCatalogs()) {
            if (!isFolder(catalog)) {
                catalogs.add(catalog);
            }
        }
        return catalogs;
    }

    public LibraryCatalog getCatalogWithId(String catalogId) {
        for (LibraryCatalog catalog : getAllDescendantCatalogs()) {
            // The first match in depth first order wins; a null id never matches, so it returns
            // null.
            if (catalogId != null && catalogId.equals(catalog.getCatalogId())) {
                return catalog;
            }
        }
        return null;
    }

    /**
     * The catalogs at the top level, less those the CDS filter leaves out.
     */
    public ArrayList<LibraryCatalog> getDirectValidCatalogs() {
        // Built lazily only when the filter is in use; if no infos are stored getValidChildren
        // gives null, so the build is tried again on the next call.
        if (directValidCatalogs == null && libraryLoadInfo.useCDS()) {
            directValidCatalogs = getValidChildren(getValidApplicationPublicationInfos());
        }
        // Hands out the internal list itself, so changes by a caller alter the library's state.
        return directValidCatalogs != null ? directValidCatalogs : allChildrenCatalogs;
    }

    /**
     * Filters the top level with the infos and makes every folder filter its own again; null
     * infos filter nothing.
     */
    public void keepPublicationsWithInfos(ArrayList<CDSValidApplicationPublicationInfo> infos) {
        // Every descendant drops its derived lists first, so each folder refilters and rebuilds
        // its grid on its next access.
        for (LibraryCatalog catalog : getAllDescendantCatalogs()) {
            catalog.resetDirectValidCatalogs();
            catalog.resetIndexCatalog();
        }
        // Null infos leave directValidCatalogs null, which restores the unfiltered top level.
        directValidCatalogs = getValidChildren(infos);
        resetIndexCatalog();
    }

    private ArrayList<LibraryCatalog> getValidChildren(ArrayList<CDSValidApplicationPublicationInfo> infos) {
        if (infos == null) {
            return null;
        }
        ArrayList<LibraryCatalog> catalogs = new ArrayList<LibraryCatalog>();
        for (LibraryCatalog catalog : allChildrenCatalogs) {
            // Only the top level is tested here; catalogs inside folders are filtered by their
            // folder.
            if (CDSValidApplicationPublicationInfo.isCatalogValidWithInfoArray(catalog, infos)) {
                catalogs.add(catalog);
            }
        }
        return catalogs;
    }

    /**
     * The catalogs the grid shows: the top folder's, led by a go-up item unless that folder is
     * the root in use, or the library's own in its sort order, or the search results.
     */
    public ArrayList<LibraryCatalog> getIndexCatalogs() {
        // Rebuilt only when a reset or push cleared the cache; a search result stored by
        // filterIndexCatalogs is returned unchanged.
        if (indexCatalogs == null) {
            ArrayList<LibraryCatalog> catalogs = new ArrayList<LibraryCatalog>();
            LibraryCatalog folder = getLibraryCatalogStackRoot();
            if (folder == null) {
                // Copied into a new list, so sorting below never reorders directValidCatalogs or
                // allChildrenCatalogs.
                catalogs.addAll(getDirectValidCatalogs());
                if (indexSortType != IndexSortType.XML_ORDER) {
                    // The factor -1 flips compareTo, so of two catalogs the one with the later
                    // publish date comes first; Collections.sort is stable, so equal dates keep
                    // their listed order.
                    final int order = indexSortType == IndexSortType.PUBLISH_DATE_NEWEST_FIRST ? -1 : 1;
                    Collections.sort(catalogs, new Comparator<LibraryCatalog>() {
                        @Override
                        public int compare(LibraryCatalog lhs, LibraryCatalog rhs) {
                            return order * lhs.getPublishDate().compareTo(rhs.getPublishDate());
                        }
                    });
                }
            } else {
                // Stack [R] with R used as root gets no ".." and the grid offers no way above it,
                // while stack [R, F] or a single ordinary folder gets one.
                if (catalogsStack.size() > 1 || !isInUseAsRootCatalog()) {
                    // A new go-up item is created on every rebuild, so its identity changes each
                    // time.
                    LibraryCatalog goUp = new LibraryCatalog(this, CatalogType.GO_UP_FOLDER);
                    goUp.setTitle("..");
                    catalogs.add(goUp);
                }
                // The folder supplies its own index list, which it caches and filters itself.
                catalogs.addAll(folder.getIndexCatalogs());
            }
            indexCatalogs = catalogs;
        }
        return indexCatalogs;
    }

    /**
     * Only the library and the folders on the stack are reset; other folders keep their cached
     * lists.
     */
    public void resetIndexCatalog() {
        indexCatalogs = null;
        for (LibraryCatalog folder : catalogsStack) {
            folder.resetIndexCatalog();
        }
    }

    /**
     * The search: every publication the user may see, in any folder, whose title holds the text,
     * ignoring case. An empty text ends the search.
     */
    public void filterIndexCatalogs(String text) {
        // An empty text drops the search results, so the next getIndexCatalogs rebuilds the normal
        // view of the current folder.
        if (StringUtils.isEmpty(text)) {
            resetIndexCatalog();
            return;
        }
        ArrayList<LibraryCatalog> publications = new ArrayList<LibraryCatalog>();
        // The search starts at the filtered top level and ignores the stack, so results come from
        // the whole library, not only the open folder.
        addValidPublications(getDirectValidCatalogs(), publications);
        // Replaces the cache directly: getIndexCatalogs returns these results, with no ".." item
        // and no sort, until the next reset.
        indexCatalogs = new ArrayList<LibraryCatalog>();
        for (LibraryCatalog catalog : publications) {
            // Untitled catalogs never match; with lowercasing "Sofa" matches a catalog titled "Big
            // SOFA".
            if (catalog.getTitle() != null && catalog.getTitle().toLowerCase().contains(text.toLowerCase())) {
                indexCatalogs.add(catalog);
            }
        }
    }

    private static void addValidPublications(ArrayList<LibraryCatalog> catalogs, ArrayList<LibraryCatalog> publications) {
        for (LibraryCatalog catalog : catalogs) {
            // Folders themselves never appear in the results; the recursion goes through each
            // folder's filtered children at any depth.
            if (isFolder(catalog)) {
                addValidPublications(catalog.getDirectValidCatalogs(), publications);
            } else {
                publications.add(catalog);
            }
        }
    }

    private static boolean isFolder(LibraryCatalog catalog) {
        // GO_UP_FOLDER is not a folder here, so the synthetic ".." item is never descended into.
        return catalog.getCatalogType().equals(CatalogType.FOLDER) || catalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER);
    }

    /**
     * Brings in every intelligent folder's catalogs: the cached ones at once, then the server's.
     */
    public void downloadIntelligentFolders() {
        // Goes through all descendants, so intelligent folders nested in other folders are
        // included too, each with its own manager.
        for (LibraryCatalog catalog : getAllDescendantCatalogs()) {
            if (catalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER)) {
                IntelligentFolderManager intelligentFolderManager = new IntelligentFolderManager();
                // The cached content is filled in before the download is started.
                intelligentFolderManager.fillLibraryWithCacheIntelligentFolder(catalog);
                intelligentFolderManager.startDownload(catalog);
            }
        }
    }

    public void pushCatalogInStack(LibraryCatalog catalog) {
        catalogsStack.add(catalog);
        // Resetting makes the next getIndexCatalogs show the pushed folder's content.
        resetIndexCatalog();
    }

    public void popStack() {
        // Popping an empty stack removes nothing, but the grid cache is still reset.
        if (!catalogsStack.isEmpty()) {
            catalogsStack.remove(catalogsStack.size() - 1);
        }
        resetIndexCatalog();
    }

    public void resetStack() {
        catalogsStack.clear();
        resetIndexCatalog();
    }

    public boolean isStackVoid() {
        return catalogsStack.isEmpty();
    }

    public ArrayList<LibraryCatalog> getCatalogsStack() {
        // The live list: changing it directly skips resetIndexCatalog and leaves the grid cache
        // stale.
        return catalogsStack;
    }

    public int getCatalogStackSize() {
        return catalogsStack.size();
    }

    /**
     * The folder on top of the stack, the one on screen; null at the library's top level.
     */
    public LibraryCatalog getLibraryCatalogStackRoot() {
        return catalogsStack.isEmpty() ? null : catalogsStack.get(catalogsStack.size() - 1);
    }

    public boolean isCatalogInStack(LibraryCatalog catalog) {
        return catalogsStack.contains(catalog);
    }

    public boolean isInUseAsRootCatalog() {
        // Only the first folder pushed is checked for use-as-root, whatever lies above it.
        return !catalogsStack.isEmpty() && catalogsStack.get(0).isUseAsRoot();
    }

    public ArrayList<LibrarySubscription> getAndroidSubscriptions() {
        ArrayList<LibrarySubscription> subscriptions = new ArrayList<LibrarySubscription>();
        for (LibrarySubscription subscription : allSubscriptions) {
            // A subscription counts as Android only when it has a sku; the others are left out of
            // every Android lookup below.
            if (subscription.getSku() != null) {
                subscriptions.add(subscription);
            }
        }
        return subscriptions;
    }

    public LibrarySubscription getAndroidSubscriptionWithId(String subscriptionId) {
        for (LibrarySubscription subscription : getAndroidSubscriptions()) {
            // A subscription without an id never matches.
            if (subscription.getSubscriptionId() != null && subscription.getSubscriptionId().equals(subscriptionId)) {
                return subscription;
            }
        }
        return null;
    }

    public LibrarySubscription getAndroidSubscriptionWithSku(String sku) {
        for (LibrarySubscription subscription : getAndroidSubscriptions()) {
            // Every sku here is non-null because getAndroidSubscriptions filtered out the rest, so
            // a null argument simply finds nothing.
            if (subscription.getSku().equals(sku)) {
                return subscription;
            }
        }
        return null;
    }

    /**
     * The Android subscriptions that cover the catalog.
     */
    public ArrayList<LibrarySubscription> getRelatedAndroidSubscriptionsForCatalog(LibraryCatalog catalog) {
        ArrayList<LibrarySubscription> subscriptions = new ArrayList<LibrarySubscription>();
        for (LibrarySubscription subscription : getAndroidSubscriptions()) {
            // Each subscription works out its list of valid catalogs again on every call, and the
            // match relies on LibraryCatalog's equals.
            if (subscription.validCatalogsForLibrary(this).contains(catalog)) {
                subscriptions.add(subscription);
            }
        }
        return subscriptions;
    }

    public ArrayList<String> getAllSkus() {
        ArrayList<String> skus = new ArrayList<String>();
        for (LibraryCatalog catalog : getAllDescendantCatalogs()) {
            // Duplicates are dropped in first seen order, catalog skus before subscription skus:
            // catalogs A and B both with "s1" and a subscription "s2" give [s1, s2].
            if (catalog.getSku() != null && !skus.contains(catalog.getSku())) {
                skus.add(catalog.getSku());
            }
        }
        for (LibrarySubscription subscription : getAndroidSubscriptions()) {
            if (!skus.contains(subscription.getSku())) {
                skus.add(subscription.getSku());
            }
        }
        return skus;
    }

    /**
     * Forgets the stored purchases, so that the store's answer sets them again.
     */
    public void clearAllSkuCache() {
        for (LibraryCatalog catalog : getAllDescendantCatalogs()) {
            if (catalog.getSku() != null) {
                // Only catalogs with a sku have payment data to clear.
                catalog.clearSkusPaymentCache();
            }
        }
        for (LibrarySubscription subscription : getAndroidSubscriptions()) {
            // Clearing the purchase leaves the subscription to be marked again from the store's
            // answer.
            subscription.setPurchase(null);
        }
    }

    /**
     * Two parses of the same library are equal, so their catalogs are too.
     */
    @Override
    public boolean equals(Object obj) {
        // Only libraryId counts, so two libraries whose ids are both null are equal too.
        return obj instanceof Library && Objects.equals(libraryId, ((Library) obj).libraryId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null id hashes to 0, any other id to its own hash.
        return libraryId == null ? 0 : libraryId.hashCode();
    }
}
