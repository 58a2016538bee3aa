/*
 * Tests the title screen, the menu and the screens they open. Most activities are built directly
 * with Robolectric through start, and a click is checked by the component of the Intent it starts,
 * without launching it. quietStart runs before each test and sets the shared Settings2 and
 * preferences so no first-run dialog or news fetch appears. Tests that need those dialogs undo
 * that setup first. start, title and click are also used by ScreensNewsTest.
 */
package net.dorlevia.fsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import net.dorlevia.fsim.Settings2.GameCenterType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The title screen, the menu and the screens they open, each opened as the program opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void quietStart() {
		// A shown hint, no game service, a news check stamped now and ShowInfoBox false together
		// keep dialogs and the news fetch from appearing when the title screen starts.
		Settings2 s = Settings2.getInstance();
		s.gameCenterHintShown = true;
		s.gameCenterType = GameCenterType.NONE;
		s.lastNewsCheck = System.currentTimeMillis();
		RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", 0).edit()
				.putBoolean("ShowInfoBox", false).commit();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs the activity through create, start and resume, so its views are laid out and
		// clickable on return.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static FsimActivity title() {
		// The Intent matches what the launcher sends, but with the class set explicitly so the
		// activity can be built directly.
		return start(FsimActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), FsimActivity.class));
	}

	static View button(Activity a, String text) {
		return StartProgram.find(a.getWindow().getDecorView(), text);
	}

	/** Clicks the button and returns the screen it opens (asserting that it opens one). */
	static Intent click(Activity a, String text) {
		// Unlike Screens.click, a click that starts nothing fails here with the button's text.
		Intent next = Screens.click(a, text);
		assertNotNull(text + " opens nothing", next);
		return next;
	}

	@Test
	public void titleScreenStartsWithTitleVersionButtonsAndTheLicenceRefused() {
		// quietStart is undone for this test, so both first-start dialogs appear.
		Settings2.getInstance().gameCenterHintShown = false;
		RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", 0).edit()
				.putBoolean("ShowInfoBox", true).commit();
		FsimActivity a = title();
		assertFalse(a.isFinishing());
		assertEquals("Shuttle Landing 1.0", ((TextView) a.findViewById(R.id.version)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.RootView).getVisibility());
		for (String b : new String[] { "Quick Flight", "New Flight", "Menu", "News" })
			assertNotNull(b, button(a, b));
		assertEquals(View.GONE, a.findViewById(R.id.lblBuild).getVisibility());
		assertFalse(FsimApp.isAmazonFlag());
		// first start: the game-center choice is asked, above the repackager's info box
		AlertDialog gc = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.gctitle), shadowOf(gc).getTitle().toString());
		// Two dialogs are shown: the game-service choice and the info box.
		assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void titleButtonsAndMenuKeyOpenTheirScreens() {
		FsimActivity a = title();
		// Each click consumes its own started Intent, so one title screen serves all four buttons;
		// the menu key is sent straight to onKeyDown.
		assertEquals(GLESActivity.class.getName(), click(a, "Quick Flight").getComponent().getClassName());
		assertEquals(NewFlightActivity.class.getName(), click(a, "New Flight").getComponent().getClassName());
		assertEquals(MenuActivity.class.getName(), click(a, "Menu").getComponent().getClassName());
		assertEquals(NewsActivity.class.getName(), click(a, "News").getComponent().getClassName());
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gameCenterChoicesAreSaved() {
		// Buttons and expected types pair by index: positive, neutral and negative map to the
		// three GameCenterType values in order.
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
				DialogInterface.BUTTON_NEGATIVE };
		GameCenterType[] types = { GameCenterType.GOOGLE, GameCenterType.AMAZON, GameCenterType.NONE };
		for (int i = 0; i < 3; i++) {
			Settings2 s = Settings2.getInstance();
			s.gameCenterHintShown = false;
			// The hint flag is reset before each title, so the dialog appears on every pass of the
			// loop.
			FsimActivity a = title();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The in-memory values are wiped and then reloaded, so the assertions prove that the
			// choice and the hint flag were saved, not just set.
			s.gameCenterType = null;
			s.gameCenterHintShown = false;
			s.loadSettings();
			assertEquals(types[i], s.gameCenterType);
			assertTrue(s.gameCenterHintShown);
			// GameCircle restarts the title screen
			Intent restart = shadowOf(a).getNextStartedActivity();
			// Only the neutral choice, index 1, restarts the title screen; the other two start
			// nothing.
			assertEquals(i == 1 ? FsimActivity.class.getName() : null,
					restart == null ? null : restart.getComponent().getClassName());
		}
	}

	@Test
	public void menuButtonsOpenTheirScreens() {
		// The menu is built from the Intent the title's Menu button starts, so it gets the same
		// extras the program would pass.
		MenuActivity m = start(MenuActivity.class, click(title(), "Menu"));
		assertEquals(HelpActivity.class.getName(), click(m, "Help").getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), click(m, "Settings").getComponent().getClassName());
		assertEquals(StatisticsActivity.class.getName(), click(m, "Statistics").getComponent().getClassName());
		assertEquals(CreditsActivity.class.getName(), click(m, "Credits").getComponent().getClassName());
		assertEquals(SSMSActivity.class.getName(), click(m, "Get the Full Version").getComponent().getClassName());
		assertEquals(GLESActivity.class.getName(), click(m, "Autoland Demo").getComponent().getClassName());
		// no game service is signed in: its rows stay hidden
		assertEquals(View.GONE, m.findViewById(R.id.frLeaderboards).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.frGameCircle).getVisibility());
		// Replays starts no activity; it shows a view inside the menu, so it is clicked directly
		// and its visibility is checked.
		button(m, "Replays").performClick();
		assertEquals(View.VISIBLE, m.findViewById(15265).getVisibility());
	}

	@Test
	public void helpMovesThroughItsPages() {
		HelpActivity h = start(HelpActivity.class, new Intent());
		WebView web = h.findViewById(R.id.webViewHelp);
		String index = "file:///android_asset/help/index.html";
		String page = "file:///android_asset/help/flying.html";
		assertEquals(index, web.getUrl());
		// the shadow WebView keeps no history of its own: record the visits as the engine would
		shadowOf(web).pushEntryToHistory(index);
		// A true return means the page's client loads the link itself, which moves the WebView to
		// the new page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page));
		assertEquals(page, web.getUrl());
		shadowOf(web).pushEntryToHistory(page);
		button(h, "< Back").performClick();
		assertEquals(index, web.getUrl());
		button(h, "Forward >").performClick();
		assertEquals(page, web.getUrl());
		button(h, "Index").performClick();
		assertEquals(index, web.getUrl());
		button(h, "Close").performClick();
		assertTrue(h.isFinishing());
	}

	@Test
	public void statisticsShowStoredTotalsAndLastLanding() {
		HashMap<String, Object> stats = UserDataStore.loadStats(Settings2.getInstance().getUserId());
		// The two landings add 60 + 3665 = 3725 s, shown as 1:02:05. They also give two flights,
		// one crash and one success, with the last one perfect.
		UserDataStore.recordLanding(900, Def.LANDING_TYPE.CRASH, 60, stats);
		UserDataStore.recordLanding(1234, Def.LANDING_TYPE.PERFECT, 3665, stats);
		StatisticsActivity s = start(StatisticsActivity.class, new Intent());
		assertEquals("1:02:05", ((TextView) s.findViewById(R.id.tvTotalTime)).getText().toString());
		assertEquals("2", ((TextView) s.findViewById(R.id.tvTotalFlights)).getText().toString());
		assertEquals("1", ((TextView) s.findViewById(R.id.tvCrashes)).getText().toString());
		assertEquals("1", ((TextView) s.findViewById(R.id.tvSuccessfulLandings)).getText().toString());
		TextView last = s.findViewById(R.id.tvLastLandingStatus);
		assertEquals("Perfect landing", last.getText().toString());
		assertEquals(Color.GREEN, last.getCurrentTextColor());
	}

	@Test
	public void promotionVisitAsksToOpenItsPage() {
		SSMSActivity p = start(SSMSActivity.class, new Intent());
		Intent visit = click(p, "Visit Web Page");
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		// The promotion's button is checked by the action and the address of the view Intent it
		// starts.
		assertEquals(Uri.parse("http://www.orbital-sim.example/purchasing.html"), visit.getData());
	}
}
