/*
 * Shows a library's catalogs in a grid with a rotating banner header and an optional AdMob banner,
 * and routes every catalog action (open, download, buy, archive, update, cancel) from the grid,
 * banners, menus, links and device commands. The library comes from a LibraryLoadInfo, taken from
 * the intent or built from application extras. It flows through setCurrentLibraryAndManageCDS,
 * which may filter it by CDS publication ids, then doSetCurrentLibrary, refreshLibraryUI and
 * refreshData. Background work (library downloader, catalog downloader service, payment manager,
 * CDS and intelligent folder managers) reports through listeners that post UI work to the shared
 * handler. Actions on login-only catalogs park the catalog in the after-login fields and resume
 * once CDS retrieval succeeds. Receivers registered in onResume are unregistered in onPause, and
 * service bindings are released in onStop.
 */
package com.zenmeren.cointeractiveviewer.activities.library;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.zenmeren.codroidbilling.util.IabHelper;
import com.zenmeren.codroidbilling.util.IabResult;
import com.zenmeren.codroidbilling.util.Purchase;
import com.zenmeren.cointeractiveviewer.ZenvaZoConstants;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.DefaultDeviceCommandActivityBroadcastReceiverListener;
import com.zenmeren.cointeractiveviewer.activities.DeviceCommandActivityBroadcastReceiverHelper;
import com.zenmeren.cointeractiveviewer.activities.ISearchListener;
import com.zenmeren.cointeractiveviewer.activities.downloads.DownloadsListActivity;
import com.zenmeren.cointeractiveviewer.activities.help.HelpActivity;
import com.zenmeren.cointeractiveviewer.activities.library.adapter.CategoryListAdapter;
import com.zenmeren.cointeractiveviewer.activities.library.adapter.LibraryBannersAdapter;
import com.zenmeren.cointeractiveviewer.activities.subscriptions.SubscriptionsListActivity;
import com.zenmeren.cointeractiveviewer.cds.CDSManager;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.CDSValidApplicationPublicationInfo;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.ICDSValidApplicationPublicationsListener;
import com.zenmeren.cointeractiveviewer.customviews.HeaderGridView2;
import com.zenmeren.cointeractiveviewer.downloader.DownloadCatalogStatusManager;
import com.zenmeren.cointeractiveviewer.downloader.catalog.LibraryCatalogDownloaderService;
import com.zenmeren.cointeractiveviewer.downloader.folder.IIntelligentFolderManagerListener;
import com.zenmeren.cointeractiveviewer.downloader.folder.IntelligentFolderManager;
import com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader;
import com.zenmeren.cointeractiveviewer.downloader.library.ILibraryDownloaderListener;
import com.zenmeren.cointeractiveviewer.menu.MenuManagerFragment;
import com.zenmeren.cointeractiveviewer.menu.adapters.MenuTextManagerAdapter;
import com.zenmeren.cointeractiveviewer.menu.listeners.IOnListItemSelected;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryBanner;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalogStatus;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.cointeractiveviewer.notifications.ActivitiyNotificationBroadcastMessageReceiver;
import com.zenmeren.cointeractiveviewer.payment.COIPaymentManager;
import com.zenmeren.cointeractiveviewer.payment.ILibraryCatalogPurchaseListener;
import com.zenmeren.cointeractiveviewer.payment.ILibrarySubscriptionPurchaseListener;
import com.zenmeren.cointeractiveviewer.payment.IUpdateLibraryProductPaymentListener;
import com.zenmeren.cointeractiveviewer.payment.NonConsumableProduct;
import com.zenmeren.cointeractiveviewer.payment.SubscriptionProduct;
import com.zenmeren.cointeractiveviewer.utils.COAppI18n;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.cointeractiveviewer.utils.ZenvaZoSizeUtils;
import com.zenmeren.cointeractiveviewer.utils.GenericUtils;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.cointeractiveviewer.utils.NetworkUtils;
import com.zenmeren.cointeractiveviewer.webservice.checkavailability.ICOICheckAvailabilityListener;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.DimensionUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.MD5Utils;
import com.zenmeren.commons.utils.SizeUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.genericviewflow.CircleFlowIndicator;
import com.zenmeren.genericviewflow.ViewFlow;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements IOnListItemSelected so the MenuManagerFragment dialogs it shows (kiosk menu and
 * language menu) report the chosen entry back through onListItemSelected.
 */
