/*
 * Downloads the images of the item named by the "_uid" extra into the image cache via
 * ImagesCache.doCache, which marks the item cached only when every download succeeds. A DataHelper
 * is opened for each intent and closed afterwards.
 */
package com.sollatra.wp2android.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.support.ImagesCache;
import com.sollatra.wp2android.xml.XMLItem;

public class ImagesCacheService extends IntentService {

	private static final String TAG = "ImagesCacheService";
	
	public ImagesCacheService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uid = intent.getStringExtra("_uid");
		Log.i(TAG, "Begin ImagesCacheService for uid="+uid);
		DataHelper data = new DataHelper(this);
		XMLItem item = data.findById(uid);
		ImagesCache cache = new ImagesCache(this, data);
		
		cache.doCache(item);
		
		data.close();
		Log.i(TAG, "End ImagesCacheService for uid="+uid);
	}

}
