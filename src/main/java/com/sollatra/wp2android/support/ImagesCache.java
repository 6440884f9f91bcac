/*
 * Maps image URLs to files in one cache directory, naming each file by the URL's hash plus its
 * extension. doCache downloads every img source in an item and marks the item cached only if all
 * succeed. The list methods collect full-size http images, skipping URLs with a size suffix.
 */
package com.sollatra.wp2android.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.xml.XMLItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImagesCache {

	/**
	 * Static and set by the first constructor, so every later instance shares that directory
	 * whatever context it gets.
	 */
	private static File cacheDir;
	private DataHelper data;
	
	/**
	 * Captures the src of any img tag, with any scheme and in any case. doCache downloads each
	 * one.
	 */
	private Pattern p = Pattern.compile("<img[^>]*src=\"([^\"]*)", Pattern.CASE_INSENSITIVE);
			
	public ImagesCache(Context context, DataHelper data) {
		this.data = data;
		if (cacheDir == null)
			cacheDir = new FileCache(context).getCacheDir();
	}
	
	public File getCacheDir() {
		return cacheDir;
	}


	public String urlToFileName(String url) {
		int pos = url.lastIndexOf(".");
		String ext = "";
		if (pos>0 && pos>url.lastIndexOf("/"))
			ext = url.substring(pos);
		return String.valueOf(url.hashCode()) + ext;
	}
	
	public boolean isCached(String strUrl) {
		File f = new File(cacheDir, urlToFileName(strUrl));
		return f.exists();
	}
	

	protected List<Drawable> getAllImagesDrawable(XMLItem item) {
		
		List<Drawable> images = new ArrayList<Drawable>();
		
		// Group 2 is an http URL ending in jpg, png or gif, quoted with either quote mark.
		Pattern p = Pattern.compile("=(\"|')(http://[^\"]*\\.(jpg|png|gif))(\"|')", Pattern.CASE_INSENSITIVE);
		
		// Matches URLs ending in a size suffix such as "-300x200.png". Each dimension has two or
		// three digits, so "-1024x768.jpg" does not match and is kept.
		Pattern p_noThumb = Pattern.compile("http://.*\\-[0-9]{2,3}x[0-9]{2,3}\\.(jpg|png|gif)", Pattern.CASE_INSENSITIVE);

		
		Matcher m = p.matcher(item.getContent());
		while (m.find()) {
			String strUrl = m.group(2);
			
			Matcher m_noTumb = p_noThumb.matcher(strUrl);
			boolean isThumb = m_noTumb.matches();
			if (! isThumb) {
				try {
					// Uncached images are fetched over the network. Any failure is logged and
					// skipped, so the list can be shorter than the number of matches.
					if (! isCached(strUrl)) {
						images.add(Utils.drawableFromUrl(strUrl));
					} else {
						File f = new File(cacheDir, urlToFileName(strUrl));
						images.add(Utils.drawableFromFile(f));
					}
				} catch (Exception e) {
					Log.e("WPAM", "Cache error for url:" + strUrl, e);
				}
			}			
		}
		
		return images;
	}

	public List<String> getAllImagesUrl(XMLItem item) {
		
		List<String> images = new ArrayList<String>();
		
		Pattern p = Pattern.compile("=(\"|')(http://[^\"]*\\.(jpg|png|gif))(\"|')", Pattern.CASE_INSENSITIVE);
		
		Pattern p_noThumb = Pattern.compile("http://.*\\-[0-9]{2,3}x[0-9]{2,3}\\.(jpg|png|gif)", Pattern.CASE_INSENSITIVE);

		
		Matcher m = p.matcher(item.getContent());
		while (m.find()) {
			String strUrl = m.group(2);			
			Matcher m_noTumb = p_noThumb.matcher(strUrl);
			boolean isThumb = m_noTumb.matches();
			if (! isThumb) {
				images.add(strUrl);
			}			
		}
		
		return images;
	}

	
	public void doCache(XMLItem item) {
		
		Log.d("WPAM", "Start caching item:" + item.getTitle());
		Matcher m = p.matcher(item.getContent());

		boolean res = true;
		while (m.find()) {
			String strUrl = m.group(1);
			File f = new File(cacheDir, urlToFileName(strUrl));
			
			try {
				HttpUtils.downloadToFile(strUrl, f);
			} catch (Exception ex) {
				Log.e("WPAM", "Cache error for url:" + strUrl, ex);
				// The first failure removes the partial file and stops the loop, leaving the
				// remaining images untried and the item unmarked. Content with no images leaves
				// res true, so the item is marked cached.
				if (f.exists()) {
					f.delete();
				}
				res = false;
				break;
			}
			
		}

		if (res) {
			data.updateAsCached(item);
			Log.d("WPAM", "Item:" + item.getTitle() + " has been cached");
		}
	
	}

}
