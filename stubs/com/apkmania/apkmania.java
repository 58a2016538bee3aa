/*
 * Stand-in for com.apkmania.apkmania, an outside repackager's hook (not the project's code, can't
 * be had). createInfoBox shows a plain info box whose choice turns the "ShowInfoBox" preference off;
 * getPackageInfo hands the request to the PackageManager unchanged.
 */
package com.apkmania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class apkmania {

	public static void createInfoBox(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Info")
				.setMessage("This package was repackaged.")
				.setPositiveButton("OK", null)
				.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.getSharedPreferences("PREFERENCE", Activity.MODE_PRIVATE).edit()
								.putBoolean("ShowInfoBox", false).commit();
					}
				}).show();
	}

	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		return pm.getPackageInfo(packageName, flags);
	}
}
