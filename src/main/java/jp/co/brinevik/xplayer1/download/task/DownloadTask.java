/*
 * Callable that fetches one HLS file over HTTP and hands the response body to the downloader from
 * DownloaderFactory, which writes it using a downloading file and the final stored file. Each
 * progress increment is added to bytes and passed on to the shared DownloadListener. The
 * listener's isCancelled is checked before starting so the task can be skipped. Exceptions are
 * caught, reported through onError with a code, and turned into a DownloadResult rather than
 * thrown.
 */
package jp.co.brinevik.xplayer1.download.task;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.Callable;

import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.download.DownloadException;
import jp.co.brinevik.xplayer1.download.DownloaderFactory;
import jp.co.brinevik.xplayer1.download.NoSpaceException;
import jp.co.brinevik.xplayer1.download.ProgressListener;
import jp.co.brinevik.xplayer1.download.SdCardException;
import jp.co.brinevik.xplayer1.download.WifiException;
import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.LogUtil;

import org.apache.http.HttpResponse;

/**
 * HLSのファイル1件（セグメントまたは暗号化キー）を m3u8BaseUrl + fileName から取得し、
 * {@link ContentItem#getDodFile(String)} の名前で保存するタスク。
 */
public final class DownloadTask implements Callable<DownloadResult> {

	private final String taskName;
	private final Context context;
	private final ContentItem contentItem;
	private final String m3u8BaseUrl;
	private final String fileName;
	private final DownloadListener listener;

	/**
	 * 今回ダウンロードしたサイズ(byte)。
	 */
	private long bytes;

	public DownloadTask(final String taskName, final Context context, final ContentItem contentItem,
			final String m3u8BaseUrl, final String fileName, final DownloadListener listener) {
		this.taskName = taskName;
		this.context = context;
		this.contentItem = contentItem;
		this.m3u8BaseUrl = m3u8BaseUrl;
		this.fileName = fileName;
		this.listener = listener;
	}

	@Override
	public final DownloadResult call() {
		// 他のタスクでエラーが通知済みの場合は開始しない
		if (listener.isCancelled()) {
			return new DownloadResult(DownloadStatus.CANCELLED, 0L);
		}
		try {
			// The URL is m3u8BaseUrl and fileName joined with no separator, so the base must end
			// with a slash.
			HttpResponse response = HttpClient.request(context, m3u8BaseUrl + fileName, false, null, 120000);
			DownloaderFactory.create().download(context, contentItem, response.getEntity(),
					contentItem.getDownloadingFile(fileName), contentItem.getDodFile(fileName),
					new ProgressListener() {
						@Override
						public void onProgress(ContentItem item, long increment) {
							// bytes counts only this task's data, while the listener receives
							// every increment as well.
							bytes += increment;
							listener.onProgress(item, increment);
						}
					});
			return new DownloadResult(DownloadStatus.SUCCESS, bytes);
		} catch (Exception e) {
			LogUtil.logError(taskName + " happened " + e.getClass().getSimpleName() + ".message==["
					+ e.getMessage() + "] file==[" + fileName + "]", e);
			listener.onError(contentItem, errorCodeOf(e));
			// A DownloadException, code 4, counts as a requested stop and yields CANCELLED; any
			// other exception yields FAILED, both with the bytes received so far.
			return new DownloadResult(e instanceof DownloadException ? DownloadStatus.CANCELLED
					: DownloadStatus.FAILED, bytes);
		}
	}

	/**
	 * {@link DownloadListener#onError(ContentItem, int)} に渡すエラーコードを返します。
	 */
	private static int errorCodeOf(final Exception e) {
		// Checks run from specific to general, so any of these exception types that extends
		// DownloadException or IOException still gets its own code. A runtime error such as
		// NullPointerException falls through to 9.
		if (e instanceof WifiException) {
			return 1;
		} else if (e instanceof NoSpaceException) {
			return 2;
		} else if (e instanceof SdCardException) {
			return 3;
		} else if (e instanceof DownloadException) {
			return 4;
		} else if (e instanceof IOException) {
			return 5;
		}
		return 9;
	}
}
