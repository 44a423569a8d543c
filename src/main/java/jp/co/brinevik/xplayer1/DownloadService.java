/*
 * Queues library items for download and works through them on one worker thread. Files are saved
 * to the app directory or to a document tree, partial files are resumed with an HTTP Range
 * request, and the finished file is renamed and its size written to the library database. Clients
 * bind with the IDownloadService action to read the queue and register callbacks; onStart adds an
 * item, posts a waiting notification and starts the worker when none is alive. The worker claims
 * the queue head and reports through AIDL callbacks, toasts posted to the handlers, and
 * notifications whose builders are cached per numeric id. HLS items are handed to HlsDownloader
 * with a DownloadProgressListener, and the worker names each item by contentId, "+" and fileId in
 * its broadcasts.
 */
package jp.co.brinevik.xplayer1;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.content.DownloadStatus;
import jp.co.brinevik.xplayer1.database.LibraryDao;
import jp.co.brinevik.xplayer1.download.DownloadResult;
import jp.co.brinevik.xplayer1.download.HlsDownloader;
import jp.co.brinevik.xplayer1.download.task.DownloadListener;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.DocumentTreeHelper;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.HlsFileSizeStore;
import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.Limits;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;
import jp.co.brinevik.xplayer1.utility.TimeUtil;
import jp.co.brinevik.xplayer1.utility.UriFileWriter;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * ダウンロードサービス
 */
public class DownloadService extends Service {

	/**
	 * マイライブラリを格納するリストです。
	 */
	private CopyOnWriteArrayList downloadQueue = null;

	/**
	 * ダウンロードスレッド
	 */
	private DownloadWorker workerThread = null;

	/**
	 * コンテキスト
	 */
	Context context = null;

	/**
	 * コールバックのリストです。
	 */
	final RemoteCallbackList callbackList = new RemoteCallbackList();

	/**
	 * Read once in onCreate from the settings; when true, files are created, found and renamed
	 * through DocumentTreeHelper instead of plain File calls.
	 */
	private boolean useDocumentStorage = false;
	/**
	 * Built lazily by the worker on its first pass in document mode.
	 */
	private DocumentTreeHelper documentStorage = null;

	/* AIDL の IDownloadService.Stub を継承して、インターフェースを実装します。 */
	private IDownloadService.Stub binder = new IDownloadService.Stub() {

		/*
		 * IDownloadService の内容を実装します。 このメソッドは、クライアントに公開されます。
		 */
		@Override
		public final List getDownloads() {
			// Hands out the service's own queue; as a CopyOnWriteArrayList it can be iterated
			// while the worker adds and removes items without a ConcurrentModificationException.
			return downloadQueue;
		}

		@Override
		public final void registerCallback(IDownloadServiceCallback cb) {
			// Registered callbacks receive every broadcast below until they are unregistered or
			// their process dies.
			callbackList.register(cb);
		}

		@Override
		public final void unregisterCallback(IDownloadServiceCallback cb) {
			callbackList.unregister(cb);
		}
	};

	/**
	 * Made with no Looper argument, so it runs on the thread that constructs the service; the
	 * worker posts short toasts here instead of showing them itself.
	 */
	Handler toastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive before onCreate sets context, or that carry no text, are
			// dropped.
			if (context == null || msg == null || msg.obj == null) {
				return;
			}
			ToastHelper.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Same as toastHandler but with a long duration; used for the free-space message.
	 */
	private Handler longToastHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (context == null || msg == null || msg.obj == null) {
				return;
			}
			ToastHelper.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * 中断フラグ
	 */
	boolean destroyed = false;

	/**
	 * 通知
	 */
	NotificationManager notificationManager;

	/**
	 * 大きなアイコン
	 */
	Bitmap largeIcon = null;
	
	/**
	 * Maps an Integer notification id to its Notification.Builder, so the waiting, progress and
	 * completion notices for one item update the same builder.
	 */
	HashMap notificationBuilders = new HashMap();

	Notification notification = null;

	/**
	 * Adds the numeric content and file ids, so content "120" and file "35" give "155". If either
	 * fails to parse, the item's source name is used instead, or a random id when that name is
	 * empty. onStart stores the result as the source name, so later calls for an item with
	 * non-numeric ids return the same id.
	 */
	static String makeNotificationId(final ContentItem item) {
		String notifyId = null;
		try {
			int contentNum = Integer.valueOf(item.getContentId());
			int fileNum = Integer.valueOf(item.getFileId());
			notifyId = String.valueOf(contentNum + fileNum);
		} catch (Exception e) {
			if ("".equals(item.getSourceName())) {
				Random rnd = new Random();
				// nextInt(9999) yields 0 to 9998, so the id falls between 9999 and 19997.
				int id = 9999 + rnd.nextInt(9999);
				notifyId = String.valueOf(id);
			} else {
				notifyId = item.getSourceName();
			}
		}
		return notifyId;
	}
	
