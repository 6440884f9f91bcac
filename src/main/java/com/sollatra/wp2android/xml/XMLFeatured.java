/*
 * Holds one featured entry's id, text, image and publication date string. The SAX handler fills it
 * field by field while a featureditem element is open, then hands it to the data helper for
 * storage. getTime turns the stored date text into epoch milliseconds.
 */
package com.sollatra.wp2android.xml;

import android.text.Html;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Class to hold individual featured item information
 */
public class XMLFeatured {

    private String _text = null;
    private String _image = null;
    private Integer _uid = null;
    private String _pubdate = null;

    public void setText(String text) {
        // Html.fromHtml drops markup and decodes entities, so "Tom &amp; Jerry" is stored as "Tom
        // &amp; Jerry" rendered as plain text, i.e. "Tom & Jerry".
        this._text = Html.fromHtml(text).toString();
    }

    public void setImage(String image) {
        this._image = image;
    }

    public void setUid(Integer uid) {
        this._uid = uid;
    }

    public void setPubDate(String pubdate) {
        this._pubdate = pubdate;
    }

    public String getText() {
        return _text;
    }

    public String getImage() {
        return _image;
    }

    public Integer getUid() {
        return _uid;
    }

    public String getPubDate() {
        return _pubdate;
    }

    public String toString() {
        // A 50-character text gives its first 42 characters plus "...", 45 in all; text of 42
        // characters or fewer is returned whole.
        return _text.length() > 42 ? _text.substring(0, 42) + "..." : _text;
    }

    public Long getTime() {
        // Stays 0 when parsing fails, so callers get 0 rather than an exception for a malformed
        // date.
        long time = 0;
        try {
            // Locale.US means day and month names must be English; only the exact suffix " +0000"
            // is removed before parsing.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
            String dateText = _pubdate.replace(" +0000", "");
            time = dateFormat.parse(dateText).getTime();
        } catch (ParseException e) {
            Log.e("WPAM", "Error trying to parse time", e);
        }

        return time;
    }
}
