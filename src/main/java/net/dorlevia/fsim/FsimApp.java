/*
 * Holds process-wide static state: the current and previous activity, display metrics, the build
 * expiry calendar, the Amazon flag and the asset manager. At startup it marks development builds
 * by their title version text. It then moves user data files from the app's data directory into
 * its files directory. It rewrites each one, and the settings file when any was moved, by turning
 * the bytes into two-character text, replacing marker text and turning the result back into bytes.
 * showBackground and clearBackground work as a pair across activities: each resume adds a layer to
 * the new activity and removes the one left on the previous.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import net.dorlevia.fsim.util.BackgroundImageView;

public class FsimApp extends Application {

	// -----------------------------------------------------------------------------
	//
	// private constants
	//
	// -----------------------------------------------------------------------------

	// alpha/beta only
	private static int releaseYear = 2014;
	/**
	 * Calendar months count from 0, so this value is one less than the usual month number.
	 */
	private static int releaseMonth = 1; // 0-11
	private static int releaseDay = 15;

	// -----------------------------------------------------------------------------
	//
	// public static variables
	//
	// -----------------------------------------------------------------------------

	public static Activity previousActivity;
	public static Activity currentActivity;
	/**
	 * FsimActivity.onCreate fills this shared object through getMetrics.
	 */
	public static DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * onCreate sets the release day here. set(year, month, day) keeps the hour and minute from
	 * when the Calendar was created.
	 */
	public static Calendar buildCalendar = Calendar.getInstance();

	// -----------------------------------------------------------------------------
	//
	// private static variables
	//
	// -----------------------------------------------------------------------------

	private static boolean amazonFlag;

	/**
	 * This is set in onCreate. Before that, getInstance, getAssetManager and getAppContext return
	 * null.
	 */
	private static FsimApp instance;
	private static AssetManager assets;

	// -----------------------------------------------------------------------------
	//
	// getters & setters
	//
	// -----------------------------------------------------------------------------

	public static FsimApp getInstance() {
		return instance;
	}

	public static AssetManager getAssetManager() {
		return assets;
	}

	public static Context getAppContext() {
		return FsimApp.instance == null ? null : FsimApp.instance
				.getApplicationContext();
	}

	public static boolean isAmazonFlag() {
		return amazonFlag;
	}

	public static void setAmazonFlag(boolean amazonFlag) {
		FsimApp.amazonFlag = amazonFlag;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// init Fsim App singleton
		instance = this;
		assets = getAssets();
		Def.initDirs();

		buildCalendar.set(releaseYear, releaseMonth, releaseDay);

		// detect development versions
		if (getString(R.string.titleversion).toLowerCase().contains("development")
				|| getString(R.string.titleversion).toLowerCase()
						.contains("alpha")
				|| getString(R.string.titleversion).toLowerCase()
						.contains("beta")) {
			// A title version containing development, alpha or beta, in any case, marks a
			// development build. In FsimActivity this enables the expiry lock, the build labels
			// and news checks on every resume.
			Settings2.getInstance().developmentVersion = true;
			Log.w("FsimApp", "DEVELOMPMENT VERSION");
		} else {
			Settings2.getInstance().developmentVersion = false;
			Log.i("FsimApp", "Release Version");
		}

		// ====================================

		// move user data files into the files directory

		int migrateSettings = 0;

		Log.v("FsimApp", "fix user file...");

		// find all user data files
		String workDir = getApplicationContext().getFilesDir().toString()
				.replace("files", "");
		// Every "files" substring is removed, so "/data/data/pkg/files" becomes "/data/data/pkg/",
		// its parent. Only direct children are listed, so files already moved into the files
		// directory are not seen again.
		File directory = new File(workDir);
		File[] fileList = directory.listFiles();

		for (File tmpFile : fileList) {
			if (tmpFile.getAbsolutePath().contains("userDataForId")) {

				Log.v("App", "fixing file path for: "
						+ tmpFile.getAbsolutePath());

				// rewrite file path
				String newPath = getApplicationContext().getFilesDir()
						.toString() + "/"
						+ tmpFile.getName().replace("files", "");
				Log.v("App", "new path: " + newPath);

				// rename file
				tmpFile.renameTo(new File(newPath));

				// migrate user data to version 2.4 (obfusctation change)
				migrateUserData(newPath);
				// migrateUserData opens newPath, so if the rename did not take place the open
				// fails and the IOException is printed. The counter acts as a flag, and settings
				// are migrated once after the loop if at least one file moved.
				migrateSettings = 1;
			}
		}

		if (migrateSettings == 1) {

			// migrate settings data to version 2.4 (obfusctation change)
			String path = getApplicationContext().getFilesDir()
					.getAbsolutePath() + "/fsim_settings.dict";
			migrateSettings(path);

		}
	}

	// migrate user data to new format (version 2.4)
	// this is just to convert from old ciphers ".f.s.i.m...a.$.m"
	private static void migrateUserData(String path) {
		try {
			FileInputStream in = new FileInputStream(new File(path));

			// read file
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// The whole file is held in memory, read in 64 KiB chunks.
			byte[] buffer = new byte[1024 * 64];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				b.write(buffer, 0, len);
			}
			in.close();
			b.close();

			// migrate old cipher
			String raw = encodeBytes(b.toByteArray());
			// The file is rewritten only when the marker text is present. Otherwise it is left as
			// is, though success is still logged.
			if (raw.contains(".f.s.i.m...a.$.m")) {

				// The replacement works on the encoded text, where each byte is a prefix character
				// followed by a value character, and decodeBytes turns the result back into bytes.
				String eval = raw
						.replace(
								"- -5.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...a.$.m",
								"- .\".n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...D.e.f.$.L.A.N.D.I.N.G._.T.Y.P.E");

				// save file
				FileOutputStream fos = new FileOutputStream(new File(path));
				fos.write(decodeBytes(eval));
				fos.close();
			}

			Log.v("FsimApp", "User Data successfully migrated to v2.4");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// migrate settings data to new format (version 2.4)
	// this is just to convert from old ciphers ".f.s.i.m...a.$.[a-z]"
	private static void migrateSettings(String path) {
		try {
			FileInputStream in = new FileInputStream(new File(path));

			// read file
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 64];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				b.write(buffer, 0, len);
			}
			in.close();
			b.close();

			// migrate old ciphers
			String raw = encodeBytes(b.toByteArray());
			// Each replace in the chain applies to every occurrence of its text.
			if (raw.contains(".f.s.i.m...a.$.p")) {

				String eval = raw
						.replace(
								"- -5.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...a.$.p",
								"- -?.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...D.e.f.$.T.i.m.e.O.f.D.a.y")
						.replace(
								"- -5.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...a.$.f",
								"- -=.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...D.e.f.$.C.o.n.t.r.o.l")
						.replace(
								"- -5.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...a.$.n",
								"- -=.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...D.e.f.$.Q.u.a.l.i.t.y")
						.replace(
								"- -5.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...a.$.c",
								"- -:.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...D.e.f.$.A.r.e.a")
						.replace(
								"- -5.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...a.$.e",
								"- -<.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...D.e.f.$.C.l.o.u.d.s")
						.replace(
								"- -5.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...a.$.b",
								"- ->.n.e.t...l.e.d.i.n.s.k.y...f.s.i.m...D.e.f.$.A.p.p.r.o.a.c.h");

				// save file
				FileOutputStream fos = new FileOutputStream(new File(path));
				fos.write(decodeBytes(eval));
				fos.close();
			}

			Log.v("FsimApp", "Settings successfully migrated to v2.4");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// the range is chosen by the unsigned value, the character is built from
	// the signed byte; decodeBytes reverses this
	private static String encodeBytes(byte[] bytes) {

		StringBuilder result = new StringBuilder();
		for (int b : bytes) {
			// Each byte widens to int with its sign. 0x05 becomes "-%" (0x20 + 5), and 0x41
			// becomes ".A". 0x90 is −112, so it becomes '+' followed by char 0xFF50, and
			// decodeBytes adds 0x40 for 0xFF90, whose low byte is 0x90.
			int value = b & 0x0ff;
			if (value < 0x20) {
				result.append("-" + (char) (0x20 + b));
			} else if (value >= 0x80 + 64) {
				result.append("*" + (char) (b - 128));
			} else if (value >= 0x80) {
				result.append("+" + (char) (b - 64));
			} else {
				result.append("." + (char) b);
			}
		}
		return result.toString();

	}

	private static byte[] decodeBytes(String string) {
		// Two characters give one byte. A trailing odd character is dropped, and a pair with any
		// other prefix leaves its byte 0.
		byte[] data = new byte[string.length() / 2];
		for (int i = 0; i < data.length; i++) {
			if (string.charAt(i * 2) == '.') {
				data[i] = (byte) string.charAt(i * 2 + 1);
			} else if (string.charAt(i * 2) == '-')
				data[i] = (byte) (string.charAt(i * 2 + 1) - 0x20);
			else if (string.charAt(i * 2) == '+')
				data[i] = (byte) (string.charAt(i * 2 + 1) + 0x40);
			else if (string.charAt(i * 2) == '*')
				data[i] = (byte) (string.charAt(i * 2 + 1) + 0x80);
		}
		return data;
	}

	// clear background activity

	public static void clearBackground() {

		// This removes child 0 of the previous activity's root, which is the layer showBackground
		// inserted, provided nothing else was added at index 0 since.
		if (previousActivity != null) {
			// remove background image
			((ViewGroup) previousActivity.getWindow().getDecorView()
					.getRootView()).removeViewAt(0);
		}

	}

	// show a background Activity

	public static void showBackground(Activity activity, int backgroundID) {

		// store references to current and previous activity
		FsimApp.previousActivity = FsimApp.currentActivity;
		// The slots shift even for null, and a null activity gets no layer, so the clear after the
		// next showBackground removes nothing.
		FsimApp.currentActivity = activity;

		if (activity != null) {

			// create new relative layout
			RelativeLayout r = new RelativeLayout(activity);
			r.setId(269488144 + backgroundID);
			r.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			// display background image
			BackgroundImageView i = new BackgroundImageView(activity);

			// The bitmap is sampled to the viewport size. Catching Throwable also covers
			// OutOfMemoryError, in which case the view is still added, without an image.
			try {
				Log.v("FsimApp",
						"loading background image "
								+ Def.findConstantName(
										R.drawable.class,
										backgroundID));

				// create bitmap
				i.setImageBitmap(BackgroundImageView.decodeSampledResource(
						activity.getResources(), backgroundID,
						Settings2.getInstance().viewport.width(),
						Settings2.getInstance().viewport.height()));

			} catch (Throwable error) {

				Log.e("FsimApp",
						"error adding background image "
								+ Def.findConstantName(
										R.drawable.class,
										backgroundID));
				error.printStackTrace();
			}

			// configure image view
			i.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			i.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The layout is then inserted at index 0 of the root so it draws behind the content,
			// the position clearBackground removes.
			r.addView(i);

			// add background layout behind the content
			((ViewGroup) activity.getWindow().getDecorView().getRootView())
					.addView(r, 0);
		}

	}

}