	/**
	 * The process count comes from the hls_download_proc_num resource, which must parse as an int.
	 * The item is marked STATE_DOWNLOADING - 1 while running, then STATE_COMPLETED - 1 on success or FAILED -
	 * 1 on failure.
	 */
	DownloadResult downloadHls(ContentItem item, String saveDirectory, String saveFilename) {
		int maxProcess = Integer.parseInt(getString(R.string.hls_download_proc_num));
		item.setPosition(ContentItem.DownloadState.STATE_DOWNLOADING - 1);
		DownloadListener listener = new DownloadProgressListener(this);
		// A fresh listener per call starts its byte total at zero and sends progress for this item
		// only.
		DownloadResult downloadResult = new HlsDownloader(context, maxProcess).download(item, saveDirectory, saveFilename, listener);
		if (downloadResult.isSuccess()) {
			item.setPosition(ContentItem.DownloadState.STATE_COMPLETED - 1);
		} else {
			item.setPosition(DownloadStatus.ErrorState.FAILED - 1);
		}
		return downloadResult;
	}
	
	final void showMessage(String message) {
		// RemoteCallbackList allows one broadcast at a time, so every broadcast method locks the
		// list around beginBroadcast and finishBroadcast.
		synchronized (callbackList) {
			final int N = callbackList.beginBroadcast();
			for (int i = 0; i < N; i++) {
				// Each client gets onAllDownloadsComplete before the text is toasted.
				try {
					((IDownloadServiceCallback) callbackList.getBroadcastItem(i)).onAllDownloadsComplete();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callbackList.finishBroadcast();
		}

		toastHandler.sendMessage(Message.obtain(toastHandler, 0, message));
	}
	
	/**
	 * Passes the size and bytes read to each client as given; callers send the pairs -1/-1 and
	 * -2/-2 on their failure paths.
	 */
	void broadcastProgress(String key, long filesize, long read) {
		synchronized (callbackList) {
			final int N = callbackList.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					((IDownloadServiceCallback) callbackList.getBroadcastItem(i)).onDownloadProgress(key, filesize, read);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callbackList.finishBroadcast();
		}
	}
	
	/**
	 * ダウンロード進捗の通知を出す。
	 */
	void showProgressNotification(String title, String content, String fileId, int progress) {
		// Non-numeric ids fall back to 0, so all such items share one notification.
		int notifyId = 0;
		try {
			notifyId = Integer.valueOf(fileId);
		} catch (NumberFormatException e) {
		}
		
		// The manager is fetched on first use by whichever method needs it first.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
		}
		
		Notification.Builder builder = (Notification.Builder) notificationBuilders.get(notifyId);
		if (builder == null) {
			builder = new Notification.Builder(getApplicationContext());
			notificationBuilders.put(notifyId, builder);
		}

		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.putExtra("text", "Notification Activity");
		// Request code 0 with FLAG_CANCEL_CURRENT cancels and replaces the earlier pending intent
		// for the same target on each call.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		
		builder.setTicker(ResourceUtil.getString(this, R.string.notify_downloading));
		builder.setContentTitle(title);
		builder.setContentText(content);
		
		// Decoded once and kept for all later notifications.
		if (largeIcon == null) {
			largeIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_notify_s);
		}
		
		// Set the large icon
		builder.setLargeIcon(largeIcon);
		builder.setSmallIcon(R.drawable.icon_notify);
		
		// A determinate bar out of 100, so progress is expected as a percent.
		builder.setProgress(100, progress, false);
		
		builder.setContentIntent(contentIntent);
		
		builder.setAutoCancel(true);
		notification = builder.getNotification();
		notificationManager.notify(notifyId, notification);
	}
	
	/**
	 * Builds the finished notice on the item's cached builder and picks the activity a tap opens.
	 * Movies open the sample player or the full video player. Comics open the tablet or standard
	 * reader, depending on premium status. Other types get no activity.
	 */
	void showCompleteNotification(String title, String content, String fileId, ContentItem item) {

		int notifyId = 0;
		try {
			notifyId = Integer.valueOf(fileId);
		} catch (NumberFormatException e) {
		}
		
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
		}
		
		Notification.Builder builder = (Notification.Builder) notificationBuilders.get(notifyId);
		if (builder == null) {
			builder = new Notification.Builder(getApplicationContext());
			notificationBuilders.put(notifyId, builder);
		}
		
		Intent intent = null;
		PendingIntent pendingIntent = null;

		new StringBuilder("downloadEnd type=").append(item.getContentType()).append(" rowId=").append(notifyId);
		LogUtil.logStackTrace();
		
