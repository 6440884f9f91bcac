/*
 * Stores a blog's posts, featured posts and key/value app settings in a local SQLite database, and
 * reads them back as XMLItem, XMLFeatured and Configuration objects. The constructor opens one
 * writable connection, and every method uses it until close() is called. Posts are written with
 * insert-or-replace keyed on _uid. Each write resets the post to not fully cached; updateAsCached
 * and updateAsToBeCached then flip that flag one post at a time. Listing pages through posts
 * newest first, 20 per page, optionally filtered by a title search and by comma-delimited category
 * ids, and hides any post whose uid is also in the featured table. Settings are kept one row per
 * key and merged into a Configuration on read.
 */
package com.sollatra.wp2android.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sollatra.wp2android.xml.XMLFeatured;
import com.sollatra.wp2android.xml.XMLFeed;
import com.sollatra.wp2android.xml.XMLItem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DataHelper {

	private static final String DATABASE_NAME = "wp2a.db";
	/**
	 * Changing this number makes OpenHelper.onUpgrade drop and recreate all three tables, so
	 * cached posts and settings are lost.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String ITEMS_TABLE = "POSTS";
	private static final String CONFIG_TABLE = "CONFIGS";
	private static final String FEATURED_TABLE = "FEATURED";


	private static final String KEY_TITLE_COLOR = "title_color";
	private static final String KEY_TEXT_COLOR = "text_color";
	private static final String KEY_HEADER_BACKGROUND_COLOR = "header_background_color";
	private static final String KEY_HEADER_TEXT_COLOR = "header_text_color";
	private static final String KEY_HEADER_SEARCH_TEXT_COLOR = "header_search_text_color";
	private static final String KEY_HEADER_SEARCH_COLOR = "header_search_color";
	private static final String KEY_BACKGROUND_COLOR = "background_color";
	private static final String KEY_TITLE = "title";
	private static final String KEY_LAST_UPD_DATE = "last_upd_date";
	private static final String KEY_AD_UID = "ad_uid";
	private static final String KEY_GA_UID = "ga_uid";
	private static final String KEY_LEVEL = "level";
	private static final String KEY_CATEGORIES = "categories";

	/** App Data Fields */
	private static final String KEY_APP_LEVEL = "app_level";
	private static final String KEY_APP_SITE_URL = "site_url";
	private static final String KEY_APP_LATEST_VER = "app_latest_ver";

	/**
	 * Page size for the feed methods. Page n starts at row 20 * n, so page 0 covers rows 0 to 19
	 * and page 2 covers rows 40 to 59.
	 */
	private static int OFFSET = 20;

	private Context context;
	/**
	 * The constructor opens this connection once and every query method relies on it, so nothing
	 * here may be called after close().
	 */
	private SQLiteDatabase db;

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Category lookups elsewhere use patterns of the form %,id,%, so an id only matches
			// _category when commas surround it in the stored text. _fullycached starts at 0.
			String itemsTable = "CREATE TABLE " + ITEMS_TABLE
					+ " (_uid INTEGER PRIMARY KEY, _title TEXT, _pubdate VARCHAR(32), "
					+ "_content TEXT, _excerpt TEXT, _time LONG, _category TEXT, "
					+ "_thumb TEXT, _imgs TEXT, _url VARCHAR(256), _fullycached INT default 0)";
			// One row per setting. Because _key is the primary key, insert-or-replace overwrites a
			// setting in place instead of adding a second row.
			String configTable = "CREATE TABLE " + CONFIG_TABLE
					+ " (_key VARCHAR(32) PRIMARY KEY, _value TEXT)";
			String featuredTable = "CREATE TABLE " + FEATURED_TABLE + " (_uid INTEGER PRIMARY KEY, _text TEXT, "
					+ "_image TEXT, _pubdate VARCHAR(32), _time LONG)";
			db.execSQL(itemsTable);
			db.execSQL(configTable);
			db.execSQL(featuredTable);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("WPAM", "Upgrading database version " + 2 + ", this will drop tables and recreate.");
			// Tables are dropped rather than migrated, so after any version change isFirstAccess
			// reports true until settings are saved again.
			db.execSQL("DROP TABLE IF EXISTS " + ITEMS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + CONFIG_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + FEATURED_TABLE);
			onCreate(db);
		}

	}

	public DataHelper(Context context) {
		this.context = context;
		OpenHelper openHelper = new OpenHelper(this.context);
		// On first run this creates the tables through onCreate. After a DATABASE_VERSION change
		// it runs onUpgrade before returning.
		db = openHelper.getWritableDatabase();
	}

	public void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Empties all three tables inside one transaction. Afterwards isFirstAccess returns true.
	 */
	protected void deleteAll() {
		db.beginTransaction();
		db.setLockingEnabled(false);
		db.delete(ITEMS_TABLE, null, null);
		db.delete(CONFIG_TABLE, null, null);
		db.delete(FEATURED_TABLE, null, null);
		db.setTransactionSuccessful();
		db.setLockingEnabled(true);
		db.endTransaction();
	}

	public void deleteItems() {
		db.beginTransaction();
		db.setLockingEnabled(false);
		db.delete(ITEMS_TABLE, null, null);
		db.delete(FEATURED_TABLE, null, null);
		// Of the settings, only the last-update date is removed. Colours, title and the other keys
		// survive this call.
		db.delete(CONFIG_TABLE, "_key='" + KEY_LAST_UPD_DATE + "'", null);
		db.setTransactionSuccessful();
		db.setLockingEnabled(true);
		db.endTransaction();
	}

	/**
	 * Returns null when no row has this uid. Otherwise every projected column is copied, including
	 * _content and _url, which find does not set on list items. Any nonzero _fullycached counts as
	 * cached here.
	 */
	public XMLItem findById(String uid) {
		XMLItem item = null;
		Cursor cursor = db.query(ITEMS_TABLE, new String[] { "_title",
				"_pubdate", "_content", "_uid", "_category", "_thumb",
				"_fullycached", "_excerpt", "_url", "_imgs" }, "_uid=?",
				new String[] { String.valueOf(uid) }, null, null, null);
		if (cursor.moveToFirst()) {
			item = new XMLItem();
			item.setTitle(cursor.getString(0));
			item.setPubDate(cursor.getString(1));
			item.setContent(cursor.getString(2));
			item.setUid(cursor.getInt(3));
			item.setCategory(cursor.getString(4));
			item.setThumb(cursor.getString(5));
			item.setFullyCached(cursor.getInt(6) != 0);
			item.setExcerpt(cursor.getString(7));
			item.setUrl(cursor.getString(8));
			item.setImgs(cursor.getString(9));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return item;
	}

	/**
	 * Same column mapping as findById, but keyed on _url. If several rows share the url, only the
	 * first row the cursor returns is used.
	 */
	public XMLItem findByUrl(String url) {
		XMLItem item = null;
		Cursor cursor = db.query(ITEMS_TABLE, new String[] { "_title",
				"_pubdate", "_content", "_uid", "_category", "_thumb",
				"_fullycached", "_excerpt", "_url", "_imgs" }, "_url=?",
				new String[] { String.valueOf(url) }, null, null, null);
		if (cursor.moveToFirst()) {
			item = new XMLItem();
			item.setTitle(cursor.getString(0));
			item.setPubDate(cursor.getString(1));
			item.setContent(cursor.getString(2));
			item.setUid(cursor.getInt(3));
			item.setCategory(cursor.getString(4));
			item.setThumb(cursor.getString(5));
			item.setFullyCached(cursor.getInt(6) != 0);
			item.setExcerpt(cursor.getString(7));
			item.setUrl(cursor.getString(8));
			item.setImgs(cursor.getString(9));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return item;
	}

	/**
	 * Candidates are posts at or before time, newest first, optionally limited to one category by
	 * a %,id,% match. Position 1 is the nearest older post. Example: posts at times 100, 90 and 80
	 * with time 90 give rows 90 and 80, so the result is the uid at 80. Integer.MIN_VALUE means no
	 * such post exists. If two posts share the given time, position 1 may be the other post with
	 * that same time.
	 */
	public Integer findNextIdByTime(long time, String catId) {
		String order = " _time desc";
		Integer result = Integer.MIN_VALUE;
		// time is concatenated as a numeric literal, while the category pattern is bound as an
		// argument.
		String condition = "_time <= " + time;
		String [] conditionArgs = null;
		if (catId != null && catId.trim().length() > 0) {
			condition += " and _category like ? ";
			conditionArgs = new String [] { "%," + catId + ",%" };
		}
		Cursor cursor = db.query(ITEMS_TABLE, new String[] { "_uid" },
				condition, conditionArgs, null, null, order);
		// position 0 is the post at the given time itself
		if(cursor.moveToPosition(1)){
			result = cursor.getInt(0);
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return result;
	}

	/**
	 * Mirror of findNextIdByTime, in ascending order over posts at or after time. With times 80,
	 * 90 and 100 and time 90, it returns the uid at 100. It returns Integer.MIN_VALUE when no
	 * newer post exists.
	 */
	public Integer findPrevIdByTime(long time, String catId) {
		String order = " _time asc";
		Integer result = Integer.MIN_VALUE;
		String condition = "_time >= " + time;
		String [] conditionArgs = null;
		if (catId != null && catId.trim().length() > 0) {
			condition += " and _category like ? ";
			conditionArgs = new String [] { "%," + catId + ",%" };
		}
		Cursor cursor = db.query(ITEMS_TABLE, new String[] { "_uid" },
				condition, conditionArgs, null, null, order);
		if(cursor.moveToPosition(1)){
			result = cursor.getInt(0);
		}
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		return result;
	}

	/**
	 * Keys that are missing, or stored as null, reach the setters as null because selectConfigs
	 * leaves them out. Level is read from app_level, the key saveAppData writes, not from the
	 * level key saveConfiguration writes.
	 */
	public Configuration getConfiguration(Activity activity, Resources res) {
		Configuration conf = new Configuration(activity, res);
		Hashtable<String, String> configs = selectConfigs();
		conf.setHeaderBackgroundColor(configs.get(KEY_HEADER_BACKGROUND_COLOR));
		conf.setHeaderTextColor(configs.get(KEY_HEADER_TEXT_COLOR));
		conf.setHeaderSearchColor(configs.get(KEY_HEADER_SEARCH_COLOR));
		conf.setHeaderSearchTextColor(configs.get(KEY_HEADER_SEARCH_TEXT_COLOR));
		conf.setTextColor(configs.get(KEY_TEXT_COLOR));
		conf.setTitleColor(configs.get(KEY_TITLE_COLOR));
		conf.setTitle(configs.get(KEY_TITLE));
		conf.setDate(configs.get(KEY_LAST_UPD_DATE));
		conf.setBackgroundColor(configs.get(KEY_BACKGROUND_COLOR));
		conf.setAdUid(configs.get(KEY_AD_UID));
		conf.setGaUid(configs.get(KEY_GA_UID));
		conf.setLevel(configs.get(KEY_APP_LEVEL));
		conf.setSiteUrl(configs.get(KEY_APP_SITE_URL));
		conf.setLatestAvailableVers(configs.get(KEY_APP_LATEST_VER));
		conf.setCategoriesSerialized(configs.get(KEY_CATEGORIES));
		return conf;
	}

	/**
	 * A null catId means no category filter. Otherwise find gets a one-element array. Page 1
	 * becomes find(20, 20, search, ids).
	 */
	public XMLFeed getFilteredFeed(int page, String search, String catId) {
		XMLFeed feed = new XMLFeed();
		String [] catIds = null; 
		if(catId != null) {
			catIds = new String [] { catId };
		}
		feed.additems(find(OFFSET * page, OFFSET, search, catIds));
		return feed;
	}

	public XMLFeed getFilteredFeed(int page, String search) {
		XMLFeed feed = new XMLFeed();
		feed.additems(find(OFFSET * page, OFFSET, search, null));
		return feed;
	}

	public XMLFeed getFeed(int page) {
		XMLFeed feed = new XMLFeed();
		feed.additems(selectAll(OFFSET * page, OFFSET));
		return feed;
	}

	/**
	 * True only when the settings table has no rows at all, for example on a fresh install, after
	 * deleteAll or after a schema upgrade.
	 */
	public boolean isFirstAccess() {
		Cursor cursor = db.query(CONFIG_TABLE, new String[] { "_key", "_value" },
				null, null, null, null, null);
		boolean res = (cursor.getCount() == 0);
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return res;
	}

	/**
	 * Rows with a null value are skipped because Hashtable throws NullPointerException on null
	 * values. A lookup for such a key therefore returns null.
	 */
	protected Hashtable<String, String> selectConfigs() {
		Hashtable<String, String> confs = new Hashtable<String, String>();
		Cursor cursor = db.query(CONFIG_TABLE, new String[] { "_key", "_value" },
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String k = cursor.getString(0);
				String v = cursor.getString(1);
				if (v != null) {
					confs.put(k, v);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return confs;
	}
	
	/**
	 * The ids are the keys of the deserialized category table. Hashtable enumeration order is
	 * unspecified, so the array order is not stable between calls.
	 */
	protected String [] getCategoriesIds() {
		Hashtable<String, String> deserializedCategories = 
				Configuration.deserializeCategories(selectConfigs().get(KEY_CATEGORIES));
    	Enumeration<String> e = deserializedCategories.keys();
    	
    	String [] catIds = new String [deserializedCategories.size()];
    	
    	int i = 0;
    	while (e.hasMoreElements()) {
			catIds[i++] = e.nextElement();
		}
    	
    	return catIds;
	}
	
	/**
	 * Removes posts whose _category matches none of the configured ids. Each id adds a "_category
	 * not like %,id,%" term, and the terms are joined by and. With ids 3 and 5, a post stored as
	 * ",3,7," stays and one stored as ",7," is deleted.
	 */
	public void cleanPostsInsideOtherCategories(){
		String [] catIds = getCategoriesIds();
		String condition = "";
		List<String> conditionArgs = new ArrayList<String>();
		
		for (int i = 0; i < catIds.length; i++) {
			String catId = catIds[i];
			if(catId != null){
				condition += " _category not like ? ";
				conditionArgs.add("%," + catId + ",%");
				if (i < catIds.length -1){
					condition += " and ";
				}
			}
		}

		int rows = db.delete(ITEMS_TABLE, condition,
				conditionArgs.isEmpty() ? null : conditionArgs.toArray(new String[conditionArgs.size()]));
		// The number of rows the delete removed is logged at debug level.
		Log.d("WPAM", "cleanPostsInsideOtherCategories :: eliminate " + rows + " righe");		
	}
	
	protected List<XMLItem> selectAll(int startPos, int limit) {
		return find(startPos, limit, null, null);
	}
	
	/**
	 * This is the listing query behind selectAll and the feed methods. The ORDER BY text carries
	 * the paging: find(40, 20, ...) yields " _time desc LIMIT 20 OFFSET 40".
	 */
	protected List<XMLItem> find(int startPos, int limit, String search, String [] catIds) {
		List<XMLItem> list = new ArrayList<XMLItem>();
		String order = " _time desc";
		if (limit > 0) {
			order += " LIMIT " + limit;
		}
		order += " OFFSET " + startPos;
		String condition = null;
		List<String> args = new ArrayList<String>();
		// The title search is a substring match. Because the text is appended without escaping,
		// any % or _ the user types acts as a LIKE wildcard.
		if(search != null && search.trim().length() > 0) {
			condition = "_title like ?";
			args.add("%" + search + "%");
		}
        // Featured posts are excluded from this listing. With featured uids 7 and 9, the loop
        // builds "_uid not in (7,9," and the substring drops the final comma before ")". The uids
        // are appended as integers, not bound.
        List<XMLFeatured> featuredItems = getFeaturedItems();
        if(featuredItems.size() > 0){
        	if(condition == null){
        		condition = "";
        	} else {
        		condition += " and ";
        	}
        	condition += "_uid not in (";
        	for (XMLFeatured xmlFeatured : featuredItems) {
				condition += xmlFeatured.getUid() + ",";
			}
        	condition = condition.substring(0, condition.length() - 1) + ")";
        }
        
		// Each non-null id adds a "_category like ?" term with pattern %,id,%, and the terms are
		// joined by or. The whole group is attached to earlier terms with and. Bound args follow
		// placeholder order: the search pattern first, then one pattern per id.
		if(catIds != null && catIds.length > 0){
			if(condition == null){
        		condition = "";
        	} else {
        		condition += " and ";
        	}

			for (int i = 0; i < catIds.length; i++) {
				String catId = catIds[i];
				if(catId != null){
					condition += " _category like ? ";
					args.add("%," + catId + ",%");
					if (i < catIds.length -1){
						condition += " or ";
					}
				}
			}

		}

		// Passes null instead of an empty array when nothing is bound.
		String [] conditionArgs = args.isEmpty() ? null : args.toArray(new String[args.size()]);

		Cursor cursor = db.query(ITEMS_TABLE, new String[] { "_title",
				"_pubdate", "_uid", "_category", "_thumb", "_time",
				"_content", "_excerpt", "_fullycached", "_imgs" },
				condition, conditionArgs, null, null,
				order);
		
		// Cursor indexes follow the projection order above. Content and url are not set on list
		// items; findById loads those.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				XMLItem item = new XMLItem();
				item.setTitle(cursor.getString(0));
				item.setPubDate(cursor.getString(1));
				item.setUid(cursor.getInt(2));
				item.setCategory(cursor.getString(3));
				item.setThumb(cursor.getString(4));
				item.setExcerpt(cursor.getString(7));
				// Only a stored value of exactly 1 counts as cached in listings.
				item.setFullyCached(cursor.getInt(8) == 1);
				item.setImgs(cursor.getString(9));
				list.add(item);
				cursor.moveToNext();
			}
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return list;
	}

	/**
	 * Returns featured posts newest first. Only uid, text, image and pubdate are copied onto each
	 * item.
	 */
	public List<XMLFeatured> getFeaturedItems() {
		List<XMLFeatured> list  = new ArrayList<XMLFeatured>();
		String order = " _time desc" ;
		Cursor cursor = db.query(FEATURED_TABLE, 
                new String[] { "_uid", "_text", "_image", "_pubdate", "_time" }, 
                null, null, null, null, order);
        if (cursor.moveToFirst()) {
        	while (!cursor.isAfterLast()) {
        		XMLFeatured item = new XMLFeatured();
        		item.setUid(cursor.getInt(0));
        		item.setText(cursor.getString(1));
        		item.setImage(cursor.getString(2));
        		item.setPubDate(cursor.getString(3));
        		list.add(item);
        		cursor.moveToNext();
        	}
        }
        if (cursor != null && !cursor.isClosed()) {
        	cursor.close();
        }		
		return list;
	}

	/**
	 * prepareForReplace makes the next execute an INSERT OR REPLACE, so an existing row with the
	 * same _key is overwritten rather than duplicated. Column indexes are looked up again on every
	 * call.
	 */
	private void saveConfigParam(InsertHelper h, String key, String value) {
		int keyCol = h.getColumnIndex("_key");
		int valCol = h.getColumnIndex("_value");
		h.prepareForReplace();
		h.bind(keyCol, key);
		h.bind(valCol, value);
		h.execute();
	}
	
	/**
	 * Writes three settings with a single helper. Its app_level key is the one getConfiguration
	 * reads into setLevel.
	 */
	public void saveAppData(ApplicationData appData){
		InsertHelper insertConfigHelper = new InsertHelper(db, CONFIG_TABLE);
		saveConfigParam(insertConfigHelper, KEY_APP_LEVEL, appData.getLevel());
		saveConfigParam(insertConfigHelper, KEY_APP_SITE_URL, appData.getSiteUrl());
		saveConfigParam(insertConfigHelper, KEY_APP_LATEST_VER, appData.getLatestAvailableVers());
		insertConfigHelper.close();		
	}

	/**
	 * Overwrites every display setting key by key. A getter returning null stores a null value,
	 * which selectConfigs then leaves out. The last update date is written separately by
	 * saveLastUpdDate.
	 */
	public void saveConfiguration(Configuration conf) {
		InsertHelper insertConfigHelper = new InsertHelper(db, CONFIG_TABLE);
		saveConfigParam(insertConfigHelper, KEY_TITLE_COLOR, conf.getTitleColor());
		saveConfigParam(insertConfigHelper, KEY_TEXT_COLOR, conf.getTextColor());
		saveConfigParam(insertConfigHelper, KEY_HEADER_BACKGROUND_COLOR,
				conf.getHeaderBackgroundColor());
		saveConfigParam(insertConfigHelper, KEY_HEADER_TEXT_COLOR,
				conf.getHeaderTextColor());
		saveConfigParam(insertConfigHelper, KEY_HEADER_SEARCH_COLOR,
				conf.getHeaderSearchColor());
		saveConfigParam(insertConfigHelper, KEY_HEADER_SEARCH_TEXT_COLOR, 
				conf.getHeaderSearchTextColor());
		saveConfigParam(insertConfigHelper, KEY_TITLE, conf.getTitle());
		saveConfigParam(insertConfigHelper, KEY_BACKGROUND_COLOR,
				conf.getBackgroundColor());
		saveConfigParam(insertConfigHelper, KEY_LEVEL, conf.getLevel());
		saveConfigParam(insertConfigHelper, KEY_GA_UID, conf.getGaUid());
		saveConfigParam(insertConfigHelper, KEY_AD_UID, conf.getAdUid());
		saveConfigParam(insertConfigHelper, KEY_CATEGORIES, conf.getCategoriesSerialized());
		insertConfigHelper.close();
	}

	public void saveLastUpdDate(Configuration conf) {
		InsertHelper insertConfigHelper = new InsertHelper(db, CONFIG_TABLE);
		saveConfigParam(insertConfigHelper, KEY_LAST_UPD_DATE, conf.getDate());
		insertConfigHelper.close();
	}

	/**
	 * Clears the flag in both the stored row and the passed object, so the two agree. getUid()
	 * must be non-null because toString() is called on it.
	 */
	public void updateAsToBeCached(XMLItem item) {
		ContentValues updateData = new ContentValues();
		updateData.put("_fullycached", 0);
		db.update(ITEMS_TABLE, updateData, "_uid=?", new String[] { item
				.getUid().toString() });
		item.setFullyCached(false);
	}

	/**
	 * Sets the flag to 1, the only value find treats as cached, and mirrors it on the item.
	 */
	public void updateAsCached(XMLItem item) {
		ContentValues updateData = new ContentValues();
		updateData.put("_fullycached", 1);
		db.update(ITEMS_TABLE, updateData, "_uid=?", new String[] { item
				.getUid().toString() });
		item.setFullyCached(true);
	}

	/**
	 * Writes all items in one transaction. Each row replaces any existing row with the same uid,
	 * so re-saving a feed refreshes the post and resets its fully cached flag to 0. getUid() and
	 * getTime() are unboxed, so every item needs both set.
	 */
	public void saveFeed(XMLFeed feed) {
		List<XMLItem> items = feed.getAllItems();
		db.beginTransaction();
		db.setLockingEnabled(false);
		InsertHelper insertHelper = new InsertHelper(db, ITEMS_TABLE);
		int _uid = insertHelper.getColumnIndex("_uid");
		int _title = insertHelper.getColumnIndex("_title");
		int _pubdate = insertHelper.getColumnIndex("_pubdate");
		int _content = insertHelper.getColumnIndex("_content");
		int _excerpt = insertHelper.getColumnIndex("_excerpt");
		int _time = insertHelper.getColumnIndex("_time");
		int _category = insertHelper.getColumnIndex("_category");
		int _thumb = insertHelper.getColumnIndex("_thumb");
		int _imgs = insertHelper.getColumnIndex("_imgs");
		int _fullycached = insertHelper.getColumnIndex("_fullycached");
		int _url = insertHelper.getColumnIndex("_url");
		for (XMLItem item : items) {
			insertHelper.prepareForReplace();
			insertHelper.bind(_uid, item.getUid().intValue());
			insertHelper.bind(_title, item.getTitle());
			insertHelper.bind(_pubdate, item.getPubDate());
			insertHelper.bind(_content, item.getContent());
			insertHelper.bind(_excerpt, item.getExcerpt());
			insertHelper.bind(_time, item.getTime().longValue());
			insertHelper.bind(_category, item.getCategory());
			insertHelper.bind(_thumb, item.getThumb());
			insertHelper.bind(_imgs, item.getImgs());
			insertHelper.bind(_fullycached, 0);
			insertHelper.bind(_url, item.getUrl());
			insertHelper.execute();
		}
		insertHelper.close();
		db.setTransactionSuccessful();
		db.setLockingEnabled(true);
		db.endTransaction();
	}

	/**
	 * find reads the featured table on each call, so once this runs, those posts show up in the
	 * main listing again.
	 */
	public void deleteFeaturedItems() {
		db.delete(FEATURED_TABLE, null, null);
	}	

	/**
	 * Insert-or-replace keyed on uid, outside any transaction. getUid() and getTime() are unboxed,
	 * so both must be set.
	 */
	public void saveFeaturedItem(XMLFeatured featured) {
		InsertHelper insertHelper = new InsertHelper(db, FEATURED_TABLE);
		int _uid = insertHelper.getColumnIndex("_uid");		
		int _text = insertHelper.getColumnIndex("_text");		
        int _image = insertHelper.getColumnIndex("_image");
        int _pubdate = insertHelper.getColumnIndex("_pubdate");        
        int _time = insertHelper.getColumnIndex("_time");
        insertHelper.prepareForReplace();
        insertHelper.bind(_uid, featured.getUid().intValue());
        insertHelper.bind(_text, featured.getText());
        insertHelper.bind(_image, featured.getImage());
        insertHelper.bind(_pubdate, featured.getPubDate());
        insertHelper.bind(_time, featured.getTime().longValue());
        insertHelper.execute();
        insertHelper.close();
	}

	/**
	 * Single-post version of saveFeed, run without a transaction. It also binds _fullycached to 0,
	 * so calling it after updateAsCached clears that post's cached flag.
	 */
	public void saveItem(XMLItem item) {
		InsertHelper insertHelper = new InsertHelper(db, ITEMS_TABLE);
		int _uid = insertHelper.getColumnIndex("_uid");
		int _title = insertHelper.getColumnIndex("_title");
		int _pubdate = insertHelper.getColumnIndex("_pubdate");
		int _content = insertHelper.getColumnIndex("_content");
		int _excerpt = insertHelper.getColumnIndex("_excerpt");
		int _time = insertHelper.getColumnIndex("_time");
		int _category = insertHelper.getColumnIndex("_category");
		int _thumb = insertHelper.getColumnIndex("_thumb");
		int _imgs = insertHelper.getColumnIndex("_imgs");
		int _fullycached = insertHelper.getColumnIndex("_fullycached");
		int _url = insertHelper.getColumnIndex("_url");
		insertHelper.prepareForReplace();
		insertHelper.bind(_uid, item.getUid().intValue());
		insertHelper.bind(_title, item.getTitle());
		insertHelper.bind(_pubdate, item.getPubDate());
		insertHelper.bind(_content, item.getContent());
		insertHelper.bind(_excerpt, item.getExcerpt());
		insertHelper.bind(_time, item.getTime().longValue());
		insertHelper.bind(_category, item.getCategory());
		insertHelper.bind(_thumb, item.getThumb());
		insertHelper.bind(_imgs, item.getImgs());
		insertHelper.bind(_fullycached, 0);
		insertHelper.bind(_url, item.getUrl());
		insertHelper.execute();
		insertHelper.close();
	}
}
