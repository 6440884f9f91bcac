package com.sollatra.wp2android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import com.adwhirl.AdWhirlLayout;
import com.sollatra.wp2android.common.Configuration;
import com.sollatra.wp2android.support.AutoResizeTextView;
import com.sollatra.wp2android.support.Utils;

/**
 * Common helpers of the app's screens: display width, network state, toolbar, ad and alerts.
 */
public class BaseActivity extends Activity {

	/**
	 * Width of the display in pixels.
	 */
	@SuppressWarnings("deprecation")
	public int getWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}

	private NetworkInfo getNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public boolean isOnline() {
		NetworkInfo info = getNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isWifi() {
		NetworkInfo info = getNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Shows the configured title in the header colours.
	 */
	public void setupToolbar(AutoResizeTextView toolbar, Configuration conf) {
		toolbar.setText(conf.getTitle());
		if (Utils.isValidColor(conf.getHeaderBackgroundColor())) {
			toolbar.setBackgroundColor(Color.parseColor(conf.getHeaderBackgroundColor()));
		}
		if (Utils.isValidColor(conf.getHeaderTextColor())) {
			toolbar.setTextColor(Color.parseColor(conf.getHeaderTextColor()));
		}
	}

	/**
	 * Adds the ad view to the layout when the configuration has an ad uid.
	 */
	public void setAdv(Activity activity, LinearLayout layout, Configuration conf) {
		if (conf.getAdUid().length() > 0) {
			layout.addView(new AdWhirlLayout(activity, conf.getAdUid()));
		}
	}

	/**
	 * An alert whose one button cancels the task, when there is one, and closes the screen.
	 */
	public void showAlert(int title, int message, final AsyncTask<?, ?, ?> task) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (task != null) {
							task.cancel(true);
						}
						finish();
					}
				}).show();
	}
}
