/*
 * Talks to the content delivery server for two answers: which catalogs of a library the user may
 * open, and whether this application build may run. retrieveValidApplicationPublicationIds first
 * settles the credentials, from the cache, the default user or a login dialog. It then hands them
 * to requestValidApplicationPublications, which posts them on a worker thread and stores or clears
 * the user's own credentials by the answer. checkAppAvailability sends a GET with the library,
 * package and version. Both go through requestJSON, and every failure, a timeout included, reaches
 * the listener as a callback rather than an exception.
 */
package com.zenmeren.cointeractiveviewer.cds;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.CDSValidApplicationPublicationInfo;
import com.zenmeren.cointeractiveviewer.cds.webservice.validapplicationpublications.ICDSValidApplicationPublicationsListener;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.webservice.checkavailability.ICOICheckAvailabilityListener;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.commons.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Client of the publisher's content delivery server (CDS). Requests run on their own thread and
 * the listeners are called there; the login dialog runs on the main thread.
 * <p>
 * Protocol, answers in JSON:
 * <ul>
 * <li>POST {loadInfo CDS base url}/{list valid application publications path}, form fields
 * libraryId, username, password (through LibraryLoadInfo.processPassword):
 * {"result":"OK","fullAccess":bool,"publications":["catalogId",...]} or
 * {"result":"ERROR","message":"..."}.</li>
 * <li>GET {application CDS base url}/coicds-check-app-availability?libraryId=&amp;applicationId=&amp;applicationVersion=:
 * {"status":"AVAILABLE"|"UPDATES_BLOCKED"|"BLOCKED","message":"...","limitPublications":n}.</li>
 * </ul>
 */
public class CDSManager {

    /**
     * The CDS user of visitors who have not logged in, used where the load info allows it.
     */
    private static final String DEFAULT_USERNAME = "default";
    /**
     * Sent only with rememberCredentials false, so the default user is never written to the cache.
     */
    private static final String DEFAULT_PASSWORD = "default";

    private static final String CHECK_APP_AVAILABILITY_PATH = "coicds-check-app-availability";
    /**
     * 15 seconds, applied both to connecting and to each read, so a stalled server fails instead
     * of holding the worker thread.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Used for the dialog views and the package name; showing the dialog needs a context that can
     * host one, such as an activity.
     */
    private final Context context;

    public CDSManager(Context context) {
        this.context = context;
    }

