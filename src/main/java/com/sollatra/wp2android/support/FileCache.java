package com.sollatra.wp2android.support;

import android.content.Context;

import java.io.File;

/**
 * The folder of the downloaded files: thumbnails, post images and the splash image.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "wp2a");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	public File getCacheDir() {
		return cacheDir;
	}

	/**
	 * Deletes the cached files; splash.bmp stays.
	 */
	public void clear() {
		Utils.removeDirectory(cacheDir);
	}
}
