package jp.co.brinevik.xplayer1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import jp.co.brinevik.xplayer1.adapter.LibraryAdapter;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.utility.CryptoUtil;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

/** Downloads through DownloadService as MainActivity starts them, from the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Serves the items written under content over HTTP and logs every request it gets; downloads()
     * reads that log.
     */
    StoreServer store;
    File content;
    File dir;

    @Before
    public void setUp() throws Exception {
        // Order matters: space registers free space for dir, so the save folder must exist first.
        // The store URL is published as xplayer.site before any test starts the app.
        dir = AppHost.freshSaveFolder();
        space(100000);
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        content = Files.createTempDirectory("store").toFile();
        store = StoreServer.start(content);
        System.setProperty("xplayer.site", store.siteUrl());
    }

    @After
    public void tearDown() {
        store.stop();
        System.clearProperty("xplayer.site");
        // Removes the property and clears the ready flag on the shared AppConfig instance, so the
        // next test does not inherit them.
        AppConfig.getInstance().setReady(false);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    void space(int blocks) {
        // Sets the total, free and available block counts of the save folder all to blocks; one
        // block is too little for the 1 MiB movie in the no-space test.
        ShadowStatFs.registerStats(dir, blocks, blocks, blocks);
    }

    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // A fixed seed gives the same bytes on every run, and different seeds keep the files
        // within one test distinct.
        new Random(seed).nextBytes(b);
        return b;
    }

    /** Puts an item into the store's folder: its content data keys, then media files as name, bytes pairs. */
    void storeItem(String contentId, String props, Object... media) throws Exception {
        File item = new File(content, contentId);
        item.mkdirs();
        // The properties text holds key=value lines such as file_id, content_type and format; each
        // media file is written next to it under its own name.
        Files.write(new File(item, "item.properties").toPath(), props.getBytes("UTF-8"));
        for (int i = 0; i < media.length; i += 2) {
            Files.write(new File(item, (String) media[i]).toPath(), (byte[]) media[i + 1]);
        }
    }

    byte[] fetch(String path) throws Exception {
        // Reads through java.net.URL, whose default User-Agent starts with Java; downloads() skips
        // those requests, so the test's own fetches are not counted.
        try (InputStream in = new URL(store.siteUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    Intent link(String contentId) throws Exception {
        // The content URL is URL-encoded so its colon and slashes stay inside the single meta_url
        // parameter.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("xplayer://store?id=" + contentId + "&meta_url="
                + URLEncoder.encode(store.siteUrl() + "content/" + contentId, "UTF-8")));
    }

    /** The download requests the store got, as "path Range". */
    List<String> downloads() {
        // A resumed request gives e.g. "/download/120/3.dod bytes=1572864-"; a request without a
        // Range header gives the path alone.
        return store.hits().stream().filter(h -> h.path.startsWith("/download/")
                && !h.headers.getFirst("User-Agent").startsWith("Java"))
                .map(h -> h.path + (h.headers.containsKey("Range") ? " " + h.headers.getFirst("Range") : ""))
                .collect(Collectors.toList());
    }

    static ContentItem row(String contentId, String fileId) {
        ContentItem item = new ContentItem();
        // Reads the library row for the pair; after a delete the tests see an empty content id
        // here.
        item.loadFromLibrary(app(), contentId, fileId);
        return item;
    }

    static List<?> queue() {
        try {
            // Calls onBind on the running service instance that AppHost holds and uses the binder
            // directly, so the queue can be read without a real binding. Exceptions are rethrown
            // unchecked, so the call works inside the waitFor lambdas.
            return ((IDownloadService) AppHost.downloadService.get().onBind(new Intent(IDownloadService.class.getName())))
                    .getDownloads();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void write(File file, byte[] data, int length) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes only the first length bytes, making a part file that is a true prefix of the
            // content, which is what a resumed download builds on.
            out.write(data, 0, length);
        }
    }

    /** Lets the app run (its main loop, the start commands it sends) until done. */
    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls for at most 30 s. Each 50 ms pause lets the download threads progress, and running
        // the started services delivers the start commands the app sent meanwhile; the final call
        // flushes commands sent during the last step.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            AppHost.runStartedServices();
        }
        AppHost.runStartedServices();
    }

    /** The cover cell that the library shows for contentId+fileId. */
    static View cell(MainActivity activity, String key) {
        // Idles first so the adapter has built its cells. The cache is keyed by contentId+fileId,
        // e.g. "122+5", and gives null for a key without a cell.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.grid);
        LibraryAdapter adapter = (LibraryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Map<String, View> views = adapter.viewCache;
        return views.get(key);
    }

    static void tap(MainActivity activity, String key) {
        // In normal mode this starts the item's download; in edit mode it asks whether to delete.
        // The started services then run, so a start command is handled.
        cell(activity, key).findViewById(R.id.cover_layout).performClick();
        AppHost.runStartedServices();
    }

    static void answer(int button) {
        // Presses a button in the latest dialog, then idles so the work its click handler posted
        // runs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what the service reports to its bound clients. */
    static final class Events extends IDownloadServiceCallback.DownloadServiceStub {
        /**
         * Synchronized because waitFor reads the log while the service appends to it.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());

        public void onDownloadProgress(String id, long total, long read) {
            // A negative total is logged as the number itself, e.g. "121+4 -2" when the service
            // drops an item on a mobile network; any other progress logs "progress".
            log.add(id + " " + (total < 0 ? String.valueOf(total) : "progress"));
        }

        public void onDownloadComplete(String id) {
            log.add(id + " started");
        }

        public void onAllDownloadsComplete() {
        }

        public void onDownloadError(String id) {
            log.add(id + " done");
        }
    }

    static Events listen() {
        Events events = new Events();
        // Registers directly on the service's callback list, next to MainActivity's own
        // registration, which is why the first test counts two callbacks.
        AppHost.downloadService.get().callbackList.register(events);
        return events;
    }

    /** A server that ignores Range: 200 with the whole file. */
    static HttpServer plainServer(byte[] body) throws Exception {
        // Port 0 takes a free port, which callers read back through getAddress; the cached thread
        // pool gives each request its own thread.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            // Answers 200 with the full body, whatever Range asked for.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    /** A purchased movie in the library whose download is at url, as the app stores content data. */
    static void library(String contentId, String fileId, String url, String format) throws Exception {
        ContentItem item = new ContentItem();
        // In org.json, put with a null value removes the key, so a null format stores a plain,
        // non-HLS item.
        item.parseJson(new JSONObject().put("content_id", contentId).put("file_id", fileId).put("title", "作品" + fileId)
                .put("content_type", "movie").put("decryption_key", "k" + fileId).put("download_url", url)
                .put("format", format));
        // The item exists only in the library, not in the store, so its download goes wherever url
        // points.
        item.saveToLibrary(app(), true);
    }

    @Test
    public void storeLinkDownloadResumesAPartFileIntoTheSaveFolder() throws Exception {
        // 2 << 20 is 2 MiB of media; the part file then holds the first 3 << 19 = 1572864 bytes of
        // the .dod the store serves.
        storeItem("120", "title=映画\nfile_id=3\ncontent_type=movie\ndecryption_key=k120\n", "movie.mp4", bytes(2 << 20, 1));
        byte[] dod = fetch("download/120/3.dod");
        write(new File(dir, "3.dod.downloading"), dod, 3 << 19);

        AppHost.startMain(link("120"));
        Events events = listen();
        File done = new File(dir, "3.dod");
        // Done only when the final file exists and the library row records the full .dod length as
        // its size.
        waitFor(() -> done.exists() && String.valueOf(dod.length).equals(row("120", "3").getFileSize()));

        // Exactly one download request, resuming at the part file's length.
        assertEquals(List.of("/download/120/3.dod bytes=" + (3 << 19) + "-"), downloads());
        assertArrayEquals(dod, Files.readAllBytes(done.toPath()));
        assertFalse(new File(dir, "3.dod.downloading").exists());
        waitFor(() -> events.log.contains("120+3 done"));
        // MainActivity is bound and registered as well
        assertEquals(2, AppHost.downloadService.get().callbackList.getRegisteredCallbackCount());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification titled ダウンロード完了 must be active.
        assertTrue(Arrays.stream(nm.getActiveNotifications()).anyMatch(
                n -> "ダウンロード完了".equals(n.getNotification().extras.getString("android.title"))));
    }

    @Test
    public void noFreeSpaceOrNoWifiDropsTheItem() throws Exception {
        storeItem("121", "title=映画\nfile_id=4\ncontent_type=movie\ndecryption_key=k121\n", "movie.mp4", bytes(1 << 20, 2));
        // One free block is too little for the 1 MiB item: the service shows toast W0004 and
        // empties the queue without writing the file.
        space(1);
        ActivityController<MainActivity> main = AppHost.startMain(link("121"));
        waitFor(() -> ShadowToast.showedToast(app().getString(R.string.W0004)));
        waitFor(() -> queue().isEmpty());
        assertFalse(new File(dir, "4.dod").exists());

        // Wi-Fi only (the default) on a mobile network: the service drops it before asking the server
        space(100000);
        AppHost.network(ConnectivityManager.TYPE_MOBILE);
        // Counted so that the check below proves the service sent no new request.
        int asked = downloads().size();
        ShadowToast.reset();
        Events events = listen();
        // The same link, delivered to the running MainActivity, queues the item again.
        main.newIntent(link("121"));
        waitFor(() -> events.log.contains("121+4 -2"));
        assertTrue(queue().isEmpty());
        assertEquals(asked, downloads().size());
        assertFalse(new File(dir, "4.dod").exists());
    }

    @Test
    public void rowlessIdAndIgnoredRangeDoNotSpoilTheQueue() throws Exception {
        byte[] movie = bytes(3 << 20, 3);
        HttpServer http = plainServer(movie);
        library("122", "5", "http://127.0.0.1:" + http.getAddress().getPort() + "/5.dod", null);
        // The part file holds 1.5 MiB of the 3 MiB body. Because the server answers 200, appending
        // to the part file would give 4.5 MiB, so the checks below catch a wrong resume.
        write(new File(dir, "5.dod.downloading"), movie, 3 << 19);
        MainActivity activity = AppHost.startMain(null).get();

        // an id the library does not hold, queued ahead of the item
        activity.startService(new Intent(activity, DownloadService.class).putExtra("contentId", "999").putExtra("fileId", "9"));
        tap(activity, "122+5");
        File done = new File(dir, "5.dod");
        waitFor(() -> done.exists() && row("122", "5").getFileSize() != null);
        http.stop(0);
        // the server ignored Range and sent the whole file: it replaced the part file
        assertArrayEquals(movie, Files.readAllBytes(done.toPath()));
        assertEquals(String.valueOf(movie.length), row("122", "5").getFileSize());
    }

    @Test
    public void storeLinkHlsDownloadSavesSegmentsAndKeyWhereThePlayerLooks() throws Exception {
        storeItem("130", "title=配信\nfile_id=6\ncontent_type=movie\ndecryption_key=k130\nformat=hls\n",
                "a.ts", bytes(300000, 4), "b.ts", bytes(200000, 5));
        JSONObject data = new JSONObject(new String(fetch("content/130"), "UTF-8"));

        AppHost.startMain(link("130"));
        waitFor(() -> new File(dir, "6.dod").exists() && row("130", "6").getFileSize() != null);

        // The playlist is saved as 6.dod, named after the file id.
        assertArrayEquals(fetch("download/130/index.m3u8"), Files.readAllBytes(new File(dir, "6.dod").toPath()));
        // the names FileServer gives the playlist's lines: the segment line, the key URI's path
        for (String name : new String[] {"a.ts", "b.ts", "key"}) {
            // Segment and key files are stored under CryptoUtil.encryptForHls of their name with
            // "130+6", plus .dod.
            File stored = new File(dir, CryptoUtil.encryptForHls(name, "130+6") + ".dod");
            assertArrayEquals(name, fetch("download/130/" + name), Files.readAllBytes(stored.toPath()));
        }
        // The row's size is the store's hls_file_size, not the playlist's length.
        assertEquals(String.valueOf(data.getLong("hls_file_size")), row("130", "6").getFileSize());
        // Playlist, two segments and key: no part files remain.
        assertEquals(4, dir.list().length);
    }

    @Test
    public void deleteRemovesHlsPlaylistSegmentsKeyAndPlainFilesWithTheirRows() throws Exception {
        storeItem("131", "title=配信\nfile_id=9\ncontent_type=movie\ndecryption_key=k131\nformat=hls\n",
                "a.ts", bytes(100000, 7), "b.ts", bytes(100000, 8));
        library("132", "10", "unused", null);
        // A plain file for an item that is only in the library, so the loop below covers both
        // kinds of delete.
        write(new File(dir, "10.dod"), bytes(1000, 9), 1000);
        MainActivity activity = AppHost.startMain(link("131")).get();
        waitFor(() -> new File(dir, "9.dod").exists() && row("131", "9").getFileSize() != null);
        // 9.dod, the two segment files and the key file, plus 10.dod.
        assertEquals(5, dir.list().length);

        // In edit mode, tapping a cell asks to delete and the positive button confirms.
        activity.findViewById(R.id.edit).performClick();
        for (String key : new String[] {"131+9", "132+10"}) {
            int shown = MainActivityStartTest.shownTitles(activity).size();
            tap(activity, key);
            answer(R.id.positiveButton);
            // Waits until one title fewer is shown; the shown titles are read through
            // MainActivityStartTest.
            waitFor(() -> MainActivityStartTest.shownTitles(activity).size() < shown);
        }
        assertEquals(0, dir.list().length);
        assertEquals("", row("131", "9").getContentId());
        assertEquals("", row("132", "10").getContentId());
        assertEquals(List.of(), MainActivityStartTest.shownTitles(activity));
    }

    /** SettingsTest's documents provider (tree "primary:<path>" in root/<path>), keeping what it deleted. */
    public static class DeletingTree extends SettingsTest.TreeProvider {
        /**
         * Static, so the ids outlive the provider instance the framework creates; the document
         * mode delete test checks its size.
         */
        static final List<String> deleted = Collections.synchronizedList(new ArrayList<>());

        @Override public void deleteDocument(String id) {
            deleted.add(id);
            super.deleteDocument(id);
        }

        @Override public String renameDocument(String id, String name) {
            // Renames the file behind id within its folder and returns the sibling id; e.g.
            // renaming "primary:d/x.downloading" to "x" gives "primary:d/x".
            file(id).renameTo(new File(file(id).getParentFile(), name));
            return id.substring(0, id.lastIndexOf('/') + 1) + name;
        }
    }

    /** Robolectric hands DocumentFile's queries to the old form, which DocumentsProvider refuses: pass them on. */
    @Implements(DocumentsProvider.class)
    public static class ShadowDocumentsProvider {
        @RealObject DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The selection, its arguments and the sort order are not passed on; an empty Bundle
            // means no query arguments.
            return provider.query(uri, projection, new Bundle(), null);
        }
    }

    /** Document mode on a tree granted for the save folder. */
    public static void grantTree() {
        File dir = new File(AppConfig.saveDirectory);
        // the tree's "primary" volume is the shared storage that holds the save folder
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        SettingsTest.TreeProvider.root = dir.getParentFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Building and creating the provider registers it under the authority, so the app's
        // document calls reach DeletingTree.
        Robolectric.buildContentProvider(DeletingTree.class).create(info);
        SettingPrefs.setSettingTreeUri(app(), true);
        // The tree URI names the save folder by its own name on the primary volume; tests call
        // grantTree before starting MainActivity.
        SettingPrefs.setTreeUri(app(), DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                "primary:" + dir.getName()).toString());
    }

    @Test
    @Config(shadows = ShadowDocumentsProvider.class)
    public void documentModeResumesAComicPartFile() throws Exception {
        grantTree();
        storeItem("140", "title=漫画\nfile_id=12\ncontent_type=comic\ndecryption_key=k140\n", "p1.png", bytes(100000, 11));
        byte[] zip = fetch("download/140/140.zip");
        // 50000 bytes of the zip are already present; the service must resume through the tree
        // from that offset.
        write(new File(dir, "140.zip.downloading"), zip, 50000);

        AppHost.startMain(link("140"));
        waitFor(() -> new File(dir, "140.zip").exists() && row("140", "12").getFileSize() != null);
        assertEquals(List.of("/download/140/140.zip bytes=50000-"), downloads());
        assertArrayEquals(zip, Files.readAllBytes(new File(dir, "140.zip").toPath()));
    }

    @Test
    @Config(shadows = ShadowDocumentsProvider.class)
    public void deleteInDocumentModeRemovesTheHlsFilesThroughTheGrantedTree() throws Exception {
        grantTree();
        library("133", "11", "unused", "hls");
        // A playlist with two segment lines and a key URI k.bin; the three names it references get
        // files under their encrypted names.
        Files.write(new File(dir, "11.dod").toPath(), ("#EXTM3U\n#EXTINF:1,\ns0.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n"
                + "#EXTINF:1,\ns1.ts\n").getBytes("UTF-8"));
        for (String name : new String[] {"s0.ts", "s1.ts", "k.bin"}) {
            write(new File(dir, CryptoUtil.encryptForHls(name, "133+11") + ".dod"), bytes(32, 10), 32);
        }
        MainActivity activity = AppHost.startMain(null).get();

        activity.findViewById(R.id.edit).performClick();
        tap(activity, "133+11");
        answer(R.id.positiveButton);
        // Every file goes, and the deletes go through the granted tree.
        waitFor(() -> dir.list().length == 0);
        assertEquals("", row("133", "11").getContentId());
        // The playlist and the three files it names, each deleted through the provider.
        assertEquals(4, DeletingTree.deleted.size());
    }
}
