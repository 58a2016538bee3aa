/*
 * Tests the title screen's news check and the news screen. The news address is pointed at a local
 * NewsServer through a system property, or at a closed port. The title screen is opened, the test
 * waits for the background fetch to post the badge, and then it checks the Settings2 news flags,
 * the unpacked page and the URL that NewsActivity loads. The @Before method zeroes the news times
 * so a check is due, and the @After method removes the property for later tests.
 */
package net.dorlevia.fsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import net.dorlevia.fsim.news.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The title screen's news check against the news server stand-in, and the news screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensNewsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void noNewsYet() {
		Settings2 s = Settings2.getInstance();
		s.gameCenterHintShown = true;
		// Zero check and download times let the title screen treat news as due; ScreensTest sets
		// lastNewsCheck to now to keep it quiet.
		s.lastNewsCheck = 0;
		s.lastNewsDownload = 0;
		s.newNewsItems = false;
	}

	@After
	public void defaultServer() {
		// The property is process-wide, so it is cleared after each test or other tests would keep
		// reaching this test's server.
		System.clearProperty("net.dorlevia.fsim.newsServer");
	}

	// the news arrive on a background thread, which then posts the badge to the main looper
	private static void waitForNews(Activity a) throws InterruptedException {
		// The loop polls for at most 200 × 50 ms = 10 s and idles the main looper each time, so
		// the badge change posted by the fetching thread actually runs.
		for (int i = 0; i < 200 && a.findViewById(R.id.imgBadge).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String newsPage() {
		// Opening the news screen must clear newNewsItems; the returned value is the last URL the
		// shadow WebView was asked to load.
		NewsActivity n = ScreensTest.start(NewsActivity.class, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Settings2.getInstance().newNewsItems);
		return shadowOf((WebView) n.findViewById(R.id.webViewNews)).getLastLoadedUrl();
	}

	@Test
	public void newNewsAreFetchedUnpackedFlaggedAndShown() throws Exception {
		File data = folder.newFolder("news", "data");
		FileWriter w = new FileWriter(new File(data, "news-android.html"));
		w.write("<html><body>Launch news</body></html>");
		w.close();
		// Port 0 lets the server pick a free port. It serves the parent of the data folder, so the
		// page is reached as data/news-android.html.
		NewsServer server = new NewsServer(data.getParentFile(), 0);
		System.setProperty("net.dorlevia.fsim.newsServer", server.getAddress());
		try {
			FsimActivity a = ScreensTest.title();
			waitForNews(a);
			assertTrue(Settings2.getInstance().newNewsItems);
			assertEquals(View.VISIBLE, a.findViewById(R.id.imgBadge).getVisibility());
			File page = new File(a.getFilesDir(), "news/data/news-android.html");
			assertTrue(page.exists());
			// Both times are compared in whole seconds, because file modification times can lose
			// their milliseconds.
			assertEquals(new File(data, "news-android.html").lastModified() / 1000,
					Settings2.getInstance().lastNewsDownload / 1000);
			assertEquals("file://" + page, newsPage());
		} finally {
			server.stop();
		}
	}

	@Test
	public void withoutServerTheErrorPageShows() throws Exception {
		// Binding to port 0 and closing at once gives a port that is very likely free, so
		// connecting to it fails quickly.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("net.dorlevia.fsim.newsServer", "http://127.0.0.1:" + closed.getLocalPort());
		FsimActivity a = ScreensTest.title();
		// There is no badge to wait for on failure, so a fixed 500 ms gives the failed fetch time
		// to finish before the flags are checked.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Settings2.getInstance().newNewsItems);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.imgBadge).getVisibility());
		assertEquals("file:///android_asset/news/news-error.html", newsPage());
	}
}
