package jp.co.brinevik.xplayer1.curl;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that lays out the pages and draws them with zoom and pan applied.
 */
public final class CurlRenderer implements GLSurfaceView.Renderer {

    // --------------------------------------------------
    // Internal variables
    // --------------------------------------------------

    /**
     * Listener for renderer events.
     */
    private CurlListener listener;

    /**
     * Page meshes.
     */
    private Vector pages;

    /**
     * Left page rectangle.
     */
    private RectF leftRect;

    /**
     * Right page rectangle.
     */
    private RectF rightRect;

    /**
     * Background color.
     */
    private int backgroundColor;

    /**
     * Page layout mode: 1 places the left page beside the right one, 2 and 3 split the view into halves.
     */
    private int curlMode;

    int pageWidth;
    int pageHeight;
    private int viewWidth;
    private int viewHeight;
    private RectF viewRect;
    private PointF touchPoint;
    private PointF offset;
    private PointF lastOffset;
    private RectF margins;
    private boolean atLeftEdge;
    private boolean atRightEdge;
    private PointF dragDelta;

    private float zoom; // current zoom
    private float lastZoom; // zoom on last frame
    private float pageNormWidth;
    private float pageNormHeight;

    // --------------------------------------------------
    // Interfaces
    // --------------------------------------------------

    /**
     * Interface to things that react to renderer state.
     */
    public interface CurlListener {

        void prepareFrame();

        /**
         * Called when the page size in pixels changes.
         */
        public void onPageSizeChanged(int pageWidth, int pageHeight);

        void onSurfaceReady();
    }

    // --------------------------------------------------
    // Constructors
    // --------------------------------------------------
    /**
     * Creates a renderer reporting to the given listener.
     */
    public CurlRenderer(CurlListener listener) {
        
        margins = new RectF();
        
        curlMode = 2;
        
        viewRect = new RectF();
        touchPoint = new PointF();
        offset = new PointF();
        lastOffset = new PointF();
        pageNormWidth = 0f;
        pageNormHeight = 0f;
        
        atLeftEdge = false;
        atRightEdge = false;
        
        lastZoom = 1.f;
        zoom = 1.f;
        dragDelta = new PointF();
        
        this.listener = listener;
        pages = new Vector();
        leftRect = new RectF();
        rightRect = new RectF();
    }

    // --------------------------------------------------
    // Methods
    // --------------------------------------------------
    private void updateLayout() {
        // viewRect stays empty until onSurfaceChanged has run; skipping here also keeps the
        // pixel-size divisions below from dividing by zero.
        if (viewRect.width() == 0F || viewRect.height() == 0F)
            return;

        // Mode 1 gives the right page the whole view inside the margins and puts the left page one
        // page-width further left.
        if (curlMode == 1) {
            rightRect.set(viewRect);
            // viewRect.height() is negative (-2) because bottom < top, so "top +=" and "bottom -="
            // both move the edges inward.
            rightRect.left += viewRect.width() * margins.left;
            rightRect.right -= viewRect.width() * margins.right;
            rightRect.top += viewRect.height() * margins.top;
            rightRect.bottom -= viewRect.height() * margins.bottom;
            
            leftRect.set(rightRect);
            leftRect.offset(-rightRect.width(), 0);
            
            // GL width to pixels by the view's pixels-per-unit ratio; the height ratio is two
            // negatives, so the result is positive.
            pageWidth = (int)((rightRect.width() * viewWidth) / viewRect.width());
            pageHeight = (int)((rightRect.height() * viewHeight) / viewRect.height());

            listener.onPageSizeChanged( pageWidth, pageHeight);

        }
        else if (curlMode == 2) {

            // Apply the margins to the view rectangle
            rightRect.set(viewRect);
            rightRect.left += viewRect.width() * margins.left;
            rightRect.right -= viewRect.width() * margins.right;
            rightRect.top += viewRect.height() * margins.top;
            rightRect.bottom -= viewRect.height() * margins.bottom;

            leftRect.set(rightRect);
            leftRect.right = (leftRect.left + leftRect.right)/2.f;

            rightRect.left = leftRect.right;
            
            pageWidth = (int)((rightRect.width() * viewWidth) / viewRect.width());
            pageHeight = (int)((rightRect.height() * viewHeight) / viewRect.height());

            listener.onPageSizeChanged( pageWidth, pageHeight);
           
        } else if (curlMode == 3) {

            // Apply the margins to the view rectangle
            rightRect.set(viewRect);
            rightRect.left += viewRect.width() * margins.left;
            rightRect.right -= viewRect.width() * margins.right;
            rightRect.top += viewRect.height() * margins.top;
            rightRect.bottom -= viewRect.height() * margins.bottom;

            leftRect.set(rightRect);
            leftRect.right = (leftRect.left + leftRect.right)/2.f;

            rightRect.left = leftRect.right;
            
            pageWidth = (int)((rightRect.width() * viewWidth) / viewRect.width());
            pageHeight = (int)((rightRect.height() * viewHeight) / viewRect.height());

            listener.onPageSizeChanged( pageWidth, pageHeight);
           
        }
    }

