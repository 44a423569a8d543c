/*
 * A zoomable comic page. zoomIn and zoomOut step an image matrix by 0.3 between 0.5 and 2.0, and
 * bounds records where the scaled image sits so that drags can pan it without exposing its edges.
 * The view is its own touch listener: onTouch pans and returns false, so onTouchEvent then passes
 * the same events to the gesture detector, whose onDown turns pages on taps in the bottom corners.
 * Page turns and the overlay need the two-argument constructor, which casts the context to
 * ComicViewActivity.
 */
package jp.co.brinevik.xplayer1.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.co.brinevik.xplayer1.ComicViewActivity;

public class ScaleView extends ImageView 
    implements GestureDetector.OnDoubleTapListener, 
               GestureDetector.OnGestureListener,
               View.OnTouchListener {

    /**
     * Current zoom; 0.5 is the fitted, unzoomed state that resetScale and zoomOut return to.
     */
    private float          scale = 0.5f;
    private GestureDetector gestureDetector =
            new GestureDetector(super.getContext(), this);
    private Matrix savedMatrix   = new Matrix();
    private Matrix imageMatrix   = new Matrix();
    private PointF touchStart    = new PointF();
    private PointF touchCurrent  = new PointF();
    /**
     * The scaled image's rect in view pixels; it is empty when unzoomed and moves only when a drag
     * ends.
     */
    private Rect   bounds        = new Rect();
    /**
     * 1 from press to release and 0 otherwise; moves pan only while it is 1.
     */
    private int    touchMode     = 0;
    private ComicViewActivity comicActivity = null;
    private boolean reverseTap   = true;

    public ScaleView(Context context, boolean reverseTapMode)
    {
        this(context, null, 0);
        comicActivity = (ComicViewActivity) context;
        reverseTap = reverseTapMode;
    }

    public ScaleView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ScaleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        imageMatrix.setScale(0.8f, 0.8f);
        super.setOnTouchListener(this);
    }

    public final void resetScale()
    {
        scale = 0.5f;
    }

    /**
     * Switches to MATRIX scaling and rebuilds the matrix from scratch at the new scale, which puts
     * the image back at the top-left. It returns false when the 2.0 cap cuts the step short; for
     * example width 1000 at scale 0.8 gives a bounds right edge of 800.
     */
    public final boolean zoomIn(int defaultWidth, int defaultHeight)
    {
        float  newScale = scale + 0.3f;
        boolean zoomed;
        // scale up limit: clamp and report that the limit was reached
        if (newScale > 2.0f) {
            newScale = 2.0f;
            zoomed = false;
        } else {
            zoomed = true;
        }

        setAdjustViewBounds(true);
        setScaleType(ScaleType.MATRIX);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        imageMatrix.setScale(newScale, newScale);
        imageMatrix.postTranslate(0, 0);
        super.setImageMatrix(imageMatrix);
        scale = newScale;

        bounds.set(0, 0,
                   (int)(defaultWidth * newScale),
                   (int)(defaultHeight * newScale));

        return zoomed;
    }

    public final boolean zoomOut(int defaultWidth, int defaultHeight)
    {
        // A step landing at or below 0.8 returns to FIT_CENTER, resets scale and bounds and
        // returns false. For example 0.8 - 0.3 = 0.5 resets, while 1.4 gives 1.1 and stays zoomed.
        float newScale = scale - 0.3f;
        // scale down limit: back to the fitted view
        if (newScale <= 0.8f) {

            setAdjustViewBounds(true);
            setScaleType(ScaleType.FIT_CENTER);
            setClickable(false);
            setFocusable(false);
            setFocusableInTouchMode(false);

            imageMatrix.setScale(0.5f, 0.5f);
            imageMatrix.postTranslate(0, 0);
            setImageMatrix(imageMatrix);
            bounds.set(0, 0, 0, 0);
            scale = 0.5f;
            return false;
        }

        imageMatrix.setScale(newScale, newScale);
        imageMatrix.postTranslate(0, 0);
        super.setImageMatrix(imageMatrix);
        scale = newScale;

        bounds.set(0, 0, (int)(defaultWidth * newScale),
                   (int)(defaultHeight * newScale));

        return true;
    }

    public boolean onDown(MotionEvent e)
    {
        boolean tapped = false;

        // Every press shows the overlay, but only presses within getTapMargin of the bottom edge
        // can turn pages, and only in the right or left corner. With width 1080 and margin 150, x
        // = 1000 leaves 80 on the right, so it is the right zone; x = 100 leaves 980 > 930, so it
        // is the left zone. reverseTap swaps which side goes back.
        if (comicActivity != null) {

            comicActivity.showOverlay();

            float x = e.getX();
            float y = e.getY();

            float distanceFromRight =
                (comicActivity.getScreenWidth() - x);
            float distanceFromBottom =
                (comicActivity.getScreenHeight() - y);

            if (distanceFromBottom > comicActivity.getTapMargin()) {
                // outside the bottom tap area: nothing to do
            } else if (distanceFromRight < comicActivity.getTapMargin()) {
                if (reverseTap) {
                    comicActivity.prevPage();
                } else {
                    comicActivity.nextPage();
                }
                tapped = true;
            } else if (distanceFromRight >
                    (comicActivity.getScreenWidth() -
                     comicActivity.getTapMargin())) {
                if (reverseTap) {
                    comicActivity.nextPage();
                } else {
                    comicActivity.prevPage();
                }
                tapped = true;
            }
        }
        // True tells the detector, and so onTouchEvent, that the press was used.
        return tapped;
    }

    public void onShowPress(MotionEvent e)
    {
    }

    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distX, float distY)
    {
        return false;
    }

    public void onLongPress(MotionEvent e)
    {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, 
                           float velocityX, float velocityY)
    {
        return false;
    }

    public boolean onDoubleTap(MotionEvent e)
    {
        return false;
    }

    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        ImageView imageView = (ImageView)view;
        int dx;
        int dy;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchMode = 1;
            touchStart.set(event.getX(), event.getY());
            // Takes a snapshot so that each move reapplies the total offset since the press
            // instead of adding up increments.
            savedMatrix.set(imageMatrix);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            break;
        case MotionEvent.ACTION_MOVE:
            switch (touchMode) {
            case 0:
                break;
            case 1:
                touchCurrent.set(event.getX(), event.getY());
                imageMatrix.set(savedMatrix);
                // Clamped against bounds from the start of the drag, since bounds moves only on
                // release. An image narrower than the view does not pan. A right drag stops with
                // the left edge at -1, so left -200 with dx 300 clamps to 199. A left drag stops
                // one pixel past the view's right edge, so width 1000, right 1300 and dx -400
                // clamps to -299.
                dx = (int)(event.getX() - touchStart.x);
                dy = (int)(event.getY() - touchStart.y);

                // keep the image edges inside the view
                if (bounds.right - bounds.left < imageView.getWidth()) {
                    dx = 0;
                } else if (dx > 0) {
                    if (bounds.left + dx > 0) {
                        dx = Math.abs(bounds.left) - 1;
                    }
                } else if (bounds.right + dx < imageView.getWidth()) {
                    dx = imageView.getWidth() - bounds.right + 1;
                }

                // The vertical offset follows the same rules against the height.
                if (bounds.bottom - bounds.top < imageView.getHeight()) {
                    dy = 0;
                } else if (dy > 0) {
                    if (bounds.top + dy > 0) {
                        dy = Math.abs(bounds.top) - 1;
                    }
                } else if (bounds.bottom + dy < imageView.getHeight()) {
                    dy = imageView.getHeight() - bounds.bottom + 1;
                }

                imageMatrix.postTranslate(dx, dy);
                imageView.setImageMatrix(imageMatrix);
                break;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (touchMode == 1) {
                // Repeats the move clamp on the final offset and commits it to bounds, so the next
                // drag starts from the new position.
                dx = (int)(event.getX() - touchStart.x);
                dy = (int)(event.getY() - touchStart.y);

                if (bounds.right - bounds.left < imageView.getWidth()) {
                    dx = 0;
                } else if (dx > 0) {
                    if (bounds.left + dx > 0) {
                        dx = Math.abs(bounds.left) - 1;
                    }
                } else if (bounds.right + dx < imageView.getWidth()) {
                    dx = imageView.getWidth() - bounds.right + 1;
                }

                bounds.left += dx;
                bounds.right += dx;

                if (bounds.bottom - bounds.top < imageView.getHeight()) {
                    dy = 0;
                } else if (dy > 0) {
                    if (bounds.top + dy > 0) {
                        dy = Math.abs(bounds.top) - 1;
                    }
                } else if (bounds.bottom + dy < imageView.getHeight()) {
                    dy = imageView.getHeight() - bounds.bottom + 1;
                }

                bounds.top += dy;
                bounds.bottom += dy;
            }
            touchMode = 0;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            break;
        }

        // False keeps the event flowing to onTouchEvent and the gesture detector.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The detector gets the first look, so a page-turn press is consumed and other events fall
        // back to ImageView handling.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

}
