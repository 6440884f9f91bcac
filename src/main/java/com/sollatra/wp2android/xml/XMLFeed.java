/*
 * Collects the parsed XMLItem objects of one feed together with a cached count. The handler adds
 * each finished item here and then passes the whole feed to the data helper. Mutators and getItem
 * are synchronized on the instance.
 */
package com.sollatra.wp2android.xml;

import java.util.List;
import java.util.Vector;

/**
 * Class to hold data containing an individual feed information
 */
public class XMLFeed {

    private int _itemcount = 0;
    private List<XMLItem> _itemlist = new Vector<XMLItem>(0);

    public synchronized int additems(List<XMLItem> items) {
        // Keeps the caller's list object itself, so later changes through either reference are
        // shared; the count is reset to that list's size.
        this._itemlist = items;
        this._itemcount = items.size();
        return this._itemcount;
    }

    public synchronized int appenditems(List<XMLItem> items) {
        if (this._itemlist != null) {
            // Appends to the existing list; the count is then re-read from size() rather than
            // incremented.
            this._itemlist.addAll(items);
        } else {
            _itemlist = items;
        }

        this._itemcount = this._itemlist.size();
        return this._itemcount;
    }

    public synchronized int addItem(XMLItem item) {
        this._itemlist.add(item);
        // Raised by one together with the add, so it matches the list size.
        this._itemcount++;
        return this._itemcount;
    }

    public synchronized XMLItem getItem(int location) {
        return this._itemlist.get(location);
    }

    public List<XMLItem> getAllItems() {
        return this._itemlist;
    }

    public int getItemCount() {
        return this._itemcount;
    }

}
