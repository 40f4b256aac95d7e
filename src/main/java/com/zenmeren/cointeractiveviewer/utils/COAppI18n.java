package com.zenmeren.cointeractiveviewer.utils;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.i18n.I18nUtils;

public class COAppI18n {

    /**
     * The texts of the app are read in the library's current language from now on.
     */
    public static void configureLanguageForLibrary(Library library) {
        I18nUtils.setLanguage(library.getCurrentLanguage());
    }
}
