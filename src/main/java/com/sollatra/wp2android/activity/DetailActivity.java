/*
 * Shows one stored post as HTML in a WebView and moves between posts without leaving the screen.
 * onCreate reads the post's uid and category from the bundle under Intent.EXTRA_INTENT and passes
 * the post to showItem. Swipes and caught links go through showItem as well. The field item always
 * holds the post on screen, so the next swipe or image link starts from it.
 */
package com.sollatra.wp2android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.sollatra.wp2android.R;
import com.sollatra.wp2android.common.Configuration;
import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.common.DetailContentBuilder;
import com.sollatra.wp2android.service.ImagesCacheService;
import com.sollatra.wp2android.support.AutoResizeTextView;
import com.sollatra.wp2android.support.CustomGestureListener;
import com.sollatra.wp2android.support.ImagesCache;
import com.sollatra.wp2android.xml.XMLItem;

/**
 * Shows one post. A swipe goes to the next or previous post of the category, an image link opens
 * the gallery and a link to a stored post shows that post here.
 */
public class DetailActivity extends BaseActivity {

	/**
	 * Opened in onCreate and closed in onDestroy; every lookup of posts on this screen goes
	 * through it.
	 */
	DataHelper data;
	Configuration conf;
	WebView webView;
	XMLItem item;
	/**
	 * May be null when the screen is opened without a category; it is passed as is to the next and
	 * previous lookups.
	 */
	String selectedCategory;
	GestureDetector gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);

		Bundle b = getIntent().getBundleExtra(Intent.EXTRA_INTENT);
		selectedCategory = b.getString("_cat");

		data = new DataHelper(this);
		conf = data.getConfiguration(this, getResources());
		setupToolbar((AutoResizeTextView) findViewById(R.id.main_toolbar), conf);
		setAdv(this, (LinearLayout) findViewById(R.id.main_detail), conf);

		webView = (WebView) findViewById(R.id.webview);
		// Fully cached images are shown from the cache folder.
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new DetailWebViewClient());
		gestureDetector = new GestureDetector(this, new DetailGestureListener());
		// Returning false lets the detector only watch the touches, so the WebView still scrolls
		// and follows links.
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		showItem(data.findById(b.getString("_uid")));
	}

	protected void showItem(XMLItem newItem) {
		item = newItem;
		boolean online = isOnline();
		DetailContentBuilder builder = new DetailContentBuilder(online);
		builder.createDetailContent();
		builder.buildContent(conf, item);
		builder.buildUnavailableResources(item);
		builder.buildCachedResources(item, new ImagesCache(this, data), data);
		webView.loadDataWithBaseURL("file:///android_asset/", builder.getContent(), "text/html",
				"UTF-8", null);

		// The service gets the uid as a string under _uid, the same key and form onCreate reads.
		if (online && !item.isFullyCached()) {
			Intent intent = new Intent(this, ImagesCacheService.class);
			intent.putExtra("_uid", item.getUid().toString());
			startService(intent);
		}
	}

	private void showItemById(Integer uid) {
		// Integer.MIN_VALUE: there is no such post, this one stays.
		if (uid.intValue() != Integer.MIN_VALUE) {
			showItem(data.findById(uid.toString()));
		}
	}

	@Override
	public void onDestroy() {
		data.close();
		super.onDestroy();
	}

	class DetailGestureListener extends CustomGestureListener {
		@Override
		protected void gotoNext() {
			showItemById(data.findNextIdByTime(item.getTime(), selectedCategory));
		}

		@Override
		protected void gotoPrevious() {
			showItemById(data.findPrevIdByTime(item.getTime(), selectedCategory));
		}
	}

	class DetailWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// matches() needs the whole lowercased url to end in .jpg, .png or .gif, so a query
			// after the extension is not taken as an image. Returning true keeps the WebView from
			// loading the url; false lets it load the url itself.
			if (url.toLowerCase().matches(".*\\.(jpg|png|gif)") && item.getImgsArray() != null) {
				Bundle b = new Bundle();
				b.putString("_uid", item.getUid().toString());
				b.putString("_currUrl", url);
				Intent intent = new Intent(DetailActivity.this, ImageSwitcherActivity.class);
				intent.putExtra(Intent.EXTRA_INTENT, b);
				startActivity(intent);
				return true;
			}
			// A url of a stored post is shown here in place; any other url returns false and the
			// WebView loads it.
			XMLItem linked = data.findByUrl(url);
			if (linked != null) {
				showItem(linked);
				return true;
			}
			return false;
		}
	}
}
