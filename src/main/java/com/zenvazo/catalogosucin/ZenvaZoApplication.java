/*
 * Application subclass that overrides two viewer hooks, supplying SplashActivity as the start
 * activity and a drawable for the single-issue download icon.
 */
package com.zenvazo.catalogosucin;

import com.zenvazo.catalogosucin.activities.SplashActivity;
import com.zenmeren.cointeractiveviewer.ZenvaZoViewerApplication;

public class ZenvaZoApplication extends ZenvaZoViewerApplication {

    @Override
    public Class getStartActivityClass() {
        return SplashActivity.class;
    }

    @Override
    public int getSingleIssueAppDownloadIcon() {
        return R.drawable.single_issue_app_icon;
    }

}
