/*
 * Draws a two-part control pad picture with four text labels whose positions depend on Settings2's
 * controlMode and whose brightness follows SimSettings' throttle and speed assist flags. Each
 * onDraw decodes the dpad_modes drawable and draws its left and right halves into the left and
 * right halves of the view. It then places the four strings at anchors near the top and bottom
 * edges. Nothing is cached between draws; the public canvas and paint fields are replaced on every
 * call.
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

import net.dorlevia.fsim.simulation.SimSettings;

/**
 * DPadView renders a control pad with actual modes of DPad.
 */

public final class DPadView extends View {
    /**
     * Holds the canvas of the latest onDraw; outside a draw it may be stale or null.
     */
    public Canvas canvas = null;
    public Paint paint;

    public DPadView(Context context) {
        super(context);
    }

    public DPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Get settings
        Settings2 settings = Settings2.getInstance();
        this.canvas = canvas;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Def.dpToPx(this, 12));

        // The source is cut at bw / 2, so the left pad image has to occupy the left half of the
        // drawable and the right one the right half.
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.dpad_modes);
        // Source Bitmap width and height.
        final int bw, bh;
        bw = b.getWidth();
        bh = b.getHeight();

        // View width and height.
        final int w, h;
        w = this.getWidth();
        h = this.getHeight();

        Log.v("DPadView", "bw: " + bw + " bh: " + bh + " w: " + w + " h: " + h);

        int lTextX = 0, rTextX = 0, uTextX = 0, dTextX = 0;
        int lTextY = 0, rTextY = 0, uTextY = 0, dTextY = 0;
        // Alpha of the left and right halves of the pad image.
        int lImageA = 0xFF, rImageA = 0xFF;

        String leftString = getResources().getText(R.string.setctrlmoderudder).toString();
        String rightString = getResources().getText(R.string.setctrlmoderoll).toString();
        String upString = getResources().getText(R.string.setctrlmodepitch).toString();
        String downString = getResources().getText(R.string.setctrlmodespeedbrake).toString();

        // Modes 1 to 4 place leftString and rightString at top anchors 20 and 107, and upString
        // and downString at bottom anchors 41 and 130. Mode 3 swaps the top pair, mode 2 swaps the
        // bottom pair and mode 4 swaps both. Any other value leaves every position at 0.
        switch (settings.controlMode) {
            case 1:
                // Text vertical alignment is relative to the bottom of the string.
                lTextX = Def.dpToPx(this, 20) - Def.dpToPx(this, paint.measureText(leftString)) / Def.dpToPx(this, 2);
                lTextY = Def.dpToPx(this, 15);
                // X is the anchor minus the converted label width divided by the converted 2,
                // which centres the label on the anchor when Def.dpToPx scales linearly; a label
                // wider than twice its anchor gives a negative X that is clamped to 0 later.
                rTextX = Def.dpToPx(this, 107) - Def.dpToPx(this, paint.measureText(rightString)) / Def.dpToPx(this, 2);
                rTextY = Def.dpToPx(this, 15);
                uTextX = Def.dpToPx(this, 41) - Def.dpToPx(this, paint.measureText(upString)) / Def.dpToPx(this, 2);
                // Y is a text baseline, so bottom labels sit 5dp above the view's lower edge and
                // top labels have their baseline 15dp from the top.
                uTextY = h - Def.dpToPx(this, 5);
                dTextX = Def.dpToPx(this, 130) - Def.dpToPx(this, paint.measureText(downString)) / Def.dpToPx(this, 2);
                dTextY = h - Def.dpToPx(this, 5);
                break;
            case 2:
                lTextX = Def.dpToPx(this, 20) - Def.dpToPx(this, paint.measureText(leftString)) / Def.dpToPx(this, 2);
                lTextY = Def.dpToPx(this, 15);
                rTextX = Def.dpToPx(this, 107) - Def.dpToPx(this, paint.measureText(rightString)) / Def.dpToPx(this, 2);
                rTextY = Def.dpToPx(this, 15);
                dTextX = Def.dpToPx(this, 41) - Def.dpToPx(this, paint.measureText(downString)) / Def.dpToPx(this, 2);
                dTextY = h - Def.dpToPx(this, 5);
                uTextX = Def.dpToPx(this, 130) - Def.dpToPx(this, paint.measureText(upString)) / Def.dpToPx(this, 2);
                uTextY = h - Def.dpToPx(this, 5);
                // In mode 2 the left half of the pad image fades to 0x55 only when both assists
                // are on; mode 3 does the same to the right half.
                if (SimSettings.getInstance().isThrottleAssistOn() && SimSettings.getInstance().isSpeedAssistOn())
                    lImageA = 0x55;
                break;
            case 3:
                // Text vertical alignment is relative to the bottom of the string.
                rTextX = Def.dpToPx(this, 20) - Def.dpToPx(this, paint.measureText(rightString)) / Def.dpToPx(this, 2);
                rTextY = Def.dpToPx(this, 15);
                lTextX = Def.dpToPx(this, 107) - Def.dpToPx(this, paint.measureText(leftString)) / Def.dpToPx(this, 2);
                lTextY = Def.dpToPx(this, 15);
                uTextX = Def.dpToPx(this, 41) - Def.dpToPx(this, paint.measureText(upString)) / Def.dpToPx(this, 2);
                uTextY = h - Def.dpToPx(this, 5);
                dTextX = Def.dpToPx(this, 130) - Def.dpToPx(this, paint.measureText(downString)) / Def.dpToPx(this, 2);
                dTextY = h - Def.dpToPx(this, 5);
                if (SimSettings.getInstance().isThrottleAssistOn() && SimSettings.getInstance().isSpeedAssistOn())
                    rImageA = 0x55;
                break;
            case 4:
                // Text vertical alignment is relative to the bottom of the string.
                rTextX = Def.dpToPx(this, 20) - Def.dpToPx(this, paint.measureText(rightString)) / Def.dpToPx(this, 2);
                rTextY = Def.dpToPx(this, 15);
                lTextX = Def.dpToPx(this, 107) - Def.dpToPx(this, paint.measureText(leftString)) / Def.dpToPx(this, 2);
                lTextY = Def.dpToPx(this, 15);
                dTextX = Def.dpToPx(this, 41) - Def.dpToPx(this, paint.measureText(downString)) / Def.dpToPx(this, 2);
                dTextY = h - Def.dpToPx(this, 5);
                uTextX = Def.dpToPx(this, 130) - Def.dpToPx(this, paint.measureText(upString)) / Def.dpToPx(this, 2);
                uTextY = h - Def.dpToPx(this, 5);
                break;
        }

        // Dim the texts whose assist is on.
        int lTextA = 0xFF, dTextA = 0xFF;
        // Label dimming follows the string, not its position: leftString fades with throttle
        // assist and downString with speed assist in every mode, 0x55 being 85 of 255.
        if (SimSettings.getInstance().isThrottleAssistOn())
            lTextA = 0x55;
        if (SimSettings.getInstance().isSpeedAssistOn())
            dTextA = 0x55;

        int halfWidth;

        // Vertical padding of the pad image.
        int P = Def.dpToPx(this, 20);

        /*** Draw left image ***/

        // Set left image transperency.
        paint.setAlpha(lImageA);

        halfWidth = bw / 2;
        // Rect(left char coordinate, top line, right char coordinate, bottom line)
        Rect src = new Rect(0, 0, halfWidth, bh);
        // Both halves are stretched to the view's height minus P at top and bottom; for a
        // 200-pixel-high view with P of 40, that is rows 40 to 160.
        Rect dest = new Rect(0, P, (int)(w/2), h-P);
        this.canvas.drawBitmap(b, src, dest, paint);

        /*** Draw right image ***/

        // Set right image transperency.
        paint.setAlpha(rImageA);

        halfWidth = bw / 2;
        // Rect(left char coordinate, top line, right char coordinate, bottom line)
        src = new Rect(halfWidth, 0, bw, bh);
        // Rect(left char coordinate, top line, right char coordinate, bottom line)
        dest = new Rect(w/2, P, w, h-P);
        this.canvas.drawBitmap(b, src, dest, paint);


        /*** Draw text ***/

        // Checking for negative coordinate values.
        lTextX = lTextX < 0 ? 0 : lTextX;
        rTextX = rTextX < 0 ? 0 : rTextX;
        uTextX = uTextX < 0 ? 0 : uTextX;
        dTextX = dTextX < 0 ? 0 : dTextX;

        paint.setAlpha(lTextA);
        this.canvas.drawText(leftString, lTextX, lTextY, paint);
        // Alpha stays on the paint between calls, so it is reset to 0xFF for rightString and
        // upString after the left label's possibly dimmed alpha.
        paint.setAlpha(0xFF);
        this.canvas.drawText(rightString, rTextX, rTextY, paint);
        paint.setAlpha(0xFF);
        this.canvas.drawText(upString, uTextX, uTextY, paint);
        paint.setAlpha(dTextA);
        this.canvas.drawText(downString, dTextX, dTextY, paint);
    }
}
