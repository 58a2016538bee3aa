/*
 * Wraps GLSurfaceView with its two standard constructors and one redraw call.
 */
package net.dorlevia.fsim.util;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * A GLSurfaceView that can be asked for one more frame while the renderer is not animating.
 */
public class GLSurfaceViewExt extends GLSurfaceView {
    public GLSurfaceViewExt(Context context) {
        super(context);
    }

    public GLSurfaceViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Requests that one frame be drawn. */
    public void requestRedraw() {
        // This matters in RENDERMODE_WHEN_DIRTY; in continuous mode frames are drawn regardless of
        // this call.
        requestRender();
    }
}
