/*
 * Shows the images of one stored item in a full-screen ImageSwitcher above a Gallery strip, and
 * lets the user set the selected image as the wallpaper. onCreate loads the item's url list
 * through DataHelper, moves the url it was opened with to the front, and wires up the switcher,
 * gallery and button. Each gallery selection shows the bitmap from the shared MemoryCache, or
 * starts a DownloadImagesTask that fills the cache and then shows the bitmap if it is still
 * selected. The wallpaper button reads only that cache, so it does nothing until the current image
 * has arrived.
 */
package com.sollatra.wp2android.activity;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sollatra.wp2android.R;
import com.sollatra.wp2android.adapter.GalleryLazyAdapter;
import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.support.ImageLoader;
import com.sollatra.wp2android.support.MemoryCache;
import com.sollatra.wp2android.support.Utils;
import com.sollatra.wp2android.xml.XMLItem;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageSwitcherActivity extends BaseActivity implements AdapterView.OnItemSelectedListener,
        ViewSwitcher.ViewFactory {

    private ImageSwitcher mSwitcher;
    /**
     * Gallery positions index into this array, and each url is the cache key for its bitmap; after
     * sort, the opening url is at index 0.
     */
    private String[] urls;
    Bitmap image;
    /**
     * Set on every selection; download tasks compare their own position with it before showing
     * their result.
     */
    int currentPosition;
    /**
     * Shared instance from getInstance; the button, the selection handler and the download tasks
     * all read or write it by url.
     */
    public MemoryCache memoryCache;
    private ImageLoader imageLoader;
    /**
     * Becomes true on the first selection made off Wi-Fi and is never set back, so every later
     * task also gets true.
     */
    boolean resize = false;
    DataHelper data;

    public void onCreate(Bundle savedInstanceState) {
        memoryCache = MemoryCache.getInstance();
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_switcher);

        // The launching intent must carry a Bundle under EXTRA_INTENT holding _uid and _currUrl,
        // or these lookups fail.
        Bundle intentData = getIntent().getBundleExtra(Intent.EXTRA_INTENT);
        String uid = intentData.getString("_uid");
        String currUrl = intentData.getString("_currUrl");

        data = new DataHelper(this);
        XMLItem item = data.findById(uid);
        urls = item.getImgsArray();
        // Must run before the adapter is built, because sort may replace urls with a longer array
        // and the adapter takes urls as it is then.
        sort(currUrl, urls);

        mSwitcher = (ImageSwitcher)findViewById(R.id.switcher);
        mSwitcher.setFactory(this);

        mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        final Button button = (Button)findViewById(R.id.chooseButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bitmap currImage = memoryCache.get(urls[currentPosition]);
                if (currImage != null) {
                    Display display = getWindowManager().getDefaultDisplay();
                    WallpaperManager wm = WallpaperManager.getInstance(ImageSwitcherActivity.this);

                    // Dimensions are always taken in portrait order: a 1280x720 display gives
                    // width 720 and height 1280.
                    boolean portrait = display.getWidth() < display.getHeight();
                    int width = portrait ? display.getWidth() : display.getHeight();
                    int height = portrait ? display.getHeight() : display.getWidth();

                    wm.suggestDesiredDimensions(width, height);
                    // Scales to exactly the display size, so the image's aspect ratio is not kept.
                    Bitmap useThisBitmap = Bitmap.createScaledBitmap(currImage, width, height, true);
                    try {
                        wm.setBitmap(useThisBitmap);

                        Toast wallpaperSetToast = Toast.makeText(getApplicationContext(), getString(R.string.alert_set_wallpaper), 10);
                        wallpaperSetToast.show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        imageLoader = new ImageLoader(this);
        final Gallery gallery = (Gallery)findViewById(R.id.gallery);
        gallery.setAnimationDuration(1500);
        gallery.setAdapter(new GalleryLazyAdapter(this, urls, imageLoader));
        gallery.setOnItemSelectedListener(this);
        // Tapping the image switches between browsing (gallery shown) and choosing (button shown);
        // only one of the two is visible at a time.
        mSwitcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gallery.getVisibility() == View.VISIBLE) {
                    gallery.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                } else {
                    gallery.setVisibility(View.VISIBLE);
                    button.setVisibility(View.GONE);
                }
            }
        });
    }

    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        try {
            currentPosition = position;
            image = memoryCache.get(urls[position]);
            // Decided per selection, but only ever turns resize on.
            if (!isWifi()) {
                resize = true;
            }
            if (image == null) {
                mSwitcher.setImageResource(R.drawable.stub);
                // The task keeps its own position, so the result is cached under the url it was
                // started for even if the selection changes meanwhile; it is shown only if that
                // position is still the selected one.
                DownloadImagesTask loadtask = new DownloadImagesTask(mSwitcher, position, resize);
                loadtask.execute();
            } else {
                mSwitcher.setImageDrawable(new BitmapDrawable(image));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Called by the switcher for the views it alternates between; each one fills the frame on
     * black and fits the image inside it.
     */
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return i;
    }

    // Moves the given url to the front of the image list; a url that is not in it is added there.
    protected void sort(String url, String[] imgs) {
        boolean isInside = false;
        int i;
        for (i = 0; i < imgs.length; i++) {
            if (imgs[i].equals(url)) {
                isInside = true;
                break;
            }
        }
        // A missing url is prepended, so every existing image shifts up one position.
        if (!isInside) {
            String[] imgsTmp = new String[imgs.length + 1];
            System.arraycopy(imgs, 0, imgsTmp, 1, imgs.length);
            imgsTmp[0] = url;
            // Writes the field rather than imgs, so this branch only works when imgs is urls
            // itself.
            urls = imgsTmp;
        } else {
            // Swaps instead of shifting: for [a, b, c] and url c, the result is [c, b, a].
            String selItem = imgs[i];
            imgs[i] = imgs[0];
            imgs[0] = selItem;
        }
    }

    public void onDestroy() {
        // The cache is a shared singleton, so clearing it also drops bitmaps for anything else
        // that uses it.
        memoryCache.clear();
        data.close();
        super.onDestroy();
    }

    public class DownloadImagesTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Held weakly so that a pending download does not keep the view alive after the activity
         * is gone.
         */
        private final WeakReference<ImageSwitcher> imageSwitcherReference;
        private boolean resize;
        private int position;

        public DownloadImagesTask(ImageSwitcher mSwitcher, int position, boolean resize) {
            imageSwitcherReference = new WeakReference<ImageSwitcher>(mSwitcher);
            this.resize = resize;
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(String... param) {
            // Ignores the execute parameters and reads the url from the outer urls array at the
            // stored position.
            return Utils.getBitmap(ImageSwitcherActivity.this, urls[position], resize);
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // Runs on the UI thread; it caches the result under its url even when the selection
            // has moved on, so returning to that image needs no new download.
            memoryCache.put(urls[position], image);

            final Drawable img = new BitmapDrawable(image);

            if (imageSwitcherReference != null) {
                final ImageSwitcher imageSwitcher = imageSwitcherReference.get();

                if (imageSwitcher != null && position == currentPosition) {
                    imageSwitcher.setImageDrawable(img);
                }
            }
        }
    }
}
