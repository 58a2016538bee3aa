/*
 * Stand-in for the news server that NewsManager asks (a server that can't be had). It serves
 * news.zip, packed from the data/ folder (data/news-android.html, data/news-amazon.html) of the
 * folder it is given, at every path that ends in /news.zip, and answers HEAD and GET with the
 * newest file's date as Last-Modified.
 * Start: java -cp <classes> net.dorlevia.fsim.news.NewsServer <folder> [port], then run the app
 * with -Dnet.dorlevia.fsim.newsServer=http://localhost:<port>.
 */
package net.dorlevia.fsim.news;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class NewsServer implements HttpHandler {

	private final File folder;
	private final HttpServer server;

	public NewsServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The address to give NewsManager, e.g. http://127.0.0.1:8080 */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		File data = new File(folder, "data");
		File[] files = data.listFiles();
		if (!exchange.getRequestURI().getPath().endsWith("/news.zip") || files == null
				|| !(method.equals("GET") || method.equals("HEAD"))) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		long modified = 0;
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("data/"));
		for (File f : files) {
			if (f.isFile()) {
				modified = Math.max(modified, f.lastModified());
				out.putNextEntry(new ZipEntry("data/" + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		out.close();
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		if (method.equals("HEAD")) {
			exchange.sendResponseHeaders(200, -1);
		} else {
			exchange.sendResponseHeaders(200, zip.size());
			OutputStream body = exchange.getResponseBody();
			zip.writeTo(body);
			body.close();
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: NewsServer <folder holding data/news-android.html> [port]");
			System.exit(2);
		}
		NewsServer s = new NewsServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("news server at " + s.getAddress() + ", start the app with -Dnet.dorlevia.fsim.newsServer="
				+ s.getAddress());
	}
}
