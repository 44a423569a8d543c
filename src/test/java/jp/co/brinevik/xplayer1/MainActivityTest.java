/*
 * Drives the library screen end to end under Robolectric. Each test builds files, library rows or
 * store purchases in a fresh save folder, starts MainActivity through AppHost, then acts on its
 * views and checks the rows, dialogs, stored settings and started screens. Helpers read the list
 * back by title, answer the latest dialog and advance the main looper, and waitFor polls for up to
 * about 15 seconds for work done on other threads. Download tests share a loopback ServerSocket
 * whose accepted sockets are held unanswered, so each download stays open until a test writes a
 * response with send. tearDown must close those sockets and end the download worker before the
 * next test.
 */
package jp.co.brinevik.xplayer1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.brinevik.xplayer1.adapter.LibraryAdapter;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.config.CategoryMaps;
import jp.co.brinevik.xplayer1.content.ContentGroup;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.database.LibraryDao;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import store.StoreServer;

/** The library screen's jobs, run from MainActivity as the app starts it, on items made here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w300dp-h1600dp")
public class MainActivityTest {
    /**
     * The save folder that setUp makes fresh for each test; every helper that writes files
     * resolves its names against it.
     */
    private File dir;
    /**
     * Non-null only after downloading ran, and tearDown takes that as the sign that the download
     * service and its worker need shutting down.
     */
    private ServerSocket server;
    private StoreServer store;
    /**
     * Sockets the accept thread has taken but never answered. The list is synchronized because
     * that thread adds to it while test code reads size and get.
     */
    private final List<Socket> held = Collections.synchronizedList(new ArrayList<Socket>());

    @Before
    public void setUp() {
        dir = AppHost.freshSaveFolder();
        // Registers 1 << 20 = 1048576 total, free and available blocks for the folder, so StatFs
        // queries on it under Robolectric return those counts.
        ShadowStatFs.registerStats(dir, 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() throws Exception {
        if (store != null) {
            store.stop();
        }
        if (server != null) {
            // The queue is cleared first, so that when closing the sockets makes the running
            // download fail, the worker has no waiting item left to start.
            queue().clear();
            server.close();
            for (Socket s : held) {
                s.close();
            }
            // the service's worker must not outlive the test, and touch the next one's files
            AppHost.downloadService.destroy();
            // Joins every DownloadWorker thread alive in the JVM for up to 5 seconds each; a
            // worker still running after that does not fail the test.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof DownloadService.DownloadWorker) {
                    t.join(5000);
                }
            }
        }
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs the main-looper tasks that fall due within the next 100 ms of simulated time, which
        // delivers posted list refreshes and dialog work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 150 rounds of a real 100 ms sleep plus a looper idle, about 15 seconds in all. The
        // final assert makes a timeout fail instead of falling through.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private File file(String name, int size) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        // Writes size zero bytes, so only the name and length are set; for example, file("a.mp4",
        // 300) gives a 300-byte file.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    static File picture(File f) throws IOException {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // A real 4x4 PNG, so code that decodes covers gets a valid image rather than empty
            // bytes.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private File picture(String name) throws IOException {
        return picture(new File(dir, name));
    }

    private void zip(String name) throws IOException {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
            // An archive holding one image entry, listed by the scan as book.zip.
            z.putNextEntry(new ZipEntry("001.png"));
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, z);
        }
    }

    /** An item of the store's content data, kept in the library as the app keeps it, with its file saved. */
    private void bought(String json, String file) throws Exception {
        ContentItem item = new ContentItem();
        // org.json's parser accepts the unquoted keys and single-quoted strings used in the tests'
        // JSON.
        item.parseJson(new JSONObject(json));
        // The row is saved first; the file name passed in is then written, relative to the save
        // folder, with 10 bytes.
        item.saveToLibrary(app(), true);
        file(file, 10);
    }

    /** A library row for a file of the save folder that the folder scan does not add itself. */
    private void kept(String name) {
        ContentItem item = new ContentItem();
        // The content id, title and file path all take the bare name, so the list shows that name
        // and opening the row resolves the name against the save folder.
        item.setContentId(name);
        item.setTitle(name);
        item.setFilePath(name);
        item.saveToLibrary(app(), true);
    }

    static MainActivity inList() {
        // The mode is a stored setting, so it must be written before the start for the first
        // layout to be the list.
        SettingPrefs.setListMode(app(), CategoryMaps.Kind.LIST);
        return AppHost.startMain(null).get();
    }

    /** The rows on screen in list mode, by the title they show. */
    static Map<String, View> rows(MainActivity a) {
        // Idling first lets pending refreshes lay out before the children are read.
        idle();
        ListView list = a.findViewById(R.id.grid);
        Map<String, View> rows = new LinkedHashMap<>();
        // Only laid-out children are counted, so rows past the visible height would be missing;
        // the 1600dp-tall screen in the class config leaves room for every row these tests make.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            // Children with no title view are skipped, and a repeated title keeps the last row
            // seen.
            if (t != null) {
                rows.put(t.getText().toString(), list.getChildAt(i));
            }
        }
        return rows;
    }

    static View row(MainActivity a, String title) {
        return rows(a).get(title);
    }

    static List<String> shown(MainActivity a) {
        return new ArrayList<>(rows(a).keySet());
    }

    static String text(View row, int id) {
        TextView t = row.findViewById(id);
        // A field that is not visible reads as the empty string, so a hidden label compares equal
        // to "".
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown, the latest is no longer showing, or it has no
        // message view; assertNull(dialog()) therefore means no message dialog is on screen.
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.message);
        return t == null ? null : t.getText().toString();
    }

    static void answer(int button) {
        // Clicks a button of the latest dialog by view id, such as R.id.positiveButton, then idles
        // so the effects of the click run.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    static LibraryAdapter adapter(MainActivity a) {
        return (LibraryAdapter) ((android.widget.HeaderViewListAdapter) ((ListView) a.findViewById(R.id.grid)).getAdapter())
                .getWrappedAdapter();
    }

    /** The view that shows the item, as the adapter keeps it for progress. */
    static View cell(MainActivity a, String key) {
        // The raw viewCache is cast to a map. The keys used here take the form content id, '+',
        // file id, for example "cA+fA", or "song.mp3+" for a local file whose file id is empty.
        return ((Map<String, View>) adapter(a).viewCache).get(key);
    }

    static List queue() throws Exception {
        // Binds to the running DownloadService in-process and returns its download list; tests
        // clear that list to empty the queue.
        return IDownloadService.Stub.asInterface(AppHost.downloadService.get().onBind(
                new Intent(IDownloadService.class.getName()))).getDownloads();
    }

    /** Two bought movies fetched over Wi-Fi from a server that holds its answers: A downloads, B waits. */
    private MainActivity downloading() throws Exception {
        // Port 0 takes any free port on the loopback address, with a backlog of 50.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept thread only collects sockets and never replies. It ends when closing the
        // server makes accept throw.
        new Thread(() -> {
            try {
                while (true) {
                    held.add(server.accept());
                }
            } catch (IOException e) {
            }
        }).start();
        for (String id : new String[] {"A", "B"}) {
            // For id A this saves content cA, file fA and a URL to this server's /A path, plus a
            // 10-byte partial file fA.dod.downloading.
            bought("{content_id:'c" + id + "',file_id:'f" + id + "',title:'" + id + "',content_type:'movie',decryption_key:'k',"
                    + "download_url:'http://127.0.0.1:" + server.getLocalPort() + "/" + id + "'}", "f" + id + ".dod.downloading");
        }
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        MainActivity a = inList();
        row(a, "A").performClick();
        // Tapping only asks for the service to start; runStartedServices delivers that start so
        // the service takes the item.
        AppHost.runStartedServices();
        // Waits until A has connected before tapping B, so A is the running download and B waits
        // behind it.
        waitFor(() -> held.size() == 1);
        row(a, "B").performClick();
        AppHost.runStartedServices();
        assertEquals(2, a.countDownloads());
        // the service's news of each queued item refreshes the list a second later
        Thread.sleep(1200);
        idle();
        return a;
    }

    /**
     * Writes a status line and a Content-Length header, then sent zero bytes. Sending fewer bytes
     * than length keeps the transfer open; send(s, 200, 200000, 70000), for example, leaves 130000
     * bytes outstanding.
     */
    static void send(Socket s, int status, int length, int sent) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + length + "\r\n\r\n").getBytes());
        out.write(new byte[sent]);
        out.flush();
    }

    // Job 1
    @Test
    public void startUsesTheFolderOfTheKeyFileAndListensToTheDownloadService() throws Exception {
        File other = new File(dir, "other");
        picture(new File(other, "book/001.png"));
        // The key file holds the folder path with a trailing slash, and the start takes it as
        // AppConfig.saveDirectory exactly as written.
        FileUtils.writeKeyFile(other.getPath() + "/");
        MainActivity a = AppHost.startMain(null).get();
        assertEquals(other.getPath() + "/", AppConfig.saveDirectory);
        assertEquals(List.of("book"), MainActivityStartTest.shownTitles(a));
        assertNull(dialog());
        // Exactly one registered callback shows that the start registered the activity with the
        // download service.
        assertEquals(1, AppHost.downloadService.get().callbackList.getRegisteredCallbackCount());
    }

    @Test
    public void anUnusableKeyFileFolderIsResetWithE0071AndARefusedPermissionEndsTheApp() throws Exception {
        // The key file names a plain file rather than a folder, so the start falls back to the
        // default save directory and shows E0071.
        FileUtils.writeKeyFile(file("plain", 1).getPath() + "/");
        MainActivity a = AppHost.start(MainActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(a.getString(R.string.E0071), dialog());
        assertEquals(AppConfig.defaultSaveDirectory, AppConfig.saveDirectory);
        // The start asks for storage permission with request code 0; the refusal below answers
        // that request and finishes the activity.
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }

    // Job 2
    @Test
    public void browseShowsEachKindOnShelvesOrInAListAndTheToggleIsKept() throws Exception {
        picture("comic/001.png");
        picture("comic/002.png");
        // .hidden and notes.txt are made but left out of the expected set, so the scan lists
        // neither the dot folder nor the text file.
        picture(".hidden/001.png");
        String clip = file("clip.mp4", 30).getPath();
        file("song.mp3", 20);
        file("notes.txt", 5);
        zip("book.zip");
        // The shadow retriever answers only for paths registered with it, so the clip's size,
        // duration and first frame are set up here for its thumbnail.
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "4");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "4");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(clip, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        MainActivity a = AppHost.startMain(null).get();
        Set<String> all = Set.of("comic", "clip.mp4", "song.mp3", "book.zip");
        assertEquals(all, new HashSet<>(MainActivityStartTest.shownTitles(a)));
        // shelves of as many 83dp covers as the screen is wide
        android.util.DisplayMetrics m = a.getResources().getDisplayMetrics();
        // Width divided by 83dp in pixels, truncated: at 300dp wide that is 300 / 83 = 3 columns,
        // leaving 4 - 3 = 1 item on the second shelf.
        int columns = (int) (m.widthPixels / (83 * m.density));
        assertEquals(columns, BaseActivity.columnCount);
        assertEquals(columns, ((ContentGroup) adapter(a).getItem(0)).items.size());
        assertEquals(4 - columns, ((ContentGroup) adapter(a).getItem(1)).items.size());
        // covers: the music note, the folder's first image, the video's thumbnail
        View note = cell(a, "song.mp3+").findViewById(R.id.cover);
        assertEquals(R.drawable.onpu, shadowOf(((android.widget.ImageView) note).getDrawable()).getCreatedFromResId());
        ContentItem comic = new ContentItem();
        // Reads the saved library row back by content id with an empty file id, to see which cover
        // the scan recorded.
        comic.loadFromLibrary(a, "comic", "");
        assertEquals(new File(dir, "comic/001.png").getPath(), comic.getCoverPath());
        ContentItem video = new ContentItem();
        video.loadFromLibrary(a, "clip.mp4", "");
        // The video's cover is a file the app wrote, so a non-zero length shows that a thumbnail
        // was saved.
        assertTrue(new File(video.getCoverPath()).length() > 0);
        assertNotNull(((android.widget.ImageView) cell(a, "clip.mp4+").findViewById(R.id.cover)).getDrawable());
        // the toggle switches to the list, which the next start keeps, and back
        a.findViewById(R.id.change_list).performClick();
        assertEquals(CategoryMaps.Kind.LIST, SettingPrefs.getListMode(a));
        assertEquals(a.getString(R.string.grid_string), ((TextView) a.findViewById(R.id.change_list_text)).getText().toString());
        assertEquals(all, new HashSet<>(shown(a)));
        // A second start reads the stored mode and opens in the list, with all four rows shown.
        MainActivity again = AppHost.startMain(null).get();
        assertEquals(4, shown(again).size());
        again.findViewById(R.id.change_list).performClick();
        assertEquals(CategoryMaps.Kind.GRID, SettingPrefs.getListMode(again));
        assertEquals(again.getString(R.string.list_string), ((TextView) again.findViewById(R.id.change_list_text)).getText().toString());
        assertEquals(columns, ((ContentGroup) adapter(again).getItem(0)).items.size());
    }

    // Job 3
    @Test
    public void tabsFilterTheListAndTheChosenTabStaysOnReturn() throws Exception {
        picture("comic/001.png");
        file("clip.mp4", 10);
        file("song.mp3", 10);
        SettingPrefs.setListMode(app(), CategoryMaps.Kind.LIST);
        ActivityController<MainActivity> c = AppHost.startMain(null);
        MainActivity a = c.get();
        // Each tab click filters the list: the movie tab keeps only the video, and the comic tab
        // keeps only the image folder.
        a.findViewById(R.id.minitab_movie).performClick();
        assertEquals(List.of("clip.mp4"), shown(a));
        a.findViewById(R.id.minitab_comic).performClick();
        assertEquals(List.of("comic"), shown(a));
        // back from the viewer with a reload asked for
        row(a, "comic").performClick();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        // Pause, result, resume mirrors coming back from the viewer with a reload requested. The
        // comic tab chosen before stays in force after the reload.
        c.pause();
        shadowOf(a).receiveResult(viewer, Activity.RESULT_OK, new Intent().putExtra("is_reload", true));
        c.resume();
        assertEquals(List.of("comic"), shown(a));
        for (int id : new int[] {R.id.minitab_all, R.id.minitab_movie, R.id.minitab_comic}) {
            // The chosen tab draws button_tab_enable and the others draw button_tab_selected.
            assertEquals(id == R.id.minitab_comic ? R.drawable.button_tab_enable : R.drawable.button_tab_selected,
                    shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId());
        }
        a.findViewById(R.id.minitab_all).performClick();
        assertEquals(3, shown(a).size());
    }

    // Job 4
    @Test
    public void searchFindsByWhatTheListShowsInEitherKana() throws Exception {
        file("my file.mp4", 10);
        picture("あさがお/001.png");
        bought("{content_id:'c1',file_id:'f1',title:'Book',content_type:'comic',decryption_key:'key-c1',"
                + "casts:[{cast_name:'山田花子',cast_kana:'ヤマダハナコ'}],label_name:'ラベルA',directors:[{director_name:'監督B'}],"
                + "series_name:'シリーズC',tags:[{tag_name:'タグD'}]}", "c1.zip");
        MainActivity a = inList();
        EditText search = a.findViewById(R.id.search_text_list);
        // Each pair is a query and the one title expected, or null for no rows. Matching ignores
        // the kana script and letter case, and reaches a bought item's cast kana, label, director,
        // series and tag names.
        String[][] cases = {{"my file", "my file.mp4"}, {"アサガオ", "あさがお"}, {"やまだ", "Book"}, {"らべるa", "Book"},
            {"監督b", "Book"}, {"しりーず", "Book"}, {"タグD", "Book"}, {"none", null}};
        for (String[] q : cases) {
            search.setText(q[0]);
            // The query is passed as the assertion message, so a failing case names itself.
            assertEquals(q[0], q[1] == null ? List.of() : List.of(q[1]), shown(a));
        }
        a.findViewById(R.id.search_delete_button).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(3, shown(a).size());
        // No log line may contain the decryption key set on the bought item.
        assertFalse(org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(l -> String.valueOf(l.msg).contains("key-c1")));
    }

    // Job 5
    @Test
    public void sortPopupStoresTheOrderThatTheLibraryIsReadIn() throws Exception {
        file("a.mp4", 300);
        file("b.mp4", 100);
        file("c.mp4", 200);
        MainActivity a = inList();
        // Written after the start, so it shows up only once the tab click reads the folder again,
        // and it is then listed first.
        file("new.mp4", 50);
        a.findViewById(R.id.minitab_all).performClick();
        assertEquals("new.mp4", shown(a).get(0));
        // Choice 2 lists by size descending (300, 200, 100, 50) and choice 3 by size ascending.
        String[][] orders = {{"a.mp4", "c.mp4", "b.mp4", "new.mp4"}, {"new.mp4", "b.mp4", "c.mp4", "a.mp4"}};
        for (int choice = 2; choice < 4; choice++) {
            a.findViewById(R.id.sort_button).performClick();
            ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
            assertEquals(4, menu.getCount());
            menu.performItemClick(null, choice, choice);
            // Choice 2 stores sort item 7 and choice 3 stores 6; the list is then read again in
            // the stored order.
            assertEquals(choice == 2 ? 7 : 6, SettingPrefs.getSortItem(a));
            assertEquals(List.of(orders[choice - 2]), shown(a));
        }
    }

    // Job 6
    @Test
    public void openingAnItemStartsItsScreenWithTheExtrasItReads() throws Exception {
        // The save directory ends with a separator, so the expected paths are built by plain
        // concatenation.
        String d = AppConfig.saveDirectory;
        picture("photo.png");
        // Loose images, text files and the .dog page folder get library rows through kept; the
        // other local items come from the scan.
        kept("photo.png");
        file("song.mp3", 10);
        file("clip.mp4", 10);
        picture("comic/001.png");
        file("pages/001.dog", 10);
        kept("pages");
        zip("book.zip");
        file("readme.txt", 10);
        kept("readme.txt");
        // The store serves a purchase described by item.properties in a folder named for its
        // content id. bought registers it, and fM.dod is the purchase's saved file.
        File shop = new File(Files.createTempDirectory("store").toFile(), "cM");
        shop.mkdirs();
        Files.write(new File(shop, "item.properties").toPath(),
                "title=M\nfile_id=fM\ncontent_type=movie\ndecryption_key=k\nis_vr=true\nvr_type=sbs\n".getBytes());
        store = StoreServer.start(shop.getParentFile());
        AppHost.bought(store, "cM", null);
        file("fM.dod", 10);
        bought("{content_id:'cS',file_id:'fS',title:'S',content_type:'comic',decryption_key:'k',subcategory_code:'av',"
                + "paid_datetime:null}", "cS.zip");
        MainActivity a = inList();
        open(a, "S", ComicGLSurfaceViewActivity.class); // a row without a purchase date opens too
        Intent next = open(a, "photo.png", ImageActivity.class);
        assertEquals(d + "photo.png", next.getStringExtra("file_path"));
        next = open(a, "song.mp3", MusicPlayerActivity.class);
        assertEquals("song.mp3", next.getStringExtra("title"));
        assertEquals(d + "song.mp3", next.getStringExtra("file_path"));
        assertEquals(d + "clip.mp4", open(a, "clip.mp4", SampleVideoActivity.class).getStringExtra("file"));
        for (String comic : new String[] {"comic", "pages", "book.zip"}) {
            next = open(a, comic, ComicGLSurfaceViewActivity.class);
            assertEquals(d + comic, next.getStringExtra("file_path"));
            assertEquals(comic, next.getStringExtra("content_id"));
            assertEquals("", next.getStringExtra("user_id"));
            assertFalse(next.getBooleanExtra("is_sample", true) || next.getBooleanExtra("AppEnd", true));
        }
        // The purchased movie's extras come from the store data: filepath is built from the file
        // id, id carries the content id, and content_id carries the file id.
        next = open(a, "M", VideoActivity.class);
        assertEquals(d + "fM.dod", next.getStringExtra("filepath"));
        assertEquals("cM", next.getStringExtra("id"));
        assertEquals("fM", next.getStringExtra("content_id"));
        assertEquals("k", next.getStringExtra("decryption_key"));
        assertTrue(next.getBooleanExtra("is_vr", false));
        assertEquals("sbs", next.getStringExtra("vr_type"));
        // The open waited for the store's play check, which the server recorded for cM.
        assertTrue(AppHost.askedPlayCheck(store, "cM"));
        // A text file starts no screen and shows W0005 instead.
        assertNull(open(a, "readme.txt", null));
        assertEquals(a.getString(R.string.W0005), dialog());
    }

    /** Taps the row and returns the screen started for it, which must be of the class given. */
    static Intent open(MainActivity a, String title, Class<?> screen) throws InterruptedException {
        row(a, title).performClick();
        if (screen != null) { // a purchased item opens once the store has answered its play check
            waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        }
        Intent next = shadowOf(a).getNextStartedActivity();
        // Compares class names; both sides are null when no screen is expected and none was
        // started.
        assertEquals(screen == null ? null : screen.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    // Job 7
    @Test
    public void editModeDeletesOnlyAfterAskingAndReportsAFailure() throws Exception {
        picture("comic/001.png");
        picture("comic/002.png");
        File gone = file("gone.mp4", 10);
        file("clip.mp4", 10);
        MainActivity a = inList();
        // Delete buttons stay hidden until edit mode is turned on.
        assertEquals(View.GONE, row(a, "comic").findViewById(R.id.delete).getVisibility());
        a.findViewById(R.id.edit).performClick();
        row(a, "comic").findViewById(R.id.delete).performClick();
        assertEquals(a.getString(R.string.dialog_delete_message), dialog());
        // Answering no keeps the folder. The next ask, answered yes, removes the folder, the row
        // and the library entry.
        answer(R.id.negativeButton);
        assertTrue(new File(dir, "comic").exists());
        row(a, "comic").findViewById(R.id.delete).performClick();
        answer(R.id.positiveButton);
        waitFor(() -> !shown(a).contains("comic"));
        assertFalse(new File(dir, "comic").exists());
        assertNull(new LibraryDao(a).findByIds("comic", ""));
        // a file gone before the answer cannot be deleted
        row(a, "gone.mp4").findViewById(R.id.delete).performClick();
        // The file is removed between the question and the answer, so the delete fails and E0072
        // is shown; that dialog is then dismissed.
        gone.delete();
        answer(R.id.positiveButton);
        waitFor(() -> a.getString(R.string.E0072).equals(dialog()));
        answer(R.id.positiveButton);
        assertEquals(List.of("clip.mp4"), shown(a));
    }

    @Test
    public void deletingInEditModeStopsTheRunningDownloadAndDequeuesOnlyOnYes() throws Exception {
        MainActivity a = downloading();
        a.findViewById(R.id.edit).performClick();
        row(a, "B").findViewById(R.id.delete).performClick();
        assertEquals(a.getString(R.string.dialog_delete_message), dialog());
        // Asking alone dequeues nothing.
        assertEquals(2, a.countDownloads());
        answer(R.id.negativeButton);
        assertEquals(2, a.countDownloads());
        row(a, "B").findViewById(R.id.delete).performClick();
        answer(R.id.positiveButton);
        waitFor(() -> !shown(a).contains("B"));
        assertEquals(1, a.countDownloads());
        // Yes on B, which is only waiting, removes it from the queue and deletes its partial file.
        assertFalse(new File(dir, "fB.dod.downloading").exists());
        row(a, "A").findViewById(R.id.delete).performClick();
        // A is the running download, so it gets the stop question instead; yes sets the cancel key
        // to A's item key cA+fA.
        assertEquals(a.getString(R.string.dialog_stop_download_message), dialog());
        answer(R.id.positiveButton);
        assertEquals("cA+fA", AppConfig.getInstance().getDownloadCancelKey());
        // the service stops at its next read, and the item shows as stopped
        send(held.get(0), 200, 200000, 70000);
        waitFor(() -> "中断しました".equals(text(row(a, "A"), R.id.percent)));
        assertEquals(0, a.countDownloads());
    }

    // Job 8
    @Test
    public void backAsksBeforeQuittingWhileDownloadingOrPlaying() throws Exception {
        MainActivity a = downloading();
        ActivityManager.RunningServiceInfo music = new ActivityManager.RunningServiceInfo();
        music.service = new ComponentName(a, MusicService.class);
        // The activity manager now reports the music service as running.
        shadowOf(a.getSystemService(ActivityManager.class)).setServices(List.of(music));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // With downloads queued, back shows I0025, and no keeps the app open.
        assertEquals(a.getString(R.string.I0025), dialog());
        answer(R.id.negativeButton);
        assertFalse(a.isFinishing());
        queue().clear();
        // With the queue empty but music still running, back shows I0027; yes finishes the
        // activity and stops MusicService.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(a.getString(R.string.I0027), dialog());
        answer(R.id.positiveButton);
        assertTrue(a.isFinishing());
        assertEquals(MusicService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aScreenStartedToEndTheAppEndsItThroughMain() throws Exception {
        ActivityController<MainActivity> main = AppHost.startMain(null);
        Activity viewer = AppHost.start(ImageActivity.class,
                new Intent().putExtra("file_path", picture("p.png").getPath()).putExtra("AppEnd", true)).get();
        // A viewer started with AppEnd set starts MainActivity on finishing, with SINGLE_TOP,
        // CLEAR_TOP and AppEnd. Main finishes only when that intent arrives through newIntent.
        viewer.finish();
        Intent back = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("AppEnd", false));
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertFalse(main.get().isFinishing());
        main.newIntent(back);
        assertTrue(main.get().isFinishing());
    }

    // Job 9
    @Test
    public void downloadProgressFromTheServiceShowsOnTheItems() throws Exception {
        MainActivity a = downloading();
        // 250 of 1000 bytes for key cA+fA shows as 25.00%, with two decimals, while B still shows
        // its waiting label.
        AppHost.downloadService.get().broadcastProgress("cA+fA", 1000, 250);
        idle();
        assertEquals("25.00%", text(row(a, "A"), R.id.percent));
        assertEquals("ダウンロード待ち", text(row(a, "B"), R.id.percent));
        // A arrives in full: the list is read again and shows its size
        send(held.get(0), 200, 10, 10);
        // The info field then reads 0.1MB for the 10-byte file.
        waitFor(() -> "0.1MB".equals(text(row(a, "A"), R.id.info)));
        assertTrue(new File(dir, "fA.dod").exists());
        assertEquals(1, held.size()); // before the service turns to B, whose news would refresh too
        // B is not found on the server
        waitFor(() -> held.size() == 2);
        // Waits past the one-second refresh that B's queue news causes, so that refresh has run
        // before the 404 makes B show its failure label.
        Thread.sleep(1200);
        idle();
        send(held.get(1), 404, 0, 0);
        waitFor(() -> "ダウンロード失敗".equals(text(row(a, "B"), R.id.percent)));
    }
}
