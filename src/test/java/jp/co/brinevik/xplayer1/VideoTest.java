/*
 * Robolectric tests that drive the app's video screens end to end. Each test builds movie files in
 * the save folder, either plain bytes or bytes behind a 1 MiB head whose first 256 KiB are
 * encrypted with CryptoUtil. It registers matching items with a StoreServer started on demand,
 * then opens them from the library, from a download notification or from a crafted intent. It
 * checks what the shadowed MediaPlayer or VideoView was given, what the app's local HTTP server
 * sends back, and which resume times and bookmarks land in preferences. The helpers must run in
 * order: library or downloaded first, then openFromLibrary or notification, then start, and only
 * then player().
 */
package jp.co.brinevik.xplayer1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.ui.VideoMediaController;
import jp.co.brinevik.xplayer1.utility.CryptoUtil;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;
import jp.co.brinevik.xplayer1.utility.UrlEncoding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import store.StoreServer;

/** Video playback as the app starts it: movies made here, encrypted with the app's CryptoUtil. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * MIB is the head in front of a stored movie and BLOCK is the encrypted prefix of 262144
     * bytes. LENGTH is the 120000 ms duration every shadowed player reports.
     */
    static final int MIB = 1 << 20, BLOCK = 256 << 10, LENGTH = 120000;
    /**
     * Expected data sources are built by appending the URL-encoded absolute path of the file to
     * this base.
     */
    static final String LOCAL = "http://localhost:10081";
    /**
     * Every MediaPlayer created during the test, in creation order, filled by the create listener
     * set in setUp.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Started by the first library call and stopped in tearDown; it stays null in tests that never
     * list an item.
     */
    StoreServer store;
    /**
     * dir is the app's save folder, emptied before each test; content is the store's temporary
     * folder, with one c<id> folder per item.
     */
    File dir, content;
    /**
     * Content ids such as "c101" that passed through library; tearDown requires a store play check
     * for each, so a test that lists an item must also open it from the library.
     */
    final Set<String> listed = new HashSet<>();
    /**
     * Controllers made by start, kept so tearDown can pause any screen a test left alive.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // Every data source reports LENGTH ms with no preparation delay, so players are ready at
        // once and play(LENGTH) always reaches the end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(LENGTH, 0));
        // Recording each new player lets player() reach the one the screen made most recently,
        // even after a restart creates a fresh one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The save folder may still hold files from an earlier test, so every file in it is
        // deleted before the test writes its own.
        dir = AppHost.freshSaveFolder();
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    @After
    public void tearDown() {
        // Removes the store URL that library set, so it does not carry into the next test.
        System.clearProperty("xplayer.site");
        // Null when the test never called library; then listed is empty too.
        if (store != null) {
            store.stop();
        }
        for (String id : listed) { // every purchased item listed was opened past the store's play check
            assertTrue(id, AppHost.askedPlayCheck(store, id));
        }
        // Only screens still alive are paused, including ones a failed assertion left behind.
        for (ActivityController<?> c : screens) {
            if (!c.get().isDestroyed()) {
                c.pause(); // no local server stays for the next test
            }
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Plain movie bytes: a box size (00 00 ..) first. */
    static byte[] movie(int seed) {
        // The length exceeds BLOCK so every movie has a plain tail, and it differs per seed; seed
        // 1 gives 262144 + 4000 + 1 = 266145 bytes.
        byte[] b = new byte[BLOCK + 4000 + seed];
        // A fixed seed makes the same movie each time, so expected bytes can be rebuilt from the
        // seed alone.
        new Random(seed).nextBytes(b);
        // The zeros are set after the random fill, which would otherwise overwrite them.
        b[0] = b[1] = b[2] = 0;
        return b;
    }

    /** A movie as the app stores it: a 1 MiB head, then the movie with its first 256 KiB encrypted. */
    static File dod(File f, byte[] movie, String key) throws Exception {
        // The file is MIB filler bytes followed by the whole movie; a 266145-byte movie gives a
        // file of 1048576 + 266145 = 1314721 bytes.
        byte[] out = new byte[MIB + movie.length];
        new Random(7).nextBytes(out);
        System.arraycopy(movie, 0, out, MIB, movie.length);
        // Only the first BLOCK bytes go through processAesBlock, with the key and the file's name
        // (for example "k101" and "101.dod"); the rest of the movie stays plain.
        byte[] enc = CryptoUtil.processAesBlock(Arrays.copyOf(movie, BLOCK), Cipher.ENCRYPT_MODE, key, f.getName());
        // The ciphertext replaces the plain prefix at offset MIB; arraycopy throws if
        // processAesBlock returns fewer than BLOCK bytes.
        System.arraycopy(enc, 0, out, MIB, BLOCK);
        Files.write(f.toPath(), out);
        return f;
    }

    /**
     * Puts movie c<id> (file <id>, key k<id>, more item.properties lines) into the store stand-in, which starts with
     * the first item, and lists it in the library as bought there.
     */
    ContentItem library(String id, String title, String more) throws Exception {
        // The store and its content folder are made once per test on first use, and xplayer.site
        // points the app at the store until tearDown clears it.
        if (store == null) {
            content = Files.createTempDirectory("store").toFile();
            store = StoreServer.start(content);
            System.setProperty("xplayer.site", store.siteUrl());
        }
        // Making c<id>/thumbnails also makes c<id>, so item.properties can go beside it; the
        // bookmark test later puts a PNG into thumbnails.
        File item = new File(content, "c" + id + "/thumbnails");
        item.mkdirs();
        // more is appended unchanged after the key line, so its own entries must be newline
        // separated. Calling again with the same id rewrites the file, which tests use to get a
        // fresh ContentItem for the notification.
        Files.write(new File(item.getParentFile(), "item.properties").toPath(), ("title=" + title + "\nfile_id=" + id
                + "\ncontent_type=movie\ndecryption_key=k" + id + "\n" + more).getBytes(StandardCharsets.UTF_8));
        // A set, so listing the same id twice still needs only one play check.
        listed.add("c" + id);
        return AppHost.bought(store, "c" + id, null);
    }

    /** A downloaded movie: <id>.dod in the save folder and its library row. */
    File downloaded(String id, String title, byte[] movie, String more) throws Exception {
        // library runs first so the store exists. The .dod is encrypted with k<id>, the same key
        // library writes as decryption_key.
        library(id, title, more);
        return dod(new File(dir, id + ".dod"), movie, "k" + id);
    }

    static void idle() {
        // Runs only main-looper tasks that are already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void play(long ms) {
        // Moves the clock forward by ms while running due tasks. Tests rely on this to advance the
        // shadowed player's position, so play(5000) puts a playing movie at least 5000 ms further
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the app and taps the item with the title in the library; returns the screen it starts. */
    static Intent openFromLibrary(String title) throws InterruptedException {
        MainActivity main = AppHost.startMain(null).get();
        View v = null;
        // Up to two clicks on change_list, each followed by 100 ms of clock, until a TextView with
        // exactly the title appears; if neither finds it, v stays null and the next loop fails
        // with a NullPointerException.
        for (int i = 0; i < 2 && v == null; i++) {
            main.findViewById(R.id.change_list).performClick();
            play(100);
            v = find(main.findViewById(R.id.grid), TextView.class, title);
        }
        // Climbs from the title text to the nearest ancestor with a click listener, which is the
        // cell a user would tap.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // a purchased item opens once the store has answered its play check
        for (int i = 0; i < 100 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        // Unlike the peek above, this consumes the intent, so a later call would not see it again.
        return shadowOf(main).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> cls, String text) {
        // Depth-first in pre-order, returning the first match; a text filter casts to TextView, so
        // it only works when cls is a TextView type.
        if (cls.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) {
            return (T) v;
        }
        // For a view that is not a ViewGroup the condition fails at once and the search ends with
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static <T extends View> T find(Activity a, Class<T> cls) {
        // Searches the whole window from its decor view, with no text filter.
        return find(a.getWindow().getDecorView(), cls, null);
    }

    /** The system's part: the surface of the activity's SurfaceView appears (true) or goes (false). */
    static void surface(Activity a, boolean created) {
        // The callback list is copied first, so callbacks that register or unregister during the
        // call do not disturb the loop; find returns null and this line throws when the screen has
        // no SurfaceView.
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(find(a, SurfaceView.class)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) {
            if (created) {
                cb.surfaceCreated(h);
            } else {
                cb.surfaceDestroyed(h);
            }
        }
        // Runs what the callbacks posted, such as handing the surface to the player.
        idle();
    }

    <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // An explicit component must name cls; an intent without one is started as cls regardless.
        assertEquals(cls.getName(), intent.getComponent() == null ? cls.getName() : intent.getComponent().getClassName());
        ActivityController<T> c = AppHost.start(cls, intent);
        screens.add(c);
        // Screens with a SurfaceView get their surface at once, as the system would give it;
        // screens without one are started as they are.
        if (find(c.get(), SurfaceView.class) != null) {
            surface(c.get(), true);
        }
        return c;
    }

    /** The screen that the notification at the end of the item's download opens. */
    static Intent notification(ContentItem item) {
        // Posts the download-complete notification for the item and reads back the intent held by
        // its PendingIntent. The notification id is the numeric file id ("101" becomes 101), and a
        // non-numeric file id throws NumberFormatException.
        AppHost.downloadService.get().showCompleteNotification("done", item.getTitle(), item.getFileId(), item);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(nm).getNotification(Integer.parseInt(item.getFileId())).contentIntent).getSavedIntent();
    }

    MediaPlayer player() {
        // Throws IndexOutOfBoundsException when no player has been created yet.
        return players.get(players.size() - 1);
    }

    static void tap(Activity a) {
        // Only an ACTION_DOWN at (100, 100), with no ACTION_UP; the tests use it to slide in the
        // control panel.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    /** A finger's tap on the middle of the view, which must show whole on the screen, not cut off by its parent. */
    static void touch(View v) {
        // The 20 ms of clock let pending layout run, so the visible rectangle reflects the
        // laid-out view.
        play(20); // laid out
        Rect r = new Rect();
        // Fails when the view is hidden, off screen, or clipped in width or height.
        assertTrue(v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight());
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share one time and one point, so the pair reads as a tap rather than a long
        // press.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, r.exactCenterX(), r.exactCenterY(), 0));
        }
        idle();
    }

    static byte[] get(String url, String range, int status) throws Exception {
        HttpURLConnection c;
        // the app submits its local server to an executor: give the server's thread time to listen
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("Range", range);
            try {
                c.connect();
                break;
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        // The status is checked before the body is read; for a 4xx answer getInputStream throws
        // IOException, which the past-the-end request relies on.
        assertEquals(status, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The player was handed the url, which the local server answers with the movie (whole, a range). */
    void assertServes(String url, byte[] plain) throws Exception {
        assertEquals(DataSource.toDataSource(url), shadowOf(player()).getDataSource());
        // The whole file comes back with 200. The inclusive range BLOCK-100 to BLOCK+99 is 200
        // bytes, 100 from each side of the encrypted boundary, so decrypted and plain bytes must
        // join exactly.
        assertArrayEquals(plain, get(url, null, 200));
        assertArrayEquals(Arrays.copyOfRange(plain, BLOCK - 100, BLOCK + 100), get(url, "bytes=" + (BLOCK - 100) + "-" + (BLOCK + 99), 206));
    }

    static String resumeTime(String id) {
        // Milliseconds as a string, stored under the content id plus "resume_time", such as
        // "c101resume_time", in the "VideoActivity" preferences file.
        return app().getSharedPreferences("VideoActivity", 0).getString(id + "resume_time", null);
    }

    static Dialog dialog(String text) {
        // Only the most recent dialog is searched; the expected text doubles as the failure
        // message.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(text, find(d.getWindow().getDecorView(), TextView.class, text));
        return d;
    }

    @Test
    public void downloadedMoviesPlayThroughTheLocalServerAndAgainAfterComingBack() throws Exception {
        byte[] one = movie(1);
        File f1 = downloaded("101", "Movie one", one, "");
        ActivityController<VideoActivity> c = start(VideoActivity.class, openFromLibrary("Movie one"));
        // The local URL is LOCAL followed by the URL-encoded absolute path of the .dod file.
        String url = LOCAL + UrlEncoding.urlEncodePath(f1.getPath());
        assertServes(url, one);
        assertTrue(player().isPlaying());
        play(5000);
        int at = player().getCurrentPosition();
        // Five seconds of clock must have moved the shadowed position at least that far.
        assertTrue(at >= 5000);
        // Pause and stop come before the surface goes away, the order the system uses when the
        // screen leaves.
        c.pause().stop();
        surface(c.get(), false);
        // The saved resume time equals the exact position at pause, in milliseconds.
        assertEquals(String.valueOf(at), resumeTime("c101"));
        // On return the new surface makes the screen give the same URL to a new player, which must
        // start at the saved position and play.
        c.restart().start().resume();
        surface(c.get(), true);
        assertServes(url, one);
        assertEquals(at, player().getCurrentPosition());
        assertTrue(player().isPlaying());
        c.pause().stop().destroy();

        // Listing 101 again rewrites its properties and returns a fresh item, whose notification
        // intent must reopen the same file through the same URL.
        c = start(VideoActivity.class, notification(library("101", "Movie one", "")));
        assertServes(url, one);
        // Error what=1 is MediaPlayer's unknown error; the error dialog must appear.
        shadowOf(player()).invokeErrorListener(1, 0);
        String error = c.get().getString(R.string.E0075); // the screen's error dialog shows in its window
        // get() throws when no shown dialog carries the error text.
        assertNotNull(ShadowDialog.getShownDialogs().stream().filter(d -> find(d.getWindow().getDecorView(), TextView.class, error)
                != null).findFirst().get().getWindow().getAttributes().token);
        c.pause().stop().destroy();
    }

    @Test
    public void downloadedHlsMoviePlaysItsPlaylistSegmentsAndKey() throws Exception {
        // The name key for encryptForHls, in the form content id, "+", file id.
        String key = "c201+201";
        // Here the .dod holds a plain playlist with one key line and two segments.
        Files.write(new File(dir, "201.dod").toPath(), ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key\",IV=0x1\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes());
        for (String name : new String[] {"key", "seg0.ts", "seg1.ts"}) {
            // Each name the playlist refers to is stored under the name encryptForHls gives it
            // plus ".dod", with the plain content "<name> bytes".
            Files.write(new File(dir, CryptoUtil.encryptForHls(name, key) + ".dod").toPath(), (name + " bytes").getBytes());
        }
        ContentItem item = library("201", "Hls", "format=hls\n");
        ActivityController<VideoActivity> c = start(VideoActivity.class, openFromLibrary("Hls"));
        // The player is given the same folder and id, but with a .m3u8 name instead of the .dod.
        String url = LOCAL + UrlEncoding.urlEncodePath(dir.getPath() + "/201.m3u8");
        assertEquals(DataSource.toDataSource(url), shadowOf(player()).getDataSource());
        String playlist = new String(get(url, null, 200));
        List<String> got = new ArrayList<>();
        // Group 1 matches every line not starting with '#', which covers the segment names; group
        // 2 matches each URI="..." value. The KEY line comes first, so the key is fetched before
        // the segments.
        Matcher m = Pattern.compile("(?m)^(?!#)(.+)$|URI=\"([^\"]+)\"").matcher(playlist);
        while (m.find()) {
            // Each entry is appended directly to LOCAL, so this holds only when the served
            // playlist lists paths the local server answers.
            got.add(new String(get(LOCAL + (m.group(1) != null ? m.group(1) : m.group(2)), null, 200)));
        }
        assertEquals(List.of("key bytes", "seg0.ts bytes", "seg1.ts bytes"), got);
        c.pause().stop().destroy();
        // Opening from the download notification must give the player the same URL and the same
        // served playlist.
        c = start(VideoActivity.class, notification(item));
        assertEquals(DataSource.toDataSource(url), shadowOf(player()).getDataSource());
        assertEquals(playlist, new String(get(url, null, 200)));
        c.pause().stop().destroy();
    }

    @Test
    public void bookmarksAddListWithThumbnailsPlayFromDeleteAndTheResumePoint() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×6 PNG saved in the store as thumbnails/60.png.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        downloaded("301", "Marked", movie(3), "");
        Files.write(new File(content, "c301/thumbnails/60.png").toPath(), png.toByteArray());
        ActivityController<VideoActivity> c = start(VideoActivity.class, openFromLibrary("Marked"));
        VideoActivity a = c.get();
        // play(65000) then play(10000) reaches 65 s, then 75 s; each tap brings up the controls,
        // and bookmark_add must confirm with the I0008 toast.
        for (int at : new int[] {65000, 10000}) {
            play(at);
            tap(a);
            touch(a.findViewById(R.id.bookmark_add));
            assertEquals(a.getString(R.string.I0008), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText());
        }
        // Bookmarks are stored as whole seconds, comma separated, newest first: "75,65".
        assertEquals("75,65", a.getPreferences(0).getString("c301", null));
        touch(a.findViewById(R.id.bookmark_show));
        play(100);
        GridView grid = find(a, GridView.class);
        assertEquals(2, grid.getChildCount());
        ImageView thumb = grid.getChildAt(0).findViewById(R.id.bookmark_frame);
        // Thumbnails load off the main thread, so real sleeps of up to 200 × 50 ms = 10 s are
        // allowed.
        for (int i = 0; i < 200 && thumb.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(thumb.getDrawable());
        // The first row, at 65 s, was fetched from the store's thumbnail path for file 301 at
        // second 65.
        assertTrue(store.hits().stream().anyMatch(h -> h.path.equals("/download/thumbnail/301/65/")));
        // Rows run in ascending time: the first is 65 s, shown as 00:01:05, although the stored
        // list starts with 75.
        assertEquals("00:01:05", ((TextView) grid.getChildAt(0).findViewById(R.id.bookmark_text)).getText());
        // Deleting the second row (75 s) leaves only "65" stored.
        touch(grid.getChildAt(1).findViewById(R.id.bookmark_del));
        play(100);
        assertEquals("65", a.getPreferences(0).getString("c301", null));
        grid = find(a, GridView.class);
        assertEquals(1, grid.getChildCount());
        // Playing from a bookmark seeks to its second × 1000, here 65000 ms, and returns to the
        // video surface.
        touch(grid.getChildAt(0).findViewById(R.id.bookmark_play));
        idle();
        assertEquals(65000, player().getCurrentPosition());
        assertTrue(player().isPlaying());
        assertNotNull(find(a, SurfaceView.class));
        c.pause().stop().destroy();
        // Destroying right after the seek saves 65000 as the resume point.
        assertEquals("65000", resumeTime("c301"));

        c = start(VideoActivity.class, openFromLibrary("Marked"));
        assertEquals(65000, player().getCurrentPosition());
        // From 65000 ms, a full LENGTH of clock reaches the end; completion finishes the screen
        // and resets the resume time to "0".
        play(LENGTH);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals("0", resumeTime("c301"));
    }

    @Test
    public void sampleLocalAndStreamedVideosPlayInSampleVideoActivity() throws Exception {
        // A plain mp4 in the save folder, listed by its file name; the space checks that the path
        // reaches VideoView URL-encoded.
        File clip = new File(dir, "my clip.mp4");
        Files.write(clip.toPath(), movie(4));
        ActivityController<SampleVideoActivity> c = start(SampleVideoActivity.class, openFromLibrary("my clip.mp4"));
        assertEquals(UrlEncoding.urlEncodePath(clip.getPath()), shadowOf(find(c.get(), VideoView.class)).getVideoPath());
        c.pause().stop().destroy();

        // is_sample=1 makes the library open SampleVideoActivity with the .dod path itself.
        downloaded("401", "Sample", movie(5), "is_sample=1\n");
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(store.siteUrl() + "detail/c401"));
        // Registering a handler for the detail URL lets the completion step start it.
        ResolveInfo browser = new ResolveInfo(); // a browser is installed
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(browse, browser);
        c = start(SampleVideoActivity.class, openFromLibrary("Sample"));
        VideoView view = find(c.get(), VideoView.class);
        assertEquals(UrlEncoding.urlEncodePath(dir.getPath() + "/401.dod"), shadowOf(view).getVideoPath());
        // Completion must finish the screen and open the store's detail page for c401.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals(browse.getData(), shadowOf(c.get()).getNextStartedActivity().getData());

        String web = "http://127.0.0.1:9/download/c9/clip.mp4";
        MainActivity main = AppHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("xplayer://streaming/" + web))).get();
        c = start(SampleVideoActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(web, shadowOf(find(c.get(), VideoView.class)).getVideoURIString());
        c.pause().stop().destroy();
    }

    @Test
    public void vrMoviesPlayWithTheGoggleDialogCompletionResumeAndLoadError() throws Exception {
        byte[] one = movie(6);
        File f = downloaded("501", "Vr", one, "is_vr=true\nvr_type=over_under\n");
        ActivityController<VideoActivity> c = start(VideoActivity.class, openFromLibrary("Vr"));
        DougakanVrVideoView vr = find(c.get(), DougakanVrVideoView.class);
        String url = LOCAL + UrlEncoding.urlEncodePath(f.getPath());
        assertServes(url, one);
        // The over_under layout sets scaleY 2 on the first child; mono keeps 1, as checked for the
        // sample below.
        assertEquals(2f, vr.getChildAt(0).getScaleY(), 0);
        assertTrue(player().isPlaying());
        tap(c.get());
        play(500);
        assertTrue(c.get().findViewById(R.id.pause).isShown()); // the panel that a tap slid in stays
        // The goggle button is the VR view's third child.
        View goggle = vr.getChildAt(2);
        goggle.performClick();
        Dialog d = dialog(c.get().getString(R.string.goggle_message));
        find(d.getWindow().getDecorView(), TextView.class, c.get().getString(R.string.dialog_close)).performClick();
        // Two more clicks after closing must leave the same dialog latest and hidden, so they show
        // no new dialog.
        goggle.performClick();
        goggle.performClick();
        assertTrue(d == ShadowDialog.getLatestDialog() && !d.isShowing());
        play(5000);
        int at = player().getCurrentPosition();
        c.pause().stop();
        assertEquals(String.valueOf(at), resumeTime("c501"));
        c.restart().start().resume();
        assertEquals(at, player().getCurrentPosition());
        assertServes(url, one);
        assertTrue(player().isPlaying());
        // The resumed player runs to the end, so the screen finishes and the resume time becomes
        // "0".
        play(LENGTH);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals("0", resumeTime("c501"));
        // Reopening from the notification keeps the over_under scale.
        c = start(VideoActivity.class, notification(library("501", "Vr", "is_vr=true\nvr_type=over_under\n")));
        assertEquals(2f, find(c.get(), DougakanVrVideoView.class).getChildAt(0).getScaleY(), 0);
        c.pause().stop().destroy();

        downloaded("502", "Vr sample", movie(7), "is_sample=1\nis_vr=true\nvr_type=mono\n");
        ActivityController<SampleVideoActivity> s = start(SampleVideoActivity.class, openFromLibrary("Vr sample"));
        vr = find(s.get(), DougakanVrVideoView.class);
        assertEquals(DataSource.toDataSource("file://" + dir.getPath() + "/502.dod"), shadowOf(player()).getDataSource());
        assertEquals(1f, vr.getChildAt(0).getScaleY(), 0);
        // Pausing and resuming the sample screen must leave it playing.
        s.pause().resume();
        assertTrue(player().isPlaying());
        vr.getChildAt(2).performClick();
        dialog("ゴーグルモードに切り替えます。\n端末を横向きにしてゴーグルに装着して下さい。");
        shadowOf(player()).invokeErrorListener(1, 0);
        idle();
        // The load-error dialog appears only after a delay, so a real 1.5 s sleep is followed by
        // another idle; its exit button returns to MainActivity and finishes the screen.
        Thread.sleep(1500);
        idle();
        find(dialog("ファイルの読み込みエラーが発生しました。アプリを終了します。").getWindow().getDecorView(), TextView.class, "終了").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(s.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(s.get().isFinishing());
    }

    @Test
    public void controllersPlayPauseSeekSkipAndCycleTheOrientation() throws Exception {
        downloaded("601", "Controlled", movie(8), "");
        ActivityController<VideoActivity> c = start(VideoActivity.class, openFromLibrary("Controlled"));
        VideoActivity a = c.get();
        // Forty seconds in, so one rewind lands above zero and the next one is clamped.
        play(40000);
        tap(a);
        play(500);
        assertTrue(a.findViewById(R.id.pause).isShown()); // the controls that a tap slid in stay
        touch(a.findViewById(R.id.pause));
        assertFalse(player().isPlaying());
        for (int[] icon : new int[][] {{R.id.pause_image, R.id.pause}, {R.id.orientation_image, R.id.orientation}}) {
            assertTrue(a.findViewById(icon[0]).getZ() >= a.findViewById(icon[1]).getZ()); // the icon shows on its button
        }
        assertEquals(R.drawable.media_play, shadowOf(((ImageView) a.findViewById(R.id.pause_image)).getDrawable()).getCreatedFromResId());
        int at = player().getCurrentPosition();
        touch(a.findViewById(R.id.ffwd));
        idle();
        // Fast forward adds 30000 ms to the paused position.
        assertEquals(at + 30000, player().getCurrentPosition());
        // Rewinds step back by 30 s and stop at 0: from at + 30000 to at, then at - 30000; at is
        // about 40500, so the third step would go negative and lands on 0.
        for (int to : new int[] {at, at - 30000, 0}) {
            touch(a.findViewById(R.id.rew));
            idle();
            assertEquals(to, player().getCurrentPosition());
        }
        touch(a.findViewById(R.id.pause));
        assertTrue(player().isPlaying());
        SeekBar bar = a.findViewById(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Starting a drag pauses playback; progress 250 must seek to LENGTH / 4 = 30000 ms, and
        // releasing resumes playback.
        drag.onStartTrackingTouch(bar);
        assertFalse(player().isPlaying());
        drag.onProgressChanged(bar, 250, true);
        idle();
        assertEquals(LENGTH / 4, player().getCurrentPosition());
        drag.onStopTrackingTouch(bar);
        assertTrue(player().isPlaying());
        // Each tap on orientation cycles landscape, portrait, unspecified, and the saved movie
        // orientation setting follows as 1, 2, 0.
        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED};
        for (int i = 0; i < 3; i++) {
            touch(a.findViewById(R.id.orientation));
            assertEquals(orientations[i], a.getRequestedOrientation());
            assertEquals((i + 1) % 3, SettingPrefs.getMovieOrientation(a, -1));
        }
        c.pause().stop().destroy();

        File clip = new File(dir, "clip.mp4");
        Files.write(clip.toPath(), movie(9));
        ActivityController<SampleVideoActivity> s = start(SampleVideoActivity.class, openFromLibrary("clip.mp4"));
        VideoView view = find(s.get(), VideoView.class);
        // SampleVideoActivity's VideoView holds a VideoMediaController in its mMediaController
        // field; anchoring it to the view attaches the controller's views.
        VideoMediaController mc = ReflectionHelpers.getField(view, "mMediaController");
        mc.setAnchorView(view);
        ((ViewGroup) mc.findViewById(1).getParent()).getChildAt(0).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, s.get().getRequestedOrientation());
        assertEquals(R.drawable.media_orientation_landscape, shadowOf(((ImageView) mc.findViewById(1)).getDrawable()).getCreatedFromResId());
        s.pause().stop().destroy();
    }

    @Test
    public void modesStreamThroughVideoHttpServerPlayAnHlsUrlAndPatchALocalFileInPlace() throws Exception {
        byte[] plain = movie(10);
        ContentItem item = library("701", "Streamed", "");
        Files.write(new File(content, "c701/a.mp4").toPath(), plain);
        // A null result means the item is playable.
        assertNull(item.checkPlayable(app())); // as the library asks before it opens a purchased item
        // Mode 2 streams from the store, and the local server answers under /701, the filename
        // extra.
        Intent streaming = new Intent(app(), VideoActivity.class).putExtra("id", "c701").putExtra("content_id", "701")
                .putExtra("filename", "701").putExtra("decryption_key", "k701").putExtra("mode", 2);
        ActivityController<VideoActivity> c = start(VideoActivity.class, streaming);
        assertServes(LOCAL + "/701", plain);
        // Open-ended ranges must run to the movie's end, both when they start past the encrypted
        // block and when they start inside it.
        assertArrayEquals(Arrays.copyOfRange(plain, BLOCK + 10, plain.length), get(LOCAL + "/701", "bytes=" + (BLOCK + 10) + "-", 206));
        assertArrayEquals(Arrays.copyOfRange(plain, 10, plain.length), get(LOCAL + "/701", "bytes=10-", 206));
        c.pause().stop().destroy();
        c = start(VideoActivity.class, new Intent(streaming).putExtra("is_vr", true));
        assertServes(LOCAL + "/701", plain);
        try {
            get(LOCAL + "/701", "bytes=" + MIB + "-", 416); // past the end: this request fails, the server serves on
        } catch (IOException e) {
        }
        assertServes(LOCAL + "/701", plain);
        // A full stop and restart cycle must bring the local server back with the same URL.
        c.pause().stop().restart().start().resume();
        assertServes(LOCAL + "/701", plain);
        c.pause().stop().destroy();

        String hls = store.siteUrl() + "download/c9/index.m3u8";
        // Mode 4 hands the url extra straight to the player.
        c = start(VideoActivity.class, new Intent(streaming).putExtra("mode", 4).putExtra("url", hls));
        assertEquals(DataSource.toDataSource(hls), shadowOf(player()).getDataSource());
        c.pause().stop().destroy();

        byte[] movie = movie(11);
        // Mode 0 plays the file given by filepath without the local server.
        File f = dod(new File(dir, "701.dod"), movie, "k701");
        byte[] stored = Files.readAllBytes(f.toPath());
        c = start(VideoActivity.class, new Intent(app(), VideoActivity.class).putExtra("id", "c701").putExtra("content_id", "701")
                .putExtra("filepath", f.getPath()).putExtra("decryption_key", "k701").putExtra("mode", 0));
        // While the movie plays, the file past the MIB head holds the plain movie.
        assertArrayEquals(movie, Arrays.copyOfRange(Files.readAllBytes(f.toPath()), MIB, (int) f.length()));
        assertTrue(player().isPlaying());
        c.pause();
        // After pause the file is exactly as stored again, head and encrypted block included.
        assertArrayEquals(stored, Files.readAllBytes(f.toPath()));
        c.stop().destroy();
    }

    @Test
    public void orientationScreenWaitsForLandscapeThenHandsTheExtrasToThePlayer() throws Exception {
        Intent in = new Intent(app(), OrientationVideoActivity.class).putExtra("filepath", "/x/801.dod").putExtra("filename", "801")
                .putExtra("id", "c801").putExtra("content_id", "801").putExtra("decryption_key", "k801").putExtra("is_vr", true)
                .putExtra("vr_type", "mono").putExtra("AppEnd", true);
        ActivityController<OrientationVideoActivity> c = AppHost.start(OrientationVideoActivity.class, in);
        // The screen checks orientation after a delay, so a real sleep is followed by idle; while
        // in portrait it only requests landscape and starts nothing.
        Thread.sleep(900);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, c.get().getRequestedOrientation());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        // The landscape qualifier plus a configuration change lets the next delayed check start
        // VideoActivity.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        Thread.sleep(900);
        idle();
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        // Every extra is passed on unchanged, and resume=true is added.
        for (String k : in.getExtras().keySet()) {
            assertEquals(k, in.getExtras().get(k), next.getExtras().get(k));
        }
        assertTrue(next.getBooleanExtra("resume", false));
        assertTrue(c.get().isFinishing());

        // With is_sample the screen starts SampleVideoActivity instead, passing file, is_vr and
        // AppEnd through.
        c = AppHost.start(OrientationVideoActivity.class, new Intent(in).putExtra("is_sample", true).putExtra("file", "/x/802.dod"));
        Thread.sleep(900);
        idle();
        next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SampleVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/x/802.dod", next.getStringExtra("file"));
        assertTrue(next.getBooleanExtra("is_vr", false) && next.getBooleanExtra("AppEnd", false));
    }
}
