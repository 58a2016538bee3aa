/*
 * Returns an identifier fixed per installation: a random UUID kept in two copies, one in the app's
 * internal files directory and one under Def.userDir. The first successful read is cached in a
 * static field. Whichever copy exists restores the missing one, and a new UUID is made only when
 * both are absent. The internal copy is the one read back.
 */
package net.dorlevia.fsim.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import net.dorlevia.fsim.Def;

public final class InstallationId {
	private static String installationId = null;

	/**
	 * Synchronized on the class, so only one caller at a time can create or copy the files and set
	 * the cache.
	 */
	public synchronized static String getInstallationId(Context context) {
		if (installationId == null) {
			File internalFile = new File(context.getFilesDir(), "id.txt");
			File userDir = new File(Def.userDir);
			if (!userDir.exists())
				userDir.mkdirs();
			File userFile = new File(userDir, "id.txt");
			// On any failure, "undefined_ID" is returned but not cached, so a later call tries
			// again.
			try {
				if (!internalFile.exists()) {
					if (!userFile.exists()) {
						FileOutputStream out = new FileOutputStream(internalFile);
						try {
							String id = UUID.randomUUID().toString();
							Log.v("Installation","writing UUID: "+id);
							out.write(id.getBytes());
						} finally {
							out.close();
						}
						Log.v("Installation","copying from [1]: "+internalFile.getAbsolutePath()+" to: "+userFile.getAbsolutePath());
						StorageHelper.copyFile(internalFile.getAbsolutePath(), userFile.getAbsolutePath());
					} else {
						Log.v("Installation","copying from: "+userFile.getAbsolutePath()+" to: "+internalFile.getAbsolutePath());
						StorageHelper.copyFile(userFile.getAbsolutePath(), internalFile.getAbsolutePath());
					}
				} else {
					if (!userFile.exists()) {
						Log.v("Installation","copying from [2]: "+internalFile.getAbsolutePath()+" to: "+userFile.getAbsolutePath());
						StorageHelper.copyFile(internalFile.getAbsolutePath(), userFile.getAbsolutePath());
					}
				}
				installationId = readFileText(internalFile);
				Log.v("Installation","reading ID: "+installationId+" from: "+internalFile);
			} catch (IOException e) {
				Log.w("Installation", "Couldn't retrieve Installation Id for " + context.getPackageName(), e);
				return "undefined_ID";
			} catch (RuntimeException e) {
				Log.w("Installation", "Couldn't retrieve Installation Id for " + context.getPackageName(), e);
				return "undefined_ID";
			}
		}
		return installationId;
	}

	private static String readFileText(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		byte[] bytes = new byte[(int)f.length()];
		try {
			f.readFully(bytes);
		} finally {
			f.close();
		}
		// Decoded with the platform default charset, the same charset getBytes used when the UUID
		// was written.
		return new String(bytes);
	}
}
