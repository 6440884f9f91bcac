package com.sollatra.wp2android.xml;

import android.util.Log;

import com.sollatra.wp2android.common.Configuration;
import com.sollatra.wp2android.common.DataHelper;
import com.sollatra.wp2android.support.HttpUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Simple wrapper class to encapsulate reading in application configuration data parsed from server
 */
public class XMLReader {

    XMLHandler handler;
    protected Configuration conf = new Configuration();
    /**
     * With FIRST_OFFSET the handler replaces the stored featured items and stores categories.
     * Other offsets only save feed items.
     */
    public static final int FIRST_OFFSET = 1;
    public static final int SECOND_OFFSET = 2;

    /**
     * Attempts to read application configuration data from server.
     *
     * @param urlToRssFeed location of data file where configuration will be fetched
     * @param data         DataHelper object to use in conjunction with configuration processing
     * @param offset       used in processing the configuration options
     * @return true on success, false on failure
     */
    public boolean readData(String urlToRssFeed, DataHelper data, int offset) {
        HttpURLConnection urlCon = null;
        InputStream is = null;
        // Any exception sets this to false. conf then keeps its previous value, because it is
        // assigned only after a complete parse.
        boolean res = true;

        try {
            urlCon = HttpUtils.createHttpConnection(urlToRssFeed);
            urlCon.setRequestMethod("GET");
            urlCon.setRequestProperty("Content-Type", "text/xml");
            is = new BufferedInputStream(urlCon.getInputStream(), 1024);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            org.xml.sax.XMLReader xr = sp.getXMLReader();
            try {
                // These features stop the document from pulling in external entities. Parsers
                // without the features throw SAXException, which is ignored so the read continues.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // Parser does not support disabling external entities
            }
            handler = new XMLHandler(data, offset);
            xr.setContentHandler(handler);
            InputSource dataInS = new InputSource(is);
            // The bytes are read as UTF-8.
            dataInS.setEncoding("UTF-8");
            xr.parse(dataInS);
            this.conf = handler.getConfiguration();
        } catch (UnknownHostException e) {
            Log.e("WPAM", "Host unknown");
            res = false;
        } catch (Exception e) {
            res = false;
            Log.e("WPAM", "Parsing error", e);
        } finally {
            // The stream is closed first, then the connection is released. Both checks cover
            // failures that happen before either one was created.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }

            if (urlCon != null) {
                urlCon.disconnect();
            }
        }
        return res;
    }

    public Configuration getConfiguration() {
        return this.conf;
    }

}
