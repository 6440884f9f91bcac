package com.sollatra.wp2android.common;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Display;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class Configuration extends ApplicationData {
	private String _title = null;
	private Locale _locale = null;
	private String _date = null;
	private String _splashUrl = null;
	private String _titleColor = null;
	private String _textColor = null;
	private String _backgroundColor = null;
	private String _headerBackgroundColor = null;
	private String _headerTextColor = null;
	private String _headerSearchColor = null;
	private String _headerSearchTextColor = null;
	private String gaUid = null;
	private String adUid = null;
	private Hashtable<String, String> categories;
	
	private Activity _activity = null;
	private Resources _resources = null;
	
	/**
	 * Configuration level code.
	 */
	public final static String LEVEL_FREE = "FREE";
	public final static String LEVEL_PRO = "PRO";

	/**
	 * Default constructor.
	 */
	public Configuration() {
	}
	
	public Configuration(Activity a, Resources r) {
		_activity = a;
		_resources = r;
	}

	/**
	 * Setter for an app title.
	 * 
	 * @param title
	 *            app title.
	 */
	public void setTitle(String title) {
		_title = title;
	}

	/**
	 * Getter for an app title.
	 * 
	 * @return app title.
	 */
	public String getTitle() {
		// Falls back to "MY APP" while no title has been set.
		return _title == null ? "MY APP" : _title;
	}

	/**
	 * Setter for an app locale.
	 * 
	 * @param locale
	 *            app locale.
	 */
	public void setLocale(Locale locale) {
		_locale = locale;
	}

	/**
	 * Getter for an app locale.
	 * 
	 * @return app locale.
	 */
	public Locale getLocale() {
		return _locale;
	}

	/**
	 * Setter for an app date.
	 * 
	 * @param date
	 *            app date.
	 */
	public void setDate(String date) {
		_date = date;
	}

	/**
	 * Getter for an app date.
	 * 
	 * @return app date.
	 */
	public String getDate() {
		return _date;
	}

	public void setTitleColor(String color) {
		_titleColor = color;
	}

	public String getTitleColor() {
		return _titleColor == null ? "#000000" : _titleColor;
	}

	public void setTextColor(String color) {
		_textColor = color;
	}

	public String getTextColor() {
		return _textColor == null ? "#000000" : _textColor;
	}

	public void setHeaderBackgroundColor(String color) {
		_headerBackgroundColor = color;
	}

	public String getHeaderBackgroundColor() {
		return _headerBackgroundColor == null ? "#000000"
				: _headerBackgroundColor;
	}

	public void setHeaderTextColor(String color) {
		_headerTextColor = color;
	}

	public String getHeaderTextColor() {
		return _headerTextColor == null ? "#ffffff" : _headerTextColor;
	}

	/**
	 * @param gaUid
	 *            the gaUid to set
	 */
	public void setGaUid(String gaUid) {
		this.gaUid = gaUid;
	}

	/**
	 * @return the gaUid
	 */
	public String getGaUid() {
		// Never returns null; an unset id comes back as "".
		return gaUid == null ? "" : gaUid;
	}
	
	/**
	 * Getter which returns screen width scaled.
	 * 
	 * @return screen width divided by the display density.
	 */
	public int getScaledWidth() {
		// For example, a 1080 px display gives 1060 from getWidth, and at density 2.0 this returns
		// 530.
		int width = getWidth();

		// pixel conversion
		float scale = _resources.getDisplayMetrics().density;
		return (int) (width / scale);
	}
	
	/**
	 * Return width of the screen, less 20 pixels.
	 * 
	 * @return Width of the screen, less 20 pixels.
	 */
	@SuppressWarnings("deprecation")
	protected int getWidth() {
		// Needs the Activity constructor; with the default constructor _activity is null and this
		// throws.
		Display mDisplay = _activity.getWindowManager().getDefaultDisplay();

		return mDisplay.getWidth() - 20;
	}

	/**
	 * @param adUid
	 *            the adUid to set
	 */
	public void setAdUid(String adUid) {
		this.adUid = adUid;
	}

	/**
	 * @return the adUid
	 */
	public String getAdUid() {
		return adUid == null ? "" : adUid;
	}

	public void setSplashUrl(String splashUrl) {
		this._splashUrl = splashUrl;
	}

	public String getSplashUrl() {
		return _splashUrl;
	}

	public void setBackgroundColor(String color) {
		_backgroundColor = color;
	}

	public String getBackgroundColor() {
		return _backgroundColor == null ? "#ffffff" : _backgroundColor;
	}
	
	public void setCategories(Hashtable<String, String> categories) {
		this.categories = categories;
	}
	
	public Hashtable<String, String> getCategories() {
		return categories;
	}
	
	/**
	 * Writes each entry as "id=description|", so the result ends with a trailing "|", and an empty
	 * table gives "". Entries come in Hashtable enumeration order, not insertion order. Calls
	 * before any categories are set fail on the null table.
	 */
	public String getCategoriesSerialized() {
		String result = "";
		Enumeration<String> e = categories.keys();
		while (e.hasMoreElements()) {
			String k = e.nextElement();
			result += k + "=" + categories.get(k) + "|";
		}
		return result;
	}
	
	/**
	 * Never returns null: null, empty or whitespace-only input gives an empty table. Blank pieces
	 * between separators are skipped, and a repeated id keeps the last description. A "|" inside
	 * an id or description would split that entry in two.
	 */
	public static Hashtable<String, String> deserializeCategories(String categoriesSerial) {
		Hashtable<String, String> deserializedCategories = new Hashtable<String, String>();
		if (categoriesSerial != null && categoriesSerial.trim().length() > 0) {
			String[] items = categoriesSerial.split("\\|");
			for (String item : items) {
				if (item != null && item.trim().length() > 0) {
					Category cat = new Category(item);
					deserializedCategories.put(cat.getId(), cat.getDescription());
				}
			}
		}
		return deserializedCategories;
	}
	
	public void setCategoriesSerialized(String categoriesSerial) {
		// Replaces the whole table rather than merging into it.
		categories = deserializeCategories(categoriesSerial);
	}

	public void setHeaderSearchColor(String color) {
		_headerSearchColor = color;
	}

	public String getHeaderSearchColor() {
		// Unlike the other colour getters, this has no default and can return null.
		return _headerSearchColor;
	}

	public void setHeaderSearchTextColor(String color) {
		_headerSearchTextColor = color;
	}

	public String getHeaderSearchTextColor() {
		return _headerSearchTextColor;
	}
}
