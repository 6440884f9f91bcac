/*
 * Opens HttpURLConnections with 15 s connect and read timeouts and reads a GET response either
 * into a UTF-8 string or into a file. Both readers disconnect in a finally block, so the
 * connection is released even when reading throws.
 */
package com.sollatra.wp2android.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GETs over HttpURLConnection.
 */
public class HttpUtils {

	private static final int TIMEOUT = 15000;

	public static HttpURLConnection createHttpConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	public static String getDataAsString(String url) throws IOException {
		HttpURLConnection conn = createHttpConnection(url);
		try {
			// getInputStream throws an IOException on an error status or a network failure, and
			// that exception reaches the caller.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Utils.copyStream(is, os);
			is.close();
			// The bytes are decoded as UTF-8, whatever charset the server declares.
			return os.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Saves what the url answers into the file; throws when the download fails.
	 */
	public static void downloadToFile(String url, File file) throws IOException {
		HttpURLConnection conn = createHttpConnection(url);
		try {
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			// Both streams are closed even when the copy throws, and the exception still reaches
			// the caller.
			try {
				Utils.copyStream(is, os);
			} finally {
				os.close();
				is.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
