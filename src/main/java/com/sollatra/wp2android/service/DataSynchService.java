/*
 * Synchronizes content with the site in two passes. The first offset is fetched and, if readData
 * reports new data, its configuration is saved and posts in other categories are cleaned.
 * MESSAGE_PROCESSED is then broadcast, so the interface can use the first batch before the second
 * offset is fetched. The second pass saves the last update date and the splash image, then
 * MESSAGE_PROCESSED_2 is broadcast. Any exception is logged and ends the run without the later
 * broadcasts, and the DataHelper is closed in every case.
 */
package com.sollatra.wp2android.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.sollatra.wp2android.common.Configuration;
import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.support.FileCache;
import com.sollatra.wp2android.support.HttpUtils;
import com.sollatra.wp2android.support.Utils;
import com.sollatra.wp2android.xml.XMLReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class DataSynchService extends IntentService {

	private static final String TAG = "DataSynchService";
	/**
	 * Screen width from the "_screen_width" extra, or 0 when absent. getDatasourceUrl reads it, so
	 * it is set before either URL is built.
	 */
	private int width = 0;
	
	
	public DataSynchService() {
		super(TAG);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		DataHelper data = null;
		try {
			Log.i(TAG, "Begin DataSynchService");
			width = intent.getIntExtra("_screen_width",0);
			
			data = new DataHelper(this);
			
			// This stored configuration supplies the site URL and last update date for both
			// requests. The second URL also uses it, not the configuration saved after the first
			// pass.
			Configuration conf = data.getConfiguration(null, getResources());
			
			String url = getDatasourceUrl(XMLReader.FIRST_OFFSET, conf);
			
			XMLReader reader = new XMLReader();
			Log.i("WPAM", "Retrieving data [first offset] " + url);
			long s = System.currentTimeMillis();
			boolean reloadData = reader.readData(url, data, XMLReader.FIRST_OFFSET);
			
			if (reloadData) {
				Log.i("WPAM", "readData duration ms: " + (System.currentTimeMillis()-s));
				s = System.currentTimeMillis();
				
				Configuration xmlConf = reader.getConfiguration();
				data.saveConfiguration(xmlConf);
				
				Log.i("WPAM", "save data duration ms: " + (System.currentTimeMillis()-s));

				data.cleanPostsInsideOtherCategories();
			}
			
			// The broadcast is sent even when the first pass found nothing new.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("intent.action.MESSAGE_PROCESSED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(broadcastIntent);

			XMLReader reader1 = new XMLReader();
			url = getDatasourceUrl(XMLReader.SECOND_OFFSET, conf);
			Log.i("WPAM", "Retrieving data [second offset] " + url);
			reloadData = reader1.readData(url, data, XMLReader.SECOND_OFFSET);
			
			if (reloadData) {
				// The configuration from the second pass replaces conf, giving the date and splash
				// URL that are saved.
				conf = reader1.getConfiguration();
				data.saveLastUpdDate(conf);
				saveSplashScreen(conf);
			}

			broadcastIntent = new Intent();
			broadcastIntent.setAction("intent.action.MESSAGE_PROCESSED_2");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(broadcastIntent);
			
			Log.i(TAG, "End DataSynchService");
		} catch (Exception e) {
			Log.e(TAG, "Error on datasynch", e);
		} finally {
			if (data != null)
				data.close();
		}
	}

	
	/**
	 * Downloads the splash URL over cache/splash.bmp. Errors are only logged. If the failure comes
	 * before the output file opens, any earlier splash.bmp is kept.
	 */
	private void saveSplashScreen(Configuration newConf) {
		String urlStr = newConf.getSplashUrl();
		HttpURLConnection conn = null;
		InputStream input = null;
		OutputStream os = null;
		String path = null;
		try {
			conn = HttpUtils.createHttpConnection(urlStr);

			path = new FileCache(getApplicationContext()).getCacheDir().getAbsolutePath() + "/splash.bmp";
			
			input = new BufferedInputStream(conn.getInputStream(), 1024);
			os = new FileOutputStream(path);
			Utils.copyStream(input, os);
		} catch (Exception e) {
			Log.e("WPAM", "Error trying to save splashscreen", e);
			// A splash image that broke off midway is not kept.
			if (os != null)
				new File(path).delete();
		} finally {
			// Each resource is released on its own path, and close errors are ignored so the
			// remaining ones still close.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}


	/**
	 * Example: offset 1 and width 480 give
	 * siteUrl/index.php?wpam_p=1&wpam_w=480&wpam_t=<millis>&wpam_v=<versionCode>. The version is
	 * -1 if the package lookup fails, and the current time makes each URL distinct. The encoded
	 * date is appended only when it is non-empty.
	 */
	protected String getDatasourceUrl(int offset, Configuration conf) {
		
		int versionNumber = -1;
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionNumber = pinfo.versionCode;							  
		} catch (Exception e) {
			
		}
		
		String lastUpdDate = conf.getDate();
		String siteUrl = conf.getSiteUrl();		
		long time = System.currentTimeMillis();
		String url = siteUrl + "/index.php?wpam_p=" + offset +"&wpam_w=" + width + "&wpam_t=" + time + "&wpam_v=" + versionNumber;
		if (lastUpdDate!=null && lastUpdDate.length()>0)
			url += "&wpam_d=" + URLEncoder.encode(lastUpdDate);
		
		return url;
	}
	
	
}
