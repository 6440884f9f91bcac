/*
 * Runs a sync against the local test site and reads back through DataHelper what it stored. This
 * covers the configuration and categories, featured items and posts, the site's date, the splash
 * image in the file cache, and the broadcasts sent at the end. setUp passes the site check and
 * opens the helper; tearDown closes the helper before stopping the site. Stopping the site before
 * a sync shows a failed fetch keeps the defaults yet still sends both broadcasts.
 */
package com.sollatra.wp2android.service;

import static com.sollatra.wp2android.TestSite.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sollatra.wp2android.TestSite;
import com.sollatra.wp2android.common.Configuration;
import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.support.FileCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSynchServiceTest {

	TestSite site;
	DataHelper data;

	@Before
	public void setUp() throws Exception {
		site = new TestSite();
		site.passCheck("PRO");
		data = new DataHelper(app());
	}

	@After
	public void tearDown() {
		data.close();
		site.stop();
	}

	/**
	 * Collects the actions in the order the application saw them, so comparing lists checks order
	 * and count as well as content.
	 */
	private static List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	@Test
	public void syncStoresWhatTheSiteServes() throws Exception {
		site.sync();

		Configuration conf = data.getConfiguration(null, app().getResources());
		assertEquals("Harbour Town Daily News and Weekly Review of the Bay", conf.getTitle());
		assertEquals("#1565c0", conf.getHeaderBackgroundColor());
		assertEquals("UA-0000-1", conf.getGaUid());
		assertEquals("ad-key-1", conf.getAdUid());
		assertEquals(2, conf.getCategories().size());
		assertEquals("Travel", conf.getCategories().get("12"));
		assertEquals(2, data.getFeaturedItems().size());
		assertNotNull(data.findById("6"));
		assertNotNull(data.findById("24"));
		// Post 99 is served by the site but is in neither of the two categories, so the store does
		// not keep it.
		assertNull("post outside the categories", data.findById("99"));
		// The site's date is stored exactly as served.
		assertEquals("Fri, 25 Dec 2026 10:00:00 +0000", conf.getDate());
		assertTrue(new File(new FileCache(app()).getCacheDir(), "splash.bmp").length() > 0);
		assertEquals(Arrays.asList("intent.action.MESSAGE_PROCESSED", "intent.action.MESSAGE_PROCESSED_2"),
				broadcasts());
		// create() without an intent builds the service only to call getDatasourceUrl; nothing is
		// synced by it.
		DataSynchService service = Robolectric.buildIntentService(DataSynchService.class).create().get();
		// The stored date goes into the query form-encoded: comma becomes %2C, space becomes +,
		// colon becomes %3A and plus becomes %2B.
		assertTrue(service.getDatasourceUrl(1, conf).endsWith("&wpam_d=Fri%2C+25+Dec+2026+10%3A00%3A00+%2B0000"));
	}

	@Test
	public void siteDownSavesNothingAndStillBroadcasts() throws Exception {
		// Stopping before the sync makes every request fail to connect.
		site.stop();
		site.sync();

		// MY APP is the title the configuration has when nothing was stored.
		assertEquals("MY APP", data.getConfiguration(null, app().getResources()).getTitle());
		assertEquals(0, data.getFeed(0).getItemCount());
		assertFalse(new File(new FileCache(app()).getCacheDir(), "splash.bmp").exists());
		assertEquals(Arrays.asList("intent.action.MESSAGE_PROCESSED", "intent.action.MESSAGE_PROCESSED_2"),
				broadcasts());
	}
}
