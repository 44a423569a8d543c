/*
 * Shows a comic in landscape on a GLSurfaceView and hands it back to the portrait reader when the
 * device turns. onCreate reads the intent extras, builds the page list through
 * ComicGLSurfaceViewActivity.loadPages and wraps it in a PageCache. CurlRenderer calls back on the
 * GL thread, and onSurfaceReady hops to the UI thread to run showPage. showPage decodes pages on a
 * worker thread and passes them to setPageBitmaps. Renderer state is changed only through
 * glView.queueEvent, and the button listeners in this package use the package-private fields and
 * methods.
 */
package jp.co.brinevik.xplayer1.curl;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.brinevik.xplayer1.BaseActivity;
import jp.co.brinevik.xplayer1.ComicGLSurfaceViewActivity;
import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.content.BookmarkItem;
import jp.co.brinevik.xplayer1.jsonlist.PagedList;
import jp.co.brinevik.xplayer1.render.PageCache;
import jp.co.brinevik.xplayer1.ui.DialogEx;
import jp.co.brinevik.xplayer1.utility.ComicPrefs;
import jp.co.brinevik.xplayer1.utility.CryptoUtil;
import jp.co.brinevik.xplayer1.utility.EntryNames;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.ServerUrls;

/**
 * The landscape comic reader, started with the same extras as ComicGLSurfaceViewActivity.
 * CurlRenderer draws the pages read right to left: in curl mode as a spread (page n on the right,
 * n + 1 on the left), otherwise one page filling the view with the next one beside it. A pinch
 * zooms, a drag pans, a fling turns the pages; a tap shows the buttons and the page number.
 */
public class CurlActivity extends BaseActivity implements CurlRenderer.CurlListener {

    /**
     * setZoom clamps every zoom to the range 1 to 4; a pinch factor of 1.5 at zoom 3 gives 4.5,
     * which becomes 4.
     */
    private static final float MAX_ZOOM = 4.0F;

    ImageView rotateButton = null;
    ImageView bookmarkButton = null;
    /**
     * volatile so that a value written from another thread is seen by dispatchKeyEvent on the UI
     * thread; while it is false, Back may open the review dialog.
     */
    volatile boolean hasReview = false;
    /**
     * These fields are package-private because the button listeners read them directly.
     */
    boolean isSample = false;
    String contentId = null;
    String userId = null;

    /**
     * contentId with everything from "sample" onward cut off, so "abc12sample" becomes "abc12". It
     * is used only for the review URL and the review parameters.
     */
    private String baseContentId = null;
    private String filePath = null;
    private String decryptionKey = null;
    private String detailPageUrl = null;
    private PageCache pageCache = null;
    private int pageCount = 0;
    /**
     * The zero-based index of the right-hand page. It is saved in onPause and restored in onCreate
     * when the "resume" extra allows it.
     */
    private int page = 0;
    /**
     * Controls both the fling step (2 in curl mode, 1 otherwise) and the mode number passed to the
     * renderer.
     */
    private boolean curlMode = true;
    /**
     * This is the UI thread's copy of the zoom; the renderer gets each new value through
     * queueEvent.
     */
    private float zoom = 1.0F;
    // Drag distance gathered on the GL thread until the next frame takes it.
    private final PointF pan = new PointF();

    private GLSurfaceView glView = null;
    private CurlRenderer renderer = null;
    /**
     * Both page objects are reused for every turn; only their bitmaps and textures change.
     */
    private final CurlPage rightPage = new CurlPage();
    private final CurlPage leftPage = new CurlPage();
    private FrameLayout topOverlay = null;
    private FrameLayout pageInfoOverlay = null;
    private TextView pageText = null;
    private View curlModeOnButton = null;
    private View curlModeOffButton = null;
    private boolean uiVisible = false;
    /**
     * Set just before handing over to the portrait reader, so onStop keeps a sample's files that
     * the next screen still needs.
     */
    private boolean configurationChanging = false;
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        isSample = intent.getBooleanExtra("is_sample", false);
        userId = intent.getStringExtra("user_id");
        // baseContentId starts as the full id and is shortened below only when "sample" appears in
        // it.
        baseContentId = contentId = intent.getStringExtra("content_id");
        filePath = intent.getStringExtra("file_path");
        decryptionKey = intent.getStringExtra("decryption_key");
        detailPageUrl = intent.getStringExtra("detail_page_url");
        // idx stays -1 when contentId is null or has no "sample" in it, and the substring step is
        // then skipped.
        int idx = contentId == null ? -1 : contentId.indexOf("sample");
        if (idx != -1) baseContentId = contentId.substring(0, idx);
        // On a rotation hand-over the screen name is left unset.
        if (!intent.getBooleanExtra("configuration_changed", false)) {
            screenName = isSample ? "SampleComic" : "Comic";
        }

