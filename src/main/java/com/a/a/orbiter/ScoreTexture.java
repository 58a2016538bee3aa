/*
 * Draws a landing score (a star rating above a short text line ending in the score) into a 512x128
 * ARGB bitmap with Android Canvas, copies its pixels into the direct buffer
 * FsimRenderer.scorePixels, and uploads that buffer as a GL texture. The constructor must run
 * first, because it allocates that buffer. renderScoreBitmap fills the buffer and sets
 * scoreTextureState to 2. uploadTexture needs a current GL context; it sets the state to 3 and
 * records the upload time. drawShadow uses that upload time, or the nose touchdown time while
 * recording video, to fade and scale the drawn quad.
 */
package com.a.a.orbiter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.dorlevia.fsim.Def;
import net.dorlevia.fsim.Score;
import net.dorlevia.fsim.types.vecmath.VecMath;

public final class ScoreTexture {
	/**
	 * The pixel buffer is sized from these values at 4 bytes per pixel, so 512x128 needs 262144
	 * bytes.
	 */
	public static int textureWidth = 512, textureHeight = 128;

	/**
	 * Vertices of texture quads.
	 * Each vertex is described as follows: XYUV
	 * XY - vertex coordinate in XY
	 * UV - texture coordinate of the vertex
	 */
	@SuppressWarnings("boxing")
	public static final Float[] quadVertices = new Float[] {
			// regular texture
			-256f, -56f, 0f, 1f,
			256f, -56f, 1f, 1f,
			256f,  40f, 1f, 0.25f,
			-256f,  40f, 0f, 0.25f,
			// smaller texture
			-128f, -28f, 0f, 1f,
			128f, -28f, 1f, 1f,
			128f, 20f, 1f, 0.25f,
			-128f, 20f, 0f, 0.25f
			};

