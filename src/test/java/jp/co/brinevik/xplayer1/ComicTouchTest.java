/*
 * Drives the three comic viewer activities and the comic settings screen with generated
 * solid-colour PNG pages, then checks the decoded bitmap, the page counters and the overlay
 * labels. Each test builds a page list in a fresh save folder and passes it through a parcelled
 * intent. It then sends clicks, key events and multi-pointer MotionEvents, idling the main looper
 * after each so that UI updates are in place before the asserts. The @Before hook captures every
 * AsyncTask in the shared tasks list, so the overlay refresh runs only when a test calls
 * letRefreshTasksFinish. The clock field keeps rising across touch calls, so the event times form
 * one plausible gesture sequence.
 */
package jp.co.brinevik.xplayer1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.content.BookmarkItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The touch comic viewers (phone, tablet spread, zoom buttons) and the comic settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h470dp-xhdpi")
public class ComicTouchTest {
    /**
     * writePage picks the colour by page number, so pages(n) only works for n up to 4. Page 0 is
     * red, page 1 green and page 2 blue, and the tests read these back with getPixel to tell which
     * page is on screen.
     */
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    static final List<Class<? extends Activity>> VIEWERS = List.of(ComicMultiTouchViewActivity.class,
            ComicMultiTouchTabletViewActivity.class, ComicViewActivity.class);
    /**
     * Tests compare against these with == to choose per-viewer expectations, such as the tablet
     * moving two pages per turn.
     */
    static final Class<? extends Activity> PHONE = VIEWERS.get(0), TABLET = VIEWERS.get(1), ZOOM = VIEWERS.get(2);

    /** The overlays' refresh tasks wait here until the test lets their 5 s pass. */
    final List<Runnable> tasks = new ArrayList<>();
    long clock;

    @Before
    public void holdRefreshTasks() {
        // Every AsyncTask the app executes is appended to tasks instead of running. An overlay
        // therefore stays up until letRefreshTasksFinish runs its task, and tests count the tasks
        // to see how many refreshes were started.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        clock = SystemClock.uptimeMillis();
    }

    void letRefreshTasksFinish() {
        // Iterates a copy, so a task queued while another runs cannot break the loop; anything
        // added that way is dropped by the clear below.
        for (Runnable r : new ArrayList<>(tasks)) {
            // With the interrupt flag set, a Thread.sleep inside the task throws
            // InterruptedException at once, which skips the wait without any real delay.
            Thread.currentThread().interrupt(); // the task's sleep ends at once
            r.run();
            // Clears the flag so it cannot cut short the next task's sleep or the test's own
            // sleeps.
            Thread.interrupted();
        }
        tasks.clear();
        // The task's result is posted to the main looper; idling delivers it, so the overlay is
        // hidden before the caller asserts.
        idle();
    }

