/*
 * Models one entry in a library's catalog tree (a document, folder, web or video item) with its
 * display options, purchase state and local file locations. Children are attached through
 * addChildCatalog, which sets the parent link that getParentIntelligentFolder,
 * isInIntelligentFolder and getCatalogStack walk upward. getDirectValidCatalogs and
 * getIndexCatalogs derive filtered and sorted views of the children and cache them until a reset
 * method clears them. Download version, download path, read flag and purchase are kept in the
 * application cache under keys built from the library id, catalog id or sku, so they persist
 * outside the object. getStatus combines type, sku, download manager state, purchase or
 * subscription checks and version comparison into one status value.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import com.zenmeren.codroidbilling.util.Purchase;
import com.zenmeren.codroidbilling.util.SkuDetails;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.CDSValidApplicationPublicationInfo;
import com.zenmeren.cointeractiveviewer.downloader.DownloadCatalogStatusManager;
import com.zenmeren.cointeractiveviewer.model.AndroidBackButtonMode;
import com.zenmeren.cointeractiveviewer.model.ChangePageMode;
import com.zenmeren.cointeractiveviewer.model.DownloadableResource;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.payment.BaseStoreProduct;
import com.zenmeren.cointeractiveviewer.payment.NonConsumableProduct;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and hashing use only catalogId and library, so list lookups such as contains and remove
 * treat two instances with those values equal as the same catalog.
 */
public class LibraryCatalog {

	private String title;
	private String catalogDescription;
	private String catalogId;
	private boolean allowArchive;
	/**
	 * Set by the two-argument constructor or setCatalogType; the one-argument constructor leaves
	 * it null, and the many methods that call getCatalogType().equals need it set before they run.
	 */
	private CatalogType catalogType;
	private String path;
	private String version;
	private boolean downloading;
	private Purchase purchase;
	private String intelligentFolderUrl;
	private String sku;
	private SkuDetails skuDetails;
	private ArrayList<DownloadableResource> downloadableResources;
	private Date publishDate;
	private boolean fullscreen;
	private ImageContainer horizontalImageContainer;
	private ImageContainer verticalImageContainer;
	private Library library;
	/**
	 * Held apart from allChildrenCatalogs; none of the tree, filtering or sorting methods here
	 * read it.
	 */
	private ArrayList<LibraryCatalog> children;
	private Long size;
	private String checksum;
	private BaseStoreProduct storeProduct;
	private boolean catalogProtected;
	private String socialShareUrl;
	private String socialShareTitle;
	private String socialShareText;
	/**
	 * Assigned by addChildCatalog on the child; a null value marks a top-level catalog and ends
	 * the upward walks.
	 */
	private LibraryCatalog parentCatalog;
	private ImageContainer backImageContainer;
	/**
	 * Every child added through addChildCatalog, in insertion order; it is the source for
	 * descendants, valid catalogs and the index.
	 */
	private ArrayList<LibraryCatalog> allChildrenCatalogs;
	/**
	 * Null until keepPublicationsWithInfos builds it; while null, getDirectValidCatalogs may hand
	 * back allChildrenCatalogs instead.
	 */
	private ArrayList<LibraryCatalog> directValidCatalogs;
	/**
	 * Lazily built cache for getIndexCatalogs; null means the next call rebuilds it.
	 */
	private ArrayList<LibraryCatalog> indexCatalogs;
	private boolean useAsRoot;
	private ArrayList<LibraryBanner> horizontalBanners;
	private ArrayList<LibraryBanner> verticalBanners;
	private boolean requireLogin;
	private boolean downloadCatalogResourcesOnDemand;
	private boolean autoStart;
	private boolean enableTextSearch;
	private ArrayList<String> deviceTypes;
	private ArrayList<String> languages;
	private String minimumAppVersion; // Minimum app version this catalog needs
	private String subtitle;

	private boolean enableShare;
	private CatalogVideoType catalogVideoType;
	private CatalogWebType catalogWebType;
	/**
	 * A non-null value puts the catalog in URL mode, which counts as downloaded and skips the
	 * version comparison.
	 */
	private String url;
	private boolean showTitle;
	private boolean showNavigationBar;
	private boolean showAndroidZoomControls;
	private boolean showBackButton;
	private boolean showReloadButton;
	private boolean showBackButtonParsed;
	private boolean openOutside;
	private Integer backgroundColor;
	/**
	 * Resolved against library directories only for auto-downloadable web catalogs in
	 * getLocalFileWithPath.
	 */
	private String originalPath;
	
	private boolean askedToDownload; // Indicates if the user has been asked to download the catalog

	private String downloadableResourcesChecksum;

	private ChangePageMode changePageMode = ChangePageMode.AUTOMATIC;
	/**
	 * Primitive with a default of true, so unlike the Boolean overrides below it never falls back
	 * to the library's setting.
	 */
	private boolean enableTapNavigation = true;

	/**
	 * These Boolean overrides use null to mean "inherit": the matching is... getters then return
	 * the library's setting, except the two voice flags, whose getters return the raw value, null
	 * included.
	 */
	private Boolean showIndexButton;
	private Boolean showPageSlider;
	private Boolean enableRemoteControl;
	
	private Boolean enableVoiceChangePage;
	private Boolean enableVoiceRecognition;
	private Boolean showExitButton;
	private Boolean showBookmarksButton;
	private Boolean showCatalogMenu;
	private Boolean showShareButton;

	/**
	 * Null means getAndroidBackButtonMode returns the library's mode.
	 */
	private AndroidBackButtonMode androidBackButtonMode;
	private Integer numPages;

	/**
	 * Lists that callers add to directly start empty so adders never meet null. children,
	 * directValidCatalogs and indexCatalogs stay null until assigned or computed.
	 */
	public LibraryCatalog(Library library) {
		this.library = library;

		fullscreen = false;
		showTitle = true;
		showNavigationBar = false;
		deviceTypes = new ArrayList<String>();
		languages = new ArrayList<String>();
		downloadableResources = new ArrayList<DownloadableResource>();
		allChildrenCatalogs = new ArrayList<LibraryCatalog>();
		horizontalBanners = new ArrayList<LibraryBanner>();
		verticalBanners = new ArrayList<LibraryBanner>();
	}

