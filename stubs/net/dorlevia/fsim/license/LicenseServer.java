/*
 * Stand-in for the licence server that LicenseCheckActivity asks (a server that can't be had).
 * It always refuses: no installation is ever reported as licensed.
 */
package net.dorlevia.fsim.license;

public final class LicenseServer {

	private LicenseServer() {
	}

	/** Answers whether the installation holds a licence for the package: never. */
	public static boolean isLicensed(String packageName, String installationId) {
		return false;
	}
}
