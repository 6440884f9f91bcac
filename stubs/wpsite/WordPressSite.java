/*
 * Stand-in of the WordPress site with the app's plugin, which can't be had here: a small HTTP
 * server on 127.0.0.1 over a site folder. "/index.php?wpam_p=N" answers the folder's
 * datasource-N.xml, any other path the file of that name in the folder. In the XML files it
 * serves, "{site_url}" stands for its own address, as the plugin writes its site's links.
 */
package wpsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordPressSite {

	private static final Pattern OFFSET = Pattern.compile("(^|&)wpam_p=(\\d+)");
	private final HttpServer server;
	private final File folder;

	public WordPressSite(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(1);
		String query = exchange.getRequestURI().getQuery();
		if (name.equals("index.php") && query != null) {
			Matcher m = OFFSET.matcher(query);
			name = m.find() ? "datasource-" + m.group(2) + ".xml" : name;
		}
		File file = new File(folder, name);
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		if (name.endsWith(".xml")) {
			body = new String(body, "UTF-8").replace("{site_url}", getUrl()).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
