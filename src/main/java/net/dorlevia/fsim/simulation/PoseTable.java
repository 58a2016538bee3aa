package net.dorlevia.fsim.simulation;

import com.a.a.math.CoefficientTable;
import com.a.a.math.CoefficientTable2;
import com.a.a.math.CurveTable;
import com.a.a.math.CurveTable2;
import com.a.a.math.CurveTable3;
import com.a.a.math.CurveTable4;
import com.a.a.math.WaveTable;

final public class PoseTable {
	/**
	 * The table holds three floats (lift, drag, moment) per sample. The result is written into the passed
	 * vector, which is also returned.
	 */
	public final static Coefficients sampleVector( float x, float[] table, Coefficients result ) {
	
		int i = 0; 
		float t = 0.0f;
		final int tableLength = 720;
		
		/* one sample per unit below -20 and from 20 upwards,
		 * ten samples per unit in between
		 */
        if ( x < -20.0f ) {
			// Example: x = -30 gives i = 150, t = 0.
			i=(int)(x + 180.0f);
			t=(x+180.0f) - i;
			} else if ( x<20.0f ) {
				// Example: x = -20 gives i = 160, x = 0 gives i = 360, and x = 0.25 gives i = 362
				// with t = 0.5.
				i=(int)((x+36.0f)*10.0f);
				t=((x+36.0f)*10.0f) - i;
			} else {
				// Example: x = 20 gives i = 560, which continues the middle range.
				i=(int)(x + 540.0f);
				t=(x+540.0f) - i;
			}
		
		/* the last sample wraps around to the first one */
		final int indexB = (i+1<tableLength) ? i+1 : 0;
		// Index of the sample's x component; y and z follow at +1 and +2.
		final int indexA = i*3;
		
		// Interpolate X,Y,Z linearly
		result.lift = table[(indexA)]*(1.0f-t)+
				table[(indexB*3)]*t;
		result.drag =	table[(indexA)+1]*(1.0f-t)+
					table[(indexB*3)+1]*t;
		result.moment =	table[(indexA)+2]*(1.0f-t)+
					table[(indexB*3)+2]*t;
		return result;
	}
	
	final static public class Coefficients {
		public float lift;
		public float drag;
		public float moment;
	}
	
	public static final float[] coefficientTable = CoefficientTable.coefficients;
	public static final float[] waveTable = WaveTable.samples;
	public static final float[] curveTable = CurveTable.samples;
	public static final float[] curveTable2 = CurveTable2.values;
	public static final float[] curveTable4 = CurveTable4.values;
	public static final float[] curveTable3 = CurveTable3.samples;
	public static final float[] coefficientTable2 = CoefficientTable2.coefficients;
	// The three tables that FlightDynamics gives its sections.
	public static final float[] wingCoefficients = coefficientTable;
	public static final float[] elevonCoefficients = coefficientTable2;
	public static final float[] rudderCoefficients = curveTable;
}
