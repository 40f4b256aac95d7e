package com.zenmeren.cointeractiveviewer.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.ZenvaZoConstants;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.LibraryOpenUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.LogUtils;
import com.zenmeren.commons.utils.StringUtils;

/**
 * A push message that arrives while the screen is open: a local broadcast named
 * ZenvaZoViewerApplication.getNewNotificationIntentName() whose extras are the payload keys
 * NOTIFICACIONES_TITLE, _MESSAGE, _TYPE, _URL and _ID. Its text is shown in a dialog that offers
 * the url of a url message or the issue (a downloaded catalog of the screen's library) of an issue
 * message.
 */
public class ActivitiyNotificationBroadcastMessageReceiver extends BroadcastReceiver {

    private final Activity activity;
    private final Handler handler;

    public ActivitiyNotificationBroadcastMessageReceiver(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                String type = intent.getStringExtra(ZenvaZoConstants.NOTIFICACIONES_TYPE);
                Runnable offer = null;
                final String url = intent.getStringExtra(ZenvaZoConstants.NOTIFICACIONES_URL);
                if (ZenvaZoConstants.NOTIFICACIONES_TYPE_URL.equals(type) && !StringUtils.isEmpty(url)) {
                    offer = new Runnable() {
                        @Override
                        public void run() {
                            openUrl(activity, url);
                        }
                    };
                } else if (ZenvaZoConstants.NOTIFICACIONES_TYPE_ISSUE.equals(type)) {
                    final LibraryCatalog issue = findOpenableIssue(activity, null,
                            intent.getStringExtra(ZenvaZoConstants.NOTIFICACIONES_ID));
                    if (issue != null) {
                        offer = new Runnable() {
                            @Override
                            public void run() {
                                LibraryOpenUtils.openCatalog(activity, issue, false, null);
                            }
                        };
                    }
                }
                String message = intent.getStringExtra(ZenvaZoConstants.NOTIFICACIONES_MESSAGE);
                if (!StringUtils.isEmpty(message) || offer != null) {
                    showMessage(activity, intent.getStringExtra(ZenvaZoConstants.NOTIFICACIONES_TITLE), message, offer);
                }
            }
        });
    }

    /**
     * A start from a notification: its message is shown, its url opened or its issue opened (with
     * the intent, whose notification extras go on to the opened screen), then the notification
     * extras left on the intent are cleared so they are not acted on again.
     */
    public static void actOnStartIntent(Activity activity, Intent intent) {
        String message = intent.getStringExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_MESSAGE);
        String type = intent.getStringExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_TYPE);
        String url = intent.getStringExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_URL);
        if (!StringUtils.isEmpty(message)) {
            showMessage(activity, intent.getStringExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_TITLE), message, null);
        }
        if (ZenvaZoConstants.NOTIFICACIONES_TYPE_URL.equals(type) && !StringUtils.isEmpty(url)) {
            openUrl(activity, url);
        } else if (ZenvaZoConstants.NOTIFICACIONES_TYPE_ISSUE.equals(type)) {
            LibraryCatalog issue = findOpenableIssue(activity, intent,
                    intent.getStringExtra(ZenvaZoConstants.EXTRA_NOTIFICATION_ISSUE_ID));
            if (issue != null) {
                LibraryOpenUtils.openCatalog(activity, issue, false, intent);
            }
        }
        LibraryOpenUtils.clearNotificationIntentExtras(intent);
    }

    /**
     * The downloaded (or web) catalog with the id in the screen's library or, before the screen
     * has one, in the cached library of the start intent's load info or of the app's settings.
     */
    private static LibraryCatalog findOpenableIssue(Activity activity, Intent startIntent, String catalogId) {
        if (StringUtils.isEmpty(catalogId)) {
            return null;
        }
        Library library = activity instanceof ActionBarBaseActivity
                ? ((ActionBarBaseActivity) activity).getCurrentLibrary() : null;
        if (library == null && startIntent != null) {
            LibraryLoadInfo libraryLoadInfo = startIntent.getParcelableExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO);
            try {
                if (libraryLoadInfo == null) {
                    libraryLoadInfo = LibraryLoadInfo.createFromApplicationExtras(activity);
                }
                library = libraryLoadInfo.getCachedLibrary();
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
        LibraryCatalog catalog = library != null ? library.getCatalogWithId(catalogId) : null;
        return catalog != null && catalog.isDownloadedOrIsUrl() ? catalog : null;
    }

    private static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LogUtils.e(e);
        }
    }

    private static void showMessage(Activity activity, String title, String message, final Runnable offer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringUtils.isEmpty(title) ? I18nUtils.getTranslatedResource(R.string.TR_AVISO) : title)
                .setMessage(message);
        if (offer != null) {
            builder.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    offer.run();
                }
            });
            builder.setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), null);
        } else {
            builder.setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK), null);
        }
        builder.show();
    }
}
