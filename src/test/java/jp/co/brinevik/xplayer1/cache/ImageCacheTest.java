/*
 * Checks the library's cover cache in the save folder's cache directory. A comic item whose
 * cover_url points at a StoreServer is saved to the library, and MainActivity is started until the
 * cover shows and a file named by the hex SHA-256 of the URL exists. A second start must show the
 * cover from disk without asking the store again, then trim the folder to its 1000 newest files. A
 * third start, after a document tree is granted, must recreate the deleted cache. The finally
 * block resets the store, xplayer.site and AppConfig's ready flag.
 */
package jp.co.brinevik.xplayer1.cache;

import static jp.co.brinevik.xplayer1.ComicReaderTest.page;
import static jp.co.brinevik.xplayer1.ComicReaderTest.waitFor;
import static jp.co.brinevik.xplayer1.ComicReaderTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import jp.co.brinevik.xplayer1.AppHost;
import jp.co.brinevik.xplayer1.DownloadServiceTest;
import jp.co.brinevik.xplayer1.MainActivity;
import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.adapter.LibraryAdapter;
import jp.co.brinevik.xplayer1.content.ContentItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {

    static ImageView cover(MainActivity main, String key) {
        ListView list = main.findViewById(R.id.grid);
        LibraryAdapter adapter = (LibraryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Map<String, View> cells = adapter.viewCache;
        return cells.get(key).findViewById(R.id.cover);
    }

    @Test
    @Config(shadows = DownloadServiceTest.ShadowDocumentsProvider.class)
    public void coversAreCachedOnDiskAndTheCacheIsTrimmedToTheNewest1000() throws Exception {
        File dir = AppHost.freshSaveFolder();
        File cache = new File(dir, "cache");
        jp.co.brinevik.xplayer1.utility.FileUtils.deleteRecursively(cache);
        cache.mkdirs();
        File storeDir = Files.createTempDirectory("store").toFile();
        write(new File(storeDir, "c9/item.properties"), "content_type=comic\ntitle=c9\n".getBytes(StandardCharsets.UTF_8));
        write(new File(storeDir, "c9/cover.png"), page(60));
        StoreServer store = StoreServer.start(storeDir);
        System.setProperty("xplayer.site", store.siteUrl());
        try {
            String url = store.siteUrl() + "cover/c9";
            ContentItem item = new ContentItem();
            item.parseJson(new JSONObject().put("content_id", "c9").put("file_id", "9").put("content_type", "comic")
                    .put("title", "c9").put("cover_url", url));
            item.setFilePath("c9");
            item.saveToLibrary(RuntimeEnvironment.getApplication(), true);
            write(new File(dir, "c9/1.png"), page(20));
            // A positive BigInteger of the digest, printed with "%064x", keeps leading zero bytes
            // as zeros, so the name is always 64 hex digits.
            File cached = new File(cache, String.format("%064x",
                    new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(url.getBytes()))));

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            MainActivity main = AppHost.startMain(null).get();
            waitFor(() -> cached.exists() && cover(main, "c9+9").getDrawable() != null);

            // the next start shows the cover from the disk, and ten seconds on the cache keeps its 1000 newest files
            long old = System.currentTimeMillis() - 86400000L;
            for (int i = 0; i < 1000; i++) {
                write(new File(cache, "old" + i), new byte[1]).setLastModified(old + i * 1000L);
            }
            MainActivity again = AppHost.startMain(null).get();
            assertTrue(cover(again, "c9+9").getDrawable() != null);
            // A single request in total shows the second start read the cover from disk.
            assertEquals(1, store.hits().stream().filter(h -> h.path.equals("/cover/c9")).count());
            waitFor(() -> cache.list().length == 1000);
            assertTrue(cached.exists());
            assertFalse(new File(cache, "old0").exists());
            assertTrue(new File(cache, "old1").exists());

            // in document mode the first cover saved makes the cache folder in the granted tree
            jp.co.brinevik.xplayer1.utility.FileUtils.deleteRecursively(cache);
            DownloadServiceTest.grantTree();
            MainActivity sd = AppHost.startMain(null).get();
            waitFor(() -> cached.exists() && cover(sd, "c9+9").getDrawable() != null);
        } finally {
            System.clearProperty("xplayer.site");
            store.stop();
            jp.co.brinevik.xplayer1.config.AppConfig.getInstance().setReady(false);
        }
    }
}