        // The same sources as ComicGLSurfaceViewActivity: a folder of images, a ZIP, or a folder
        // of encrypted pages.
        PagedList<BookmarkItem> pageList = new PagedList<BookmarkItem>();
        // No loose image at filePath means the pages are either inside a ZIP, marked by setMore,
        // or encrypted. Encrypted pages need a key; without one the reader closes. In both cases
        // filePath goes in as the next URL.
        if (EntryNames.findFirstImagePath(filePath) == null) {
            if (EntryNames.isZipPath(filePath)) {
                pageList.setMore(true);
            } else if (decryptionKey == null) {
                finish();
                // Returning right after finish leaves glView and the detectors unset. Android then
                // goes straight to onDestroy without calling onResume, onPause or onStop.
                return;
            }
            pageList.setNextUrl(filePath);
        }
        ComicGLSurfaceViewActivity.loadPages(new File(filePath), decryptionKey, pageList);
        // Taken once from the loaded list; turnPages clamps against it and showPage prints it.
        pageCount = pageList.size();
        pageCache = new PageCache(pageList, decryptionKey);
        // The saved page is looked up by the full contentId, sample suffix included. "resume"
        // defaults to true, so only an explicit false starts at page 0.
        page = intent.getBooleanExtra("resume", true) ? ComicPrefs.getResumePage(this, contentId) : 0;

        FrameLayout root = new FrameLayout(this);
        glView = new GLSurfaceView(this);
        renderer = new CurlRenderer(this);
        glView.setRenderer(renderer);
        // With WHEN_DIRTY a frame is drawn only on requestRender, which is why every change below
        // ends with a requestRender call.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        root.addView(glView);

        LayoutInflater inflater = getLayoutInflater();
        topOverlay = (FrameLayout) inflater.inflate(R.layout.curl_mode_change_layout_top, null);
        // Both overlays start hidden; a single tap shows or hides them together.
        topOverlay.setVisibility(View.GONE);
        rotateButton = (ImageView) topOverlay.findViewById(R.id.change);
        rotateButton.setOnClickListener(new RotateButtonListener(this));
        // The icon shows whether rotation is allowed, which is the same preference onResume uses
        // to lock the orientation.
        rotateButton.setImageResource(ComicPrefs.isRotateEnabled(this) ? R.drawable.rotate_icon : R.drawable.norotate_icon);
        bookmarkButton = (ImageView) topOverlay.findViewById(R.id.bookmark_change);
        bookmarkButton.setOnClickListener(new BookmarkButtonListener(this));
        // Samples never show the bookmark button; BookmarkButtonListener also refuses samples on
        // its own.
        if (isSample) bookmarkButton.setVisibility(View.GONE);
        curlModeOnButton = topOverlay.findViewById(R.id.curl_mode_on);
        curlModeOnButton.setOnClickListener(new CurlModeOnListener(this));
        curlModeOffButton = topOverlay.findViewById(R.id.curl_mode_off);
        curlModeOffButton.setOnClickListener(new CurlModeOffListener(this));
        // curlMode starts true, so only the button that turns curl mode off is visible at first.
        curlModeOnButton.setVisibility(View.GONE);
        topOverlay.findViewById(R.id.back).setOnClickListener(new BackButtonListener(this));
        root.addView(topOverlay);

        pageInfoOverlay = (FrameLayout) inflater.inflate(R.layout.show_page_layout, null);
        pageInfoOverlay.setVisibility(View.GONE);
        pageText = (TextView) pageInfoOverlay.findViewById(R.id.page_text);
        root.addView(pageInfoOverlay);
        setContentView(root);

        // Only purchased content, while online: the review check runs off the UI thread.
        if (decryptionKey != null && HttpClient.isNetworkAvailable(this)) {
            ComicPrefs.syncBookmarksFromServer(this, contentId, userId);
            new Thread(new ReviewCheckTask(this, ServerUrls.getSiteUrl(), contentId, userId)).start();
        }

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Each tap flips the overlays and refreshes the bookmark icon for the current
                // page.
                uiVisible = !uiVisible;
                topOverlay.setVisibility(uiVisible ? View.VISIBLE : View.GONE);
                pageInfoOverlay.setVisibility(uiVisible ? View.VISIBLE : View.GONE);
                showBookmarkState();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap returns to zoom 1, centred on the tapped point.
                setZoom(1.0F, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
                // While a pinch is in progress, scrolls are ignored so that the fingers zoom
                // without also panning.
                if (scaleDetector.isInProgress()) return false;
                // The offset is added on the GL thread, so several scrolls that arrive before the
                // next frame add up in pan.
                glView.queueEvent(new Runnable() {
                    public void run() {
                        pan.offset(distanceX, distanceY);
                    }
                });
                glView.requestRender();
                return true;
            }

