package com.sollatra.wp2android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sollatra.wp2android.activity.ListActivity;
import com.sollatra.wp2android.common.ApplicationData;
import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.service.DataSynchService;
import com.sollatra.wp2android.support.ImagesCache;
import com.sollatra.wp2android.support.MemoryCache;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import wpsite.WordPressSite;

/**
 * The site stand-in over src/test/resources/site, and the steps that tests share.
 */
public class TestSite {

	public final WordPressSite site;
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	public TestSite() throws Exception {
		site = new WordPressSite(file(""));
		// Static state of the app outlives one test's files.
		Field cacheDir = ImagesCache.class.getDeclaredField("cacheDir");
		cacheDir.setAccessible(true);
		cacheDir.set(null, null);
		MemoryCache.getInstance().clear();
		ListActivity.dataSynchCompleted = false;
	}

	/** A site whose data the app, behind the check at level PRO, has synced. */
	public static TestSite synced() throws Exception {
		TestSite site = new TestSite();
		site.passCheck("PRO");
		site.sync();
		return site;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static File file(String name) throws Exception {
		return new File(new File(TestSite.class.getResource("/site").toURI()), name);
	}

	public String url(String path) {
		return site.getUrl() + path;
	}

	/** Stores what a passed status check stores; the app is then behind the check. */
	public void passCheck(String level) {
		ApplicationData appData = new ApplicationData();
		appData.setLevel(level);
		appData.setSiteUrl(site.getUrl());
		DataHelper data = new DataHelper(app());
		data.saveAppData(appData);
		data.close();
	}

	public void sync() throws Exception {
		handle(DataSynchService.class, new Intent(app(), DataSynchService.class).putExtra("_screen_width", 320));
	}

	public static void handle(Class<? extends IntentService> cls, Intent intent) throws Exception {
		IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/** Starts a screen as the app does; stop() closes it. */
	public <T extends Activity> T open(Class<T> cls, Intent intent) {
		return started(Robolectric.buildActivity(cls, intent)).setup().get();
	}

	public <T extends ActivityController<?>> T started(T controller) {
		started.add(controller);
		return controller;
	}

	public void stop() {
		site.stop();
		for (ActivityController<?> controller : started) {
			controller.destroy();
		}
	}
}
