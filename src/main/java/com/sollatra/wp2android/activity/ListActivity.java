/*
 * Shows a searchable, paged list of feed items from local storage, with a category picker and,
 * when featured items exist, an auto-flipping gallery above the rows. Page 0 is reloaded whenever
 * the search text or category changes or a sync broadcast arrives. Scrolling to the end runs
 * LoadMoreTask, which appends the next page. The fields feed, page, selectedCategory and
 * loadingMore are shared by these paths, and loading more waits until a ResponseReceiver broadcast
 * has set dataSynchCompleted. Tapping a row or a featured image opens DetailActivity with the item
 * uid and the current category.
 */
package com.sollatra.wp2android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.sollatra.wp2android.R;
import com.sollatra.wp2android.adapter.ListLazyAdapter;
import com.sollatra.wp2android.common.Configuration;
import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.service.DataSynchService;
import com.sollatra.wp2android.support.AnimationHelper;
import com.sollatra.wp2android.support.AutoResizeTextView;
import com.sollatra.wp2android.support.FileCache;
import com.sollatra.wp2android.support.ImageLoader;
import com.sollatra.wp2android.support.Utils;
import com.sollatra.wp2android.xml.XMLFeatured;
import com.sollatra.wp2android.xml.XMLFeed;
import com.sollatra.wp2android.xml.XMLItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ListActivity extends BaseActivity {

	/**
	 * Loaded in onCreate; supplies the colors, analytics id and level, and the category
	 * key-to-name map.
	 */
	Configuration conf;
	/**
	 * Most recently loaded first page for the current search and category; row clicks look items
	 * up here by position.
	 */
	XMLFeed feed;

	ListView list;
	ListLazyAdapter adapter;
	ViewFlipper headerGallery;

	GestureDetector gestureDetector;

	/**
	 * Index of the last page requested: reset to 0 by the search, category and sync paths, and
	 * pre-incremented by LoadMoreTask.
	 */
	int page = 0;
	/**
	 * Set in LoadMoreTask.onPreExecute and cleared in onPostExecute, so the scroll listener never
	 * starts a second task while one is running.
	 */
	boolean loadingMore = false;

	EditText filterText;
	/**
	 * Key from conf.getCategories() of the chosen category, or null for all categories; passed to
	 * every filtered query and to the detail screen.
	 */
	String selectedCategory = null;

	/**
	 * When non-empty, the list has a header view at position 0, which shifts every row position by
	 * one.
	 */
	List<XMLFeatured> featuredItems;

	public static final String tag = "WP2A.main";
	Activity activity;

	ResponseReceiver receiver;
	GoogleAnalyticsTracker tracker;
	DataHelper data;
	ProgressDialog dialog;
	String lastUpdDate;
	/**
	 * Static, so once a sync broadcast sets it, it stays true for later instances of this activity
	 * in the same process; it gates loading more pages.
	 */
	public static boolean dataSynchCompleted = false;
	int width;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		width = getWidth();

		activity = this;

		setContentView(R.layout.list);
		list = (ListView) findViewById(R.id.list);

		// Data helper
		data = new DataHelper(this);

		// Load feed and conf
		this.conf = data.getConfiguration(this, getResources());
		// First page with no search text and no category.
		this.feed = this.data.getFeed(0);

		// Initialize Tracker
		if (conf.getGaUid().length() > 0 && conf.getLevel().equals("PRO")) {
			this.tracker = GoogleAnalyticsTracker.getInstance();
			this.tracker.start(this.conf.getGaUid(), 60, this.getApplication());
			this.tracker.trackPageView("/HomeScreen");
		}

		// Assign colors
		String headerSearchColor = conf.getHeaderSearchColor();
		String headerSearchTextColor = conf.getHeaderSearchTextColor();
		LinearLayout searchPlate = (LinearLayout) findViewById(R.id.search_plate);
		LinearLayout mainCategory = (LinearLayout) findViewById(R.id.main_category);
		Button catButton = (Button) findViewById(R.id.categorybutton);

		AutoResizeTextView toolbar = (AutoResizeTextView) findViewById(R.id.main_toolbar);
		// Colors are applied only when Utils.isValidColor accepts the string; otherwise the layout
		// defaults stay.
		if (Utils.isValidColor(headerSearchColor)) {
			searchPlate.setBackgroundColor(Color.parseColor(headerSearchColor));
			mainCategory.setBackgroundColor(Color.parseColor(headerSearchColor));
		}
		if (Utils.isValidColor(headerSearchTextColor)) {
			catButton.setTextColor(Color.parseColor(headerSearchTextColor));
		}
		setupToolbar(toolbar, conf);		

		// Load ListLazyAdapter
		adapter = new ListLazyAdapter(this, feed, conf, data);

		// Load footer
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header and footer views are added before setAdapter, which older ListView versions
		// require.
		View footerView = inflater.inflate(R.layout.list_footer, null, false);
		list.addFooterView(footerView);

		// Set ADV
		LinearLayout layout = (LinearLayout) findViewById(R.id.main_list);
		setAdv(this, layout, conf);

		// Load header featured images
		this.featuredItems = this.data.getFeaturedItems();
		if (this.featuredItems.size() > 0) {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View headerView = inflater.inflate(R.layout.list_header,
					null, false);
			headerGallery = (ViewFlipper) headerView
					.findViewById(R.id.gallery_header);
			// Slides change automatically every 5000 ms.
			headerGallery.setFlipInterval(5000);

			// Touches on the flipper go to the gesture detector so that a horizontal fling can
			// change the slide by hand.
			gestureDetector = new GestureDetector(new FlipperGestureDetector());
			headerGallery.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			});

			for (int i = 0; i < this.featuredItems.size(); i++) {
				final XMLFeatured featuredItem = this.featuredItems.get(i);

				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View headerItemView = inflater.inflate(
						R.layout.list_header_item, null, false);

				TextView text = (TextView) headerItemView
						.findViewById(R.id.list_header_text);
				text.setText(featuredItem.getText());

				ImageView imageView = (ImageView) headerItemView
						.findViewById(R.id.list_header_image);
				// Each featured image gets its own ImageLoader.
				ImageLoader imageLoader = new ImageLoader(this);
				imageLoader.displayImage(featuredItem.getImage(), this,
						imageView);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setTag(featuredItem.getUid());
				// Image touches are also forwarded, because the images cover the flipper and would
				// otherwise keep flings from reaching the detector.
				imageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return gestureDetector.onTouchEvent(event);
					}
				});

				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// featuredItem is a final copy made in each loop pass, so each image opens
						// its own uid.
						loadDetail(featuredItem.getUid());
					}
				});

				headerGallery.addView(headerItemView);
			}

			// Add header if featured images are present
			list.addHeaderView(headerView);

			headerGallery.setInAnimation(AnimationHelper
					.inFromRightAnimation());
			headerGallery
					.setOutAnimation(AnimationHelper.outToLeftAnimation());

			headerGallery.startFlipping();
		}

		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);
		list.setOnScrollListener(scrollListener);

		// Filter box
		filterText = (EditText) findViewById(R.id.search_box);

		final Drawable x = getResources().getDrawable(R.drawable.x);
		x.setBounds(0, 0, 40, 40);
		filterText.setCompoundDrawables(null, null, x, null);

		filterText.addTextChangedListener(filterTextWatcher);
		filterText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of the compound drawables is the right-hand one, the clear icon.
				if (filterText.getCompoundDrawables()[2] == null)
					return false;
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return false;
				// A touch counts as hitting the icon only past the width minus the right padding
				// minus the icon width; for example, with width 480, padding 10 and an icon 40
				// wide, x must exceed 430.
				if (event.getX() > filterText.getMeasuredWidth()
						- filterText.getPaddingRight() - x.getIntrinsicWidth()) {

					// Clearing the text also fires the text watcher. After that, the first page of
					// the selected category is loaded and paging restarts at 0.
					filterText.setText("");
					feed = data.getFilteredFeed(0, "", selectedCategory);
					adapter.loadFeed(feed);
					page = 0;
					adapter.notifyDataSetChanged();

					return true;
				}
				return false;
			}
		});

		// categories
		final Hashtable<String, String> cats = conf.getCategories();
		// Slot 0 of categories holds the "all" label, and the rest hold the category names in
		// Hashtable order; for example, two categories give an array of three.
		String[] tempArray = cats.values().toArray(new String[cats.size()]);
		final String[] categories = new String[tempArray.length + 1];
		categories[0] = getString(R.string.alert_categories_all);
		for (int i = 1; i < categories.length; i++) {
			categories[i] = tempArray[i - 1];
		}

		final Button categoryButton = (Button) findViewById(R.id.categorybutton);

		// Categories button icon
		final Drawable dropdown = getResources().getDrawable(R.drawable.dropdown);
		dropdown.setBounds(0, 0, 15, 15);
		categoryButton.setCompoundDrawables(null, null, dropdown, null);

		categoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getString(R.string.alert_categories_title));
				builder.setItems(categories,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which indexes into categories, so 0 is the "all" label.
								String catName = categories[which];

								String key = null;
								// Finds the key by its display name, and the first match stops the
								// loop. key is reset to null after each miss, so it ends null when
								// no name matches, as with the "all" label.
								Enumeration<String> e = cats.keys();
								while (e.hasMoreElements()) {
									key = e.nextElement();
									if (cats.get(key).equals(catName))
										break;
									key = null;
								}

								selectedCategory = key;
								
								// The current search text is kept when the category changes.
								String s = filterText.getText().toString();
								feed = data.getFilteredFeed(0, s,
										selectedCategory);
								page = 0;
								
								adapter.loadFeed(feed);
								adapter.notifyDataSetChanged();

								// Hide gallery if category is not All
								if (featuredItems.size() > 0) {
									if (selectedCategory == null
											&& headerGallery != null) {
										headerGallery.setVisibility(View.VISIBLE);
									} else {
										headerGallery.setVisibility(View.GONE);
									}
								}

								// With no category, the button shows the default text rather than
								// the "all" label.
								if (key == null)
									catName = 
										getString(R.string.alert_categories_default_text);

								categoryButton.setText(catName);
							}
						});

				AlertDialog d = builder.create();
				d.show();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// Exceptions are ignored, for example when the receiver is not registered.
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		IntentFilter filter = new IntentFilter(ResponseReceiver.ACTION_RESP);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// One receiver is created and reused, and it is registered again on each resume, so
		// broadcasts are received only between onResume and onPause.
		if (receiver == null) {
			receiver = new ResponseReceiver();
		}
		registerReceiver(receiver, filter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {

		case R.id.icon_refresh:
			// With no connection, refresh does nothing; otherwise the progress dialog stays up
			// until ResponseReceiver cancels it.
			if (isOnline()) {
				CharSequence xmessage = getString(R.string.alert_refresh);
				dialog = ProgressDialog.show(this, "", xmessage, true);
				startDataSychService();
			}
			break;

		case R.id.icon_erase:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_rebuild_cache)
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

							// Stored items and cached files are wiped, then the splash screen
							// starts and this activity finishes.
							data.deleteItems();
							new FileCache(getApplicationContext()).clear();

							final Intent myIntent = new Intent(ListActivity.this,
									SplashScreenActivity.class);
							startActivity(myIntent);
							finish();

						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
			break;

		default:
			// DO NOTHING
			break;
		}
		// Runs for every item, including the ones handled above.
		return super.onOptionsItemSelected(menuItem);

	}

	@Override
	public void onDestroy() {

		// All these steps share one try, so a failure skips the steps after it; the service is
		// stopped outside the try, so that step always runs.
		try {

			list.setAdapter(null);

			data.close();

			if (tracker != null) {
				// dispatch sends queued hits before the tracker stops.
				tracker.dispatch();
				tracker.stop();
			}

			unregisterReceiver(receiver);
		} catch (Exception e) {
		}

		stopDataSychService();
		super.onDestroy();
	}

	class FlipperGestureDetector implements GestureDetector.OnGestureListener {
		/**
		 * Distances are in pixels and velocity in pixels per second.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		private static final int SWIPE_MAX_OFF_PATH = 250;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Flings that move more than 250 px vertically are ignored, so vertical scrolls are
			// left alone.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;

			// Auto-flipping is stopped and restarted at the end, so the 5-second countdown starts
			// over after any accepted fling.
			if (headerGallery.isFlipping())
				headerGallery.stopFlipping();

			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				headerGallery.setInAnimation(AnimationHelper
						.inFromRightAnimation());
				headerGallery.setOutAnimation(AnimationHelper
						.outToLeftAnimation());

				headerGallery.showNext();

			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				headerGallery.setInAnimation(AnimationHelper
						.inFromLeftAnimation());
				headerGallery.setOutAnimation(AnimationHelper
						.outToRightAnimation());

				headerGallery.showPrevious();
			}

			if (!headerGallery.isFlipping())
				headerGallery.startFlipping();

			// Any fling within the vertical limit is consumed, even one too short to change the
			// slide.
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false leaves the down event unconsumed by the touch listeners, so the
			// view's own handling, such as the image click, still runs.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}

	private TextWatcher filterTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each change reloads page 0; typing "ab" triggers two reloads, and clearing the box
			// with setText("") triggers one too.
			feed = data.getFilteredFeed(0, s.toString(), selectedCategory);
			page = 0;
			adapter.loadFeed(feed);
			adapter.notifyDataSetChanged();
		}

	};

	/**
	 * Detect list scrolling to load more items
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Last Item
			int lastVisible = firstVisibleItem + visibleItemCount;
			// The lastVisible != 1 test skips a list showing a single row, such as the footer
			// alone when no items match; for example, rows 17 to 19 visible out of 20 start a
			// load.
			if (lastVisible != 1 && lastVisible == totalItemCount) {
				if (!loadingMore) {

					// Load more items
					if (dataSynchCompleted) {
						ListActivity.LoadMoreTask lmTask = new LoadMoreTask();
						lmTask.execute(activity);
					}
				}
			}
		}
	};

	/**
	 * Task to load more items
	 */
	protected class LoadMoreTask extends AsyncTask<Context, Integer, String> {

		boolean hasMore = true;
		// The search text and the page are read, and the fetched page appended, on the UI thread.
		String s;
		/**
		 * page 0 becomes nextPage 1, and page is now 1 as well, so a later reset to 0 marks this
		 * result as stale.
		 */
		int nextPage;
		/**
		 * Set in doInBackground and read in onPostExecute.
		 */
		XMLFeed f;

		@Override
		protected void onPreExecute() {
			loadingMore = true;
			s = filterText.getText().toString();
			nextPage = ++page;
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			// An empty page means the feed is exhausted: the footer is removed and no further rows
			// are appended. A page fetched before the list was reset is dropped.
			if (page == nextPage) {
				if (f.getAllItems().size() > 0)
					adapter.appendFeed(f);
				else
					hasMore = false;
			}
			adapter.notifyDataSetChanged();
			loadingMore = false;

			if (!hasMore) {
				// The footer is found by its id and removed, which ends further end-of-list
				// triggers from it.
				list.removeFooterView(findViewById(R.id.list_footer));
			}
		}

		@Override
		protected String doInBackground(Context... params) {

			// Runs off the UI thread, with the text and page captured in onPreExecute.
			f = data.getFilteredFeed(nextPage, s, selectedCategory);

			return ("DONE");
		}
	}

	public class ResponseReceiver extends BroadcastReceiver {
		/**
		 * Matched by the IntentFilter built in onResume.
		 */
		public static final String ACTION_RESP = "intent.action.MESSAGE_PROCESSED_2";

		@Override
		public void onReceive(Context context, Intent intent) {

			// dialog exists only after a refresh from the menu; this closes its spinner.
			if (dialog != null)
				dialog.cancel();

			// The first page is reloaded with the current search and category.
			feed = data.getFilteredFeed(0, filterText.getText().toString(), selectedCategory);
			// An empty result leaves the current rows and the page untouched.
			if (feed.getAllItems().size() > 0) {
				adapter.loadFeed(feed);
				page = 0;
				adapter.notifyDataSetChanged();
			}

			// From here on, scrolling to the end may load more pages.
			dataSynchCompleted = true;

		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView parent, View v, int originalPosition,
				long id) {

			// The footer row comes after the last feed item.
			if (originalPosition >= list.getCount() - list.getFooterViewsCount()) {
				return;
			}

			int position = originalPosition;

			if (featuredItems.size() > 0) {
				if (originalPosition == 0) {
					// Header item has been selected; ignore
					return;
				} else {
					// With a header, list position 3 maps to feed item 2.
					position--;
				}
			}

			Log.i(tag, position + " item clicked! ["
					+ feed.getItem(position).getTitle() + "]");

			XMLItem item = feed.getItem(position);

			loadDetail(item.getUid());
		}
	};

	private void loadDetail(Integer uid) {
		final Intent itemintent = new Intent(getApplicationContext(),
				DetailActivity.class);

		Bundle b = new Bundle();
		// The uid goes as a string under "_uid", and the category key, possibly null, goes under
		// "_cat". Both are wrapped in a Bundle stored under EXTRA_INTENT, and the request code is
		// 0.
		b.putString("_uid", uid.toString());
		b.putString("_cat", selectedCategory);
		itemintent.putExtra(Intent.EXTRA_INTENT, b);

		startActivityForResult(itemintent, 0);
	}

	protected void stopDataSychService() {
		Intent msgIntent = new Intent(this, DataSynchService.class);
		stopService(msgIntent);
	}

	protected void startDataSychService() {
		Intent msgIntent = new Intent(this, DataSynchService.class);
		// The screen width is measured again and sent to the sync service as "_screen_width".
		msgIntent.putExtra("_screen_width", getWidth());
		startService(msgIntent);
	}
}
