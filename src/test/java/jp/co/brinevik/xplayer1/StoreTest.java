package jp.co.brinevik.xplayer1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.brinevik.xplayer1.adapter.LibraryAdapter;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.PreferencesCookieStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Each test gets a new folder that is deleted afterwards, so items written by one test never
     * reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    StoreServer server;
    File dir;
    File content;

    @Before
    public void setUp() throws Exception {
        dir = AppHost.freshSaveFolder();
        // Registers 100000 total, free and available blocks for the save folder, so free-space
        // queries on it see a large, known amount of room.
        ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        // With no stored cookie, the first request in the HTTP helper test carries no Cookie
        // header.
        AppConfig.getInstance().setCookie(null);
        content = tmp.newFolder();
        // The property can only be set after the server starts, because only the running server
        // knows its URL.
        server = StoreServer.start(content);
        System.setProperty("xplayer.site", server.siteUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("xplayer.site");
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A store item: its folder with item.properties and media files given as name, size pairs. */
    void item(String contentId, String props, Object... media) throws Exception {
        File item = new File(content, contentId);
        item.mkdirs();
        Files.write(new File(item, "item.properties").toPath(), props.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < media.length; i += 2) {
            byte[] b = new byte[(Integer) media[i + 1]];
            new Random(i).nextBytes(b);
            Files.write(new File(item, (String) media[i]).toPath(), b);
        }
    }

    void movie() throws Exception {
        // The single movie m1 has file_id 501 and one 300000-byte file. The tests expect it to be
        // saved as 501.dod.
        item("m1", "title=映画\nfile_id=501\ncontent_type=movie\ndecryption_key=k1\nuser_id=u1\n", "a.mp4", 300000);
    }

    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The xplayer:// link of the item on a store page. */
    String link(String contentId) throws Exception {
        String page = new String(get(server.siteUrl() + "XP/"), StandardCharsets.UTF_8);
        // The content id goes into the pattern unescaped. The captured group is the href value
        // without its quotes, and assertTrue fails the test when the page has no such link.
        Matcher m = Pattern.compile("href=\"(xplayer://[^\"]*id=" + contentId + "&[^\"]*)\"").matcher(page);
        assertTrue(m.find());
        return m.group(1);
    }

    static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once. Otherwise each 50 ms round idles the main looper so that work posted from
        // background threads runs, and the loop gives up after 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The download request MainActivity sent, once it was sent. */
    static Intent downloadRequest() throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // peek does not consume the queued intent, so it stays visible to later peeks such as the
        // null check after a failed link.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    }

    static ContentItem row(String contentId, String fileId) {
        ContentItem item = new ContentItem();
        item.loadFromLibrary(app(), contentId, fileId);
        return item;
    }

    static void tap(MainActivity activity, String key) {
        // Idling first lets pending adapter work fill viewCache before a cell is looked up. A
        // missing key makes get return null and the click throw.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.grid);
        // The list wraps its adapter in a HeaderViewListAdapter, which must be unwrapped to reach
        // LibraryAdapter.
        LibraryAdapter adapter = (LibraryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Map<String, View> cells = adapter.viewCache;
        cells.get(key).findViewById(R.id.cover_layout).performClick();
    }

    /** All texts that the dialog shows. */
    static String texts(View v) {
        // Walks the tree depth-first. Every TextView adds its text and a newline, and views that
        // are neither TextView nor ViewGroup add nothing.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static String dialogText() throws Exception {
        // Any dialog counts, which is why the second half of the offline test calls
        // ShadowDialog.reset first.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void storeButtonShowsTheStorePageWhoseLinkGoesToMain() throws Exception {
        movie();
        MainActivity main = AppHost.startMain(null).get();
        main.findViewById(R.id.store).performClick();
        WebActivity web = AppHost.start(WebActivity.class, shadowOf(main).getNextStartedActivity()).get();
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(server.siteUrl() + "XP/", shadowOf(page).getLastLoadedUrl());

        String link = link("m1");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getDataString());
    }

    @Test
    public void storeLinkAddsTheItemToTheLibraryAndDownloadsItIntoTheSaveFolder() throws Exception {
        movie();
        ActivityController<MainActivity> main = AppHost.startMain(null);
        // The link reaches the running activity as a new intent, not through a fresh start.
        main.newIntent(view(link("m1")));

        Intent request = downloadRequest();
        assertEquals(DownloadService.class.getName(), request.getComponent().getClassName());
        assertEquals("m1", request.getStringExtra("contentId"));
        assertEquals("501", request.getStringExtra("fileId"));
        ContentItem row = row("m1", "501");
        assertEquals("映画", row.getTitle());
        assertEquals("k1", row.getDecryptionKey());
        assertEquals(server.siteUrl() + "download/m1/501.dod", row.getDownloadUrl());
        assertEquals(server.siteUrl() + "play/check", row.getPlayCheckUrl());

        // Started services are only run here. After that the file appears in the save folder,
        // named after the file_id.
        AppHost.runStartedServices();
        waitFor(() -> new File(dir, "501.dod").exists());
        // The saved bytes must equal a second download of the same URL.
        assertArrayEquals(get(server.siteUrl() + "download/m1/501.dod"), Files.readAllBytes(new File(dir, "501.dod").toPath()));
        // the list that the app refreshes once the download has started
        waitFor(() -> MainActivityStartTest.shownTitles(main.get()).contains("映画"));
    }

    @Test
    public void storeLinkOfflineOrWithoutContentDataShowsADialogAndQueuesNothing() throws Exception {
        movie();
        // Network type -1 means no connection. The one hit on the server is the store page fetched
        // by link(), so the app itself made no request.
        AppHost.network(-1);
        AppHost.startMain(view(link("m1")));
        assertTrue(dialogText().contains(app().getString(R.string.dialog_connect_net_message)));
        assertEquals(1, server.hits().size());

        AppHost.network(ConnectivityManager.TYPE_WIFI);
        ShadowDialog.reset();
        // The link carries the URL-encoded path content/m1. Pointing it at content/gone, an item
        // that was never written, gives error E0069.
        AppHost.startMain(view(link("m1").replace("content%2Fm1", "content%2Fgone")));
        assertTrue(dialogText().contains(app().getString(R.string.E0069)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void playCheckOpensPurchasedContentOnlyWhenPaid() throws Exception {
        movie();
        ContentItem item = new ContentItem();
        // Stores the item and its file directly from the server's JSON, so tapping the cell goes
        // straight to the play check and skips the link flow.
        item.parseJson(new JSONObject(new String(get(server.siteUrl() + "content/m1"), StandardCharsets.UTF_8)));
        item.saveToLibrary(app(), true);
        Files.write(new File(dir, "501.dod").toPath(), get(server.siteUrl() + "download/m1/501.dod"));
        MainActivity main = AppHost.startMain(null).get();

        tap(main, "m1+501");
        // While m1 is unpaid, the check returns ng03, which the dialog shows as play_check_error
        // followed by "(NG03)".
        assertTrue(dialogText().contains(app().getString(R.string.play_check_error) + "(NG03)"));
        assertNull(shadowOf(main).getNextStartedActivity());

        server.markPaid("m1");
        ShadowDialog.getLatestDialog().dismiss();
        tap(main, "m1+501");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        // Both paths go through File.getPath, so separators are compared in the same form.
        assertEquals(dir + File.separator + "501.dod", new File(next.getStringExtra("filepath")).getPath());
        // Every play check, failed or passed, sends the user_id from item.properties and the
        // content id in exactly this JSON text.
        assertTrue(server.hits().stream().filter(h -> h.path.equals("/play/check")).allMatch(
                h -> h.body.equals("{\"user_id\":\"u1\", \"content_id\":\"m1\"}")));
    }

    @Test
    public void httpHelpersSendTheAppHeadersKeepTheSessionCookieAndPostPlainText() throws Exception {
        movie();
        MainActivity main = AppHost.startMain(null).get();
        String url = server.siteUrl() + "content/m1";
        // The first GET has no cookie and gets a session cookie back. The second GET must send it
        // as "session=" plus the value kept in PreferencesCookieStore.
        HttpClient.getString(main, url, null);
        HttpClient.getString(main, url, null);
        String answer = HttpClient.post(server.siteUrl() + "play/check", "{\"content_id\":\"m1\"}");

        List<StoreServer.Hit> hits = server.hits();
        assertEquals(AppConfig.getInstance().getUserAgent(), hits.get(0).headers.getFirst("User-Agent"));
        assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName,
                hits.get(0).headers.getFirst("Version"));
        assertNull(hits.get(0).headers.getFirst("Cookie"));
        String cookie = new PreferencesCookieStore(main).getCookie().getValue();
        assertEquals("session=" + cookie, hits.get(1).headers.getFirst("Cookie"));
        // m1 was never marked paid, so the raw POST gets the ng03 answer.
        assertEquals("{\"ok\":\"ng03\"}", answer);
        assertTrue(hits.get(2).headers.getFirst("Content-Type").startsWith("text/plain"));
    }
}
