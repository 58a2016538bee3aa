/*
 * Draws a scaled, rotated plan view of a runway with its approach arrows, wind needle, aircraft
 * glyph and heading-alignment spiral, and lets the user drag the wind needle or aircraft and tap a
 * corner waypoint to change shared settings. All drawing reads the Settings2 and SimSettings
 * singletons and happens on the canvas that onDraw translates to the runway and rotates to its
 * heading; the draw helpers share one Path and Paint and rely on that transform. A Timer created
 * while the window is visible advances the phase that drives the pulsing colours and posts
 * redraws. onTouchEvent writes the wind direction, orbiter position or HAC orbit into Settings2,
 * asks the hosting activity to refresh its limit warnings, and invalidates the view.
 */
package net.dorlevia.fsim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zentavel.EngineParams;
import com.zentavel.TaemState;
import net.dorlevia.fsim.simulation.SimSettings;
import net.dorlevia.fsim.types.flight.FlightState;
import net.dorlevia.fsim.types.vecmath.EulerAngles;
import net.dorlevia.fsim.types.vecmath.VecMath;

import java.util.Timer;
import java.util.TimerTask;

public final class SatelliteMapView extends View {

    /**
     * Assigned in init and then released again in the same block; no drawing code reads it.
     */
    private static Bitmap backgroundBitmap;
    /**
     * onDraw draws the map only while this is true; when it is false, frames after the first leave
     * the canvas empty.
     */
    public static boolean animate = true;
    public static Rect mapBounds = new Rect(-110, -110, 110, 110);

    /**
     * Output buffer for TaemState.spiralPoint, reused by drawOrbit and drawHeadingLabel; each call
     * overwrites it, so read it before the next call.
     */
    private static float[] scratchPoint = new float[3];
    private static EngineParams scratchOrbit = new EngineParams();

    public float runwayHeading;
    /**
     * Either +1 or -1 and multiplied into almost every coordinate, so the whole layout mirrors end
     * to end when the selected runway changes.
     */
    public float approachDirection;
    public PointF runwayPoint;

    public PointF touchPoint = new PointF();
    public float phase;
    public boolean pulsing;
    public boolean draggingHeading;
    public boolean draggingApproach;
    public boolean highlighted;

    private Context context;

    /**
     * Pixels per map unit, fixed in init; onDraw scales the canvas by it and onTouchEvent divides
     * touch positions by it.
     */
    public float scale;
    public float spin = 0.0f;

    public Settings2 state = Settings2.getInstance();
    public SimSettings simulation = SimSettings.getInstance();

    public Paint paint;
    public Canvas canvas = null;
    public Path path = new Path();

    // Animation timer, running while the window is visible
    private Timer timer = null;
    private RedrawTask refreshTask = null;

    public SatelliteMapView(Context context) {
        super(context);
        init(context);
    }

