/*
 * Robolectric tests of the gallery screen, opened for post 3 with a tapped url. They check the
 * order of the gallery's urls and that the selected image is downloaded into the switcher and the
 * MemoryCache. They also check that tapping the switcher toggles between the gallery and the
 * wallpaper button, that the button sets a display-sized wallpaper, and that a load finishing
 * after a newer selection does not replace it.
 */
package com.sollatra.wp2android.activity;

import static com.sollatra.wp2android.TestSite.app;
import static com.sollatra.wp2android.TestSite.idle;
import static com.sollatra.wp2android.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.sollatra.wp2android.R;
import com.sollatra.wp2android.TestSite;
import com.sollatra.wp2android.support.MemoryCache;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageSwitcherActivityTest {

	TestSite site;

	@Before
	public void setUp() throws Exception {
		site = TestSite.synced();
	}

	@After
	public void tearDown() {
		site.stop();
	}

	/**
	 * Opens the screen as DetailActivity does, with uid 3 and the tapped url in the EXTRA_INTENT
	 * bundle.
	 */
	private ImageSwitcherActivity open(String url) {
		Bundle b = new Bundle();
		b.putString("_uid", "3");
		b.putString("_currUrl", url);
		return site.open(ImageSwitcherActivity.class,
				new Intent(app(), ImageSwitcherActivity.class).putExtra(Intent.EXTRA_INTENT, b));
	}

	private static String galleryUrl(ImageSwitcherActivity activity, int position) {
		// Each gallery view carries its image url as its tag; the views are made fresh, with no
		// parent.
		Adapter adapter = ((Gallery) activity.findViewById(R.id.gallery)).getAdapter();
		return (String) adapter.getView(position, null, null).getTag();
	}

	/**
	 * The downloaded image set on the switcher, or null while it has only the stub. Robolectric's
	 * ShadowViewAnimator keeps its own displayed child, so both of the switcher's views are read.
	 */
	private static Bitmap shown(ImageSwitcher switcher) {
		for (int i = 0; i < switcher.getChildCount(); i++) {
			Drawable drawable = ((ImageView) switcher.getChildAt(i)).getDrawable();
			// Drawables made from the stub resource are skipped, so only a loaded bitmap counts.
			if (drawable != null && shadowOf(drawable).getCreatedFromResId() != R.drawable.stub) {
				return ((BitmapDrawable) drawable).getBitmap();
			}
		}
		return null;
	}

	@Test
	public void theTappedImageComesFirstAndNoneIsLost() {
		// Tapping photo2 puts it first and keeps photo1 after it, two images in all. inline.png,
		// which is not among the post's two, is added at the front, which makes three.
		ImageSwitcherActivity activity = open(site.url("/photo2.png"));
		assertEquals(2, ((Gallery) activity.findViewById(R.id.gallery)).getCount());
		assertEquals(site.url("/photo2.png"), galleryUrl(activity, 0));
		assertEquals(site.url("/photo1.png"), galleryUrl(activity, 1));

		activity = open(site.url("/inline.png"));
		assertEquals(3, ((Gallery) activity.findViewById(R.id.gallery)).getCount());
		assertEquals(site.url("/inline.png"), galleryUrl(activity, 0));
		assertEquals(site.url("/photo1.png"), galleryUrl(activity, 1));
		assertEquals(site.url("/photo2.png"), galleryUrl(activity, 2));
	}

	@Test
	public void theSelectedImageIsDownloadedShownAndSetAsWallpaper() throws Exception {
		ImageSwitcherActivity activity = open(site.url("/photo1.png"));
		final ImageSwitcher switcher = (ImageSwitcher) activity.findViewById(R.id.switcher);
		String url = site.url("/photo1.png");

		// waitFor runs the main looper until the background load delivers its result; the
		// downloaded image is 64 pixels wide.
		waitFor(() -> shown(switcher) != null);
		assertEquals(64, shown(switcher).getWidth());
		// The gallery's ImageLoader may fetch the same url at once and cache its own copy.
		assertEquals(64, MemoryCache.getInstance().get(url).getWidth());

		// A tap on the switcher hides the gallery and shows the choose button, and a second tap
		// reverses both.
		View gallery = activity.findViewById(R.id.gallery);
		View button = activity.findViewById(R.id.chooseButton);
		switcher.performClick();
		assertEquals(View.GONE, gallery.getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// idle lets the wallpaper step finish on the main looper. The wallpaper matches the
		// display's width and height, and a toast confirms it.
		idle();
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app())).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), wallpaper.getWidth());
		assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(), wallpaper.getHeight());
		assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
		switcher.performClick();
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void anImageLoadedForAnEarlierSelectionIsNotShown() throws Exception {
		ImageSwitcherActivity activity = open(site.url("/photo1.png"));
		ImageSwitcher switcher = (ImageSwitcher) activity.findViewById(R.id.switcher);
		waitFor(() -> shown(switcher) != null);
		// Clearing the cache makes the reselection of position 0 start a fresh load, while
		// position 1 is then served at once from the 10×10 bitmap put in the cache.
		MemoryCache.getInstance().clear();

		activity.onItemSelected(null, null, 0, 0);
		MemoryCache.getInstance().put(site.url("/photo2.png"), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		activity.onItemSelected(null, null, 1, 1);
		CountDownLatch done = new CountDownLatch(1);
		// The latch task runs on the serial executor after any task queued there before it. Once
		// it counts down, the load started for position 0 has finished, and idle then delivers
		// that load's result.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		idle();
		// No child may show a bitmap 48 pixels high: the late result is dropped, and the switcher
		// keeps the 10-pixel-wide image of the newer selection.
		for (int i = 0; i < switcher.getChildCount(); i++) {
			Drawable drawable = ((ImageView) switcher.getChildAt(i)).getDrawable();
			assertFalse(drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getHeight() == 48);
		}
		assertEquals(10, shown(switcher).getWidth());
	}
}
