/*
 * Stores in licensed the licence server's answer for this package and installation ID, as read by
 * the title screen built on this class.
 */
package net.dorlevia.fsim;

import android.app.Activity;
import android.util.Log;

import net.dorlevia.fsim.license.LicenseServer;
import net.dorlevia.fsim.util.InstallationId;

/**
 * Base of the title screen: asks the licence server whether this installation is licensed and
 * leaves the answer in licensed.
 */
public class LicenseCheckActivity extends Activity {

	protected boolean licensed;

	protected void checkLicense() {
		licensed = LicenseServer.isLicensed(getPackageName(),
				InstallationId.getInstallationId(this));
		Log.i("LicenseCheckActivity", "licensed=" + licensed);
	}
}
