// Stand-in for the maker's commons library (not available): string resources in the language
// the current library chose, resolved through a Resources localized to that language.
package com.zenmeren.commons.i18n;

import android.content.Context;
import android.content.res.Configuration;

import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;

import java.util.Locale;

public class I18nUtils {

    private static String language;
    private static Context localizedContext;
    private static Context localizedFrom;

    /**
     * The language (ISO code) the translated resources are read in; null reads the device's own.
     */
    public static synchronized void setLanguage(String languageCode) {
        language = languageCode;
        localizedContext = null;
    }

    public static synchronized String getTranslatedResource(int resId) {
        Context application = ZenvaZoViewerApplication.getInstance();
        if (language == null) {
            return application.getString(resId);
        }
        if (localizedContext == null || localizedFrom != application) {
            Configuration configuration = new Configuration(application.getResources().getConfiguration());
            configuration.setLocale(new Locale(language));
            localizedContext = application.createConfigurationContext(configuration);
            localizedFrom = application;
        }
        return localizedContext.getResources().getString(resId);
    }
}
