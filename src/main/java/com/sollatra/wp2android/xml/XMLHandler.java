/*
 * Turns one server XML document into a Configuration, a feed of XMLItem objects and XMLFeatured
 * entries, using SAX callbacks. startElement maps each known tag name to a state code. characters
 * appends text to a shared buffer only while that state names a known leaf element. endElement
 * passes the buffered text to the matching setter, clears the buffer and resets the state to 0.
 * startDocument must run first because it creates the objects the other callbacks write into.
 * Categories and featured items are only kept when the offset given at construction equals
 * XMLReader.FIRST_OFFSET.
 */
package com.sollatra.wp2android.xml;

import android.util.Log;

import com.sollatra.wp2android.common.Category;
import com.sollatra.wp2android.common.Configuration;
import com.sollatra.wp2android.common.DataHelper;

import java.util.Hashtable;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandler extends DefaultHandler {

    /**
     * State codes for configuration elements; each value differs from every other code and none is
     * 0, which means no text is being collected.
     */
    private static final int FEED_TITLE = 1;
    private static final int FEED_LOCALE = 8;
    private static final int FEED_DATE = 10;
    private static final int FEED_TITLECOLOR = 11;
    private static final int FEED_TEXTCOLOR = 12;
    private static final int FEED_HEADERBGCOLOR = 13;
    private static final int FEED_HEADERTXCOLOR = 14;
    private static final int FEED_HEADERSRCOLOR = 20;
    private static final int FEED_HEADERSRTXCOLOR = 21;
    private static final int FEED_GA_UID = 15;
    private static final int FEED_AD_UID = 16;
    private static final int FEED_SPLASH_URL = 17;
    private static final int FEED_BGCOLOR = 18;
    private static final int FEED_CATEGORY = 19;

    /**
     * States for fields of a regular feed item; text collected under them goes into _item.
     */
    private static final int ITEM_TITLE = 2;
    private static final int ITEM_ID = 3;
    private static final int ITEM_TEXT = 4;
    private static final int ITEM_CATEGORY = 5;
    private static final int ITEM_PUBDATE = 6;
    private static final int ITEM_THUMB = 7;
    private static final int ITEM_EXCERPT = 9;
    private static final int ITEM_URL = 22;
    private static final int ITEM_IMGS = 23;

    /**
     * States for fields of a featured entry; text collected under them goes into _featured.
     */
    private static final int FEATURED_ITEM_ID = 24;
    private static final int FEATURED_ITEM_TEXT = 25;
    private static final int FEATURED_ITEM_IMAGE = 26;
    private static final int FEATURED_ITEM_PUBDATE = 27;

    /**
     * Replaced in startDocument; _item and _featured are replaced again at each item or
     * featureditem start tag, so every stored object is a separate instance.
     */
    Configuration _conf;
    XMLFeed _feed;
    XMLItem _item;
    XMLFeatured _featured;
    String _lastElementName = "";
    /**
     * One element's text may arrive through several characters calls, so chunks are appended here
     * and only read at the end tag.
     */
    StringBuilder buffer = new StringBuilder(100);
    boolean bFoundChannel = false;
    /**
     * Maps category id to description; a repeated id keeps the last description seen.
     */
    Hashtable<String, String> categories = new Hashtable<String, String>();
    private int depth = 0;
    /**
     * Code of the leaf element whose text is being collected, or 0 when none.
     */
    private int currentstate = 0;
    private DataHelper dataHelper;
    // Featured items and categories are only stored when reading the first offset
    private int offset;

    /**
     * The data helper receives deletes and saves during the parse; offset is compared against
     * XMLReader.FIRST_OFFSET.
     */
    XMLHandler(DataHelper dataHelper, int offset) {
        super();
        this.dataHelper = dataHelper;
        this.offset = offset;
    }

    @Deprecated
    public XMLFeed getFeed() {
        return _feed;
    }

    /**
     * Returns the configuration filled by the last parse; it is null until startDocument has run.
     */
    public Configuration getConfiguration() {
        return _conf;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Fresh objects mean a reused handler starts each document with an empty configuration,
        // feed and entries.
        _conf = new Configuration();
        _feed = new XMLFeed();
        _item = new XMLItem();
        _featured = new XMLFeatured();
    }

    @Override
    public void endDocument() throws SAXException {
        // Do nothing
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {

        Log.d("WPAM", "startElement:" + localName);
        depth++;
        // Matching uses localName, which SAX fills when the parser is namespace aware, as
        // XMLReader configures it.
        if (localName.equals("datasource")) {
            currentstate = 0;
        } else if (localName.equals("blogtitle")) {
            currentstate = FEED_TITLE;
        } else if (localName.equals("locale")) {
            currentstate = FEED_LOCALE;
        } else if (localName.equals("date")) {
            currentstate = FEED_DATE;
        } else if (localName.equals("headerbgcolor")) {
            currentstate = FEED_HEADERBGCOLOR;
        } else if (localName.equals("headertxcolor")) {
            currentstate = FEED_HEADERTXCOLOR;
        } else if (localName.equals("headersearchcolor")) {
            currentstate = FEED_HEADERSRCOLOR;
        } else if (localName.equals("headersearchtextcolor")) {
            currentstate = FEED_HEADERSRTXCOLOR;
        } else if (localName.equals("titlecolor")) {
            currentstate = FEED_TITLECOLOR;
        } else if (localName.equals("textcolor")) {
            currentstate = FEED_TEXTCOLOR;
        } else if (localName.equals("bgcolor")) {
            currentstate = FEED_BGCOLOR;
        } else if (localName.equals("analyticsuid")) {
            currentstate = FEED_GA_UID;
        } else if (localName.equals("adwhirluid")) {
            currentstate = FEED_AD_UID;
        } else if (localName.equals("splashurl")) {
            currentstate = FEED_SPLASH_URL;
        } else if (localName.equals("category")) {
            currentstate = FEED_CATEGORY;
        } else if (localName.equals("item")) {
            // A new item object keeps fields from the previous item from carrying over; the state
            // is not changed here.
            _item = new XMLItem();
        } else if (localName.equals("id")) {
            currentstate = ITEM_ID;
        } else if (localName.equals("title")) {
            currentstate = ITEM_TITLE;
        } else if (localName.equals("excerpt")) {
            currentstate = ITEM_EXCERPT;
        } else if (localName.equals("text")) {
            currentstate = ITEM_TEXT;
        } else if (localName.equals("category-ids")) {
            currentstate = ITEM_CATEGORY;
        } else if (localName.equals("pubdate")) {
            currentstate = ITEM_PUBDATE;
        } else if (localName.equals("thumb")) {
            currentstate = ITEM_THUMB;
        } else if (localName.equals("url")) {
            currentstate = ITEM_URL;
        } else if (localName.equals("imgs")) {
            currentstate = ITEM_IMGS;
        } else if (localName.equals("featureditems") && this.offset == XMLReader.FIRST_OFFSET) {
            // Clear stored featured items before the new ones are saved
            dataHelper.deleteFeaturedItems();
        } else if (localName.equals("featureditem")) {
            _featured = new XMLFeatured();
        } else if (localName.equals("fi-id")) {
            currentstate = FEATURED_ITEM_ID;
        } else if (localName.equals("fi-text")) {
            currentstate = FEATURED_ITEM_TEXT;
        } else if (localName.equals("fi-image")) {
            currentstate = FEATURED_ITEM_IMAGE;
        } else if (localName.equals("fi-pubdate")) {
            currentstate = FEATURED_ITEM_PUBDATE;
        } else {
            currentstate = 0;
        }

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        depth--;
        // When the state is 0, as when a container such as item closes, the buffer is read but
        // left untouched.
        String data = buffer.toString();
        Log.d("WPAM", "endElement:" + localName + " " + data);
        // Each case passes the text to one setter, clears the buffer and sets the state to 0, so
        // the parent's end tag later falls to the default branch.
        switch (currentstate) {
        case FEED_TITLE:
            _conf.setTitle(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_LOCALE:
            // The whole untrimmed text becomes the language code; for example "pt" gives a
            // Portuguese locale.
            _conf.setLocale(new Locale(data));
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_DATE:
            _conf.setDate(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_TITLECOLOR:
            _conf.setTitleColor(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_TEXTCOLOR:
            _conf.setTextColor(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_BGCOLOR:
            _conf.setBackgroundColor(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_HEADERBGCOLOR:
            _conf.setHeaderBackgroundColor(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_HEADERTXCOLOR:
            _conf.setHeaderTextColor(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_HEADERSRCOLOR:
            _conf.setHeaderSearchColor(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_HEADERSRTXCOLOR:
            _conf.setHeaderSearchTextColor(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_GA_UID:
            // Only the two id values are trimmed; every other value keeps any surrounding
            // whitespace or newlines.
            _conf.setGaUid(data.trim());
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_AD_UID:
            _conf.setAdUid(data.trim());
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_SPLASH_URL:
            _conf.setSplashUrl(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEED_CATEGORY:
            // The Category constructor derives the id and description from the raw text; they
            // become the key and value in the categories table.
            Category cat = new Category(data);
            buffer.setLength(0);
            categories.put(cat.getId(), cat.getDescription());
            currentstate = 0;
            break;
        case ITEM_TITLE:
            _item.setTitle(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case ITEM_ID:
            // parseInt needs bare digits: "42" gives 42, while " 42" or empty text throws
            // NumberFormatException, which ends the parse.
            _item.setUid(Integer.parseInt(data));
            buffer.setLength(0);
            currentstate = 0;
            break;
        case ITEM_TEXT:
            _item.setContent(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case ITEM_CATEGORY:
            _item.setCategory(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case ITEM_PUBDATE:
            _item.setPubDate(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case ITEM_THUMB:
            _item.setThumb(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case ITEM_EXCERPT:
            _item.setExcerpt(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case ITEM_URL:
            _item.setUrl(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case ITEM_IMGS:
            _item.setImgs(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEATURED_ITEM_ID:
            // Same parsing rule as the item id: any whitespace around the digits makes parseInt
            // throw.
            _featured.setUid(Integer.parseInt(data));
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEATURED_ITEM_TEXT:
            _featured.setText(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEATURED_ITEM_IMAGE:
            _featured.setImage(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        case FEATURED_ITEM_PUBDATE:
            _featured.setPubDate(data);
            buffer.setLength(0);
            currentstate = 0;
            break;
        default:
            Log.d("WPAM", "DEFAULT=>:" + localName);
            break;
        }

        // A second check on the element name handles closing tags independently of the state
        // switch. The same table is passed at every category close, so the configuration ends up
        // holding all categories read.
        if (localName.equals("category") && this.offset == XMLReader.FIRST_OFFSET) {
            _conf.setCategories(categories);
        } else if (localName.equals("item")) {
            // The finished item is appended here; it was filled since its start tag.
            _feed.addItem(_item);
        } else if (localName.equals("items")) {
            // Saves the whole feed at the items close, for every offset.
            dataHelper.saveFeed(_feed);
        } else if (localName.equals("featureditem") && this.offset == XMLReader.FIRST_OFFSET) {
            Log.d("WPAM", "Saving featureditem:" + _featured.getUid());
            dataHelper.saveFeaturedItem(_featured);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The slice is copied into a String because SAX may reuse the ch array after this call
        // returns.
        String theString = new String(ch, start, length);
        switch (currentstate) {
        case FEED_TITLE:
        case FEED_LOCALE:
        case FEED_DATE:
        case FEED_TITLECOLOR:
        case FEED_TEXTCOLOR:
        case FEED_BGCOLOR:
        case FEED_HEADERBGCOLOR:
        case FEED_HEADERTXCOLOR:
        case FEED_HEADERSRCOLOR:
        case FEED_HEADERSRTXCOLOR:
        case FEED_GA_UID:
        case FEED_AD_UID:
        case FEED_SPLASH_URL:
        case FEED_CATEGORY:
        case ITEM_ID:
        case ITEM_TITLE:
        case ITEM_TEXT:
        case ITEM_CATEGORY:
        case ITEM_PUBDATE:
        case ITEM_THUMB:
        case ITEM_EXCERPT:
        case ITEM_URL:
        case ITEM_IMGS:
        case FEATURED_ITEM_TEXT:
        case FEATURED_ITEM_ID:
        case FEATURED_ITEM_IMAGE:
        case FEATURED_ITEM_PUBDATE:
            buffer.append(theString);
            break;
        default:
            // Text outside known leaf elements, such as indentation between tags, is only logged.
            Log.d("WPAM", "DEFAULT:" + theString);
            break;
        }

    }

    @Override
    public void error(SAXParseException ex) throws SAXException {
        Log.w("WPAM", "ERROR: [at " + ex.getLineNumber() + "] " + ex);
    }

    @Override
    public void fatalError(SAXParseException ex) throws SAXException {
        Log.w("WPAM", "FATAL_ERROR: [at " + ex.getLineNumber() + "] " + ex);
    }

    @Override
    public void warning(SAXParseException ex) throws SAXException {
        Log.w("WPAM", "WARNING: [at " + ex.getLineNumber() + "] " + ex);
    }

}