	public LibraryCatalog(Library library, CatalogType catalogType) {
		this(library);

		this.catalogType = catalogType;
	}

	/* ****************************************************************** */
	/* Getters & Setters */
	/* ****************************************************************** */

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getCatalogDescription() {
		return catalogDescription;
	}

	public void setCatalogDescription(String catalogDescription) {
		this.catalogDescription = catalogDescription;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public boolean isAllowArchive() {
		return allowArchive;
	}

	public void setAllowArchive(boolean allowArchive) {
		this.allowArchive = allowArchive;
	}

	public CatalogType getCatalogType() {
		return catalogType;
	}

	public void setCatalogType(CatalogType catalogType) {
		this.catalogType = catalogType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDownloadableResourcesPath() {
		// Interactive catalogs swap the file name inside path, so "a/infocatalog.xml" becomes
		// "a/infocatalog-downloadable-resources.xml". Other types treat path as a directory, so
		// "dir" becomes "dir/infocatalog-downloadable-resources.xml". path must be non-null in
		// both cases.
		return CatalogType.INTERACTIVE.equals(getCatalogType()) ? path.replace("infocatalog.xml", "infocatalog-downloadable-resources.xml") : path + "/infocatalog-downloadable-resources.xml";
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIntelligentFolderUrl() {
		return intelligentFolderUrl;
	}

	public void setIntelligentFolderUrl(String intelligentFolderUrl) {
		this.intelligentFolderUrl = intelligentFolderUrl;
	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public ArrayList<DownloadableResource> getDownloadableResources() {
		return downloadableResources;
	}

	public void setDownloadableResources(ArrayList<DownloadableResource> downloadableResources) {
		this.downloadableResources = downloadableResources;
	}

	public Date getPublishDate() {
		// Never returns null: an undated catalog reports the current time, so the date sorts place
		// it as the most recent one.
		return publishDate == null ? new Date() : publishDate;
	}

	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	public ImageContainer getHorizontalImageContainer() {
		return horizontalImageContainer;
	}

	public void setHorizontalImageContainer(ImageContainer horizontalImageContainer) {
		this.horizontalImageContainer = horizontalImageContainer;
	}

	public ImageContainer getVerticalImageContainer() {
		return verticalImageContainer;
	}

	public void setVerticalImageContainer(ImageContainer verticalImageContainer) {
		this.verticalImageContainer = verticalImageContainer;
	}

	public Library getLibrary() {
		return library;
	}

	public void setLibrary(Library library) {
		this.library = library;
	}

	public ArrayList<LibraryCatalog> getChildren() {
		return children;
	}

	public void setChildren(ArrayList<LibraryCatalog> children) {
		this.children = children;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public SkuDetails getSkuDetails() {
		return skuDetails;
	}

	public void setSkuDetails(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public Purchase getPurchase() {
		// Reads from the cache only while the field is null, so a missing purchase is looked up
		// again on every call until one is found.
		if (purchase == null) {
			purchase = readStoredPurchase(getPurchaseStringId());
		}

		return purchase;
	}

	public void setPurchase(Purchase purchase) {
		// Persists before updating the field; a null purchase removes the stored key.
		storePurchase(getPurchaseStringId(), purchase);

		this.purchase = purchase;
	}

	/**
	 * The purchase kept in the cache under the key, or null. Subscriptions keep theirs the same way.
	 */
	static Purchase readStoredPurchase(String purchaseStringId) {
		JSONObject jsonObject = ZenvaZoViewerApplicationCache.getInstance().getJSON(purchaseStringId);
		if (jsonObject != null) {
			try {
				// Reads the same three keys that storePurchase writes. Malformed stored JSON is
				// printed and the method falls through to return null.
				return new Purchase(jsonObject.getString("ITEM_TYPE"), jsonObject.getString("PURCHASE_INFO"), jsonObject.getString("SIGNATURE"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	static void storePurchase(String purchaseStringId, Purchase purchase) {
		// Stores item type, original JSON and signature together, which is enough for
		// readStoredPurchase to rebuild the Purchase.
		if (purchase != null) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("ITEM_TYPE", purchase.getItemType());
				jsonObject.put("PURCHASE_INFO", purchase.getOriginalJson());
				jsonObject.put("SIGNATURE", purchase.getSignature());

				ZenvaZoViewerApplicationCache.getInstance().saveJSON(purchaseStringId, jsonObject);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		else {
			// Clearing the key makes later readStoredPurchase calls return null.
			ZenvaZoViewerApplicationCache.getInstance().removeKey(purchaseStringId);
		}
	}

	public String getPurchaseStringId() {
		// With sku "pro" the key is "PURCHASE_DATA_pro", so every catalog sharing a sku shares one
		// stored purchase. Without a sku, library "lib1" and catalog "c7" give
		// "PURCHASE_DATA_lib1_c7".
		return getSku() != null ? String.format("PURCHASE_DATA_%s", getSku()) : String.format("PURCHASE_DATA_%s_%s", getLibrary().getLibraryId(), getCatalogId());
	}

	public void clearSkusPaymentCache() {
		// Removes only the stored copy; a purchase already loaded into the field is still returned
		// by getPurchase and used by isBoughtNow.
		ZenvaZoViewerApplicationCache.getInstance().removeKey(getPurchaseStringId());
	}

	public boolean isCatalogProtected() {
		return catalogProtected;
	}

	public void setCatalogProtected(boolean catalogProtected) {
		this.catalogProtected = catalogProtected;
	}

	public String getSocialShareUrl() {
		return socialShareUrl;
	}

	public void setSocialShareUrl(String socialShareUrl) {
		this.socialShareUrl = socialShareUrl;
	}

	public String getSocialShareTitle() {
		return socialShareTitle;
	}

	public void setSocialShareTitle(String socialShareTitle) {
		this.socialShareTitle = socialShareTitle;
	}

	public String getSocialShareText() {
		// A catalog-specific text wins; otherwise it falls back to the library's social
		// configuration, and null is returned when neither exists.
		return socialShareText != null ? socialShareText : library.getLibrarySocialConfiguration() != null ? library.getLibrarySocialConfiguration().getShareCatalogText() : null;
	}

	public void setSocialShareText(String socialShareText) {
		this.socialShareText = socialShareText;
	}

	public LibraryCatalog getParentCatalog() {
		return parentCatalog;
	}

	public void setParentCatalog(LibraryCatalog parentCatalog) {
		this.parentCatalog = parentCatalog;
	}

	public ImageContainer getBackImageContainer() {
		return backImageContainer;
	}

	public void setBackImageContainer(ImageContainer backImageContainer) {
		this.backImageContainer = backImageContainer;
	}

	public boolean isInIntelligentFolder() {
		// True when any ancestor, not just the direct parent, is an intelligent folder.
		return getParentIntelligentFolder() != null;
	}

	public ArrayList<LibraryCatalog> getAllChildrenCatalogs() {
		return allChildrenCatalogs;
	}

	public void setAllChildrenCatalogs(ArrayList<LibraryCatalog> allChildrenCatalogs) {
		this.allChildrenCatalogs = allChildrenCatalogs;
	}

	public ArrayList<LibraryCatalog> getIndexCatalogs() {
		// Copies the derived list into a new one before caching, so the cache never aliases
		// allChildrenCatalogs. Later calls return that same instance until resetIndexCatalog runs;
		// keepPublicationsWithInfos and resetChildCatalogs both call it.
		if (indexCatalogs == null) {
			ArrayList<LibraryCatalog> aCatalogs = new ArrayList<LibraryCatalog>();
			aCatalogs.addAll(doGetAllIndexCatalogs());
			indexCatalogs = aCatalogs;
		}
		return indexCatalogs;
	}

	public ArrayList<LibraryCatalog> getAllDescendantCatalogs() {
		// Depth-first pre-order, recursing only into FOLDER and INTELLIGENT_FOLDER children.
		// Folder children A and G, where G holds B, give [A, G, B]. It is rebuilt on every call.
		ArrayList<LibraryCatalog> aCatalogs = new ArrayList<LibraryCatalog>();

		for (LibraryCatalog catalog : getAllChildrenCatalogs()) {
			aCatalogs.add(catalog);

			if (catalog.getCatalogType().equals(CatalogType.FOLDER) || catalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER)) {
				aCatalogs.addAll(catalog.getAllDescendantCatalogs());
			}
		}

		return aCatalogs;
	}

	public ArrayList<LibraryCatalog> getDirectValidCatalogs() {
		if (directValidCatalogs == null) {
			// USAR CDS
			if (library.getLibraryLoadInfo().useCDS()) {
				if (library.getValidApplicationPublicationInfos() != null && !getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER) && getParentIntelligentFolder() == null) {
					keepPublicationsWithInfos(library.getValidApplicationPublicationInfos());
					// Once cached, this list is returned even if those conditions later change,
					// until resetDirectValidCatalogs sets it back to null.
					return directValidCatalogs;
				}
				else {
					// The fallback returns the live children list itself and caches nothing, so
					// callers that modify it change allChildrenCatalogs.
					return allChildrenCatalogs;
				}
			}
			else {
				return allChildrenCatalogs;
			}
		}
		return directValidCatalogs;
	}

	private void keepPublicationsWithInfos(ArrayList<CDSValidApplicationPublicationInfo> validApplicationPublicationInfos) {
		// Starts from a copy of all children and removes the invalid ones, keeping the original
		// order. The index cache is cleared because it is derived from this list.
		directValidCatalogs = new ArrayList<LibraryCatalog>(getAllChildrenCatalogs());
		resetIndexCatalog();

		for (LibraryCatalog catalog : getAllChildrenCatalogs()) {
			if (!CDSValidApplicationPublicationInfo.isCatalogValidWithInfoArray(catalog, validApplicationPublicationInfos)) {
				// remove matches by equals, which means by catalogId and library.
				directValidCatalogs.remove(catalog);
			}
		}
	}

	public void resetChildCatalogs() {
		// Clears the children and the index cache but keeps the cached direct-valid list;
		// resetDirectValidCatalogs must also run if that list has to be rebuilt.
		resetIndexCatalog();
		allChildrenCatalogs.clear();
	}

	public void resetDirectValidCatalogs() {
		directValidCatalogs = null;
	}

	public void addChildCatalog(LibraryCatalog libraryCatalog) {
		// The parent link is set before the child is added, so ancestor walks from the child work
		// as soon as it is in the list. Duplicates are not checked.
		libraryCatalog.setParentCatalog(this);
		allChildrenCatalogs.add(libraryCatalog);
	}

	public LibraryCatalog getParentIntelligentFolder() {
		// Walks upward and returns the nearest intelligent-folder ancestor, or null at the top of
		// the tree. This catalog's own type is never tested.
		return parentCatalog == null ? null : parentCatalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER) ? parentCatalog : parentCatalog.getParentIntelligentFolder();
	}

	/* ******************************************************************** */
	/* LOGIC */
	/* ******************************************************************** */

	private ArrayList<LibraryCatalog> doGetAllIndexCatalogs() {
		// Date orders apply only for the two publish-date sort types; any other sort type keeps
		// the order of getDirectValidCatalogs.
		return getLibrary().getIndexSortType().equals(IndexSortType.PUBLISH_DATE_NEWEST_FIRST) ? getLibraryCatalogsSortedByDateNewestFirst() : getLibrary().getIndexSortType().equals(IndexSortType.PUBLISH_DATE_OLDEST_FIRST) ? getLibraryCatalogsSortedByDateOldestFirst() : getDirectValidCatalogs();
	}

	public ArrayList<LibraryCatalog> getLibraryCatalogsSortedByDateOldestFirst() {
		// Sorts a copy so the cached or live child lists keep their order. Collections.sort is
		// stable, so catalogs with equal dates keep their relative order.
		ArrayList<LibraryCatalog> catalogsToSort = new ArrayList<LibraryCatalog>(getDirectValidCatalogs());
		Collections.sort(catalogsToSort, new Comparator<LibraryCatalog>() {
			@Override
			public int compare(LibraryCatalog lhs, LibraryCatalog rhs) {
				return lhs.getPublishDate() == null ? -1 : rhs.getPublishDate() == null ? 1 : lhs.getPublishDate().compareTo(rhs.getPublishDate());
			}
		});
		return catalogsToSort;
	}

	public ArrayList<LibraryCatalog> getLibraryCatalogsSortedByDateNewestFirst() {
		ArrayList<LibraryCatalog> catalogsToSort = new ArrayList<LibraryCatalog>(getDirectValidCatalogs());
		Collections.sort(catalogsToSort, new Comparator<LibraryCatalog>() {
			@Override
			public int compare(LibraryCatalog lhs, LibraryCatalog rhs) {
				// Arguments are swapped in compareTo, so later dates come first.
				return lhs.getPublishDate() == null ? 1 : rhs.getPublishDate() == null ? -1 : rhs.getPublishDate().compareTo(lhs.getPublishDate());
			}
		});
		return catalogsToSort;
	}

	public String getCompleteDownloadedCatalogId() {
		// Library "lib1" and catalog "c7" give the key "COMPLETELY_DOWNLOADED_lib1_c7", which
		// holds the last downloaded version.
		return String.format("COMPLETELY_DOWNLOADED_%s", getUniqueCatalogId());
	}

	public String getCompleteDownloadedCatalogPathId() {
		return String.format("COMPLETELY_DOWNLOADED_PATH_%s", getUniqueCatalogId());
	}

	public String getUniqueCatalogId() {
		return String.format("%s_%s", getLibrary().getLibraryId(), getCatalogId());
	}

	public String getReadCatalogId() {
		return String.format("READ_%s", getUniqueCatalogId());
	}

	public String getBookmarksCatalogId() {
		return String.format("BOOKMARKS_%s", getUniqueCatalogId());
	}

	public void archive() {
		// Clears the recorded version first, so isDownloaded turns false. It then notifies the
		// download manager and finally deletes the catalog's local base directory.
		setIsDownloaded(false);
		DownloadCatalogStatusManager.getInstance().catalogArchived(this);
		FileUtils.deleteDirectory(getLocalBaseDir(), true);
	}

	public boolean isUpToDate() {
		// Versions are compared only for a catalog that is not auto-downloadable or in URL mode
		// and that has both a current and a recorded version; every other case counts as up to
		// date. Version "3" against a recorded "2" gives false, which getStatus reports as a
		// pending update.
		return !isCatalogAutodownloadable() && version != null && getLastDownloadedVersion() != null && !isUrlMode() ? version.equals(getLastDownloadedVersion()) : true;
	}

	public boolean canBeBought() {
		return getSku() != null;
	}

	public File getLocalBaseDir() {
		File localCatalogsDir = library.getLocalCatalogsDir();
		// Each catalog gets its own directory, named by catalogId, inside the library's local
		// catalogs directory.
		return new File(localCatalogsDir, catalogId);
	}

	public File getLocalFile() {
		return getLocalFileWithPath(getPath());
	}

	public File getLocalFileWithPath(String path) {
		File aFile;

		// Auto-downloadable web catalogs resolve originalPath against the library directory.
		// File-sharing libraries that were not fully downloaded use the sync base directory
		// instead, because their content may arrive on demand.
		if (isCatalogAutodownloadable()) {
			if (library.getLibraryLoadInfo().getType().equals(LibraryLoadInfoType.FILE_SHARING)) {
				if (library.getLibraryLoadInfo().isInitialLibraryResourcesIsFull()) { // La libreria se ha bajado siempre full
					aFile = new File(library.getLocalDir(), getOriginalPath());
				}
				else { // La librería podría tener la opción de bajar contenido por demanda, igual el catalogo no esta instalado
					aFile = new File(library.getLibraryLoadInfo().getLibraryLocalSyncBaseDir(), getOriginalPath());
				}
			}
			else {
				aFile = new File(library.getLocalDir(), getOriginalPath());
			}
		}
		else if (getCatalogType().equals(CatalogType.INTERACTIVE)) {
			// Interactive catalogs keep their files flat inside the local base directory.
			String fileName = FileUtils.getBaseName(path);
			aFile = new File(getLocalBaseDir(), fileName);
		}
		else {
			// The null check uses this catalog's own path rather than the argument, so null is
			// returned only when getPath() is null.
			if (getPath() == null) {
				aFile = null;
			}
			else {
				String fileName = FileUtils.getFileName(path);
				File sdCardDir = new File(FileUtils.getExternalStorageDirectory().getAbsolutePath());
				aFile = new File(sdCardDir, String.format("%s/%s", getUniqueCatalogId(), fileName));
				if (!aFile.exists()) {
					aFile = new File(getLocalBaseDir(), String.format("%s/%s", getUniqueCatalogId(), fileName));
				}
			}
		}
		return aFile;
	}

	public File getLocalDownloadableResourcesFile() {
		File aFile;
		if (getCatalogType().equals(CatalogType.INTERACTIVE)) {
			// Follows the same resolution as getLocalFileWithPath, applied to the
			// downloadable-resources path.
			String fileName = FileUtils.getBaseName(getDownloadableResourcesPath());
			aFile = new File(getLocalBaseDir(), fileName);
		}
		else {
			String fileName = FileUtils.getFileName(getDownloadableResourcesPath());
			File sdCardDir = new File(FileUtils.getExternalStorageDirectory().getAbsolutePath());
			aFile = new File(sdCardDir, String.format("%s/%s", getUniqueCatalogId(), fileName));
			if (!aFile.exists()) {
				aFile = new File(getLocalBaseDir(), String.format("%s/%s", getUniqueCatalogId(), fileName));
			}
		}

		return aFile;

	}

	public File getLocalPageFile(int numPage) {
		File aFile;
		// Page 3 maps to "infocatalog-page-3.xml". No range check is made on numPage.
		String xmlFileName = String.format("infocatalog-page-%d.xml", numPage);

		if (getCatalogType().equals(CatalogType.INTERACTIVE)) {
			aFile = new File(getLocalBaseDir(), xmlFileName);
		}
		else {
			File sdCardDir = new File(FileUtils.getExternalStorageDirectory().getAbsolutePath());
			aFile = new File(sdCardDir, String.format("%s/%s", getUniqueCatalogId(), xmlFileName));
			if (!aFile.exists()) {
				aFile = new File(getLocalBaseDir(), String.format("%s/%s", getUniqueCatalogId(), xmlFileName));
			}
		}

		return aFile;
	}

	public File getInteractiveCatalogXMLFile() {
		// A fixed name inside the local base directory; isDownloaded uses its presence to decide
		// whether interactive catalogs are downloaded.
		return new File(getLocalBaseDir(), "infocatalog.xml");
	}

	public File getInteractiveCatalogDownloadableResourcesFile() {
		return new File(getLocalBaseDir(), "infocatalog-downloadable-resources.xml");
	}

	public boolean isBoughtNow() {
		boolean result;

		// With no store product, or a non-consumable one, a stored purchase or any valid related
		// subscription counts. Other product kinds count only through subscriptions that list this
		// catalog.
		if (storeProduct == null || storeProduct instanceof NonConsumableProduct) {
			result = isBoughtNowDirectlyOrWithSuscription();
		}
		else {
			result = isValidWithSubscription();
		}

		return result;
	}

	private boolean isBoughtNowDirectlyOrWithSuscription() {
		Purchase purchase = getPurchase();

		// A stored purchase short-circuits the subscription scan.
		if (purchase != null) {
			return true;
		}

		boolean result = false;
		for (LibrarySubscription librarySubscription : getRelatedAndroidSubscriptions()) {
			if (librarySubscription.isValidNow()) {
				result = true;
				break;
			}
		}
		return result;
	}

	private boolean isValidWithSubscription() {
		for (LibrarySubscription librarySubscription : getAndroidSubscriptionsWhereIAmValid()) {
			if (librarySubscription.isValidNow()) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<LibrarySubscription> getAndroidSubscriptionsWhereIAmValid() {
		ArrayList<LibrarySubscription> subscriptions = new ArrayList<LibrarySubscription>();
		for (LibrarySubscription subscription : getLibrary().getAndroidSubscriptions()) {
			// contains relies on equals, so this catalog matches any entry with the same catalogId
			// and library.
			if (subscription.validCatalogsForLibrary(getLibrary()).contains(this)) {
				subscriptions.add(subscription);
			}
		}
		return subscriptions;
	}

	private ArrayList<LibrarySubscription> getRelatedAndroidSubscriptions() {
		return library.getRelatedAndroidSubscriptionsForCatalog(this);
	}

	public boolean isDownloading() {
		// Download progress is held by the shared download manager, not by this object.
		return DownloadCatalogStatusManager.getInstance().isCatalogDownloading(this);
	}

	public static String libraryCatalogStatusToString(LibraryCatalogStatus status) {
		String result = null;

		// Some returned strings differ from the constant names, such as BOUGHT_AND_NOT_DOWNLOADED;
		// anything comparing these strings must use the exact literals below. Enum values not
		// listed return "UNKNOWN".
		switch (status) {
		case DOWNLOADED:
			result = "DOWNLOADED";
			break;
		case DOWNLOADING:
			result = "DOWNLOADING";
			break;
		case NOT_DOWNLOADED:
			result = "NOT_DOWNLOADED";
			break;
		case NOT_BOUGHT:
			result = "NOT_BOUGHT";
			break;
		case BOUGHT_AND_NOT_DOWNLOADED:
			result = "BOUGHT_NOT_DOWNLODADED";
			break;
		case BOUGHT_AND_DOWNLOADED:
			result = "BOUGHT_DOWNLOADED";
			break;
		case BOUGHT_AND_DOWNLOADING:
			result = "BOUGHT_DOWNLOADING";
			break;
		case DOWNLOADED_PENDING_UPDATE:
			result = "DOWNLOADED_PENDING_UPDATE";
			break;
		case BOUGHT_AND_DOWNLOAD_PENDING_UPDATE:
			result = "BOUGHT_DOWNLOADED_PENDING_UPDATE";
			break;
		default:
			result = "UNKNOWN";
			break;
		}

		return result;
	}

	public boolean isDownloadedOrIsUrl() {
		// URL-mode catalogs count as available without any local file check.
		return isUrlMode() ? true : isDownloaded();
	}

	public boolean isDownloaded() {
		boolean downloaded = false;

		// Auto-downloadable web catalogs always count as downloaded.
		if (isCatalogAutodownloadable()) {
			downloaded = true;
		}
		else {
			/* GET CATALOG LOCAL FILE POINTER */
			String lastDownloadVersion = getLastDownloadedVersion();

			// With a recorded version, each type is checked against its own file layout. Without
			// one, the method only asks whether the current local file exists.
			if(lastDownloadVersion != null) {
				// Both interactive types are judged by infocatalog.xml in the local base
				// directory.
				if (getCatalogType().equals(CatalogType.INTERACTIVE) || getCatalogType().equals(CatalogType.INTERACTIVE_PACKAGE)) {
					downloaded = getInteractiveCatalogXMLFile().exists();
				}
				else if (getCatalogType().equals(CatalogType.PDF) && getLastDownloadedVersion() != null) {
					// Either the file for the current path or the file for the last recorded
					// download path is enough, so a catalog whose path changed still counts as
					// downloaded until the new file arrives.
					downloaded = getLocalFile().exists() || (getLastDownloadPathAsLocalFile() != null && getLastDownloadPathAsLocalFile().exists());
				}
				else if (getCatalogType().equals(CatalogType.OTHER) && getLastDownloadedVersion() != null) {
					downloaded = getLocalFile().exists() || (getLastDownloadPathAsLocalFile() != null && getLastDownloadPathAsLocalFile().exists());
				}
				else if (getCatalogType().equals(CatalogType.VIDEO) && getLastDownloadedVersion() != null) {
					downloaded = getLocalFile().exists() || (getLastDownloadPathAsLocalFile() != null && getLastDownloadPathAsLocalFile().exists());
				}
				else if (isUrlMode()) {
					downloaded = true;
				}
				else {
					// getLocalFile can be null when path is null, which is why it is checked here
					// before exists().
					downloaded = getLocalFile() != null ? getLocalFile().exists() : false;
				}
			}
			else {
				downloaded = getLocalFile() != null ? getLocalFile().exists() : false;
			}
		}

		return downloaded;
	}

	public void setIsDownloaded(boolean value) {
		// Marking a catalog downloaded removes the file of a previous, different path before
		// recording the new version and path. getPath() must be non-null here whenever a last path
		// is recorded.
		if (value) {
			// Delete previous file
			if (getLastDownloadPath() != null) {
				if (!getPath().equals(getLastDownloadPath())) {
					File aFile = getLocalFileWithPath(getLastDownloadPath());
					if (aFile.exists()) {
						aFile.delete();
					}
				}
			}

			setLastDownloadedVersion(getVersion());
			setLastDownloadPath(getPath());
			// The manager is notified only after both cache entries are written, so status checks
			// triggered by it see the new version.
			DownloadCatalogStatusManager.getInstance().catalogFinishedDownload(this);
		}
		else {
			// Only the version is cleared; the recorded download path stays in the cache.
			setLastDownloadedVersion(null);
		}
	}

	public String getLastDownloadedVersion() {
		String completeId = getCompleteDownloadedCatalogId();
		// Null when the catalog was never marked downloaded or was archived.
		String value = ZenvaZoViewerApplicationCache.getInstance().getString(completeId);
		return value;
	}

	public void setLastDownloadedVersion(String lastDownloadedVersion) {
		String completeId = getCompleteDownloadedCatalogId();
		ZenvaZoViewerApplicationCache.getInstance().saveString(completeId, lastDownloadedVersion);
	}

	public void setLastDownloadPath(String path) {
		String pathId = getCompleteDownloadedCatalogPathId();
		ZenvaZoViewerApplicationCache.getInstance().saveString(pathId, path);
	}

	public File getLastDownloadPathAsLocalFile() {
		String path = getLastDownloadPath();
		File aFile;

		// Same resolution as the non-interactive branch of getLocalFileWithPath, applied to the
		// recorded path; null when no path is recorded.
		if (path == null) {
			aFile = null;
		}
		else {
			String fileName = FileUtils.getFileName(path);
			File sdCardDir = new File(FileUtils.getExternalStorageDirectory().getAbsolutePath());
			aFile = new File(sdCardDir, String.format("%s/%s", getUniqueCatalogId(), fileName));
			if (!aFile.exists()) {
				aFile = new File(getLocalBaseDir(), String.format("%s/%s", getUniqueCatalogId(), fileName));
			}
		}

		return aFile;
	}

	public String getLastDownloadPath() {
		String pathId = getCompleteDownloadedCatalogPathId();
		return ZenvaZoViewerApplicationCache.getInstance().getString(pathId);
	}

	public boolean isRead() {
		String readId = getReadCatalogId();
		// Catalogs never marked read report false.
		return ZenvaZoViewerApplicationCache.getInstance().getBoolean(readId, false);
	}

	public void setIsRead(boolean value) {
		String readId = getReadCatalogId();
		ZenvaZoViewerApplicationCache.getInstance().saveBoolean(readId, value);
	}

	public LibraryCatalogStatus getStatus() {
		LibraryCatalogStatus result;

		// Folders, intelligent folders and go-up entries have no content of their own and always
		// report DOWNLOADED.
		if (getCatalogType().equals(CatalogType.FOLDER) || getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER) || getCatalogType().equals(CatalogType.GO_UP_FOLDER)) {
			result = LibraryCatalogStatus.DOWNLOADED;
		}
		else {
			// A sku switches to the purchase-aware statuses. In both branches, an active download
			// takes precedence over every other state.
			if (canBeBought()) {

				if (isDownloading()) {
					result = LibraryCatalogStatus.BOUGHT_AND_DOWNLOADING;
				}
				else {
					if (isBoughtNow()) {
						if (isDownloadedOrIsUrl()) {
							// Sku set, not downloading, purchase stored, downloaded, current
							// version "3" against recorded "2" gives
							// BOUGHT_AND_DOWNLOAD_PENDING_UPDATE.
							result = isUpToDate() ? LibraryCatalogStatus.BOUGHT_AND_DOWNLOADED : LibraryCatalogStatus.BOUGHT_AND_DOWNLOAD_PENDING_UPDATE;
						}
						else {
							result = LibraryCatalogStatus.BOUGHT_AND_NOT_DOWNLOADED;
						}
					}
					else {
						result = LibraryCatalogStatus.NOT_BOUGHT;
					}
				}
			}
			else {

				if (isDownloading()) {
					result = LibraryCatalogStatus.DOWNLOADING;
				}
				else {
					if (isDownloadedOrIsUrl()) {
						result = isUpToDate() ? LibraryCatalogStatus.DOWNLOADED : LibraryCatalogStatus.DOWNLOADED_PENDING_UPDATE;
					}
					else {
						result = LibraryCatalogStatus.NOT_DOWNLOADED;
					}
				}
			}
		}

		return result;
	}

	public boolean hasSkuDetails() {
		return getSkuDetails() != null;
	}

	public boolean isShowIndexButton() {
		// A null override falls back to the library's setting; the same pattern repeats in the
		// following is... getters.
		return showIndexButton != null ? showIndexButton.booleanValue() : library.isShowIndexButton();
	}

	public void setShowIndexButton(Boolean showIndexButton) {
		this.showIndexButton = showIndexButton;
	}

	public boolean isShowPageSlider() {
		return showPageSlider != null ? showPageSlider.booleanValue() : library.isShowPageSlider();
	}

	public void setShowPageSlider(Boolean showPageSlider) {
		this.showPageSlider = showPageSlider;
	}

	public boolean isEnableRemoteControl() {
		return enableRemoteControl != null ? enableRemoteControl.booleanValue() : library.isEnableRemoteControl();
	}

	public void setEnableRemoteControl(Boolean enableRemoteControl) {
		this.enableRemoteControl = enableRemoteControl;
	}

	public Boolean getEnableVoiceChangePage() {
		return enableVoiceChangePage;
	}

	public void setEnableVoiceChangePage(Boolean enableVoiceChangePage) {
		this.enableVoiceChangePage = enableVoiceChangePage;
	}

	public Boolean getEnableVoiceRecognition() {
		return enableVoiceRecognition;
	}

	public void setEnableVoiceRecognition(Boolean enableVoiceRecognition) {
		this.enableVoiceRecognition = enableVoiceRecognition;
	}

	public boolean isShowExitButton() {
		return showExitButton != null ? showExitButton.booleanValue() : library.isShowExitButton();
	}

	public void setShowExitButton(Boolean showExitButton) {
		this.showExitButton = showExitButton;
	}

	public boolean isShowBookmarksButton() {
		return showBookmarksButton != null ? showBookmarksButton.booleanValue() : library.isShowBookmarksButton();
	}

	public void setShowBookmarksButton(Boolean showBookmarksButton) {
		this.showBookmarksButton = showBookmarksButton;
	}

	public boolean isShowCatalogMenu() {
		return showCatalogMenu != null ? showCatalogMenu.booleanValue() : library.isShowCatalogMenu();
	}

	public void setShowCatalogMenu(Boolean showCatalogMenu) {
		this.showCatalogMenu = showCatalogMenu;
	}

	public boolean isEnableTapNavigation() {
		return enableTapNavigation;
	}

	/**
	 * The argument must be non-null, because it is unboxed into the primitive field.
	 */
	public void setEnableTapNavigation(Boolean enableTapNavigation) {
		this.enableTapNavigation = enableTapNavigation;
	}

	public boolean isShowShareButton() {
		return showShareButton != null ? showShareButton.booleanValue() : library.isShowShareButton();
	}

	public void setShowShareButton(Boolean showShareButton) {
		this.showShareButton = showShareButton;
	}

	public ChangePageMode getChangePageMode() {
		return changePageMode;
	}

	public void setChangePageMode(ChangePageMode changePageMode) {
		this.changePageMode = changePageMode;
	}

	public AndroidBackButtonMode getAndroidBackButtonMode() {
		// A per-catalog mode overrides the library's mode.
		return androidBackButtonMode == null ? library.getAndroidBackButtonMode() : androidBackButtonMode;
	}

	public void setAndroidBackButtonMode(AndroidBackButtonMode androidBackButtonMode) {
		this.androidBackButtonMode = androidBackButtonMode;
	}

	public Integer getNumPages() {
		return numPages;
	}

	public void setNumPages(Integer numPages) {
		this.numPages = numPages;
	}

	public String getDownloadableResourcesChecksum() {
		return downloadableResourcesChecksum;
	}

	public void setDownloadableResourcesChecksum(String downloadableResourcesChecksum) {
		this.downloadableResourcesChecksum = downloadableResourcesChecksum;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean isEnableTextSearch() {
		return enableTextSearch;
	}

	public void setEnableTextSearch(boolean enableTextSearch) {
		this.enableTextSearch = enableTextSearch;
	}

	public ArrayList<String> getDeviceTypes() {
		return deviceTypes;
	}

	public void setDeviceTypes(ArrayList<String> deviceTypes) {
		this.deviceTypes = deviceTypes;
	}

	public ArrayList<String> getLanguages() {
		return languages;
	}

	public void setLanguages(ArrayList<String> languages) {
		this.languages = languages;
	}

	public String getMinimumAppVersion() {
		return minimumAppVersion;
	}

	public void setMinimumAppVersion(String minimumAppVersion) {
		this.minimumAppVersion = minimumAppVersion;
	}

	public boolean updateAppNeeded() {
		// A null minimum never requires an update. Otherwise an update is needed when
		// StringUtils.versionCompare ranks the running app version below the minimum.
		return minimumAppVersion != null && StringUtils.versionCompare(ZenvaZoViewerApplication.getInstance().getApplicationVersion(), minimumAppVersion) < 0;
	}

	@Override
	public int hashCode() {
		// Combines the two fields that equals compares with the usual 31-based scheme, so equal
		// catalogs hash alike in collections.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((catalogId == null) ? 0 : catalogId.hashCode());
		result = prime * result + ((library == null) ? 0 : library.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LibraryCatalog other = (LibraryCatalog) obj;

		// Two catalogs with null ids match only when both are null, and the same rule applies to
		// library below.
		if (catalogId == null) {
			if (other.catalogId != null)
				return false;
		}
		else if (!catalogId.equals(other.catalogId))
			return false;
		if (library == null) {
			if (other.library != null)
				return false;
		}
		else if (!library.equals(other.library))
			return false;

		return true;
	}

	public String getPriceString() {
		// Null until store details have been set through setSkuDetails.
		return hasSkuDetails() ? getSkuDetails().getPrice() : null;
	}

	public boolean isPathLocal() {
		return !path.startsWith("http") && !path.startsWith("www");
	}

	/**
	 * Replaces each placeholder token in the intelligent-folder URL, which must be non-null.
	 * Missing credentials become empty strings, so "q?u=#USER#&l=#LANGUAGE#" with no stored user
	 * and language "es" gives "q?u=&l=es".
	 */
	public String getIntelligentFolderUrlForCurrentUser() {
		String url = getIntelligentFolderUrl();

		String username = ZenvaZoViewerApplicationCache.getInstance().getCurrentUsernameForLibraryId(library.getLibraryId());
		String password = ZenvaZoViewerApplicationCache.getInstance().getCurrentPasswordForLibraryId(library.getLibraryId());

		if (username == null) {
			username = "";
		}
		url = url.replace("#USER#", username);

		if (password == null) {
			password = "";
		}
		url = url.replace("#PASSWORD#", password);
		url = url.replace("#LANGUAGE#", getLibrary().getCurrentLanguage());
		url = url.replace("#APPID#", getLibrary().getLibraryId());

		return url;
	}

	public boolean isUseAsRoot() {
		return useAsRoot;
	}

	public void setUseAsRoot(boolean useAsRoot) {
		this.useAsRoot = useAsRoot;
	}

	public void resetIndexCatalog() {
		indexCatalogs = null;
	}

	public ArrayList<LibraryBanner> getHorizontalBanners() {
		return horizontalBanners;
	}

	public void setHorizontalBanners(ArrayList<LibraryBanner> horizontalBanners) {
		this.horizontalBanners = horizontalBanners;
	}

	public ArrayList<LibraryBanner> getVerticalBanners() {
		return verticalBanners;
	}

	public void setVerticalBanners(ArrayList<LibraryBanner> verticalBanners) {
		this.verticalBanners = verticalBanners;
	}

	public boolean isRequireLogin() {
		return requireLogin;
	}

	public void setRequireLogin(boolean requireLogin) {
		this.requireLogin = requireLogin;
	}

	public boolean isDownloadCatalogResourcesOnDemand() {
		return downloadCatalogResourcesOnDemand;
	}

	public void setDownloadCatalogResourcesOnDemand(boolean downloadCatalogResourcesOnDemand) {
		this.downloadCatalogResourcesOnDemand = downloadCatalogResourcesOnDemand;
	}

	public void setStoreProduct(BaseStoreProduct product) {
		this.storeProduct = product;
	}

	public BaseStoreProduct getStoreProduct() {
		return storeProduct;
	}

	public ArrayList<LibraryCatalog> getCatalogStack() {
		// Ancestors are listed root first and this catalog is excluded. For root R, folder F and
		// this catalog, the result is [R, F].
		ArrayList<LibraryCatalog> array = new ArrayList<LibraryCatalog>();
		LibraryCatalog parentCatalog = getParentCatalog();
		while (parentCatalog != null) {
			array.add(0, parentCatalog);
			parentCatalog = parentCatalog.getParentCatalog();
		}
		return array;
	}

	public void removeCatalog(LibraryCatalog catalogToDelete) {
		// Removes the first child equal by catalogId and library. The removed child's parent link
		// and the cached index and valid lists are left as they are.
		allChildrenCatalogs.remove(catalogToDelete);
	}

	public CatalogVideoType getCatalogVideoType() {
		return catalogVideoType;
	}

	public void setCatalogVideoType(CatalogVideoType catalogVideoType) {
		this.catalogVideoType = catalogVideoType;
	}

	public CatalogWebType getCatalogWebType() {
		return catalogWebType;
	}

	public void setCatalogWebType(CatalogWebType catalogWebType) {
		this.catalogWebType = catalogWebType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isUrlMode() {
		return isCatalogUrlMode(this);
	}

	public static boolean isCatalogUrlMode(LibraryCatalog catalog) {
		// URL mode depends only on url being non-null, whatever the catalog type.
		return catalog.getUrl() != null;
	}

	public boolean isEnableShare() {
		return enableShare;
	}

	public void setEnableShare(boolean enableShare) {
		this.enableShare = enableShare;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public boolean isShowNavigationBar() {
		return showNavigationBar;
	}

	public void setShowNavigationBar(boolean showNavigationBar) {
		this.showNavigationBar = showNavigationBar;
	}

	public boolean isShowAndroidZoomControls() {
		return showAndroidZoomControls;
	}

	public void setShowAndroidZoomControls(boolean showAndroidZoomControls) {
		this.showAndroidZoomControls = showAndroidZoomControls;
	}

	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public boolean isCatalogAutodownloadable() {
		// Only WEB catalogs of the Google Maps, Twitter or Facebook web types qualify.
		// catalogWebType must be set for any WEB catalog, or this check fails.
		return getCatalogType().equals(CatalogType.WEB) && (getCatalogWebType().equals(CatalogWebType.GOOGLE_MAPS) || getCatalogWebType().equals(CatalogWebType.TWITTER) || getCatalogWebType().equals(CatalogWebType.FACEBOOK));
	}
	
	public String getOriginalPath() {
		return originalPath;
	}

	public void setOriginalPath(String originalPath) {
		this.originalPath = originalPath;
	}

	public boolean isShowBackButton() {
		return showBackButton;
	}

	public void setShowBackButton(boolean showBackButton) {
		this.showBackButton = showBackButton;
	}

	public boolean isShowReloadButton() {
		return showReloadButton;
	}

	public void setShowReloadButton(boolean showReloadButton) {
		this.showReloadButton = showReloadButton;
	}

	public boolean isShowBackButtonParsed() {
		return showBackButtonParsed;
	}

	public void setShowBackButtonParsed(boolean showBackButtonParsed) {
		this.showBackButtonParsed = showBackButtonParsed;
	}

	public boolean isAskedToDownload() {
		return askedToDownload;
	}

	public void setAskedToDownload(boolean askedToDownload) {
		this.askedToDownload = askedToDownload;
	}

	public boolean isOpenOutside() {
		return openOutside;
	}

	public void setOpenOutside(boolean openOutside) {
		this.openOutside = openOutside;
	}
}
