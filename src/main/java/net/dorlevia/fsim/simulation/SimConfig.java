/*
 * A single shared SmokeTrail instance answers its size query by reading the byte size of
 * VertexArrays.POS_COLOR_SCALAR_FORMAT.
 */
package net.dorlevia.fsim.simulation;

// Buffer layouts of the particle renderers.
public final class SimConfig {

	public static final SmokeTrail smokeTrail = new SmokeTrail();

	public static final class SmokeTrail {
		// bytes per smoke point sprite
		public int pointCount() {
			return VertexArrays.POS_COLOR_SCALAR_FORMAT.byteSize();
		}
	}
}
