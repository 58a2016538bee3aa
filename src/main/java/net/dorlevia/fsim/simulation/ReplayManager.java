/*
 * Saves and loads flight replays as files and builds the recent, best and pending replay lists
 * from them. A replay file is the 4-byte tag "FSRD", four big-endian ints (info length, info hash,
 * data length, data hash), the tag "DATA", and then one GZIP stream holding the ReplayInfo JSON
 * directly followed by the ReplayObject JSON. Saving shrinks the live replay arrays in SimSettings
 * to their used part, serializes them, and then rebuilds them at full size. Loading checks both
 * tags and compares both stored hashes with the hashCode() of the objects read back before
 * restore() runs. Reading for the lists decompresses only the info block.
 */
package net.dorlevia.fsim.simulation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.dorlevia.avi.DebugLog;
import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.GLESActivity;
import net.dorlevia.fsim.R;
import net.dorlevia.fsim.Settings2;
import net.dorlevia.fsim.types.flight.replayState;
import net.dorlevia.fsim.types.flight.smokeParticlesReplayState;
import net.dorlevia.fsim.util.StorageHelper;

/**
 * Holds only static state, so every method shares replayInfo, tempReplay, writeFailed and the
 * replay arrays inside SimSettings; a save and a load running at the same time would work on the
 * same fields.
 */
public final class ReplayManager {

    /**
     * Used to look up toast strings and is cast to Activity to find R.id.llReplayView, so it must
     * be an Activity that has that view whenever a save error is reported.
     */
    static Context context;
    // info of the last saved or loaded replay
    private static ReplayInfo replayInfo = new ReplayInfo();
    // data used by replay manager
    public static ReplayObject currentReplay = new ReplayObject();
    // temp object for serialization
    private static ReplayObject tempReplay = null;

    // listener called when a replay is finished saving
    private static ReplaySaveCallback listener;

    // set when the last replay file write failed
    private static boolean writeFailed = false;

    // JSON serializer
    private static Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    // set context for UI thread dispatching (replay could not be saved toast)
    public static void setContext(Context c) {
        // Stays null until this is called, and then saveReplayAsync reports failures only through
        // the log.
        context = c;
    }

    public static void setListener(ReplaySaveCallback listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        ReplayManager.listener = listener;
    }

