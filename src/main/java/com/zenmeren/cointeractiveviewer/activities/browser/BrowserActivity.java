/*
 * Builds the whole screen in onCreate from intent extras: what to load, which controls show, and
 * what the share button sends. The url field is kept after path conversion, so the reload button
 * can load it again. Back presses and link taps stay inside the WebView, and share builds an
 * ACTION_SEND chooser that can carry a PNG drawn from the WebView.
 */
package com.zenmeren.cointeractiveviewer.activities.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.UrlUtils;
import com.zenmeren.commons.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows EXTRA_URL (a web address, a file URI, or a path on this device) in a WebView, with the
 * title, navigation bar, zoom controls and share button the extras ask for.
 */
public class BrowserActivity extends Activity {

    private WebView webView;
    /**
     * The starting address after path conversion; the reload button loads it again, so that button
     * acts as a home button.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        final Intent intent = getIntent();

        url = intent.getStringExtra("EXTRA_URL");
        if (url != null && url.startsWith("/")) {
            url = Uri.fromFile(new File(url)).toString();
        }

        TextView titleView = (TextView) findViewById(R.id.browser_title);
        titleView.setText(intent.getStringExtra("EXTRA_TITLE"));
        // The title shows unless EXTRA_SHOW_TITLE is false; the other switches below default to
        // hidden.
        titleView.setVisibility(intent.getBooleanExtra("EXTRA_SHOW_TITLE", true) ? View.VISIBLE : View.GONE);

        final boolean shareScreenshot = intent.getBooleanExtra("EXTRA_SHARE_SCREENSHOT", false);
        final String shareText = intent.getStringExtra("EXTRA_SHARE_TEXT");
        View shareButton = findViewById(R.id.browser_share);
        // The button appears when a screenshot is asked for or a share text is given; with neither
        // there is nothing to send.
        shareButton.setVisibility(shareScreenshot || shareText != null ? View.VISIBLE : View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(shareScreenshot, shareText);
            }
        });

        findViewById(R.id.browser_navigation_bar).setVisibility(intent.getBooleanExtra("EXTRA_SHOW_NAVIGATION_BAR", false) ? View.VISIBLE : View.GONE);
        View backButton = findViewById(R.id.browser_back);
        backButton.setVisibility(intent.getBooleanExtra("EXTRA_ENABLE_BACK_BUTTON", false) ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on the first page of the history.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        View reloadButton = findViewById(R.id.browser_reload);
        reloadButton.setVisibility(intent.getBooleanExtra("EXTRA_ENABLE_HOMEPAGE_BUTTON", false) ? View.VISIBLE : View.GONE);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the starting address again, not the page shown now.
                webView.loadUrl(url);
            }
        });

        webView = (WebView) findViewById(R.id.browser_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Needed so that converted device paths and file URIs can load.
        settings.setAllowFileAccess(true);
        boolean zoomControls = intent.getBooleanExtra("EXTRA_SHOW_ANDROID_ZOOM_CONTROLS", false);
        settings.setSupportZoom(zoomControls);
        settings.setBuiltInZoomControls(zoomControls);
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first, and closes the screen only when there is no
        // history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shares the share text and, when asked, a picture of the page.
     */
    private void share(boolean shareScreenshot, String shareText) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (shareText != null) {
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }
        if (shareScreenshot) {
            try {
                // Math.max(1, ...) keeps createBitmap from getting a zero size, which it rejects,
                // when the view has not been laid out yet.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, webView.getWidth()), Math.max(1, webView.getHeight()), Bitmap.Config.ARGB_8888);
                webView.draw(new Canvas(bitmap));
                // One fixed file name, so each share overwrites the previous picture.
                File file = new File(getFilesDir(), "screenshot.png");
                OutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    // Closed in finally, so the stream is released even when compress throws.
                    out.close();
                }
                LibraryLoadInfo libraryLoadInfo = getIntent().getParcelableExtra("EXTRA_LIBRARY_LOAD_INFO");
                // The flag passed to openUriWithFileProvider comes from the load info's download
                // folder setting, and is false when the EXTRA_LIBRARY_LOAD_INFO extra is absent.
                intent.putExtra(Intent.EXTRA_STREAM, UrlUtils.openUriWithFileProvider(this, file, libraryLoadInfo != null && libraryLoadInfo.isUsesDownloadFolder()));
                // With a picture the type becomes image/png in place of text/plain; any share text
                // stays in EXTRA_TEXT.
                intent.setType("image/png");
                // Lets the app the user picks read the provider URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IOException e) {
                // On a write error the share still goes out with text only, since EXTRA_STREAM and
                // the image type are set only after the file is written.
                LogUtils.e(e);
            }
        }
        // A null chooser title leaves the system's default title.
        startActivity(Intent.createChooser(intent, null));
    }
}
