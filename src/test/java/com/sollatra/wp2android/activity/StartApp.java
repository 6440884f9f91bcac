/*
 * Finds the launch intent through the package manager and builds that activity with its full
 * lifecycle. It waits for its start task and drains the main looper so any alert is already
 * showing. It then draws the activity's window into one ARGB bitmap, drawing the latest alert's
 * window centred on top.
 */
package com.sollatra.wp2android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the phone's launcher under Robolectric: starts the app's launcher activity, lets its start
 * task end, prints what the screen shows and saves a picture of it to target/start.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the launch component is not an Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		((SplashScreenActivity) activity)._initTask.get(30, TimeUnit.SECONDS);
		// Idling lets the results the task posted run, so the screen and any alert reflect its
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Screen: " + activity.getClass().getSimpleName());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null) {
			System.out.println("Alert: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		screen.draw(canvas);
		if (alert != null) {
			View dialog = alert.getWindow().getDecorView();
			// Centres the dialog on the screen: for a 480 by 800 screen and a 400 by 300 dialog
			// the canvas moves by 40 and 250 before the dialog is drawn.
			canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		// The path is relative to the working directory, and FileOutputStream throws
		// FileNotFoundException if target does not exist.
		FileOutputStream out = new FileOutputStream("target/start.png");
		// PNG is lossless, so the quality value of 100 has no effect.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: target/start.png");
	}
}