    /**
     * Returns the left (1) or right (2) page rectangle, or null for any other value.
     */
    public final RectF getPageRect(int page) {
        if (page == 1) {
            return leftRect;
        } else if (page == 2) {
            return rightRect;
        }
        return null;
    }

    /**
     * Resets the edge state.
     */
    public final void reset() {
        atLeftEdge = atRightEdge = false;
    }

    /**
     * Sets the page layout mode and lays the pages out again.
     */
    public final synchronized void setCurlMode(int curlMode) {
        this.curlMode = curlMode;
        updateLayout();
    }

    public final void setZoom(float zoom) {
        this.zoom = zoom;

        // At or below zoom 1 the pan and pending drag are dropped, so the unzoomed view goes back
        // to its centre.
        if (this.zoom <= 1.f) {
            lastOffset.x = lastOffset.y = touchPoint.x = touchPoint.y = 0.f;
        }
    }

    /**
     * Sets page margins relative to view size. Both margins should be in range of [0, 1>.
     * 
     * @param leftMargin
     * @param topMargin
     * @param rightMargin
     * @param bottomMargin
     */
    public final synchronized void setMargins(float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        margins.left = leftMargin;
        margins.top = topMargin;
        margins.right = rightMargin;
        margins.bottom = bottomMargin;
        // Margins are fractions of the view size; the layout is recomputed and the listener told
        // the new page size, or nothing happens before the surface is sized.
        updateLayout();
    }

    public final void setTouchPoint(PointF point) {
        touchPoint.x = point.x;
        touchPoint.y = point.y;
    }

    /**
     * Adds a page to this renderer.
     * 
     * @param page
     */
    public final synchronized void addPage(CurlPage page) {
        // Removing first keeps each page in the list at most once; re-adding moves it to the end,
        // so it is drawn last.
        removePage(page);
        pages.add(page);
    }

    /**
     * Sets background color.
     * 
     * @param color
     *            Color in 32bit ARGB-format.
     */
    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * Translates screen coordinates into GL-coordinate system in place and stores the
     * zoom-scaled drag delta.
     * 
     * @param point
     *            Point to translate.
     */
    public final void toNormalizedPoint(PointF point) {
        // Half the page height is one GL unit: with viewWidth 1200 and pageHeight 800, x = 1000
        // gives (1000 - 600) / 400 = 1.0.
        float halfPageHeight = pageHeight / 2.0F;
        point.x = (point.x - viewWidth / 2.0F) / halfPageHeight;
        point.y = (point.y - viewHeight / 2.0F) / halfPageHeight;
        // Offset is taken out and zoom divided out, giving a point in unzoomed page space for
        // onDrawFrame's zoom step.
        dragDelta.x = (point.x - offset.x) / zoom;
        dragDelta.y = (point.y + offset.y) / zoom;
    }

    /**
     * Removes a page from this renderer.
     * 
     * @param page
     */
    public final synchronized void removePage(CurlPage page) {
        // Vector.remove drops only the first match, so this loops until every copy is gone.
        while (pages.remove(page)) {
            ;
        }
    }

    /**
     * Indicates whether the view has reached either horizontal edge.
     */
    public final boolean isCurling() {
        return atLeftEdge || atRightEdge;
    }

    public final void toScreenPoint(PointF point) {
        // Maps pixels onto viewRect: pixel row 0 gives y = 1 and row viewHeight gives y = -1,
        // since height() is -2.
        point.x = viewRect.left + (viewRect.width() * point.x) / viewWidth;
        point.y = viewRect.top - (-viewRect.height() * point.y) / viewHeight;
    }

    /**
     * Indicates whether the view has reached the left edge.
     * 
     * @return Is the view at the left edge.
     */
    public final boolean isAtLeftEdge() {
        return atLeftEdge;
    }

