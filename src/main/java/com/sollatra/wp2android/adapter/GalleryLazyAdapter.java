/*
 * Supplies one ImageView per URL in the given array to a gallery widget and hands each view to an
 * ImageLoader that fills it. The constructor reads the theme's gallery item background attribute
 * once and then recycles the attribute array. getView reuses recycled views and re-tags each one
 * with its current URL before requesting the image.
 */
package com.sollatra.wp2android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sollatra.wp2android.R;
import com.sollatra.wp2android.support.ImageLoader;

public class GalleryLazyAdapter extends BaseAdapter {
    private Context mContext;
    private ImageLoader imageLoader;
    private String[] imagesUrl;
    int mGalleryItemBackground;

    public GalleryLazyAdapter(Context c, String[] images) {
        // Builds a new ImageLoader on the same context.
        this(c, images, new ImageLoader(c));
    }

    public GalleryLazyAdapter(Context c, String[] images, ImageLoader loader) {
        mContext = c;
        imagesUrl = images;
        imageLoader = loader;
        TypedArray attr = mContext.obtainStyledAttributes(R.styleable.Gallery);
        // Falls back to 0 when the theme does not define the attribute.
        mGalleryItemBackground = attr.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
        attr.recycle();
    }

    public int getCount() {
        return imagesUrl.length;
    }

    public Object getItem(int position) {
        // Returns the position itself, not the URL at that position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
                    Gallery.LayoutParams.WRAP_CONTENT));
        } else {
            imageView = (ImageView) convertView;
        }
        // The tag is replaced on every call, so a recycled view carries the URL of its new
        // position rather than its previous one.
        imageView.setTag(imagesUrl[position]);
        // The cast requires the constructor's context to be an Activity; any other context throws
        // ClassCastException here.
        imageLoader.displayImage(imagesUrl[position], (Activity) mContext, imageView);

        return imageView;
    }
}
