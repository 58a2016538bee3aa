/*
 * Seek bar that maps its integer progress to a float value on a linear, logarithmic or square-root
 * scale and reports it to a listener. It handles touch itself: a press only grabs the thumb when
 * it lands within 100 px of it, and a drag only moves the thumb after a 100 ms timer has fired.
 * That timer also locks the nearest enclosing YScrollView so the drag is not taken for a scroll,
 * and lifting or cancelling the touch unlocks it. The timer task runs on the Timer thread and
 * shares the seeking, waitingForHold and parentScroll fields with the touch handler.
 */
package net.dorlevia.fsim.util;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

import net.dorlevia.fsim.Def;

public class SeekBarF extends SeekBar implements SeekBar.OnSeekBarChangeListener
{
    // After a short hold, the parent scroll view stops taking the touch while seeking
    private final class LongPressTask extends TimerTask
    {
        @Override
        public final void run()
        {
            waitingForHold = false;
            if (parentScroll != null && seeking) parentScroll.setScrollLocked(true);
        }
    }

    public interface ValueListener
    {
        public void onValue(float val);
    }

    public enum ScaleMode { LIN, LOG, SQRT }

    public SeekBarF(Context context) { super(context); init(); }

    public SeekBarF(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    public SeekBarF(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(); }

    private boolean seeking = false;
    private float scaledMin = 0f;
    private float scaledMax = 100f;
    /**
     * Fixed progress resolution: the scaled range is split into 10000 steps.
     */
    private int maxProgress = 10000;
    private ScaleMode scale = ScaleMode.LIN;
    private ValueListener listener;
    private YScrollView parentScroll;
    private boolean waitingForHold = true;
    private Timer timer = new Timer();
    private LongPressTask pendingTask = null;

    private void init()
    {
        // On API 11 and later, 20 dp of left and right padding set the track ends that
        // updateFromTouch measures against.
        if (Build.VERSION.SDK_INT >= 11)
            this.setPadding(Def.dpToPx(this, 20), Def.dpToPx(this,  0),
                            Def.dpToPx(this, 20), Def.dpToPx(this,  0));
        Log.v("SeekBarF", "initaialized...");
    }

    public final void setValueListener(ValueListener listener)
    {
        this.listener = listener;
        // Routes this bar's own progress changes to onProgressChanged, which calls the listener;
        // without this the listener is never called.
        this.setOnSeekBarChangeListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!this.isEnabled()) return false;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this.setPressed(true);
            // Cancels the timer task left from an earlier press, so only one hold task is pending.
            if (pendingTask != null) {
                pendingTask.cancel();
                pendingTask = null;
            }
            pendingTask = new LongPressTask();
            timer.schedule(pendingTask, 100);
            waitingForHold = true;
            updateFromTouch(event);
            ViewParent tmp = this.getParent();
            parentScroll = null;
            // Walks up the parents to the first one whose class is exactly YScrollView; subclasses
            // are not matched, and if none is found parentScroll stays null.
            while (tmp != null) {
                if (tmp.getClass().equals(YScrollView.class)) {
                    parentScroll = (YScrollView) tmp;
                    break;
                } else {
                    tmp = tmp.getParent();
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            updateFromTouch(event);
            break;
        case MotionEvent.ACTION_CANCEL:
            this.setPressed(false);
            seeking = false;
            if (parentScroll != null) parentScroll.setScrollLocked(false);
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            updateFromTouch(event);
            this.setPressed(false);
            seeking = false;
            if (pendingTask != null) {
                pendingTask.cancel();
                pendingTask = null;
            }
            waitingForHold = true;
            if (parentScroll != null) parentScroll.setScrollLocked(false);
            invalidate();
            break;
        }
        // Consumes every event while enabled, so SeekBar's own touch handling never runs.
        return true;
    }

    private void updateFromTouch(MotionEvent event)
    {
        int width = this.getWidth();
        int available = width - this.getPaddingLeft() - this.getPaddingRight();
        int x = (int) event.getX();
        float position;
        // Position is the fraction of the padded track, clamped to 0..1; e.g. width 400 with 20 px
        // padding on each side gives a 360 px track, and x = 200 gives (200-20)/360 = 0.5.
        if (x < this.getPaddingLeft()) {
            position = 0f;
        } else if (x > width - this.getPaddingRight()) {
            position = 1f;
        } else {
            position = (float) (x - this.getPaddingLeft()) / (float) available;
        }
        int mx = this.getMax();
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // On a press, seeking starts only if the touch is within 100 px of the thumb, whose x
            // is taken as progress/max of the full width.
            int thumbX = this.getProgress() * width / mx;
            float thumbPos = thumbX;
            if (Math.abs(thumbPos - width * position) < 100) seeking = true;
        }
        // Progress follows the finger only on MOVE, after the hold timer has fired and while
        // seeking; position 0.5 with max 10000 gives 5000.
        if (!waitingForHold && seeking && event.getAction() == MotionEvent.ACTION_MOVE) {
            this.setProgress((int) (0f + position * mx));
        }
    }

    public final void setRange(float min, float max)
    {
        setRangeScaled(min, max, ScaleMode.LIN);
    }

    public final void setRangeScaled(float min, float max, ScaleMode sc)
    {
        this.scale = sc;
        // LOG and SQRT store the transformed ends, so progress is linear in log(v+1) or sqrt(v);
        // e.g. LOG 0..99 stores 0..ln 100 ≈ 4.605.
        if (sc == ScaleMode.LOG)
        {
            scaledMin = (float) Math.log(min+1f);
            scaledMax = (float) Math.log(max+1f);
        }
        else if (sc == ScaleMode.SQRT)
        {
            scaledMin = (float) Math.sqrt(min);
            scaledMax = (float) Math.sqrt(max);
        }
        else
        {
            scaledMin = min;
            scaledMax = max;
        }
        // A reversed range is swapped, so setRange(100, 0) behaves like setRange(0, 100).
        if (scaledMin > scaledMax) { float tmp = scaledMax; scaledMax = scaledMin; scaledMin = tmp; }
        setMax(maxProgress);
    }

    public final void setValue(float value)
    {
        if (scale == ScaleMode.LOG) { value = (float) Math.log(value+1f); }
        else if (scale == ScaleMode.SQRT) { value = (float) Math.sqrt(value); }
        // Maps the transformed value onto 0..maxProgress; with LOG 0..99, value 9 gives ln 10 / ln
        // 100 = 0.5, so progress is 5000.
        setProgress((int) (Math.round((value - scaledMin) / (scaledMax - scaledMin) * maxProgress)));
    }

    @Override
    public void onProgressChanged(SeekBar unused1, int unused2, boolean unused3)
    {
        // Ignores its arguments and inverts setValue from getProgress: progress 5000 on LOG 0..99
        // gives exp(2.303) - 1 ≈ 9.
        ValueListener l = listener;
        if (l != null) l.onValue((scale == ScaleMode.LOG)
                ? (float) Math.exp((scaledMin + getProgress() * (scaledMax-scaledMin)/maxProgress)) - 1f
                : (scale == ScaleMode.SQRT ? (float) Math.pow((scaledMin + getProgress() * (scaledMax-scaledMin)/maxProgress),2)
                : (scaledMin + getProgress() * (scaledMax-scaledMin)/maxProgress)));
    }
    @Override public void onStartTrackingTouch(SeekBar unused) { }
    @Override public void onStopTrackingTouch(SeekBar unused) { }
}
