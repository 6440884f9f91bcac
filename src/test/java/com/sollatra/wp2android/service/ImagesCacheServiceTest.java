/*
 * Hands ImagesCacheService an intent naming one post of a site that is already synced. It then
 * checks that the post's fully-cached flag matches whether every image it refers to reached the
 * image cache. cached() maps a site path to the cache's own file name and counts a file only when
 * it is non-empty.
 */
package com.sollatra.wp2android.service;

import static com.sollatra.wp2android.TestSite.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sollatra.wp2android.TestSite;
import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.support.ImagesCache;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagesCacheServiceTest {

	TestSite site;
	DataHelper data;
	ImagesCache cache;

	@Before
	public void setUp() throws Exception {
		site = TestSite.synced();
		data = new DataHelper(app());
		cache = new ImagesCache(app(), data);
	}

	@After
	public void tearDown() {
		data.close();
		site.stop();
	}

	/**
	 * The post id travels in the _uid extra, and the intent is handed to the service through
	 * TestSite.handle.
	 */
	private void cachePost(String uid) throws Exception {
		TestSite.handle(ImagesCacheService.class, new Intent(app(), ImagesCacheService.class).putExtra("_uid", uid));
	}

	private boolean cached(String path) {
		return new File(cache.getCacheDir(), cache.urlToFileName(site.url(path))).length() > 0;
	}

	@Test
	public void aPostWhoseImagesAllDownloadIsMarkedCached() throws Exception {
		cachePost("3");

		assertTrue(data.findById("3").isFullyCached());
		assertTrue(cached("/photo1.png"));
		assertTrue(cached("/photo2.png"));
	}

	@Test
	public void aFailedDownloadLeavesThePostUncached() throws Exception {
		cachePost("4");

		assertFalse(data.findById("4").isFullyCached());
		// The image that fails to download leaves no file at all, not even an empty one.
		assertFalse(new File(cache.getCacheDir(), cache.urlToFileName(site.url("/missing.png"))).exists());
	}
}