    /**
     * Build the replay file path string based on current date and time
     * @param extension Extension to use (e.g. "fsr")
     * @return file path with filename which represents current date and time, e.g. &lt;dir&gt;/fsim_YYYY-MM-DD_HHMM.fsr
     */
    public static String buildReplayPath(String extension) {
        // Calendar months count from zero, so the month is shifted by one. Each field is
        // zero-padded, so a save at 9:05 gives "_0905".
        Calendar c = Calendar.getInstance();
        String dateTime = "fsim_"
                + String.format("%04d-%02d-%02d_%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        // Only "fsr" goes to Def.previousDir, which refreshReplayLists scans as the recent list;
        // any other extension goes to Def.moviesDir. Two saves in the same minute build the same
        // name, so the later file overwrites the earlier one.
        return (extension.equals("fsr") ? Def.previousDir : Def.moviesDir) + "/" + dateTime + "." + extension;
    }

    /**
     * Store a replay file at @path
     * @param path the filename to save
     */
    public static void saveReplay(String path) {
        // The whole save runs on the calling thread. saveReplayAsync is the caller that moves it
        // off the UI thread.
        long startTime = System.currentTimeMillis();
        final Settings2 settings = Settings2.getInstance();
        // create ReplayInfo object
        Calendar c = Calendar.getInstance();
        // The date and time are stored as separate strings in the same "yyyy-MM-dd" and "HH:mm"
        // form that sortReplays parses back for the date order.
        String date = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        String time = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        // A flight without a landing score is stored with score -1 and a null landing type, so in
        // the best-flights comparison it ranks below any non-negative score.
        int score = SimSettings.getInstance().flightData.landingAnalysis.score != null ? SimSettings.getInstance().flightData.landingAnalysis.score.score : -1;
        Def.LANDING_TYPE landingType = SimSettings.getInstance().flightData.landingAnalysis.score != null ? SimSettings.getInstance().flightData.landingAnalysis.score.landingType : null;
        // Only the runway of the selected area is recorded: kscRunway for KSC and edwRunway for
        // any other area.
        Enum runway = settings.area == Def.Area.KSC ? settings.kscRunway : settings.edwRunway;
        replayInfo.set(date, time, settings.area, runway, settings.approach, settings.timeOfDay, settings.clouds, landingType, score);
        // store replay
        // copy replay array to storage
        replayState[] replayData = new replayState[SimSettings.getInstance().flightData.replay.replayIndex + 1];
        // Keeps entries 0..replayIndex, so a replayIndex of 599 writes 600 states. The trimmed
        // array is put into SimSettings before tempReplay.store() runs further down, and it is
        // swapped back for a full-size array only after serialization.
        System.arraycopy(SimSettings.getInstance().flightData.replay.replay, 0, replayData, 0, replayData.length);
        SimSettings.getInstance().flightData.replay.replay = replayData;
        // trim and copy smoke replay array, if we have enough memory
        smokeParticlesReplayState[] smokeReplay = null;
        // Smoke data is trimmed, and later copied back, only when the VM heap limit is above
        // smokeReplayMinMemory. Otherwise the smoke array in SimSettings is left as it is until
        // the reset below.
        if (Runtime.getRuntime().maxMemory() > Settings2.getInstance().smokeReplayMinMemory) {
            smokeParticlesReplayState[] smokeReplayData = SimSettings.getInstance().flightData.replay.smokeReplay;

            // index of the first empty smoke state, 0 if there is none
            int lastIndex = 0;
            for (int i = 0; i < smokeReplayData.length; i++) {
                int[] smokeAgeLeft = smokeReplayData[i].smokeAgeLeft;
                int[] smokeAgeRight = smokeReplayData[i].smokeAgeRight;
                int[] smokeAgeNose = smokeReplayData[i].smokeAgeNose;
                boolean allZero = true;
                // A nonzero first age in any of the three arrays marks the state as in use, so the
                // full scans below run only for states that pass this quick test.
                if (smokeAgeLeft[0] != 0 || smokeAgeRight[0] != 0 || smokeAgeNose[0] != 0) {
                    continue;
                }
                for (int j = 0; j < smokeAgeLeft.length; j++) {
                    if (smokeAgeLeft[j] != 0) {
                        allZero = false;
                    }
                }
                if (!allZero) {
                    continue;
                }
                for (int j = 0; j < smokeAgeRight.length; j++) {
                    if (smokeAgeRight[j] != 0) {
                        allZero = false;
                    }
                }
                if (!allZero) {
                    continue;
                }
                for (int j = 0; j < smokeAgeNose.length; j++) {
                    if (smokeAgeNose[j] != 0) {
                        allZero = false;
                    }
                }
                if (!allZero) {
                    continue;
                }
                // Because of the break, the first fully zero state ends the search, even if later
                // states hold smoke again.
                lastIndex = i;
                break;
            }
            // lastIndex stays 0 both when state 0 is already empty and when no empty state is
            // found. In either case nothing is trimmed and smokeReplay stays null.
            if (lastIndex > 0) {
                smokeReplay = new smokeParticlesReplayState[lastIndex];
                System.arraycopy(smokeReplayData, 0, smokeReplay, 0, lastIndex);
                SimSettings.getInstance().flightData.replay.smokeReplay = smokeReplay;
            }
        }
        // tempReplay exists only during serialization and is set back to null after the write.
        tempReplay = new ReplayObject();
        tempReplay.store();
        // serialize and write header data
        String ri = gson.toJson(replayInfo);
        String ro = gson.toJson(tempReplay);
        // hashCode() serves as the checksum. loadReplay and readReplayInfo recompute it on the
        // deserialized objects, so it must depend only on the serialized fields for a saved file
        // to verify.
        int riChecksum = replayInfo.hashCode();
        int roChecksum = tempReplay.hashCode();
        long writeStartTime = System.currentTimeMillis();
        // Reset before each write so saveReplayAsync sees only the result of this call. The
        // IOException is caught here and reported only through this flag.
        writeFailed = false;
        // open file for writing
        try {
            Log.v("ReplayData", "rodata length = " + ro.length());
            // Both JSON strings are compressed in memory first. The file is opened only once
            // compression has finished, so a compression failure leaves no half-written file.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(baos);
            byte[] riByteArray = ri.getBytes("UTF8");
            byte[] roByteArray = ro.getBytes("UTF8");
            // Info and data go into one GZIP stream with nothing between them. The lengths in the
            // header are all a reader has to split the stream back into the two parts.
            gz.write(riByteArray);
            gz.write(roByteArray);
            gz.close();
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(path)));
            // Header layout: "FSRD" (4 bytes), riLength, riChecksum, roLength, roChecksum (4 bytes
            // each, big-endian from DataOutputStream), then "DATA", so the compressed data starts
            // at byte offset 24.
            dos.writeBytes("FSRD");
            // The lengths written are String.length() values, and readBlock uses them on load as
            // byte counts.
            dos.writeInt(ri.length());
            dos.writeInt(riChecksum);
            dos.writeInt(ro.length());
            dos.writeInt(roChecksum);
            dos.writeBytes("DATA");
            dos.write(baos.toByteArray());
            dos.close();
            Log.v("ReplayData", "writing ri: " + ri.length() + " bytes [" + String.format("%08X", riChecksum) + "] + ro: " + ro.length() + " bytes " + String.format("[%08X]", roChecksum));
        } catch (IOException e) {
            // A failed write still goes on to restore the full-size arrays and call the listener
            // below.
            Log.e("ReplayData", "File write failed: " + e.toString());
            writeFailed = true;
            e.printStackTrace();
        }
        long stopTime = System.currentTimeMillis();
        Log.v("ReplayData", "writing replay file took " + (stopTime - writeStartTime) + " ms");
        tempReplay = null;
        // force GC
        System.gc();
        // back to full sized array
        replayState[] replayReloaded = new replayState[1800];
        for (int i = 0; i < replayReloaded.length; i++) replayReloaded[i] = new replayState();
        System.arraycopy(replayData, 0, replayReloaded, 0, replayData.length);
        SimSettings.getInstance().flightData.replay.replay = replayReloaded;
        // reset smoke replay
        smokeParticlesReplayState[] smokeReset = new smokeParticlesReplayState[450];
        for (int i = 0; i < smokeReset.length; i++) {smokeReset[i] = new smokeParticlesReplayState();}
        if (smokeReplay != null) {
            System.arraycopy(smokeReplay, 0, smokeReset, 0, smokeReplay.length);
        }
        SimSettings.getInstance().flightData.replay.smokeReplay = smokeReset;

