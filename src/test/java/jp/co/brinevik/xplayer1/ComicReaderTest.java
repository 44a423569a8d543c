/*
 * Drives the comic readers end to end under Robolectric. Each test seeds the save folder (and, for
 * purchased items, the StoreServer folder), starts MainActivity, gets the reader's intent by
 * tapping a library cell or the download notification, and starts that reader. Gl records what the
 * renderer does to GL, so tests create the surface and draw frames themselves on the
 * GLSurfaceView's thread through onGl. Afterwards they read back loaded page widths, model-view
 * scale and vertex arrays. Every page is a PNG identified by its width, so reading order is
 * checked as a list of widths. setUp gives each test a fresh save folder and store and sets
 * xplayer.site; tearDown undoes both.
 */
package jp.co.brinevik.xplayer1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.*;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

import javax.crypto.Cipher;
import javax.microedition.khronos.opengles.GL10;

import jp.co.brinevik.xplayer1.adapter.LibraryAdapter;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.render.*;
import jp.co.brinevik.xplayer1.utility.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import store.StoreServer;

/** The comic readers as the library and the download notification open them; GL runs against a GL10 stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicReaderTest {

    /** A GL10 stand-in: hands out texture ids, follows the model-view scale glScalef builds up, keeps vertex arrays. */
    public static final class Gl {
        /**
         * Product of the x factors passed to glScalef in model-view mode; glLoadIdentity resets it
         * to 1.
         */
        public float scale = 1;
        /**
         * One copy of each array handed to glVertexPointer, in call order.
         */
        public final List<float[]> vertices = new ArrayList<>();
        /**
         * ids is the last texture id handed out, so ids start at 1 and never repeat. mode is the
         * current matrix mode, so projection-mode calls leave scale alone.
         */
        private int ids, mode = GL10.GL_MODELVIEW;
        /**
         * Scales saved by glPushMatrix; push and pop save and restore regardless of matrix mode.
         */
        private final ArrayDeque<Float> stack = new ArrayDeque<>();
        /**
         * A dynamic proxy that answers every GL10 method; methods not named in the switch do
         * nothing.
         */
        public final GL10 gl = (GL10) java.lang.reflect.Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> {
            // Locked on the Gl object because the renderer calls in from the GL thread while the
            // test thread reads scale and vertices.
            synchronized (this) {
                switch (m.getName()) {
                    // For example, glGenTextures(2, arr, 0) after three ids have been handed out
                    // fills arr[0]=4 and arr[1]=5.
                    case "glGenTextures": for (int i = 0; i < (int) a[0]; i++) ((int[]) a[1])[(int) a[2] + i] = ++ids; break;
                    case "glMatrixMode": mode = (int) a[0]; break;
                    case "glLoadIdentity": if (mode == GL10.GL_MODELVIEW) scale = 1; break;
                    // Only the x factor is followed; glScalef(12, 12, 1) right after
                    // glLoadIdentity makes scale 12.
                    case "glScalef": if (mode == GL10.GL_MODELVIEW) scale *= (float) a[0]; break;
                    case "glPushMatrix": stack.push(scale); break;
                    case "glPopMatrix": scale = stack.pop(); break;
                    case "glVertexPointer":
                        // duplicate() reads from the buffer's current position to its limit
                        // without moving the renderer's own position.
                        FloatBuffer b = ((FloatBuffer) a[3]).duplicate();
                        vertices.add(new float[b.remaining()]);
                        b.get(vertices.get(vertices.size() - 1));
                        break;
                    default:
                }
            }
            // void methods get null; int and boolean methods get 0 and false.
            return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
        });
    }

    /**
     * dir is the app's save folder and storeDir the folder StoreServer serves.
     */
    File dir, storeDir;
    StoreServer store;

    @Before
    public void setUp() throws Exception {
        dir = AppHost.freshSaveFolder();
        storeDir = java.nio.file.Files.createTempDirectory("store").toFile();
        store = StoreServer.start(storeDir);
        // Every test sees the store at this URL; tearDown clears it before stopping the server.
        System.setProperty("xplayer.site", store.siteUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("xplayer.site");
        store.stop();
    }

    /** A PNG page w pixels wide: a page is told by the width of its texture. */
    public static byte[] page(int w) {
        // The colour is also derived from the width: w=21 gives 0xFF000000 | 0x152A3F. Height is
        // always 40.
        Bitmap b = Bitmap.createBitmap(w, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF000000 | w * 0x010203);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The page as a .dog file holds it: its head encrypted with the key, the file name as IV. */
    static byte[] dog(byte[] data, String key, String name) throws Exception {
        // Only whole 16-byte AES blocks are encrypted, capped at 65536 bytes. A 1000-byte page has
        // 992 bytes encrypted and its last 8 left as they are, which the clone keeps.
        int n = Math.min(65536, data.length / 16 * 16);
        byte[] out = data.clone();
        System.arraycopy(CryptoUtil.processAesBlock(Arrays.copyOf(data, n), Cipher.ENCRYPT_MODE, key, name), 0, out, 0, n);
        return out;
    }

    public static File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** Name/data pairs into a zip, in the order given. */
    static void zip(File f, Object... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
    }

    static void pages(String folder, int count, int width) throws Exception {
        // Pages are named 1.png to count.png, all of one width, under AppConfig.saveDirectory.
        for (int i = 1; i <= count; i++) write(new File(AppConfig.saveDirectory, folder + "/" + i + ".png"), page(width));
    }

    /** Adds an item to the library row as the app stores it after a download. */
    static void library(String path, Object... json) throws Exception {
        JSONObject o = new JSONObject().put("content_type", "comic").put("title", path);
        for (int i = 0; i < json.length; i += 2) o.put((String) json[i], json[i + 1]);
        ContentItem item = new ContentItem();
        item.parseJson(o);
        item.setFilePath(path);
        item.saveToLibrary(app(), true);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void waitFor(BooleanSupplier done) throws Exception {
        // The condition is checked before each idle, so one that is already true returns at once.
        // Each pass runs the main looper's pending work; after 20 s the test fails with "timed
        // out".
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the item's library cell (content id + file id) and starts the screen the app asks for. */
    public static <T extends Activity> ActivityController<T> open(MainActivity main, String key, Class<T> expected) throws Exception {
        ListView list = main.findViewById(R.id.grid);
        Map<String, View> cells = ((LibraryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).viewCache;
        waitFor(() -> cells.containsKey(key));
        cells.get(key).findViewById(R.id.cover_layout).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so the next open waits for a new one instead
        // of reusing this one.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return AppHost.start(expected, next);
    }

    /** What tapping the download-complete notification starts, once it is shown. */
    static Intent doneNotification() {
        // Matches the notification by its title and returns the intent its PendingIntent would
        // send. It returns null until that notification is posted, which is what waitFor polls
        // for.
        for (StatusBarNotification n : ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if ("ダウンロード完了".equals(n.getNotification().extras.getString("android.title"))) {
                return shadowOf(n.getNotification().contentIntent).getSavedIntent();
            }
        }
        return null;
    }

    /** DownloadService tells that the comic item has come down. */
    public static Intent downloadDone(ContentItem item) {
        // Calls showCompleteNotification on the running service directly, without a real download.
        AppHost.downloadService.get().showCompleteNotification("ダウンロード完了", item.getTitle(), "7", item);
        return doneNotification();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        // Walks from the runtime class up through superclasses; the first class declaring the name
        // wins. NoSuchFieldException is rethrown only once Object has been tried.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                if (c == Object.class) throw e;
            }
        }
    }

    static <V extends View> V find(View v, Class<V> cls) {
        // Depth-first in child-index order, returning the first match. A view that already matches
        // is returned without searching its children.
        for (int i = 0; !cls.isInstance(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        return cls.isInstance(v) ? cls.cast(v) : null;
    }

    /** Runs r on the GL thread of the activity's GLSurfaceView, where the renderer's callbacks run. */
    public static void onGl(Activity a, Runnable r) {
        // The FutureTask lets the test thread wait for r. An exception in r, or no run within 10
        // s, surfaces as an AssertionError.
        FutureTask<Object> done = new FutureTask<>(r, null);
        find(a.getWindow().getDecorView(), GLSurfaceView.class).queueEvent(done);
        try {
            done.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The surface comes up and the renderer loads its first pages. */
    static PageRenderer surface(ComicGLSurfaceViewActivity a, Gl gl) throws Exception {
        View v = find(a.getWindow().getDecorView(), GLSurfaceView.class);
        // Created, then changed to the view's size, in the order GLSurfaceView itself calls them,
        // on the GL thread where the renderer's state lives.
        onGl(a, () -> {
            a.renderer.onSurfaceCreated(gl.gl, null);
            a.renderer.onSurfaceChanged(gl.gl, v.getWidth(), v.getHeight());
        });
        return a.renderer;
    }

    static void frames(Activity a, PageRenderer r, Gl gl, int n) throws Exception {
        // Each onGl waits for its frame to finish; the 5 ms sleep only spaces the frames in wall
        // time.
        for (int i = 0; i < n; i++, Thread.sleep(5)) onGl(a, () -> r.onDrawFrame(gl.gl));
    }

    /** The widths of the pages in reading order, from the textures the renderer loads for each page. */
    static List<Integer> pageWidths(ComicGLSurfaceViewActivity a, int count) throws Exception {
        Gl gl = new Gl();
        PageRenderer r = surface(a, gl);
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            r.setTargetPage(i);
            // The private cache and jumpRequested fields are read by reflection. The same map is
            // checked on every pass, so newly loaded pages show up in it.
            Map<Integer, PageTexture> pages = ((PageCache) field(r, "cache")).getPages();
            long end = System.currentTimeMillis() + 20000;
            // Frames are drawn until the renderer has no jump pending and index i is in the page
            // cache, for up to 20 s.
            while (System.currentTimeMillis() < end && (field(r, "jumpRequested").equals(true) || !pages.containsKey(i))) {
                frames(a, r, gl, 1);
            }
            widths.add(pages.get(i).originalWidth);
        }
        return widths;
    }

    static String toast() {
        // The toast's text sits in R.id.message of its view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    static int icon(ImageView v) {
        // The resource id the drawable was created from, so icons compare against R.drawable ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs the delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(Activity a, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal; x and y are window coordinates.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(Activity a, float x, float y) {
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        touch(a, MotionEvent.ACTION_UP, x, y);
    }

    /** Two fingers d apart on a line through cx, cy. */
    static void pinch(Activity a, int action, float cx, float cy, float d) {
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            pp[i].id = i;
            // For example, cx=200 and d=40 put pointer 0 at x=180 and pointer 1 at x=220.
            pc[i].x = cx + (i == 0 ? -d : d) / 2;
            pc[i].y = cy;
        }
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void back(Activity a) {
        // Sent through the activity, so its own key handling sees both down and up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensImageFolderZipAndDownloadedEncryptedComic() throws Exception {
        // Names are mixed in case, number and depth. Expecting widths 21 to 25 means the order a1,
        // A2, a5/x1, a5/x2, a10: case ignored, numbers compared by value, and a subfolder's pages
        // placed where its name sorts.
        write(new File(dir, "comicA/a10.png"), page(25));
        write(new File(dir, "comicA/a1.png"), page(21));
        write(new File(dir, "comicA/a5/x2.png"), page(24));
        write(new File(dir, "comicA/a5/x1.png"), page(23));
        write(new File(dir, "comicA/A2.png"), page(22));
        // p3, p1 and p2 hold widths 31, 32 and 33, and 31, 32, 33 is expected, so zip pages follow
        // entry order. notes.txt is not counted as a page.
        zip(new File(dir, "comicZ.zip"), "p3.png", page(31), "p1.png", page(32), "notes.txt", new byte[3], "p2.png", page(33));
        // a purchased comic in the store: its pages come down as encrypted .dog entries
        write(new File(storeDir, "c1/item.properties"), "content_type=comic\ndecryption_key=k1\nfile_id=11\ntitle=c1\n".getBytes());
        for (int i = 1; i <= 3; i++) write(new File(storeDir, "c1/p" + i + ".png"), page(40 + i));
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        ActivityController<MainActivity> mc = AppHost.startMain(null);

        assertEquals(List.of(21, 22, 23, 24, 25), pageWidths(open(mc.get(), "comicA+", ComicGLSurfaceViewActivity.class).get(), 5));
        assertEquals(List.of(31, 32, 33), pageWidths(open(mc.get(), "comicZ.zip+", ComicGLSurfaceViewActivity.class).get(), 3));

        // its store link downloads it; once paid, the library opens it past the play check, and so does the notification
        mc.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("xplayer://store?id=c1&meta_url="
                + URLEncoder.encode(store.siteUrl() + "content/c1", "UTF-8"))));
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        // The download only runs when the started service is run here.
        AppHost.runStartedServices();
        waitFor(() -> doneNotification() != null);
        // The item is marked paid before it is opened, so the play check the library makes lets it
        // play.
        store.markPaid("c1");
        assertEquals(List.of(41, 42, 43), pageWidths(open(mc.get(), "c1+11", ComicGLSurfaceViewActivity.class).get(), 3));
        assertTrue(AppHost.askedPlayCheck(store, "c1"));
        assertEquals(ComicGLSurfaceViewActivity.class.getName(), doneNotification().getComponent().getClassName());
        assertEquals(List.of(41, 42, 43), pageWidths(AppHost.start(ComicGLSurfaceViewActivity.class, doneNotification()).get(), 3));
    }

    @Test
    public void turnsPagesBySwipeTapZonesPinchAndDoubleTap() throws Exception {
        pages("c2", 5, 30);
        List<Activity> created = new ArrayList<>();
        // Counts onActivityCreated calls through a proxy, so the test can tell whether the reader
        // was created more than once.
        app().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Application.ActivityLifecycleCallbacks.class}, (p, m, x) -> {
                    if (m.getName().equals("onActivityCreated")) created.add((Activity) x[0]);
                    return null;
                }));
        ComicGLSurfaceViewActivity a = open(AppHost.startMain(null).get(), "c2+", ComicGLSurfaceViewActivity.class).get();
        assertEquals(1, Collections.frequency(created, a)); // the reader is set up once
        Gl gl = new Gl();
        PageRenderer r = surface(a, gl);
        frames(a, r, gl, 5);
        View root = a.findViewById(R.id.bottom_left).getRootView();
        int w = root.getWidth(), h = root.getHeight();
        // The page is 30 px wide and fits the view's width; for example, w=480 gives a scale of
        // 16.
        float fit = w / 30f;
        assertEquals(fit, gl.scale, 0.01);
        assertFalse(a.findViewById(R.id.page_text).isShown());
        // A tap in the middle shows the controls; idle lets the delayed UI work run before
        // checking.
        tap(a, w / 2, h / 3);
        idle(400);
        assertTrue(a.findViewById(R.id.back).isShown());
        assertEquals("1/5", text(a, R.id.page_text));

        tap(a, 10, h - 10); // bottom_left: next
        frames(a, r, gl, 30);
        assertEquals("2/5", text(a, R.id.page_text));
        assertEquals(1, r.getCurrentPage());
        tap(a, w - 10, h - 10); // bottom_right: previous
        frames(a, r, gl, 30);
        assertEquals(0, r.getCurrentPage());

        // pages run right to left: a swipe to the right brings the next one
        touch(a, MotionEvent.ACTION_DOWN, 40, h / 3);
        // The drag moves right in 40 px steps from 40 to 280, with a frame after each, so the
        // renderer follows it.
        for (int x = 80; x <= 280; x += 40, frames(a, r, gl, 1)) touch(a, MotionEvent.ACTION_MOVE, x, h / 3);
        touch(a, MotionEvent.ACTION_UP, 280, h / 3);
        frames(a, r, gl, 30);
        assertEquals(1, r.getCurrentPage());
        // A second middle tap hides the controls again.
        tap(a, w / 2, h / 3);
        idle(400);
        assertFalse(a.findViewById(R.id.back).isShown());
        assertEquals("2/5", text(a, R.id.page_text));

        // One finger goes down, then a second joins 40 px apart; spreading them to 80 px doubles
        // the distance and so the scale.
        touch(a, MotionEvent.ACTION_DOWN, w / 2 - 20, h / 2);
        pinch(a, MotionEvent.ACTION_POINTER_2_DOWN, w / 2, h / 2, 40);
        pinch(a, MotionEvent.ACTION_MOVE, w / 2, h / 2, 80);
        frames(a, r, gl, 1);
        pinch(a, MotionEvent.ACTION_POINTER_2_UP, w / 2, h / 2, 80);
        touch(a, MotionEvent.ACTION_UP, w / 2 - 40, h / 2);
        frames(a, r, gl, 5);
        assertEquals(2 * fit, gl.scale, 0.01);
        // Two taps 100 ms apart count as a double tap, which returns to the fitted scale.
        tap(a, w / 2, h / 3);
        idle(100);
        tap(a, w / 2, h / 3);
        frames(a, r, gl, 5);
        assertEquals(fit, gl.scale, 0.01);

        // in landscape (as the download notification opens it) a wide first page, dragged to its right half, has no page
        // before it; a pinch there zooms too, and a jump from the page list leaves the zoom
        RuntimeEnvironment.setQualifiers("+land");
        pages("w2", 3, 120);
        // Started with file_path only, as the notification's intent starts it; pages are 120 px
        // wide.
        a = AppHost.start(ComicGLSurfaceViewActivity.class, new Intent().putExtra("file_path", new File(dir, "w2").getPath())).get();
        r = surface(a, gl = new Gl());
        frames(a, r, gl, 5);
        // The fitted scale differs in landscape, so it is read back from the first frames.
        fit = gl.scale;
        touch(a, MotionEvent.ACTION_DOWN, 450, 100);
        touch(a, MotionEvent.ACTION_MOVE, 0, 100);
        frames(a, r, gl, 1);
        touch(a, MotionEvent.ACTION_UP, 0, 100);
        frames(a, r, gl, 5);
        touch(a, MotionEvent.ACTION_DOWN, 200, 100);
        // The same 40-to-80 px pinch doubles the scale here too.
        pinch(a, MotionEvent.ACTION_POINTER_2_DOWN, 220, 100, 40);
        pinch(a, MotionEvent.ACTION_MOVE, 220, 100, 80);
        frames(a, r, gl, 3);
        assertEquals(2 * fit, gl.scale, 0.01);
        pinch(a, MotionEvent.ACTION_POINTER_2_UP, 220, 100, 80);
        touch(a, MotionEvent.ACTION_UP, 200, 100);
        a.findViewById(R.id.page_list).performClick();
        // Item 2 of the page list jumps to page index 2, and the zoom goes back to fit.
        find(a.getWindow().getDecorView(), GridView.class).performItemClick(null, 2, 2);
        frames(a, r, gl, 5);
        assertEquals(fit, gl.scale, 0.01);
        assertEquals(2, r.getCurrentPage());
    }

    @Test
    public void bookmarksTogglePerContentAndTheGridsJumpToTheTappedPage() throws Exception {
        pages("c3", 5, 30);
        ComicPrefs.addBookmark(app(), "c3", null, 9); // left from an older copy with more pages
        ComicGLSurfaceViewActivity a = open(AppHost.startMain(null).get(), "c3+", ComicGLSurfaceViewActivity.class).get();
        Gl gl = new Gl();
        PageRenderer r = surface(a, gl);
        // Shows the controls so the bookmark button can be clicked.
        tap(a, 100, 100);
        idle(400);
        ImageView mark = a.findViewById(R.id.bookmark_change);
        // The first click adds page 0 (I0008, remove icon) and the second removes it (I0009, add
        // icon); the third, at line end, adds it again.
        mark.performClick();
        assertEquals(a.getString(R.string.I0008), toast());
        assertEquals(R.drawable.re_bookmark_icon, icon(mark));
        mark.performClick();
        assertEquals(a.getString(R.string.I0009), toast());
        assertEquals(R.drawable.add_bookmark_icon, icon(mark));
        mark.performClick();

        a.findViewById(R.id.page_list).performClick();
        GridView grid = find(a.getWindow().getDecorView(), GridView.class);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(5, grid.getAdapter().getCount());
        // Position 3 jumps to page index 3, shown 1-based as 4/5, and closes the grid.
        grid.performItemClick(null, 3, 3);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(3, r.getCurrentPage());
        assertEquals("4/5", text(a, R.id.page_text));
        frames(a, r, gl, 3);
        mark.performClick();
        // Newest first: 3, then 0, then the 9 added before the reader opened.
        assertEquals(List.of("3", "0", "9"), ComicPrefs.getBookmarks(app(), "c3"));
        // Bookmarks are kept per content id; c2 has none.
        assertEquals(List.of(), ComicPrefs.getBookmarks(app(), "c2"));

        a.findViewById(R.id.bookmark_list).performClick();
        // The bookmark grid shows 2 of the 3 bookmarks, leaving out 9, which is past the last of 5
        // pages; position 1 is bookmark 0, labelled as page 1.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("1ページ", find(grid.getAdapter().getView(1, null, grid), TextView.class).getText().toString());
        grid.performItemClick(null, 1, 1);
        assertEquals(0, r.getCurrentPage());
        assertEquals("1/5", text(a, R.id.page_text));
    }

    @Test
    public void resumesAtTheSavedPageAndTogglesTheRotationLock() throws Exception {
        pages("c4", 4, 30);
        MainActivity main = AppHost.startMain(null).get();
        ActivityController<ComicGLSurfaceViewActivity> c = open(main, "c4+", ComicGLSurfaceViewActivity.class);
        Gl gl = new Gl();
        PageRenderer r = surface(c.get(), gl);
        // Bottom-left turns to page index 1 before the reader closes.
        tap(c.get(), 10, c.get().findViewById(R.id.back).getRootView().getHeight() - 10);
        frames(c.get(), r, gl, 30);
        c.get().findViewById(R.id.back).performClick();
        // The reader is run down fully before it is opened again.
        c.pause().stop().destroy();

        ComicGLSurfaceViewActivity a = open(main, "c4+", ComicGLSurfaceViewActivity.class).get();
        assertEquals(1, a.renderer.getCurrentPage());
        tap(a, 100, 100);
        assertEquals("2/4", text(a, R.id.page_text));

        ImageView rotate = a.findViewById(R.id.change);
        // Each click flips the lock: off requests portrait, on requests unspecified; the third
        // click leaves it off for the next reader.
        rotate.performClick();
        assertEquals("自動回転をOFFにしました", toast());
        assertEquals(R.drawable.norotate_icon, icon(rotate));
        assertFalse(ComicPrefs.isRotateEnabled(a));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        rotate.performClick();
        assertEquals("自動回転をONにしました", toast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        rotate.performClick();
        // the lock is applied again a second after the reader resumes
        ComicGLSurfaceViewActivity again = open(main, "c4+", ComicGLSurfaceViewActivity.class).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, again.getRequestedOrientation());
        waitFor(() -> again.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Test
    public void asksForAReviewOnBackUntilTheUserHasWrittenOne() throws Exception {
        // user_id u5 and key k5 go into the store's review URLs.
        write(new File(storeDir, "c5/item.properties"), "title=c5\ncontent_type=comic\ndecryption_key=k5\nfile_id=5\nuser_id=u5\n".getBytes());
        // Each .dog entry is encrypted with its own entry name as IV.
        zip(new File(dir, "c5.zip"), "01.dog", dog(page(20), "k5", "01.dog"), "02.dog", dog(page(21), "k5", "02.dog"));
        AppHost.bought(store, "c5", "c5.zip");
        MainActivity main = AppHost.startMain(null).get();
        ComicGLSurfaceViewActivity a = open(main, "c5+5", ComicGLSurfaceViewActivity.class).get();
        assertTrue(AppHost.askedPlayCheck(store, "c5"));
        assertEquals(List.of(20, 21), pageWidths(a, 2));
        // The reader asks the store whether this user has reviewed c5.
        waitFor(() -> store.hits().stream().anyMatch(hit -> hit.path.equals("/review/has/c5/u5")));
        back(a);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(store.siteUrl() + "wv/recommend/c5/u5/" + CryptoUtil.encryptWithFixedKey("k5"),
                shadowOf(find(d.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        // Back shows the review dialog instead of finishing; the reader only finishes once the
        // dialog is dismissed.
        assertFalse(a.isFinishing());
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        // Posting a review makes the store answer yes next time.
        HttpURLConnection post = (HttpURLConnection) new URL(store.siteUrl() + "review/add/c5/u5").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write("review=good".getBytes());
        assertEquals(200, post.getResponseCode());
        ComicGLSurfaceViewActivity b = open(main, "c5+5", ComicGLSurfaceViewActivity.class).get();
        waitFor(() -> b.hasReview);
        back(b);
        // No new dialog was shown: the latest is still d.
        assertSame(d, ShadowDialog.getLatestDialog());
        assertTrue(b.isFinishing());
    }

    @Test
    public void opensTheDetailPageAfterReadingAndDeletesASampleWhenItCloses() throws Exception {
        String detail = store.siteUrl() + "detail/c6";
        pages("d6", 3, 30);
        library("d6", "content_id", "c6", "file_id", "6", "detail_page_url", detail);
        pages("s6", 3, 30);
        library("s6", "content_id", "c6sample", "file_id", "6", "is_sample", 1);
        // A browser that resolves the detail URL, so the VIEW intent has somewhere to go.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(detail)), browser);
        MainActivity main = AppHost.startMain(null).get();

        ActivityController<ComicGLSurfaceViewActivity> c = open(main, "c6+6", ComicGLSurfaceViewActivity.class);
        c.get().findViewById(R.id.back).performClick();
        c.pause().stop().destroy();
        // Closing the full item starts a VIEW intent for its detail page and keeps its folder.
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(detail, next.getDataString());
        assertTrue(new File(dir, "d6").exists());

        // For a sample the bookmark button is hidden, a click only gives the E0018 toast, and its
        // folder is deleted once the reader is destroyed.
        c = open(main, "c6sample+6", ComicGLSurfaceViewActivity.class);
        ImageView mark = c.get().findViewById(R.id.bookmark_change);
        assertEquals(View.GONE, mark.getVisibility());
        mark.performClick();
        assertEquals(c.get().getString(R.string.E0018), toast());
        assertEquals(List.of(), ComicPrefs.getBookmarks(app(), "c6sample"));
        assertTrue(new File(dir, "s6/1.png").exists());
        back(c.get());
        c.pause().stop().destroy();
        assertFalse(new File(dir, "s6").exists());
    }

    @Test
    public void downloadNotificationOpensTheTabletReaderWhenAppConfigSaysTablet() throws Exception {
        // Sets AppConfig's premium field by reflection; the finally block puts it back so the
        // change does not outlive this test.
        Field tablet = AppConfig.class.getDeclaredField("premium");
        tablet.setAccessible(true);
        tablet.set(AppConfig.getInstance(), true);
        try {
            // a purchased comic, its pages kept as encrypted .dog files in a folder, as an unpacked comic
            write(new File(storeDir, "c8/item.properties"), "title=t8\ncontent_type=comic\ndecryption_key=k8\nfile_id=8\n".getBytes());
            // Pages are kept unzipped in a folder, each encrypted with its own file name as IV.
            for (int i = 1; i <= 3; i++) write(new File(dir, "comic/t8/" + i + ".dog"), dog(page(50 + i), "k8", i + ".dog"));
            ContentItem item = AppHost.bought(store, "c8", "comic/t8");
            AppHost.startMain(null);
            // null from checkPlayable means the item may be played.
            assertNull(item.checkPlayable(app())); // as the library asks before it opens a purchased item
            Intent tap = downloadDone(item);
            assertEquals(ComicGLSurfaceTabletViewActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(List.of(51, 52, 53), pageWidths(AppHost.start(ComicGLSurfaceTabletViewActivity.class, tap).get(), 3));
        } finally {
            tablet.set(AppConfig.getInstance(), false);
        }
    }
}
