/*
 * Binds the items of an XMLFeed to list rows. Each row shows a title, an excerpt, a thumbnail, and
 * a long-form date that may be followed by a category name, using colours read from the
 * Configuration. loadFeed replaces the feed and appendFeed adds another feed's items to it, both
 * under mLock. getCount and getView read the feed without that lock. The date format is fixed at
 * construction.
 */
package com.sollatra.wp2android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollatra.wp2android.R;
import com.sollatra.wp2android.common.Configuration;
import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.support.ImageLoader;
import com.sollatra.wp2android.xml.XMLFeed;
import com.sollatra.wp2android.xml.XMLItem;

import java.text.DateFormat;
import java.util.Locale;

public class ListLazyAdapter extends BaseAdapter {

    private Activity activity;
    private Configuration conf;
    private XMLFeed feed;
    /**
     * Because this field is static, each new adapter overwrites the inflater that every instance
     * shares.
     */
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;

    private final Object mLock = new Object();

    private DateFormat df;


    public ListLazyAdapter(Activity a, XMLFeed feed, Configuration conf, DataHelper data) {
        activity = a;
        this.conf = conf;
        this.feed = feed;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());

        df = DateFormat.getDateInstance(DateFormat.LONG, getValidLocale());
    }

    private Locale getValidLocale() {

        Locale deviceLocale = activity.getApplicationContext().getResources().getConfiguration().locale;
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale l : locales) {
            // Matches on the full locale string, so "en_US" matches only an available "en_US" and
            // not plain "en"; when nothing matches, English is used.
            if (deviceLocale.toString().equals(l.toString())) return deviceLocale;
        }
        return Locale.ENGLISH;
    }

    public void loadFeed(XMLFeed feed) {
        synchronized (mLock) {
            this.feed = feed;
        }
    }

    public void appendFeed(XMLFeed feed) {
        synchronized (mLock) {
            // When no feed is loaded, the appended items are dropped rather than becoming the new
            // feed.
            if (this.feed != null) {
                this.feed.appenditems(feed.getAllItems());
            }
        }
    }

    public int getCount() {
        // Requires a non-null feed.
        return feed.getItemCount();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        // A row is inflated only when there is no recycled view. Its ViewHolder is then stored in
        // the tag, so reused rows skip the findViewById lookups.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_item, null);
            holder = new ViewHolder();

            holder.text = (TextView) vi.findViewById(R.id.text);
            holder.image = (ImageView) vi.findViewById(R.id.image);
            holder.date = (TextView) vi.findViewById(R.id.date);
            holder.excerpt = (TextView) vi.findViewById(R.id.excerpt);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // Color.parseColor throws IllegalArgumentException when a configured colour string cannot
        // be parsed.
        vi.setBackgroundColor(Color.parseColor(conf.getBackgroundColor()));
        XMLItem item = feed.getItem(position);
        holder.text.setText(item.getTitle());
        holder.text.setTextColor(Color.parseColor(conf.getTitleColor()));
        holder.excerpt.setText(item.getExcerpt());
        holder.excerpt.setTextColor(Color.parseColor(conf.getTextColor()));
        holder.image.setTag(item.getThumb());

        String cat_ids = item.getCategory();

        // Pick the first category id that has a known name.
        if (cat_ids != null) {
            // Example: for "5,,7" where only 7 has a name, "5" misses, the empty token is skipped,
            // and "7" matches and ends the loop. If no token has a name, cat_ids ends as the last
            // non-empty token.
            String[] toks = cat_ids.split(",");
            for (String tok : toks) {
                if (tok != null && tok.length() > 0) {
                    cat_ids = tok;
                    String category = conf.getCategories().get(cat_ids);
                    if (category != null) {
                        break;
                    }
                }
            }
        }

        // Still null when no token had a name, in which case only the date is shown.
        String category = conf.getCategories().get(cat_ids);
        String time = df.format(item.getTime());

        holder.date.setText(category == null ? time : time + " | \"" + category + "\"");
        holder.date.setTextColor(Color.parseColor(conf.getTextColor()));

        imageLoader.displayImage(item.getThumb(), activity, holder.image);
        return vi;
    }

    /**
     * Caches a row's four child views in the row's tag.
     */
    public static class ViewHolder {
        public TextView text;
        public ImageView image;
        public TextView date;
        public TextView excerpt;
    }

}
