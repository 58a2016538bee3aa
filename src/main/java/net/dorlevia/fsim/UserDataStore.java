/*
 * Stores per-user landing statistics as a serialized HashMap in two copies, a main file in the app
 * files folder and a backup under Def.userDir. Loading tries the main file, then the backup, then
 * builds fresh zeroed data, and rejects a file whose stored signature does not match a recomputed
 * one. recordLanding updates counters and streaks from one landing outcome and writes both copies
 * straight away. restoreFromBackup rebuilds a missing main file from the backup on a separate
 * thread.
 */
package net.dorlevia.fsim;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import net.dorlevia.fsim.Def.LANDING_TYPE;

public final class UserDataStore {
  
  private static UserDataStore instance = new UserDataStore();
  
  /**
   * Captured once at class initialisation. While it is null, main-file loads return null and
   * writes are skipped.
   */
  public static Context context = FsimApp.getAppContext();
  
  private UserDataStore() {
  }
  
  // returns the stats file path, or null when there is no context for the main file
  private static String getFilePath(String forUserID, boolean backup) {
    // For user "abc" the name is userDataForIdabc.plist. The main copy sits in the app files
    // folder and the backup under Def.userDir.
    String path = String.format("%s%s%s", "userDataForId", forUserID, ".plist");
    String defaultPath;
    if (backup) {
      defaultPath = Def.userDir + "/";
    } else {
      if (context != null) {
        defaultPath = context.getFilesDir().toString() + "/";
      } else {
        return null;
      }
    }
    Log.d("UserData", defaultPath + path);
    return defaultPath + path;
  }

  /**
   * Data without any of the three streak keys always gets signature 0. Otherwise the value comes
   * from Def.hashSignature over the whole map.
   */
  private static int signatureOf(final HashMap<String, Object> dict) {
    if (dict.get("consecutiveSafeLandings") == null
        && dict.get("consecutiveGoodLandings") == null
        && dict.get("consecutivePerfectLandings") == null)
      return 0; // use a special code for empty data
    return (Def.hashSignature(dict));
  }

  // loads the main stats file
  public static HashMap<String, Object> loadStats(String forUserID) {
    return loadStats(forUserID, false);
  }

