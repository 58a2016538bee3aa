/*
 * Stand-in for the news server that NewsManager asks (a server that can't be had). It serves
 * news.zip, packed from the data/ folder (data/news-android.html, data/news-amazon.html) of the
 * folder it is given, at every path that ends in /news.zip, and answers HEAD and GET with the
 * newest file's date as Last-Modified.
 * Start: java -cp <classes> net.dorlevia.fsim.news.NewsServer <folder> [port], then run the app
 * with -Dnet.dorlevia.fsim.newsServer=http://127.0.0.1:<port>.
 */
package net.dorlevia.fsim.news;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class NewsServer implements Runnable {

	private final File folder;
	private final ServerSocket server;

	public NewsServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "NewsServer");
		t.setDaemon(true);
		t.start();
	}

	/** The address to give NewsManager, e.g. http://127.0.0.1:8080 */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				handle(s);
			} catch (IOException e) {
				// closed, or the client went away
			}
		}
	}

	private void handle(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		String[] request = String.valueOf(in.readLine()).split(" ");
		String line;
		while ((line = in.readLine()) != null && !line.isEmpty()) {
			// the request headers are not needed
		}
		OutputStream out = s.getOutputStream();
		String method = request[0];
		String path = request.length > 1 ? request[1].replaceFirst("\\?.*", "") : "";
		File[] files = new File(folder, "data").listFiles();
		if (!path.endsWith("/news.zip") || files == null
				|| !(method.equals("GET") || method.equals("HEAD"))) {
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
			return;
		}
		long modified = 0;
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(zip);
		z.putNextEntry(new ZipEntry("data/"));
		for (File f : files) {
			if (f.isFile()) {
				modified = Math.max(modified, f.lastModified());
				z.putNextEntry(new ZipEntry("data/" + f.getName()));
				z.write(Files.readAllBytes(f.toPath()));
			}
		}
		z.close();
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		out.write(("HTTP/1.1 200 OK\r\nLast-Modified: " + http.format(new Date(modified))
				+ "\r\nContent-Type: application/zip\r\nContent-Length: " + zip.size()
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		if (method.equals("GET"))
			zip.writeTo(out);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: NewsServer <folder holding data/news-android.html> [port]");
			System.exit(2);
		}
		NewsServer s = new NewsServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("news server at " + s.getAddress()
				+ ", start the app with -Dnet.dorlevia.fsim.newsServer=" + s.getAddress());
		Thread.currentThread().join();
	}
}
