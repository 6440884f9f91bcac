/*
 * Robolectric tests of the post list screen against the test site, with the app past the status
 * check at level PRO. Most tests sync through DataSynchService, then open ListActivity and idle
 * the main looper so its startup work is done. They read the adapter, feed, page and loadingMore
 * fields directly. They cover rows and thumbnails, the shrinking toolbar, the ad, analytics by
 * level, the featured flipper, search, the category dialog, paging by scrolling and by
 * LoadMoreTask, refresh, erase and row taps.
 */
package com.sollatra.wp2android.activity;

import static com.sollatra.wp2android.TestSite.app;
import static com.sollatra.wp2android.TestSite.idle;
import static com.sollatra.wp2android.TestSite.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.sollatra.wp2android.R;
import com.sollatra.wp2android.TestSite;
import com.sollatra.wp2android.common.Configuration;
import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.service.DataSynchService;
import com.sollatra.wp2android.support.AutoResizeTextView;
import com.sollatra.wp2android.support.FileCache;
import com.sollatra.wp2android.support.MemoryCache;
import com.sollatra.wp2android.xml.XMLFeed;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

	TestSite site;

	@Before
	public void setUp() throws Exception {
		// Only the check is passed here; each test chooses whether and when to sync.
		site = new TestSite();
		site.passCheck("PRO");
	}

	@After
	public void tearDown() {
		site.stop();
	}

	private ListActivity open() throws Exception {
		ListActivity activity = site.open(ListActivity.class, null);
		// Runs what the screen posted to the main looper during setup before a test inspects it.
		idle();
		return activity;
	}

	private ListActivity synced() throws Exception {
		site.sync();
		return open();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A quick horizontal swipe over the view. */
	static void swipe(View view, float fromX, float toX) {
		// A down, a move at the midpoint and an up within 100 ms at a fixed height make a fast
		// horizontal move for the gesture detectors; idle then runs any step they posted.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
		idle();
	}

	@Test
	public void rowsShowPostsWithTheirThumbnail() throws Exception {
		ListActivity activity = synced();
		final String thumb = site.url("/thumb.png");
		// The thumbnail is loaded once while the list shows, and the file cache names it by the
		// url's hashCode. Clearing the MemoryCache makes the new row below load it again off the
		// main thread.
		waitFor(() -> MemoryCache.getInstance().get(thumb) != null);
		assertTrue(new File(new FileCache(app()).getCacheDir(), String.valueOf(thumb.hashCode())).exists());
		MemoryCache.getInstance().clear();

		// Adapter position 0 is the newest post. Its row shows the title, the excerpt, the date
		// with the quoted category, and the configured text colour.
		View row = activity.adapter.getView(0, null, null);
		assertEquals("Post 24", text(row, R.id.text));
		assertEquals("Excerpt 24", text(row, R.id.excerpt));
		assertEquals("December 24, 2026 | \"Travel\"", text(row, R.id.date));
		assertEquals(Color.parseColor("#202020"), ((TextView) row.findViewById(R.id.text)).getCurrentTextColor());
		ImageView image = (ImageView) row.findViewById(R.id.image);
		// Until the load finishes the image shows the stub; the loaded thumbnail is 16 pixels
		// wide.
		assertEquals(R.drawable.stub, shadowOf(image.getDrawable()).getCreatedFromResId());
		waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.stub);
		assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void toolbarShowsTheTitleShrunkToFitInHeaderColours() throws Exception {
		ListActivity activity = synced();

		AutoResizeTextView toolbar = (AutoResizeTextView) activity.findViewById(R.id.main_toolbar);
		assertEquals("Harbour Town Daily News and Weekly Review of the Bay", toolbar.getText().toString());
		assertEquals(Color.WHITE, toolbar.getCurrentTextColor());
		assertEquals(Color.parseColor("#1565c0"), ((ColorDrawable) toolbar.getBackground()).getColor());
		// The long title must be shrunk: its size ends below 22 sp, converted to pixels with
		// scaledDensity, and its measured width fits between the compound paddings.
		int available = toolbar.getWidth() - toolbar.getCompoundPaddingLeft() - toolbar.getCompoundPaddingRight();
		assertTrue(available > 0);
		assertTrue(toolbar.getTextSize() < 22 * activity.getResources().getDisplayMetrics().scaledDensity);
		assertTrue(toolbar.getPaint().measureText(toolbar.getText().toString()) <= available);
	}

	@Test
	public void adIsPlacedOnlyWithAnAdUid() throws Exception {
		LinearLayout main = (LinearLayout) synced().findViewById(R.id.main_list);
		// With the synced configuration's ad uid, the ad is the layout's last child. After an
		// empty uid is saved and the screen is opened again, setAdv adds none.
		assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdWhirlLayout);

		DataHelper data = new DataHelper(app());
		Configuration conf = data.getConfiguration(null, app().getResources());
		conf.setAdUid("");
		data.saveConfiguration(conf);
		data.close();
		main = (LinearLayout) open().findViewById(R.id.main_list);
		assertFalse(main.getChildAt(main.getChildCount() - 1) instanceof AdWhirlLayout);
	}

	private static boolean tracked() {
		// True when the tracker has logged the home screen page view.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			if (item.msg.equals("trackPageView /HomeScreen")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void analyticsTracksTheHomeScreenForProOnly() throws Exception {
		// At PRO the home screen view is tracked. After the check is passed at FREE and the screen
		// is opened again, the tracker logs nothing at all.
		synced();
		assertTrue(tracked());

		ShadowLog.clear();
		site.passCheck("FREE");
		open();
		assertFalse(tracked());
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").isEmpty());
	}

	@Test
	public void featuredHeaderFlipsSwipesAndOpensItsPost() throws Exception {
		ListActivity activity = synced();

		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.gallery_header);
		// Two featured posts fill the flipper, which flips on its own every 5000 ms.
		assertEquals(2, flipper.getChildCount());
		assertEquals("Featured two", text(flipper.getChildAt(0), R.id.list_header_text));
		assertTrue(flipper.isFlipping());
		assertEquals(5000, flipper.getFlipInterval());
		View image = flipper.getChildAt(0).findViewById(R.id.list_header_image);
		// A leftward swipe on the image shows the next child and a rightward one goes back; the
		// flipper keeps flipping after both.
		swipe(image, 300, 20);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(image, 20, 300);
		assertEquals(0, flipper.getDisplayedChild());
		assertTrue(flipper.isFlipping());
		// The featured post 2 is not repeated among the rows.
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			assertNotEquals("Post 2", activity.feed.getItem(i).getTitle());
		}

		// A click on the featured image opens its post by uid.
		image.performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getBundleExtra(Intent.EXTRA_INTENT).getString("_uid"));
	}

	@Test
	public void searchFiltersByTitleAndTheClearIconResets() throws Exception {
		ListActivity activity = synced();
		EditText search = (EditText) activity.findViewById(R.id.search_box);

		// Setting the text filters by title at once: two titles contain Harbour, and Harbour walk
		// comes first.
		search.setText("Harbour");
		assertEquals(2, activity.adapter.getCount());
		assertEquals("Harbour walk", activity.feed.getItem(0).getTitle());

		// page is set by hand so that its reset to 0 can be seen; clearing brings back the first
		// page of 20 rows.
		activity.page = 3;
		tapClearIcon(search);
		assertEquals(20, activity.adapter.getCount());
		assertEquals(0, activity.page);
	}

	private static void tapClearIcon(EditText search) {
		long t = SystemClock.uptimeMillis();
		// A touch just inside the right padding lands on the clear icon. The box must consume the
		// touch and empty its text.
		assertTrue(search.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
				search.getMeasuredWidth() - search.getPaddingRight() - 1, 10, 0)));
		assertEquals("", search.getText().toString());
	}

	private static void pickCategory(Button button, String name) {
		button.performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The dialog lists All first, then the category descriptions; the item is picked by its
		// label.
		List<CharSequence> items = Arrays.asList(dialog.getItems());
		assertEquals("All", items.get(0));
		assertTrue(items.containsAll(Arrays.asList("News", "Travel")));
		dialog.clickOnItem(items.indexOf(name));
		idle();
	}

	@Test
	public void categoryDialogFiltersTheRowsAndRelabelsTheButton() throws Exception {
		ListActivity activity = synced();
		Button button = (Button) activity.findViewById(R.id.categorybutton);
		View header = activity.findViewById(R.id.gallery_header);

		pickCategory(button, "Travel");
		assertEquals("Travel", button.getText().toString());
		assertEquals(View.GONE, header.getVisibility());
		// Travel is category id 12; searching the category strings for ",12," keeps ids such as
		// 112 or 120 from matching.
		assertEquals(11, activity.adapter.getCount());
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			assertTrue(activity.feed.getItem(i).getCategory().contains(",12,"));
		}
		EditText search = (EditText) activity.findViewById(R.id.search_box);
		// Search works inside the chosen category: 3 of its titles match, and clearing the box
		// returns its 11 rows, not all posts.
		search.setText("Post 2");
		assertEquals(3, activity.adapter.getCount());
		tapClearIcon(search);
		assertEquals(11, activity.adapter.getCount());
		assertTrue(activity.feed.getItem(10).getCategory().contains(",12,"));

		// Picking All restores the button's default label, the featured header and the 20-row
		// first page.
		pickCategory(button, "All");
		assertEquals("Categories", button.getText().toString());
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(20, activity.adapter.getCount());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageThenDropsTheFooter() throws Exception {
		final ListActivity activity = synced();
		final ListView list = (ListView) activity.findViewById(R.id.list);

		// The broadcast the sync sends when done sets dataSynchCompleted before scrolling starts.
		activity.sendBroadcast(new Intent("intent.action.MESSAGE_PROCESSED_2").addCategory(Intent.CATEGORY_DEFAULT));
		idle();
		assertTrue(ListActivity.dataSynchCompleted);
		assertEquals(20, activity.adapter.getCount());
		// Selecting the last row, the footer, starts loading the next page. That page adds 2
		// posts, 22 in all, and afterwards the footer is gone.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> list.getFooterViewsCount() == 0 && !activity.loadingMore);
		assertEquals(22, activity.adapter.getCount());
		assertEquals("Harbour lights", activity.feed.getItem(21).getTitle());
		// Scrolling back and waiting leaves no load running when the test ends.
		list.setSelection(0);
		waitFor(() -> !activity.loadingMore);
	}

	@Test
	public void aNextPageReachesTheListOnlyOnTheUiThread() throws Exception {
		ListActivity activity = synced();
		ListActivity.LoadMoreTask task = activity.new LoadMoreTask();
		// After get() the background work is done and page is already 1, but the rows are added
		// only when idle runs the result on the main thread.
		task.execute(activity);
		task.get(10, TimeUnit.SECONDS);
		assertEquals(20, activity.adapter.getCount());
		assertEquals(1, activity.page);
		idle();
		assertEquals(22, activity.adapter.getCount());

		// A page that was still loading when the search reset the list is not appended to it.
		task = activity.new LoadMoreTask();
		task.execute(activity);
		task.get(10, TimeUnit.SECONDS);
		((EditText) activity.findViewById(R.id.search_box)).setText("Harbour");
		idle();
		assertEquals(2, activity.adapter.getCount());
		assertEquals(0, activity.page);
	}

	@Test
	public void refreshSyncsAndReloadsTheRows() throws Exception {
		ListActivity activity = synced();
		XMLFeed before = activity.feed;
		((EditText) activity.findViewById(R.id.search_box)).setText("Harbour");
		activity.page = 3;

		// Refresh shows a progress dialog and starts the sync service. Running the service by hand
		// and idling lets the screen dismiss the dialog and load a new feed. That feed keeps the
		// search filter and resets page.
		shadowOf(activity).clickMenuItem(R.id.icon_refresh);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(DataSynchService.class.getName(), service.getComponent().getClassName());
		TestSite.handle(DataSynchService.class, service);
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNotSame(before, activity.feed);
		assertEquals(2, activity.adapter.getCount());
		assertEquals(0, activity.page);
	}

	@Test
	public void eraseAsksThenDeletesPostsAndCacheButKeepsTheSplash() throws Exception {
		ListActivity activity = synced();
		File cache = new FileCache(app()).getCacheDir();
		// A file placed in the cache folder, to see whether erase deletes it.
		File thumb = new File(cache, "thumb");
		assertTrue(thumb.createNewFile());

		shadowOf(activity).clickMenuItem(R.id.icon_erase);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel only closes the dialog: the screen stays open and the file is kept.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(confirm.isShowing());
		assertFalse(activity.isFinishing());
		assertTrue(thumb.exists());

		shadowOf(activity).clickMenuItem(R.id.icon_erase);
		// Confirming empties the posts and the featured list and clears the sync date, while first
		// access stays false. The cache folder is emptied except for splash.bmp, and the screen
		// finishes after starting the splash screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		DataHelper data = new DataHelper(app());
		assertEquals(0, data.getFeed(0).getItemCount());
		assertTrue(data.getFeaturedItems().isEmpty());
		assertNull(data.getConfiguration(null, app().getResources()).getDate());
		assertFalse(data.isFirstAccess());
		data.close();
		assertFalse(thumb.exists());
		assertTrue(new File(cache, "splash.bmp").exists());
		assertEquals(SplashScreenActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingARowOpensItsPost() throws Exception {
		ListActivity activity = synced();
		ListView list = (ListView) activity.findViewById(R.id.list);

		// List position 0 is the header and the last position is the footer, so neither opens a
		// post. Position 1 is the newest row, post 24, and no category is passed while none is
		// chosen.
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("24", detail.getBundleExtra(Intent.EXTRA_INTENT).getString("_uid"));
		assertNull(detail.getBundleExtra(Intent.EXTRA_INTENT).getString("_cat"));
		list.performItemClick(null, list.getCount() - 1, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