  /**
   * A main file that is missing or fails with an IOException leads to the backup. A main file with
   * a bad signature does not try the backup and yields fresh defaults instead.
   */
  public static HashMap<String, Object> loadStats(String forUserID, boolean backup) {
    String filePath = getFilePath(forUserID, backup);
    Log.v("UserData", "newDictionaryForUserId: " + filePath);
    if (filePath == null) return null;

    HashMap<String, Object> data = null;

    File dataFile = new File(filePath);
    if (dataFile.exists()) {
      try {
        final FileInputStream fis = new FileInputStream(dataFile);
        final ObjectInputStream in = new ObjectInputStream(fis);
        data = (HashMap<String, Object>) in.readObject();
        in.close();

        // check data integrity before loading it
        int signature = (Integer) data.get("signature");
        // Both the stored and recomputed signatures come from the same loaded map, so any change
        // to the saved entries after writing makes them differ.
        if (signatureOf(data) != signature) {
          Log.e("UserData", "*** BAD CHECKSUM, resetting all data ***");
          Log.e("UserData", "checksum: " + signature + " != " + signatureOf(data));
          // reset data, don't use possibly rogue file, set defaults instead
          data = null;
        } else {
          return data;
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        // Reached only if the file vanishes between the exists check and opening it; this becomes
        // an AssertionError rather than a fallback.
        throw new java.lang.AssertionError(
            "file " + dataFile.toString() + " not found.");
      } catch (IOException e) {
        e.printStackTrace();
        // An I/O failure on the main file retries with the backup. On the backup itself it falls
        // through to fresh defaults.
        if (!backup) return loadStats(forUserID, true);
      } catch (ClassNotFoundException e) {
          e.printStackTrace();
          throw new java.lang.AssertionError(
              "file " + dataFile.toString() + " Class not found.");
      }
    } else if (!backup) {

      // main dataFile does not exist, try reading the backup
      Log.v("UserData", "trying to load stats from backup");
      return loadStats(forUserID, true);
    }

    // create new empty data map
    data = new HashMap<String, Object>();
    data.put("safeLandingsCount", 0);
    data.put("lastLandingStatus", LANDING_TYPE.LANDING_TYPE_NONE);
    data.put("consecutiveSafeLandings", 0);
    data.put("consecutiveGoodLandings", 0);
    data.put("consecutivePerfectLandings", 0);
    data.put("totalFlightTime", 0);
    data.put("userId", forUserID);
    data.put("goodLandingsCount", 0);
    data.put("perfectLandingsCount", 0);
    data.put("survivedLandings", 0);
    data.put("crashLandings", 0);
    data.put("crashes", 0);
    data.put("bailouts", 0);
    data.put("lastScoreLanding", 0);
    data.put("lastScoreApproach", 0);
    return data;
  }

  /**
   * Sums the three successful landing kinds. All three keys must hold Integers, as loadStats
   * guarantees.
   */
  public static int countLandings(final HashMap<String, Object> dict) {
    return (Integer) dict.get("safeLandingsCount")
        + (Integer) dict.get("goodLandingsCount")
        + (Integer) dict.get("perfectLandingsCount");
  }

  /**
   * Adds the four failure outcomes to the successful landings, so it counts every recorded result.
   */
  public static int countAllOutcomes(final HashMap<String, Object> dict) {
    return (Integer) dict.get("safeLandingsCount")
        + (Integer) dict.get("goodLandingsCount")
        + (Integer) dict.get("perfectLandingsCount")
        + (Integer) dict.get("survivedLandings")
        + (Integer) dict.get("crashLandings")
        + (Integer) dict.get("crashes")
        + (Integer) dict.get("bailouts");
  }

  /**
   * Streaks nest. SAFE extends only the safe streak and resets the other two, GOOD extends safe
   * and good and resets perfect, and PERFECT extends all three. For example, streaks 3/2/1
   * followed by GOOD give 4/3/0. Every other status resets all three streaks, and a status outside
   * the listed ones changes no count. Flight time is added whatever the outcome.
   */
  public static void recordLanding(final int scoreVal, LANDING_TYPE status, final int flightTime,
      final HashMap<String, Object> dict) {
    int consecutiveSafeLandings = (Integer) dict.get("consecutiveSafeLandings");
    int consecutiveGoodLandings = (Integer) dict.get("consecutiveGoodLandings");
    int consecutivePerfectLandings = (Integer) dict.get("consecutivePerfectLandings");

    int safeLandingsCount = (Integer) dict.get("safeLandingsCount");
    int goodLandingsCount = (Integer) dict.get("goodLandingsCount");
    int perfectLandingsCount = (Integer) dict.get("perfectLandingsCount");
    int survivedLandings = (Integer) dict.get("survivedLandings");
    int crashLandings = (Integer) dict.get("crashLandings");
    int crashes = (Integer) dict.get("crashes");
    int bailouts = (Integer) dict.get("bailouts");
    int totalFlightTime = (Integer) dict.get("totalFlightTime") + flightTime;

    if (status == LANDING_TYPE.SAFE) {
      consecutiveSafeLandings++;
      consecutiveGoodLandings = 0;
      consecutivePerfectLandings = 0;
      safeLandingsCount++;
    } else if (status == LANDING_TYPE.GOOD) {
      consecutiveSafeLandings++;
      consecutiveGoodLandings++;
      goodLandingsCount++;
      consecutivePerfectLandings = 0;
    } else if (status == LANDING_TYPE.PERFECT) {
      consecutiveSafeLandings++;
      consecutiveGoodLandings++;
      perfectLandingsCount++;
      consecutivePerfectLandings++;
    } else if (status == LANDING_TYPE.CRASH) {
      consecutiveSafeLandings = 0;
      consecutiveGoodLandings = 0;
      consecutivePerfectLandings = 0;
      crashes++;
    } else if (status == LANDING_TYPE.CRASHLAND) {
      consecutiveSafeLandings = 0;
      consecutiveGoodLandings = 0;
      consecutivePerfectLandings = 0;
      crashLandings++;
    } else if (status == LANDING_TYPE.BAILOUT) {
      consecutiveSafeLandings = 0;
      consecutiveGoodLandings = 0;
      consecutivePerfectLandings = 0;
      bailouts++;
    } else if (status == LANDING_TYPE.ALIVE) {
      consecutiveSafeLandings = 0;
      consecutiveGoodLandings = 0;
      consecutivePerfectLandings = 0;
      survivedLandings++;
    } else {
      consecutiveSafeLandings = 0;
      consecutiveGoodLandings = 0;
      consecutivePerfectLandings = 0;
    }

    dict.put("lastLandingStatus", status);
    dict.put("consecutiveSafeLandings", consecutiveSafeLandings);
    dict.put("consecutiveGoodLandings", consecutiveGoodLandings);
    dict.put("consecutivePerfectLandings", consecutivePerfectLandings);
    dict.put("crashes", crashes);
    dict.put("crashLandings", crashLandings);
    dict.put("bailouts", bailouts);
    dict.put("survivedLandings", survivedLandings);
    dict.put("safeLandingsCount", safeLandingsCount);
    dict.put("goodLandingsCount", goodLandingsCount);
    dict.put("perfectLandingsCount", perfectLandingsCount);
    dict.put("totalFlightTime", totalFlightTime);
    // The score goes into one of two slots, chosen by the current approach setting, and the other
    // slot keeps its old value.
    if (Settings2.getInstance().isFullApproach())
      dict.put("lastScoreApproach", scoreVal);
    else
      dict.put("lastScoreLanding", scoreVal);

    Log.v("UserData", dict.toString());
    // Every landing is written to disk at once, main copy first and then the backup.
    writeStats(dict, false);
  }

  // writes the stats and their backup copy
  public static void saveStats(final HashMap<String, Object> _dict) {
    writeStats(_dict, false);
  }

  /**
   * Changes the caller's map by adding the marker key and a fresh signature before serializing it,
   * so the map in memory matches what is saved.
   */
  private static void writeStats(final HashMap<String, Object> dict, boolean backup) {
    dict.put("*** please don't cheat! ***", "*** please don't cheat! ***");
    dict.put("signature", signatureOf(dict));

    String filePath = getFilePath((String) dict.get("userId"), backup);
    Log.v("UserData","writeDictionary: " + filePath + ", dict: " + dict);

    // With no main path nothing is written, and the backup is skipped too because its write comes
    // after this point.
    if (filePath == null) return;

    Log.v("UserData", "writing stats" + (backup ? " to Backup " : "") +" ...");

    File file = new File(filePath);
    try {
      FileOutputStream fos = new FileOutputStream(file);
      ObjectOutputStream os = new ObjectOutputStream(fos);
      os.writeObject(dict);
      os.close();
    } catch (FileNotFoundException e) {
      // we do not throw exception for backup
      if (!backup)
        throw new java.lang.AssertionError(
          "file " + file.toString() + " not found.");
    } catch (IOException e) {
      // Unlike the missing-file case, an I/O error ends in an AssertionError for both the main
      // file and the backup.
      throw new java.lang.AssertionError(
          "file " + file.toString() + " I/O exception.");
    }

    // after the main file, also write the backup copy
    if (!backup) {
      // The backup is written only after the main write has completed without an exception.
      writeStats(dict, true);
    }
  }

  public static void restoreFromBackup() {
    // Acts only when the main file is missing and the backup exists, so an existing main file is
    // never overwritten from here.
    if (
            !(new File(getFilePath(Settings2.getInstance().getUserId(), false))).exists()
            && (new File(getFilePath(Settings2.getInstance().getUserId(), true))).exists()
    ) {
      (new Thread(new Runnable() {
        @Override
        public void run() {
          // Reads the backup directly. If its signature is bad, fresh defaults come back and
          // saveStats writes those to both files.
          HashMap<String, Object> userData = UserDataStore.loadStats(Settings2.getInstance().getUserId(), true);
          UserDataStore.saveStats(userData);
          Log.v("UserData", "stats restored from backup...");
        };
      })).start();
    }
  }

}
