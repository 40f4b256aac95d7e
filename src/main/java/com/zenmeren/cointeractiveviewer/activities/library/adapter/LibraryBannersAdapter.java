/*
 * Turns each banner into a fixed-size ImageView whose image is fitted inside that size and whose
 * tap is forwarded to the listener. The banners, the size and the listener are set separately. The
 * size must be set before the first getView call, and the list starts empty, so the count is zero
 * until setBanners is called.
 */
package com.zenmeren.cointeractiveviewer.activities.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.library.LibraryBanner;
import com.zenmeren.cointeractiveviewer.utils.GenericUtils;

import java.util.ArrayList;

/**
 * One view a banner: its image at the given size. A tap reports the banner to the listener.
 */
public class LibraryBannersAdapter extends BaseAdapter {

    public interface ILibraryBannersAdapterListener {
        void libraryBannerSelected(LibraryBanner libraryBanner);
    }

    private final Context context;
    private ArrayList<LibraryBanner> banners = new ArrayList<>();
    private Size size;
    private ILibraryBannersAdapterListener listener;

    public LibraryBannersAdapter(Context context) {
        this.context = context;
    }

    public void setBanners(ArrayList<LibraryBanner> banners) {
        // Replaces the list without notifying the view; the caller must refresh it.
        this.banners = banners;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public void setListener(ILibraryBannersAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public Object getItem(int position) {
        return banners.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new view is built on every call and the recycled one is ignored, so each banner
        // carries its own click listener.
        ImageView imageView = new ImageView(context);
        final LibraryBanner banner = banners.get(position);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(size.getWidth(), size.getHeight()));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The target width is passed to the decoder, then FIT_CENTER scales the image to fit
        // inside the width-by-height box without cropping.
        imageView.setImageBitmap(GenericUtils.decodeImage(banner.getImageContainer(), size.getWidth()));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.libraryBannerSelected(banner);
            }
        });
        return imageView;
    }
}
