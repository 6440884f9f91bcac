/*
 * Checks three ways Utils handles image files. Repeated decoding and thumbnailing must not leave
 * descriptors open. Bytes that are no image must give a null thumbnail. A download cut off
 * mid-body must return null and leave nothing in the cache.
 */
package com.sollatra.wp2android.support;

import static com.sollatra.wp2android.TestSite.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollatra.wp2android.TestSite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The image files that the list and the gallery fetch into the file cache and decode.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/**
	 * Each entry of /proc/self/fd is one open descriptor of this process, so the count works only
	 * on Linux.
	 */
	private static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void decodingAndThumbnailsCloseTheirFiles() throws Exception {
		File f = new File(new FileCache(app()).getCacheDir(), "photo");
		Files.copy(TestSite.file("photo1.png").toPath(), f.toPath());
		int before = openFiles();
		for (int i = 0; i < 20; i++) {
			assertNotNull(Utils.decodeFile(f, true));
			assertNotNull(Utils.makeThumb(f));
		}
		// A leak of one descriptor per call would add 40 over the loop; the slack of two allows
		// for descriptors opened elsewhere in the meantime.
		assertTrue(openFiles() <= before + 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFileThatIsNoImageGivesNoThumbnail() throws Exception {
		File f = new File(new FileCache(app()).getCacheDir(), "broken");
		Files.write(f.toPath(), "not an image".getBytes("UTF-8"));
		assertNull(Utils.makeThumb(f));
	}

	@Test
	public void aDownloadThatBreaksOffIsNotKept() throws Exception {
		final byte[] photo = Files.readAllBytes(TestSite.file("photo1.png").toPath());
		// Port 0 takes any free port and the backlog of one suffices for the single request;
		// binding to loopback keeps the server local.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Sends half of the image as one chunk, then drops the connection.
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				// Reads and discards request lines up to the blank line that ends the headers.
				while (!in.readLine().isEmpty()) {
				}
				OutputStream out = socket.getOutputStream();
				// The chunk size is written in hex, so half of a 1000-byte image is announced as
				// 1f4. No closing zero-size chunk ever follows, so the client reaches end of
				// stream before the body is complete.
				out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
						+ Integer.toHexString(photo.length / 2) + "\r\n").getBytes("UTF-8"));
				out.write(photo, 0, photo.length / 2);
				out.flush();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/photo1.png";

		// The broken-off download yields no bitmap.
		assertNull(Utils.getBitmap(app(), url, false));
		server.close();
		// The cache names the file by the URL's hashCode in decimal, so its absence shows the
		// partial download was not kept.
		assertFalse(new File(new FileCache(app()).getCacheDir(), String.valueOf(url.hashCode())).exists());
	}
}