public class LibraryMenuActivity
        extends ActionBarBaseActivity
        implements IOnListItemSelected {
    /**
     * Key of the parcelable LibraryLoadInfo read in onCreate; the same key forwards the load info
     * to the subscriptions, downloads and help activities and to the catalog downloader service.
     */
    public static final String EXTRA_LIBRARY_LOAD_INFO =
            "EXTRA_LIBRARY_LOAD_INFO";
    /**
     * These boolean extras default to false when absent; onCreate copies them into fields that
     * configure both the MenuTextManagerAdapter (to decide if the menu item shows) and the
     * MenuManagerFragment, so both see the same options.
     */
    public static final String EXTRA_DISABLE_LOGIN = "EXTRA_DISABLE_LOGIN";
    public static final String EXTRA_DISABLE_LOGOUT = "EXTRA_DISABLE_LOGOUT";
    public static final String EXTRA_DISMISS_AFTER_LOGOUT = "EXTRA_DISMISS_AFTER_LOGOUT";
    public static final String EXTRA_DISABLE_CHANGE_LANGUAGE = "EXTRA_DISABLE_CHANGE_LANGUAGE";
    public static final String EXTRA_ENABLE_QR_IN_MENU = "EXTRA_ENABLE_QR_IN_MENU";
    /**
     * Request code for the camera permission asked by scanQR; onRequestPermissionsResult handles
     * every request code other than the storage one as this camera request.
     */
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    /**
     * Request code for the storage permission asked by isStoragePermissionGranted; a grant reloads
     * the library through loadLibraryFromLibraryLoadInfo, a denial or empty result finishes the
     * activity.
     */
    public static final int REQUEST_CODE_REQUEST_STORAGE_PERMISSION = 2345;
    /**
     * Created with the activity, so posts run on the thread that built it; every background
     * listener posts its UI work here, and the banner rotation runnable is scheduled on it too.
     */
    private Handler handler = new Handler();
    private Library library;
    private LibraryLoadInfo libraryLoadInfo;
    private BaseLibraryDownloader libraryDownloader;
    /**
     * One service connection per catalog id, added when a catalog download starts and removed in
     * removeCatalogFromCurrentDownloads; starting a catalog again replaces the earlier entry for
     * that id, and onStop unbinds the connections without removing them.
     */
    private HashMap<String, CatalogDownloadServiceConnection> catalogDownloaderServices =
            new HashMap<>();
    /**
     * Catalogs with a running download; the adapter reads this same list through
     * getCatalogsDownloading, and removal uses the list's equality-based remove.
     */
    private ArrayList<LibraryCatalog> catalogsDownloading = new ArrayList<>();
    private LibraryDetailActivityLibraryDownloaderListener libraryDetailActivityLibraryDownloaderListener;
    private LibraryCatalogListListener libraryCatalogListListener;
    private HeaderGridView2 gridView;
    /**
     * Pending action saved while a login is asked: the download target and its auto-open flag, or
     * the open target and whether it came from the user; the CDS callbacks replay and then clear
     * them.
     */
    private boolean libraryCatalogAutoOpenWhenDownloadedAfterLogin;
    private LibraryCatalog libraryCatalogToDownloadAfterLogin;
    private boolean libraryCatalogToOpenAfterLoginIsUserAction;
    private LibraryCatalog libraryCatalogToOpenAfterLogin;
    private BroadcastReceiver libraryCatalogDownloaderServiceBroadcastReceiver;
    private DeviceCommandActivityBroadcastReceiverHelper deviceCommandActivityBroadcastReceiverHelper;
    private IntelligentFolderManager intelligentFolderManager;
    private COIPaymentManager paymentManager;
    private ActivitiyNotificationBroadcastMessageReceiver notificationMessageReceiver;
    private String searchFilter;
    /**
     * True while a CDS publication-id request is in flight; onResume skips updateLibrary meanwhile
     * because the CDS success and error paths call updateLibrary themselves.
     */
    private boolean retrievingCDSInfo;
    /**
     * Records whether the last updateLibrary call was forced, so libraryDownloadStarted shows the
     * updating dialog only for a forced update on non file-sharing, non local-CDS libraries.
     */
    private boolean isForcedLibraryUpdate;
    private BroadcastReceiver syncManagerBroadcastReceiver;
    /**
     * Stays false until a CDS retrieval succeeds; while false the CDS call shows a progress dialog
     * and a cancelled login finishes the activity. doLogout resets it so the next retrieval
     * behaves like the first.
     */
    private boolean validPublicationApplicationIdsRetrieved = false;
    /**
     * Set before the product-loading thread starts and cleared by its callbacks or its exception
     * handler; while set, loadStoreProducts does not start another load.
     */
    private boolean loadingStoreProducts = false;
    private MenuItem settingsMenuItem;
    private ViewFlow bannerViewFlow;
    private CircleFlowIndicator bannerViewFlowIndicator;
    private View bannerViewFlowContainer;
    private LibraryBannersAdapter libraryBannersAdapter;
    private ArrayList<LibraryBanner> currentBanners;
    /**
     * One-shot scroll target consumed by refreshData after the adapter is repopulated;
     * openParentCatalogOfCatalogAndScrollToCatalog stores the child index plus one here.
     */
    private Integer scrollToPositionNextUpdate = null;
    /**
     * Single slot for the catalog to open when its download finishes; catalogFinishedDownload
     * compares by reference, and each new doDownloadCatalog call overwrites or clears it.
     */
    private LibraryCatalog catalogToAutoOpen;
    private boolean disableLogin = false;
    private boolean disableLogout = false;
    private boolean dismissAfterLogout = false;
    private boolean disableChangeLanguage = false;
    private boolean enableQRInMenu = false;
    private LinearLayout adMobAdContainerView;
    private AdView adMobView;
    /**
     * The ad size uses to configure the AdMob Banner
     */
    private AdSize adMobAdSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and keep-screen-on flag are set before super.onCreate and
        // setContentView, since Android rejects requestWindowFeature once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category_list);

        // Missing when launched straight as the application entry; the load info is then built
        // from the application's own extras.
        libraryLoadInfo = getIntent().getParcelableExtra(EXTRA_LIBRARY_LOAD_INFO);

        if (libraryLoadInfo == null) {
            cofigureStartFromApplication();
        }

        disableLogin = getIntent().getBooleanExtra(EXTRA_DISABLE_LOGIN, false);
        disableLogout = getIntent().getBooleanExtra(EXTRA_DISABLE_LOGOUT, false);
        dismissAfterLogout = getIntent().getBooleanExtra(EXTRA_DISMISS_AFTER_LOGOUT, false);
        disableChangeLanguage = getIntent().getBooleanExtra(EXTRA_DISABLE_CHANGE_LANGUAGE, false);
        enableQRInMenu = getIntent().getBooleanExtra(EXTRA_ENABLE_QR_IN_MENU, false);

        libraryDetailActivityLibraryDownloaderListener =
                new LibraryDetailActivityLibraryDownloaderListener();

        // The listener is attached here, before onResume can call updateLibrary and start the
        // download, so every downloader event reaches this activity.
        libraryDownloader = libraryLoadInfo.getLibraryDownloader();
        libraryDownloader.setDownloaderListener(libraryDetailActivityLibraryDownloaderListener);

        // Lets the application process any notification carried by the launch intent; the receiver
        // created next handles notifications that arrive while the activity is in front.
        ZenvaZoViewerApplication.getInstance()
                .manageNotificationInOnCreate(this, getIntent());

        notificationMessageReceiver =
                new ActivitiyNotificationBroadcastMessageReceiver(this, new Handler());

        deviceCommandActivityBroadcastReceiverHelper = new DeviceCommandActivityBroadcastReceiverHelper(this,
                new DeviceCommandActivityBroadcastReceiverHelperListener(this));


        gridView = (HeaderGridView2) findViewById(R.id.category_list_gridview);

        // Grid clicks read the item at the clicked position from the adapter returned by
        // getOriginalAdapter and open it as a user action; a missing adapter or null item does
        // nothing.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                
                ListAdapter adapter = gridView.getOriginalAdapter();
                if (adapter != null) {
                    LibraryCatalog item = (LibraryCatalog) adapter.getItem(position);
                    if (item != null) {
                        openLibraryCatalog(item, true);
                    }
                }
            }
        });
        
        // AdMob view
        adMobAdContainerView =
                (LinearLayout)findViewById(R.id.category_list_ad_container_view);
        // At this point the views have not been measured, so the size computed here may be zero
        // and leave adMobAdSize unset; onResume and configureAdMobBanner compute it again.
        refreshAdMobSize();

        // Hide until a valid AdUnitID is found
        adMobAdContainerView.setVisibility(View.GONE);

        // Each text change and each submit filter the catalogs, so the grid follows typing;
        // closing the search view clears the filter and restores the full index.
        configureSearchView(new ISearchListener() {
            @Override
            public void onSearchViewClosed() {
                cancelSearch();
            }

            @Override
            public void onSearchViewSubmit(String text) {
                performSearch(text);
            }

            @Override
            public void onSearchViewTextChanged(String text) {
                performSearch(text);
            }
        });

        // Runs before the library load because the load path reaches refreshLibraryHeader, which
        // writes to the banner views looked up here.
        configureBannerView();

        loadLibraryFromLibraryLoadInfo();
    }

    /**
     * Builds the load info from application package extras and, when nothing is cached but a
     * bundled initial library exists, processes that package right away; a NameNotFoundException
     * is only printed.
     */
    private void cofigureStartFromApplication() {
        try {
            libraryLoadInfo = LibraryLoadInfo.createFromApplicationExtras(this);
            if (!libraryLoadInfo.hasCachedLibrary() &&
                    libraryLoadInfo.getInitialLibraryXML() != null) {
                libraryLoadInfo.processInitialLibraryPackage(this);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void configureActionBarAppearance() {
        // The Up button is managed only in library launch mode, and shows only once a library is
        // set with at least one catalog on its stack, that is, inside a folder.
        super.configureActionBarAppearance();
        String launchMode = ZenvaZoViewerApplication.getInstance()
                .getLaunchMode();
        if (ZenvaZoConstants.LAUNCH_MODE_LIBRARY.equals(launchMode)) {
            setUpButton(library != null && library.getCatalogStackSize() > 0);
        }
    }

    /**
     * The header is inflated with the root view only for layout parameters and not attached to it,
     * then added to the grid as a header; the dot indicator starts hidden until
     * refreshLibraryHeader finds more than one banner.
     */
    private void configureBannerView() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        ViewGroup rootView = (ViewGroup) findViewById(R.id.category_list_root);

        View headerView = layoutInflater.inflate(
                R.layout.fragment_list_catalogs_library_grid_header,
                rootView,
                false);
        gridView.addHeaderView(headerView);

        bannerViewFlowContainer = headerView.findViewById(R.id.fragment_list_catalogs_library_menu_banner_viewflow);
        bannerViewFlow = (ViewFlow) headerView.findViewById(R.id.coi_common_viewflow);
        bannerViewFlowIndicator =
                (CircleFlowIndicator) headerView.findViewById(R.id.coi_common_viewflow_indicator);
        bannerViewFlowIndicator.setVisibility(View.GONE);
    }

    /**
     * Loads only when the library needs no download folder or storage is granted; if the
     * permission has to be asked, nothing loads now and onRequestPermissionsResult calls this
     * again on grant. A cached library is preferred, else the bundled initial XML is processed and
     * the cache read again; both paths pass useDefaultUser and forceUpdate as true.
     */
    private void loadLibraryFromLibraryLoadInfo() {
        //Check storage permission
        if(!libraryLoadInfo.isUsesDownloadFolder() || isStoragePermissionGranted()){
            Library aLibrary = libraryLoadInfo.getCachedLibrary();
            if (aLibrary != null) {
                setCurrentLibraryAndManageCDS(aLibrary, true, true);
            } else {
                if (libraryLoadInfo.getInitialLibraryXML() != null) {
                    if (libraryLoadInfo.processInitialLibraryPackage(this)) {
                        aLibrary = libraryLoadInfo.getCachedLibrary();
                        if (aLibrary != null) {
                            setCurrentLibraryAndManageCDS(aLibrary, true, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Not a pure check: below API 23 it returns true, and on API 23+ with the permission missing
     * it starts the permission request and returns false, with the answer arriving later in
     * onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_REQUEST_STORAGE_PERMISSION);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only unbinds; entries stay in the map, and unBind checks its bound flag, so a connection
        // already unbound elsewhere is not unbound twice.
        for (CatalogDownloadServiceConnection serviceConnection : catalogDownloaderServices.values()) {
            serviceConnection.unBind();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The banner rotation re-posts itself, so it is removed with the kiosk.
        handler.removeCallbacks(updateBanner);
    }

    /**
     * Listens for the sync server's updated-library broadcast and reacts only when its LIBRARY_ID
     * equals the current library's id, posting an info message and a non-forced update. onResume
     * registers it only while the sync server is alive; onPause unregisters it when the field is
     * set.
     */
    private void configureSyncManagerListener() {
        syncManagerBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String libraryId = intent.getStringExtra("LIBRARY_ID");
                if (libraryId != null && libraryId.equals(library.getLibraryId())) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showInfoMessage(I18nUtils.getTranslatedResource(R.string.TR_CURRENT_LIBRARY_UPDATED));
                            updateLibrary(false);
                        }
                    });
                }
            }
        };
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(syncManagerBroadcastReceiver,
                        new IntentFilter("NOTIFICATION_SYNC_SERVER_LIBRARY_UPDATED_LIBRARY_ID"));
    }

    private void unconfigureSyncManagerListener() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(syncManagerBroadcastReceiver);
    }

    protected void doLogin() {
        // Reruns the CDS path on the current library with useDefaultUser false and forceUpdate
        // false; callers that need a catalog afterwards set the after-login fields first, and the
        // CDS success callback replays them.
        setCurrentLibraryAndManageCDS(library, false, false);
    }

    /**
     * Clears the cached username and password for this library id. Unless the intent asked to
     * finish after logout, the library's valid publication infos and the retrieved flag are reset
     * so the next CDS call shows its dialog and filters again with the default user.
     */
    protected void doLogout() {
        ZenvaZoViewerApplicationCache.getInstance()
                .setCurrentUsernameForLibraryId(null, libraryLoadInfo.getLibraryId());
        ZenvaZoViewerApplicationCache.getInstance()
                .setCurrentPasswordForLibraryId(null, libraryLoadInfo.getLibraryId());

        if (dismissAfterLogout) {
            finish();
        } else {
            // Reset all valid application publication infos
            library.setValidApplicationPublicationInfos(null);
            validPublicationApplicationIdsRetrieved = false;
            // Force current library reload
            setCurrentLibraryAndManageCDS(library, true, false);
        }
    }

    /**
     * From API 23 the camera permission is asked when missing and scanning continues in
     * onRequestPermissionsResult; otherwise scanning starts at once.
     */
    @SuppressLint("NewApi")
    private void scanQR() {
        // Check camera permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
            } else {
                //permission is already granted.
                doScanQR();
            }
        } else {
            //below api 23 permission automatically granted.
            doScanQR();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage result: a grant retries the library load, a denial or an empty result array (an
        // interrupted request) finishes the activity, since the library cannot be read without the
        // folder.
        if(requestCode == REQUEST_CODE_REQUEST_STORAGE_PERMISSION){
            if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadLibraryFromLibraryLoadInfo();
            } else {
                LogUtils.d("Permission Denied, You cannot use local drive .");
                finish();
            }
        }else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Camera permission granted
            doScanQR();
        }
    }

    private void doScanQR() {
        LibraryOpenUtils.doLaunchQRActivityWithPermissions(this);
    }

    /**
     * Registrations here are mirrored in onPause. When returning with a library already set, its
     * orientation, colors, ad and grid are reapplied and the viewer status updated before
     * availability and library updates run.
     */
    @Override
    public void onResume() {
        super.onResume();

        ZenvaZoViewerApplication.getInstance()
                .setCurrentActivity(this);

        // Refresh AdMob ad size
        // Since the onCreate method is executed before the layout is drawned,
        // the size needs to be calculated based in grid view width instead of ad container width
        refreshAdMobSize();

        ZenvaZoViewerApplication.getInstance()
                .getCoiTracker()
                .getTrackerManager()
                .trackScreen("PUBLICATION_INDEX");

        registerDownloadBroadcastReceiver();

        if (ZenvaZoViewerApplication.getInstance()
                .areEnabledNotifications()) {
            registerNotificationReceiver();
        }

        deviceCommandActivityBroadcastReceiverHelper.registerForDeviceCommands();

        if (ZenvaZoViewerApplication.getInstance()
                .getSyncServer()
                .isAlive()) {
            configureSyncManagerListener();
        }

        if (library != null) {
            customizeUIWithLibraryInfo();
            refreshLibraryUI(false);

            ZenvaZoViewerApplication.getInstance()
                    .getCurrentViewerStatus()
                    .setOnLibraryMenu(library);
        }

        checkAvailabilityIfNeeded();

        // Skipped while CDS info is being retrieved, because the CDS callbacks call updateLibrary
        // once they finish.
        if (!retrievingCDSInfo) {
            updateLibrary(false);
        }

        // Passes false so an existing adapter is reused and only refilled; with no library yet it
        // does nothing.
        refreshData(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_one_item, menu);

        // The menu may be created before or after the library is set, so refreshSettingsMenuItem
        // runs here and again on every refreshLibraryUI call.
        settingsMenuItem = menu.findItem(R.id.action_single);

        refreshSettingsMenuItem();

        return true;
    }

    /**
     * Hidden while there is no library. Otherwise the overflow icon is recolored with the theme's
     * secondary toolbar tint, and the item shows only when an adapter built with the same flags as
     * onOptionsItemSelected yields at least one kiosk menu entry, so a visible button never opens
     * an empty menu.
     */
    private void refreshSettingsMenuItem() {
        if (settingsMenuItem != null) {
            if (library == null) {
                settingsMenuItem.setVisible(false);
            } else {
                Bitmap icon =
                        GenericUtils.changeResourceColor(this,
                                R.drawable.ic_action_more,
                                getThemeToolbarTintSecondaryColor());

                settingsMenuItem.setIcon(new BitmapDrawable(getResources(), icon));

                MenuTextManagerAdapter menuTextManagerAdapter =
                        new MenuTextManagerAdapter(this, library);
                menuTextManagerAdapter.setDisableLogin(disableLogin);
                menuTextManagerAdapter.setDisableLogout(disableLogout);
                menuTextManagerAdapter.setDisableChangeLanguage(disableChangeLanguage);
                // The QR entry is enabled either by the launch extra or by the library's own
                // setting.
                menuTextManagerAdapter.setEnableQRInMenu(enableQRInMenu ||
                        library.isShowQRButton());
                settingsMenuItem.setVisible(menuTextManagerAdapter.getMenuItemsForMenuType(ZenvaZoConstants.MENU_TYPE_QUIOSCO)
                        .size() > 0);
            }
        }
    }

    /**
     * Hides the search view on rotation and rebuilds the banner header, since refreshLibraryHeader
     * picks horizontal or vertical banners and their size by current orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Hide search view when orientation changed
        if (isSearchViewShowed()) {
            hideSearchView();
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if ((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {
        }

        if (library != null) {
            refreshLibraryHeader();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;

        // The single action item opens the kiosk menu fragment with the same flags used to decide
        // its visibility; selections return through onListItemSelected.
        switch (item.getItemId()) {
            case R.id.action_single:

                MenuManagerFragment menuManagerFragment =
                        MenuManagerFragment.newInstance(ZenvaZoConstants.MENU_TYPE_QUIOSCO, library);
                menuManagerFragment.setDisableLogin(disableLogin);
                menuManagerFragment.setDisableLogout(disableLogout);
                menuManagerFragment.setDisableChangeLanguage(disableChangeLanguage);
                menuManagerFragment.setEnableQRInMenu(enableQRInMenu ||
                        library.isShowQRButton());
                menuManagerFragment.setListener(this);
                menuManagerFragment.show(getSupportFragmentManager(), "MENU_MANAGER");
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * With libraryUpdated true the header is rebuilt, the index catalogs reset and a new adapter
     * bound with the shared list listener; with false the current adapter is refilled with the
     * index catalogs. For example, a search calls this with false and keeps the adapter, while
     * goUpFolder passes true and gets a fresh one.
     */
    private void refreshData(boolean libraryUpdated) {
        if (library != null) {
            if (libraryUpdated) {
                refreshLibraryHeader();
            }

            // The index is also reset when it is null or empty, which covers the first display of
            // a library that has not built its index yet.
            if (libraryUpdated || library.getIndexCatalogs() == null ||
                    library.getIndexCatalogs()
                            .size() == 0) {
                library.resetIndexCatalog();
            }

            CategoryListAdapter libraryAdapter = (CategoryListAdapter) gridView.getOriginalAdapter();

            // A new adapter is also created when none exists, even if libraryUpdated is false.
            if (libraryAdapter != null && !libraryUpdated) {
                libraryAdapter.setCatalogs(library.getIndexCatalogs());
            } else {
                libraryAdapter = new CategoryListAdapter(this, library, library.getIndexCatalogs());
                gridView.setAdapter(libraryAdapter);
                libraryAdapter.setListener(getLibraryCatalogListListener());
            }

            libraryAdapter.populateAdapter();
            libraryAdapter.notifyDataSetChanged();

            // Runs after populate and notify so the target row exists in the refreshed adapter;
            // the field is cleared so the scroll happens once.
            if (scrollToPositionNextUpdate != null) {
                gridView.smoothScrollToPosition(scrollToPositionNextUpdate);
                scrollToPositionNextUpdate = null;
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // Back first tries to leave the current folder; only when manageBackAction does not
        // consume it does the default key handling run, which may close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            result = manageBackAction();
        }

        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    protected void handleBackButton() {
        // Same rule as the hardware back key for the toolbar back action.
        if (!manageBackAction()) {
            super.handleBackButton();
        }
    }

    /**
     * Pops the folder stack only when something is stacked and the library is not showing an
     * initial folder used as root, so back never leaves that root folder; returning false lets the
     * caller's default behavior run.
     */
    private boolean manageBackAction() {
        boolean result = false;

        if (library != null && !library.isStackVoid() && !library.isInUseAsRootCatalog()) {
            goUpFolder();
            result = true;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        ZenvaZoViewerApplication.getInstance()
                .setCurrentActivity(null);

        // Unregisters the same receiver instance that onResume registered, because the getter
        // creates it once and then returns the stored one.
        unregisterDownloadBroadcastReceiver();

        if (ZenvaZoViewerApplication.getInstance()
                .areEnabledNotifications()) {
            unregisterNotificationReceiver();
        }

        deviceCommandActivityBroadcastReceiverHelper.unregisterForDeviceCommands();

        if (syncManagerBroadcastReceiver != null) {
            unconfigureSyncManagerListener();
        }
    }

    private void registerDownloadBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(getLibraryCatalogDownloaderServiceBroadcastReceiver(),
                        new IntentFilter("LibraryCatalogDownloaderService"));
    }

    private void unregisterDownloadBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(getLibraryCatalogDownloaderServiceBroadcastReceiver());
    }

    private void registerNotificationReceiver() {
        LogUtils.d("registerNotificationReceiver");
        LogUtils.d("unregisterNotificationReceiver " +
                ZenvaZoViewerApplication.getInstance()
                        .getNewNotificationIntentName());
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(notificationMessageReceiver,
                        new IntentFilter(ZenvaZoViewerApplication.getInstance()
                                .getNewNotificationIntentName()));
    }

    private void unregisterNotificationReceiver() {
        LogUtils.d("unregisterNotificationReceiver");
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(notificationMessageReceiver);
    }

    /**
     * Updates when forced, when on Wi-Fi, or when neither the current library nor the cached
     * library is limited to Wi-Fi. Example: on mobile data with a Wi-Fi-only cached library, only
     * the Update Library menu entry, which passes force true, starts a download. A download
     * already running is not restarted, though the forced flag is still overwritten.
     */
    private void updateLibrary(boolean force) {
        if (force ||
                NetworkUtils.isConnectedViaWifi(this) ||
                ((library == null || !library.isUpdatingOnlyFromWifi()) &&
                        (libraryLoadInfo.getCachedLibrary() == null ||
                                !libraryLoadInfo.getCachedLibrary().isUpdatingOnlyFromWifi()))) {

            isForcedLibraryUpdate = force;
            if (!libraryDownloader.isDownloading()) {
                libraryDownloader.startDownload(handler);
            }
        }
    }

    /**
     * Vertical only gives portrait, horizontal only gives landscape, and both or neither let the
     * sensor decide; colors, action bar, ad banner and grid divider follow from the library's
     * theme.
     */
    private void customizeUIWithLibraryInfo() {
        // Configure orientation
        if (!library.isHorizontalIndex() && library.isVerticalIndex()) {
            // Vertical orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (library.isHorizontalIndex() && !library.isVerticalIndex()) {
            // Horizontal orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // All orientations
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Configure colors
        ViewGroup rootView = (ViewGroup) findViewById(R.id.category_list_root);
        rootView.setBackgroundColor(getThemeListCatalogsBackgroundColor());

        // Configure actionbar
        configureActionBarAppearance();

        // Load AdMob image
        configureAdMobBanner();

        // Configure grid separator
        gridView.setDividerColor(getThemeSeparatorLinerColor());
    }

    /**
     * The ad container shows only when the library has an ad unit id. The AdView is created once
     * per activity: later calls keep the first view and its unit id and request no new ad. Its
     * size falls back to SMART_BANNER when no measured size is known.
     */
    private void configureAdMobBanner() {
        if (library.getAdMobAdUnitId() != null) {
            adMobAdContainerView.setVisibility(View.VISIBLE);

            if (adMobView == null) {
                // Create a new AdView
                adMobView = new AdView(this);
                adMobView.setAdListener(new AdMobAdListener(this, library));
                adMobView.setAdUnitId(library.getAdMobAdUnitId());
                adMobView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                adMobAdContainerView.addView(adMobView);

                // Calculated the ad size
                refreshAdMobSize();

                // Set the AdView size
                if (adMobAdSize != null) {
                    adMobView.setAdSize(adMobAdSize);
                } else {
                    adMobView.setAdSize(AdSize.SMART_BANNER);
                }

                // Initiate ad request
                AdRequest.Builder builder = new AdRequest.Builder();

                // Set test devices
                if (!StringUtils.isEmpty(library.getAdMobTestDevices())) {
                    // The test device list is comma separated and each entry trimmed, so " a, b"
                    // registers "a" and "b".
                    String[] testDevices = library.getAdMobTestDevices()
                            .split(",");
                    for (String testDevice : testDevices) {
                        builder.addTestDevice(testDevice.trim());
                    }
                }

                if (ZenvaZoViewerApplication.getInstance()
                        .isDemoApplication()) {
                    // In the demo application the MD5 of the device's ANDROID_ID, upper-cased, is
                    // registered as a test device too.
                    String android_id =
                            Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    String deviceId = MD5Utils.calculateMD5(android_id)
                            .toUpperCase();
                    builder.addTestDevice(deviceId.trim());
                }

                AdRequest adRequest = builder.build();
                adMobView.loadAd(adRequest);
            }
        } else {
            adMobAdContainerView.setVisibility(View.GONE);
        }
    }

    /**
     * Calculate the AdMob BannerView size based in the AdMob container
     */
    private void refreshAdMobSize() {
        // Converts the container's measured pixel size to dp and floors it, so a width of 360.7 dp
        // gives 360. Before layout the container measures 0 and the fallback uses the grid width
        // and the admob_banner_height dimension; if that is also zero, adMobAdSize keeps its
        // earlier value, which may still be null.
        AdSize adSize = new AdSize(((int) Math.floor(DimensionUtils.getDPsFromPixels(this,
                adMobAdContainerView.getWidth()))),
                ((int) Math.floor(DimensionUtils.getDPsFromPixels(this,
                        adMobAdContainerView.getHeight()))));
        if (adSize.getWidth() > 0 && adSize.getHeight() > 0) {
            adMobAdSize = adSize;
        } else {
            adSize = new AdSize(((int) Math.floor(DimensionUtils.getDPsFromPixels(this,
                    gridView.getWidth()))),
                    ((int) Math.floor(DimensionUtils.getDPsFromPixels(this,
                            getResources().getDimension(R.dimen.admob_banner_height)))));
            if (adSize.getWidth() > 0 && adSize.getHeight() > 0) {
                adMobAdSize = adSize;
            }
        }
    }

    /**
     * Links with COI_PREFIX are internal commands: the rest is split on "/", the first part picks
     * the action and the second, when exactly two parts exist, is the catalog or subscription id.
     * For example, the prefix followed by BUY_CATALOG_ACTION and "/42" buys catalog 42 if the
     * library has it. Unknown actions, unknown ids and wrong part counts are ignored; other links
     * open in an external viewer.
     */
    private void doProcessLibraryOpenUrl(String urlString) {
        if (!StringUtils.isEmpty(urlString)) {
            if (urlString.startsWith(ZenvaZoConstants.COI_PREFIX)) {
                String[] components = urlString.substring(ZenvaZoConstants.COI_PREFIX.length())
                        .split("/");
                if (components.length > 0) {
                    String action = components[0];
                    if (action.equals(ZenvaZoConstants.BUY_CATALOG_ACTION)) {
                        if (components.length == 2) {
                            String catalogId = components[1];
                            LibraryCatalog libraryCatalog = library.getCatalogWithId(catalogId);
                            if (libraryCatalog != null) {
                                buyCatalog(libraryCatalog);
                            }
                        }
                    } else if (action.equals(ZenvaZoConstants.BUY_SUBSCRIPTION_ACTION)) {
                        if (components.length == 2) {
                            String subscriptionId = components[1];
                            LibrarySubscription librarySubscription =
                                    library.getAndroidSubscriptionWithId(subscriptionId);
                            if (librarySubscription != null) {
                                buySubscription(librarySubscription);
                            }
                        }
                    } else if (action.equals(ZenvaZoConstants.SHOW_SUBSCRIPTIONS_ACTION)) {
                        showSubscriptions();
                    } else if (action.equals(ZenvaZoConstants.OPEN_ISSUE_ACTION)) {
                        if (components.length == 2) {
                            String catalogId = components[1];
                            askUserToOpenCatalog(catalogId);
                        }
                    }
                }
            } else {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                this.startActivity(myIntent);
            }
        }
    }

    /**
     * Request code 3021 is answered in onActivityResult: a result of 3022 carries a subscription
     * id to buy.
     */
    private void showSubscriptions() {
        Intent intent = new Intent(this, SubscriptionsListActivity.class);
        intent.putExtra(EXTRA_LIBRARY_LOAD_INFO, libraryLoadInfo);
        startActivityForResult(intent, 3021);
    }

    /**
     * Request code 2020 is answered in onActivityResult: a result of 1028 carries a catalog id to
     * open.
     */
    private void showDownloads() {
        Intent intent = new Intent(this, DownloadsListActivity.class);
        intent.putExtra(EXTRA_LIBRARY_LOAD_INFO, libraryLoadInfo);
        startActivityForResult(intent, 2020);
    }

    /**
     * Launch the {@link HelpActivity} activity
     */
    protected void showHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra(EXTRA_LIBRARY_LOAD_INFO, libraryLoadInfo);
        startActivity(intent);
    }

    /**
     * The language fragment reports the chosen language's display name through onListItemSelected
     * under MENU_TYPE_IDIOMAS.
     */
    private void showChangeLanguageDialog() {
        MenuManagerFragment menuManagerFragment =
                MenuManagerFragment.newInstance(ZenvaZoConstants.MENU_TYPE_IDIOMAS, library);
        menuManagerFragment.setListener(this);
        menuManagerFragment.show(getSupportFragmentManager(), "MENU_MANAGER");
    }

    private void buyCatalog(final LibraryCatalog catalog) {
        // Login gate: a login-only catalog in a CDS library with no cached username is parked and
        // the purchase retried after login; otherwise it goes straight to doBuyCatalog.
        if (catalog.isRequireLogin() && catalog.getLibrary()
                .getLibraryLoadInfo()
                .useCDS()) {
            String username = ZenvaZoViewerApplicationCache.getInstance()
                    .getCurrentUsernameForLibraryId(library.getLibraryId());
            if (username == null) {
                libraryCatalogToOpenAfterLogin = catalog;
                libraryCatalogToOpenAfterLoginIsUserAction = true;
                doLogin();
            } else {
                doBuyCatalog(catalog);
            }
        } else {
            doBuyCatalog(catalog);
        }
    }

    /**
     * A catalog whose SKU matches an Android subscription is bought as that subscription.
     * Otherwise the purchase needs the payment manager, which loadStoreProducts assigns; while it
     * is null the call does nothing, and without store details the product is reported
     * unavailable.
     */
    private void doBuyCatalog(final LibraryCatalog catalog) {
        // Check if catalog is a subscription
        LibrarySubscription subscription = library.getAndroidSubscriptionWithSku(catalog.getSku());
        if (subscription != null) {
            buySubscription(subscription);
        } else {
            if (paymentManager != null) {
                if (paymentManager.canBuy() && catalog.hasSkuDetails()) {
                    // Track event
                    ZenvaZoViewerApplication.getInstance()
                            .getCoiTracker()
                            .getTrackerManager()
                            .trackEvent("PUBLICATION", "START_BUYING", catalog.getTitle());

                    // Any "%@" placeholder in the translated text is turned into "%s" before
                    // String.format, so the catalog title is inserted.
                    showProgressDialog(String.format(I18nUtils.getTranslatedResource(R.string.TR_INICIANDO_PAGO_DE)
                            .replace("%@", "%s"), catalog.getTitle()));

                    // Only the success callback posts to the handler; the error and cancel
                    // callbacks update the dialog and message from whatever thread the payment
                    // manager calls them on.
                    paymentManager.buyLibraryCatalog(this, catalog, new ILibraryCatalogPurchaseListener() {
                        @Override
                        public void successPurchase(final LibraryCatalog libraryCatalog) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Track event
                                    ZenvaZoViewerApplication.getInstance()
                                            .getCoiTracker()
                                            .getTrackerManager()
                                            .trackEvent("PUBLICATION", "BOUGHT", catalog.getTitle());

                                    hideProgressDialog();
                                    // After a purchase, a catalog still in a not-downloaded state
                                    // is downloaded without auto-open; any other status opens it
                                    // directly.
                                    if ((catalog
                                            .getStatus()
                                            .equals(LibraryCatalogStatus.BOUGHT_AND_NOT_DOWNLOADED)) ||
                                            (catalog
                                                    .getStatus()
                                                    .equals(LibraryCatalogStatus.NOT_DOWNLOADED))) {
                                        downloadCatalog(catalog, false);
                                    } else {
                                        openLibraryCatalog(catalog, true);
                                    }
                                }
                            });
                        }

                        @Override
                        public void errorPurchase(LibraryCatalog libraryCatalog, final String errorMessage) {
                            // Track event
                            ZenvaZoViewerApplication.getInstance()
                                    .getCoiTracker()
                                    .getTrackerManager()
                                    .trackEvent("PUBLICATION", "ERROR_BUYING", catalog.getTitle());

                            hideProgressDialog();
                            showErrorMessage(String.format(I18nUtils.getTranslatedResource(R.string.TR_NO_SE_PUDO_REALIZAR_EL_PAGO_DE)
                                    .replace("%@", "%s"), catalog.getTitle()));
                        }

                        @Override
                        public void canceledPurchase(LibraryCatalog libraryCatalog) {
                            hideProgressDialog();
                        }
                    });
                } else {
                    showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_PRODUCTO_NO_DISPONIBLE_EN_ESTOS_MOMENTOS));
                }
            }
        }
    }

    private void buySubscription(final LibrarySubscription subscription) {
        // Needs a payment manager that can buy and store details for the subscription SKU; on
        // success the grid is refreshed so catalogs unlocked by the subscription show their new
        // state.
        if (paymentManager != null && paymentManager.canBuy() && subscription.hasSkuDetails()) {
            // Track event
            ZenvaZoViewerApplication.getInstance()
                    .getCoiTracker()
                    .getTrackerManager()
                    .trackEvent("SUBSCRIPTION", "START_BUYING", subscription.getName());

            showProgressDialog(String.format(I18nUtils.getTranslatedResource(R.string.TR_INICIANDO_PAGO_DE)
                    .replace("%@", "%s"), subscription.getName()));
            paymentManager.buyLibrarySubscription(this,
                    subscription,
                    new ILibrarySubscriptionPurchaseListener() {
                        @Override
                        public void successPurchase(LibrarySubscription librarySubscription) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Track event
                                    ZenvaZoViewerApplication.getInstance()
                                            .getCoiTracker()
                                            .getTrackerManager()
                                            .trackEvent("SUBSCRIPTION", "BOUGHT", subscription.getName());

                                    hideProgressDialog();
                                    refreshLibraryUI(false);
                                }
                            });
                        }

                        @Override
                        public void errorPurchase(LibrarySubscription librarySubscription,
                                                  final String errorMessage) {
                            // Track event
                            ZenvaZoViewerApplication.getInstance()
                                    .getCoiTracker()
                                    .getTrackerManager()
                                    .trackEvent("SUBSCRIPTION", "ERROR_BUYING", subscription.getName());

                            hideProgressDialog();
                            showErrorMessage(String.format(I18nUtils.getTranslatedResource(R.string.TR_NO_SE_PUDO_REALIZAR_EL_PAGO_DE)
                                    .replace("%@", "%s"), subscription.getName()));
                        }

                        @Override
                        public void canceledPurchase(LibrarySubscription librarySubscription) {
                            hideProgressDialog();
                        }
                    });
        } else {
            showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_PRODUCTO_NO_DISPONIBLE_EN_ESTOS_MOMENTOS));
        }
    }

    /**
     * Makes aLibrary current. For CDS libraries not in strict mode it first fetches the valid
     * publication ids, filters the library, and then replays any catalog parked before login.
     * Otherwise the library is set on the handler only when forced, when none is shown, when its
     * version differs, or when the grid is empty.
     */
    private void setCurrentLibraryAndManageCDS(final Library aLibrary,
                                               final boolean useDefaultUser,
                                               final boolean forceUpdate) {

        // Configure app language based in library properties
        if (aLibrary != null) {
            // The language is configured before any CDS dialog so its text uses the library's
            // language.
            COAppI18n.configureLanguageForLibrary(aLibrary);
        }

        if (libraryLoadInfo.useCDS() && !libraryLoadInfo.isCdsStrict()) {
            if (!validPublicationApplicationIdsRetrieved) {
                // The blocking dialog appears only until the first successful retrieval; later
                // calls, such as a login, refresh silently.
                showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZANDO_INFORMACION));
            }
            retrievingCDSInfo = true;
            CDSManager cdsManager = new CDSManager(this);
            cdsManager.retrieveValidApplicationPublicationIds(libraryLoadInfo,
                    useDefaultUser,
                    new ICDSValidApplicationPublicationsListener() {
                        @Override
                        public void validApplicationPublicationsRetrievedWithFullAccess(final ArrayList<CDSValidApplicationPublicationInfo> validApplicationPublicationInfos,
                                                                                        final boolean fullAccess) {
                            // Cleared on the callback's thread before the post, so a resume in
                            // between can run updateLibrary again.
                            retrievingCDSInfo = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();

                                    validPublicationApplicationIdsRetrieved = true;
                                    // Without full access the library is cut down to the returned
                                    // publications and the infos kept for error fallbacks; with
                                    // full access the infos are cleared and nothing is filtered.
                                    if (!fullAccess) {
                                        aLibrary.setValidApplicationPublicationInfos(validApplicationPublicationInfos);
                                        aLibrary.keepPublicationsWithInfos(validApplicationPublicationInfos);
                                    } else {
                                        // Reset all valid application publication infos
                                        aLibrary.setValidApplicationPublicationInfos(null);
                                    }

                                    doSetCurrentLibrary(aLibrary);

                                    // Reload library to refresh other attributes
                                    updateLibrary(false);

                                    // Open catalog if needed
                                    if (libraryCatalogToOpenAfterLogin != null) {

                                        // The parked catalog is looked up by id in the filtered
                                        // library, because it may belong to an earlier library
                                        // object; a catalog missing after filtering gets the
                                        // forbidden message instead of opening.
                                        LibraryCatalog catalog =
                                                aLibrary.getCatalogWithId(libraryCatalogToOpenAfterLogin.getCatalogId());
                                        if (catalog != null) {
                                            doOpenLibraryCatalog(catalog,
                                                    libraryCatalogToOpenAfterLoginIsUserAction);
                                        } else {
                                            showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_COI_CATALOG_FORBIDDEN));
                                        }
                                    } else if (libraryCatalogToDownloadAfterLogin != null) {
                                        LibraryCatalog catalog =
                                                aLibrary.getCatalogWithId(libraryCatalogToDownloadAfterLogin.getCatalogId());

                                        if (catalog != null) {
                                            doDownloadCatalog(catalog,
                                                    libraryCatalogAutoOpenWhenDownloadedAfterLogin);
                                        } else {
                                            showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_COI_CATALOG_FORBIDDEN));
                                        }
                                    }

                                    // Pending targets are cleared only after doSetCurrentLibrary
                                    // and the replay, since doSetCurrentLibrary keeps the folder
                                    // stack while either is set.
                                    libraryCatalogToOpenAfterLogin = null;
                                    libraryCatalogToDownloadAfterLogin = null;
                                }
                            });
                        }

                        @Override
                        public void validApplicationPublicationsExceptionRetrieving(String errorMessage) {
                            doValidApplicationPublicationsErrorRetrieving(errorMessage, true);
                        }

                        @Override
                        public void validApplicationPublicationsErrorRetrieving(final String errorMessage) {
                            doValidApplicationPublicationsErrorRetrieving(errorMessage, false);
                        }

                        // Shared failure path; serverException tells the exception callback from
                        // the error callback. The pending targets are dropped at once, so a failed
                        // login never replays an action.
                        public void doValidApplicationPublicationsErrorRetrieving(final String errorMessage,
                                                                                  final boolean serverException) {
                            retrievingCDSInfo = false;
                            libraryCatalogToOpenAfterLogin = null;
                            libraryCatalogToDownloadAfterLogin = null;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    // When infos from an earlier retrieval exist, the library is
                                    // filtered with them: silently on a server exception with a
                                    // cached library, otherwise after the error dialog is
                                    // dismissed, or silently when there is no message.
                                    if (aLibrary.getValidApplicationPublicationInfos() != null) {
                                        // Set the current library finally
                                        if (libraryLoadInfo.getCachedLibrary() != null &&
                                                serverException) {
                                            aLibrary.keepPublicationsWithInfos(aLibrary.getValidApplicationPublicationInfos());

                                            // The version check avoids rebuilding the grid when
                                            // the shown library already has the same version.
                                            if (library == null ||
                                                    !library.getVersion()
                                                            .equals(aLibrary.getVersion())) {
                                                doSetCurrentLibrary(aLibrary);

                                                // Reload library to refresh other attributes
                                                updateLibrary(false);
                                            }
                                        } else {
                                            if (errorMessage != null) {
                                                showErrorMessage(errorMessage, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        aLibrary.keepPublicationsWithInfos(aLibrary.getValidApplicationPublicationInfos());

                                                        if (library == null ||
                                                                !library.getVersion()
                                                                        .equals(aLibrary.getVersion())) {
                                                            doSetCurrentLibrary(aLibrary);

                                                            // Reload library to refresh other attributes
                                                            updateLibrary(false);
                                                        }
                                                    }
                                                });
                                            } else {
                                                aLibrary.keepPublicationsWithInfos(aLibrary.getValidApplicationPublicationInfos());

                                                if (library == null ||
                                                        !library.getVersion()
                                                                .equals(aLibrary.getVersion())) {
                                                    doSetCurrentLibrary(aLibrary);

                                                    // Reload library to refresh other attributes
                                                    updateLibrary(false);
                                                }
                                            }
                                        }
                                    } else {

                                        // With no earlier infos, a fully downloaded cached library
                                        // is used only when there is no error message, filtered by
                                        // the infos stored on the cached copy. Any other case
                                        // shows the error and, on dismiss, finishes in custom-view
                                        // launch mode or retries the CDS call without the default
                                        // user.
                                        if (errorMessage == null &&
                                                libraryLoadInfo.getCachedLibrary() != null &&
                                                libraryLoadInfo.getCachedLibrary()
                                                        .isCompletelyDownloaded()) {
                                            Library cachedLibrary = libraryLoadInfo.getCachedLibrary();

                                            // Keep valid application publications to filter the cached library catalogs
                                            ArrayList<CDSValidApplicationPublicationInfo> validApplicationPublicationInfos = cachedLibrary.getValidApplicationPublicationInfos();
                                            if (validApplicationPublicationInfos != null) {
                                                cachedLibrary.keepPublicationsWithInfos(validApplicationPublicationInfos);
                                            }

                                            doSetCurrentLibrary(cachedLibrary);

                                            // Reload library to refresh other attributes
                                            updateLibrary(false);
                                        } else {
                                            showErrorMessage(errorMessage, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    if (ZenvaZoViewerApplication.getInstance()
                                                            .getLaunchMode()
                                                            .equals(ZenvaZoConstants.LAUNCH_MODE_CUSTOM_VIEW)) {
                                                        finish();
                                                    } else {
                                                        setCurrentLibraryAndManageCDS(aLibrary, false, false);

                                                        // Reload library to refresh other attributes
                                                        updateLibrary(false);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }

                        // A cancelled login drops the pending targets; if CDS never succeeded
                        // there is no library to show, so the activity finishes.
                        @Override
                        public void validApplicationPublicationsCancelledLogin() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    libraryCatalogToOpenAfterLogin = null;
                                    libraryCatalogToDownloadAfterLogin = null;
                                    hideProgressDialog();
                                    if (!validPublicationApplicationIdsRetrieved) {
                                        finish();
                                    }
                                }
                            });
                        }
                    });
        } else {
            // Non-CDS path. Example: a version equal to the shown one with 12 catalogs in the grid
            // and forceUpdate false changes nothing, while loadLibraryFromLibraryLoadInfo passes
            // forceUpdate true and always reaches the post.
            CategoryListAdapter libraryAdapter = (CategoryListAdapter) gridView.getOriginalAdapter();

            if (forceUpdate || library == null || !library.getVersion()
                    .equals(aLibrary.getVersion()) || libraryAdapter.getCount() == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        doSetCurrentLibrary(aLibrary);
                    }
                });
            }
        }
    }

    /**
     * Installs the library: updates the viewer status, rebuilds navigation unless a post-login
     * action is pending, reconfigures trackers and language, loads store products, refreshes the
     * UI and theme, and finally handles auto-start catalogs and intelligent folders.
     */
    private void doSetCurrentLibrary(Library aLibrary) {
        library = aLibrary;

        ZenvaZoViewerApplication.getInstance()
                .getCurrentViewerStatus()
                .setOnLibraryMenu(aLibrary);

        // While a post-login open or download is pending, the stack is kept so the user stays
        // where they were when the replay runs.
        if (libraryCatalogToOpenAfterLogin == null && libraryCatalogToDownloadAfterLogin == null) {
            library.resetStack();
            // Add initial folder to stack
            if (libraryLoadInfo.getInitialFolderId() != null) {
                // The initial folder named by the load info is flagged as root and stacked, which
                // stops manageBackAction from popping it; an unknown id leaves the stack empty.
                LibraryCatalog libraryCatalogFolder = library.getCatalogWithId(libraryLoadInfo.getInitialFolderId());

                if (libraryCatalogFolder != null) {
                    libraryCatalogFolder.setUseAsRoot(true);
                    library.pushCatalogInStack(libraryCatalogFolder);
                }
            }

            if (library.isInUseAsRootCatalog()) {
                LibraryCatalog libraryCatalog = library.getCatalogsStack()
                        .get(0);

                // A root that is a folder or intelligent folder is opened at once, without
                // counting as a user action.
                if (libraryCatalog.getCatalogType()
                        .equals(CatalogType.INTELLIGENT_FOLDER) ||
                        libraryCatalog.getCatalogType()
                                .equals(CatalogType.FOLDER)) {
                    openLibraryCatalog(library.getCatalogsStack()
                            .get(0), false);
                }
            }
        }

        // Configure trackers again
        ZenvaZoViewerApplication.getInstance()
                .getCoiTracker()
                .configureAnalyticsTrackerForLibraryAndUsername(library,
                        ZenvaZoViewerApplicationCache.getInstance()
                                .getCurrentUsernameForLibraryId(libraryLoadInfo.getLibraryId()));

        // Configure app language based in library properties
        COAppI18n.configureLanguageForLibrary(library);

        // Store products load only when no post-login action is pending; loadStoreProducts skips
        // starting a second load while one is still running.
        if (libraryCatalogToOpenAfterLogin == null && libraryCatalogToDownloadAfterLogin == null) {
            loadStoreProducts(library);
        }

        refreshLibraryUI(true);
        customizeUIWithLibraryInfo();

        if (libraryCatalogToOpenAfterLogin == null && libraryCatalogToDownloadAfterLogin == null) {
            loadStoreProducts(library);

            // Check if there is a catalog to autostart
            if (library.isAutoStart()) {
                // Opens only the first catalog, in getAllDescendantCatalogs order, that is marked
                // auto-start and is downloaded or a URL.
                for (LibraryCatalog catalog : library.getAllDescendantCatalogs()) {
                    if (catalog.isAutoStart() && catalog.isDownloadedOrIsUrl()) {
                        openLibraryCatalog(catalog, false);
                        break;
                    }
                }
            }

            // Open intelligent folders automatically when is shown at the beginning
            if (library.isInUseAsRootCatalog() && library.getCatalogStackSize() == 1) {
                LibraryCatalog libraryCatalog = library.getLibraryCatalogStackRoot();
                if (libraryCatalog != null &&
                        libraryCatalog.getCatalogType()
                                .equals(CatalogType.INTELLIGENT_FOLDER)) {
                    openLibraryCatalog(libraryCatalog, false);
                } else if (library.isShowSearchButton()) {
                    library.downloadIntelligentFolders();
                }
            } else if (library.isShowSearchButton()) {
                library.downloadIntelligentFolders();
            }
        }
    }

    /**
     * Requires a current library. The title is the search text while filtering, else the root
     * catalog's title, else the translated kiosk text; the menu item and grid follow, and
     * libraryUpdated is passed on to refreshData.
     */
    private void refreshLibraryUI(boolean libraryUpdated) {
        if (!StringUtils.isEmpty(searchFilter)) {
            setActionBarTitle(searchFilter);
        } else {
            LibraryCatalog libraryCatalog = library.getLibraryCatalogStackRoot();

            if (libraryCatalog != null) {
                setActionBarTitle(libraryCatalog.getTitle());
            } else {
                setActionBarTitle(I18nUtils.getTranslatedResource(R.string.TR_KIOSKO));
            }
        }

        refreshSettingsMenuItem();

        refreshData(libraryUpdated);
    }

    /**
     * Runs only for libraries with SKUs and clears their SKU cache first. Each catalog with a SKU
     * gets a subscription product when an Android subscription has that SKU, else a non-consumable
     * product. It also assigns the payment manager that the buy methods rely on.
     */
    private void loadStoreProducts(final Library library) {
        if (library.getAllSkus()
                .size() != 0) {
            library.clearAllSkuCache();
            if (!loadingStoreProducts) {
                // If a subscription exist for SKU then will be used to configure product
                for (LibraryCatalog libraryCatalog : library.getAllDescendantCatalogs()) {
                    if (libraryCatalog.getSku() != null) {
                        LibrarySubscription subscription =
                                library.getAndroidSubscriptionWithSku(libraryCatalog.getSku());

                        if (subscription != null) {
                            SubscriptionProduct subscriptionProduct =
                                    new SubscriptionProduct(libraryCatalog.getSku());

                            libraryCatalog.setStoreProduct(subscriptionProduct);
                        } else {
                            NonConsumableProduct product =
                                    new NonConsumableProduct(libraryCatalog.getSku());

                            libraryCatalog.setStoreProduct(product);
                        }
                    }
                }

                paymentManager = ZenvaZoViewerApplication.getInstance()
                        .getPaymentManagerForLibrary(library);

                loadingStoreProducts = true;
                showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_OBTENIENDO_INFORMACION_DE_LOS_PRODUCTOS));

                // The store query runs on its own thread; both callbacks clear the loading flag on
                // that thread and post dialog and grid updates to the handler.
                Thread loadStoreProductsThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            paymentManager.updateLibraryProductPaymentInfo(library,
                                    new IUpdateLibraryProductPaymentListener() {
                                        @Override
                                        public void successUpdatingLibraryPaymentInfo(final Library library) {
                                            loadingStoreProducts = false;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgressDialog();
                                                    refreshLibraryUI(false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void errorUpdatingLibraryPaymentInfo(final Library library) {
                                            loadingStoreProducts = false;
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgressDialog();
                                                }
                                            });
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                            loadingStoreProducts = false;
                        }
                    }
                };

                loadStoreProductsThread.start();
            }
        }
    }

    /**
     * Tracks the archive event and archives at once, without asking.
     */
    private void askArchiveCatalog(final LibraryCatalog catalog) {
        ZenvaZoViewerApplication.getInstance()
                .getCoiTracker()
                .getTrackerManager()
                .trackEvent("PUBLICATION", "ARCHIVE", catalog.getTitle());
        doArchiveCatalog(catalog);
    }

    private void doArchiveCatalog(LibraryCatalog catalog) {
        catalog.archive();
        refreshLibraryUI(false);
    }

    /**
     * Three gates in order: a size confirmation when the library asks before downloads (accepting
     * marks the catalog asked and re-enters, so the later gates still run), then the login gate
     * for login-only CDS catalogs, then the actual download.
     */
    private void downloadCatalog(final LibraryCatalog catalog, final boolean autoOpenWhenDownloaded) {
        if (catalog.getLibrary()
                .isAskBeforeDownloadIssue() && !catalog.isAskedToDownload()) {
            String message =
                    I18nUtils.getTranslatedResource(R.string.TR_COI_APP_DOWNLOAD_DIALOG_MESSAGE);

            // The #SIZE# token in the translated message is replaced by the catalog's formatted
            // size.
            message = message.replace("#SIZE#", SizeUtils.sizeToString(catalog.getSize()));

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(I18nUtils.getTranslatedResource(R.string.TR_AVISO));
            dialog.setMessage(message);
            dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_DOWNLOAD_DIALOG_CANCEL),
                    null);
            dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_DOWNLOAD_DIALOG_ACCEPT),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            catalog.setAskedToDownload(true);
                            downloadCatalog(catalog, autoOpenWhenDownloaded);
                        }
                    });
            dialog.show();
        } else if (catalog.isRequireLogin() && catalog.getLibrary()
                .getLibraryLoadInfo()
                .useCDS()) {
            String username = ZenvaZoViewerApplicationCache.getInstance()
                    .getCurrentUsernameForLibraryId(library.getLibraryId());
            if (username == null) {
                libraryCatalogToDownloadAfterLogin = catalog;
                libraryCatalogAutoOpenWhenDownloadedAfterLogin = autoOpenWhenDownloaded;
                doLogin();
            } else {
                doDownloadCatalog(catalog, autoOpenWhenDownloaded);
            }
        } else {
            doDownloadCatalog(catalog, autoOpenWhenDownloaded);
        }
    }

    private void doDownloadCatalog(final LibraryCatalog catalog, boolean autoOpenWhenDownloaded) {
        // Only one catalog can be waiting for auto-open: starting A with auto-open and then B
        // without it clears the slot, so A is not opened when it finishes.
        if (autoOpenWhenDownloaded) {
            catalogToAutoOpen = catalog;
        } else {
            catalogToAutoOpen = null;
        }

        // Track event
        ZenvaZoViewerApplication.getInstance()
                .getCoiTracker()
                .getTrackerManager()
                .trackEvent("PUBLICATION", "DOWNLOAD", catalog.getTitle());

        // A catalog needing a newer app is not downloaded; the dialog only offers the library's
        // install URL.
        if (catalog.updateAppNeeded()) {
            AlertDialog.Builder alertDialogAppUpdateNeeded =
                    new AlertDialog.Builder(this);
            alertDialogAppUpdateNeeded.setTitle(I18nUtils.getTranslatedResource(R.string.TR_AVISO));
            alertDialogAppUpdateNeeded.setMessage(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_UPDATE_NEEDED_ISSUE_DOWNLOAD));
            alertDialogAppUpdateNeeded.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR),
                    null);
            alertDialogAppUpdateNeeded.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_COI_ACTUALIZAR_APP),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(catalog.getLibrary()
                                            .getInstallUrlAppVersion()));
                            startActivity(myIntent);
                        }
                    });
            alertDialogAppUpdateNeeded.show();
        } else {
            // The catalog joins the downloading list before the service starts, so the grid can
            // show it as downloading.
            addCatalogToCurrentDownloads(catalog);
            startDownloadingCatalogResources(catalog);
        }
    }

    /**
     * Registers the catalog with the status manager, then starts the downloader service with the
     * load info and catalog id. The connection is stored before starting so pauseCatalog can find
     * it. Starting keeps the service running apart from the binding, while binding gives access
     * through its LocalBinder. A failure is only printed and leaves the map entry in place.
     */
    private void startDownloadingCatalogResources(LibraryCatalog catalog) {
        // Configure progress on manager
        DownloadCatalogStatusManager.getInstance()
                .addDownload(catalog);

        // launch service
        Intent intent = new Intent(this, LibraryCatalogDownloaderService.class);
        intent.putExtra(EXTRA_LIBRARY_LOAD_INFO,
                catalog.getLibrary()
                        .getLibraryLoadInfo());
        intent.putExtra("EXTRA_CATALOG_ID", catalog.getCatalogId());

        CatalogDownloadServiceConnection serviceConnection =
                new CatalogDownloadServiceConnection(catalog);
        catalogDownloaderServices.put(catalog.getCatalogId(), serviceConnection);
        try {
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-catalog binding to the downloader service; the notification and stop calls do nothing
     * until onServiceConnected has set the service reference.
     */
    class CatalogDownloadServiceConnection implements ServiceConnection {

        private LibraryCatalog catalog;
        private LibraryCatalogDownloaderService _mService;
        private boolean _mBound;

        public CatalogDownloadServiceConnection(LibraryCatalog catalog) {
            this.catalog = catalog;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LibraryCatalogDownloaderService.LocalBinder binder =
                    (LibraryCatalogDownloaderService.LocalBinder) service;
            _mService = binder.getService();
            _mBound = true;
        }

        public void removeNotification() {
            if (_mService != null) {
                _mService.removeNotificationForCatalog(catalog);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            _mBound = false;
        }

        /**
         * Unbinds only while bound; an exception from unbindService is ignored and leaves the
         * bound flag set.
         */
        public void unBind() {
            if (_mBound) {
                try {
                    unbindService(this);
                    _mBound = false;
                } catch (Exception e) {
                }
            }
        }

        public void stop() {
            if (_mService != null) {
                _mService.stopDownloadForCatalog(catalog);
            }
        }
    }

    private void updateCatalog(LibraryCatalog catalog) {
        // Track event
        ZenvaZoViewerApplication.getInstance()
                .getCoiTracker()
                .getTrackerManager()
                .trackEvent("PUBLICATION", "UPDATE", catalog.getTitle());

        // Reuses the download path without auto-open, so the ask-before-download and login gates
        // apply to updates too.
        downloadCatalog(catalog, false);
    }

    private void pauseCatalog(LibraryCatalog catalog) {
        // Track event
        ZenvaZoViewerApplication.getInstance()
                .getCoiTracker()
                .getTrackerManager()
                .trackEvent("PUBLICATION", "PAUSE", catalog.getTitle());

        // Pausing needs a known connection; the download is stopped, recorded as finished with
        // error in the status manager, and removed from current downloads, which also refreshes
        // the grid.
        CatalogDownloadServiceConnection serviceConnection =
                catalogDownloaderServices.get(catalog.getCatalogId());

        if (serviceConnection != null) {
            serviceConnection.stop();
            DownloadCatalogStatusManager.getInstance()
                    .catalogDownloadFinishedWithError(catalog);
            removeCatalogFromCurrentDownloads(catalog);
            refreshLibraryUI(false);
        }
    }

    /**
     * Each call replaces intelligentFolderManager with a new manager. If the folder can be filled
     * from cache it is stacked and shown at once while fresh data downloads; otherwise it is
     * stacked behind a progress dialog. Every listener callback posts its UI work to the handler.
     */
    private void openIntelligentFolder(final LibraryCatalog catalog) {
        intelligentFolderManager = new IntelligentFolderManager();
        intelligentFolderManager.setListener(new IIntelligentFolderManagerListener() {
            @Override
            public void intelligentFolderNoNewInfoFound(final LibraryCatalog intelligentFolder) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });
            }

            @Override
            public void intelligentFolderErrorRetrievingNewInfo(final LibraryCatalog intelligentFolder) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();

                        // The error is shown only when the folder has nothing to display; with
                        // cached content the failure stays silent.
                        if (intelligentFolder.getIndexCatalogs()
                                .size() == 0) {
                            showErrorMessage(
                                    I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_DESCARGAR_LA_NUEVA_INFORMACION_DEL_CATALOGO));
                        }
                    }
                });
            }

            @Override
            public void intelligentFolderDownloadStopped(final LibraryCatalog intelligentFolder) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });
            }

            @Override
            public void intelligentFolderDownloadProgressStarted(final LibraryCatalog intelligentFolder,
                                                                 final long totalSize) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog("", I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION), 0);
                    }
                });
            }

            @Override
            public void intelligentFolderDownloadProgressChanged(final LibraryCatalog intelligentFolder,
                                                                 final long downloadSize,
                                                                 final long totalSize) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is the downloaded fraction, so 250 of 1000 bytes gives 0.25.
                        changeProgressDialogProgress("",
                                I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION),
                                ((float) downloadSize / (float) totalSize));
                    }
                });
            }

            @Override
            public void intelligentFolderDownloadFinished(final LibraryCatalog intelligentFolder) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        // A finished folder that belongs to another library object replaces the
                        // current library; for the same library the stack is reset and the grid
                        // refreshed.
                        if (library != intelligentFolder.getLibrary()) {
                            doSetCurrentLibrary(intelligentFolder.getLibrary());
                        } else {
                            library.resetStack();
                            refreshLibraryUI(false);
                        }
                    }
                });
            }

            @Override
            public void intelligentFolderDownloadError(final LibraryCatalog intelligentFolder,
                                                       String errorMessage) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();

                        if (intelligentFolder.getIndexCatalogs()
                                .size() == 0) {
                            showErrorMessage(
                                    I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_DESCARGAR_LA_NUEVA_INFORMACION_DEL_CATALOGO));
                        }
                    }
                });
            }
        });

        // Track event
        ZenvaZoViewerApplication.getInstance()
                .getCoiTracker()
                .getTrackerManager()
                .trackScreen(catalog.getTitle(), catalog.getTitle());

        if (intelligentFolderManager.fillLibraryWithCacheIntelligentFolder(catalog)) {
            if (!library.isCatalogInStack(catalog)) {
                library.pushCatalogInStack(catalog);
            }
            refreshLibraryUI(false);
            intelligentFolderManager.startDownload(catalog);
        } else {
            if (!library.isCatalogInStack(catalog)) {
                library.pushCatalogInStack(catalog);
            }
            showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION));
            intelligentFolderManager.startDownload(catalog);
        }
    }

    /**
     * Open a catalog, asking the user to log in first if the catalog requires it
     *
     * @param catalog catalog to open
     */
    private void openLibraryCatalog(LibraryCatalog catalog, boolean isUserAction) {
        // Same login gate as buyCatalog: the catalog and user-action flag are parked for replay
        // after login.
        if (catalog.isRequireLogin() && catalog.getLibrary()
                .getLibraryLoadInfo()
                .useCDS()) {
            String username = ZenvaZoViewerApplicationCache.getInstance()
                    .getCurrentUsernameForLibraryId(library.getLibraryId());
            if (username == null) {
                libraryCatalogToOpenAfterLogin = catalog;
                libraryCatalogToOpenAfterLoginIsUserAction = isUserAction;
                doLogin();
            } else {
                doOpenLibraryCatalog(catalog, isUserAction);
            }
        } else {
            doOpenLibraryCatalog(catalog, isUserAction);
        }
    }

    /**
     * A purchasable catalog not yet bought goes to the buy path. Others are marked read, tracked
     * when the user chose them, and dispatched by type: folders, go-up entries and intelligent
     * folders navigate, and other catalogs open only when downloaded or a URL, otherwise nothing
     * happens.
     */
    private void doOpenLibraryCatalog(LibraryCatalog catalog, boolean isUserAction) {
        if (catalog.canBeBought() && !catalog.isBoughtNow()) {
            buyCatalog(catalog);
        } else {
            catalog.setIsRead(true);
            if (isUserAction) {
                // Track event
                ZenvaZoViewerApplication.getInstance()
                        .getCoiTracker()
                        .getTrackerManager()
                        .trackEvent("PUBLICATION", "VIEW", catalog.getTitle());
            }
            if (catalog.getCatalogType()
                    .equals(CatalogType.FOLDER)) {
                openFolder(catalog);
            } else if (catalog.getCatalogType().equals(CatalogType.GO_UP_FOLDER)) {
                goUpFolder();
            } else if (catalog.getCatalogType()
                    .equals(CatalogType.INTELLIGENT_FOLDER)) {

                openIntelligentFolder(catalog);
            } else if (catalog.isDownloadedOrIsUrl()) {
                LibraryOpenUtils.openCatalog(this, catalog, false, null);
            }
        }
    }

    private void openFolder(LibraryCatalog catalog) {
        // Track event
        ZenvaZoViewerApplication.getInstance()
                .getCoiTracker()
                .getTrackerManager()
                .trackScreen(catalog.getTitle(), catalog.getTitle());

        // The folder is pushed before the UI refresh, so the title and list show its content. The
        // initial folder, already stacked as root, is not pushed twice.
        if (!library.isCatalogInStack(catalog)) {
            library.pushCatalogInStack(catalog);
        }
        customizeUIWithLibraryInfo();
        refreshLibraryUI(true);

        if (catalog != null) {
            ZenvaZoViewerApplication.getInstance()
                    .getCoiTracker()
                    .getTrackerManager()
                    .trackScreen("CATEGORY_XXX".replace("CATEGORY_XXX", catalog.getTitle()));
        }
    }

    /**
     * Pops one level, then reapplies theme and rebuilds the grid with libraryUpdated true so the
     * header and adapter match the parent level.
     */
    private void goUpFolder() {
        library.popStack();
        customizeUIWithLibraryInfo();
        refreshLibraryUI(true);
    }

    /**
     * Remove catalog from current downloads.
     *
     * @param catalog catalog to remove from the current downloads.
     */
    public void removeCatalogFromCurrentDownloads(LibraryCatalog catalog) {
        CatalogDownloadServiceConnection serviceConnection =
                catalogDownloaderServices.get(catalog.getCatalogId());

        if (serviceConnection != null) {
            serviceConnection.removeNotification();
            serviceConnection.unBind();
        }

        catalogDownloaderServices.remove(catalog.getCatalogId());
        catalogsDownloading.remove(catalog);

        refreshLibraryUI(false);
    }

    /**
     * Add catalog to current downloads.
     *
     * @param catalog catalog whose download is starting.
     */
    private void addCatalogToCurrentDownloads(LibraryCatalog catalog) {
        catalogsDownloading.add(catalog);

        refreshLibraryUI(false);
    }

    /**
     * Created once, so the grid adapter and banner selection share one listener, and through it
     * the same downloading list.
     */
    public LibraryCatalogListListener getLibraryCatalogListListener() {
        if (libraryCatalogListListener == null) {
            libraryCatalogListListener = new LibraryCatalogListListener();
        }
        return libraryCatalogListListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A QR result's content is opened as a URL; if no activity can handle it, a toast reports
        // an invalid code.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                IntentResult result =
                        IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    String url = result.getContents();
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(myIntent);
                    } catch (Exception e) {
                        Toast.makeText(this, I18nUtils.getTranslatedResource(R.string.TR_QR_INCORRECTO),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        } else if (requestCode == 1030) {
            // Request codes 1030 and 2020 answer with result 1028 carrying the catalog id to open.
            if (resultCode == 1028) {
                String catalogId =
                        data.getStringExtra("RESULT_EXTRA_OPEN_CATALOG_ID");
                askUserToOpenCatalog(catalogId);
            }
        } else if (requestCode == 2020) {
            if (resultCode == 1028) {
                String catalogId =
                        data.getStringExtra("RESULT_EXTRA_OPEN_CATALOG_ID");
                askUserToOpenCatalog(catalogId);
            }
        } else if (requestCode == 3021) {
            if (resultCode == 3022) {
                String subscriptionId =
                        data.getStringExtra("RESULT_EXTRA_SUBSCRIPTION_ID");

                LibrarySubscription subscription =
                        library.getAndroidSubscriptionWithId(subscriptionId);

                if (subscription != null) {
                    buySubscription(subscription);
                }
            }
        } else if (paymentManager != null) {
            paymentManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An unknown id does nothing. The grid is first moved to the catalog's parent; then a
     * downloaded or URL catalog opens, a bought one is offered for download, an unbought
     * purchasable one goes to the buy path, and any other is offered for download.
     */
    private void askUserToOpenCatalog(String catalogId) {
        LibraryCatalog catalog = library.getCatalogWithId(catalogId);

        // Check if catalog is downloaded or is url to open it
        // If not, ask the user to buy it if the catalog is a paid catalog
        if (catalog != null) {
            if (catalog.isDownloadedOrIsUrl()) {
                openParentCatalogOfCatalogAndScrollToCatalog(catalog);
                openLibraryCatalog(catalog, true);
            } else if (catalog.canBeBought()) {
                if (catalog.isBoughtNow()) {
                    openParentCatalogOfCatalogAndScrollToCatalog(catalog);
                    askToDownloadCatalog(catalog);
                } else {
                    openParentCatalogOfCatalogAndScrollToCatalog(catalog);
                    buyCatalog(catalog);
                }
            } else {
                openParentCatalogOfCatalogAndScrollToCatalog(catalog);
                askToDownloadCatalog(catalog);
            }
        }
    }

    /**
     * Navigates to the parent again before asking; the dialog cannot be dismissed by back, and
     * accepting downloads with auto-open.
     */
    private void askToDownloadCatalog(final LibraryCatalog catalog) {
        openParentCatalogOfCatalogAndScrollToCatalog(catalog);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(I18nUtils.getTranslatedResource(R.string.TR_COI_DESEA_DESCARGAR_PUBLICACION),
                catalog.getTitle()));
        builder.setCancelable(false)
                .setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                downloadCatalog(catalog, true);
                            }
                        })
                .setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Resets the stack; for a catalog with a parent that is not the stack root, it stacks the
     * parent's catalog stack and opens the parent as a user action. The grid then scrolls to the
     * catalog's index among the direct valid children, and index plus one is kept for the next
     * refreshData. Example: the fourth child has index 3, scrolls to 3 now and stores 4.
     */
    private void openParentCatalogOfCatalogAndScrollToCatalog(LibraryCatalog catalog) {
        library.resetStack();

        int index;

        // Open parent folder if needed
        if (catalog.getParentCatalog() != null) {
            if (library.getLibraryCatalogStackRoot() != catalog) {
                ArrayList<LibraryCatalog> catalogStack = catalog.getParentCatalog()
                        .getCatalogStack();

                for (LibraryCatalog aCatalog : catalogStack) {
                    library.pushCatalogInStack(aCatalog);
                }

                openLibraryCatalog(catalog.getParentCatalog(), true);

                // Scroll to position
                ArrayList<LibraryCatalog> children =
                        catalog.getParentCatalog()
                                .getDirectValidCatalogs();

                if (children != null) {
                    index = children.indexOf(catalog);
                    if (index != -1) {
                        scrollToPositionNextUpdate = index + 1;
                        gridView.smoothScrollToPosition(index);
                    }
                }
            }
        } else {
            // Scroll to position
            ArrayList<LibraryCatalog> children = library.getDirectValidCatalogs();

            if (children != null) {
                index = children.indexOf(catalog);
                if (index != -1) {
                    scrollToPositionNextUpdate = index + 1;
                    gridView.smoothScrollToPosition(index);
                }
            }
        }
    }

    private void checkAvailabilityIfNeeded() {
        // Do not check availability for local library
        if (libraryLoadInfo.getRemotePath() != null) {
            CDSManager cdsManager = new CDSManager(this);
            cdsManager.checkAppAvailability(libraryLoadInfo, new ICOICheckAvailabilityListener() {
                @Override
                public void applicationCompletelyBlocked(final String errorMessage) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            showErrorMessage(errorMessage != null
                                            ? errorMessage
                                            : I18nUtils.getTranslatedResource(R.string.TR_APPLICATION_BLOCKED),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }
                    });
                }

                @Override
                public void applicationUpdatesBlocked(final String errorMessage) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            showErrorMessage(errorMessage != null
                                            ? errorMessage
                                            : I18nUtils.getTranslatedResource(R.string.TR_APPLICATION_BLOCKED),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }
                    });
                }

                @Override
                public void applicationAvailableWithLimitPublications(Integer limitPublications) {
                    // A limit is applied only when it differs from the stored one, for example
                    // null to 5, and the library is reinstalled on the handler to rebuild the
                    // grid; 5 to 5 changes nothing.
                    if (limitPublications != null) {
                        Integer limitPublicationsBefore = library.getLimitPublications();
                        if (limitPublicationsBefore == null ||
                                !limitPublicationsBefore.equals(limitPublications)) {
                            library.setLimitPublications(limitPublications);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    doSetCurrentLibrary(library);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on every keystroke: filters the index, tracks the search text, and refreshes the grid,
     * whose title becomes the search text.
     */
    private void performSearch(String text) {
        searchFilter = text;
        library.filterIndexCatalogs(searchFilter);

        // Track event
        ZenvaZoViewerApplication.getInstance()
                .getCoiTracker()
                .getTrackerManager()
                .trackEvent("PUBLICATION", "SEARCH", searchFilter);

        refreshLibraryUI(false);
    }

    /**
     * Clears the filter and restores the full index, so the title goes back to the root catalog or
     * the kiosk text.
     */
    private void cancelSearch() {
        searchFilter = null;
        library.resetIndexCatalog();
        refreshLibraryUI(false);
    }

    /**
     * Sets the language, clears cached load info and drops the current library so it reloads from
     * the load info; refreshData then does nothing while library is null, and the grid is rebuilt
     * once the posted or CDS-driven doSetCurrentLibrary runs.
     */
    protected void changeLanguage(String language) {
        library.setCurrentLanguage(language);
        libraryLoadInfo.clearCacheInfo();
        library = null;
        loadLibraryFromLibraryLoadInfo();
        refreshData(false);
    }

    /**
     * Offered only from showAdditionalOptions for catalogs that hold a purchase. Confirming
     * consumes the purchase through the library's payment manager; the result is handled on the
     * handler, where success clears the catalog's purchase and refreshes the grid.
     */
    private void askToConsumeCatalog(final LibraryCatalog catalog) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("Consumir compra");
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    dialog.dismiss();
                    Toast.makeText(LibraryMenuActivity.this, "Eliminando compra", Toast.LENGTH_SHORT).show();

                    COIPaymentManager paymentManager =
                            ZenvaZoViewerApplication.getInstance()
                                    .getPaymentManagerForLibrary(library);
                    paymentManager.removePurchase(catalog, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, final IabResult result) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.isSuccess()) {
                                        Toast.makeText(LibraryMenuActivity.this, "Compra eliminada", Toast.LENGTH_SHORT).show();
                                        catalog.setPurchase(null);
                                        refreshLibraryUI(false);
                                    } else {
                                        Toast.makeText(LibraryMenuActivity.this, "Error al consumir la compra", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        }
                    });
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                    dialog.dismiss();
                }
            });

            dialog.show();
    }

    /**
     * Picks horizontal or vertical banners for the current orientation and sizes the container
     * from the first banner's size scaled to fill the width, or gives it zero height when there
     * are none. The grid header gets the same height, and the banner adapter is created once and
     * then updated.
     */
    private void refreshLibraryHeader() {
        if (library != null) {
            currentBanners = new ArrayList<>();

            if (COIUIUtils.isCurrentOrientationForLibraryLandscape(this, library)) {
                if (library.getCurrentHorizontalBanners()
                        .size() > 0) {
                    currentBanners.addAll(library.getCurrentHorizontalBanners());
                    LibraryBanner firstBanner = currentBanners.get(0);

                    // Configure banner view based in designed banner size
                    Size size = ZenvaZoSizeUtils.getSizeProportionallyToiPadThatFillWidth(this,
                            firstBanner.getSize());

                    bannerViewFlowContainer.getLayoutParams().height = size.getHeight();
                    bannerViewFlowContainer.getLayoutParams().width = size.getWidth();
                } else {
                    bannerViewFlowContainer.getLayoutParams().height = 0;
                }

            } else {
                if (library.getCurrentVerticalBanners()
                        .size() > 0) {
                    currentBanners.addAll(library.getCurrentVerticalBanners());
                    LibraryBanner firstBanner = currentBanners.get(0);

                    // Configure banner view based in designed banner size
                    Size size = ZenvaZoSizeUtils.getSizeProportionallyToiPadThatFillWidth(this,
                            firstBanner.getSize());
                    bannerViewFlowContainer.getLayoutParams().height = size.getHeight();
                    bannerViewFlowContainer.getLayoutParams().width = size.getWidth();
                } else {
                    bannerViewFlowContainer.getLayoutParams().height = 0;
                }
            }

            gridView.setHeaderViewHeight(bannerViewFlowContainer.getLayoutParams().height);

            if (libraryBannersAdapter == null) {
                libraryBannersAdapter = new LibraryBannersAdapter(this);
                libraryBannersAdapter.setBanners(currentBanners);
                libraryBannersAdapter.setSize(new Size(bannerViewFlowContainer.getLayoutParams().width,
                        bannerViewFlowContainer.getLayoutParams().height));
                bannerViewFlow.setAdapter(libraryBannersAdapter);
            } else {
                libraryBannersAdapter.setBanners(currentBanners);
                libraryBannersAdapter.setSize(new Size(bannerViewFlowContainer.getLayoutParams().width,
                        bannerViewFlowContainer.getLayoutParams().height));

                libraryBannersAdapter.notifyDataSetInvalidated();
                libraryBannersAdapter.notifyDataSetChanged();
            }

            libraryBannersAdapter.setListener(new LibraryBannersAdapter.ILibraryBannersAdapterListener() {
                @Override
                public void libraryBannerSelected(LibraryBanner libraryBanner) {
                    getLibraryCatalogListListener().processLibraryOpenUrl(libraryBanner.getUrl());
                }
            });

            // Start viewpager if necessary
            if (currentBanners.size() > 1) {
                handler.removeCallbacks(updateBanner);
                handler.postDelayed(updateBanner, library.getBannerInterval() * 1000);
                bannerViewFlow.setFlowIndicator(bannerViewFlowIndicator);
                bannerViewFlowIndicator.setVisibility(View.VISIBLE);
            } else {
                handler.removeCallbacks(updateBanner);
                bannerViewFlow.setFlowIndicator(null);
                bannerViewFlowIndicator.setVisibility(View.INVISIBLE);
            }

            // Set current item
            if (bannerViewFlow.getSelectedItemPosition() >= currentBanners.size()) {
                bannerViewFlow.setSelection(0);
            }
        }
    }

    private Runnable updateBanner = new Runnable() {
        @Override
        public void run() {
            // The next position wraps around the banner count, so position 2 of 3 banners moves to
            // 0; the runnable is only scheduled with more than one banner.
            int bannerPosition =
                    (bannerViewFlow.getSelectedItemPosition() + 1) % currentBanners.size();
            bannerViewFlow.setSelection(bannerPosition);
            // Re-posts itself, so rotation keeps going until refreshLibraryHeader or onDestroy
            // removes the callback. The interval is in seconds, so an interval of 5 gives 5000 ms.
            handler.postDelayed(this, library.getBannerInterval() * 1000);
        }
    };

    /**
     * Kiosk entries are matched by their translated label, so labels must equal the current
     * translations; restore purchases does nothing. A language entry is matched by each language's
     * name in its own language, so "es" matches "español"; the matching code's language is
     * applied.
     */
    @Override
    public void onListItemSelected(String listId, String itemKey) {
        if (ZenvaZoConstants.MENU_TYPE_QUIOSCO.equals(listId)) {
            if (I18nUtils.getTranslatedResource(R.string.TR_IDIOMAS)
                    .equalsIgnoreCase(itemKey)) {
                showChangeLanguageDialog();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_SUSCRIPCIONES)
                    .equals(itemKey)) {
                showSubscriptions();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_DESCARGAS)
                    .equals(itemKey)) {
                showDownloads();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_BUSCAR)
                    .equals(itemKey)) {
                showSearchView();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_RESTORE_PURCHASES)
                    .equals(itemKey)) {
                // Nothing to do for restore purchases
            } else if (I18nUtils.getTranslatedResource(R.string.TR_BIBLIOTECA_ACTUALIZAR)
                    .equals(itemKey)) {
                updateLibrary(true);
            } else if (I18nUtils.getTranslatedResource(R.string.TR_AYUDA)
                    .equals(itemKey)) {
                showHelp();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_WEB)
                    .equals(itemKey)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(library.getAppUrl()));
                startActivity(i);
            } else if (I18nUtils.getTranslatedResource(R.string.TR_LOGIN)
                    .equals(itemKey)) {
                doLogin();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_LOGOUT)
                    .equals(itemKey)) {
                doLogout();
            } else if (I18nUtils.getTranslatedResource(R.string.TR_SCAN_QR)
                    .equals(itemKey)) {
                scanQR();
            }
        } else if (ZenvaZoConstants.MENU_TYPE_IDIOMAS.equalsIgnoreCase(listId)) {
            for (String languageCode : library.getLanguageCodes()) {
                Locale locale = new Locale(languageCode);

                if (locale.getDisplayName(locale)
                        .equalsIgnoreCase(itemKey)) {
                    changeLanguage(languageCode);
                }
            }
        }
    }

    /**
     * Device commands reuse the activity's own paths: a download request starts without auto-open,
     * a deletion archives the catalog, and a finished download refreshes the grid.
     */
    class DeviceCommandActivityBroadcastReceiverHelperListener
            extends DefaultDeviceCommandActivityBroadcastReceiverListener {
        public DeviceCommandActivityBroadcastReceiverHelperListener(Activity context) {
            super(context);
        }

        @Override
        public void downloadCatalog(LibraryCatalog catalog) {
            LibraryMenuActivity.this.downloadCatalog(catalog, false);
        }

        @Override
        public void catalogDeleted(LibraryCatalog catalog) {
            doArchiveCatalog(catalog);
        }

        @Override
        public void catalogDownloaded(LibraryCatalog catalog) {
            refreshLibraryUI(false);
        }
    }

    /**
     * {@link ILibraryCatalogListListener} associated to the {@link LibraryMenuActivity} activity.
     */
    class LibraryCatalogListListener
            implements ILibraryCatalogListListener {
        /**
         * Folder types always open; other catalogs open only when downloaded or a URL, so tapping
         * one not downloaded does nothing here.
         */
        @Override
        public void openLibraryCatalogFromList(LibraryCatalog libraryCatalog) {
            if (libraryCatalog.getCatalogType()
                    .equals(CatalogType.FOLDER) ||
                    libraryCatalog.getCatalogType()
                            .equals(CatalogType.INTELLIGENT_FOLDER) ||
                    libraryCatalog.getCatalogType().equals(CatalogType.GO_UP_FOLDER)) {
                openLibraryCatalog(libraryCatalog, true);
            }

            if (libraryCatalog.isDownloadedOrIsUrl()) {
                openLibraryCatalog(libraryCatalog, true);
            }
        }

        @Override
        public void downloadLibraryCatalog(LibraryCatalog libraryCatalog) {
            downloadCatalog(libraryCatalog, false);
        }

        /**
         * Archiving and updating apply only to catalogs that are downloaded or URLs.
         */
        @Override
        public void archiveLibraryCatalog(LibraryCatalog libraryCatalog) {
            if (libraryCatalog.isDownloadedOrIsUrl()) {
                askArchiveCatalog(libraryCatalog);
            }
        }

        @Override
        public void updateLibraryCatalog(LibraryCatalog libraryCatalog) {
            if (libraryCatalog.isDownloadedOrIsUrl()) {
                updateCatalog(libraryCatalog);
            }
        }

        @Override
        public void buyLibraryCatalog(LibraryCatalog libraryCatalog) {
            // Purchases are started only for catalogs that can be bought.
            if (libraryCatalog.canBeBought()) {
                buyCatalog(libraryCatalog);
            }
        }

        @Override
        public void cancelDownloadLibraryCatalog(LibraryCatalog libraryCatalog) {
            pauseCatalog(libraryCatalog);
        }

        /**
         * The status manager is updated on the caller's thread; removal, the menu refresh and the
         * auto-open check run on the handler.
         */
        @Override
        public void catalogFinishedDownload(final LibraryCatalog libraryCatalog) {
            DownloadCatalogStatusManager.getInstance()
                    .catalogFinishedDownload(libraryCatalog);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeCatalogFromCurrentDownloads(libraryCatalog);
                    refreshSettingsMenuItem();

                    if (catalogToAutoOpen == libraryCatalog) {
                        openLibraryCatalog(libraryCatalog, true);
                    }
                }
            });
        }

        /**
         * Errors and stops both record the download as finished with error and remove it from
         * current downloads on the handler.
         */
        @Override
        public void catalogErrorDownload(final LibraryCatalog libraryCatalog) {
            DownloadCatalogStatusManager.getInstance()
                    .catalogDownloadFinishedWithError(libraryCatalog);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeCatalogFromCurrentDownloads(libraryCatalog);
                }
            });
        }

        @Override
        public void catalogStoppedDownload(final LibraryCatalog libraryCatalog) {
            DownloadCatalogStatusManager.getInstance()
                    .catalogDownloadFinishedWithError(libraryCatalog);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeCatalogFromCurrentDownloads(libraryCatalog);
                }
            });
        }

        /**
         * Returns the activity's live list, the same one addCatalogToCurrentDownloads and
         * removeCatalogFromCurrentDownloads change.
         */
        @Override
        public ArrayList<LibraryCatalog> getCatalogsDownloading() {
            return catalogsDownloading;
        }

        @Override
        public void processLibraryOpenUrl(String link) {
            doProcessLibraryOpenUrl(link);
        }

        @Override
        public void showAdditionalOptions(LibraryCatalog libraryCatalog) {
            // Extra options exist only for catalogs that hold a purchase, and lead to the consume
            // dialog.
            if (libraryCatalog.getPurchase() != null) {
                askToConsumeCatalog(libraryCatalog);
            }
        }
    }

    /**
     * {@link ILibraryDownloaderListener} used for the downloading of the {@link Library} in the
     * {@link LibraryMenuActivity} activity.
     */
    class LibraryDetailActivityLibraryDownloaderListener
            implements ILibraryDownloaderListener {

        private int numItemsToDownloadInLibrary;
        private boolean retryLoadItems;

        /**
         * Shows the updating dialog, ignoring any exception from showing it, and then starts
         * downloading the new library's resources.
         */
        @Override
        public void libraryNewInfoFound(final Library library) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZANDO_INFORMACION));
                    } catch (Exception e) {
                    }
                    libraryDownloader.startDownloadLibraryResources(library);
                }
            });
        }

        @Override
        public void libraryAppUpdateNeeded(final Library library) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The update dialog appears once per library: the asked mark is set before
                    // showing it.
                    if (!library.updateAsked()) {
                        library.markUpdateAskedIfCachedInfo();

                        AlertDialog.Builder dialog = new AlertDialog.Builder(LibraryMenuActivity.this);
                        dialog.setTitle(I18nUtils.getTranslatedResource(R.string.TR_AVISO));
                        dialog.setMessage(I18nUtils.getTranslatedResource(R.string.TR_COI_APP_UPDATE_NEEDED_LIBRARY));
                        dialog.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR),
                                null);
                        dialog.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_COI_ACTUALIZAR_APP),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(library.getInstallUrlAppVersion()));
                                        startActivity(myIntent);
                                    }
                                });
                        dialog.show();
                    }
                }
            });
        }

        @Override
        public void libraryNoNewInfoFound() {
            if (retryLoadItems) {
                retryLoadItems = false;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                }
            });
        }

        /**
         * An error is shown only when no fully downloaded library is displayed and no bundled
         * initial XML exists to fall back on.
         */
        @Override
        public void libraryErrorRetrievingNewInfo() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();

                    if (library == null || !library.isCompletelyDownloaded()) {
                        if (libraryLoadInfo.getInitialLibraryXML() == null) {
                            showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_DESCARGAR_EL_CATALOGO_POR_FAVOR_SALGA_DE_LA_APLICACION));
                        }
                    }
                }
            });
        }

        @Override
        public void libraryDownloadStarted(int numItemsToDownload) {
            // For file-sharing and local CDS libraries the item count is stored; for other types
            // the dialog appears only when the update was forced.
            if (libraryLoadInfo.getType()
                    .equals(LibraryLoadInfoType.FILE_SHARING) ||
                    libraryLoadInfo.getType()
                            .equals(LibraryLoadInfoType.LOCAL_CDS)) {
                numItemsToDownloadInLibrary = numItemsToDownload;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isForcedLibraryUpdate) {
                            showProgressDialog(I18nUtils.getTranslatedResource(R.string.TR_ACTUALIZANDO_INFORMACION));
                        }
                    }
                });
            }
        }

        @Override
        public void libraryDownloadProcessChanged(final int numItemsDownloaded) {
            if (libraryLoadInfo.getType()
                    .equals(LibraryLoadInfoType.FILE_SHARING) ||
                    libraryLoadInfo.getType()
                            .equals(LibraryLoadInfoType.LOCAL_CDS)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }

        @Override
        public void libraryDownloadProgressStarted(final long totalSize) {
            // The test is true for every load type except FILE_SHARING, so only that type shows no
            // byte progress dialog.
            if (!libraryLoadInfo.getType()
                    .equals(LibraryLoadInfoType.FILE_SHARING) ||
                    libraryLoadInfo.getType()
                            .equals(LibraryLoadInfoType.LOCAL_CDS)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String title = I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION);
                        String message = "";

                        // The number format is cleared before and after showProgressDialog, and
                        // the dialog is made non-cancelable, so the byte progress cannot be
                        // dismissed.
                        getCurrentDialog().setProgressNumberFormat("");
                        showProgressDialog(title, message, 0);
                        getCurrentDialog().setProgressNumberFormat("");
                        getCurrentDialog().setCancelable(false);
                    }
                });
            }
        }

        @Override
        public void libraryDownloadProgressChanged(final long downloadedSize, final long totalSize) {
            if (!libraryLoadInfo.getType()
                    .equals(LibraryLoadInfoType.FILE_SHARING) ||
                    libraryLoadInfo.getType()
                            .equals(LibraryLoadInfoType.LOCAL_CDS)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String title;
                        // With download sizes hidden the title is empty and the message is the
                        // plain downloading text; with them shown the message reads downloaded of
                        // total. The bar uses the fraction, so 512 of 2048 KB gives 0.25.
                        if (ZenvaZoViewerApplication.getInstance()
                                .showDownloadSizes()) {
                            title = I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION);
                        } else {
                            title = "";
                        }
                        String sizeText = ZenvaZoViewerApplication.getInstance()
                                .showDownloadSizes() ? String.format(
                                I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION_D_DE_D_STRING),
                                SizeUtils.sizeToString(downloadedSize),
                                SizeUtils.sizeToString(totalSize)) : I18nUtils.getTranslatedResource(R.string.TR_DESCARGANDO_INFORMACION);

                        if (getCurrentDialog() != null) {
                            getCurrentDialog().setProgressNumberFormat("");
                        }
                        changeProgressDialogProgress(title,
                                sizeText,
                                ((float) downloadedSize / (float) totalSize));
                        if (getCurrentDialog() != null) {
                            getCurrentDialog().setProgressNumberFormat("");
                            getCurrentDialog().setCancelable(false);
                        }
                    }
                });
            }
        }

        @Override
        public void libraryDownloadFinished(final Library library) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();

                    // The finished library goes through CDS handling with the default user, and is
                    // shown even with an unchanged version, since its resources are new. It is
                    // marked completely downloaded afterwards.
                    setCurrentLibraryAndManageCDS(library, true, true);
                    library.setIsCompletelyDownloaded(true);
                }
            });
        }

        /**
         * Same rule as libraryErrorRetrievingNewInfo: the message is shown only without a complete
         * library or a bundled initial XML.
         */
        @Override
        public void libraryDownloadError(String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    if (library == null || !library.isCompletelyDownloaded()) {
                        if (libraryLoadInfo.getInitialLibraryXML() == null) {
                            showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_ERROR_INESPERADO_AL_DESCARGAR_EL_CATALOGO_POR_FAVOR_SALGA_DE_LA_APLICACION));
                        }
                    }
                }
            });
        }

        /**
         * A stopped library download hides the dialog and refreshes the grid with the current
         * data.
         */
        @Override
        public void libraryDownloadStopped() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    refreshLibraryUI(false);
                }
            });
        }
    }

    /**
     * Created once so register and unregister use the same instance. It routes the downloader
     * service's broadcasts by LOCAL_BROADCAST_TYPE for the catalog id in the current library,
     * ignoring them when no library is set or the id is unknown. Progress updates go to the
     * adapter and status manager, and a finish ends the progress and passes the catalog to the
     * list listener's finished or error handler.
     */
    private BroadcastReceiver getLibraryCatalogDownloaderServiceBroadcastReceiver() {
        if (libraryCatalogDownloaderServiceBroadcastReceiver == null) {
            libraryCatalogDownloaderServiceBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (library != null) {
                        LibraryCatalog catalog = library.getCatalogWithId(intent.getStringExtra("LOCAL_BROADCAST_EXTRA_CATALOG_ID"));

                        if (catalog != null) {
                            CategoryListAdapter libraryAdapter =
                                    (CategoryListAdapter) gridView.getOriginalAdapter();
                            String type = intent.getStringExtra("LOCAL_BROADCAST_TYPE");

                            if (type.equals("LOCAL_BROADCAST_TYPE_PROGRESS_CHANGED")) {
                                long downloadedSize =
                                        intent.getLongExtra("LOCAL_BROADCAST_EXTRA_DOWNLOADED_SIZE",
                                                0);

                                long totalSize =
                                        intent.getLongExtra("LOCAL_BROADCAST_EXTRA_TOTAL_SIZE", 0);

                                libraryAdapter.setCatalogAccurateProgress(catalog,
                                        downloadedSize,
                                        totalSize);

                                DownloadCatalogStatusManager.getInstance()
                                        .catalogChangeProgress(catalog, downloadedSize, totalSize);
                            } else if (type.equals("LOCAL_BROADCAST_TYPE_FINISH")) {
                                boolean finishedOk =
                                        intent.getBooleanExtra("LOCAL_BROADCAST_EXTRA_RESULT", false);

                                // A successful finish marks the catalog downloaded before the
                                // listener runs, so the refreshed grid and any auto-open see it as
                                // downloaded.
                                if (finishedOk) {
                                    libraryAdapter.endCatalogProgress(catalog);
                                    catalog.setIsDownloaded(true);
                                    getLibraryCatalogListListener().catalogFinishedDownload(catalog);
                                } else {
                                    libraryAdapter.endCatalogProgress(catalog);
                                    getLibraryCatalogListListener().catalogErrorDownload(catalog);
                                    showErrorMessage(I18nUtils.getTranslatedResource(R.string.TR_SE_HA_PRODUCIDO_UN_ERROR_EN_LA_DESCARGA_DEL_CATALOGO_VUELVALO_A_INTENTAR));
                                }
                            } else if (type.equals("LOCAL_BROADCAST_TYPE_PROGESS_STARTED")) {
                                libraryAdapter.setCatalogObtainingInfoLabel(catalog);
                            } else if (type.equals("LOCAL_BROADCAST_TYPE_PROGESS_CALCULATING_SIZE")) {
                                libraryAdapter.setCalculatingSizeLabel(catalog);
                            }
                        }
                    }
                }
            };
        }
        return libraryCatalogDownloaderServiceBroadcastReceiver;
    }

    @Override
    public Library getCurrentLibrary() {
        return library;
    }

    /**
     * {@link AdListener} class to manage AdMob events
     */
    public static class AdMobAdListener extends AdListener {
        private Library library;

        /**
         * The context is not kept; only the library is stored, to label tracking events with its
         * ad unit id.
         */
        public AdMobAdListener(Context context, Library library) {
            this.library = library;
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            // Code to be executed when an ad opens an overlay that covers the screen.
        }

        /**
         * Leaving the application through an ad is tracked as a banner click, and each ad load as
         * a banner view.
         */
        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            // Track event
            ZenvaZoViewerApplication.getInstance()
                    .getCoiTracker()
                    .getTrackerManager()
                    .trackEvent("BANNER", "CLICK", getLabelForBanner());

        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Track event
            ZenvaZoViewerApplication.getInstance()
                    .getCoiTracker()
                    .getTrackerManager()
                    .trackEvent("BANNER", "VIEW", getLabelForBanner());
        }

        private String getLabelForBanner() {
            // The label is the ad unit id formatted with %s, which yields the text "null" when the
            // id is null.
            return String.format("%s", library.getAdMobAdUnitId());
        }
    }
}
