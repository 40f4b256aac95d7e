/*
 * Holds the settings of a catalog action that opens another Android app: a package name, a deep
 * link and an install URL, each set on its own and null until set.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions;

public class OpenExternalAppAction extends BaseCatalogAction {
    /**
     * Filled from element text by the matching SAX parser delegate.
     */
    private String androidPackage;
    private String androidDeepLink;
    private String androidInstallUrl;

    public String getAndroidPackage() {
        return androidPackage;
    }

    public void setAndroidPackage(String androidPackage) {
        this.androidPackage = androidPackage;
    }

    public String getAndroidDeepLink() {
        return androidDeepLink;
    }

    public void setAndroidDeepLink(String androidDeepLink) {
        this.androidDeepLink = androidDeepLink;
    }

    public String getAndroidInstallUrl() {
        return androidInstallUrl;
    }

    public void setAndroidInstallUrl(String androidInstallUrl) {
        this.androidInstallUrl = androidInstallUrl;
    }
}