    /**
     * Uses the stored credentials of the library, else the default user when both the caller and
     * the load info allow it, else asks for credentials in a login dialog.
     */
    public void retrieveValidApplicationPublicationIds(final LibraryLoadInfo loadInfo,
                                                       boolean useDefaultUser,
                                                       final ICDSValidApplicationPublicationsListener listener) {
        ZenvaZoViewerApplicationCache cache = ZenvaZoViewerApplicationCache.getInstance();
        // A cached username means an earlier login was accepted, and its password comes from the
        // same cache.
        String username = cache.getCurrentUsernameForLibraryId(loadInfo.getLibraryId());
        if (username != null) {
            requestValidApplicationPublications(loadInfo, username,
                    cache.getCurrentPasswordForLibraryId(loadInfo.getLibraryId()), true, listener);
        } else if (useDefaultUser && loadInfo.isCdsUsesDefaultUsername()) {
            // This fallback needs both the caller's flag and the load info's; if either is false
            // the user is asked to log in.
            requestValidApplicationPublications(loadInfo, DEFAULT_USERNAME, DEFAULT_PASSWORD, false, listener);
        } else {
            // The dialog must be built on the main thread, and this method may be called from a
            // worker, so the call is posted there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLoginDialog(loadInfo, listener);
                }
            });
        }
    }

    private void showLoginDialog(final LibraryLoadInfo loadInfo,
                                 final ICDSValidApplicationPublicationsListener listener) {
        final EditText usernameText = new EditText(context);
        usernameText.setHint(I18nUtils.getTranslatedResource(R.string.TR_USUARIO));
        usernameText.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText passwordText = new EditText(context);
        passwordText.setHint(I18nUtils.getTranslatedResource(R.string.TR_CONTRASENA));
        // Combining the text class with the password variation masks the typed characters.
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(usernameText);
        layout.addView(passwordText);

        new AlertDialog.Builder(context)
                .setTitle(I18nUtils.getTranslatedResource(R.string.TR_LOGIN))
                .setView(layout)
                .setPositiveButton(I18nUtils.getTranslatedResource(R.string.TR_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The username is trimmed, and the password is sent as typed.
                        requestValidApplicationPublications(loadInfo,
                                usernameText.getText().toString().trim(),
                                passwordText.getText().toString(), true, listener);
                    }
                })
                .setNegativeButton(I18nUtils.getTranslatedResource(R.string.TR_CANCELAR), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.validApplicationPublicationsCancelledLogin();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with back or an outside tap also counts as a cancelled login,
                        // so the listener is not left waiting.
                        listener.validApplicationPublicationsCancelledLogin();
                    }
                })
                .show();
    }

    /**
     * The user's own credentials (rememberCredentials) are stored when the CDS accepts them and
     * cleared when it refuses them, so a refused login is asked for again.
     */
    private void requestValidApplicationPublications(final LibraryLoadInfo loadInfo,
                                                     final String username,
                                                     final String password,
                                                     final boolean rememberCredentials,
                                                     final ICDSValidApplicationPublicationsListener listener) {
        new Thread() {
            @Override
            public void run() {
                String libraryId = loadInfo.getLibraryId();
                JSONObject answer;
                // Stays empty when the answer has no publications array.
                ArrayList<CDSValidApplicationPublicationInfo> infos = new ArrayList<CDSValidApplicationPublicationInfo>();
                try {
                    // processPassword is applied only for the request. The cache keeps the typed
                    // form, so a remembered password is processed again on each later request.
                    answer = requestJSON(String.format("%s/%s", loadInfo.getCdsBaseUrl(), loadInfo.getListValidApplicationPublicationsPath()),
                            String.format("libraryId=%s&username=%s&password=%s",
                                    encode(libraryId), encode(username), encode(loadInfo.processPassword(password))));
                    JSONArray publications = answer.optJSONArray("publications");
                    // The null check lets an answer without publications, such as an ERROR answer,
                    // pass with an empty list.
                    for (int i = 0; publications != null && i < publications.length(); i++) {
                        infos.add(new CDSValidApplicationPublicationInfo(publications.getString(i)));
                    }
                } catch (Exception e) {
                    // Network, HTTP status and JSON errors all land here before the cache is
                    // touched, so remembered credentials survive a failed connection.
                    LogUtils.e(e);
                    // No server message: the kiosk then keeps its cached library.
                    listener.validApplicationPublicationsExceptionRetrieving(null);
                    return;
                }

                ZenvaZoViewerApplicationCache cache = ZenvaZoViewerApplicationCache.getInstance();
                // Any result other than OK, a missing one included, counts as refused.
                boolean accepted = "OK".equals(answer.optString("result"));
                if (rememberCredentials) {
                    // A refusal stores null, so the next retrieve finds no username and falls back
                    // to the default user or the dialog.
                    cache.setCurrentUsernameForLibraryId(accepted ? username : null, libraryId);
                    cache.setCurrentPasswordForLibraryId(accepted ? password : null, libraryId);
                }
                if (accepted) {
                    // For {"result":"OK","fullAccess":true,"publications":["a","b"]} the listener
                    // gets two infos and true; a missing fullAccess gives false.
                    listener.validApplicationPublicationsRetrievedWithFullAccess(infos, answer.optBoolean("fullAccess"));
                } else {
                    listener.validApplicationPublicationsErrorRetrieving(messageOf(answer));
                }
            }
        }.start();
    }

    /**
     * The application's licence check against the server of the application's settings. Only an
     * AVAILABLE answer lets the application go on: a server that can't be reached or an answer that
     * can't be read counts as completely blocked.
     */
    public void checkAppAvailability(final LibraryLoadInfo loadInfo, final ICOICheckAvailabilityListener listener) {
        final ZenvaZoViewerApplication application = ZenvaZoViewerApplication.getInstance();
        new Thread() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    answer = requestJSON(String.format("%s/%s?libraryId=%s&applicationId=%s&applicationVersion=%s",
                            application.getCDSBaseUrl(), CHECK_APP_AVAILABILITY_PATH, encode(loadInfo.getLibraryId()),
                            encode(context.getPackageName()), encode(application.getApplicationVersion())), null);
                } catch (Exception e) {
                    LogUtils.e(e);
                    // No message is passed, because none came from the server.
                    listener.applicationCompletelyBlocked(null);
                    return;
                }

                String status = answer.optString("status");
                if ("AVAILABLE".equals(status)) {
                    // An absent limit becomes null rather than 0: {"status":"AVAILABLE"} gives
                    // null, and adding "limitPublications":5 gives 5.
                    listener.applicationAvailableWithLimitPublications(answer.has("limitPublications")
                            ? answer.optInt("limitPublications") : null);
                } else if ("UPDATES_BLOCKED".equals(status)) {
                    listener.applicationUpdatesBlocked(messageOf(answer));
                } else {
                    // Any other status, whether BLOCKED, unknown or missing, blocks completely.
                    listener.applicationCompletelyBlocked(messageOf(answer));
                }
            }
        }.start();
    }

    private static String messageOf(JSONObject answer) {
        // isNull is true both for a missing key and for JSON null, so either one yields null
        // instead of the text "null" that optString would return.
        return answer.isNull("message") ? null : answer.optString("message");
    }

    private static String encode(String value) throws IOException {
        // A null value is sent as an empty parameter. The IOException comes from the charset
        // lookup, whose failure is an UnsupportedEncodingException.
        return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }

    /**
     * A GET, or a form POST when formBody is given, whose 200 answer is a JSON object.
     */
    private static JSONObject requestJSON(String url, String formBody) throws IOException, JSONException {
        // Nothing is sent until an output stream or the response code is requested, so the
        // settings below still apply.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (formBody != null) {
                // Output must be enabled and the header set before the output stream is opened,
                // because opening it starts the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(formBody.getBytes("UTF-8"));
                out.close();
            }
            // Any code but 200, 204 included, becomes an IOException naming the code and the URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format("HTTP %d from %s", connection.getResponseCode(), url));
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies the whole body in 4096-byte chunks until the stream signals its end with -1.
            while ((read = in.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            in.close();
            // A body that is not a JSON object, such as an array, throws JSONException.
            return new JSONObject(content.toString("UTF-8"));
        } finally {
            // Runs on success and on any throw, releasing the connection.
            connection.disconnect();
        }
    }
}
