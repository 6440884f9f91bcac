/*
 * Drives the launcher activity under Robolectric against a local test site and checks what its
 * start task leads to. Without a passed site check it ends in a connection error alert. While
 * offline it shows a no-connection alert. With the check passed it starts the sync service, whose
 * broadcast opens the list. A cached splash image replaces the built-in one. Each test gets a
 * fresh site in setUp that tearDown stops. Assertions run only after the init task has ended and
 * the main looper has been drained, so posted results are in place.
 */
package com.sollatra.wp2android.activity;

import static com.sollatra.wp2android.TestSite.app;
import static com.sollatra.wp2android.TestSite.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.sollatra.wp2android.R;
import com.sollatra.wp2android.TestSite;
import com.sollatra.wp2android.service.DataSynchService;
import com.sollatra.wp2android.support.FileCache;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	TestSite site;

	@Before
	public void setUp() throws Exception {
		site = new TestSite();
	}

	@After
	public void tearDown() {
		site.stop();
	}

	/**
	 * _splashTime is set on the controller's activity before setup() creates it, so the shorter
	 * delay is already in force when the start task runs.
	 */
	private SplashScreenActivity start() throws Exception {
		ActivityController<SplashScreenActivity> controller = site.started(Robolectric.buildActivity(
				SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
		controller.get()._splashTime = 200;
		SplashScreenActivity activity = controller.setup().get();
		// A task that does not end within 20 seconds throws TimeoutException and fails the test
		// instead of hanging it.
		activity._initTask.get(20, TimeUnit.SECONDS);
		// Draining the main looper runs what the task posted back, such as showing an alert or
		// starting a service, before the caller asserts on it.
		idle();
		return activity;
	}

	/**
	 * Reads the most recent alert shown in this test, so it relies on an alert having been shown.
	 */
	private static String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void firstStartEndsInConnectionErrorAlertWhoseButtonCloses() throws Exception {
		SplashScreenActivity activity = start();

		assertEquals("Connection error", alertTitle());
		// On a connection error no sync service is started.
		assertNull(shadowOf(activity).getNextStartedService());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		// Pressing the alert's button both finishes the activity and cancels the start task.
		assertTrue(activity._initTask.isCancelled());
	}

	@Test
	public void offlineFirstStartShowsNetworkAlertAndWaits() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline, so the alert appears during
		// setup(), before the task has ended.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<SplashScreenActivity> controller = site.started(
				Robolectric.buildActivity(SplashScreenActivity.class));
		controller.get()._splashTime = 200;
		SplashScreenActivity activity = controller.setup().get();
		AlertDialog networkAlert = ShadowAlertDialog.getLatestAlertDialog();

		assertEquals("No connection", alertTitle());
		activity._initTask.get(20, TimeUnit.SECONDS);
		idle();
		// Comparing by identity shows that the task's end raised no newer dialog over the network
		// alert.
		assertSame(networkAlert, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void behindTheCheckSyncStartsAndItsBroadcastOpensTheList() throws Exception {
		site.passCheck("PRO");
		SplashScreenActivity activity = start();

		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(DataSynchService.class.getName(), service.getComponent().getClassName());
		// The sync service receives the activity's screen width in the _screen_width extra.
		assertEquals(activity.getWidth(), service.getIntExtra("_screen_width", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The sync's ending broadcast reaches the activity, and idle() delivers it, which opens
		// the list and finishes the splash screen.
		site.sync();
		idle();
		assertEquals(ListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cachedSplashImageReplacesTheBuiltInOne() throws Exception {
		// The file is named splash.bmp in the shared file cache, where the activity looks before
		// falling back to its resource.
		Files.copy(TestSite.file("splash.png").toPath(),
				new File(new FileCache(app()).getCacheDir(), "splash.bmp").toPath());
		SplashScreenActivity activity = start();

		ImageView image = (ImageView) activity.findViewById(R.id.splash_screen_image);
		// 40 is the width of the test image, so a match shows the cached file was decoded rather
		// than the built-in picture.
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}
}
