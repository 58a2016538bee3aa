/*
 * Tests the menu's replay browser under Robolectric on a landscape screen. Each test saves small
 * replays into the program's replay folders with record, then opens Menu and Replays through
 * Screens, so the lists are filled before their counts are checked. The tests act on the
 * horizontal lists with synthetic touches (touch, longPress) or drag events (drop). They then
 * check the views, the shared Settings2 lists replaysRecent and replaysPending, and the files on
 * disk. A replay that starts playing is checked only through the Intent the menu starts, using
 * playsReplay; that activity is never launched.
 */
package net.dorlevia.fsim;

import static net.dorlevia.fsim.Screens.press;
import static net.dorlevia.fsim.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import net.dorlevia.fsim.simulation.ReplayManager;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.flight.analysis;
import net.dorlevia.fsim.types.flight.replayType;
import net.dorlevia.fsim.util.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The menu's replay browser: the three lists, playing, the file menu, and a replay file from storage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ReplayBrowserTest {

    /** A short recorded flight saved where the program keeps its replays. */
    private static String record(String dir, String name, Def.Area area) throws Exception {
        // saveReplay receives only a path, so the area, the audio setting and the flight data it
        // writes come from the shared Settings2 and SimSettings singletons, which are set here
        // first.
        Settings2.getInstance().area = area;
        Settings2.getInstance().audio3D = false;
        FlightState flight = SimSettings.getInstance().flightData;
        // Fresh replay and analysis objects replace whatever the shared flight held, so each saved
        // file starts from the same empty recording whatever an earlier test left behind.
        flight.replay = new replayType();
        flight.landingAnalysis = new analysis();
        flight.replay.replayIndex = 2;
        // The path is joined with "/" because the tests compare it with equals against the paths
        // the browser stores in replaysRecent, so it must match them character for character.
        String path = dir + "/" + name;
        ReplayManager.saveReplay(path);
        return path;
    }

    /**
     * The x is the child's horizontal centre in the list's own coordinates: getLeft counts from
     * the scrolled content, so the scroll offset is subtracted. For example, left 200, width 100
     * and scrollX 50 give 200 + 50 - 50 = 200. The y is half the child's height, which is right
     * only while the child sits at the list's top. Both times are "now", so any delay comes only
     * from the looper.
     */
    private static void touch(View view, View child, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                child.getLeft() + child.getWidth() / 2f - view.getScrollX(), child.getHeight() / 2f, 0));
    }

    /**
     * The extra defaults to false, so an Intent without startWithReplay fails here as well as one
     * that sets it false.
     */
    private static void playsReplay(Intent intent, String path) {
        assertEquals(GLESActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("net.dorlevia.fsim.startWithReplay", false));
        assertEquals(path, intent.getStringExtra("net.dorlevia.fsim.replayFile"));
    }

    @Test
    public void listsReplaysPlaysOnTapAndLongPressOffersTheFileMenu() throws Exception {
        Activity menu = Screens.open("Menu");
        Settings2 s = Settings2.getInstance();
        // With drag and drop off, a long press takes the file-menu path checked below instead of
        // starting a drag.
        s.supportsDragAndDrop = false;
        // The same file name under previousDir and bestDir counts once in each list, which gives
        // two recent, one best and no archived replays.
        record(Def.previousDir, "fsim_1.fsr", Def.Area.KSC);
        String edw = record(Def.previousDir, "fsim_2.fsr", Def.Area.EDW);
        record(Def.bestDir, "fsim_1.fsr", Def.Area.KSC);
        press(menu, "Replays");
        HorizontalListView recent = (HorizontalListView) menu.findViewById(R.id.hlvReplayPreviousFlights);
        HorizontalListView archive = (HorizontalListView) menu.findViewById(R.id.hlvReplayArchive);
        assertEquals(2, recent.getChildCount());
        assertEquals(1, ((HorizontalListView) menu.findViewById(R.id.hlvReplayBestFlights)).getChildCount());
        assertEquals(0, archive.getChildCount());
        assertTrue(shown(menu, R.id.tvReplayMoveToArchiveHint));

        // The test does not assume an order for replaysRecent. If its first entry is the EDW file,
        // that row is 0, otherwise 1. This relies on the list's children following replaysRecent's
        // order.
        int row = s.replaysRecent.get(0).path.equals(edw) ? 0 : 1;
        // long press: without drag and drop the replay goes to the front of the archive and the file menu opens
        longPress(recent, row);
        assertTrue(shown(menu, R.id.llReplayFileMenu));
        // One pending entry, a copy under archiveDir and an archive.data of exactly 8 bytes are
        // all expected after a single replay is archived.
        assertEquals(1, s.replaysPending.size());
        assertTrue(new File(Def.archiveDir, "fsim_2.fsr").exists());
        assertEquals(8, new File(Def.replaysDir, "archive.data").length());
        assertEquals(1, archive.getChildCount());
        assertFalse(shown(menu, R.id.tvReplayMoveToArchiveHint));

        // Screens.click returns the started Intent without following it. Sharing wraps an
        // ACTION_SEND in a chooser and closes the file menu.
        Intent share = Screens.click(menu, "Share");
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertFalse(shown(menu, R.id.llReplayFileMenu));

        // A second long press on the same row reopens the file menu. Deleting removes only the
        // recent file, so the archived copy and its pending entry (still 1) remain.
        longPress(recent, row);
        Screens.click(menu, "Delete");
        assertFalse(new File(edw).exists());
        assertEquals(1, s.replaysRecent.size());
        assertEquals(1, recent.getChildCount());
        assertEquals(1, s.replaysPending.size());

        // Down and up are sent with no looper time between them, so the long-press timeout never
        // passes and this counts as a tap on the one remaining recent replay.
        touch(recent, recent.getChildAt(0), MotionEvent.ACTION_DOWN);
        touch(recent, recent.getChildAt(0), MotionEvent.ACTION_UP);
        playsReplay(shadowOf(menu).getNextStartedActivity(), s.replaysRecent.get(0).path);
        assertFalse(shown(menu, 15265));
    }

    /**
     * The main looper's clock is moved 100 ms past the long-press timeout (600 ms for a 500 ms
     * timeout), so the view's pending long-press callback runs before the finger is lifted. The
     * final idle then runs whatever the press posted.
     */
    private static void longPress(HorizontalListView list, int row) {
        touch(list, list.getChildAt(row), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(list, list.getChildAt(row), MotionEvent.ACTION_UP);
        StartProgram.idle();
    }

    @Test
    public void replayFileChosenFromStoragePlays() throws Exception {
        Activity menu = Screens.open("Menu");
        // The folder holds a real replay, a text file and a 3000-byte all-zero file with the
        // replay extension, so the chooser must filter by kind and the player must reject a file
        // that only looks like a replay.
        File folder = new File(Def.userDir, "downloads");
        folder.mkdirs();
        String path = record(folder.getPath(), "shared.fsr", Def.Area.EDW);
        new File(folder, "notes.txt").createNewFile();
        java.nio.file.Files.write(new File(folder, "x.fsr").toPath(), new byte[3000]);
        // Starting the chooser at userDir puts "downloads" in its first listing, so find can reach
        // it with one click.
        Settings2.getInstance().fileChooserCurrentDir = Def.userDir;
        press(menu, "Replays");
        press(menu, "Open File");

        ListView list = (ListView) menu.findViewById(15265).findViewById(android.R.id.list);
        assertTrue(list.isShown());
        // Clicking a folder entry lists its contents; the idle lets that refresh run before the
        // count is read.
        shadowOf(list).performItemClick(find(list, "downloads"));
        StartProgram.idle();
        // folders first, the parent folder first of all; files of other kinds are not offered
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("..", ((File) list.getItemAtPosition(0)).getName());
        // a file that is not a replay is ignored
        shadowOf(list).performItemClick(find(list, "x.fsr"));
        // A null next Intent means the click on the unreadable file started nothing.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        shadowOf(list).performItemClick(find(list, "shared.fsr"));
        playsReplay(shadowOf(menu).getNextStartedActivity(), path);
    }

    /**
     * The search is linear by file name. Throwing AssertionError makes a missing entry fail with
     * its name instead of clicking a bad position.
     */
    private static int find(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Events follow the platform's drag order. ACTION_DRAG_STARTED goes to every view that takes
     * drops, so each can accept; the drop goes only to the target at (x, y) in its own
     * coordinates; ACTION_DRAG_ENDED then tells all of them that the drag is over. The idle runs
     * the work the drop posted.
     */
    private static void drop(View target, float x, float y, View... all) {
        for (View view : all) {
            view.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, null, null, null, null, null, false));
        }
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, x, y, 0, 0, 0, null, null, null, null, null, true));
        for (View view : all) {
            view.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 0, 0, 0, 0, 0, null, null, null, null, null, true));
        }
        StartProgram.idle();
    }

    @Test
    public void dragAndDropArchivesSharesAndDeletes() throws Exception {
        Activity menu = Screens.open("Menu");
        Settings2 s = Settings2.getInstance();
        String ksc = record(Def.previousDir, "fsim_1.fsr", Def.Area.KSC);
        String edw = record(Def.previousDir, "fsim_2.fsr", Def.Area.EDW);
        press(menu, "Replays");
        HorizontalListView recent = (HorizontalListView) menu.findViewById(R.id.hlvReplayPreviousFlights);
        HorizontalListView archive = (HorizontalListView) menu.findViewById(R.id.hlvReplayArchive);
        View delete = menu.findViewById(R.id.ivReplayDelete), share = menu.findViewById(R.id.ivReplayShare);
        // As in the first test, the KSC row is worked out from replaysRecent rather than assumed:
        // 0 if its first path is the KSC file, otherwise 1.
        int kscRow = s.replaysRecent.get(0).path.equals(ksc) ? 0 : 1;

        // Drag and drop is not turned off here, so the long press starts a drag; dropped at (5, 5)
        // on the empty archive, the replay becomes the first pending entry as an archive path.
        longPress(recent, kscRow);
        drop(archive, 5, 5, archive, delete, share);
        assertEquals(Def.archiveDir + "/fsim_1.fsr", s.replaysPending.get(0).path);
        // moving within the archive copies nothing
        longPress(archive, 0);
        // The drop lands 5 px inside the first archived child, which is the replay being dragged,
        // so the pending count stays 1.
        drop(archive, archive.getChildAt(0).getLeft() + 5, 5, archive, delete, share);
        assertEquals(1, s.replaysPending.size());
        // dropped onto the first archived replay, the next one goes before it, as a copy
        longPress(recent, 1 - kscRow);
        // The other recent row is 1 - kscRow. Dropped on the first archived replay, it goes in
        // front, and its recent entry keeps the original path.
        drop(archive, archive.getChildAt(0).getLeft() + 5, 5, archive, delete, share);
        assertEquals(Def.archiveDir + "/fsim_2.fsr", s.replaysPending.get(0).path);
        assertTrue(new File(Def.archiveDir, "fsim_2.fsr").exists());
        assertEquals(edw, s.replaysRecent.get(1 - kscRow).path);
        assertEquals(2, archive.getChildCount());

        // Archive index 1 now holds fsim_1, pushed back by fsim_2. Dropping it on the share icon
        // sends its archive path as the EXTRA_STREAM Uri.
        longPress(archive, 1);
        drop(share, 5, 5, archive, delete, share);
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Def.archiveDir + "/fsim_1.fsr", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        longPress(recent, kscRow);
        // Dropped on the delete icon, the recent KSC file is removed. No file menu opens on the
        // drag path.
        drop(delete, 5, 5, archive, delete, share);
        assertFalse(new File(ksc).exists());
        assertEquals(1, recent.getChildCount());
        assertFalse(shown(menu, R.id.llReplayFileMenu));
    }
}
