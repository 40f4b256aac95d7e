package com.zenmeren.cointeractiveviewer.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;

import java.io.File;

public class UrlUtils {

    public static Uri openUriWithFileProvider(Context context, File resourceFile, boolean usesDownloadFolder) {
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(resourceFile);
        } else {
            String packageName = ZenvaZoViewerApplication.getInstance().getApplicationContext().getPackageName();
            // Example: package "com.example.app" gives authority "com.example.app.provider", which
            // must match a provider declared in the manifest.
            String provider = packageName + ".provider";
            uri = FileProvider.getUriForFile(context, provider, resourceFile);
        }
        return uri;
    }

}
