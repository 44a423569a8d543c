/*
 * Keeps downloaded images as files in a cache directory under AppConfig.saveDirectory. Each file
 * is named by the hex form of the SHA-256 digest of its URL's bytes. save writes a JPEG straight
 * to that directory, while saveToSd writes through a document tree root instead. isCached,
 * getBitmap and loadScaled all rebuild the same key to find a file, trimOldFiles caps the
 * directory by file count, and clear deletes it outright. Every method is static, so all callers
 * share the one directory.
 */
package jp.co.brinevik.xplayer1.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.BitmapLoader;
import jp.co.brinevik.xplayer1.utility.DocumentTreeHelper;
import jp.co.brinevik.xplayer1.utility.ErrorToast;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.HexUtil;
import jp.co.brinevik.xplayer1.utility.UriFileWriter;

/**
 * コミックエンジンの画像キャッシュを扱うクラス
 *
 */
public final class ImageCache {
    /**
     * Ends with a slash, so a key can be appended directly (as saveToSd does) or joined to the
     * directory's absolute path with an extra "/".
     */
    private static final String CACHE_DIR =
            new StringBuilder()
                    .append(AppConfig.saveDirectory)
                    .append("/cache/").toString();

    /**
     * Full-size decode of the cached file for this URL. Returns null when the directory or file is
     * missing or when decoding fails.
     */
    public static Bitmap getBitmap(String path) {
        return decodeCached(path);
    }

    /**
     * Decodes the cached file subsampled toward width by height through BitmapLoader. Returns null
     * when the cache directory or the file is absent, and on any caught exception or out-of-memory
     * error, after which a garbage collection is requested.
     */
    public static Bitmap loadScaled(String url, int width, int height) {
        Bitmap ret = null;
        String key;

        File dir = new File(CACHE_DIR);
        if (dir.exists()) {
            try {
                // Same key derivation as save, so a URL saved there maps to this file. The bytes
                // come from String.getBytes, which uses the platform default charset.
                key =
                        HexUtil.toHexString(
                                MessageDigest.getInstance("SHA-256").digest(
                                        url.getBytes()));
                File cacheFile = new File(dir.getAbsolutePath() + "/" + key);
                if (cacheFile.exists()) {
                    ret = BitmapLoader.decodeSampledBitmap(cacheFile, null, width, height);
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            } finally {
            }
        }
        return ret;
    }

    public static void clear() {
        FileUtils.deleteRecursively(new File(CACHE_DIR));
    }


    /**
     * Checks for the key under the plain cache path. When that file is missing, writes the image
     * as a new document in a "cache" folder of the document tree root, creating that folder first
     * if needed. A failed create shows a long toast and writes nothing.
     */
    public static void saveToSd(Context context, String url, Bitmap bitmap) {
        String key;
        try {
            key = HexUtil.toHexString(
                    MessageDigest.getInstance("SHA-256").digest(
                            url.getBytes()));

            File saveFile = new File(CACHE_DIR + key);

            LogUtil.logError("setImageSd saveFile=" + saveFile.getAbsolutePath());
            if (saveFile.exists()) {
                LogUtil.logError("setImageSd:exists");
            } else {
                LogUtil.logError("setImageSd:not exists");
                DocumentTreeHelper helper = new DocumentTreeHelper(context);
                DocumentFile folder = helper.getRootDocument();
                DocumentFile cacheFolder = folder.findFile("cache");
                if (cacheFolder == null) {
                    cacheFolder = folder.createDirectory("cache");
                }
                // Passes an empty MIME type; the document's display name is the key alone.
                DocumentFile imageFile = cacheFolder.createFile("", saveFile.getName());
                if (imageFile == null) {
                    ToastHelper.makeText(context, "SDカードへ画像の作成に失敗しました", Toast.LENGTH_LONG).show();
                } else {
                    UriFileWriter writer = helper.getDocumentWrapper(imageFile.getUri());
                    writer.writeBitmap(bitmap);
                    writer.close();
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
        }
    }

    /**
     * Bitmapから画像をキャッシュに保存
     *
     * @param path 保存先URL
     */
    public static void save(String path, Bitmap bitmap) {
        // Failures are printed and swallowed, so callers get no signal whether the file was
        // written.
        String key = null;
        File file = null;
        try {
            key = HexUtil.toHexString(
                    MessageDigest.getInstance("SHA-256").digest(
                            path.getBytes()));
            File dir = new File(CACHE_DIR);
            // mkdirs creates the whole parent chain, so the first save works even when no part of
            // the cache path exists yet.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(dir.getAbsolutePath() + "/" + key);
            // Returns early when a file for this key exists, so the first image saved for a URL is
            // kept and later calls never overwrite it.
            if (file.exists()) {
                return;
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // Quality 100 is the highest JPEG setting, but the cached copy is still a lossy
                // re-encode whatever the source format was.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only once the count reaches 1000, keeps the 1000 most recently modified files and deletes
     * the rest. Example: with 1003 files, sorting newest first puts the three oldest at indices
     * 1000 to 1002, and the loop deletes exactly those.
     */
    public static void trimOldFiles() {
        File dir = new File(CACHE_DIR);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (1000 <= files.length) {
                ArrayList sorted = new ArrayList(Arrays.asList(files));

                // 更新日時の新しい順
                Collections.sort(sorted, new Comparator() {
                    public final int compare(Object f1Obj, Object f2Obj) {
                        File f1 = (File) f1Obj;
                        File f2 = (File) f2Obj;
                        long t1 = f1.lastModified();
                        long t2 = f2.lastModified();
                        // Comparing t2 against t1 gives descending modification time; equal times
                        // compare as 0.
                        return t2 > t1 ? 1 : (t2 < t1 ? -1 : 0);
                    }
                });

                for (int i = 1000; i < sorted.size(); i++) {
                    File f1 = (File) sorted.get(i);
                    f1.delete();
                }
            }
        }
    }

    /**
     * Existence check only: true means a file with this URL's key is present, not that it decodes.
     * A missing directory or a digest failure yields false.
     */
    public static boolean isCached(String url) {
        boolean ret = false;
        File dir = new File(CACHE_DIR);
        if (dir.exists()) {
            try {
                String key = HexUtil.toHexString(
                        MessageDigest.getInstance("SHA-256").digest(
                                url.getBytes()));
                File file = new File(dir.getAbsolutePath() + "/" + key);
                if (file.exists()) {
                    ret = true;
                }
            } catch (NoSuchAlgorithmException e) {
            }
        }

        return ret;
    }

    /**
     * キャッシュから画像をデコード
     *
     * @param path 画像URL
     * @return Bitmap
     */
    private static Bitmap decodeCached(String path) {
        // An out-of-memory error shows the image load error toast, requests garbage collection and
        // ends with null.
        FileInputStream is = null;
        Bitmap ret = null;
        File dir = new File(CACHE_DIR);
        if (dir.exists()) {
            try {
                String key = HexUtil.toHexString(
                        MessageDigest.getInstance("SHA-256").digest(
                                path.getBytes()));
                File file = new File(dir.getAbsolutePath() + "/" + key);
                if (!file.exists()) {
                    return ret;
                }
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                is = new FileInputStream(file);
                // The stream is closed in finally after this result is computed; a return inside
                // finally would replace this result.
                return BitmapFactory.decodeStream(is, null, opts);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                ErrorToast.showImageLoadError();
                e.printStackTrace();
                System.gc();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // 閉じるのに失敗した場合はnullを返す
                        return ret;
                    }
                }
            }
        }
        return ret;
    }
}
