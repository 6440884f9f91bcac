/*
 * Holds one feed entry as parsed from the server: title, excerpt, content, category, thumbnail,
 * URL, an integer id, a publication date string and a comma-separated image list. It also offers
 * helpers that derive a timestamp and an image array. Title, category and excerpt setters strip
 * HTML on the way in, while the other strings are stored as received.
 */
package com.sollatra.wp2android.xml;

import android.text.Html;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Class to hold data containing an individual feed item information
 */
public class XMLItem {

    private String _title = null;
    private String _excerpt = null;
    private String _content = null;
    private String _category = null;
    private String _pubdate = null;
    private String _thumb = null;
    private String _imgs = null;
    private String _url = null;
    private Integer _uid = null;
    /**
     * This Boolean stays null until setFullyCached is called; the handler in this package never
     * sets it.
     */
    private Boolean _fullycached = null;

    public void setTitle(String title) {
        // Html.fromHtml removes tags and decodes entities, so "&lt;b&gt;News&lt;/b&gt;" is stored
        // as "News".
        this._title = Html.fromHtml(title).toString();
    }

    public void setCategory(String category) {
        this._category = Html.fromHtml(category).toString();
    }

    public void setPubDate(String pubdate) {
        this._pubdate = pubdate;
    }

    public String getTitle() {
        return _title;
    }

    public String getCategory() {
        return _category;
    }

    public String getPubDate() {
        return _pubdate;
    }

    public String toString() {
        // A 50-character title gives its first 42 characters plus "...", 45 in all; titles of 42
        // characters or fewer are returned unchanged.
        return _title.length() > 42 ? _title.substring(0, 42) + "..." : _title;
    }

    public void setThumb(String _thumb) {
        this._thumb = _thumb;
    }

    public String getThumb() {
        return _thumb;
    }

    public void setContent(String _content) {
        this._content = _content;
    }

    public String getContent() {
        return _content;
    }

    public void setUid(Integer _uid) {
        this._uid = _uid;
    }

    public Integer getUid() {
        return _uid;
    }

    public Long getTime() {
        long time = 0;
        try {
            // Locale.US requires English day and month names; only the exact suffix " +0000" is
            // stripped first. On a ParseException the error is logged and 0 is returned.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
            String dateText = _pubdate.replace(" +0000", "");
            time = dateFormat.parse(dateText).getTime();
        } catch (ParseException e) {
            Log.e("WPAM", "Error trying to parse time", e);
        }

        return time;
    }

    public void setExcerpt(String _excerpt) {
        // Same HTML stripping as the title, so excerpts hold plain text.
        this._excerpt = Html.fromHtml(_excerpt).toString();
    }

    public String getExcerpt() {
        return _excerpt;
    }

    public void setFullyCached(Boolean _isfullycached) {
        this._fullycached = _isfullycached;
    }

    public Boolean isFullyCached() {
        return _fullycached;
    }

    public void setUrl(String _url) {
        this._url = _url;
    }

    public String getUrl() {
        return _url;
    }

    public void setImgs(String _imgs) {
        this._imgs = _imgs;
    }

    public String getImgs() {
        return _imgs;
    }

    public String[] getImgsArray() {
        String[] res = null;
        if (_imgs != null) {
            // String.split drops trailing empty strings, so "a.jpg,b.jpg" gives two entries and
            // "a.jpg," gives one; a null list gives null, not an empty array.
            res = _imgs.split(",");
        }
        return res;
    }
}
