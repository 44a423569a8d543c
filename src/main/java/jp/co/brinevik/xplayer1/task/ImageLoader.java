/*
 * Loads an image for one ImageView, either from the file cache or by HTTP download, and posts the
 * result to the thread that called loadImage. Cache hits decode on a new thread each time, while
 * downloads run as tasks on one static single-thread executor. After decoding, both paths check
 * that an ImageViewEx still wants this URL. A Handler then posts postAction, which scales the
 * bitmap to the view width and shows it. Each instance tracks one load, and the view and progress
 * bar references are cleared when it ends.
 */
package jp.co.brinevik.xplayer1.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.brinevik.xplayer1.cache.ImageCache;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.ui.ImageViewEx;
import jp.co.brinevik.xplayer1.utility.ErrorToast;
import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.LogUtil;

/**
 * 外部URLから画像をロードする
 * キャッシュも利用し直接利用するImageViewに表示
 */
@SuppressWarnings({"all", "deprecation"})
public final class ImageLoader {
    // One worker thread is shared by every instance, so a queued download waits for all earlier
    // ones to finish.
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    // Passed as BitmapFactory inSampleSize on download. For example, 2 decodes at half width and
    // half height, a quarter of the pixels.
    private int sampleSize;
    private ImageView imageView;

    private boolean cacheEnabled = true;

    private ProgressBar progressBar = null;
    private Bitmap bitmap = null;
    @SuppressWarnings("unused")
    private boolean forceGc = false;
    private boolean imageVisible = true;
    // Zero means show the width-scaled bitmap. Any other value shows a separate size by size
    // subsampled decode read back from the cache directory.
    private int size = 0;
    // Needed only for saving through the document tree; when null, the plain file cache is used.
    private Context context = null;

    public ImageLoader(ImageView imageView, int sampleSize, ProgressBar progressBar) {
        this(imageView, sampleSize, progressBar, true);
    }

    public ImageLoader(ImageView imageView, int sampleSize, ProgressBar progressBar, boolean cacheEnabled) {
        this.imageView = imageView;
        this.sampleSize = sampleSize;
        this.cacheEnabled = cacheEnabled;
        this.progressBar = progressBar;
    }

    // Scales uniformly so the bitmap's width matches the view's width, keeping the aspect ratio;
    // the view height only has to be positive. Example: a 400x600 bitmap in an 800-pixel-wide view
    // uses factor 2.0 and becomes 800x1200. Does nothing until the view has a nonzero size, and a
    // failure sets bitmap to null.
    protected final void scaleBitmap() {
        if (imageView != null && bitmap != null) {
            int pw = bitmap.getWidth();
            int ph = bitmap.getHeight();
            int iw = imageView.getWidth();
            int ih = imageView.getHeight();
            if (pw > 0 && ph > 0 && iw > 0 && ih > 0) {
                Matrix matrix = new Matrix();
                float scaleWidth = ((float) iw) / pw;
                float scaleHeight = scaleWidth;
                matrix.postScale(scaleWidth, scaleHeight);
                try {
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, pw, ph, matrix, true);
                } catch (Exception e) {
                    bitmap = null;
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    ErrorToast.showImageLoadError();
                    bitmap = null;
                    e.printStackTrace();
                    System.gc();
                }
            }
        }
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final void loadImage(final String url) {
        // Created on the calling thread, so loadImage must be called from a thread with a Looper,
        // typically the UI thread, and postAction runs there.
        final Handler handler = new Handler();
        final Runnable postAction = new Runnable() {
            public final void run() {
                scaleBitmap();
                // Null here means decoding or scaling failed; the loader just drops its references
                // and leaves the view as it was.
                if (bitmap == null) {
                    imageView = null;
                    progressBar = null;
                } else {
                    if (size == 0) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        // Decodes the cached file again rather than reusing the scaled bitmap, and
                        // passes null to the view when no file exists under the cache path.
                        imageView.setImageBitmap(ImageCache.loadScaled(url, size, size));
                    }
                    if (imageVisible) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    imageView = null;
                    progressBar = null;
                }
            }
        };

        // The cache-hit path is skipped entirely when caching is disabled for this loader.
        if (cacheEnabled && ImageCache.isCached(url)) {
            new Thread(new Runnable() {
                public final void run() {
                    if (forceGc) {
                        System.gc();
                    }
                    Bitmap tmp = null;
                    try {
                        tmp = ImageCache.getBitmap(url);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                    if (tmp != null) {
                        bitmap = tmp;
                        // ImageViewが別のURLを表示中なら破棄
                        if (ImageViewEx.class.isInstance(imageView)) {
                            // The view may have been rebound to another URL while this load ran,
                            // so the decoded bitmap is recycled and never shown.
                            if (!url.equals(((ImageViewEx)imageView).getImageUrl())) {
                                bitmap.recycle();
                                imageView = null;
                                progressBar = null;
                                return;
                            }
                        }
                        handler.post(postAction);
                    }
                }
            }).start();
        } else {
            Callable callable = new Callable() {
                public final Object call() {
                    InputStream is = null;
                    try {
                        // Checked before the request, so no download starts for a view already
                        // showing another URL.
                        if (ImageViewEx.class.isInstance(imageView)) {
                            if (!url.equals(((ImageViewEx)imageView).getImageUrl())) {
                                imageView = null;
                                progressBar = null;
                                return null;
                            }
                        }
                        is = HttpClient.getResponse(url).getEntity().getContent();
                        Thread.sleep(100);
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = sampleSize;
                        opts.inPurgeable = true;
                        if (forceGc) {
                            System.gc();
                        }
                        Thread.sleep(100);
                        try {
                            // Decodes directly from the response stream. An out-of-memory error
                            // shows the load error toast and leaves bitmap null.
                            bitmap = BitmapFactory.decodeStream(is, null, opts);
                        } catch (OutOfMemoryError e) {
                            ErrorToast.showImageLoadError();
                            bitmap = null;
                            System.gc();
                        }
                        if (bitmap == null) {
                            imageView = null;
                            progressBar = null;
                            return null;
                        }
                        if (cacheEnabled && url != null) {
                            new StringBuilder("ImageDownloader:isSaveDirSdFromLollipop=")
                                    .append(AppConfig.getInstance().isReady());
                            LogUtil.logStackTrace();
                            new StringBuilder("ImageDownloader:context=").append(context);
                            LogUtil.logStackTrace();
                            // Writes through the document tree on Lollipop and later, when
                            // AppConfig reports ready and a context was set; otherwise writes to
                            // the plain cache directory. Both run before the stale-view check, so
                            // even a discarded image is cached.
                            if (AppConfig.isAtLeastLollipop &&
                                    AppConfig.getInstance().isReady() && context != null) {
                                LogUtil.logStackTrace();
                                ImageCache.saveToSd(context, url, bitmap);
                            } else {
                                LogUtil.logStackTrace();
                                ImageCache.save(url, bitmap);
                            }
                        }
                        // ImageViewが別のURLを表示中なら破棄
                        if (ImageViewEx.class.isInstance(imageView)) {
                            // Second check after the download, since the view can be rebound while
                            // it runs.
                            if (!url.equals(((ImageViewEx)imageView).getImageUrl())) {
                                bitmap.recycle();
                                imageView = null;
                                progressBar = null;
                                return null;
                            }
                        }
                        handler.post(postAction);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return null;
                }
            };

            // The returned Future is not kept, so a queued download cannot be cancelled from here.
            executor.submit(callable);
        }
    }
}
