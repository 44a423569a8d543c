/*
 * Runs the app once, the way the launcher would, driven by system properties. It seeds a fresh
 * save folder from a directory, optionally starts a StoreServer and publishes its URL as
 * xplayer.site, and takes a link either as given or found on the store page. It then starts
 * MainActivity with that link and, when there is one, polls the download service until its queue
 * has filled and emptied again. Last, it prints the library titles, draws the decor view into a
 * PNG, stops the server and clears the property it set.
 */
package jp.co.brinevik.xplayer1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import store.StoreServer;

/**
 * The README's start command: launches the app in Robolectric as the launcher would.
 * -Dxplayer.folder=DIR copies DIR's contents into the save folder first; -Dxplayer.store=DIR runs the store stand-in
 * on a content folder and points the app at it; -Dxplayer.link=xplayer://... hands the app that link, and
 * -Dxplayer.open=CONTENT_ID the link of that item on the store page. It waits for the downloads that the app
 * queues, prints the titles that the library shows and writes target/xplayer-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        File saveFolder = AppHost.freshSaveFolder();
        String folder = System.getProperty("xplayer.folder", "");
        if (!folder.isEmpty()) {
            Path from = new File(folder).toPath();
            try (Stream<Path> paths = Files.walk(from)) {
                // Files.walk visits a directory before its contents, so createDirectories always
                // runs before any file is copied into that directory. The root comes first and
                // relativizes to an empty path, which resolves to the save folder itself.
                for (Path p : (Iterable<Path>) paths::iterator) {
                    Path to = saveFolder.toPath().resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        // REPLACE_EXISTING lets seeded files overwrite whatever the fresh save
                        // folder already holds.
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // the device: on Wi-Fi, with 1 GiB free
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        ShadowStatFs.registerStats(saveFolder, 262144, 262144, 262144);
        String store = System.getProperty("xplayer.store", "");
        // A null server means no store; every later store step checks for it.
        StoreServer server = store.isEmpty() ? null : StoreServer.start(new File(store));
        if (server != null) {
            // Set before the app starts, and cleared again after the screenshot once the server
            // has stopped.
            System.setProperty("xplayer.site", server.siteUrl());
            System.out.println("Store: " + server.siteUrl() + "XP/");
        }
        String link = System.getProperty("xplayer.link", "");
        String open = System.getProperty("xplayer.open", "");
        // xplayer.open only takes effect together with xplayer.store; otherwise the xplayer.link
        // value stands.
        if (server != null && !open.isEmpty()) {
            String page;
            try (InputStream in = new URL(server.siteUrl() + "XP/").openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher m = Pattern.compile("\"(xplayer://[^\"]*[?&]id=" + Pattern.quote(open) + "&[^\"]*)\"").matcher(page);
            if (m.find()) {
                link = m.group(1).replace("&amp;", "&");
            }
        }
        // Without a link the app starts with no intent, as from the launcher.
        Intent intent = link.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = AppHost.startMain(intent).get();
        if (intent != null) {
            System.out.println("Link: " + link);
            // Only a link can queue a download, so only then is there anything to wait for.
            waitForDownloads(activity);
        }
        System.out.println("Library (" + saveFolder + "):");
        for (String title : MainActivityStartTest.shownTitles(activity)) {
            System.out.println("  " + title);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the @Config qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // xplayer.screenshot overrides the default output path.
        File png = new File(System.getProperty("xplayer.screenshot", "target/xplayer-screen.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        if (server != null) {
            server.stop();
            System.clearProperty("xplayer.site");
        }
    }

    /** Runs the app until the download that the link queued is done (up to 20 s to queue it, two minutes in all). */
    private static void waitForDownloads(MainActivity activity) throws Exception {
        long start = System.currentTimeMillis();
        // onBind is called on the service object directly and the binder is wrapped with
        // Stub.asInterface, so getDownloads runs in-process without a ServiceConnection.
        IDownloadService service = IDownloadService.Stub.asInterface(AppHost.downloadService.get().onBind(
                new Intent(IDownloadService.class.getName())));
        boolean queued = false;
        // Both deadlines count from start. Once any download has been seen, the limit grows from
        // 20 s to 120 s; for example, a download seen at 3 s may run until 120 s. If nothing is
        // queued by 20 s, the loop just ends.
        while (System.currentTimeMillis() < start + (queued ? 120000 : 20000)) {
            Thread.sleep(200);
            // Started services only run when this is called, so each 200 ms pass both advances the
            // download and samples the queue.
            AppHost.runStartedServices();
            boolean empty = service.getDownloads().isEmpty();
            // Only a non-empty queue that later empties ends the wait early. An empty queue before
            // that only means the link has not been handled yet.
            if (queued && empty) {
                break;
            }
            queued |= !empty;
        }
        // One more pause and run gives services started by the finished download a turn before the
        // library is read.
        Thread.sleep(500);
        AppHost.runStartedServices();
    }
}
