package net.dorlevia.fsim.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.GLESActivity;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.types.flight.FlightDynamics;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.flight.analysis;
import net.dorlevia.fsim.types.flight.replayState;
import net.dorlevia.fsim.types.flight.replayType;
import net.dorlevia.fsim.types.vecmath.vector;
import net.dorlevia.fsim.util.StorageHelper;

import com.zentavel.TaemState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Replays: save a flight to a .fsr file, list it, load it back, refuse a damaged file. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReplayFileTest {

    private Settings2 settings;
    private FlightState flight;
    private Object[] saved;

    @Before
    public void setUp() {
        Def.initDirs();
        settings = Settings2.getInstance();
        clearReplays();
        saved = new Object[] { settings.area, settings.edwRunway, settings.approach, settings.timeOfDay,
                settings.clouds, settings.landingFlagE, settings.audio3D };
        settings.audio3D = false;
        flight = SimSettings.getInstance().flightData;
        flight.replay = new replayType();
        flight.landingAnalysis = new analysis();
        GLESActivity.replayStarted = false;
        ReplayManager.setListener(null);
    }

    @After
    public void tearDown() {
        settings.area = (Def.Area) saved[0];
        settings.edwRunway = (Def.EdwRunway) saved[1];
        settings.approach = (Def.Approach) saved[2];
        settings.timeOfDay = (Def.TimeOfDay) saved[3];
        settings.clouds = (Def.Clouds) saved[4];
        settings.landingFlagE = (Boolean) saved[5];
        settings.audio3D = (Boolean) saved[6];
        flight.replay = new replayType();
        flight.landingAnalysis = new analysis();
        GLESActivity.replayStarted = false;
        ReplayManager.setListener(null);
        clearReplays();
    }

    private void clearReplays() {
        for (String dir : new String[] { Def.previousDir, Def.bestDir, Def.archiveDir }) {
            for (File f : new File(dir).listFiles()) f.delete();
        }
        new File(Def.replaysDir, "archive.data").delete();
        new File(Def.replaysDir, "foreign.fsr").delete();
        settings.replaysRecent.clear();
        settings.replaysSaved.clear();
        settings.replaysPending.clear();
    }

    /** Records three frames with EDW/night settings. */
    private void recordFlight(Def.Approach approach) {
        scenario(approach);
        for (int i = 0; i < 3; i++) {
            replayState frame = flight.replay.replay[i];
            frame.position.set(10.0F * i, 300.0F - i, -5000.0F + 100.0F * i);
            frame.easKts = 280.0F - i;
        }
        flight.replay.replayIndex = 2;
        // smoke snapshot 0 is the unemitted one (as initFlightModel leaves it)
        for (int i = 0; i < 80; i++) {
            flight.replay.smokeReplay[0].smokeAgeLeft[i] = 999;
            flight.replay.smokeReplay[0].smokeAgeRight[i] = 999;
            flight.replay.smokeReplay[0].smokeAgeNose[i] = 999;
        }
        flight.replay.smokeReplayIndex = 2;
        flight.replay.roundRobin = 3;
    }

    private void scenario(Def.Approach approach) {
        settings.area = Def.Area.EDW;
        settings.edwRunway = Def.EdwRunway.EDW04R;
        settings.approach = approach;
        settings.timeOfDay = Def.TimeOfDay.NIGHT;
        settings.clouds = Def.Clouds.OVERCAST;
        settings.landingFlagE = true;
    }

    /** What a new process has in memory before it reads a replay. */
    private void forgetFlight() {
        flight.replay = new replayType();
        flight.landingAnalysis = new analysis();
        settings.area = Def.Area.KSC;
        settings.approach = Def.Approach.FULL;
        settings.timeOfDay = Def.TimeOfDay.DAY;
        settings.clouds = Def.Clouds.CLEAR;
        settings.landingFlagE = false;
    }

    @Test
    public void flownFlightIsSavedAndLoadsBackIntoFreshState() throws IOException {
        scenario(Def.Approach.FINAL);
        FlightDynamics.initFlightModel(flight, 0.0F);
        flight.guide = new TaemState();
        vector calm = new vector();
        for (int tick = 0; tick < 300; tick++) FlightDynamics.stepSimulation(flight, calm, calm);
        int frames = flight.replay.replayIndex;
        assertTrue(frames > 20);
        vector position = new vector(flight.replay.replay[frames - 1].position);
        float eas = flight.replay.replay[frames - 1].easKts;
        String path = ReplayManager.buildReplayPath("fsr");
        assertTrue(path, path.startsWith(Def.previousDir + "/fsim_") && path.endsWith(".fsr"));
        ReplayManager.saveReplay(path);
        // the live buffer is full sized again after the save
        assertEquals(1800, flight.replay.replay.length);

        forgetFlight();
        assertTrue(ReplayManager.loadReplay(path));

        assertTrue(GLESActivity.replayStarted);
        assertEquals(frames, flight.replay.replayIndex);
        assertEquals(1800, flight.replay.replay.length);
        assertEquals(position.z, flight.replay.replay[frames - 1].position.z, 0.0F);
        assertEquals(position.y, flight.replay.replay[frames - 1].position.y, 0.0F);
        assertEquals(eas, flight.replay.replay[frames - 1].easKts, 0.0F);
        assertEquals(450, flight.replay.smokeReplay.length);
        assertEquals(Def.Area.EDW, settings.area);
        assertEquals(Def.TimeOfDay.NIGHT, settings.timeOfDay);
        assertEquals(Def.Clouds.OVERCAST, settings.clouds);
        assertTrue(settings.landingFlagE);

        ReplayInfo info = ReplayManager.readReplayInfo(path);
        assertEquals(Def.EdwRunway.EDW04R, info.edwRunway);
        assertEquals(Def.Approach.FINAL, info.approach);
        assertEquals(-1, info.score);
    }

    @Test
    public void checksumsDoNotDependOnTheProcess() {
        // Enum.hashCode() is an identity hash that changes with every run; these values may not.
        ReplayInfo info = new ReplayInfo().set("2026-12-14", "13:45", Def.Area.KSC, Def.KscRunway.KSC33,
                Def.Approach.FULL, Def.TimeOfDay.DAY, Def.Clouds.CLEAR, null, 870);
        assertEquals(-965230278, info.hashCode());
        ReplayObject object = new ReplayObject();
        object.area = Def.Area.EDW;
        object.time = Def.TimeOfDay.NIGHT;
        object.clouds = Def.Clouds.OVERCAST;
        object.analysis = new analysis();
        assertEquals(1025720287, object.hashCode());
    }

    @Test
    public void listsAreRefilledFromTheFolders() throws IOException {
        recordFlight(Def.Approach.FULL);
        ReplayManager.saveReplay(Def.previousDir + "/a.fsr");
        recordFlight(Def.Approach.FINAL);
        ReplayManager.saveReplay(Def.previousDir + "/b.fsr");
        StorageHelper.copyFile(Def.previousDir + "/a.fsr", Def.bestDir + "/a.fsr");
        StorageHelper.copyFile(Def.previousDir + "/a.fsr", Def.archiveDir + "/a.fsr");
        StorageHelper.copyFile(Def.previousDir + "/b.fsr", Def.archiveDir + "/b.fsr");
        int hashA = ReplayManager.readReplayInfo(Def.archiveDir + "/a.fsr").hashCode();
        int hashB = ReplayManager.readReplayInfo(Def.archiveDir + "/b.fsr").hashCode();
        // archive.data as ReplayFragment writes it
        writeArchiveOrder(hashB, hashA);
        ReplayManager.refreshReplayLists();

        assertEquals(2, settings.replaysRecent.size());
        assertEquals(1, settings.replaysSaved.size());
        assertEquals(Def.bestDir + "/a.fsr", settings.replaysSaved.get(0).path);
        assertEquals(Def.Approach.FULL, settings.replaysSaved.get(0).approach);
        assertEquals(2, settings.replaysPending.size());
        assertEquals(Def.archiveDir + "/b.fsr", settings.replaysPending.get(0).path);
        assertEquals(Def.archiveDir + "/a.fsr", settings.replaysPending.get(1).path);

        writeArchiveOrder(hashA, hashB);
        ReplayManager.refreshReplayLists();
        assertEquals(Def.archiveDir + "/a.fsr", settings.replaysPending.get(0).path);
        assertEquals(Def.archiveDir + "/b.fsr", settings.replaysPending.get(1).path);
    }

    private static void writeArchiveOrder(int... hashes) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(Def.replaysDir + "/archive.data"));
        out.writeInt(hashes.length);
        for (int hash : hashes) out.writeInt(hash);
        out.close();
    }

    @Test
    public void replaySavedWithoutSmokeLoadsWhereSmokeIsKept() throws IOException {
        // a low-memory device records no smoke; the file is then opened on a bigger one
        long threshold = settings.smokeReplayMinMemory;
        settings.smokeReplayMinMemory = Long.MAX_VALUE;
        try {
            flight.replay = new replayType();
            assertNull(flight.replay.smokeReplay);
            flight.replay.replay[1].easKts = 250.0F;
            flight.replay.replayIndex = 1;
            ReplayManager.saveReplay(Def.previousDir + "/nosmoke.fsr");
        } finally {
            settings.smokeReplayMinMemory = threshold;
        }
        forgetFlight();
        assertTrue(ReplayManager.loadReplay(Def.previousDir + "/nosmoke.fsr"));
        assertEquals(250.0F, flight.replay.replay[1].easKts, 0.0F);
        assertEquals(450, flight.replay.smokeReplay.length);
    }

    @Test
    public void damagedFilesAreRefused() throws IOException {
        recordFlight(Def.Approach.FULL);
        String info = Def.previousDir + "/info.fsr";
        String object = Def.previousDir + "/object.fsr";
        ReplayManager.saveReplay(info);
        StorageHelper.copyFile(info, object);
        flipByte(info, 8);      // info checksum
        flipByte(object, 16);   // object checksum
        File foreign = new File(Def.previousDir, "foreign.fsr");
        FileOutputStream out = new FileOutputStream(foreign);
        out.write("PK\u0003\u0004not a replay".getBytes("US-ASCII"));
        out.close();

        forgetFlight();
        assertNull(ReplayManager.readReplayInfo(info));
        assertFalse(ReplayManager.loadReplay(info));
        assertFalse(ReplayManager.loadReplay(object));
        assertFalse(ReplayManager.loadReplay(foreign.getPath()));
        assertFalse(GLESActivity.replayStarted);
        // nothing of the damaged replays reached the flight state
        assertEquals(Def.Area.KSC, settings.area);
        assertEquals(0, flight.replay.replayIndex);

        ReplayManager.refreshReplayLists();
        ArrayList<ReplayInfo> recent = settings.replaysRecent;
        assertEquals(1, recent.size());
        assertEquals(object, recent.get(0).path);
    }

    private static void flipByte(String path, long offset) throws IOException {
        RandomAccessFile f = new RandomAccessFile(path, "rw");
        f.seek(offset);
        int b = f.read();
        f.seek(offset);
        f.write(b ^ 0x5A);
        f.close();
    }
}
