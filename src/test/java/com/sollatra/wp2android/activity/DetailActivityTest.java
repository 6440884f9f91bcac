/*
 * Robolectric tests of the post screen over a synced test site. Each opens a post by uid and
 * category the way the list does. They then check the HTML last given to loadDataWithBaseURL, the
 * service and activity it starts, and how swipes and link clicks move between posts.
 */
package com.sollatra.wp2android.activity;

import static com.sollatra.wp2android.TestSite.app;
import static com.sollatra.wp2android.activity.ListActivityTest.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebViewClient;

import com.sollatra.wp2android.TestSite;
import com.sollatra.wp2android.service.ImagesCacheService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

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
	 * Builds the bundle that DetailActivity reads from Intent.EXTRA_INTENT; the category may be
	 * null.
	 */
	private DetailActivity open(String uid, String category) {
		Bundle b = new Bundle();
		b.putString("_uid", uid);
		b.putString("_cat", category);
		return site.open(DetailActivity.class, new Intent(app(), DetailActivity.class).putExtra(Intent.EXTRA_INTENT, b));
	}

	private static String html(DetailActivity activity) {
		// The WebView's shadow records the HTML of the last load, so after each move this is the
		// post now on screen.
		return shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void opensThePostAndCachesItsImagesOnline() {
		// With the test setup's default network the screen is online, so the video embed stays and
		// post 3's images are sent to ImagesCacheService.
		DetailActivity activity = open("3", null);

		assertTrue(html(activity).contains("Harbour lights"));
		assertTrue(html(activity).contains("<p>The harbour at night.</p>"));
		assertTrue(html(activity).contains("src=\"http://www.youtube.com/embed/x1\""));
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(ImagesCacheService.class.getName(), service.getComponent().getClassName());
		assertEquals("3", service.getStringExtra("_uid"));
	}

	@Test
	public void offlineTheVideoIsUnavailableAndUncachedImagesAreDropped() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network isOnline() is false: the builder shows the video-unavailable
		// asset, drops images that are not cached, and no service starts.
		shadowOf(cm).setActiveNetworkInfo(null);
		DetailActivity activity = open("3", null);

		assertTrue(html(activity).contains("<img src=\"file:///android_asset/video-unavailable.gif\"/>"));
		assertFalse(html(activity).contains("youtube"));
		assertFalse(html(activity).contains("<img src=\"http"));
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void swipesShowTheNextAndPreviousPostOfTheCategory() {
		DetailActivity activity = open("3", "3");

		// Starting at post 3 in category 3, swipes move through that category's posts by time. The
		// last swipe finds no further post, so showItemById keeps Post 1 on screen.
		swipe(activity.webView, 20, 300);
		assertTrue(html(activity).contains("Harbour walk"));
		swipe(activity.webView, 300, 20);
		assertTrue(html(activity).contains("Harbour lights"));
		swipe(activity.webView, 300, 20);
		assertTrue(html(activity).contains("Post 1 text."));
		swipe(activity.webView, 300, 20);
		assertTrue(html(activity).contains("Post 1 text."));
	}

	@Test
	public void imageLinkOpensTheGalleryAndPostLinkShowsThePost() {
		DetailActivity activity = open("3", null);
		WebViewClient client = shadowOf(activity.webView).getWebViewClient();

		// photo1.png ends in .png and post 3 has images, so the gallery opens with the post's uid
		// and the tapped url.
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, site.url("/photo1.png")));
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageSwitcherActivity.class.getName(), gallery.getComponent().getClassName());
		Bundle b = gallery.getBundleExtra(Intent.EXTRA_INTENT);
		assertEquals("3", b.getString("_uid"));
		assertEquals(site.url("/photo1.png"), b.getString("_currUrl"));

		// A link to post 4 shows that post in place. From then on item is post 4, so thumb.png
		// falls through the image check to findByUrl, finds no post and returns false, as the
		// other site's url does.
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, site.url("/?p=4")));
		assertTrue(html(activity).contains("Post 4 text."));
		assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://elsewhere.example/page"));
		assertFalse(client.shouldOverrideUrlLoading(activity.webView, site.url("/thumb.png")));
	}
}
