/*
 * Shows the library's help images as a swipeable flow, choosing the landscape or portrait set once
 * in onCreate from the current orientation for the library. A BaseAdapter feeds the ViewFlow one
 * full-size ImageView per image, and a circle indicator tracks the page. The library comes from
 * the load info extra and is also what getCurrentLibrary returns.
 */
package com.zenmeren.cointeractiveviewer.activities.help;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.ActionBarBaseActivity;
import com.zenmeren.cointeractiveviewer.activities.library.LibraryMenuActivity;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;
import com.zenmeren.cointeractiveviewer.utils.GenericUtils;
import com.zenmeren.commons.i18n.I18nUtils;
import com.zenmeren.genericviewflow.CircleFlowIndicator;
import com.zenmeren.genericviewflow.ViewFlow;

import java.util.ArrayList;

/**
 * The library's help images for the current orientation, one at a time.
 */
public class HelpActivity extends ActionBarBaseActivity {

    /**
     * Set in onCreate from the load info, then read by the orientation check and by
     * getCurrentLibrary.
     */
    private Library library;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LibraryLoadInfo libraryLoadInfo = getIntent().getParcelableExtra(LibraryMenuActivity.EXTRA_LIBRARY_LOAD_INFO);
        library = libraryLoadInfo.getCachedLibrary();
        setContentView(R.layout.activity_help);
        setActionBarTitle(I18nUtils.getTranslatedResource(R.string.TR_AYUDA));
        setUpButton(true);

        // The set is fixed for this activity instance; an empty list gives the adapter a count of
        // zero.
        final ArrayList<ImageContainer> images = COIUIUtils.isCurrentOrientationForLibraryLandscape(this, library)
                ? library.getHorizontalInfoImageContainers() : library.getVerticalInfoImageContainers();
        ViewFlow viewFlow = (ViewFlow) findViewById(R.id.help_viewflow);
        viewFlow.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh view is built on every call and convertView is ignored, so the bitmap is
                // decoded again each time a page is built.
                ImageView imageView = new ImageView(HelpActivity.this);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The display width in pixels is passed as the target width, for example 1080 on a
                // screen 1080 pixels wide.
                imageView.setImageBitmap(GenericUtils.decodeImage(images.get(position), getResources().getDisplayMetrics().widthPixels));
                return imageView;
            }
        });
        viewFlow.setFlowIndicator((CircleFlowIndicator) findViewById(R.id.help_viewflow_indicator));
    }

    @Override
    public Library getCurrentLibrary() {
        return library;
    }
}
