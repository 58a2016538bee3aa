/*
 * Settings2.getInstance returns this one instance, so both names share the same state.
 */
package net.dorlevia.fsim;

// The settings singleton as FsimSurfaceView names it: the same instance as Settings2.getInstance().
public final class Settings extends Settings2 {

	private static final Settings instance = new Settings();

	private Settings() {
	}

	public static Settings getInstance() {
		return instance;
	}
}