            // Pages run right to left, so a fling to the right brings the next ones. While zoomed
            // in, only once the pages are panned to that edge.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int step = curlMode ? 2 : 1;
                // For example, in curl mode at page 4 with zoom 1, a fling to the right calls
                // turnPages(2) and shows page 6. When zoomed in, the renderer must report the
                // matching edge before a fling turns the page.
                if (velocityX > 0 && (zoom <= 1.0F || renderer.isAtRightEdge())) {
                    turnPages(step);
                } else if (velocityX < 0 && (zoom <= 1.0F || renderer.isAtLeftEdge())) {
                    turnPages(-step);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom scales by the pinch factor on each call: zoom 2 with factor 1.25 gives 2.5,
                // and setZoom then clamps the result.
                setZoom(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, and its return value is ignored; the gesture
        // detector's result decides whether the event counts as handled.
        scaleDetector.onTouchEvent(event);
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Purchased content read online asks for a review on Back, unless the user has written one;
     * the activity finishes when that dialog closes.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a Back key-down on purchased content read online, with no review yet and not a
        // sample, is caught.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && !hasReview && !isSample && decryptionKey != null && HttpClient.isNetworkAvailable(this)) {
            // The URL joins the site URL, baseContentId, userId and the decryption key encrypted
            // with CryptoUtil.encryptWithFixedKey.
            String url = ServerUrls.getSiteUrl() + "wv/recommend/" + baseContentId + "/" + userId + "/" + CryptoUtil.encryptWithFixedKey(decryptionKey);
            Map params = new HashMap();
            params.put("contentId", baseContentId);
            params.put("application", getApplication());
            params.put("category", "Comic");
            params.put("action", "Review");
            new DialogEx.Builder(this).setUrl(url, true).setGaObject(params)
                    .setOnDismisListener(new ReviewDismissListener(this)).show();
            // Consuming the key stops the default Back handling, so the activity stays open while
            // the dialog is shown.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * BookmarkButtonListener reads the page through this method, so a bookmark is always tied to
     * the right-hand page index.
     */
    int currentPage() {
        return page;
    }

    private void showBookmarkState() {
        bookmarkButton.setImageResource(ComicPrefs.hasBookmark(this, contentId, page) ? R.drawable.re_bookmark_icon : R.drawable.add_bookmark_icon);
    }

    private void turnPages(int pages) {
        // The target is clamped to between 0 and pageCount - 1. With 10 pages at page 8, +2 gives
        // 9; at page 0, -2 gives 0, which equals page, so nothing happens.
        int target = Math.max(0, Math.min(page + pages, pageCount - 1));
        if (target != page) showPage(target);
    }

    /**
     * Shows page target and the one after it; they are decoded off the UI thread.
     */
    private synchronized void showPage(final int target) {
        // Synchronized with setPageBitmaps, so a worker delivering bitmaps sees either the old
        // page or the new one, never a mix.
        page = target;
        // The page number is shown one-based: index 0 appears as "1/pageCount".
        pageText.setText((target + 1) + "/" + pageCount);
        showBookmarkState();
        // Every turn starts again at zoom 1.
        setZoom(1.0F, 0.0F, 0.0F);
        // Each turn starts its own decoding thread, so threads may overlap, and setPageBitmaps
        // discards any result that has gone stale.
        new Thread(new Runnable() {
            public void run() {
                setPageBitmaps(target, pageCache.decodePage(target), pageCache.decodePage(target + 1));
            }
        }).start();
    }

    private synchronized void setPageBitmaps(int target, Bitmap right, Bitmap left) {
        // Pages decoded for an earlier turn are dropped.
        if (target != page) {
            if (right != null) right.recycle();
            if (left != null) left.recycle();
            return;
        }
        rightPage.setBitmap(right);
        leftPage.setBitmap(left);
        // The new bitmaps appear only at the next frame, and RENDERMODE_WHEN_DIRTY needs this
        // request to draw it.
        glView.requestRender();
    }

    private void setZoom(float newZoom, float x, float y) {
        // Clamped to the range 1 to MAX_ZOOM before anything uses it.
        zoom = Math.max(1.0F, Math.min(MAX_ZOOM, newZoom));
        // Copied into finals because the runnable runs later on the GL thread, by which time zoom
        // may already have changed.
        final float z = zoom;
        final PointF focus = new PointF(x, y);
        glView.queueEvent(new Runnable() {
            public void run() {
                // The focus is converted in view pixels before the zoom is applied, so the
                // renderer zooms about the converted point.
                renderer.toNormalizedPoint(focus);
                renderer.setZoom(z);
            }
        });
        glView.requestRender();
    }

    /**
     * true: two pages side by side; false: one page at a time.
     */
    void setCurlMode(boolean curlMode) {
        this.curlMode = curlMode;
        curlModeOnButton.setVisibility(curlMode ? View.GONE : View.VISIBLE);
        curlModeOffButton.setVisibility(curlMode ? View.VISIBLE : View.GONE);
        // 2 draws two pages side by side and 1 draws a single page, the same numbers as the fling
        // step.
        final int mode = curlMode ? 2 : 1;
        glView.queueEvent(new Runnable() {
            public void run() {
                renderer.setCurlMode(mode);
            }
        });
        glView.requestRender();
    }

    /**
     * true locks the current orientation, false hands rotation back to the system.
     */
    void setOrientationLocked(boolean isLock) {
        if (isLock) {
            // Orientations other than landscape or portrait leave the requested orientation
            // unchanged.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    // Called on the GL thread.
    public void prepareFrame() {
        // Hands over the accumulated drag and then clears it, so each scroll distance is applied
        // to exactly one frame.
        renderer.setTouchPoint(pan);
        pan.set(0.0F, 0.0F);
    }

    // Called on the GL thread. In curl mode the pages meet in the middle; otherwise the page is
    // centred and the next one waits beside it on the left.
    public void onPageSizeChanged(int pageWidth, int pageHeight) {
        // curlMode is read at the moment the size changes, and the renderer receives both pages
        // again each time this runs.
        rightPage.setRect(renderer.getPageRect(2), curlMode ? 0.0F : 0.5F);
        leftPage.setRect(renderer.getPageRect(1), 1.0F);
        renderer.addPage(rightPage);
        renderer.addPage(leftPage);
    }

    // Called on the GL thread whenever the surface is created: textures are uploaded anew.
    public void onSurfaceReady() {
        // A newly created surface has no valid textures, so the old ones are dropped and
        // re-uploaded from the bitmaps that showPage decodes.
        rightPage.dropTexture();
        leftPage.dropTexture();
        // showPage touches views, so it runs on the UI thread; it decodes the current page again.
        runOnUiThread(new Runnable() {
            public void run() {
                showPage(page);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The GLSurfaceView is paused and resumed together with the activity.
        glView.onResume();
        // The orientation is locked at its current value when rotation is turned off, and released
        // back to the system otherwise.
        setOrientationLocked(!ComicPrefs.isRotateEnabled(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        glView.onPause();
        // The page is saved on every pause under the full contentId, which is the key onCreate
        // reads when resuming.
        ComicPrefs.setResumePage(this, contentId, page);
    }

    /**
     * Turned to portrait, the comic goes on in ComicGLSurfaceViewActivity with the same extras,
     * which then opens the detail page.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a turn to portrait hands over; any other change keeps this screen.
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) return;
        // Set first, so that the onStop caused by finish below does not delete a sample's files.
        configurationChanging = true;
        Intent intent = new Intent(this, ComicGLSurfaceViewActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("content_id", contentId);
        intent.putExtra("is_sample", isSample);
        intent.putExtra("file_path", filePath);
        intent.putExtra("decryption_key", decryptionKey);
        // isAppEnd and detailPageUrl are passed on and then cleared here, so that this activity's
        // onDestroy skips opening the detail page.
        intent.putExtra("AppEnd", isAppEnd);
        intent.putExtra("detail_page_url", detailPageUrl);
        intent.putExtra("configuration_changed", true);
        isAppEnd = false;
        detailPageUrl = null;
        startActivity(intent);
        finish();
    }

    // A sample's files are removed when it leaves the screen, but not when handed over.
    @Override
    protected void onStop() {
        // Deletes the sample's whole folder or file at filePath.
        if (isSample && !configurationChanging) FileUtils.deleteRecursively(new File(filePath));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The detail page opens through an ACTION_VIEW intent only when a URL is still set and the
        // app is not ending.
        if (detailPageUrl != null && !isAppEnd) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(detailPageUrl)));
        }
        super.onDestroy();
    }
}
