/*
 * Vertical scroll view whose scrolling can be switched off so that a child, such as a SeekBarF
 * being dragged, keeps the touch stream.
 */
package net.dorlevia.fsim.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class YScrollView extends ScrollView
{
    private boolean scrollLocked = false;
    public YScrollView(Context context, AttributeSet attrs){ super(context, attrs); }

    public final void setScrollLocked(boolean tf)
    {
        scrollLocked = tf;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // On a layout change with content taller than the view, jumps to the bottom and then
        // animates back to the top.
        if (changed && getChildAt(0).getHeight() > getHeight()) {
            scrollTo(0, getChildAt(0).getHeight());
            smoothScrollTo(0, 0);
        }
        this.setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // While locked, it neither intercepts nor handles touches, leaving them to the child.
        return scrollLocked ? false : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return scrollLocked ? false : super.onTouchEvent(event);
    }
}