		if ("movie".equalsIgnoreCase(item.getContentType())) {
			if (item.isSample()) {
				intent = new Intent(this, SampleVideoActivity.class);
				intent.putExtra("file", item.getDodFilePath());
			} else {
				// The full player gets the ids, the resume flag, the decryption key and the VR
				// settings.
				intent = new Intent(this, VideoActivity.class);
				// As MainActivity.startContent: an HLS movie plays its playlist, as <fileId>.m3u8.
				intent.putExtra("filepath", item.isHls() ? AppConfig.saveDirectory + item.getFileId() + ".m3u8" : item.getDodFilePath());
				intent.putExtra("filename", String.valueOf(item.getFileId()));
				intent.putExtra("id", item.getContentId());
				intent.putExtra("content_id", item.getFileId());
				intent.putExtra("resume", true);
				intent.putExtra("decryption_key", item.getDecryptionKey());
				intent.putExtra("is_vr", item.isVr());
				intent.putExtra("vr_type", item.getVrType());
			}
		} else if ("comic".equalsIgnoreCase(item.getContentType())) {
			if (AppConfig.getInstance().isPremium()) {
				intent = new Intent(this, ComicGLSurfaceTabletViewActivity.class);
			} else {
				intent = new Intent(this, ComicGLSurfaceViewActivity.class);
			}
			intent.putExtra("file_path", item.getStoredFilePath());
			intent.putExtra("decryption_key", item.getDecryptionKey());
		}

		if (intent != null) {
			intent.putExtra("text", "Notification Activity");
			// The notification id goes out as the widget id extra.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, notifyId);
			// The activity is launched from a notification outside any activity, so it needs a new
			// task; the old task is cleared.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			new StringBuilder("file_path=").append(item.getStoredFilePath()).append(" decryption_key=").append(item.getDecryptionKey());
			LogUtil.logStackTrace();
		}
		
		builder.setTicker(ResourceUtil.getString(this, R.string.I0013));
		builder.setContentTitle(title);
		builder.setContentText(content);
		// A zero maximum removes the progress bar left by showProgressNotification.
		builder.setProgress(0, 0, false);
		