    static void idle() {
        // Runs everything that is due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Page i is a solid colour PNG, 300+20i by 1000 pixels. */
    static File writePage(File f, int i) throws Exception {
        // Width grows by 20 per page (300, 320 and 340 for pages 0 to 2), so the width of a shown
        // bitmap also tells which page or spread is displayed. PNG ignores the quality value 100.
        Bitmap b = Bitmap.createBitmap(300 + 20 * i, 1000, Bitmap.Config.ARGB_8888);
        b.eraseColor(COLORS[i]);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    static ArrayList<BookmarkItem> pages(int n) throws Exception {
        File dir = new File(AppHost.freshSaveFolder(), "touchcomic");
        dir.mkdirs();
        ArrayList<BookmarkItem> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            BookmarkItem item = new BookmarkItem();
            // The canonical path is stored so the viewer opens the very file that a test may later
            // overwrite, as the unreadable-page test does.
            item.setPath(writePage(new File(dir, "p" + i + ".png"), i).getCanonicalPath());
            list.add(item);
        }
        return list;
    }

    /** The caller's intent, as the system hands it to the viewer: written to a parcel and read back. */
    static Intent intent(ArrayList<BookmarkItem> pages, int id, boolean resume) {
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("id", id).putExtra("resume", resume).putExtra("galleries", pages).writeToParcel(parcel, 0);
        // The read position must go back to 0; otherwise createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /**
     * Always starts fresh, with resume false. Tests use id 0 where they expect the viewer to treat
     * the book as the sample: bookmarking is refused and the sample files are deleted on close.
     */
    static <T extends Activity> T open(Class<T> cls, ArrayList<BookmarkItem> pages, int id) {
        return AppHost.start(cls, intent(pages, id, false)).get();
    }

    static ViewGroup content(Activity a) {
        // The activity's own root view. Opening the page list or the bookmark list replaces it
        // with a ListView, and the menu panel is added as its last child, so tests look here for
        // both.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ImageView pageView(Activity a) {
        // Relies on the layout nesting: the page ImageView is the first child of the root's first
        // child.
        return (ImageView) ((ViewGroup) content(a).getChildAt(0)).getChildAt(0);
    }

    static Bitmap shown(Activity a) {
        // Returns the decoded bitmap itself, so tests can check its size and pixel colours rather
        // than how it is scaled.
        return ((BitmapDrawable) pageView(a).getDrawable()).getBitmap();
    }

    static String text(Activity a, int id) {
        // Trimmed so spaces around a label do not affect the comparison; a cleared label gives "".
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        View v = t.getView();
        // A toast with a custom view carries its text in R.id.message. A plain text toast has no
        // view, so the text ShadowToast recorded is used instead.
        return v == null ? ShadowToast.getTextOfLatestToast() : ((TextView) v.findViewById(R.id.message)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void pick(ListView list, int position) {
        // Builds a row view for the position and hands it to performItemClick, which calls the
        // list's item click listener just as a tap on that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Sends a touch event with one pointer per x,y pair, as the window hands it on. */
    void touch(Activity a, int action, long later, float... xy) {
        // later is the delay since the previous event. One pointer is made per x,y pair, so four
        // floats give two fingers with ids 0 and 1.
        clock += later;
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Going through Activity.dispatchTouchEvent runs the window's dispatch down the view tree,
        // so the viewers' own touch handling sees the event.
        a.dispatchTouchEvent(MotionEvent.obtain(clock, clock, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    void drag(Activity a, float dx) {
        // The finger goes down at (320, 600), the middle of the 640 pixel wide screen, 500 ms
        // after the last event so it starts a new gesture. The tests find 230 pixels enough to
        // turn a page and 100 too short.
        touch(a, MotionEvent.ACTION_DOWN, 500, 320, 600);
        touch(a, MotionEvent.ACTION_MOVE, 50, 320 + dx, 600);
        touch(a, MotionEvent.ACTION_UP, 50, 320 + dx, 600);
    }

    static float scale(Activity a) {
        float[] v = new float[9];
        pageView(a).getImageMatrix().getValues(v);
        // MSCALE_X of the image matrix is the horizontal scale the page is drawn with, e.g. 640 /
        // 300 when page 0 fills the 640 pixel width.
        return v[Matrix.MSCALE_X];
    }

    /**
     * Searches depth-first and returns the first match in child order, or null when there is none.
     */
    static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void phoneViewerShowsTheDecodedPagesOneAtATime() throws Exception {
        Activity a = open(PHONE, pages(3), 7);
        // Page 0 is shown red at its own 300 pixel width, with the counter at 1 of 3; under the
        // default settings bottom_left turns forward.
        assertEquals(300, shown(a).getWidth());
        assertEquals(Color.RED, shown(a).getPixel(150, 500));
        assertEquals("1/3", text(a, R.id.bottom_center));
        click(a, R.id.bottom_left); // 次へ
        assertEquals(Color.GREEN, shown(a).getPixel(150, 500));
        click(a, R.id.bottom_left);
        assertEquals(Color.BLUE, shown(a).getPixel(150, 500));
        assertEquals("3/3", text(a, R.id.bottom_center));
        // On the last page the forward label changes, and a further click leaves the counter at
        // 3/3.
        assertEquals("LAST PAGE", text(a, R.id.bottom_left));
        click(a, R.id.bottom_left);
        assertEquals("3/3", text(a, R.id.bottom_center));
        click(a, R.id.bottom_right); // 前へ
        assertEquals(Color.GREEN, shown(a).getPixel(150, 500));
    }

    @Test
    public void tabletViewerShowsTwoPagesWithTheFirstOnTheRight() throws Exception {
        Activity a = open(TABLET, pages(3), 7);
        Bitmap spread = shown(a);
        // The spread joins pages 1 and 2 into one 600 pixel bitmap: page 1 in the right half (x
        // 450) and page 2 in the left half (x 150), each with its own counter.
        assertEquals(600, spread.getWidth());
        assertEquals(Color.RED, spread.getPixel(450, 500));
        assertEquals(Color.GREEN, spread.getPixel(150, 500));
        assertEquals("1/3", text(a, R.id.bottom_center));
        assertEquals("2/3", text(a, R.id.bottom_center_left));
        click(a, R.id.bottom_left);
        // With three pages the second spread holds only page 3, drawn alone at its 340 pixel
        // width, and the left counter is hidden.
        assertEquals(340, shown(a).getWidth());
        assertEquals(Color.BLUE, shown(a).getPixel(150, 500));
        assertEquals("3/3", text(a, R.id.bottom_center));
        assertEquals(View.GONE, a.findViewById(R.id.bottom_center_left).getVisibility());
        assertEquals("LAST PAGE", text(a, R.id.bottom_left));
        click(a, R.id.bottom_right);
        // Going back returns to the first spread, with page 1 again on the right.
        assertEquals(Color.RED, shown(a).getPixel(450, 500));
    }

    @Test
    public void zoomButtonViewerStepsZoomAndTurnsByTheBottomCorners() throws Exception {
        Activity a = open(ZOOM, pages(3), 7);
        assertEquals(Color.RED, shown(a).getPixel(150, 500));
        ZoomControls zoom = find(content(a), ZoomControls.class);
        View out = zoom.getChildAt(0), in = zoom.getChildAt(1);
        // At the fitted start, zooming out is disabled.
        assertFalse(out.isEnabled());
        in.performClick();
        // The first zoom in switches from fitting to matrix scaling at 0.8.
        assertEquals(ImageView.ScaleType.MATRIX, pageView(a).getScaleType());
        assertEquals(0.8f, scale(a), 0.01f);
        // Stops as soon as zoom in is disabled, with nine clicks as an upper bound. The scale
        // climbs 0.8, 1.1, 1.4, 1.7 and stops at the 2.0 cap, a step of 0.3, as the next zoom out
        // confirms.
        for (int i = 0; i < 9 && in.isEnabled(); i++) {
            in.performClick();
        }
        assertEquals(2.0f, scale(a), 0.01f);
        out.performClick();
        assertEquals(1.7f, scale(a), 0.01f);
        // Zooming out until the button disables returns the page to FIT_CENTER and re-enables zoom
        // in.
        while (out.isEnabled()) {
            out.performClick();
        }
        assertEquals(ImageView.ScaleType.FIT_CENTER, pageView(a).getScaleType());
        assertTrue(in.isEnabled());
        // the bottom left corner goes on (next is at the bottom left), the bottom right back
        touch(a, MotionEvent.ACTION_DOWN, 500, 5, 935);
        touch(a, MotionEvent.ACTION_UP, 50, 5, 935);
        assertEquals("2/3", text(a, R.id.bottom_center));
        assertEquals(Color.GREEN, shown(a).getPixel(150, 500));
        touch(a, MotionEvent.ACTION_DOWN, 500, 635, 935);
        touch(a, MotionEvent.ACTION_UP, 50, 635, 935);
        assertEquals("1/3", text(a, R.id.bottom_center));
    }

    @Test
    public void dragsTurnPagesAndPinchZoomsUntilADoubleTapRefits() throws Exception {
        ArrayList<BookmarkItem> pages = pages(3);
        for (Class<? extends Activity> cls : List.of(PHONE, TABLET)) {
            Activity a = open(cls, pages, 7);
            drag(a, 230); // next is at the bottom left: dragging right goes on
            // On the tablet one turn moves a whole spread, so the counter jumps from 1/3 to 3/3.
            assertEquals(cls == PHONE ? "2/3" : "3/3", text(a, R.id.bottom_center));
            drag(a, -230);
            assertEquals("1/3", text(a, R.id.bottom_center));
            drag(a, 100); // too short
            assertEquals("1/3", text(a, R.id.bottom_center));
        }
        Activity a = open(PHONE, pages, 7);
        touch(a, MotionEvent.ACTION_DOWN, 500, 270, 600);
        // After the first down the matrix holds the fitted scale: page 0's 300 pixel width spread
        // over 640 pixels.
        float fit = scale(a);
        assertEquals(640f / 300, fit, 0.01f);
        // The second finger lands 100 pixels from the first; moving them 200 apart doubles the
        // scale.
        touch(a, MotionEvent.ACTION_POINTER_2_DOWN, 20, 270, 600, 370, 600);
        touch(a, MotionEvent.ACTION_MOVE, 20, 220, 600, 420, 600);
        assertEquals(2 * fit, scale(a), 0.01f);
        // Fingers 600 pixels apart would give six times the fitted scale, about 12.8, but the
        // scale is capped at 5.
        touch(a, MotionEvent.ACTION_MOVE, 20, 20, 600, 620, 600);
        assertEquals(5f, scale(a), 0.01f);
        touch(a, MotionEvent.ACTION_POINTER_2_UP, 20, 20, 600, 620, 600);
        touch(a, MotionEvent.ACTION_UP, 20, 20, 600);
        // Lifting the fingers after a pinch does not count as a drag, so the page stays at 1/3.
        assertEquals("1/3", text(a, R.id.bottom_center));
        // A tap followed 100 ms later by a second down is a double tap, which resets the zoom to
        // the fitted scale.
        touch(a, MotionEvent.ACTION_DOWN, 500, 320, 600);
        touch(a, MotionEvent.ACTION_UP, 50, 320, 600);
        touch(a, MotionEvent.ACTION_DOWN, 100, 320, 600);
        assertEquals(fit, scale(a), 0.01f);
    }

    @Test
    public void overlayShowsTheSettingLabelsAndHidesWhenTheRefreshTaskEnds() throws Exception {
        ArrayList<BookmarkItem> pages = pages(3);
        for (Class<? extends Activity> cls : VIEWERS) {
            // Drops the refresh task left by the previous viewer, so the count below covers only
            // this one.
            tasks.clear();
            Activity a = open(cls, pages, 7);
            assertEquals("ページ一覧", text(a, R.id.top_left));
            // center_left has no label by default and is kept invisible.
            assertEquals(View.INVISIBLE, a.findViewById(R.id.center_left).getVisibility());
            assertEquals(1, tasks.size());
            letRefreshTasksFinish();
            // Once the task ends the labels are emptied; the class name in the message tells which
            // viewer failed.
            assertEquals(cls.getSimpleName(), "", text(a, R.id.top_left));
            assertEquals("", text(a, R.id.bottom_center));
            // A tap brings the overlay back and queues a new refresh task, leaving exactly one in
            // the list.
            touch(a, MotionEvent.ACTION_DOWN, 500, 320, 600);
            touch(a, MotionEvent.ACTION_UP, 50, 320, 600);
            assertEquals("ページ一覧", text(a, R.id.top_left));
            assertEquals("1/3", text(a, R.id.bottom_center));
            assertEquals(1, tasks.size());
        }
    }

    @Test
    public void bookmarksToggleAndBothListsJumpToTheTappedPage() throws Exception {
        ArrayList<BookmarkItem> pages = pages(3);
        for (Class<? extends Activity> cls : VIEWERS) {
            // Uses id 9 because id 0 is treated as the sample, which cannot be bookmarked.
            Activity a = open(cls, pages, 9);
            click(a, R.id.bottom_left);
            // The page index the turn reached: 2 on the tablet, which turns a whole spread, and 1
            // otherwise.
            int page = cls == TABLET ? 2 : 1;
            click(a, R.id.top_center);
            // Bookmarking confirms with toast I0008, and the top centre label switches to its
            // remove form.
            assertEquals(string(R.string.I0008), lastToast());
            assertEquals("しおりを外す", text(a, R.id.top_center));
            click(a, R.id.bottom_right);
            click(a, R.id.top_left); // page list: the bookmarked row carries the icon
            ListView list = (ListView) content(a);
            assertEquals(3, list.getCount());
            // The page list replaces the root view. A bookmarked row has two children, the icon
            // and the text, while other rows have one.
            assertEquals(2, ((ViewGroup) list.getAdapter().getView(page, null, list)).getChildCount());
            assertEquals(1, ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildCount());
            pick(list, 2);
            // Picking row 2 jumps to page 3 and brings the viewer's root back.
            assertEquals("3/3", text(a, R.id.bottom_center));
            click(a, R.id.top_right); // bookmark list
            list = (ListView) content(a);
            assertEquals(1, list.getCount());
            ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
            // The row's second child shows the page number followed by ページ, e.g. 2ページ for page
            // index 1.
            assertEquals((page + 1) + "ページ", ((TextView) row.getChildAt(1)).getText().toString());
            pick(list, 0);
            assertEquals((page + 1) + "/3", text(a, R.id.bottom_center));
            // Removing the bookmark (I0009) leaves the list empty, so opening it now only shows
            // toast I0007. This also leaves id 9 unbookmarked for the next viewer in the loop.
            click(a, R.id.top_center);
            assertEquals(string(R.string.I0009), lastToast());
            click(a, R.id.top_right);
            assertEquals(string(R.string.I0007), lastToast());
            // With id 0 the bookmark request is refused with E0018, and the label stays as it was.
            Activity sample = open(cls, pages, 0);
            click(sample, R.id.top_center);
            assertEquals(cls.getSimpleName(), string(R.string.E0018), lastToast());
            assertEquals("しおりを挟む", text(sample, R.id.top_center));
        }
    }

    @Test
    public void resumesAtTheSavedPageAndMenuAndBackUnwindToMain() throws Exception {
        ArrayList<BookmarkItem> pages = pages(3);
        for (Class<? extends Activity> cls : VIEWERS) {
            // The first run is opened without resume, turned once and then destroyed, so the
            // viewer keeps its position for id 5.
            ActivityController<? extends Activity> first = AppHost.start(cls, intent(pages, 5, false));
            click(first.get(), R.id.bottom_left);
            String page = text(first.get(), R.id.bottom_center);
            first.pause().stop().destroy();
            // Reopening with resume true and the AppEnd extra must land on the page recorded
            // before.
            Activity a = AppHost.start(cls, intent(pages, 5, true).putExtra("AppEnd", true)).get();
            assertEquals(page, text(a, R.id.bottom_center));
            ViewGroup root = content(a);
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            // The menu key adds its panel as the root's last child.
            View menu = root.getChildAt(root.getChildCount() - 1);
            assertEquals(View.VISIBLE, menu.getVisibility());
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // Back removes the panel only after a delayed hide; idling one second lets that run,
            // and the activity stays open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(menu.getParent());
            assertFalse(a.isFinishing());
            click(a, R.id.top_left);
            // With the page list open, back restores the viewer's root instead of finishing.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(root, content(a));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // A back with nothing open finishes the viewer and starts MainActivity.
            assertTrue(a.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void anUnreadablePageOffersARetryThatLoadsItOnceItCanBeRead() throws Exception {
        for (Class<? extends Activity> cls : List.of(PHONE, TABLET)) {
            ArrayList<BookmarkItem> pages = pages(3);
            File last = new File(pages.get(2).getPath());
            try (FileOutputStream out = new FileOutputStream(last)) {
                // 100 zero bytes do not decode as an image, so reaching page 3 fails.
                out.write(new byte[100]);
            }
            Activity a = open(cls, pages, 7);
            // Remembers the latest dialog from before, so a dialog left over from the previous
            // viewer is not taken for the error.
            Dialog before = ShadowDialog.getLatestDialog();
            click(a, R.id.bottom_left);
            // The phone needs two turns to reach page 3; the tablet needs one spread turn.
            if (cls == PHONE) {
                click(a, R.id.bottom_left);
            }
            Dialog dialog = null;
            // Decoding runs off the main thread, so the loop sleeps and idles up to 1000 times,
            // about 10 s, until a new dialog appears.
            for (int i = 0; i < 1000 && (dialog == null || dialog == before); i++) {
                Thread.sleep(10);
                idle();
                dialog = ShadowDialog.getLatestDialog();
            }
            assertNotSame(before, dialog);
            assertEquals(string(R.string.E0045), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
            // The page is rewritten as a valid blue page before the retry button is pressed, so
            // the retry can decode it.
            writePage(last, 2);
            dialog.findViewById(R.id.positiveButton).performClick();
            idle();
            assertEquals(Color.BLUE, shown(a).getPixel(150, 500));
        }
    }

    @Test
    public void comicSettingsSwapChoicesAndTheViewersFollowThem() throws Exception {
        ArrayList<BookmarkItem> pages = pages(3);
        Activity links = AppHost.start(PreferenceLinkActivity.class, new Intent()).get();
        // Row 1 of the preference link list starts the comic settings; the intent it started is
        // used to open that screen.
        pick((ListView) ((ViewGroup) links.findViewById(android.R.id.content)).getChildAt(0), 1);
        Activity s = AppHost.start(ComicSettingActivity.class, shadowOf(links).getNextStartedActivity()).get();
        // The choices are kept in the SettingActivity preferences, which the viewer opened at the
        // end of this test reads.
        SharedPreferences prefs = s.getSharedPreferences("SettingActivity", 0);
        assertEquals("ページ一覧", prefs.getString("top_left", null));
        assertEquals("前へ", prefs.getString("bottom_right", null));
        assertEquals("設定不可", text(s, R.id.center_center));
        // center_center is fixed: it is labelled 設定不可 and has no click listener.
        assertFalse(s.findViewById(R.id.center_center).hasOnClickListeners());
        click(s, R.id.top_left);
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.items_layout);
        assertEquals(3, items.getCount());
        // Choosing a label held by another slot swaps the two: top_left takes しおり一覧 and top_right,
        // which held it, takes ページ一覧.
        pick(items, 0); // しおり一覧: top_right held it and takes ページ一覧
        assertEquals("しおり一覧", text(s, R.id.top_left));
        assertEquals("ページ一覧", text(s, R.id.top_right));
        click(s, R.id.bottom_left);
        items = ShadowDialog.getLatestDialog().findViewById(R.id.items_layout);
        // The bottom corners offer only the two turn choices. Picking 前へ for bottom_left moves 次へ
        // to bottom_right and leaves the top slots as set.
        assertEquals(2, items.getCount());
        pick(items, 1); // 前へ
        assertEquals("次へ", prefs.getString("bottom_right", null));
        assertEquals("前へ", prefs.getString("bottom_left", null));
        assertEquals("ページ一覧", prefs.getString("top_right", null));
        ViewGroup root = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        View panel = root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.VISIBLE, panel.getVisibility());
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // As in the viewers, the menu panel goes only after its delayed hide, and the second back
        // finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(panel.getParent());
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(s.isFinishing());

        Activity a = open(PHONE, pages, 7);
        // The viewer follows the saved settings: the top left label has changed and bottom_right
        // now turns forward.
        assertEquals("しおり一覧", text(a, R.id.top_left));
        click(a, R.id.bottom_right);
        assertEquals("2/3", text(a, R.id.bottom_center));
        drag(a, -230); // next is at the bottom right now: dragging left goes on
        assertEquals("3/3", text(a, R.id.bottom_center));
    }

    @Test
    public void closingAViewerRemovesTheSampleFiles() throws Exception {
        ArrayList<BookmarkItem> pages = pages(3);
        for (Class<? extends Activity> cls : VIEWERS) {
            // Before each viewer run a sample zip and a sample folder with a file in it are
            // created.
            File zip = new File(AppConfig.saveDirectory + "comic_sample.zip");
            File dir = new File(AppConfig.saveDirectory + "comic_sample");
            dir.mkdirs();
            new FileOutputStream(new File(dir, "1.png")).close();
            new FileOutputStream(zip).close();
            // A viewer opened with id 0 and taken through destroy must delete both the zip and the
            // folder, file and all.
            AppHost.start(cls, intent(pages, 0, false)).pause().stop().destroy();
            assertFalse(zip.exists());
            assertFalse(dir.exists());
        }
    }
}
