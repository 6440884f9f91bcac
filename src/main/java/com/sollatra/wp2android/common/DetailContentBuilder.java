/*
 * Builds the HTML page shown for one item's detail view and then adjusts its remote resources.
 * buildContent wraps the title and body in a styled page sized to the configured width.
 * buildUnavailableResources swaps out remote iframes and images when offline, and
 * buildCachedResources points remote images at files in the image cache. Each step reads and
 * rewrites the shared content string, so createDetailContent or buildContent must run before the
 * replace steps.
 */
package com.sollatra.wp2android.common;

import android.util.Log;

import com.sollatra.wp2android.support.CallbackMatcher;
import com.sollatra.wp2android.support.ImagesCache;
import com.sollatra.wp2android.xml.XMLItem;

import java.io.File;
import java.util.regex.MatchResult;

public class DetailContentBuilder {
	
	protected static final String TAG = "DetailContentBuilder";
	String content;
	boolean online;

	public DetailContentBuilder(boolean online) {
		this.online = online;
	}
	
	public void createDetailContent() {
		content = new String();
	}
	
	public void buildContent(Configuration conf, XMLItem item) {
		String titleColor = conf.getTitleColor();
		String textColor = conf.getTextColor();
		StringBuilder contentBuffer = new StringBuilder(1000);
		// The scaled width caps every image and fixes the iframe width, so embedded media fit the
		// screen instead of forcing horizontal scrolling.
		int width = conf.getScaledWidth();
		contentBuffer.append("<html><head>")
			.append("<style>img {max-width: ").append(width).append("px;} iframe {width: ").append(width).append("px;}</style>")
			.append("</head>")
			.append("<body style='background-color:" + conf.getBackgroundColor() + "'>")
			.append("<span style='color:").append(titleColor).append(";font-size:18pt;'>")
			.append(item.getTitle())
			.append("</span><div style='clear:both;'></div>")
			.append("<span style='color:").append(textColor).append(";font-size:15pt;'>")
			.append(item.getContent())
			.append("</span>")
			.append("</body>");
		content = contentBuffer.toString();
	}

	public void buildUnavailableResources(XMLItem item) {
		if (!online) {
			content = content.replaceAll("<iframe([^>]*)src=\"(http:\\/\\/)www\\.youtube([^\"]*)\"[^>]*><\\/iframe>", "<img src=\"file:///android_asset/video-unavailable.gif\"/>");
			content = content.replaceAll("<iframe([^>]*)src=\"(http:\\/\\/)([^\"]*)\"[^>]*>", "<div><em>[CONTENT NOT AVAILABLE OFFLINE]</em></div>");
		}
		// Remote images are dropped only when offline and the item is not fully cached; online,
		// they load from the network as written.
		if (! item.isFullyCached() && ! online) {
			content = content.replaceAll("<img([^>]*)src=\"(http:\\/\\/)([^\"]*)\"[^>]*>", "");
		}
	}
	
	public void buildCachedResources(final XMLItem item, final ImagesCache cache, final DataHelper data) {
		if (item.isFullyCached()) {
			Log.d(TAG, "buildCachedResources: item:" + item + " - " + item.getUid() + " is fully cached");
			final String path = cache.getCacheDir().getAbsolutePath();
			CallbackMatcher.Callback callback = new CallbackMatcher.Callback() {
				public String foundMatch(MatchResult matchResults) {
					String filename = cache.urlToFileName(matchResults.group(2));
					File f = new File(path + "/" + filename);
					String s =null;
					// An empty file counts as not cached. The src stays remote and the item is
					// flagged again through updateAsToBeCached.
					if (f.exists() && f.length()>0) {
						Log.d(TAG, "buildCachedResources: file:" + filename + " - " + item.getUid() + " is  cached");
						// The pattern's match ends at the closing quote of src, so the replacement
						// keeps the earlier attributes (group 1), and the rest of the tag follows
						// unchanged.
						s = "<img " + matchResults.group(1) + " src=\"file://" + path + "/" + filename + "\"";
					} else {
						Log.d(TAG, "buildCachedResources: file:" + filename + " - " + item.getUid() + " is NOT cached");
						data.updateAsToBeCached(item);
						s = "<img " + matchResults.group(1) + " src=\"" + matchResults.group(2) + "\"";
					}
					return s;
				}
			};
			CallbackMatcher callbackMatcher = new CallbackMatcher("<img([^>]*)src=\"(http:\\/\\/[^\"]*)\"");		
			content = callbackMatcher.replaceMatches(content, callback);
		} else {
			Log.d(TAG, "buildCachedResources: item:" + item + " - " + item.getUid() + " is NOT fully cached");
		}
	}
	
	public String getContent() {
		return this.content;
	}
	
}