    /**
     * Indicates whether the view has reached the right edge.
     * 
     * @return Is the view at the right edge.
     */
    public final boolean isAtRightEdge() {
        return atRightEdge;
    }

    // --------------------------------------------------
    // Overrides
    // --------------------------------------------------

    @Override
    public final synchronized void onDrawFrame(GL10 gl) {

        // Called under the renderer lock, before the clear, so the listener can change state used
        // by this frame.
        this.listener.prepareFrame();

        gl.glClearColor(Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f, Color.blue(backgroundColor) / 255f, Color.alpha(backgroundColor) / 255f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        gl.glLoadIdentity();
        

        // Take the normalized page size from the first page once
                if (pages != null && pages.size() > 0) {
                // 0 means not yet read; the first page's size is taken once and kept even if pages
                // change later.
                if (0f == pageNormWidth)
                    pageNormWidth = ((CurlPage) (pages.get(0))).getWidth();
                if (0f == pageNormHeight)
                    pageNormHeight = ((CurlPage) (pages.get(0))).getHeight();
            }

        float scaleX = pageWidth * zoom;
        float scaleZ = zoom - 1.f;

        float verticalScaleFactor = (float) pageHeight / 2.f;
        // Largest horizontal offset in GL units: pageWidth 600, pageHeight 800, zoom 2, viewWidth
        // 1200 gives (1200 - 600) / 400 = 1.5.
        float maxSizeX = scaleX / verticalScaleFactor - (float) viewWidth / 2.f / verticalScaleFactor;

        float zoomChange = zoom - lastZoom;

        // process touchPoint
        if (zoomChange == 0) {
            float x = 2.f * touchPoint.x / ((float) viewHeight * pageNormWidth);
            float y = 2.f * touchPoint.y / ((float) viewHeight * pageNormHeight);
            offset.x = lastOffset.x - x;
            offset.y = lastOffset.y + y;
        }

        // offset x, y
        float tmp;
        // While zoom changes, the offset moves by the pinch point times the zoom change, so that
        // page point stays under the fingers.
        tmp = dragDelta.x * zoomChange;
        if (zoomChange != 0) {
            offset.x -= tmp;
        }
        tmp = dragDelta.y * zoomChange;
        if (zoomChange != 0) {
            offset.y += tmp;
        }
       
        // When both pages at this zoom are narrower than the view they are centred and neither
        // edge is reached.
        if (2 * scaleX < viewWidth) {
            offset.x = 0;
            atLeftEdge = atRightEdge = false;
        } else {
            if (offset.x > maxSizeX) {
                offset.x = maxSizeX;
                atRightEdge = true;
            } else if (offset.x < -maxSizeX) {
                offset.x = -maxSizeX;
                atLeftEdge = true;
            } else {
                atLeftEdge = atRightEdge = false;
            }
        }
        // offset y
        if (offset.y > scaleZ) {
            offset.y = scaleZ;
        } else if (offset.y < -scaleZ) {
            offset.y = -scaleZ;
        }
        
        // Translation comes before scaling, so offset is in unscaled GL units.
        gl.glTranslatef(offset.x, offset.y, 0);

        lastOffset.x = offset.x;
        lastOffset.y = offset.y;

        // zoom
        gl.glScalef(zoom, zoom, 1.f);

        // Updated only after the offset has used the change, so the next frame sees zero change
        // unless zoom moves again.
        if (lastZoom != zoom) {
            lastZoom = zoom;
        }

        // Depth testing is off, so pages later in the list cover earlier ones.
        for (int i = 0 ; i < pages.size(); i++) {
            ((CurlPage) (pages.get(i))).draw(gl);
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
        // The visible area is 2 units tall and 2*aspect wide: 1200x800 gives left -1.5, right 1.5.
        float ratio = (float) width / height;
        viewRect.top = 1.0f;
        viewRect.bottom = -1.0f;
        viewRect.left = -ratio;
        viewRect.right = ratio;
        // Recomputed before the projection is set so the listener gets page sizes for the new
        // surface.
        updateLayout();

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluOrtho2D(gl, viewRect.left, viewRect.right, viewRect.bottom, viewRect.top);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {

        gl.glClearColor(0.f, 0.f, 0.f, 1.f);
        gl.glShadeModel(GL10.GL_SMOOTH);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);

        gl.glEnable(GL10.GL_LINE_SMOOTH);

        // Pages are flat and drawn in list order, so depth testing and culling are not used.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_CULL_FACE);

        // Fired after GL state is set, so the listener can upload textures or add pages.
        this.listener.onSurfaceReady();

    }
}
