// Stand-in for the maker's premium servers (stats, deals, prices and the unlock-key apps list):
// an HttpServer on 127.0.0.1 that stores each stats upload it receives and serves the lists, and
// the images they name, from the data files in stubs/servers/premium/.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

public class PremiumServer {
	public static final String[] HOSTS = {"stats.example", "www.deals.example", "www.prices-host.example", "www.appmaker.example"};
	/** The lists (deals.xml, prices.xml, unlockKeyApps.xml) and images/, served under /apps/. */
	static final File DATA = new File("stubs/servers/premium");
	/** The stats uploads received since the start, one form body a line. */
	public static final File STATS = new File("target/premium-stats.txt");

	public static int start() throws IOException {
		STATS.getParentFile().mkdirs();
		STATS.delete();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/stats/sendData.php", PremiumServer::stats);
		server.createContext("/apps/", PremiumServer::file);
		server.start();
		return server.getAddress().getPort();
	}

	/** Stores a complete upload and answers 1; anything else answers 0 and is not stored. */
	static void stats(HttpExchange ex) throws IOException {
		Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
		String body = in.hasNext() ? in.next() : "";
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&"))
			if (pair.contains("="))
				form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		boolean ok = "POST".equals(ex.getRequestMethod()) && !form.getOrDefault("deviceId", "").isEmpty()
				&& form.getOrDefault("premiumType", "").matches("NOT_PREMIUM|UNLOCK_KEY|IN_APP_PURCHASE|PROMOTION|BETA")
				&& !form.getOrDefault("app", "").isEmpty();
		if (ok)
			synchronized (PremiumServer.class) {
				try (Writer w = new FileWriter(STATS, true)) {
					w.write(form + "\n");
				}
			}
		reply(ex, 200, (ok ? "1" : "0").getBytes(StandardCharsets.UTF_8), "text/plain");
	}

	static void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/apps/".length());
		File f = new File(DATA, name);
		if (!"GET".equals(ex.getRequestMethod()) || name.contains("..") || !f.isFile())
			reply(ex, 404, new byte[0], "text/plain");
		else
			reply(ex, 200, Files.readAllBytes(f.toPath()), name.endsWith(".png") ? "image/png" : "text/xml");
	}

	static void reply(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