		if (largeIcon == null) {
			largeIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_notify_s);
		}
		// Set the large icon
		builder.setLargeIcon(largeIcon);
		
		builder.setSmallIcon(R.drawable.icon_notify);
		
		// Types other than movie and comic get a notice with no tap action.
		if (pendingIntent != null) {
			builder.setContentIntent(pendingIntent);
		}
		builder.setAutoCancel(true);

		notification = builder.getNotification();
		notificationManager.notify(notifyId, notification);
	}
	
	/**
	 * Calls onDownloadComplete with the key; used when an item is queued and when its first
	 * attempt starts.
	 */
	private void broadcastStatus(String key) {
		synchronized (callbackList) {
			final int N = callbackList.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					((IDownloadServiceCallback) callbackList.getBroadcastItem(i)).onDownloadComplete(key);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callbackList.finishBroadcast();
		}
	}
	
	/**
	 * Uses the same id parsing as the notify calls, so it cancels the notice those posted.
	 */
	void cancelNotification(String fileId) {

		int notifyId = 0;
		try {
			notifyId = Integer.valueOf(fileId);
		} catch (NumberFormatException e) {
		}
		
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
		}
		notificationManager.cancel(notifyId);
	}
	
	/**
	 * Calls onDownloadError on each client and then toasts the I0013 text; the worker calls this
	 * after a download has been renamed and recorded.
	 */
	void broadcastError(String key) {
		synchronized (callbackList) {
			final int N = callbackList.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					((IDownloadServiceCallback) callbackList.getBroadcastItem(i)).onDownloadError(key);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			callbackList.finishBroadcast();
		}
		
		Message msg = Message.obtain(toastHandler, 0, ResourceUtil.getString(this, R.string.I0013));
		toastHandler.sendMessage(msg);
	}

	
	/* バインディングされた際に呼ばれるメソッドです。 */
	@Override
	public IBinder onBind(Intent intent) {
		// Only binds whose action is the interface's class name get the binder; any other bind
		// gets null.
		if (IDownloadService.class.getName().equals(intent.getAction())) {
			return binder;
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The handlers drop toasts until context is set here.
		context = this;
		
		getResources();
		// The queue lives as long as this service instance.
		if (downloadQueue == null) {
			downloadQueue = new CopyOnWriteArrayList();
		}
		
		// Read only here, so a changed storage setting applies from the next service instance.
		useDocumentStorage = SettingPrefs.isSettingTreeUri(context);
	}

	@Override
	public void onDestroy() {
		// The field is cleared before interrupting, so onStart will start a fresh worker.
		// destroyed is checked after the copy loop, so a running worker returns before renaming
		// its file.
		if (workerThread != null) {
			Thread t = workerThread;
			workerThread = null;
			t.interrupt();
		}
		destroyed = true;
		super.onDestroy();
	}
	
	/**
	 * サービススタートコマンドをオーバーライド
	 *
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);

		// A null intent carries no ids and is ignored.
		if (intent != null) {
			String contentId = intent.getStringExtra("contentId");
			String fileId = intent.getStringExtra("fileId");
			long hlsFileSize = intent.getLongExtra("hls_file_size", 0L);// HLS用ファイルサイズ
			new StringBuilder("DownloadService:onStart contentId[").append(contentId).append("], fileId[ ")
					.append(fileId).append("], hlsFileSize[").append(hlsFileSize).append("]");
			LogUtil.logStackTrace();
							
			// Both ids are needed to find the library row; without them nothing happens.
			if ((contentId != null) && (fileId != null)) {
				// 同じコンテンツがすでにキューにあれば何もしない
				for (Iterator it = downloadQueue.iterator(); it.hasNext();) {
					ContentItem queueingItem = (ContentItem) it.next();
					if (contentId.equals(queueingItem.getContentId())
							&& fileId.equals(queueingItem.getFileId())) {
						return;
					}
				}

				ContentItem item = new ContentItem();
				item.loadFromLibrary(this, contentId, fileId);
				// An id with no library row has no download URL and is not queued.
				if (!contentId.equals(item.getContentId())) {
					return;
				}
				// HLS分割時に決定したファイルサイズをML（LIB）データに反映
				item.saveFileSize(context, hlsFileSize);

				// Added before its state and notification are set, so a running worker may pick it
				// up at once.
				downloadQueue.add(item);
				
				// ダウンロード待ちであることを通知
				item.setPosition(ContentItem.DownloadState.STATE_WAITING - 1);

				String initialMessage = "「" + item.getTitle() + "」" + ResourceUtil.getString(this, R.string.downloading_it);
				// onStart runs on the main thread, so the toast is shown directly rather than
				// through a handler.
				ToastHelper.makeText(context, initialMessage, Toast.LENGTH_LONG).show();
				LogUtil.logStackTrace();

				// make Notification id
				item.setSourceName(makeNotificationId(item));
				
				String title = ResourceUtil.getString(this, R.string.notify_waiting_download);
				String notifyId = item.getSourceName();
				
				int newNotifyId = 0;
				try {
					// Parsed back to an int with the same fallback to 0 as the other notify calls.
					newNotifyId = Integer.valueOf(notifyId);
				} catch (NumberFormatException e) {
				}
				
				if (notificationManager == null) {
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);	
				}
				
				Notification.Builder builder = (Notification.Builder) notificationBuilders.get(newNotifyId);
				if (builder == null) {
					builder = new Notification.Builder(getApplicationContext());
					notificationBuilders.put(newNotifyId, builder);
				}
				
				Intent intent2 = new Intent(this, MainActivity.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent2.putExtra("text", "Notification Activity");
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent2,
						PendingIntent.FLAG_CANCEL_CURRENT);
				
				builder.setTicker(ResourceUtil.getString(context, R.string.notify_download_wait));
				builder.setContentTitle(title);
				builder.setContentText(initialMessage);
				
				if (largeIcon == null) {
					largeIcon = BitmapFactory.decodeResource(getResources(),
							R.drawable.icon_notify_s);
				}
				
				// Set the large icon
				builder.setLargeIcon(largeIcon);
				
				builder.setSmallIcon(R.drawable.icon_notify);
				builder.setAutoCancel(true);
				builder.setContentIntent(contentIntent);
				notification = builder.getNotification();
				notificationManager.notify(newNotifyId, notification);
				
				// A null or terminated worker is replaced with a new thread. A live one keeps
				// going and finds the new item, because its loop rereads the queue size.
				try {
					if (workerThread == null) {
						workerThread = new DownloadWorker();
						workerThread.start();
					} else if (workerThread.getState() == Thread.State.TERMINATED) {
						// すでに完了していたら再起動させる。
						workerThread = new DownloadWorker();
						workerThread.start();
					} else if (workerThread.getState() != Thread.State.RUNNABLE
							&& workerThread.getState() != Thread.State.BLOCKED
							&& workerThread.getState() != Thread.State.NEW
							&& workerThread.getState() != Thread.State.TIMED_WAITING
							&& workerThread.getState() != Thread.State.WAITING) {
						// 実行中でなければジョインして再起動
						workerThread.join();
						workerThread.start();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Clients learn the item is queued through onDownloadComplete with its key.
				broadcastStatus(item.getContentId() + "+" + item.getFileId());
			}
		}
	}

	/**
	 * ダウンロード用スレッド
	 */
	public final class DownloadWorker extends Thread {
		@Override
		public final void run() {
			LogUtil.logError("run");
			int retry = 0;
			// Each pass works on the item at index 0 until the queue is empty; returning from run
			// ends the thread, and onStart replaces a terminated worker.
			while (downloadQueue.size() > 0) {
				// 開始
				ContentItem item;
				// The flag marks the head as in progress until the finally block clears it; a head
				// already flagged makes the loop try again.
				synchronized (downloadQueue) {
					item = (ContentItem) downloadQueue.get(0);
					// 実行中なら処理を中断
					if (item.isFlagged()) {
						continue;
					}
					// フラグを立てる。
					item.setFlagged(true);
				}
				// An item pinned by an earlier failure waits 10 seconds before it is retried.
				if (item.isPinned()) {
					try {
						item.setPinned(false);
						Thread.sleep(10 * 1000);
					} catch (Exception e) {
					}
				}
				item.setPinned(false);
				ReadableByteChannel in = null;
				FileOutputStream outputFileStream = null;
				FileChannel out = null;
				FileLock lock = null;
				UriFileWriter uriWriter = null;
				
				if (useDocumentStorage && documentStorage == null) {
					documentStorage = new DocumentTreeHelper(context);
				}
				
				String pathToWrite = AppConfig.saveDirectory;
				try {
					LogUtil.logStackTrace();

					String filename;
					File writeFile;
					long offset = 0L;
					DocumentFile documentFile = null;

					int isMovie;
					int isComic = 0;
					// Only the type "comic" counts as a comic; every other type, including unknown
					// ones, takes the movie path.
					if (!"movie".equalsIgnoreCase(item.getContentType())
							&& "comic".equalsIgnoreCase(item.getContentType())) {
						LogUtil.logStackTrace();
						isComic = 1;
						isMovie = 0;
					} else {
						LogUtil.logStackTrace();
						isMovie = 1;
					}

					if (isMovie != 0) {
						// すでに1.2MB以上のファイルがあったら、offsetを決める
						filename = item.getDownloadingFileName();
						writeFile = new File(pathToWrite + filename);
						// A partial file of at least 1,310,720 bytes is resumed from its length,
						// so a 5,000,000-byte file sends Range bytes=5000000-. A smaller one is
						// deleted and recreated empty.
						if (writeFile.length() >= 1310720L) {
							LogUtil.logStackTrace();
							offset = writeFile.length();

							if (useDocumentStorage) {
								documentFile = documentStorage.findFile(writeFile);
							}
						} else {
							if (useDocumentStorage) {
								LogUtil.logStackTrace();
								if (!documentStorage.deleteFile(writeFile)) {
									LogUtil.logWarning("delete failed");
								}
								documentFile = documentStorage.replaceFile(writeFile);
							} else {
								LogUtil.logStackTrace();
								writeFile.delete();
								writeFile.createNewFile();
							}
						}
					} else {
						if (isComic == 0) {
							LogUtil.logStackTrace();
							showMessage(ResourceUtil.getString(DownloadService.this, R.string.E0009));
							return;
						}
						LogUtil.logStackTrace();
						filename = item.getContentId() + ".zip.downloading";
						writeFile = new File(pathToWrite + filename);

						// A comic's partial zip is resumed whenever it exists, whatever its size.
						if (writeFile.exists()) {
							offset = writeFile.length();
							LogUtil.logStackTrace();
							if (useDocumentStorage) {
								documentFile = documentStorage.findFile(writeFile);
							}
						} else {
							// In document mode no file is made here; the document branch below
							// creates it.
							if (useDocumentStorage) {
								LogUtil.logStackTrace();
							} else {
								LogUtil.logStackTrace();
								writeFile.delete();
								writeFile.createNewFile();
							}
						}
					}
					LogUtil.logStackTrace();
					// ダウンロードする
					String urlString = item.getDownloadUrl();
					
					LogUtil.logStackTrace();

					// Wifi設定の場合はチェック
					if (!HttpClient.isWifiAvailable(context) && SettingPrefs.isWifiOnlyDownload(context)) {
						// Under the wifi-only setting when not on Wi-Fi, the head item is dropped
						// and reported as -2/-2.
						broadcastProgress(item.getContentId() + "+" + item.getFileId(), -2L, -2L);
						if (downloadQueue.size() > 0) {
							downloadQueue.remove(0);
						}
						continue;
					}
					
					LogUtil.logStackTrace();
					// The status broadcast goes out once per item, not on document-mode retries.
					if (retry == 0) {
						broadcastStatus(item.getContentId() + "+" + item.getFileId());
					}
					
					TimeUtil.reset();
					HashMap headers = new HashMap();
					
					if (offset > 0L) {
						// Asks the server for the bytes after the partial file.
						headers.put("Range", "bytes=" + offset + "-");
						new StringBuilder("[Range]bytes=").append(offset).append("-");
						LogUtil.logStackTrace();
					}

					HttpResponse response = HttpClient.request(context, urlString, false, headers, 120000);
					// A server that ignores Range answers 200 with the whole file, which then
					// replaces the partial file instead of being appended to it.
					if (offset > 0L && response.getStatusLine().getStatusCode() == 200) {
						offset = 0L;
						new FileOutputStream(writeFile).close();
					}
					// For a partial reply the entity length counts only the remaining bytes, so
					// adding the offset gives the full size: 5,000,000 + 3,000,000 = 8,000,000. An
					// unknown length of -1 with no offset gives -1, and the worker stops with
					// E0009.
					long contentLength = response.getEntity().getContentLength() + offset;
					new StringBuilder("[contentLength]").append(contentLength).append(" [filesize]").append(offset);
					LogUtil.logStackTrace();

					if (contentLength < 1L) {
						showMessage(ResourceUtil.getString(DownloadService.this, R.string.E0009));
						return;
					}
					
					LogUtil.logStackTrace();
					
					long requiredSize;
					// HLS items need room for their full recorded data size; others need room only
					// for the bytes still to fetch.
					if (item.isHls()) {
						requiredSize = item.getDataSize(context);
					} else {
						requiredSize = (contentLength - offset);
					}
					long freeSpace = Limits.getStorageLimit();
					
					// save
					if (requiredSize >= freeSpace) {
						LogUtil.logWarning("秋容量不足");
						downloadQueue.remove(item);
						toastHandler.sendMessage(Message.obtain(toastHandler, 0,
								ResourceUtil.getString(DownloadService.this, R.string.W0004)));
						longToastHandler.sendMessage(Message.obtain(longToastHandler, 0, "現在の空き容量は"
								+ (long) (freeSpace / 1024f / 1024f) + "MBです。\n"
								+ (long) (requiredSize / 1024f / 1024f) + "MB以上の空き容量を確保して下さい。"));
						continue;
					}
					LogUtil.logStackTrace();
					File dir = new File(pathToWrite);
					if (!dir.exists()) {
						dir.mkdir();
					}

					new StringBuilder("dir.name=").append(dir.getName());
					LogUtil.logStackTrace();
					
					String key = item.getContentId() + "+" + item.getFileId();
					if (!useDocumentStorage) {
						if (!writeFile.exists()) {
							writeFile.createNewFile();
						}
					} else {
						// Documentモード
						LogUtil.logStackTrace();
						// Each missing document file adds one to retry after a 3-second wait. Once
						// retry reaches 6, the item is reported as -1/-1 and the worker ends.
						if (5 < retry) {
							// エラー
							broadcastProgress(key, -1L, -1L);
							return;
						}

						new StringBuilder("[contentid]").append(item.getContentId()).append(":[fileid]")
								.append(item.getFileId()).append(":[length]").append(contentLength);
						LogUtil.logStackTrace();
						
						// Clients see the full size with zero bytes read before writing starts.
						broadcastProgress(key, contentLength, 0L);

						// A new file is created in the tree and written through a URI writer; an
						// existing one must have been found above and is opened for append.
						if (!writeFile.exists()) {
							documentFile = documentStorage.replaceFile(writeFile);
							if (documentFile == null) {
								LogUtil.logStackTrace();
								try {
									Thread.sleep(3000L);
								} catch (Exception e) {
								}
								retry++;
								continue;
							}
							uriWriter = documentStorage.getDocumentWrapper(documentFile.getUri());
							if (uriWriter == null) {
								LogUtil.logWarning("空容量不足");
								showMessage(ResourceUtil.getString(context, R.string.E0067));
								return;
							}
						} else {
							if (documentFile == null) {
								LogUtil.logStackTrace();
								try {
									Thread.sleep(3000L);
								} catch (Exception e) {
								}
								retry++;
								continue;
							}
							outputFileStream = (FileOutputStream) context.getContentResolver()
									.openOutputStream(documentFile.getUri(), "wa");
							out = outputFileStream.getChannel();
							out = out.position(out.size());
						}
						// A usable file resets the retry count.
						retry = 0;
						new StringBuilder("documentFile.getUri=").append(documentFile.getUri());
						LogUtil.logStackTrace();
					}

					LogUtil.logStackTrace();
					item.setPosition(ContentItem.DownloadState.STATE_DOWNLOADING - 1);
					if (0L >= contentLength) {
						continue;
					}

					in = Channels.newChannel(response.getEntity().getContent());
					LogUtil.logStackTrace();

					if (!useDocumentStorage) {
						// Plain files are opened for append, which matches the Range offset.
						out = new FileOutputStream(writeFile, true).getChannel();
					}
					if (out != null) {
						// Document writes through uriWriter have no channel and take no lock. A
						// null lock means another holder has the file, and the worker ends with
						// -1/-1.
						lock = out.tryLock();
						if (lock == null || !lock.isValid()) {
							LogUtil.logWarning("スレッド多重起動");
							broadcastProgress(key, -1L, -1L);
							return;
						}
					}

					getSystemService(Context.NOTIFICATION_SERVICE);
					ByteBuffer buf = ByteBuffer.allocate(65536);
					buf.clear();
					// Starting at 20 puts the first progress update on the second chunk, then one
					// every 22 chunks.
					int notifyCount = 20;

					LogUtil.logStackTrace();
					
					// Removes the waiting notice, whose id the progress notices then reuse.
					cancelNotification(makeNotificationId(item));
					// Likewise, the Wi-Fi check first runs on the second chunk and then every 52
					// chunks.
					int networkCheckCount = 50;
					// Counts from the offset, so percentages cover the whole file.
					long filesize = offset;
					boolean isError = false;
					// ダウンロードループ
					while (-1 != in.read(buf)) {
						if (networkCheckCount++ > 50) {
							networkCheckCount = 0;

							// ダウンロード中にネットワーク接続が切断された時エラー処理
							if (!HttpClient.isWifiAvailable(context) && SettingPrefs.isWifiOnlyDownload(context)) {
								isError = true;
								break;
							}
						}
						
						// A matching cancel key stops this download; the key is cleared so it acts
						// once.
						if (key.equals(AppConfig.getInstance().getDownloadCancelKey())) {
							// 優先再生状態に変えましたのでリセットします。
							AppConfig.getInstance().setDownloadCancel(null, null);
							isError = true;
							break;
						}
						// flip readies the buffer for writing; clear readies it for the next read.
						buf.flip();
						if (useDocumentStorage && uriWriter != null) {
							// A write may take only part of the buffer, so it repeats until all
							// bytes are out.
							while (buf.hasRemaining()) {
								filesize += uriWriter.write(buf);
							}
						} else if (out != null) {
							while (buf.hasRemaining()) {
								filesize += out.write(buf);
							}
						}

						buf.clear();
						if (notifyCount++ > 20) {
							notifyCount = 0;
							// HLS progress is left to the listener inside downloadHls.
							if (!item.isHls()) {
								broadcastProgress(key, contentLength, filesize);
							}
							int percent = 0;
							if (0L == contentLength && 0L == filesize) {
								percent = 0;
							} else if (-1L == contentLength && -1L == filesize) {
								percent = -1;
							} else {
								// 4,000,000 of 8,000,000 bytes gives 50.
								percent = (int) (((double) filesize / (double) contentLength) * 100);
							}
							showProgressNotification(
									"ダウンロード:" + percent + "%",
									"「" + item.getTitle() + "」をダウンロードしています。",
									makeNotificationId(item), percent);
						}
						// Stops at the expected size even if the stream has more.
						if (filesize >= contentLength)
							break;
					}// while
				
					LogUtil.logStackTrace();
					// A Wi-Fi loss or a cancel reports -2/-2 and drops the head item.
					if (isError) {
						broadcastProgress(key, -2L, -2L);
						if (downloadQueue.size() > 0) {
							downloadQueue.remove(0);
						}
						continue;
					}

					LogUtil.logStackTrace();
					// A destroyed service leaves the partial file unrenamed, so a later start can
					// resume it.
					if (destroyed)
						return;
					LogUtil.logStackTrace();
					File file = new File(pathToWrite + filename);
					new StringBuilder("[path]").append(pathToWrite).append(filename);
					LogUtil.logStackTrace();
					new StringBuilder("[file.length]").append(file.length()).append(" [contentLength]")
							.append(contentLength);
					LogUtil.logStackTrace();
					// A short file throws into the IOException handler, which pins the item for a
					// retry.
					if (file.length() != contentLength) {
						throw new IOException("yet downloaded.");
					}
					LogUtil.logError("run10");
					// HLS state is set inside downloadHls.
					if (!item.isHls()) {
						item.setPosition(ContentItem.DownloadState.STATE_COMPLETED - 1);
					}

					// Released and closed here before renaming; the finally block repeats this
					// only for what is still open.
					if ((lock != null)) {
						if (lock.isValid()) {
							try {
								lock.release();
							} catch (IOException ee) {
								ee.printStackTrace();
							}
						}
					}
					if (out != null) {
						if (out.isOpen()) {
							try {
								out.close();
							} catch (IOException ee) {
								ee.printStackTrace();
							}
						}
					}
					if (uriWriter != null) {
						uriWriter.close();
					}
					if (outputFileStream != null) {
						outputFileStream.close();
					}

					long totalfilesize = 0L;
					// HLS
					if (item.isHls()) {
						// HLS items then go through downloadHls into the same directory under the
						// downloading name. A failure drops the item; success supplies the
						// recorded size.
						DownloadResult downloadResult = downloadHls(item, pathToWrite, item.getDownloadingFileName());
						if (!downloadResult.isSuccess() && downloadQueue.size() > 0) {
							downloadQueue.remove(item);
							continue;
						}
						totalfilesize = downloadResult.getLength();
					}
					
					LogUtil.logError("run11");
					// データファイルのリネーム
					String finalFileName;
					if (isMovie != 0) {
						// Movies are renamed to their final name after any old file of that name
						// is removed. In document mode a failed rename deletes the partial file
						// and ends the worker with E0068.
						finalFileName = item.getDodFileName();
						// 既存のファイルがあれば削除する。
						File dodFile = new File(pathToWrite + finalFileName);
						if (dodFile.exists()) {
							dodFile.delete();
						}
						if (useDocumentStorage) {
							if (!documentStorage.renameFile(filename, finalFileName)) {
								documentStorage.deleteFile(file);
								showMessage(ResourceUtil.getString(context, R.string.E0068));
								return;
							}
						} else {
							file.renameTo(dodFile);
						}
					} else {
						finalFileName = item.getContentId() + ".zip";
						// The readers open the comic at its stored file path.
						item.setFilePath(finalFileName);
						File zipFile = new File(pathToWrite + finalFileName);
						// 外部にあるかチェック、無ければ内部を確認
						String contentsId = item.getContentId();
						// An earlier zip is looked for in external storage, then internal storage,
						// then the app files directory when logged in. If any is found, the zip
						// under pathToWrite is removed before renaming.
						File existingZip = new File(AppConfig.saveDirectory + contentsId + ".zip");
						if (existingZip.exists() == false) {
							existingZip = new File(AppConfig.internalDirectory + contentsId + ".zip");
							if (existingZip.exists() == false && AppConfig.getInstance().isLoggedIn()) {
								existingZip = new File("/data/data/jp.co.brinevik.xplayer1/files/" + contentsId + ".zip");
							}
						}
						
						// 既存のファイルがあれば削除する。
						if (existingZip.exists() == true) {
							FileUtils.deleteRecursively(new File(pathToWrite + item.getContentId() + ".zip"));
						}
						
						// 既存の展開フォルダがあれば削除。
						String id = item.getContentId();
						// The expanded comic folder is checked in the same order, and if one is
						// found, the folder under pathToWrite is removed.
						File expDir = new File(AppConfig.saveDirectory + "comic/" + id + "/");
						if (expDir.exists() == false) {
							expDir = new File(AppConfig.internalDirectory + "comic/" + id + "/");
							if (expDir.exists() == false && AppConfig.getInstance().isLoggedIn()) {
								expDir = new File("/data/data/jp.co.brinevik.xplayer1/files/comic/" + id + "/");
							}
						}
						if (expDir.exists()) {
							FileUtils.deleteRecursively(new File(pathToWrite + "comic/" + item.getContentId()
									+ "/"));
						}
						
						if (useDocumentStorage) {
							if (!documentStorage.renameFile(filename, finalFileName)) {
								documentStorage.deleteFile(file);
								showMessage(ResourceUtil.getString(context, R.string.E0068));
								return;
							}
						} else {
							file.renameTo(zipFile);
						}
					}
				
					LogUtil.logStackTrace();
					if (!item.isHls()) {
						// The non-HLS size is measured on the renamed file.
						totalfilesize = FileUtils.getSize(new File(pathToWrite + finalFileName));
					}
					LibraryDao dao = new LibraryDao(getApplicationContext());
					ContentValues values = new ContentValues();
					values.put("content_id", item.getContentId());
					values.put("file_id", item.getFileId());
					values.put("file_size", String.valueOf(totalfilesize));
					// Comics also record the zip name as their file path.
					if (item.isComic()) values.put("file_path", finalFileName);
					
					dao.update(values);
					
					// ステータス更新
					broadcastError(item.getContentId() + "+" + item.getFileId());
					// Clients get onDownloadError with the key, plus an I0013 toast, as the
					// finished signal before the completion notice.
					showCompleteNotification("ダウンロード完了", "「" + item.getTitle() + "」の再生", makeNotificationId(item), item);
					synchronized (downloadQueue) {
						// Only now is the finished item removed from the head.
						downloadQueue.remove(0);
					}
					if (downloadQueue.isEmpty()) {
						// Stored HLS sizes are cleared once nothing is queued.
						HlsFileSizeStore.clearHlsFileSizes(context);
					}
					
					LogUtil.logError("run13");
					try {
						// A 3-second pause before the next item.
						Thread.sleep(3000L);
					} catch (InterruptedException e) {
					}
				
				} catch (ConnectTimeoutException e) {
					// A connect timeout reports -1/-1, toasts E0008 and drops the item without a
					// retry.
					broadcastProgress(item.getContentId() + "+" + item.getFileId(), -1L, -1L);
					toastHandler.sendMessage(Message.obtain(toastHandler, 0,
							ResourceUtil.getString(DownloadService.this, R.string.E0008)));
					downloadQueue.remove(item);
				} catch (OutOfMemoryError e) {
					// Out of memory: the item stays at the head, pinned and marked failed, and is
					// retried after the pinned wait.
					System.gc();
					broadcastProgress(item.getContentId() + "+" + item.getFileId(), -1L, -1L);
					toastHandler.sendMessage(Message.obtain(toastHandler, 0,
							ResourceUtil.getString(DownloadService.this, R.string.E0009)));
					item.setPinned(true);
					item.setPosition(DownloadStatus.ErrorState.FAILED - 1);
				} catch (IOException e) {
					// ダウンロード失敗
					e.printStackTrace();
					// Other I/O failures, including a short file, are handled the same way as
					// running out of memory.
					broadcastProgress(item.getContentId() + "+" + item.getFileId(), -1L, -1L);
					toastHandler.sendMessage(Message.obtain(toastHandler, 0,
							ResourceUtil.getString(DownloadService.this, R.string.E0009)));
					item.setPinned(true);
					item.setPosition(DownloadStatus.ErrorState.FAILED - 1);
				} finally {
					// Runs after every pass, including continue and return inside the try, so the
					// head can be claimed again and channels do not stay open.
					item.setFlagged(false);
					if ((in != null) && in.isOpen()) {
						try {
							in.close();
						} catch (IOException ee) {
							ee.printStackTrace();
						}
					}
					if ((lock != null) && lock.isValid()) {
						try {
							lock.release();
						} catch (IOException ee) {
							ee.printStackTrace();
						}
					}
					if ((out != null) && out.isOpen()) {
						try {
							out.close();
						} catch (IOException ee) {
							ee.printStackTrace();
						}
					}
					if (uriWriter != null) {
						uriWriter.close();
					}
				}
			} // while
		}
	}
}
