/*
 * Holds a 2D affine transform, a 2x2 rotation part plus a translation (tx, ty). Callers set the
 * transform through the static setters, which change the passed matrix in place, and then call
 * putTransformed for each point.
 */
package net.dorlevia.fsim.simulation;

import java.nio.ByteBuffer;

public final class AffineMatrix {
	private float m00;
	private float m01;
	private float tx = 0.0f;
	private float m10;
	private float m11;
	private float ty = 0.0f;
	
	public AffineMatrix() {
		setIdentity();
	}

	private void setIdentity() {
		m00 = 1.0f; m01 = 0.0f; tx = 0.0f;
		m10 = 0.0f; m11 = 1.0f; ty = 0.0f;
	}
	
	public static void setIdentity( AffineMatrix matrix ) {
		matrix.setIdentity();
	}

	/**
	 * Replaces only the 2x2 part with a rotation by angle radians and keeps the translation.
	 */
	public static void setRotation( float angle, AffineMatrix matrix ) {
		float sin = (float)Math.sin(angle);
		final float cos = (float)Math.cos(angle);
		matrix.m00 = cos; matrix.m01 = -sin;
		matrix.m10 = sin; matrix.m11 = cos;
	}

	public static void setTranslation( float tx, float ty, AffineMatrix matrix ) {
		matrix.tx = tx;
		matrix.ty = ty;
	}
	
	/**
	 * Stores the rotated vector (x, y) as the translation, replacing the previous tx and ty.
	 */
	public final static void rotateVector ( float x, float y, AffineMatrix matrix ) {
		matrix.tx = (matrix.m00*x + matrix.m01*y);
		matrix.ty = (matrix.m10*x + matrix.m11*y);
	}
	
	/**
	 * Moves along the matrix's own axes, so with a 90-degree rotation, translateLocal(1, 0) adds
	 * about (0, 1) to the translation.
	 */
	public final void translateLocal( float x, float y) {
		tx += ( m00*x + m01*y );
		ty += ( m10*x + m11*y );
	}
	
	public static void translate( float x, float y, AffineMatrix matrix ) {
		matrix.translateLocal(x,y);
	}
	
	/**
	 * Transforms the point at src[offset], src[offset+1] and writes two floats at the buffer's
	 * position, advancing it by 8 bytes.
	 */
	public final void putTransformed( float[] src, int offset, ByteBuffer dst ) {
		final float x = src[offset];
		final float y = src[offset+1];
		dst.putFloat( m00*x + m01*y + tx );
		dst.putFloat( m10*x + m11*y + ty );
	}

	@Override
	public final String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("00[");
		b.append(m00);
		b.append("]01[");
		b.append(m01);
		b.append("]02[");
		b.append(tx);
		b.append("]");
		b.append("10[");
		b.append(m10);
		b.append("]11[");
		b.append(m11);
		b.append("]12[");
		b.append(ty);
		b.append("]");
		return b.toString();
	}
}
