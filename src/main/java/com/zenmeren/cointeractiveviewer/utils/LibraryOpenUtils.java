/*
 * Turns a library catalog entry into the Intent that displays it, starts that Intent, and moves
 * notification data onto it. openCatalog is the entry point. PDFs in single-issue apps first go
 * through an asynchronous availability check whose listener posts back to a Handler, and only the
 * available outcome reaches doOpenCatalog; every other catalog goes there directly.
 * getOpenCatalogIntent picks the target by catalog type: the internal viewer, the in-app browser,
 * the video player or an external viewer reached through a file Uri. putExtraInfoInIntent stamps
 * the Parse installation and moves five notification extras from the base intent. The file also
 * launches a QR scan and stores login credentials passed in the starting intent.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.zenmeren.cointeractiveviewer.ZenvaZoConstants;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.browser.BrowserActivity;
import com.zenmeren.cointeractiveviewer.activities.catalog.CatalogViewerActivity;
import com.zenmeren.cointeractiveviewer.activities.video.VideoActivity;
import com.zenmeren.cointeractiveviewer.cds.CDSManager;
import com.zenmeren.cointeractiveviewer.model.library.CatalogType;
import com.zenmeren.cointeractiveviewer.model.library.CatalogWebType;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.webservice.checkavailability.ICOICheckAvailabilityListener;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.parse.ParseInstallation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class LibraryOpenUtils {

	/**
	 * Opens a catalog either at once or after the availability check. notificationBaseIntent may
	 * be null, in which case no notification extras are copied and no Parse timestamp is written.
	 */
	public static void openCatalog(final Activity activity, final LibraryCatalog catalog, boolean finishParentActivity, Intent notificationBaseIntent) {
		// Si es un pdf y estamos en una aplicacion singleIssue tenemos que comprobar disponibilidad de la app y si podemos abrirlo
		if (catalog.getCatalogType().equals(CatalogType.PDF) && catalog.getLibrary().isSingleIssueApp()) {
			// The no-argument Handler binds to the calling thread's Looper, so openCatalog must be
			// called from a thread that has one, normally the UI thread. The check's dialogs and
			// the open then run on that thread.
			Handler handler = new Handler();
			checkPDFAvailability(handler, activity, catalog, finishParentActivity, notificationBaseIntent);
		}
		else {
			doOpenCatalog(activity, catalog, finishParentActivity, notificationBaseIntent);
		}
	}


	private static void doOpenCatalog(Activity activity, LibraryCatalog catalog, boolean finishParentActivity, Intent notificationBaseIntent) {
		// Finishing is requested before the Intent is built, and the same Activity object is still
		// used afterwards to start the viewer.
		if (finishParentActivity) {
			activity.finish();
		}

		Intent intent = getOpenCatalogIntent(activity, catalog, notificationBaseIntent);

		// A null intent (folders, intelligent folders, unknown types) means the tap opens nothing.
		if (intent != null) {
			// The viewer is started for result with request code 1030, which the calling activity
			// receives in onActivityResult.
			activity.startActivityForResult(intent, 1030);
		}
	}

	/**
	 * Builds the launch Intent without starting it and returns null for folder types and any type
	 * not handled below. Every branch replaces myIntent, so the viewer Intent created first is
	 * only a starting value. When notificationBaseIntent is non-null, most branches copy its
	 * notification extras into the result; the open-outside web intent and an application-supplied
	 * PDF intent do not.
	 */
	public static Intent getOpenCatalogIntent(Context activity, LibraryCatalog catalog, Intent notificationBaseIntent) {

		Intent auxIntent,
				myIntent = null;

		myIntent = new Intent(activity, CatalogViewerActivity.class);
		myIntent.putExtra("EXTRA_LIBRARY_LOAD_INFO", catalog.getLibrary().getLibraryLoadInfo());
		myIntent.putExtra("EXTRA_LIBRARY_CATALOG_ID", catalog.getCatalogId());

		// Interactive catalogs go to CatalogViewerActivity with the library load info and catalog
		// id as extras.
		if (catalog.getCatalogType().equals(CatalogType.INTERACTIVE) || catalog.getCatalogType().equals(CatalogType.INTERACTIVE_PACKAGE)) {
			myIntent = new Intent(activity, CatalogViewerActivity.class);
			myIntent.putExtra("EXTRA_LIBRARY_LOAD_INFO", catalog.getLibrary().getLibraryLoadInfo());
			myIntent.putExtra("EXTRA_LIBRARY_CATALOG_ID", catalog.getCatalogId());

			if(notificationBaseIntent != null) {
				putExtraInfoInIntent(notificationBaseIntent, myIntent);
			}
		}
		else if (catalog.getCatalogType().equals(CatalogType.PDF)) {
			File pdfFile = catalog.getLocalFile();

			// Read file from downloads folder if file does not exist in offline folder
			if (!pdfFile.exists() && catalog.getLastDownloadPathAsLocalFile() != null && catalog.getLastDownloadPathAsLocalFile().exists()) {
				pdfFile = catalog.getLastDownloadPathAsLocalFile();
			}

			ZenvaZoViewerApplication application = ZenvaZoViewerApplication.getInstance();

			// An application-supplied PDF viewer Intent takes priority. The generic ACTION_VIEW
			// below is built only when this returns null, and notification extras are copied only
			// into that generic one.
			myIntent = application.getPDFIntentForFile(pdfFile);

			if (myIntent == null) {
				auxIntent = new Intent(Intent.ACTION_VIEW);
				Uri uri = UrlUtils.openUriWithFileProvider(activity, pdfFile, catalog.getLibrary().getLibraryLoadInfo().isUsesDownloadFolder());
				auxIntent.setDataAndType(uri, "application/pdf");
				// From Android N on, the Uri is a FileProvider content Uri, so the receiving app
				// needs the grant flags to read it; NEW_TASK is added because an external viewer
				// is launched.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					auxIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					auxIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					auxIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
					auxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					auxIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				myIntent = auxIntent;

				if(notificationBaseIntent != null) {
					putExtraInfoInIntent(notificationBaseIntent, myIntent);
				}

			}
		}
		else if (catalog.getCatalogType().equals(CatalogType.FOLDER) || catalog.getCatalogType().equals(CatalogType.INTELLIGENT_FOLDER)) {
			// Click en el folder. No hacemos nada.
			myIntent = null;
		}
		else if (catalog.getCatalogType().equals(CatalogType.OTHER)) {
			File file = catalog.getLocalFile();
			// MimeTypeMap returns null for an unknown extension, in which case the Intent carries
			// the Uri with no type.
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtension(file));

			auxIntent = new Intent(Intent.ACTION_VIEW);
			Uri uri = UrlUtils.openUriWithFileProvider(activity, file, catalog.getLibrary().getLibraryLoadInfo().isUsesDownloadFolder());
			auxIntent.setDataAndType(uri, mime);
			// Unlike the PDF fallback, only read permission is granted here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				auxIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				auxIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				auxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				auxIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			myIntent = auxIntent;

			if(notificationBaseIntent != null) {
				putExtraInfoInIntent(notificationBaseIntent, myIntent);
			}

		}
		else if (catalog.getCatalogType().equals(CatalogType.WEB)) {
			// Web checks run in this order: open outside, then url mode, then web type. A catalog
			// with both flags set therefore opens outside.
			if (catalog.isOpenOutside()) {
				// Hands the URL to whatever app handles ACTION_VIEW; no notification extras are
				// copied on this path.
				myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(catalog.getUrl()));
			}
			else if (catalog.isUrlMode()) {
				myIntent = new Intent(activity, BrowserActivity.class);
				myIntent.putExtra("EXTRA_URL", catalog.getUrl());
				myIntent.putExtra("EXTRA_SHOW_NAVIGATION_BAR", catalog.isShowNavigationBar());
				myIntent.putExtra("EXTRA_SHOW_ANDROID_ZOOM_CONTROLS", catalog.isShowAndroidZoomControls());
				myIntent.putExtra("EXTRA_TITLE", catalog.getTitle());
				myIntent.putExtra("EXTRA_SHARE_SCREENSHOT", catalog.isEnableShare());
				myIntent.putExtra("EXTRA_SHOW_TITLE", catalog.isShowTitle());
				myIntent.putExtra("EXTRA_LIBRARY_LOAD_INFO", catalog.getLibrary().getLibraryLoadInfo());
				myIntent.putExtra("EXTRA_ENABLE_BACK_BUTTON", catalog.isShowBackButton());
				myIntent.putExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", catalog.isShowReloadButton());

				if (catalog.getSocialShareText() != null) {
					myIntent.putExtra("EXTRA_SHARE_TEXT", catalog.getSocialShareText());
				}

				if(notificationBaseIntent != null) {
					putExtraInfoInIntent(notificationBaseIntent, myIntent);
				}

			}
			else if (catalog.getCatalogWebType().equals(CatalogWebType.HTML)
					|| catalog.getCatalogWebType().equals(CatalogWebType.GOOGLE_MAPS)
					|| catalog.getCatalogWebType().equals(CatalogWebType.TWITTER)
					|| catalog.getCatalogWebType().equals(CatalogWebType.FACEBOOK)
					) {
				// Example: catalog id 42 gives "42/index.html". processCatalogPath resolves that
				// against the library load info, and the result is passed to the browser as its
				// URL.
				String catalogIndexPath = String.format("%s/%s", catalog.getCatalogId(), "index.html");
				String filePath = catalog.getLibrary().getLibraryLoadInfo().processCatalogPath(catalogIndexPath);

				myIntent = new Intent(activity, BrowserActivity.class);
				myIntent.putExtra("EXTRA_URL", filePath);
				myIntent.putExtra("EXTRA_SHOW_NAVIGATION_BAR", catalog.isShowNavigationBar());
				myIntent.putExtra("EXTRA_SHOW_ANDROID_ZOOM_CONTROLS", catalog.isShowAndroidZoomControls());
				myIntent.putExtra("EXTRA_TITLE", catalog.getTitle());
				myIntent.putExtra("EXTRA_SHARE_SCREENSHOT", catalog.isEnableShare());
				myIntent.putExtra("EXTRA_SHOW_TITLE", catalog.isShowTitle());
				myIntent.putExtra("EXTRA_LIBRARY_LOAD_INFO", catalog.getLibrary().getLibraryLoadInfo());
				// This second put replaces the zoom flag set a few lines above. For these web
				// types, zoom controls are therefore on only for GOOGLE_MAPS and TWITTER, whatever
				// the catalog setting.
				myIntent.putExtra("EXTRA_SHOW_ANDROID_ZOOM_CONTROLS", catalog.getCatalogWebType().equals(CatalogWebType.GOOGLE_MAPS) || catalog.getCatalogWebType().equals(CatalogWebType.TWITTER));
				myIntent.putExtra("EXTRA_ENABLE_BACK_BUTTON", catalog.isShowBackButton());
				myIntent.putExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", catalog.isShowReloadButton());

				if (catalog.getSocialShareText() != null) {
					myIntent.putExtra("EXTRA_SHARE_TEXT", catalog.getSocialShareText());
				}

				if(notificationBaseIntent != null) {
					putExtraInfoInIntent(notificationBaseIntent, myIntent);
				}

			}

			else if (catalog.getCatalogWebType().equals(CatalogWebType.WEBZIP)) {

				File indexHtmlFile = new File(catalog.getLocalFile(), "index.html");
				myIntent = new Intent(activity, BrowserActivity.class);
				myIntent.putExtra("EXTRA_URL", Uri.fromFile(indexHtmlFile).toString());
				myIntent.putExtra("EXTRA_SHOW_NAVIGATION_BAR", catalog.isShowNavigationBar());
				myIntent.putExtra("EXTRA_SHOW_ANDROID_ZOOM_CONTROLS", catalog.isShowAndroidZoomControls());
				myIntent.putExtra("EXTRA_TITLE", catalog.getTitle());
				myIntent.putExtra("EXTRA_SHARE_SCREENSHOT", catalog.isEnableShare());
				myIntent.putExtra("EXTRA_SHOW_TITLE", catalog.isShowTitle());
				myIntent.putExtra("EXTRA_LIBRARY_LOAD_INFO", catalog.getLibrary().getLibraryLoadInfo());
				myIntent.putExtra("EXTRA_ENABLE_BACK_BUTTON", catalog.isShowBackButton());
				myIntent.putExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", catalog.isShowReloadButton());

				if (catalog.getSocialShareText() != null) {
					myIntent.putExtra("EXTRA_SHARE_TEXT", catalog.getSocialShareText());
				}

				if(notificationBaseIntent != null) {
					putExtraInfoInIntent(notificationBaseIntent, myIntent);
				}

			}
			else {
				// Tratamos el resto de HTML (zip, rest...)
				File resourceFile = catalog.getLocalFile();

				// Determine mime type and open intent
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getExtension(resourceFile));
				// Any other web type opens in an external viewer chosen from the file's extension,
				// built the same way as OTHER catalogs.
				auxIntent = new Intent(Intent.ACTION_VIEW);
				Uri uri = UrlUtils.openUriWithFileProvider(activity, resourceFile, catalog.getLibrary().getLibraryLoadInfo().isUsesDownloadFolder());
				auxIntent.setDataAndType(uri, mime);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					auxIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					auxIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
					auxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					auxIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				myIntent = auxIntent;

				if(notificationBaseIntent != null) {
					putExtraInfoInIntent(notificationBaseIntent, myIntent);
				}

			}
		}
		else if (catalog.getCatalogType().equals(CatalogType.VIDEO)) {
			// Video in url mode opens in the in-app browser; otherwise the local file plays in
			// VideoActivity.
			if (catalog.isUrlMode()) {
				myIntent = new Intent(activity, BrowserActivity.class);
				myIntent.putExtra("EXTRA_URL", catalog.getUrl());
				myIntent.putExtra("EXTRA_SHOW_NAVIGATION_BAR", catalog.isShowNavigationBar());
				myIntent.putExtra("EXTRA_TITLE", catalog.getTitle());
				myIntent.putExtra("EXTRA_SHOW_TITLE", catalog.isShowTitle());
				myIntent.putExtra("EXTRA_LIBRARY_LOAD_INFO", catalog.getLibrary().getLibraryLoadInfo());
				myIntent.putExtra("EXTRA_ENABLE_BACK_BUTTON", catalog.isShowBackButton());
				myIntent.putExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", catalog.isShowReloadButton());

				if (catalog.getSocialShareText() != null) {
					myIntent.putExtra("EXTRA_SHARE_TEXT", catalog.getSocialShareText());
				}

				if(notificationBaseIntent != null) {
					putExtraInfoInIntent(notificationBaseIntent, myIntent);
				}

			}
			else {
				File videoFile = catalog.getLocalFile();

				myIntent = new Intent(activity, VideoActivity.class);
				myIntent.putExtra("EXTRA_VIDEO_URI", Uri.fromFile(videoFile));
				myIntent.putExtra("EXTRA_VIDEO_TITLE", catalog.getTitle());
				myIntent.putExtra("EXTRA_SHOW_TITLE", catalog.isShowTitle());
				myIntent.putExtra("EXTRA_SHARE_SCREENSHOT", catalog.isEnableShare());
				myIntent.putExtra("EXTRA_LIBRARY_LOAD_INFO", catalog.getLibrary().getLibraryLoadInfo());

				// The background color is an optional boxed value, so the extra is present only
				// when a color is configured.
				if (catalog.getBackgroundColor() != null) {
					myIntent.putExtra("EXTRA_BACKGROUND_COLOR", catalog.getBackgroundColor().intValue());
				}

				if(notificationBaseIntent != null) {
					putExtraInfoInIntent(notificationBaseIntent, myIntent);
				}

			}
		}
		else {
			myIntent = null;
		}
		return myIntent;
	}


	/**
	 * Asks CDSManager whether the application may open content and reacts to the three listener
	 * outcomes. Each outcome posts its work to handler, so the dialog or the open runs on the
	 * handler's thread whichever thread invokes the listener.
	 */
	public static void checkPDFAvailability(final Handler handler, final Activity activity, final LibraryCatalog catalog, final boolean finishParentActivity, final Intent notificationBaseIntent) {
		final LibraryLoadInfo libraryLoadInfo = catalog.getLibrary().getLibraryLoadInfo();

		CDSManager cdsManager = new CDSManager(activity);

		cdsManager.checkAppAvailability(libraryLoadInfo, new ICOICheckAvailabilityListener() {
			@Override
			public void applicationCompletelyBlocked(final String errorMessage) {
				// A blocked app shows a non-cancelable error and finishes the activity when OK is
				// pressed. A null server message falls back to the translated application-blocked
				// text.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showErrorMessage(activity,
								(errorMessage != null ? errorMessage : I18nUtils.getTranslatedResource(R.string.TR_APPLICATION_BLOCKED)),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.finish();
									}
								});
					}
				});

			}

			@Override
			public void applicationUpdatesBlocked(final String errorMessage) {
				// Blocked updates are handled exactly like a fully blocked app, including the same
				// fallback text.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showErrorMessage(activity,
								(errorMessage != null ? errorMessage : I18nUtils.getTranslatedResource(R.string.TR_APPLICATION_BLOCKED)),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.finish();
									}
								});
					}
				});
			}

			// Any available response opens the catalog; the publication limit passed in is not
			// checked here.
			@Override
			public void applicationAvailableWithLimitPublications(Integer availablePublications) {
				// Llegados aquí, todo es válido, abrimos
				handler.post(new Runnable() {
					@Override
					public void run() {
						doOpenCatalog(activity, catalog, finishParentActivity, notificationBaseIntent);
					}
				});

			}
		});
	}

	/**
	 * Muestra un mensaje de error.
	 *
	 * @param activity
	 * @param message
	 */
	protected static void showErrorMessage(Activity activity, String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(I18nUtils.getTranslatedResource(R.string.TR_ERROR));
		builder.setMessage(message);
		// Back presses and outside taps don't dismiss the dialog. The only way out is the OK
		// button, which runs listener.
		builder.setCancelable(false);
		builder.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK), listener);
		builder.show();
	}


	/**
	 * Does nothing unless notifications are enabled in the application. When they are, it records
	 * the open time on the Parse installation and then moves the notification extras into
	 * myIntent.
	 */
	public static void putExtraInfoInIntent(Intent notificationBaseIntent, Intent myIntent) {
		if(ZenvaZoViewerApplication.getInstance().areEnabledNotifications()) {
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			if (null != installation) {
				installation.put(ZenvaZoConstants.PARSE_APERTURA_APP, new Date());
				// saveEventually queues the save, so the timestamp may be stored after this method
				// returns, once the Parse SDK can reach its server.
				installation.saveEventually();
			}
			copyNotificationExtras(notificationBaseIntent, myIntent);
		}
	}

	/**
	 * Configures a ZXing scan limited to QR codes, with a beep, a saved barcode image and unlocked
	 * orientation. The scan result comes back to the activity's onActivityResult.
	 */
	public static void doLaunchQRActivityWithPermissions(Activity activity) {
		final IntentIntegrator integrator = new IntentIntegrator(activity);
		integrator.setBarcodeImageEnabled(true);
		integrator.setBeepEnabled(true);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
		integrator.setOrientationLocked(false);

		integrator.initiateScan();
	}

	/**
	 * Moves rather than copies. Each of the five notification extras present in notificationIntent
	 * is put into intent and removed from the source, so a second call on the same notification
	 * intent transfers nothing.
	 */
	public static void copyNotificationExtras(Intent notificationIntent, Intent intent) {
		ArrayList<String> extrasName = getExtraNotificationNames();

		LogUtils.d("In copyNotificationExtras");

		for (String extraName:extrasName) {
			if (notificationIntent.hasExtra(extraName)) {
				// Values are read with getString, which returns null for a non-String extra, so
				// such an extra arrives as null.
				intent.putExtra(extraName, notificationIntent.getExtras().getString(extraName));
				notificationIntent.removeExtra(extraName);
			}
		}
	}

	/**
	 * Removes the same five notification keys from intent and leaves its other extras in place.
	 */
	public static void clearNotificationIntentExtras(Intent intent) {
		ArrayList<String> extrasName = getExtraNotificationNames();

		LogUtils.d("In clearIntentExtras");
		for (String extraName:extrasName) {
			if (intent.hasExtra(extraName)) {
				intent.removeExtra(extraName);
			}
		}
	}

	/**
	 * Builds a fresh list on each call. It holds the keys shared by copyNotificationExtras and
	 * clearNotificationIntentExtras, so adding a key here affects both.
	 */
	private static ArrayList<String> getExtraNotificationNames() {
		ArrayList<String> names = new ArrayList<String>();

		names.add(ZenvaZoConstants.EXTRA_NOTIFICATION_MESSAGE);
		names.add(ZenvaZoConstants.EXTRA_NOTIFICATION_TITLE);
		names.add(ZenvaZoConstants.EXTRA_NOTIFICATION_TYPE);
		names.add(ZenvaZoConstants.EXTRA_NOTIFICATION_ISSUE_ID);
		names.add(ZenvaZoConstants.EXTRA_NOTIFICATION_URL);

		return names;
	}

	/**
	 * Reads library info from the launching activity's extras. When both the username and password
	 * extras are present, it stores them in the application cache under that library's id.
	 */
	public static void processStartAppExtras(Activity activity) {
		// Any exception while reading or storing is caught and ignored, so this method never
		// throws to its caller.
		try {
			LibraryLoadInfo libraryLoadInfo = LibraryLoadInfo.createFromApplicationExtras(activity);

			// A null load info means there is no library to key the credentials by, so nothing is
			// stored.
			if (libraryLoadInfo != null) {
				if (activity.getIntent().hasExtra(ZenvaZoConstants.EXTRA_USERNAME) && activity.getIntent().hasExtra(ZenvaZoConstants.EXTRA_PASSWORD)) {
					ZenvaZoViewerApplicationCache.getInstance().setCurrentUsernameForLibraryId(activity.getIntent().getStringExtra(ZenvaZoConstants.EXTRA_USERNAME), libraryLoadInfo.getLibraryId());
					ZenvaZoViewerApplicationCache.getInstance().setCurrentPasswordForLibraryId(activity.getIntent().getStringExtra(ZenvaZoConstants.EXTRA_PASSWORD), libraryLoadInfo.getLibraryId());
				}
			}
		}
		catch (Exception ex) {
			// Do nothing
		}
	}
}