	public ScoreTexture() {
		FsimRenderer.scorePixels = ByteBuffer.allocateDirect(textureWidth * textureHeight * 4);
		FsimRenderer.scorePixels.order(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

		FsimRenderer.copyTo(FsimRenderer.scoreQuad);

		Log.v("ScoreTexture", "initialized");
	}

	/**
	 * Time t is the time since upload minus a 0.5 s delay. It mirrors after 3 s, so the quad fades
	 * in over 0.4 s, holds, and fades out ending at 6. For example, 6.3 s after upload gives
	 * t=5.8, which mirrors to 0.2 and then scales to 0.5.
	 */
	public static void drawShadow() {
		float t = 0;
		if (!FsimRenderer.settings.videoRecording)
			t = Math.max(0, FsimRenderer.aircraft.replayTime - FsimRenderer.scoreUploadTime - 0.5f);
		else
			t = Math.max(0, FsimRenderer.aircraft.replayTime - FsimRenderer.aircraft.noseTouchdownTime - 0.5f);

		// fade in, hold, then fade out
		if (t > 3)
			t = Math.max(0, 6 - t);

		t = Math.min(1, t * 2.5f);

		if (t <= 0)
			return;

		if (FsimRenderer.settings.timeOfDay == Def.TimeOfDay.NIGHT) {
			FsimRenderer.scoreQuad.color.red = 0xff;
			FsimRenderer.scoreQuad.color.green = 0;
			FsimRenderer.scoreQuad.color.blue = 0;
			FsimRenderer.scoreQuad.color.alpha = (int) (192 * VecMath.smoothstep(t));
		} else {
			FsimRenderer.scoreQuad.color.red = 0xff;
			FsimRenderer.scoreQuad.color.green = 255;
			FsimRenderer.scoreQuad.color.blue = 255;
			FsimRenderer.scoreQuad.color.alpha = (int) (192 * VecMath.smoothstep(t));
		}
		// This overrides the alpha set in either branch above.
		FsimRenderer.scoreQuad.color.alpha = (int) (128 * VecMath.smoothstep(t));

		// The smoothstep argument runs from 0.5 to 1 as t goes from 0 to 1. Its inverse makes the
		// quad start enlarged and shrink toward its resting scale.
		final float sV = 1.f / VecMath.smoothstep(t * 0.5f + 0.5f);

		FsimRenderer.copyTo(FsimRenderer.scoreQuad);
		GLES11.glMatrixMode(GLES11.GL_PROJECTION);
		GLES11.glLoadIdentity();

		// adapt to screen geometry
		float width = FsimRenderer.settings.viewport.width();
		float height = FsimRenderer.settings.viewport.height();
		// Video frames use a fixed 960x540 projection, whatever the screen viewport is.
		if (FsimRenderer.settings.videoRecording) {
			width = 960;
			height = 540;
		}
		GLES11.glOrthof(-width / 2, width / 2, -height / 2, height / 2, 0, 1);
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glLoadIdentity();
		// The quad sits height/2.5 above center and rises further while enlarged. With height 540,
		// the offset is 216 + 33.75*(sV-1).
		GLES11.glTranslatef(0, (float) (height / 2.5 + height / 16.f * (sV - 1)), 0);
		GLES11.glScalef(sV, sV, 1);
		// Draws the four vertices from index 0 as one fan, which makes a single quad.
		GLES11.glDrawArrays(GLES11.GL_TRIANGLE_FAN, 0, 4);
	}

	public static void renderScore(Score score) {
		renderScoreBitmap(score, false);
	}

	public static void renderScoreBitmap(Score score, boolean fullScreen) {
		final Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		final Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, conf);
		final Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint();

		((Buffer) FsimRenderer.scorePixels).clear();

		String text = "" + score.score;

		String textShort = score.shortText + "\u2014Score: " + text;

		// Doubles all text and stroke sizes for full screen. For example, the stars become 96
		// instead of 48.
		final int mult = fullScreen ? 4 : 2;
		String stars = "";
		switch (score.landingType) {
		case SAFE: stars = "\u2605\u2606\u2606"; break;
		case GOOD: stars = "\u2605\u2605\u2606"; break;
		case PERFECT: stars = "\u2605\u2605\u2605"; break;
		// Any other landing type gets an empty string, so no stars are drawn.
		default: stars = ""; break;
		}

		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		paint.setColor(0xff00ffff);
		paint.setStrokeWidth(2.f * mult);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(24 * mult);
		final Path bigStar = new Path();
		// Stars are centered with their baseline at y=75. The score line goes 40 pixels lower.
		paint.getTextPath(stars, 0, stars.length(), textureWidth / 2, 75, bigStar);

		paint.setTextSize(15 * mult);
		final Path path = new Path();
		paint.getTextPath(textShort, 0, textShort.length(), textureWidth / 2, 75 + 40, path);
		// Merging the paths lets the shadow and the fill passes cover both the stars and the text.
		path.addPath(bigStar);

		// shadow
		paint.setColor(0xff000000);
		paint.setStyle(Paint.Style.STROKE);
		canvas.save();
		// Three stroke passes, each shifted one pixel down-right, build a shadow 2 pixels deep.
		for (int j = 0; j < 3; j++) {
			canvas.drawPath(path, paint);
			canvas.translate(1, 1);
		}
		canvas.restore();

		// normal text
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
		final RectF bounds = new RectF();
		path.computeBounds(bounds, true);

		((Buffer) FsimRenderer.scorePixels).rewind();
		bitmap.copyPixelsToBuffer(FsimRenderer.scorePixels);
		((Buffer) FsimRenderer.scorePixels).rewind();

		// scoreTextureState 2 marks the pixels as ready for upload. uploadTexture moves it to 3.
		synchronized (FsimRenderer.class) {
			FsimRenderer.scoreTextureState = 2;
		}

		// In the non-full-screen case the upload is left to whoever sees state 2.
		if (fullScreen)
			uploadTexture(true);
	}

	public static void uploadTexture(boolean mipMap) {
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, FsimRenderer.scoreTexture);
		GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
		// Mipmaps are generated only when the caller asks for them.
		GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES11.GL_GENERATE_MIPMAP, mipMap ? GLES10.GL_TRUE : GLES10.GL_FALSE);

		((Buffer) FsimRenderer.scorePixels).rewind();
		GLES10.glTexImage2D(GLES10.GL_TEXTURE_2D, 0, GLES10.GL_RGBA, textureWidth, textureHeight, 0, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, FsimRenderer.scorePixels);

		FsimRenderer.scoreTextureState = 3;
		// This timestamp anchors the fade timeline in drawShadow.
		FsimRenderer.scoreUploadTime = FsimRenderer.aircraft.replayTime;
	}
}
