/*
 * Lays out every adapter row left to right in one strip, rebuilding all rows on each layout, and
 * scrolls that strip with the view's own scrollX. All touches go to one GestureDetector. Drags
 * move scrollX within the content width found by the last layout, and taps and long presses
 * hit-test the children in content coordinates. Data changes and setAdapter both request a new
 * layout, which is where the children and contentWidth are refreshed.
 */
package net.dorlevia.fsim.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * List showing the adapter's rows side by side. Dragging scrolls it sideways, a tap clicks the row
 * under the finger and a long press long-clicks it.
 */
public class HorizontalListView extends AdapterView<ListAdapter>
{
    private ListAdapter adapter;
    /**
     * Sum of the row widths from the last onLayout. It is zero until the first layout, so drags
     * clamp to 0 before then.
     */
    private int contentWidth = 0;
    private final GestureDetector gestures;
    /**
     * Any data change just relayouts, since onLayout rebuilds every row from the adapter.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() { requestLayout(); invalidate(); }

        @Override
        public void onInvalidated() { onChanged(); }
    };

    public HorizontalListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
            {
                // dx grows as the finger moves left, so adding it scrolls the content left. For
                // example, contentWidth 1000 and width 400 give max 600, and scrollX 590 with dx
                // 20 clamps to 600.
                int max = Math.max(0, contentWidth - getWidth());
                scrollTo(Math.max(0, Math.min(max, getScrollX() + Math.round(dx))), 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                View child = getChildAtPoint((int) e.getX(), (int) e.getY());
                if (child != null) {
                    // The child index equals the adapter position because onLayout appends rows in
                    // adapter order after clearing them.
                    int position = indexOfChild(child);
                    performItemClick(child, position, adapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                View child = getChildAtPoint((int) e.getX(), (int) e.getY());
                if (child != null && getOnItemLongClickListener() != null) {
                    int position = indexOfChild(child);
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, child, position, adapter.getItemId(position));
                }
            }
        });
    }

    public void setItemAdapter(ListAdapter adapter)
    {
        setAdapter(adapter);
    }

    @Override
    public ListAdapter getAdapter()
    {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        // Detaches the old adapter first so its changes no longer trigger a relayout of this view.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    public View getSelectedView()
    {
        return null;
    }

    @Override
    public void setSelection(int position) { }

    /** Row under the point (x, y) given in this view's coordinates, or null. */
    public View getChildAtPoint(int x, int y)
    {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children sit in content coordinates, so only x is shifted by the scroll: with
            // scrollX 300, a tap at x = 50 tests content x 350.
            if (x + getScrollX() >= child.getLeft() && x + getScrollX() < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout discards and recreates all rows without a convertView, so a row keeps no
        // state of its own between layouts.
        removeAllViewsInLayout();
        int x = 0;
        int height = bottom - top;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addViewInLayout(child, -1, params, true);
            // Positive widths are measured exactly, while WRAP_CONTENT and MATCH_PARENT are both
            // measured unbounded. Heights are exact: the param clipped to this view's height, or
            // else the full height.
            child.measure(params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(params.height > 0 ? Math.min(params.height, height) : height, MeasureSpec.EXACTLY));
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x;
        // If the rows shrank, pulls the scroll back to the new end: content 500 in a width of 400
        // takes scrollX 600 to 100.
        if (getScrollX() > Math.max(0, contentWidth - getWidth())) scrollTo(Math.max(0, contentWidth - getWidth()), 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Children never receive touch events; the gesture callbacks above are the only way a row
        // reacts to a touch.
        return gestures.onTouchEvent(event);
    }
}
