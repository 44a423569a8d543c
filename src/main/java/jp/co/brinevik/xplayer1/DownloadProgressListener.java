/*
 * Relays a download task's callbacks to its DownloadService. Bytes read add up to a running total,
 * which is broadcast to clients and shown as a percent notification. An error becomes a broadcast
 * of negative values, or a toast plus a message. The first onError latches finished; after that
 * onProgress does nothing and isCancelled answers true, so the task is told to stop. All three
 * callbacks synchronize on the listener, which keeps the total and the latch consistent between
 * threads.
 */
package jp.co.brinevik.xplayer1;

import android.os.Message;

import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.download.task.DownloadListener;
import jp.co.brinevik.xplayer1.utility.LogUtil;

final class DownloadProgressListener implements DownloadListener {

  private volatile boolean finished;
  /**
   * Grows with every progress call and is never reset, so one listener serves a single download.
   */
  private volatile long downloadedBytes;

  final DownloadService service;

  DownloadProgressListener(DownloadService service) {
    this.service = service;
  }

  @Override
  public final synchronized void onError(ContentItem item, int errorCode) {
    // Only the first error is reported; later calls are ignored.
    if (!finished) {
      finished = true;
      // Codes 1 and 4 broadcast -2/-2, code 2 toasts and shows a message without a broadcast, and
      // every other code broadcasts -1/-1.
      switch (errorCode) {
        case 1:
          service.broadcastProgress(item.getContentKey(), -2L, -2L);
          break;
        case 2:
          service.toastHandler.sendMessage(Message.obtain(service.toastHandler, 0,
              ResourceUtil.getString(service, R.string.W0004)));
          service.showMessage(ResourceUtil.getString(service.context, R.string.E0067));
          break;
        case 3:
          service.broadcastProgress(item.getContentKey(), -1L, -1L);
          break;
        case 4:
          service.broadcastProgress(item.getContentKey(), -2L, -2L);
          break;
        case 5:
          service.broadcastProgress(item.getContentKey(), -1L, -1L);
          break;
        case 6:
          service.broadcastProgress(item.getContentKey(), -1L, -1L);
          break;
        case 9:
          service.broadcastProgress(item.getContentKey(), -1L, -1L);
          break;
        default:
          service.broadcastProgress(item.getContentKey(), -1L, -1L);
          break;
      }
    }
  }

  @Override
  public final synchronized void onProgress(ContentItem item, long readBytes) {
    if (!finished) {
      // readBytes is the amount read since the last call; the total drives the percent.
      downloadedBytes += readBytes;

      long filesize = item.getDataSize(service.context);
      long read     = downloadedBytes;
      int percent = 0;
      if (0L == filesize && 0L == read) {
        percent = 0;
      } else if (-1L == filesize) {
        percent = -1;
      } else {
        // The read count is clamped to the size, so 1,500 of 1,000 bytes gives 100 and 250 gives
        // 25.
        percent = (int) (((double) (read >= filesize ? filesize : read) / (double) filesize) * 100);
      }
      
      new StringBuilder().append(item.getTitle()).append(" downloaded...[").append(percent).append("%] [")
          .append(downloadedBytes).append("(byte)/").append(item.getDataSize(service.context)).append("(byte)]");
      LogUtil.logStackTrace();
      service.broadcastProgress(item.getContentKey(), item.getDataSize(service.context), downloadedBytes);
      service.showProgressNotification("ダウンロード:" + percent + "%",
             "「" + item.getTitle() + "」をダウンロードしています。",
              DownloadService.makeNotificationId(item), percent);
    }
  }

  @Override
  public final synchronized boolean isCancelled() {
    return finished;
  }
}