        stopTime = System.currentTimeMillis();
        Log.v("ReplayData", "saving full replay took " + (stopTime - startTime) + " ms");
        // Called at the end of every save that does not throw, including one whose file write
        // failed. It runs on the saving thread.
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Load a replay file at @path into memory
     * @param path replay file path
     * @return true on successful load, false on error
     * @throws IOException
     */
    public static boolean loadReplay(String path) throws IOException {
        // The result is false for a wrong tag, a checksum mismatch or an OutOfMemoryError. An
        // IOException from reading (for example a truncated header) goes up to the caller.
        boolean good = true;
        try {
            long startTime = System.currentTimeMillis();
            // A new currentReplay is created and store() is called on it before the file is
            // opened, so this happens even when the file then fails to load.
            currentReplay = new ReplayObject();
            currentReplay.store();
            long readStartTime = System.currentTimeMillis();
            File inputFile = new File(path);
            byte[] fileId = new byte[4];

            ReplayFileData fileData;
            DataInputStream dis = new DataInputStream(new FileInputStream(inputFile));
            dis.read(fileId);
            // Both the leading tag and the "DATA" tag must match. A failed match only sets
            // fileData to null, and the method then returns false without touching replayInfo or
            // the replay arrays.
            if (!(fileId[0] == 'F' && fileId[1] == 'S' && fileId[2] == 'R' && fileId[3] == 'D')) {
                // not a fsim replay file
                dis.close();
                Log.v("ReplayData", "file id: " + DebugLog.hexDump(fileId));
                fileData = null;
            } else {
                fileData = new ReplayFileData();
                // Reads the header fields in the same order saveReplay writes them: info length,
                // info hash, data length, data hash.
                int riLength = dis.readInt();
                fileData.riChecksum = dis.readInt();
                int roLength = dis.readInt();
                fileData.roChecksum = dis.readInt();
                Log.v("ReplayData", "read riLen = " + riLength + ", checksum = " + String.format("%08X", fileData.riChecksum));
                Log.v("ReplayData", "read roLen = " + roLength + ", checksum = " + String.format("%08X", fileData.roChecksum));
                dis.read(fileId);
                if (!(fileId[0] == 'D' && fileId[1] == 'A' && fileId[2] == 'T' && fileId[3] == 'A')) {
                    // not a fsim data file
                    dis.close();
                    Log.v("ReplayData", "file id: " + DebugLog.hexDump(fileId));
                    fileData = null;
                } else {
                    // read zipped json strings
                    GZIPInputStream gz = new GZIPInputStream(dis);
                    // The info block is read first, using its stored length. That leaves the
                    // stream at the first byte of the data block, which is then read with its own
                    // length.
                    byte[] riBytes = readBlock(gz, riLength);
                    // The bytes are decoded with the platform default charset, while saveReplay
                    // encodes as UTF-8.
                    String riJson = new String(riBytes);
                    byte[] roBytes = readBlock(gz, roLength);
                    String roJson = new String(roBytes);
                    gz.close();
                    dis.close();
                    long readStopTime = System.currentTimeMillis();
                    Log.v("ReplayData", "reading replay file took " + (readStopTime - readStartTime) + " ms");

                    fileData.riJson = riJson;
                    fileData.roJson = roJson;
                }
            }

            if (fileData == null) {
                good = false;
            } else {
                // Deserialize ReplayInfo and ReplayObject
                Log.v("ReplayData", "ri Bytes: " + fileData.riJson.length() + " ro Bytes: " + fileData.roJson.length());
                // replayInfo is replaced here, before the checksums are checked, so after a
                // mismatch it holds the info from the rejected file.
                replayInfo = gson.fromJson(fileData.riJson, ReplayInfo.class);
                tempReplay = new ReplayObject();
                // Gson builds its own instance, so the ReplayObject created on the line above is
                // discarded.
                tempReplay = gson.fromJson(fileData.roJson, ReplayObject.class);
                // verify checksum
                if (replayInfo.hashCode() == fileData.riChecksum && tempReplay.hashCode() == fileData.roChecksum && replayInfo.hashCode() != 0 && fileData.riChecksum != 0 && tempReplay.hashCode() != 0 && fileData.roChecksum != 0) {
                    // all is good
                    Log.v("ReplayData", String.format("load %s: checksum is valid\nri is %d [%08X] should be %d [%08X]\nro is %d [%08X] should be %d [%08X]",
                            path, replayInfo.hashCode(), replayInfo.hashCode(), fileData.riChecksum, fileData.riChecksum, tempReplay.hashCode(), tempReplay.hashCode(), fileData.roChecksum, fileData.roChecksum));
                } else {
                    // checksum mismatch, abort
                    Log.w("ReplayData", String.format("load %s: checksum mismatch\nri is %d [%08X] should be %d [%08X]\nro is %d [%08X] should be %d [%08X]",
                            path, replayInfo.hashCode(), replayInfo.hashCode(), fileData.riChecksum, fileData.riChecksum, tempReplay.hashCode(), tempReplay.hashCode(), fileData.roChecksum, fileData.roChecksum));
                    // On a mismatch, restore() is skipped and the replay arrays in SimSettings
                    // stay as they were before the call.
                    good = false;
                }
                if (good) {
                    // restore current variables
                    tempReplay.restore();
                    // prepare replay arrays
                    // create target array
                    replayState[] replayData = new replayState[1800];
                    // copy pre-filled data
                    System.arraycopy(tempReplay.replay.replay, 0, replayData, 0, tempReplay.replay.replay.length);
                    // fill rest with empty objects
                    for (int i = tempReplay.replay.replay.length; i < replayData.length; i++) {
                        replayData[i] = new replayState();
                    }
                    SimSettings.getInstance().flightData.replay.replay = replayData;
                    // allocate memory and copy smoke replay if we have enough free memory
                    if (Runtime.getRuntime().maxMemory() > Settings2.getInstance().smokeReplayMinMemory) {
                        smokeParticlesReplayState[] smokeData = new smokeParticlesReplayState[450];
                        System.arraycopy(tempReplay.replay.smokeReplay, 0, smokeData, 0, tempReplay.replay.smokeReplay.length);
                        for (int i = tempReplay.replay.smokeReplay.length; i < smokeData.length; i++) {
                            smokeData[i] = new smokeParticlesReplayState();
                        }
                        SimSettings.getInstance().flightData.replay.smokeReplay = smokeData;
                    }
                    // Clears the only reference to the deserialized object, so its arrays can be
                    // garbage-collected once they have been copied into SimSettings.
                    tempReplay = null;
                    Log.v("ReplayData", "ReplayInfo: " + replayInfo);
                    long stopTime = System.currentTimeMillis();
                    Log.v("ReplayData", "loading full replay took " + (stopTime - startTime) + " ms");
                    // flag GLESActivity that a replay has been loaded
                    GLESActivity.replayStarted = true;
                    System.gc();
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // A load that runs out of memory returns false. Any state already changed (replayInfo,
            // currentReplay, and after restore() possibly SimSettings) stays as it is at that
            // point.
            good = false;
        }
        return good;
    }

    /**
     * Reload recent, best and pending replay lists
     */
    public static void refreshReplayLists() {
        // Rebuilds three lists from three directories: recent from previousDir by date, saved from
        // bestDir by score, and pending from archiveDir in the stored archive order.
        Settings2 settings = Settings2.getInstance();
        File previousDir = new File(Def.previousDir);
        // listFiles() returns null when the directory does not exist or cannot be read.
        File[] previous = previousDir.listFiles();
        // Each list is cleared before it is refilled, so the lists show only files that read and
        // verify now.
        settings.replaysRecent.clear();
        if (previous.length > 0) {
            for (File f : previous) {
                try {
                    // Files with a wrong tag throw and are skipped; files whose info hash does not
                    // match return null and are also skipped. A file stays in its directory in
                    // either case.
                    ReplayInfo ri = ReplayManager.readReplayInfo(f.getAbsolutePath());
                    if (ri != null) {
                        // The path is not stored in the file, so it is set here from the location
                        // the file was read from.
                        ri.path = f.getAbsolutePath();
                        settings.replaysRecent.add(ri);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ReplayManager.sortReplays(settings.replaysRecent, "date");
        }
        File bestDir = new File(Def.bestDir);
        File[] best = bestDir.listFiles();
        settings.replaysSaved.clear();
        if (best.length > 0) {
            for (File f : best) {
                try {
                    ReplayInfo ri = ReplayManager.readReplayInfo(f.getAbsolutePath());
                    if (ri != null) {
                        ri.path = f.getAbsolutePath();
                        settings.replaysSaved.add(ri);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Best flights are sorted by score, highest first, which is the order saveReplayAsync
            // relies on when it inserts new entries.
            ReplayManager.sortReplays(settings.replaysSaved, "score");
        }
        File archiveDir = new File(Def.archiveDir);
        File[] archived = archiveDir.listFiles();
        settings.replaysPending.clear();
        if (archived.length > 0) {
            for (File f : archived) {
                try {
                    ReplayInfo ri = ReplayManager.readReplayInfo(f.getAbsolutePath());
                    if (ri != null) {
                        ri.path = f.getAbsolutePath();
                        settings.replaysPending.add(ri);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ReplayManager.sortReplays(settings.replaysPending, "archive");
        }
    }

    /**
     * Sort replay array
     * @param flights list to sort in place
     * @param orderBy "date", "score" or "archive"
     */
    private static void sortReplays(ArrayList<ReplayInfo> flights, String orderBy) {
        // The date and score orders use an in-place exchange sort, newest or highest first. The
        // archive order is taken from a file instead.
        int a, b;
        if (orderBy.equals("archive")) {
            // check if we have saved order data
            ArrayList<ReplayInfo> tmpFlights = new ArrayList<ReplayInfo>(flights.size());
            for (ReplayInfo ri : flights) { tmpFlights.add(ri); }
            Settings2.getInstance().replaysPending.clear();
            try {
                // archive.data holds an int count followed by that many ReplayInfo hash codes.
                // Entries are added back in file order, each one whose hashCode() matches a stored
                // hash. An entry whose hash is not listed is not added back, and two entries with
                // the same hash are both added for each listing of it.
                DataInputStream dis = new DataInputStream(new FileInputStream(Def.replaysDir + "/archive.data"));
                int length = dis.readInt();
                for (int i = 0; i < length; i++) {
                    int hashCode = dis.readInt();
                    for (int j = 0; j < tmpFlights.size(); j++) {
                        ReplayInfo ri = tmpFlights.get(j);
                        if (hashCode == ri.hashCode()) {
                            Settings2.getInstance().replaysPending.add(ri);
                        }
                    }
                }
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // The archive case ends here and does not fall through to the comparison sort.
            return;
        }

        // Each pass swaps until position a holds the largest remaining element, which gives a
        // descending order at O(n²) comparisons. For example, scores [50, 90, 70] become [90, 50,
        // 70] when a is 0, and then [90, 70, 50].
        for (a = 0; a < flights.size(); a++) {
            for (b = a + 1; b < flights.size(); b++) {
                if (orderBy.equals("date")) {
                    // The formatter matches the date and time strings that saveReplay builds. A
                    // new one is created for each comparison.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    try {
                        Date d1 = df.parse(flights.get(a).date + " " + flights.get(a).time);
                        Date d2 = df.parse(flights.get(b).date + " " + flights.get(b).time);
                        if (d1.before(d2)) {
                            ReplayInfo pair = flights.get(a);
                            flights.set(a, flights.get(b));
                            flights.set(b, pair);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (orderBy.equals("score")) {
                    // The comparison is strict, so entries with equal scores are not swapped.
                    if (flights.get(a).score < flights.get(b).score) {
                        ReplayInfo pair = flights.get(a);
                        flights.set(a, flights.get(b));
                        flights.set(b, pair);
                    }
                }
            }
        }
    }

    /**
     * Read replay data for replay list
     * @param path File path string
     * @return ReplayInfo object or null on checksum mismatch
     * @throws IOException
     */
    public static ReplayInfo readReplayInfo(String path) throws IOException {
        // Only the info block is decompressed, which keeps building the lists cheaper than a full
        // loadReplay.
        long startTime = System.currentTimeMillis();
        File inputFile = new File(path);
        byte[] fileId = new byte[4];
        DataInputStream dis = new DataInputStream(new FileInputStream(inputFile));
        dis.read(fileId);
        if (!(fileId[0] == 'F' && fileId[1] == 'S' && fileId[2] == 'R' && fileId[3] == 'D')) {
            // not a fsim replay file
            dis.close();
            Log.v("ReplayData", "file id: " + DebugLog.hexDump(fileId));
            // A wrong tag throws instead of returning null, and refreshReplayLists catches the
            // exception to skip that file.
            throw new IOException("Not a F-Sim Replay file");
        }
        int riLength = dis.readInt();
        int riChecksum = dis.readInt();
        int roLength = dis.readInt();
        int roChecksum = dis.readInt();
        Log.v("ReplayData", "read riLen = " + riLength + ", checksum = " + String.format("%08X", riChecksum));
        Log.v("ReplayData", "read roLen = " + roLength + ", checksum = " + String.format("%08X", roChecksum));
        dis.read(fileId);
        if (!(fileId[0] == 'D' && fileId[1] == 'A' && fileId[2] == 'T' && fileId[3] == 'A')) {
            // not a fsim data file
            dis.close();
            Log.v("ReplayData", "file id: " + DebugLog.hexDump(fileId));
            throw new IOException("Not a F-Sim Replay file");
        }
        // read zipped json strings
        GZIPInputStream gz = new GZIPInputStream(dis);
        // Reads only the first riLength bytes of the GZIP stream; the data block after it is never
        // inflated.
        byte[] riBytes = readBlock(gz, riLength);
        String riJson = new String(riBytes);
        // Deserialize ReplayInfo
        ReplayInfo info = gson.fromJson(riJson, ReplayInfo.class);
        gz.close();
        dis.close();
        long stopTime = System.currentTimeMillis();
        Log.v("ReplayData", "reading replay info took " + (stopTime - startTime) + " ms");

        // Verify checksum
        if (info.hashCode() == riChecksum) {
            return info;
        } else {
            Log.w("ReplayData", "replayInfo checksum mismatch: is " + String.format("%08X", info.hashCode()) + " should be " + String.format("%08X", riChecksum));
            return null;
        }
    }

    /**
     * Save replay asynchronously (in worker thread)
     */
    public static void saveReplayAsync() {
        // The save runs on a new worker thread that is started and not joined. The lists in
        // Settings2 are therefore changed from this thread.
        Thread async_r = new Thread(new Runnable() {
            @Override
            public void run() {
                final Settings2 settings = Settings2.getInstance();
                // The file always goes into previousDir, the directory refreshReplayLists reads as
                // the recent list.
                String path = buildReplayPath("fsr");
                try {
                    saveReplay(path);
                    // saveReplay does not throw on a failed write, so the flag is turned into an
                    // IOException here to reach the shared error path.
                    if (writeFailed) {
                        throw new IOException("Replay file write failed");
                    }
                } catch (IOException e) {
                    if (context != null) {
                        final String message = context.getString(R.string.replay_could_not_save);
                        ((Activity)context).findViewById(R.id.llReplayView).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    e.printStackTrace();
                    // After a write failure the method returns before the lists are touched. An
                    // OutOfMemoryError has no return, so the code below still runs in that case.
                    return;
                } catch (OutOfMemoryError e) {
                    if (context != null) {
                        final String message = context.getString(R.string.replay_out_of_memory);
                        ((Activity)context).findViewById(R.id.llReplayView).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    e.printStackTrace();
                }
                // A clone is added, so later saves, which overwrite the shared replayInfo, do not
                // change list entries. The path is set on the clone only.
                ReplayInfo ri = replayInfo.clone();
                ri.path = path;
                // The recent list gets the entry even when saving ran out of memory.
                settings.replaysRecent.add(ri);
                Log.v("ReplayData", "bestFlights size: " + settings.replaysSaved.size());
                boolean saved = false;
                if (settings.replaysSaved.size() == 0) {
                    settings.replaysSaved.add(ri);
                    // saved the best so far, copy file to best dir
                    try {
                        // The file in bestDir keeps the same name as the one in previousDir.
                        StorageHelper.copyFile(ri.path, Def.bestDir + "/" + new File(settings.replaysSaved.get(0).path).getName());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // saved is sorted highest first, so the new replay goes in front of the first
                    // entry with a lower score. For example, scores [90, 70, 50] and a new 60 give
                    // [90, 70, 60, 50].
                    for (int i = 0; i < settings.replaysSaved.size(); i++) {
                        Log.v("ReplayData", "ri.score: "+ri.score + ", bf score: "+settings.replaysSaved.get(i).score);
                        // The comparison is strict, so a new replay whose score ties an existing
                        // one is placed after it.
                        if (ri.score > settings.replaysSaved.get(i).score) {
                            // insert replay info to list at i position
                            settings.replaysSaved.add(i, ri);
                            // copy the replay file to the best flights directory
                            try {
                                StorageHelper.copyFile(ri.path, Def.bestDir + "/" + new File(settings.replaysSaved.get(i).path).getName());
                                // saved is set only when the copy succeeds, and the append below
                                // runs only if no earlier copy succeeded.
                                saved = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    // replaysSavedLimit is checked only on this append path, for a replay that
                    // scores no higher than any entry already in the list.
                    if (!saved && settings.replaysSaved.size() < settings.replaysSavedLimit) {
                        settings.replaysSaved.add(ri);
                        try {
                            StorageHelper.copyFile(ri.path, Def.bestDir + "/" + new File(settings.replaysSaved.get(settings.replaysSaved.size()-1).path).getName());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        async_r.start();
    }

    /**
     * Read up to @length bytes from the stream, growing the buffer only as data arrives
     */
    private static byte[] readBlock(GZIPInputStream in, int length) throws IOException {
        // A negative length from a damaged header is rejected before any buffer is made.
        if (length < 0) {
            throw new IOException("Invalid replay block length: " + length);
        }
        // Initial capacity is capped at 8192, so a large declared length does not allocate memory
        // before the data arrives. A length of 0 returns an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            // Each read asks for at most the bytes still owed to this block. That way it never
            // consumes bytes of the block that follows in the same stream.
            int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n <= 0) {
                // Reaching the end of the stream early returns the bytes read so far, which can be
                // fewer than length.
                break;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Holds the header hashes and decoded JSON that loadReplay reads, until deserialization. It is
     * null when a tag check fails.
     */
    private static final class ReplayFileData {

        public int riChecksum;
        public int roChecksum;
        public String riJson;
        public String roJson;

    }

    /**
     * Notified by saveReplay once the replay arrays are back at full size, on the thread that ran
     * the save.
     */
    public interface ReplaySaveCallback {
        public void onComplete();
    }

}