    public SatelliteMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SatelliteMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context c) {
        this.context = c;

        if (SatelliteImageView.initOffset == -1) {
            backgroundBitmap = BitmapFactory.decodeResource(FsimApp.getInstance().getResources(), R.drawable.view_background);
            backgroundBitmap.recycle();
            backgroundBitmap = null;
            System.gc();
        }
        int maxWidth = Settings2.getInstance().viewport.width();
        int maxHeight = Settings2.getInstance().viewport.height();
        // The map is laid out in a 300-unit square, so a 600 x 900 viewport with a zero offset
        // gives min(900, 600) / 300 = 2.
        scale = (float) Math.min(maxHeight, maxWidth - SatelliteImageView.initOffset) / 300;

        // Recomputed in onDraw on every frame, so these values only matter until the first draw.
        runwayHeading = (state.area == Def.Area.KSC) ? 330 : 220;
        // +1 for KSC33 at KSC or EDW22L at Edwards and -1 otherwise.
        approachDirection = (state.area == Def.Area.KSC) ? ((state.kscRunway == Def.KscRunway.KSC33) ? 1 : -1) : ((state.edwRunway == Def.EdwRunway.EDW22L) ? 1 : -1);

        Log.v("SatelliteMapView", "SatelliteMapView initWithFrame approach = " + approachDirection);

        // 63798 * 0.5 = 31899, and 31899 * 0.00238125 is about 75.96, the same offset
        // drawHeadingLabel and drawAircraft apply as 75.959496.
        runwayPoint = new PointF(0, approachDirection * 63798.0f * 0.5f * 0.00238125f);
        phase = 0;
        pulsing = true;
        draggingHeading = false;
        highlighted = true;
        draggingApproach = false;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The first call only creates the Paint and draws nothing; the map appears from the second
        // call on.
        if (this.canvas == null) {
        	this.canvas = canvas;
        	paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	paint.setColor(Color.WHITE);
        } else if (SatelliteMapView.animate) {

        this.canvas = canvas;

        highlighted = state.approach != Def.Approach.FINAL && simulation.active;

        runwayHeading = (state.area == Def.Area.KSC) ? 330 : 220;
        approachDirection = (state.area == Def.Area.KSC) ? ((state.kscRunway == Def.KscRunway.KSC33) ? 1 : -1) :
        	((state.edwRunway == Def.EdwRunway.EDW22L) ? 1 : -1);

        // Distance from the runway centre to the drawing origin, signed by approachDirection; with
        // heading 330 and direction +1 it is about 75.96.
        float runwayOffset = approachDirection * 63798.0f * 0.5f * 0.00238125f;

        // Rotates that offset by the runway heading and truncates it: sin 330 deg = -0.5 gives
        // about -37.98, stored as -37, and the cosine term gives -65.
        float xLocal = (int) (FloatMath.sin(runwayHeading / 180.0f * (float) Math.PI) * runwayOffset);
        float yLocal = (int) (runwayOffset * -FloatMath.cos(runwayHeading / 180.0f * (float) Math.PI));

        // Scale is applied first, so the translation that follows is in map units and is
        // multiplied by scale on screen.
        this.canvas.scale(scale, scale);

        // The origin is the runway centre, rotated to the runway heading. mapOffsetX shifts the whole
        // map horizontally, and onTouchEvent subtracts the same shift.
        this.canvas.translate(155 + xLocal + state.mapOffsetX, 147 + yLocal);
        this.canvas.rotate(runwayHeading);

        // runway outline
        paint.setColor(Def.packArgb(0, 0, 0, 0.5));
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        drawRunway();

        paint.setStrokeWidth(2);
        paint.setColor(Def.packArgb(0, 0, 0, 0.5));
        paint.setStyle(Paint.Style.STROKE);
        drawArrows(false);

        // waypoints
        if (state.approach != Def.Approach.FINAL && simulation.active) {
            drawWaypoint(true, false);
            drawWaypoint(false, false);
            drawWaypoint(true, true);
            drawWaypoint(false, true);

            drawOrbit(state.hacOrbit);
        }

        // shadow
        paint.setColor(Def.packArgb(0, 0, 0, 0.5));
        paint.setStrokeWidth(4);
        // This dark pass runs whether or not the simulation is active, but the green pass below
        // runs only when it is.
        drawHeadingLabel();

        // runway and heading label
        paint.setColor(0xFF00FF00);
        paint.setStrokeWidth(2);
        drawRunway();
        if (simulation.active) drawHeadingLabel();

        // runway arrows
        paint.setColor(0xFF00FF00);
        paint.setStrokeWidth(2);
        drawArrows(true);

        // Undoes the heading rotation and runway offset so the drag circles, needle and aircraft
        // use a screen-aligned frame centred near (155 + mapOffsetX, 147).
        this.canvas.save();
        
        this.canvas.rotate(-runwayHeading);
        this.canvas.translate(-xLocal, -yLocal);

        // drag circle outline
        if (draggingHeading || draggingApproach) {
            paint.setColor(Def.packArgb(0.6, 0.6, 0.6, 0.4));
        	paint.setStyle(Paint.Style.STROKE);
        	paint.setStrokeWidth(4);
        	
            this.canvas.drawCircle(0, 0, 105, paint);

            paint.setStrokeWidth(1);
            paint.setColor(Def.packArgb(0, 0, 0, 0.2));
            this.canvas.drawCircle(0, 0, 107, paint);
            
            paint.setColor(Def.packArgb(0, 0, 0, 0.2));
            this.canvas.drawCircle(0, 0, 103, paint);

            paint.setStrokeWidth(2);
        }

        // wind direction
        drawNeedle();

        drawAircraft();

        // Drops the screen-aligned frame from save, returning to the runway-rotated transform.
        this.canvas.restore();

        paint.setColor(Def.packArgb(0, 1, 0, 1));
        paint.setStrokeWidth(2);

        // Shifts the canvas by mapOffsetX after all drawing is done, so it has no effect on this
        // frame's output.
        canvas.translate(state.mapOffsetX, 0);
        }

        paint.setRasterizer(null);
        this.canvas.setDensity(0);
    }

    /**
     * Runs on the Timer thread, so it redraws through postInvalidate rather than invalidate.
     */
    private final class RedrawTask extends TimerTask {
        @Override
        public final void run() {
            // The animation freezes while a handle is dragged; phase does not advance, so pulsing
            // colours hold their value.
            if (!(draggingHeading || draggingApproach)) {
                // Adding pi/10 per tick completes one sine cycle every 20 ticks, about 1.3 s at
                // the 66 ms period.
                phase += (float) Math.PI / 10.0f;
                postInvalidate();
            }
        }
    }

    @Override
    protected final void onWindowVisibilityChanged(int visibility) {
        Log.v("SatelliteMapView", "visibility changed: " + visibility);
        if (visibility == View.VISIBLE) {
        	// Cancels any existing task first so two tasks never advance phase at once.
        	if (refreshTask != null) {
        		refreshTask.cancel();
        		refreshTask = null;
        	}
        	refreshTask = new RedrawTask();
            if (timer == null) {
                timer = new Timer();
            }
            // 1000 / 15 is integer division, so the period is 66 ms after an initial 100 ms delay.
            timer .schedule(refreshTask, 100, 1000 / 15);
        } else {
        	if (refreshTask != null) {
        		refreshTask.cancel();
        		refreshTask = null;
        	}
        	// A cancelled Timer cannot schedule again, so it is dropped and recreated on the next
        	// VISIBLE change.
        	if (timer != null) {
        		timer.cancel();
        		timer = null;
        	}
        }
    }

    private void drawRunway() {
        path.rewind();
        // Rectangle 3.57 wide and 35.72 long centred on the origin; 17.859375 is the half-length
        // that drawHeadingLabel starts its line from.
        path.moveTo(-1.7859375f, -17.859375f);
        path.lineTo(1.7859375f, -17.859375f);
        path.lineTo(1.7859375f, 17.859375f);
        path.lineTo(-1.7859375f, 17.859375f);
        path.close();
        
        canvas.drawPath(path, paint);
    }

    private void drawArrows(boolean subLabel) {
        for (int i = 0; i < 3; i++) {
            path.rewind();
            // Three triangles whose apexes sit 8000, 11000 and 14000 world units from the centre,
            // each with its base 3000 units farther out; approachDirection flips which end they
            // are on and which way they point.
            path.moveTo(0.0f, (8000 + i * 3000) * 0.00238125f * approachDirection);
            path.lineTo(3.571875f * approachDirection, (11000 + i * 3000) * 0.00238125f * approachDirection);
            path.lineTo(-3.571875f * approachDirection, (11000 + i * 3000) * 0.00238125f * approachDirection);
            path.close();

            // The true pass fills the arrows; the false pass strokes them as the dark underlay.
            if (subLabel) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }

            canvas.drawPath(path, paint);
        }
    }

    private void drawNeedle() {
        canvas.save();

        int col;
        double p;

        // White while dragging; otherwise, when pulsing, the first two components swing between 0
        // and 0.8 with phase, and without pulsing the colour is fixed.
        if (draggingHeading == true) {
            col = Def.packArgb(1, 1, 1, 0.75);
        } else {
            if (pulsing == true) {
                p = 0.4 + 0.4 * FloatMath.sin(phase);

                col = Def.packArgb(p, p, 1, 0.75);
            } else {
                col = Def.packArgb(0, 0, 1, 0.8);
            }
        }

        // canvas.rotate takes degrees, so the radian wind direction is multiplied by 57.29578.
        canvas.rotate(state.windDirectionRad * 57.29578f);
        // The same outline is built twice: first stroked dark as an outline, then filled with the
        // chosen colour.
        for (int i = 0; i < 2; i++) {
        	path.rewind();
        	path.moveTo(0.0f, 70.0f);
            path.lineTo(5.0f, 80.0f);
            path.lineTo(2.5f, 80.0f);
            path.lineTo(2.5f, 125.0f);
            path.lineTo(5.0f, 130.0f);
            path.lineTo(5.0f, 145.0f);
            path.lineTo(0.0f, 135.0f);
            path.lineTo(-5.0f, 145.0f);
            path.lineTo(-5.0f, 130.0f);
            path.lineTo(-2.5f, 125.0f);
            path.lineTo(-2.5f, 80.0f);
            path.lineTo(-5.0f, 80.0f);
            path.close();
            
            if (i == 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Def.packArgb(0, 0, 0, 0.75));
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(col);
            }
            canvas.drawPath(path, paint);
        }

        canvas.restore();
    }

    private void drawWaypoint(boolean left, boolean turning) {
        canvas.save();

        path.rewind();

        // Varies between 0.1 and 0.7 with phase and is passed as the last component, so the rings
        // pulse.
        double p = 0.4 + 0.3 * FloatMath.sin(phase);

        paint.setColor(Def.packArgb(1, 1, 1, p));

        // 14000 * 0.00238125 = 33.3375, the same sideways distance onTouchEvent uses for its
        // corner hit points.
        float x = (left ? -1 : 1) * 14000 * 0.00238125f;
        x = approachDirection * x;
        // Turning waypoints sit at 21266 world units, the others at 42532; these are the rates
        // onTouchEvent writes into hacOrbit for the matching corner.
        float y = (turning ? 21266 : 42532) * 0.00238125f * approachDirection;

        try {
            path.addCircle(x, y, 16.66875f,
                    Path.Direction.CW);
        } catch (Exception e) {}

        // Style is still STROKE from drawArrows(false), so each waypoint is a ring of width 3.
        paint.setStrokeWidth(3);

        canvas.drawPath(path, paint);

        canvas.restore();
    }
    
    private void drawOrbit(EngineParams engineParams) {
        path.rewind();
        
        // Samples the spiral at 0 and then every 5 degrees up to 380, giving 77 points offset by
        // the orbit's speed and rate fields.
        TaemState.spiralPoint(engineParams, 0.0f, scratchPoint);
        
        path.moveTo((engineParams.speed + scratchPoint[0]) * 0.00238125f * approachDirection,
        		(engineParams.rate - scratchPoint[1]) * 0.00238125f * approachDirection);
        
        for (int i = 1; i <= 76; i++) {
    		TaemState.spiralPoint(engineParams, (float) (i * 5), scratchPoint);
    	    path.lineTo((engineParams.speed + scratchPoint[0]) * 0.00238125f * approachDirection,
    	    		(engineParams.rate - scratchPoint[1]) * 0.00238125f * approachDirection);
    	}
        
        paint.setColor(Def.packArgb(0, 0, 0, 0.5));
        canvas.drawPath(path, paint);
    }

    private void drawAircraft() {
        canvas.save();
        float r;

        FlightState flightData = simulation.flightData;

        EulerAngles euler;

        // Inactive means replay: the recorded track up to flightData.index is drawn and the glyph
        // placed at the current world position, turned by yaw.
        if (!simulation.active) {
            euler = VecMath.toEuler(flightData.orientation, new EulerAngles());
        	
        	r = euler.yaw;
        	
            // Re-applies the runway heading because the caller switched to a screen-aligned frame
            // before calling this method.
            canvas.rotate(runwayHeading);
            
            path.rewind();
            path.moveTo(flightData.replay.positions[0].x * 3.28084f * 0.00238125f *
                    approachDirection,
                    (-flightData.replay.positions[0].z * 3.28084f * 0.00238125f - 75.959496f) *
                    approachDirection);
            
            for (int i = 0; i < flightData.index; i++) {
                path.lineTo(flightData.replay.positions[i].x * 3.28084f * 0.00238125f *
                        approachDirection,
                        (-flightData.replay.positions[i].z * 3.28084f * 0.00238125f - 75.959496f) *
                        approachDirection);
            }
            
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            
            canvas.drawPath(path, paint);

            canvas.translate(flightData.worldPosition.x * 3.28084f * 0.00238125f *
                    approachDirection,
                    (-flightData.worldPosition.z * 3.28084f * 0.00238125f - 75.959496f) *
                    approachDirection);
            canvas.rotate((approachDirection * 3.1415927f * 0.5f + r) * 57.29578f);

            // The replay glyph is drawn at half size.
            canvas.scale(0.5f, 0.5f);
        } else if (state.approach != Def.Approach.FINAL) {
            canvas.rotate(state.orbiterPositionRad * 57.29578f);
            canvas.translate(0, 110.0f);
            canvas.rotate((-approachDirection * 3.1415927f * 0.5f + runwayHeading * 0.017453292f -
                state.orbiterPositionRad + state.getHacEntryHeadingRad()) * 57.29578f);
        } else {
            canvas.rotate((approachDirection * 3.1415927f * 0.5f + runwayHeading * 0.017453292f) * 57.29578f);
            canvas.translate(40, 0);
        }

        // Varies between 0.6 and 1.0 with phase, used for the highlighted glyph.
        float h = 0.80f + 0.2f * FloatMath.sin(phase);

        int col1;
        if (draggingApproach == true) {
            col1 = Def.packArgb(1, 1, 1, 1);
        } else {
            if (highlighted == true) {
                col1 = Def.packArgb(h, h, h, 1);
            } else {
                col1 = Def.packArgb(0.85, 0.85, 0.85, 1);
            }
        }

        paint.setStrokeWidth(1.5f);

        path.rewind();
        
        // Body outline built twice: filled with col1, then stroked black on top.
        for (int i = 0; i < 2; i++) {
            path.moveTo(-29.0f, 0.5f);
            path.lineTo(-26.0f, 2.0f);
            path.lineTo(-6.0f, 6.0f);
            path.lineTo(4.0f, 14.0f);
            path.lineTo(9.0f, 14.0f);
            path.lineTo(11.0f, 4.0f);
            path.lineTo(11.0f, -4.0f);
            path.lineTo(9.0f, -14.0f);
            path.lineTo(4.0f, -14.0f);
            path.lineTo(-6.0f, -6.0f);
            path.lineTo(-26.0f, -2.0f);
            path.lineTo(-29.0f, -0.5f);
            path.close();
            
            if (i == 0) {
            	paint.setStyle(Paint.Style.FILL);
                paint.setColor(col1);
            } else {
            	paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF000000);
            }
            canvas.drawPath(path, paint);
        }

        path.rewind();
        paint.setStrokeWidth(2.5f);
        path.moveTo(-6.0f, 6.0f);
        path.lineTo(4.0f, 14.0f);
        
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        
        path.rewind();
        path.moveTo(-6.0f, -6.0f);
        path.lineTo(4.0f, -14.0f);
        
        canvas.drawPath(path, paint);

        path.rewind();
        paint.setStrokeWidth(0.5f);
        path.moveTo(7.0f, -14.0f);
        path.lineTo(7.0f, 14.0f);
        path.moveTo(7.0f, -9.0f);
        path.lineTo(9.0f, -9.0f);
        path.moveTo(7.0f, 9.0f);
        path.lineTo(9.0f, 9.0f);
        canvas.drawPath(path, paint);
        
        path.rewind();
        paint.setStrokeWidth(1);
        
        for (int i = 0; i < 2; i++) {
            path.moveTo(-26.0f, 2.0f);
            path.lineTo(-21.0f, 3.5f);
            path.lineTo(5.0f, 3.5f);
            path.lineTo(7.0f, 5.0f);
            path.lineTo(13.0f, 5.0f);
            path.lineTo(13.0f, -5.0f);
            path.lineTo(7.0f, -5.0f);
            path.lineTo(5.0f, -3.5f);
            path.lineTo(-21.0f, -3.5f);
            path.lineTo(-26.0f, -2.0f);
            path.close();
            
            if (i == 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(col1);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF000000);
            }
            canvas.drawPath(path, paint);
        }

        path.rewind();

        path.moveTo(12.0f, 4.0f);
        path.lineTo(15.0f, 4.0f);
        path.lineTo(15.0f, -4.0f);
        path.lineTo(12.0f, -4.0f);
        path.close();

        paint.setColor(0xFF000000);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
        
        path.rewind();
        path.moveTo(-29.0f, 0.5f);
        path.lineTo(-26.0f, 2.0f);
        path.lineTo(-26.0f, -2.0f);
        path.moveTo(-29.0f, -0.5f);
        path.close();
        canvas.drawPath(path, paint);

        path.rewind();
        path.moveTo(-21.0f, 2.0f);
        path.lineTo(-22.0f, 2.0f);
        path.lineTo(-23.0f, 0);
        path.lineTo(-22.0f, -2.0f);
        path.lineTo(-21.0f, -2.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF000000);
        canvas.drawPath(path, paint);
        
        path.rewind();
        paint.setStrokeWidth(0.5f);
        path.moveTo(2.0f, 3.0f);
        path.lineTo(2.0f, -3.0f);
        path.moveTo(-4.0f, 3.0f);
        path.lineTo(-4.0f, -3.0f);
        path.moveTo(-10.0f, 3.0f);
        path.lineTo(-10.0f, -3.0f);
        path.moveTo(-16.0f, 3.0f);
        path.lineTo(-16.0f, -3.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF000000);
        canvas.drawPath(path, paint);
        
        path.rewind();
        paint.setStrokeWidth(0.25f);
        path.moveTo(-16.0f, 0);
        path.lineTo(2.0f, 0);
        canvas.drawPath(path, paint);
        
        path.rewind();
        paint.setStrokeWidth(0.5f);

        for (int i = 0; i < 2; i++) {
            path.moveTo(4.0f, 0);
            path.lineTo(9.0f, 1.5f);
            path.lineTo(18.0f, 0);
            path.lineTo(9.0f, -1.5f);
            path.close();
            
            if (i == 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(col1);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xFF000000);
            }
            canvas.drawPath(path, paint);
        }

        canvas.restore();
    }

    private void drawHeadingLabel() {
        // On final the line runs to 42532; otherwise it ends at the orbit's rate value, which the
        // HAC spiral starts from.
        float y = (state.approach == Def.Approach.FINAL) ? 42532.0f : state.hacOrbit.rate;

        path.rewind();
        path.moveTo(0.0f, 17.859375f * approachDirection);
        path.lineTo(0.0f, y * 0.00238125f * approachDirection);
        canvas.drawPath(path, paint);

        if (state.approach != Def.Approach.FINAL) {
            // Orbiter position relative to the runway heading, placed on a circle of radius
            // 46194.227 world units.
            float angle = state.orbiterPositionRad - runwayHeading * 0.017453292f;
            float obx = 46194.227f * -FloatMath.sin(angle) * approachDirection;
            float oby = approachDirection * (FloatMath.cos(angle) * 46194.227f);

            EngineParams hac = state.hacOrbit;

            // mirrored copy of the HAC orbit
            EngineParams.configure(scratchOrbit, -hac.speed, hac.rate, hac.sign == 1.0f);
            scratchOrbit.speed = -hac.speed;
            scratchOrbit.rate = hac.rate;
            scratchOrbit.sign = -hac.sign;

            float heading = state.getHacTurnAngleDeg();
            
            // The spiral point at the full turn angle is where the straight leg from the orbiter
            // meets the spiral.
            TaemState.spiralPoint(hac, heading, scratchPoint);
            float hacx = scratchPoint[0];
            float hacy = scratchPoint[1];

            canvas.save();

            // Together with subtracting 31899 from every y value below, this offsets the spiral by
            // the same distance onDraw moved the origin.
            canvas.translate(0, 75.959496f * approachDirection);

            // dx and dy point from that tangent point to the orbiter; starting at orbiter plus 20
            // times that vector extends the straight leg well past the orbiter.
            float dx = obx - (hac.speed + hacx);
            float dy = oby - (-hacy + hac.rate - 31899.0f);

            path.rewind();
            path.moveTo((obx + dx * 20.0f) * 0.00238125f * approachDirection,
            		(oby + 20.0f * dy) * 0.00238125f * approachDirection);
            path.lineTo((hac.speed + hacx) * 0.00238125f * approachDirection,
                    (-hacy + hac.rate - 31899.0f) * 0.00238125f * approachDirection);

            // Samples the spiral from the turn angle down in 5-degree steps; with 12 degrees it
            // visits 12, 7 and 2, and the call after the loop adds -3.
            while (heading > 0) {
                TaemState.spiralPoint(hac, heading, scratchPoint);
                float xx = scratchPoint[0];
                float yy = scratchPoint[1];

                path.lineTo((xx + hac.speed) * 0.00238125f * approachDirection,
                		(hac.rate - yy - 31899.0f) * 0.00238125f * approachDirection);
                heading -= 5.0f;
            }
            
            TaemState.spiralPoint(hac, heading, scratchPoint);
            float xx = scratchPoint[0];
            float yy = scratchPoint[1];
            path.lineTo((xx + hac.speed) * 0.00238125f * approachDirection,
            		(hac.rate - yy - 31899.0f) * 0.00238125f * approachDirection);
            
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            
            // Moves the origin to the spiral centre and rotates back by the runway heading so the
            // label text stays screen-aligned.
            canvas.translate(approachDirection * hac.speed * 0.00238125f,
                    approachDirection * (hac.rate - 31899.0f) * 0.00238125f);

            canvas.rotate(-runwayHeading);

            String label;

            if (simulation.active) {
                label = Math.round(state.getHacTurnAngleDeg()) + "\u00B0";
            } else {
                FlightState flightData = simulation.flightData;
                TaemState guide = flightData.guide;
                // In replay the label shows the planned angle in phase 0 or 1, 0 degrees from
                // phase 8 on, and otherwise the smaller of the planned and guided remaining angle.
                if (guide.taemPhase <= 1) {
                    label = Math.round(state.getHacTurnAngleDeg()) + "\u00B0";
                } else if (guide.taemPhase >= 8) {
                    label = "0\u00B0";
                } else {
                    label = Math.round(Math.min(state.getHacTurnAngleDeg(), flightData.guide.hacTurnAngle)) + "\u00B0";
                }
            }

            path.rewind();
            try {
                path.addCircle(0, 0, 16.66875f,
                        Path.Direction.CW);
            } catch (Exception e) {}
            // Filled disc behind the text, darker in replay; the active case also gets a white
            // ring of radius 17.67.
            paint.setColor(Def.packArgb(0, 0, 0, (simulation.active) ? 0.25 : 0.5));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
            path.rewind();
            
            if (simulation.active) {
                try {
                    path.addCircle(0, 0, 17.66875f, Path.Direction.CW);
                } catch (Exception e) {}

                paint.setStrokeWidth(4);
                paint.setColor(0xFFFFFFFF);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, paint);
            }

            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(1);
            paint.setTextAlign(Paint.Align.CENTER);
            // Centred horizontally by the Align setting; the baseline at y = 5 roughly centres the
            // text vertically on the disc.
            canvas.drawText(label, 0, 5, paint);

            canvas.restore();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // onDraw shifts the map by mapOffsetX map units, which is mapOffsetX * scale pixels, so
        // the same shift is removed here before converting.
        x -= Settings2.getInstance().mapOffsetX * scale;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Converts pixels to map units with the origin at (144, 160).
                touchPoint.x = x / scale - 144;
                touchPoint.y = y / scale - 160;

                // 80 * 80 * 0.25 = 1600, a squared distance of 40 map units; d2 keeps this value
                // unless a corner is closer, so it bounds all three hit tests.
                float d0 = (float) (80 * 80 * 0.25);
                float d1 = d0;
                float d2 = d0;
                int corner = -1;

                float heading = state.windDirectionRad;
                // Handle positions on the radius-105 circle, built with the same (-sin, cos)
                // convention that ACTION_MOVE inverts with atan2(-x, y).
                PointF ambientWindVector = new PointF(-FloatMath.sin(heading) * 105,
                        FloatMath.cos(heading) * 105);
                heading = state.orbiterPositionRad;
                PointF orbiterVector = new PointF(-FloatMath.sin(heading) * 105,
                        FloatMath.cos(heading) * 105);
                
                PointF point = new PointF(touchPoint.x - ambientWindVector.x,
                        touchPoint.y - ambientWindVector.y);
                d0 = point.x * point.x + point.y * point.y;

                point = new PointF(touchPoint.x - orbiterVector.x,
                        touchPoint.y - orbiterVector.y);
                d1 = point.x * point.x + point.y * point.y;

                // The four corner points are (+-33.3375, +-25.32) signed by approachDirection and
                // rotated by the runway heading, then the closest within the 40-unit limit is
                // kept.
                if (state.approach != Def.Approach.FINAL && simulation.active) {
                    float dy = 25.319832f * approachDirection;
                    float dx = 33.3375f * approachDirection;
                    PointF[] points = {new PointF(dx, dy), new PointF(-dx, dy),
                    		new PointF(dx, -dy), new PointF(-dx, -dy)};
                    
                    for (int i = 0; i < 4; i++) {
                    	Matrix matrix = new Matrix();
                        matrix.setRotate(runwayHeading);
                        
                        float[] face = new float[] {points[i].x, points[i].y};
    	        		matrix.mapPoints(face);
    	        		PointF fpoint = new PointF(face[0], face[1]);
    	        		
                        point = new PointF(touchPoint.x - fpoint.x,
                                touchPoint.y - fpoint.y);
                        float d = point.x * point.x + point.y * point.y;
                        if (d < d2) {
                            d2 = d;
                            corner = i;
                        }
                    }
                } else {
                    // Resetting d1 to the threshold makes d1 < d2 false, so the aircraft handle
                    // cannot be grabbed on final or in replay.
                    d1 = (float) (80 * 80 * 0.25);
                }

                // Wind needle wins only when strictly nearer than both the aircraft and the best
                // corner; for example a touch 30 units from it gives 900 < 1600.
                if (d0 < d2 && d0 < d1) {
                    draggingHeading = true;
                } else if (d1 < d2) {
                    draggingApproach = true;
                } else if (corner >= 0) {
                    // Corners 0 and 2 are on the +dx side and get a positive radius; corners 0 and
                    // 1 are on the +dy side and get rate 42532, matching drawWaypoint's outer
                    // circles.
                    float turnRadius = (corner == 0 || corner == 2) ? 1 : -1;
                    EngineParams.configure(state.hacOrbit, turnRadius * 14000, (corner < 2) ? 42532.0f : 21266.0f,
                            turnRadius == 1);

                    ((NewFlightActivity) context).updateLimitWarnings();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Ends both drags so RedrawTask resumes advancing phase.
                draggingHeading = false;
                draggingApproach = false;
                break;

            case MotionEvent.ACTION_MOVE:
                touchPoint.x = x / scale - 144;
                touchPoint.y = y / scale - 160;

                // Touches within 20 map units of the origin are ignored, where the angle from
                // atan2 would jump with tiny moves.
                if (touchPoint.x * touchPoint.x + touchPoint.y * touchPoint.y > 20 * 20) {
                	if (draggingHeading) {
                        // atan2(-x, y) inverts the (-sin, cos) placement; a touch at (0, 50) gives
                        // 0 and puts the handle at (0, 105).
                        state.windDirectionRad = (float) Math.atan2(-touchPoint.x, touchPoint.y);
                        ((NewFlightActivity) context).updateLimitWarnings();
                        invalidate();
                    } else if (draggingApproach) {
                        state.orbiterPositionRad = (float) Math.atan2(-touchPoint.x, touchPoint.y);
                        ((NewFlightActivity) context).updateLimitWarnings();
                        invalidate();
                    }
                }
                break;
        }
        // Returns true for every event so the view keeps receiving the MOVE and UP events of a
        // gesture it started.
        return true;
    }
}
