/*
 * Downloads every file an HLS playlist refers to, skipping files already on disk, and reports the
 * total byte count. download parses the local m3u8 file and turns the distinct link paths from
 * collectPaths, then each link's title, into DownloadTask objects sharing one base URL. It runs
 * them on a fixed pool of threadCount threads and waits for all of them. The running total starts
 * at the playlist's own size, adds the sizes of existing files, then adds the bytes each task
 * reports.
 */
package jp.co.brinevik.xplayer1.download;

import a.a.a.f;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.brinevik.xplayer1.config.MediaLink;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.download.task.DownloadListener;
import jp.co.brinevik.xplayer1.download.task.DownloadStatus;
import jp.co.brinevik.xplayer1.download.task.DownloadTask;
import jp.co.brinevik.xplayer1.utility.HlsFileSizeStore;
import jp.co.brinevik.xplayer1.utility.LogUtil;

/**
 *
 * m3u8プレイリストに含まれるファイルを並列にダウンロードするクラス。
 *
 *
 */
public final class HlsDownloader {

	private Context context;
	private int threadCount;

	/**
	 * threadCount sizes the pool created on each download call and must be positive for
	 * Executors.newFixedThreadPool.
	 */
	public HlsDownloader(final Context context, final int threadCount) {
		this.context = context;
		this.threadCount = threadCount;
	}

	public final DownloadResult download(final ContentItem contentItem, final String m3u8Dir,
			final String m3u8FileTitle, final DownloadListener listener) {

		// m3u8ファイルのＵＲＩ
		String m3u8ContentUrl = contentItem.getDownloadUrl();

		// Cuts the URL at the first occurrence of its last path segment to get the directory, e.g.
		// a/b/index.m3u8 becomes a/b/, and every task resolves its file name against that.
		m3u8ContentUrl = m3u8ContentUrl.substring(0,m3u8ContentUrl.indexOf(Uri.parse(m3u8ContentUrl).getLastPathSegment()));

		List<DownloadTask> tasks = new ArrayList<DownloadTask>();

		File m3u8File = new File(m3u8Dir, m3u8FileTitle);
		long totalDownloadFileSize = m3u8File.length();
		List<MediaLink> mediaLinks;
		// A missing playlist file or either caught exception ends the download with a no-argument
		// DownloadResult before any task is made.
		try {
			mediaLinks = HlsFileSizeStore.parsePlaylist(m3u8File);
		} catch (FileNotFoundException e) {
			LogUtil.logError("happened FileNotFoundException.message==[" + e.getMessage() + "]", e);
			return new DownloadResult();
		} catch (f e) {
			LogUtil.logError("happened ParseException.message==[" + e.getMessage() + "]", e);
			return new DownloadResult();
		}

		// Distinct URI paths gathered from the links are queued as files of their own, ahead of
		// the titled media files, and each is looked up on disk through getDodFile.
		String[] encryptKeyFileNames = collectPaths(mediaLinks).toArray(new String[] {});
		for (int i = 0; i < encryptKeyFileNames.length; i++) {
			String fileName = encryptKeyFileNames[i];
			File downloadedFile = contentItem.getDodFile(fileName);

            // An existing file counts towards the total but gets no task, so a repeated call
            // downloads only what is still missing.
            if (downloadedFile.exists()) {
                // ダウンロード済みのファイルならそのサイズを加算するのみ
                totalDownloadFileSize += (downloadedFile.length());
                new StringBuilder("ダウンロード済み==[").append(downloadedFile.getName()).append("]");
                LogUtil.logStackTrace();
			}
			else {
            	DownloadTask task = new DownloadTask(
            								"task-encryptKey-"+i
, this.context, contentItem, m3u8ContentUrl, fileName, listener);
				tasks.add(task);
			}
		}

		for (int i = 0; i < mediaLinks.size(); i++) {
			MediaLink link = mediaLinks.get(i);
            File downloadedFile = contentItem.getDodFile(link.getTitle());

            if (downloadedFile.exists()) {
                // ダウンロード済みのファイルならそのサイズを加算するのみ
                totalDownloadFileSize += (downloadedFile.length());
                new StringBuilder("ダウンロード済み==[").append(downloadedFile.getName()).append("]");
                LogUtil.logStackTrace();
            }
            else {
            	DownloadTask task = new DownloadTask("task-tsFile-"+i, this.context, contentItem, m3u8ContentUrl, link.getTitle(), listener);
            	tasks.add(task);
            }
		}

		// Reported once, before any task runs, so the listener starts from the bytes already
		// present.
		listener.onProgress(contentItem, totalDownloadFileSize);

        new StringBuilder("m3u8ファイルサイズ + ダウンロード済みファイルサイズ==[")
                .append(totalDownloadFileSize).append("(byte)], 未ダウンローズ件数==[")
                .append(tasks.size()).append("], ダウンロード総件数==[")
                .append(mediaLinks.size() + encryptKeyFileNames.length).append("]");
        LogUtil.logStackTrace();
		ExecutorService executor = Executors.newFixedThreadPool(this.threadCount);
		try {
			// invokeAll blocks until every task has finished, so results are checked only after
			// all downloads end; the first non-success status returns early.
			List<Future<jp.co.brinevik.xplayer1.download.task.DownloadResult>> executeResultList = executor.invokeAll(tasks);
			for(Future<jp.co.brinevik.xplayer1.download.task.DownloadResult> executeResult : executeResultList) {
				jp.co.brinevik.xplayer1.download.task.DownloadResult result = executeResult.get();
				DownloadStatus status = result.getStatus();
                new StringBuilder("タスク実行結果 status==[").append(status).append("]");
                LogUtil.logStackTrace();
				if (DownloadStatus.SUCCESS != status) {
					return new DownloadResult();
				}
				totalDownloadFileSize = totalDownloadFileSize + result.getBytes();
			}
		} catch (InterruptedException e) {
			LogUtil.logError("happened InterruptedException.message==[" + e.getMessage() + "]", e);
			return new DownloadResult();
		} catch (ExecutionException e) {
			LogUtil.logError("happened ExecutionException.message==[" + e.getMessage() + "]", e);
			return new DownloadResult();
		} finally {

			// shutdown runs on every exit path, including the early returns, so pool threads do
			// not outlive the call.
			executor.shutdown();
		}
        new StringBuilder("m3u8ファイルサイズ + ダウンロード済みファイルサイズ + 今回ダウンロードした合計ファイルサイズ==[")
                .append(totalDownloadFileSize).append("(byte)]");
        LogUtil.logStackTrace();
		return new DownloadResult(true, totalDownloadFileSize);
	}

	/**
	 * Keeps each non-null URI path once, in first-seen order; e.g. three links sharing one path
	 * yield a single entry, and links without a URI are skipped.
	 */
	private static List<String> collectPaths(final List<MediaLink> allLinks) {
		List<String> list = new ArrayList<String>();
		for (MediaLink link : allLinks) {
			URI uri = link.getUri();
			if (uri == null) {
				continue;
			}
			String path = uri.getPath();
			if (list.contains(path)) {
				continue;
			}
			list.add(path);
		}
		return list;
	}
}
