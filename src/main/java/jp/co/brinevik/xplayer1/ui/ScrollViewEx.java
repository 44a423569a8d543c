/*
 * A ScrollView that takes over a touch stream only when its gesture detector sees a scroll moving
 * more vertically than horizontally, leaving horizontal swipes and taps to its child views.
 */
package jp.co.brinevik.xplayer1.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewEx extends ScrollView 
{
    private GestureDetector swipeDetector = 
            new GestureDetector(new HorizontalScrollListener());

    public ScrollViewEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean intercept = super.onInterceptTouchEvent(ev);
        boolean verticalScroll = swipeDetector.onTouchEvent(ev);

        // Without a vertical scroll on this event the children keep it, even when ScrollView
        // itself would intercept.
        if (verticalScroll == false) {
            return false;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return super.onTouchEvent(ev);
    }

    // reports true only for scrolls that are more vertical than horizontal
    final class HorizontalScrollListener 
        extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, 
                                      float distanceX, float distanceY)
        {
            boolean result = false;
            try {
                // For example, distanceY 12 with distanceX 5 counts as vertical; a tie does not.
                if (Math.abs(distanceY) > Math.abs(distanceX)) {
                    result = true;
                }
            } catch (Exception nex) {}

            return result;
        }
    }

}
