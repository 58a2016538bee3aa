/*
 * Draws a landing-site map bitmap, scaled to the viewport and placed by area and runway, as read
 * from the shared Settings2 singleton. The map bitmaps and bounds are static, so every instance
 * shares them. init works out a scale for each instance. onDraw scales and translates the canvas
 * so the chosen runway comes into view, and writes the horizontal offset it uses back into
 * Settings2.mapOffsetX.
 */
package net.dorlevia.fsim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * SatelliteImageView displays a satellite map of the landing site (KSC or EDW)
 *
 */
public final class SatelliteImageView extends View {
    /**
     * Bounds are centred on the origin and span 600 by 450 units, so each translate below sets
     * where the map's centre lands; edwBounds is the same Rect object.
     */
    static private Rect imageBounds = new Rect(-300, -225, 300, 225);
    static private Rect edwBounds = imageBounds;
    public float scale;
    static private Paint paint = new Paint();
    static private Def.Area lastArea;
    static private Def.EdwRunway lastEdwRunway;
    static private Def.KscRunway lastKscRunway;
    public static int initOffset = -1;
    public static Bitmap background = null;
    public static Bitmap kscMap = null;
    public static Bitmap edwMap = null;
    private Settings2 state;

    public SatelliteImageView(Context context) {
        super(context);
        state = Settings2.getInstance();
        init();
    }

    public SatelliteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = Settings2.getInstance();
        init();
    }

    public SatelliteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        state = Settings2.getInstance();
        init();
    }

    private void init() {
        if (initOffset == -1) {
            background = BitmapFactory.decodeResource(FsimApp.getInstance().getResources(), R.drawable.view_background);
            background.recycle();
            background = null;
            System.gc();
        }

        // The scale maps the smaller of the viewport height and the width minus initOffset onto
        // 300 units; with initOffset at -1 and a 1280x720 viewport, min(720, 1281)/300 gives 2.4.
        Settings2 settings = Settings2.getInstance();

        // TODO remove hard coded 300 -> bitmap size
        scale = Math.min(settings.viewport.height(), settings.viewport.width() - initOffset) / 300f;
        Log.v("SatelliteImageView", "initialized");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Settings2 settings = Settings2.getInstance();

        // Observe cache
        if (settings.area == lastArea && settings.area == Def.Area.KSC)
            if (settings.kscRunway == lastKscRunway)
                return;

        if (settings.area == lastArea && settings.area == Def.Area.EDW)
            if (settings.edwRunway == lastEdwRunway)
                return;

        // Scaling comes first, so the translations below are in map units, not pixels.
        canvas.scale(scale, scale);

        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        // KSC
        if (state.area == Def.Area.KSC && kscMap != null)
            if (state.kscRunway == Def.KscRunway.KSC15) {		
                settings.mapOffsetX = 0;
                canvas.translate(288, 212);
                canvas.drawBitmap(kscMap, null, imageBounds, paint);
            }
            else {
                // For the other KSC runway the map is pushed right so its right edge meets the
                // viewport's edge: at scale 2.4 and width 1280, 515 units span 1236 pixels, so
                // mapOffsetX becomes 44/2.4, about 18.3; if the map is wider than the viewport,
                // the previous mapOffsetX is kept.
                if ((imageBounds.right + 215) * scale < settings.viewport.width())
                    settings.mapOffsetX = (settings.viewport.width() - (imageBounds.right + 215) * scale) / scale;

                canvas.translate(215 + settings.mapOffsetX, 85);
                canvas.drawBitmap(kscMap, null, imageBounds, paint);
            }
        else
        // EDW
        if (edwMap != null)
            if (state.edwRunway == Def.EdwRunway.EDW04R) {
                // EDW04R uses a fixed position and resets the shared offset to 0.
                settings.mapOffsetX = 0;
                canvas.translate(300, 87);
                canvas.drawBitmap(edwMap, null, edwBounds, paint);
            }
            else {
                if ((imageBounds.right + 203) * scale < settings.viewport.width())
                    settings.mapOffsetX = (settings.viewport.width() - (imageBounds.right + 203) * scale) / scale;

                canvas.translate(203 + settings.mapOffsetX, 206);
                canvas.drawBitmap(edwMap, null, edwBounds, paint);
            }

    }
}
