/*
 * Shows the downloaded-content library and routes a chosen item to the right player or viewer. It
 * also starts and binds a download service, and turns its progress, completion and error callbacks
 * into adapter updates. Rows come from createContentsData into the shared contentList, which
 * LibraryAdapter reads in grid or list mode. showList, filterList and refreshList all rebuild that
 * same list object in place. Links using the xplayer scheme either start a metadata loader, whose
 * result is saved and queued for download, or open a streaming player. Flags set in onCreate,
 * onPause and onActivityResult decide how onResume reloads the list.
 */
package jp.co.brinevik.xplayer1;

import android.Manifest;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.brinevik.xplayer1.adapter.LibraryAdapter;
import jp.co.brinevik.xplayer1.cache.ImageCache;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.config.CategoryMaps;
import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.content.ContentGroup;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.curl.CurlActivity;
import jp.co.brinevik.xplayer1.task.WebAccessLoader;
import jp.co.brinevik.xplayer1.ui.DialogEx;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.AppDialogs;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.ServerUrls;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;
import jp.co.brinevik.xplayer1.utility.ZipArchiveUtil;

/**
 * メイン画面
 */
public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks,
		TextWatcher {
	
	private Button storeButton;
	/**
	 * Acquired in initStorage and released in onDestroy only if still held.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager.WifiLock wifiLock = null;
	/**
	 * Current layout mode, CategoryMaps.Kind.GRID or LIST. It is read from SettingPrefs in
	 * onCreate and flipped by the change_list button. It picks the row layout, the divider height,
	 * the search bar background and which sort codes the popup offers.
	 */
	int listMode = CategoryMaps.Kind.GRID;
	private ListView listView;
	private LibraryAdapter libraryAdapter;
	/**
	 * Holds ContentGroup elements and is the list object given to LibraryAdapter. It is emptied
	 * and refilled rather than replaced, so the adapter keeps reading the same object.
	 */
	ArrayList contentList = new ArrayList();
	private EditText searchText;
	private View deleteButton;
	/** 一覧画面からの復帰時に再読み込み */
	private boolean haveToReloadView = false;
	/** 他の関数から画面の再作成をお願いされたら true */
	private boolean haveToReloadList = false;
	/**
	 * The single instance handed to the adapter and used by afterTextChanged; it also keeps the
	 * last search query.
	 */
	ItemActionListener itemActionListener = new ItemActionListener();
	/**
	 * The most recent sort popup; its list click handler dismisses through this field, so it must
	 * point at the popup that owns the clicked list.
	 */
	PopupWindow popupWindow = null;
	/** ソートの情報 */
	int[] sortOptions = { 1, 0, 7, 6, 9, 8 };
	/**
	 * Used in list mode in place of sortOptions. Labels are copied from sortLabels by index, so
	 * each entry here must match the entry of sortOptions at the same index.
	 */
	private int[] listSortOptions = { 1, 0, 7, 6 };
	/** sortOptions と同じ並びの表示名 */
	private String[] sortLabels = { "追加日が新しい順", "追加日が古い順", "サイズが大きい順", "サイズが小さい順", "購入日が新しい順", "購入日が古い順" };
	/**
	 * When non-null, handleIntent starts it with AppEnd set to true after handling a URI and then
	 * reports true.
	 */
	private Intent pendingIntent = null;
	/**
	 * Inflated once and reused on every showList call as the list header; it holds the search
	 * field and its clear button.
	 */
	private View searchView;
	boolean busy = false;

	/**
	 * Flipped by the edit button and passed to the adapter as its select mode on every showList
	 * call.
	 */
	boolean isEditMode = false;
	
	/** ユーザが選択したcontentType ホーム画面 */
	private String contentType = "all";
	/**
	 * The category shown now. Tab buttons set it, and refreshList and filterList read it. It
	 * starts equal to contentType, "all".
	 */
	String currentContentType = contentType;

	// ダウンロードリストの取得用
	private IDownloadService downloadService = null;
	/**
	 * Result of bindService. launchContent requires it, together with a connected downloadService,
	 * before reporting that an item is already downloading.
	 */
	private boolean serviceBound = false;

	/** ローダーを実行中なら true */
	boolean runLoader = false;

	/** ダウンロードサービスとの接続 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the binder as IDownloadService and registers downloadCallback, so service
			// events reach the handlers below. If registration throws, it is only logged:
			// downloadService stays set, but no callbacks arrive.
			LogUtil.logStackTrace();
			downloadService = IDownloadService.Stub.asInterface(service);
			try {
				downloadService.registerCallback(downloadCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.logStackTrace();
			// With downloadService null, countDownloads returns 0 because its catch absorbs the
			// failing call.
			downloadService = null;
		}

	};

	/** ダウンロードサービスからのコールバック */
	private IDownloadServiceCallback downloadCallback = new IDownloadServiceCallback.DownloadServiceStub() {
		@Override
		public void onDownloadProgress(String id, long contentLength,
				long downloadedSize) {
			// ダウンロード進捗
			Bundle bundle = new Bundle();
			// Runs on a binder thread, so the values are packed into a Bundle and handed to
			// progressHandler rather than touching the adapter here; String.valueOf turns a null
			// id into the text "null".
			bundle.putString("id", String.valueOf(id));
			bundle.putLong("contentLength", contentLength);
			bundle.putLong("downloadedSize", downloadedSize);
			Message progressMsg = new Message();
			progressMsg.setData(bundle);
			progressHandler.sendMessage(progressMsg);
		}

		@Override
		public void onDownloadComplete(String id) {
			// 完了
			Message msg = Message.obtain(completeHandler, 0, id);
			completeHandler.sendMessage(msg);
		}

		@Override
		public void onAllDownloadsComplete() {
		}

		@Override
		public void onDownloadError(String id) {
			// エラー
			Message msg = Message.obtain(errorHandler, 0, id);
			errorHandler.sendMessage(msg);
		}

	};

	private Handler idleHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	/** ダウンロード進捗 */
	private Handler progressHandler = new Handler() {
		// Runs on the thread that built this activity, so the adapter is updated there. It turns
		// byte counts into a percentage, but recognises three sentinel pairs first. Both counts 0
		// leave progress at 0 for a queued item. Both -1 pass -1 through, and both -2 pass -2
		// through.
		public void handleMessage(Message msg) {
			// 進捗表示
			String id = msg.getData().getString("id");
			long contentLength = msg.getData().getLong("contentLength");
			long downloadedSize = msg.getData().getLong("downloadedSize");
			
			double progress = 0;
			if ( 0==contentLength && 0 ==downloadedSize){
				// キュー待ち中は 0 とする
			}else if ( -1==contentLength && -1 ==downloadedSize){
				progress = -1;
			}else if ( -2==contentLength && -2 ==downloadedSize){
				progress = -2;
			}
			// 通常時(キューリストに入っているもの)
			else {
				// The cast comes before the division, so there is no integer truncation: 50 of 200
				// bytes gives 50.0 / 200 * 100 = 25.0.
				progress = (double) downloadedSize / contentLength * 100;
			}

			libraryAdapter.setDownloadProgress(id, progress);

			try {
				// 進捗を受けたもの以外のキュー内のタスクは -999 とする
				List<ContentItem> queueList = downloadService.getDownloads();
				if (queueList.size() == 0) {
					LogUtil.logStackTrace();
				} else {
					for (ContentItem item : queueList) {
						if (!id.equals(item.getContentId() + "+" + item.getFileId())) {
							libraryAdapter.setDownloadProgress(item.getContentId() + "+" + item.getFileId(), -999);
						}
					}
				}
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	/** メッセージ完了を受けて処理 */
	private Handler completeHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 完了後処理
			LogUtil.logStackTrace();
			// The Handler is created inside handleMessage, so it posts back to this same looper.
			// The worker thread only sleeps, so the list reloads about one second after the
			// completion callback without blocking the screen during the wait.
			final Handler handler = new Handler();
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handler.post(new Runnable() {

						@Override
						public void run() {
							refreshList(true);
						}
					});
				}
			});
			thread.start();
		}
	};

	/** メッセージエラーを受けて処理 */
	private Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			// エラー処理
			if (msg != null) {
				// Progress 100 is set before the reload so the row stops showing an in-progress
				// value.
				libraryAdapter.setDownloadProgress((String) msg.obj, 100);
				// The grid's cells too keep the items of the last reload, without the file_path
				// that the finished download has just written, so both modes read the library again.
				refreshList(true);
			}
		}
	};

	/**
	 * コンテンツを再生
	 * 
	 * @param context
	 *            Context
	 * @param item
	 *            コンテンツアイテム
	 * @param isTerminate
	 *            終了時にisTerminateをtrueにしてメイン画面に返す
	 * @param isSample
	 *            サンプル再生ならtrue
	 * @param playLocalFile
	 *            ローカル再生ならtrue
	 */
	private void startContent(Context context, ContentItem item,
			boolean isTerminate, boolean isSample, boolean playLocalFile) {

		// Sample playback goes to SampleVideoActivity. Playing a local file there sends only the
		// stored path; a remote sample also sends ids, the DOD path, the detail page URL, AppEnd
		// and VR data. Full playback goes to VideoActivity with a resume flag and the decryption
		// key.
		LogUtil.logStackTrace();
		Intent intent;
		String srcFile = null;

		// --------------------------------------------------------------------
		//	サンプル再生時の選択(動画か音声)
		// --------------------------------------------------------------------
		if (isSample) {
			// サンプル再生時
			LogUtil.logStackTrace();
			intent = new Intent(context, SampleVideoActivity.class);
			if (playLocalFile) {
				intent.putExtra("file", item.getStoredFilePath());
			} else {
				intent.putExtra("content_id", item.getContentId());
				intent.putExtra("file", item.getDodFilePath());
				intent.putExtra("detail_page_url", item.getDetailPageUrl());
				intent.putExtra("AppEnd", isTerminate);
				intent.putExtra("is_vr", item.isVr());
				intent.putExtra("vr_type", item.getVrType());
			}

		} else {
			// 通常再生時
			intent = new Intent(context, VideoActivity.class);
			//先にhlsかどうかを判定しhlsの場合にはローカルのm3u8ファイルのパスをセットする
			if ( item.isHls() ) {
				// HLS items play the playlist kept in saveDirectory, named after the file id: a
				// file id of "abc" gives saveDirectory followed by "abc.m3u8".
				srcFile = AppConfig.saveDirectory + item.getFileId() +".m3u8";
			} else {
				//非hlsの場合にはコンテンツのファイルのパスを渡す
				srcFile = item.getDodFilePath();
			}
			
			intent.putExtra("filepath", srcFile);
			intent.putExtra("filename", String.valueOf(item.getFileId()));
			// The key "id" carries the content id, while "content_id" on the next line carries the
			// file id.
			intent.putExtra("id", item.getContentId());
			intent.putExtra("content_id", item.getFileId());
			intent.putExtra("resume", true);
			intent.putExtra("decryption_key", item.getDecryptionKey());
			intent.putExtra("is_vr", item.isVr());
			intent.putExtra("vr_type", item.getVrType());

			Log.e("test","MainActivity:isVr="+item.isVr());
		}
		// Every launch in this class uses request code 0, and onActivityResult does not tell them
		// apart.
		startActivityForResult(intent, 0);
	}

	/**
	 * 一覧に表示する
	 * 
	 * @param showContentType
	 *            コンテンツタイプ
	 * @param text
	 *            検索文字列
	 * @param isReload
	 *            表示位置を保持して再表示するかどうか
	 * @param isUpdateList
	 *            リストを更新する
	 */
	private void showList(String showContentType, String text,
			boolean isReload, boolean isUpdateList) {
		LogUtil.logStackTrace();
		currentContentType = showContentType;
		

		// 表示位置を保存
		int pos = 0;
		int top = 0;
		LogUtil.logStackTrace();
		if ( isReload && (listView != null) ) {
			
			if ( listView.getChildAt(0) != null ) {
				pos = listView.getFirstVisiblePosition();
				top = listView.getChildAt(0).getTop();
			}
		}

		// データを再作成
		LogUtil.logStackTrace();
		// An empty list is always rebuilt, even when isUpdateList is false, so the first display
		// always loads data.
		if (contentList.size() == 0 || isUpdateList) {
			ArrayList newList = createContentsData(listMode, columnCount,
					showContentType, text); 
			LogUtil.logStackTrace();
			
			// コンテンツデータをnewListからcontentListに移し替え
			int cnt = contentList.size();
			// Removing index 0 cnt times empties the list while keeping the same object the
			// adapter holds. The cast below throws ClassCastException if newList holds anything
			// other than ContentGroup.
			for (int i = 0; i < cnt; i++) {
				contentList.remove(0);
			}
			for (Object object : newList) {
				contentList.add((ContentGroup) object);
			}

			LogUtil.logStackTrace();
		}

		// 初期化時のみの処理
		boolean isFirst = false;
		// The first call creates the adapter with the row layout for the current mode. Later calls
		// reconfigure the existing adapter's columns and layout instead, so a mode switch does not
		// replace it.
		if (libraryAdapter == null) {

			if (listMode == CategoryMaps.Kind.LIST) {
				libraryAdapter = new LibraryAdapter(this,
						R.layout.library_row_list, contentList, columnCount);
			} else {
				libraryAdapter = new LibraryAdapter(this,
						R.layout.library_row_grid, contentList, columnCount);

			}

			libraryAdapter.setItemActionListener(itemActionListener);

			isFirst = true;
		} else {
			libraryAdapter.setColumns(columnCount);
			if (listMode == CategoryMaps.Kind.LIST) {
				libraryAdapter.setRowLayout(R.layout.library_row_list);
			} else {
				libraryAdapter.setRowLayout(R.layout.library_row_grid);
			}

		}
		LogUtil.logStackTrace();
		libraryAdapter.setItemActionListener(itemActionListener);
		// The count is set here for the first setAdapter and again in the reset block below, after
		// any rebuild.
		libraryAdapter.setItemCount(contentList.size());
		libraryAdapter.setSelectMode(isEditMode);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(null == searchView ) {
			// Inflated with no parent and not attached, because the view is added to the ListView
			// as a header rather than placed in a layout.
			searchView = inflater.inflate(R.layout.library_row_search, null, false);
			LogUtil.logStackTrace();
		}
		
		// 検索バーの背景を設定
		if ( listMode == CategoryMaps.Kind.LIST ) {
			searchView.setBackgroundDrawable(null);
		}else{
			searchView.setBackgroundResource(R.drawable.library_bg_search);
		}
		// One-time setup of the ListView and its header. The header is added before setAdapter;
		// older ListView versions reject headers added afterwards.
		if (listView == null) {
			LogUtil.logStackTrace();
			listView = (ListView) findViewById(R.id.grid);

			if (searchText == null) {
				searchText = (EditText) searchView
						.findViewById(R.id.search_text_list);
				searchText.addTextChangedListener(this);
				// キーに対するイベントを追加
				searchText.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						LogUtil.logStackTrace();
						// ENTERキーが押されたらソフトキーボードを閉じる
						if ((event.getAction() == KeyEvent.ACTION_UP)
								&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
							return true;
						}
						return false;
					}
				});
				// ソフトキーボードを隠すように設定
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				listView.addHeaderView(searchView);
			}
			
			if (deleteButton == null) {
				deleteButton = searchView.findViewById(R.id.search_delete_button);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (searchText != null) {
							searchText.setText("");
						}
					}
				});
			}
			// Fast scroll and the divider drawable are set once here; only the divider height
			// changes per mode below.
			listView.setAdapter(libraryAdapter);
			listView.setFastScrollEnabled(true);
			listView.setDivider(getResources().getDrawable(R.color.listview_divide_color));
		}

		if (isReload) {
			LogUtil.logStackTrace();
			listView.setSelectionFromTop(pos, top);
		}

		// Grid rows are drawn with no divider, while list rows get a 1-pixel line.
		if ( listMode == CategoryMaps.Kind.GRID ) {
			listView.setDividerHeight(0);
		}else{
			listView.setDividerHeight(1);
		}
		
		// 既存のアダプタを使う場合とリスト更新時はリセット
		if (!isFirst || isUpdateList) {
			LogUtil.logStackTrace();
			libraryAdapter.setListMode(listMode);
			libraryAdapter.setItemCount(contentList.size());
			libraryAdapter.notifyDataSetChanged();
			listView.invalidateViews();
		}

		LogUtil.logStackTrace();
	}

	/**
	 * コンテンツタイプごとに一覧表示する
	 * 
	 * @param showContentType
	 * @param isReload
	 *            表示位置を保持して再表示するかどうか
	 * @param isUpdateList
	 *            リストを更新する
	 */
	final void showContentType(String showContentType, boolean isReload,
			boolean isUpdateList) {
		// Non-empty search text is passed on as a filter; an empty field is turned into null
		// rather than "".
		if (searchText != null && searchText.getText().toString().length() > 0) {
			showList(showContentType, searchText.getText().toString(),
					isReload, isUpdateList);
		} else {
			showList(showContentType, null, isReload, isUpdateList);
		}
	}

    
    /**
	 * ミュージックを開始する
	 * @param context
	 * @param itemFilePath
	 * @param itemTitle
	 */
	private void startMusicPlayer(Context context, String itemFilePath,
			String itemTitle) {
		// The casts to String make these calls pick the String overload of putExtra, so the extras
		// hold null strings for the cover and the key.
		Intent intent = new Intent(context, MusicPlayerActivity.class);
		intent.putExtra("title", itemTitle);
		intent.putExtra("file_path", itemFilePath);
		intent.putExtra("cover_url", (String)null);
		intent.putExtra("decryption_key", (String)null);
		intent.putExtra("is_sample", false);
		intent.putExtra("resume", true);
		intent.putExtra("AppEnd", false);
		startActivityForResult(intent, 0);
	}

	/**
	 * URI指定のインテントを処理
	 * @param intent
	 * @return true の場合は保留中のインテントを起動した
	 */
	private boolean handleIntent(Intent intent) {
		// Acts only on intents that carry a data URI. For the xplayer scheme, an id with meta_url
		// starts the metadata loader, and an id without meta_url does nothing. Without an id, the
		// URI host selects the action and the path is the video location. URIs with other schemes
		// skip straight to the pendingIntent check. The return value is true only when
		// pendingIntent was started.
		if(intent != null) {
			final Uri data = intent.getData();
			if ( data != null ) {
				String url = data.toString();
				LogUtil.logStackTrace();
				if(url.startsWith("xplayer://")) {
					final String id = data.getQueryParameter("id");
					final String meta_url = data.getQueryParameter("meta_url");
					if(id != null) {
						LogUtil.logStackTrace();
						LogUtil.logStackTrace();
						if(meta_url != null) {
							if(!HttpClient.isNetworkAvailable(this)) {
								LogUtil.logStackTrace();
								AppDialogs.showConnectNetError(this);
							}else {
								// コンテンツ情報を取得する（onLoadFinishedでライブラリに保存し、ダウンロードをサービスに依頼する）
								Bundle args = new Bundle();
								args.putString("id", id);
								args.putString("url", meta_url);
								// restartLoader drops any earlier loader with id 5 and starts a
								// new one, so each link fetches its metadata again; onCreateLoader
								// builds it from these two arguments.
								getLoaderManager().restartLoader(5, args, MainActivity.this);
							}
						}
					}else {
						final String fileName = data.getPath();
						new File(fileName).getName();
						String token = data.getHost();
						
						boolean isVr = Boolean.valueOf(data.getQueryParameter("is_vr"));
						String vrType = data.getQueryParameter("vr_type");
						
						String videoUrl = fileName;
						// A path that begins "/http" loses its leading slash, so the player gets a
						// URL that starts with "http".
						if(videoUrl.startsWith("/http")){
							videoUrl = videoUrl.substring(1);
						}
						if(token.equals("streaming")) {
							LogUtil.logStackTrace();
							Intent streamIntent = new Intent(MainActivity.this, SampleVideoActivity.class);
							// VR streams also carry AppEnd and the VR type; non-VR streams carry
							// only the URL.
							if(isVr) {
								streamIntent.putExtra("url", videoUrl);
								streamIntent.putExtra("AppEnd", isAppEnd);
								streamIntent.putExtra("is_vr", isVr);
								streamIntent.putExtra("vr_type", vrType);
							}else {
								streamIntent.putExtra("url", videoUrl);
							}
							startActivityForResult(streamIntent, 0);
						}
					}
				}
				if(pendingIntent != null){
					pendingIntent.putExtra("AppEnd", true);
					startActivityForResult(pendingIntent, 0);
					return true;
				}else{
					return false;
				}
			}
		}
		return false;
	}

	/** 指定のコンテンツIDとファイルIDがダウンロード中かどうかを判定する */
	private boolean isDownloading(String contentId, String fileId)
			throws RemoteException {
		// Checks only the head of the service queue, so an item waiting behind another reports
		// false. Null ids also give false. downloadService must be connected, and a
		// RemoteException is passed to the caller.
		boolean ret = false;
		if (contentId == null || fileId == null) {
			return ret;
		}

		// キューの先頭のみを確認する
		List<ContentItem> queueList = downloadService.getDownloads();
		if (queueList != null && queueList.size() > 0) {
			ContentItem item = queueList.get(0);
			if (contentId.equals(item.getContentId())
					&& fileId.equals(item.getFileId())) {
				return true;
			}
		}

		return ret;
	}

	/** 取得したダウンロード一覧から指定のコンテンツを取り除く */
	private void removeDownload(String contentId, String fileId)
			throws RemoteException {
		// Removes only the first queued item whose content id and file id both match, from the
		// list returned by getDownloads; with no match, nothing changes.
		if (contentId == null || fileId == null) {
			return;
		}

		List<ContentItem> queueList = downloadService.getDownloads();
		Iterator<ContentItem> iterator = queueList.iterator();
		ContentItem target = null;
		while (iterator.hasNext()) {
			ContentItem item = iterator.next();
			if (contentId.equals(item.getContentId())
					&& fileId.equals(item.getFileId())) {
				target = item;
				break;
			}
		}
		if (target != null) {
			queueList.remove(target);
		}
	}

	/** mangaタイプのコンテンツを表示する */
	private void startComicActivity(Context context, ContentItem item,
			boolean isTerminate, boolean isSample) {
		Intent intent;
		// isLandscape is kept current by onConfigurationChanged: landscape opens CurlActivity, and
		// portrait opens ComicGLSurfaceViewActivity.
		if (isLandscape) {
			LogUtil.logStackTrace();
			intent = new Intent(context, CurlActivity.class);
		} else {
			LogUtil.logStackTrace();
			intent = new Intent(context, ComicGLSurfaceViewActivity.class);
		}

		// Comics always read the stored file path, never the DOD path that startContent uses.
		intent.putExtra("file_path", item.getStoredFilePath());
		intent.putExtra("content_id", item.getContentId());
		intent.putExtra("user_id", item.getUserId());

		intent.putExtra("decryption_key", item.getDecryptionKey());
		intent.putExtra("AppEnd", isTerminate);	// メイン画面へ戻らずにアプリを終了させるフラグ
		intent.putExtra("is_sample", isSample);
		LogUtil.logStackTrace();
		intent.putExtra("detail_page_url", item .getDetailPageUrl());
		startActivityForResult(intent, 0);
	}

	/**
	 * ダウンロード数を返す
	 * 
	 * @return
	 */
	final int countDownloads() {
		int cnt = 0;
		// Any failure, including a service that is not yet connected, gives 0. Callers treat 0 as
		// "nothing downloading", so the back key and AppEnd results act as if idle before binding
		// completes.
		try {
			List<ContentItem> queueList = downloadService.getDownloads();
			cnt = queueList.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cnt;
	}

	/**
	 * リストをリフレッシュする
	 * 
	 * @param reload
	 */
	public final void refreshList(boolean reload) {
		LogUtil.logStackTrace();
		// Always keeps the scroll position; reload decides whether the data is queried again or
		// only redrawn.
		showContentType(currentContentType, true, reload);
	}

	/**
	 * 表示順の選択ポップアップを表示する。選ぶと表示順を保存して一覧を更新する
	 * 
	 * @param anchor
	 *            表示位置の基準
	 */
	final void showSortOrderPopup(View anchor) {
		// Label i is sortLabels[i] for code options[i]: list mode offers the first four, grid mode
		// all six. The item whose code equals the saved sort item is checked; a saved code not
		// among the options leaves nothing checked.
		final int[] options = (listMode == CategoryMaps.Kind.LIST) ? listSortOptions : sortOptions;
		String[] labels = new String[options.length];
		// System.arraycopy needs options.length to be no more than the six labels, or it throws
		// IndexOutOfBoundsException.
		System.arraycopy(sortLabels, 0, labels, 0, options.length);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int sortItem = SettingPrefs.getSortItem(this);
		for (int i = 0; i < options.length; i++) {
			list.setItemChecked(i, options[i] == sortItem);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Saves the chosen code before refreshList(true), so the reload that follows
				// queries the list with the new order.
				SettingPrefs.setSortItem(MainActivity.this, options[position]);
				popupWindow.dismiss();
				refreshList(true);
			}
		});
		popupWindow = new PopupWindow(this);
		popupWindow.setContentView(list);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// Together with setFocusable, this lets a tap outside close the popup without choosing an
		// order.
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(anchor);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit re-filters at once, rebuilding contentList with the full field text as the
		// query.
		itemActionListener.filterList(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * サービスを停止
	 */
	@Override
	public void finish() { // サービス停止
		// Stops the music service, then blocks the calling thread for 500 ms before the activity
		// finishes.
		stopService(new Intent(MainActivity.this, MusicService.class));
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.logStackTrace();
		// Results without data are ignored. When AppEnd is true, the activity finishes unless
		// downloads are running and the music service is running too. In every other case only
		// is_reload is stored, and onResume acts on it.
		if(data != null){
			boolean appEnd = data.getBooleanExtra("AppEnd", false);
			if(appEnd && countDownloads() == 0){
				finish();
			}else if(appEnd && !isServiceRunning(this, MusicService.class)){
				finish();
			}else{
				haveToReloadView = data.getBooleanExtra("is_reload", false);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogUtil.logStackTrace();
		// コンフィグレーション変更
		Resources r = getResources();
		try {
			// The orientation is read from the resources' configuration, and isLandscape then
			// decides which comic viewer opens.
			if (r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				isLandscape = true;
			} else {
				isLandscape = false;
			}

			// 列数の変更
			updateColumnCount();

		} catch (NullPointerException nep) {
			nep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		refreshList(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters. The cookie handler and save location are set first, then the service
		// is started and bound, and listMode is read before any list is shown. The user agent and
		// version name are stored before BaseActivity's onCreate runs. Permission handling and the
		// layout and button wiring follow.
		LogUtil.logStackTrace();
		// CookieManager作る
		CookieManager manager = new CookieManager();
		// CookieManagerシステムのCookie管理をセット
		manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		// setDefault is process-wide, so every HttpURLConnection in the app shares this manager,
		// which accepts all cookies.
		CookieHandler.setDefault(manager);
		
		// On Lollipop and later the save directory is applied first; if that fails, an E0071
		// dialog opens. The ready flag follows whether a tree URI is stored.
		if (AppConfig.isAtLeastLollipop) {
			// 保存場所を適用できなかった場合はダイアログを表示
			if(!AppConfig.getInstance().applySaveDirectory(true, this)) {
				new DialogEx.Builder(this).setTitle(ResourceUtil.getString(this, R.string.dialog_confirmation)).setMessage(ResourceUtil.getString(this, R.string.E0071))
										  .setPositiveButton(ResourceUtil.getString(this, R.string.dialog_close), null).show();
			}
			LogUtil.logStackTrace();
			AppConfig.getInstance().setReady(SettingPrefs.isSettingTreeUri(this));				
		} else {
			AppConfig.getInstance();
		}
		
		// MACアドレスを取得してセット
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = wifiInfo.getMacAddress();
		// The MAC address comes from the current Wi-Fi connection info and is kept in the
		// AppConfig singleton.
		AppConfig.getInstance().setMacAddress(macAddress);

		// The service is started before binding, so it is a started service that keeps running
		// after the binding ends.
		startService(new Intent(this, DownloadService.class));
		// Bind to the service
		Intent intent = new Intent(IDownloadService.class.getName());
		intent.setPackage("jp.co.brinevik.xplayer1");
		serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		listMode = SettingPrefs.getListMode(this);

		WebView webView = new WebView(this);
		AppConfig.getInstance().setUserAgent(webView.getSettings().getUserAgentString());
		try {
			PackageInfo packInfo = getPackageManager().getPackageInfo("jp.co.brinevik.xplayer1", 0);
			AppConfig.getInstance().setVersionName(packInfo.versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		super.onCreate(savedInstanceState);

		this.screenName = "Main";

		// パーミッションチェックダイアログを表示
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			LogUtil.logStackTrace();
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
		} else {
			initStorage();
			handleIntent(getIntent());
		}

		setContentView(R.layout.main);

		// 画面遷移
		storeButton = (Button) findViewById(R.id.store);
		if ( storeButton != null ) {
			// The store URL is fetched once, when the listener is attached, and reused for every
			// tap.
			final String nextUrl = ServerUrls.getXpUrl();
			storeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, WebActivity.class);
					intent.putExtra("AppEnd", isAppEnd);
					intent.putExtra("url", nextUrl);
					startActivityForResult(intent, 0);
				}
			});
		}

		// 各種オプション
		View optionButton = findViewById(R.id.sort_button);
		if (optionButton != null) {
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup drops down from the container view, not from the sort button
					// itself.
					showSortOrderPopup(findViewById(R.id.container));
				}
			});
		}
		
		View settingButton = findViewById(R.id.setting_button);
		if ( settingButton != null ) {
			settingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, PreferenceLinkActivity.class);
					intent.putExtra("AppEnd", isAppEnd);
					startActivityForResult(intent, 0);
				}
			});
		}
		
		// リスト表示変更
		final View changeListView = findViewById(R.id.change_list);
		if ( changeListView != null ) {
			changeListView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches mode, saves it, and then relabels the button with the mode it would
					// switch to next. The list is re-queried because the row grouping depends on
					// listMode.
					if (listMode == CategoryMaps.Kind.LIST) {
						// グリッド
						listMode = CategoryMaps.Kind.GRID;
					} else {
						// リストモード
						listMode = CategoryMaps.Kind.LIST;
					}
					SettingPrefs.setListMode(MainActivity.this, listMode);
					// 表示名とアイコンは切り替え先のモードを示す
					((TextView) changeListView.findViewById(R.id.change_list_text)).setText(listMode == CategoryMaps.Kind.LIST ? R.string.grid_string : R.string.list_string);
					changeListView.findViewById(R.id.change_list_image).setBackgroundResource(listMode == CategoryMaps.Kind.LIST ? R.drawable.mediashelf_grid : R.drawable.mediashelf_list);
					
					showContentType(currentContentType, true, true);
				}
			});

			// Initial label and icon follow the same rule: each names the mode a tap would switch
			// to.
			if (listMode == CategoryMaps.Kind.LIST) {
				String textStr = getString(R.string.grid_string);
				TextView tv = (TextView) changeListView
						.findViewById(R.id.change_list_text);
				tv.setText(textStr);
				ImageView iv = (ImageView) changeListView
						.findViewById(R.id.change_list_image);
				iv.setBackgroundResource(R.drawable.mediashelf_grid);
			} else {
				String textStr = getString(R.string.list_string);
				TextView tv = (TextView) changeListView
						.findViewById(R.id.change_list_text);
				tv.setText(textStr);
				ImageView iv = (ImageView) changeListView
						.findViewById(R.id.change_list_image);
				iv.setBackgroundResource(R.drawable.mediashelf_list);
			}
		}

		// 編集ボタン
		View editButton = findViewById(R.id.edit);
		if ( editButton != null ) {
			editButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the adapter's select mode changes; refreshList(true) also queries the
					// data again.
					isEditMode = !isEditMode;

					refreshList(true);
				}
			});
		}

		// サブメニュータブ
		Button miniTabAll = (Button) findViewById(R.id.minitab_all);
		if ( miniTabAll!= null ) {
			// "All" is highlighted at start to match the default category.
			highlightTabButton(R.id.minitab_all);
			miniTabAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tab sets the category and re-queries with the scroll kept; the
					// highlight follows the tapped tab.
					currentContentType = ContentCategry.CONTENT_ALL;
					showContentType(currentContentType, true, true);
					highlightTabButton(R.id.minitab_all);
				}
			});
		}
		Button miniTabMovie = (Button) findViewById(R.id.minitab_movie);
		if ( miniTabMovie != null ) {
			miniTabMovie.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentContentType = ContentCategry.CONTENT_MOVIE;
					showContentType(currentContentType, true, true);
					highlightTabButton(R.id.minitab_movie);

				}
			});
		}
		Button miniTabComic = (Button) findViewById(R.id.minitab_comic);
		if ( miniTabComic != null ) {
			miniTabComic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentContentType = ContentCategry.CONTENT_MANGA;
					showContentType(currentContentType, true, true);
					highlightTabButton(R.id.minitab_comic);
				}
			});
		}
		// Makes the first onResume build the list with a full query.
		haveToReloadView = true;

	}
	
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		LogUtil.logStackTrace();
		WebAccessLoader loader = null;
		// Only id 5 builds a WebAccessLoader from the id and URL arguments; any other id returns
		// null and clears runLoader.
		if ( id == 5 ) {
			runLoader = true;
			String key = args.getString("id");
			String url = args.getString("url");
			loader = new WebAccessLoader(MainActivity.this, key, url);
		} else {
			runLoader = false;
		}
		
		return loader;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.logStackTrace();
		// Both locks are released only if held. killProcess then ends this process immediately, so
		// nothing after it runs.
		if ( wakeLock != null && wakeLock.isHeld() ) {
			wakeLock.release();
		}
		if ( wifiLock != null && wifiLock.isHeld() ) {
			wifiLock.release();
		}
		// プロセスを強制終了する
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation only while downloads are queued or the music service runs;
		// the message names whichever is true, and downloads come first. Yes finishes, No does
		// nothing, and the key is consumed either way. Otherwise default back handling runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// ダウンロード中判定
			String message = null;
			final int cnt = countDownloads();
			if (cnt > 0) {
				message = ResourceUtil.getString(
						this,R.string.I0025);
			} else if (isServiceRunning(this, MusicService.class)) {
				message = ResourceUtil.getString(
						this,R.string.I0027);
			}

			if (message != null) {
				new DialogEx.Builder(this)
										.setTitle(ResourceUtil.getString(
												this,R.string.dialog_exit_confirmation))
										.setMessage(
												message)
										.setPositiveButton(
												ResourceUtil.getString(
														this,R.string.dialog_yes),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														finish();
													}
												})
										.setNegativeButton(
												ResourceUtil.getString(
														this,R.string.dialog_no),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) { /* 特に何もせず終了 */
													}
												}).show();

				return true; // return true for no action
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object obj) {
		// The value of the last key iterated is taken as the status; with one entry it is that
		// entry's value. "error" shows E0069. Otherwise, when loader id 5 produced it, the value
		// is treated as JSON content data.
		Map<String, String> map = (Map<String, String>) obj;
		LogUtil.logStackTrace();
		if ( map != null && map.size() != 0 ) {
			String status = null;
			Set keys = map.keySet();
			Iterator iterator = keys.iterator();
			while( iterator.hasNext() ) {
				String key = (String)iterator.next();
				status = map.get(key);
			}
			if ( "error".equals(status) ) {
				new DialogEx.Builder(MainActivity.this)
						.setTitle(
								ResourceUtil.getString(this,R.string.dialog_confirmation))
						.setMessage(
								ResourceUtil.getString(this,R.string.E0069))
						.setPositiveButton(
								ResourceUtil.getString(this,
										R.string.dialog_close), null)
						.show();

			}
			else if( !runLoader ){
				LogUtil.logStackTrace();
			} else {
				LogUtil.logStackTrace();
				final Handler handler = new Handler();
				final MainActivity context = this;
				final String json = status;
				// Parsing, saving to the library and the download request run on a worker thread.
				// The list refresh is posted back to this thread afterwards, whether or not
				// parsing succeeded.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// 取得したコンテンツ情報をライブラリに保存し、ダウンロードをサービスに依頼する
						try {
							ContentItem item = new ContentItem();
							// A JSON failure is logged and skips both the save and the download
							// request.
							item.parseJson(new JSONObject(json));
							item.saveToLibrary(context, true);
							Intent downloadIntent = new Intent(context, DownloadService.class);
							downloadIntent.putExtra("contentId", item.getContentId());
							downloadIntent.putExtra("fileId", item.getFileId());
							downloadIntent.putExtra("hls_file_size", item.getDataSize(context));
							startService(downloadIntent);
						} catch (JSONException e) {
							LogUtil.logError("content data error", e);
						}
						// 取得結果の反映後に一覧を更新する
						handler.post(new Runnable() {
							@Override
							public void run() {
								context.refreshList(true);
							}
						});
					}
				});
				thread.start();
			}
		} else {
			LogUtil.logStackTrace();
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader) {

	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		LogUtil.logStackTrace();
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent, so a later permission grant
		// handles the newest link.
		setIntent(intent);
		canStart = true;
		// An intent with AppEnd set finishes the activity. One carrying a nested "intent" extra
		// starts it after a one-second wait, and any other intent goes through URI handling.
		final boolean isAppEnd = intent.getBooleanExtra("AppEnd", false);
		if(isAppEnd){
			finish();
		}else{
			Parcelable p = intent.getParcelableExtra("intent");
			if (p != null) {
				final Handler handler = new Handler();
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								// The nested intent is read again from the captured intent when
								// the delay ends.
								startActivityForResult((Intent)intent.getParcelableExtra("intent"), 0);
							}
						});
					}
				});
				thread.start();
			} else {
				handleIntent(intent);
			}
		}
	}
	
	@Override
	protected void onPause() {
		LogUtil.logStackTrace();
		
		// Makes the next onResume redraw from the current list, unless a view reload is also
		// pending.
		haveToReloadList = true;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 0: {
			// Code 0 matches the request made in onCreate. A grant runs the storage setup and
			// intent handling that were deferred; a denial, or an empty result from a cancelled
			// prompt, finishes and moves the task to the back.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 許可された
				initStorage();
				handleIntent(getIntent());

			} else {
				// アプリ終了
				finish();
				moveTaskToBack(true);
			}
			return;
		}

		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		LogUtil.logStackTrace();
		super.onResume();
		// A pending view reload wins: it re-queries with the scroll kept. Otherwise a pending list
		// reload redraws from the current data, which is re-queried only if the list is empty.
		// Each flag is cleared before it is acted on.
		if (haveToReloadView) {
			haveToReloadView = false;
			showContentType(currentContentType, true, true);
		} else if (haveToReloadList) {
			haveToReloadList = false;
			refreshList(false);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.logStackTrace();
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	

	
	/**
	 * ストレージの準備をする。この関数はパーミッションが取得できてから呼ばれる必要がある
	 * 
	 * @return true=成功
	 *         false=外部ストレージが使えない
	 */
	private boolean initStorage() {
		// Returns false before creating anything when external storage is not mounted, so in that
		// case the locks are never taken.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			return false;
		}

		File directory = new File(AppConfig.externalDirectory);
		if (!directory.exists()) {
			// mkdir creates only the last directory level, so each parent must already exist.
			directory.mkdir();
		}

		// The save directory is created separately only when it differs from the external
		// directory.
		if (!AppConfig.externalDirectory.equals(
				AppConfig.saveDirectory)) {
			File dl = new File(AppConfig.saveDirectory);
			if (!dl.exists()) {
				dl.mkdir();
			}
		}

		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		// The network state is a snapshot taken at this moment; nothing in this method updates it
		// later.
		if (ni != null && ni.isAvailable()) {
			AppConfig.getInstance().setNetworkAvailable(true);
		} else {
			AppConfig.getInstance().setNetworkAvailable(false);
		}

		PowerManager pm = (PowerManager) (super
				.getSystemService(Context.POWER_SERVICE));
		// A partial wake lock keeps the CPU running with the screen off until onDestroy releases
		// it. The Wi-Fi lock below is taken the same way.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gigicomi");
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock.acquire();

		WifiManager wm = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock("xplayer");
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		wifiLock.acquire();

		try {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// After a 10-second wait, old cache files are trimmed on a background
						// thread; any exception other than interruption clears the whole cache
						// instead.
						Thread.sleep(10000); // 10秒後
						ImageCache.trimOldFiles();
					} catch (InterruptedException e) {
					} catch (Exception e) {
						ImageCache.clear();
					}
				}
			});
			t.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		AppConfig.getInstance().setToken(Build.MODEL);

		try {
			// Auto-play is turned off for a device whose model is exactly "SO-01B". Otherwise it
			// depends on finding the MotionEvent field ACTION_POINTER_1_DOWN by reflection: a
			// missing field throws and sets auto-play false.
			if (AppConfig.getInstance().getToken().equals("SO-01B")) {
				AppConfig.getInstance().setAutoPlay(false);
			} else {
				// マルチタッチのAPIが無い場合は例外が発生する
				Class.forName(
						MotionEvent.class.getName())
						.getField("ACTION_POINTER_1_DOWN");
				AppConfig.getInstance().setAutoPlay(true);
			}
		} catch (Exception e1) {
			AppConfig.getInstance().setAutoPlay(false);
		}

		return true;
	}
	
	/** アイテムの操作 */
	public final class ItemActionListener {
		/**
		 * Captures the outer activity, so dialogs and intents built here use it as their context.
		 */
		Context context = MainActivity.this;
		/** 検索キーワード */
		private String query = "";

		/**
		 * A non-null message, the result of checkPlayable, is shown in a dialog that cannot be
		 * cancelled, and nothing launches. Items with a decryption key play if their file exists,
		 * report when already downloading, or start a download. Items without a key are opened by
		 * the kind of their stored file.
		 */
		private void launchContent(final ContentItem item, boolean isAppEnd, final String message) {
			if( message != null ) {
				Handler handler = new Handler();
				handler.post(new Runnable()
				{
				    @Override
				    public void run()
				    {
						new DialogEx.Builder(context)
							.setMessage(message)
							.setPositiveButton(ResourceUtil.getString(context, R.string.dialog_close), null)
							.setCancelable(false)
							.show();
				    }
				});
				return;
			}

			countDownloads();

			boolean isDownloading = false;
			try {
				isDownloading = isDownloading(item.getContentId(), item.getFileId());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (item.getDecryptionKey() != null) {
				if (item.hasFile()) {
					LogUtil.logStackTrace();
					if (item.isMovie()) {
						LogUtil.logStackTrace();
						// 動画再生画面表示
						startContent(context, item, isAppEnd, item.isSample(),
								false);
					}else if (item.isComic()) {
						LogUtil.logStackTrace();
						startComicActivity(context, item, isAppEnd,
								item.isSample());
					} else {
						LogUtil.logStackTrace();
						startContent(context, item, isAppEnd, item.isSample(), false);
					}
				} else if(serviceBound && downloadService != null && isDownloading) {
					// ダウンロード中
					LogUtil.logStackTrace();
					ToastHelper.makeToast(context,ResourceUtil.getString(context, R.string.I0036), Toast.LENGTH_SHORT).show();
				} else {
					// ダウンロードを開始する
					LogUtil.logStackTrace();

					if (!HttpClient.isNetworkAvailable(context)) {
						AppDialogs.showConnectNetError(context);
						return;
					}
					// ネットワーク接続はあるので、WiFi接続でのダウンロード制限を確認
					LogUtil.logStackTrace();
					// Blocks only when Wi-Fi is unavailable and the Wi-Fi-only download setting is
					// on.
					if (!HttpClient.isWifiAvailable(context)
							&& SettingPrefs.isWifiOnlyDownload(context)) {
						AppDialogs.showNetSettingDialog(context);
						return;
					}
					LogUtil.logStackTrace();
					LogUtil.logStackTrace();
					// A missing save directory shows an E0070 error dialog and does not start the
					// download.
					if (!new File(AppConfig.saveDirectory).exists()) {
						// 保存先が無い
						new DialogEx.Builder(context)
							.setTitle(ResourceUtil.getString(context, R.string.dialog_error))
							.setMessage(ResourceUtil.getString(context, R.string.E0070))
							.setPositiveButton(ResourceUtil.getString(context, R.string.dialog_close), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
					} else {
						//ダウンロードする
						Intent intent = new Intent(context, DownloadService.class);
						intent.putExtra("fileId", item.getFileId());
						intent.putExtra("contentId", item.getContentId());
						// This path sends the item's token, unlike the download requested from
						// onLoadFinished.
						intent.putExtra("token", item.getToken());
						intent.putExtra("hls_file_size", item.getDataSize(context));
						startService(intent);
					}
				}
				LogUtil.logStackTrace();
			} else {
				
				// 解除鍵が無い場合
				LogUtil.logStackTrace();
				if ( FileUtils.isAudioPath(item.getStoredFilePath()) ) {
					// 音楽ファイル
					startMusicPlayer(context, item.getStoredFilePath(), URLDecoder.decode(item.getTitle()));
				}else{
					String ext = null;
					boolean isActiveX = false;
					String storedPath = item.getStoredFilePath();
					if ( storedPath != null ) {
						File storedFile = new File(storedPath);
						String fileName = storedFile.getName();
						ext = FileUtils.getExtension(fileName);
					}

					// Files with the "gdcd" extension set isActiveX, and none of the branches
					// below run, so tapping such an item opens nothing.
					if (ext != null && "gdcd".equalsIgnoreCase(ext)) {
						isActiveX = true;
					}
					if (!isActiveX) {
						// Checks go from most to least specific: a single image, then image or dog
						// files inside the path, then a zip with a loadable entry, then video. The
						// first match wins.
						if (FileUtils.isImagePath(item.getStoredFilePath())) {
							Intent intent = new Intent(context,	ImageActivity.class);
							intent.putExtra("file_path", item.getStoredFilePath());
							startActivity(intent);
						} else if (storedPath != null && FileUtils.containsImage(new File(storedPath))) {
							startComicActivity(context, item, false, item.isSample());
						} else if (storedPath != null && FileUtils.containsDogFile(new File(storedPath))) {
							startComicActivity(context, item, false, item.isSample());
						} else if (ZipArchiveUtil.hasLoadableEntry(item.getStoredFilePath(), item.getDecryptionKey())) {
							startComicActivity(context, item, false, item.isSample());
						} else if (storedPath != null && FileUtils.isVideoFile(new File(storedPath))) {
							// Passing true for both sample and local makes SampleVideoActivity
							// receive only the stored path.
							startContent(context, item, false, true, true);
						} else {
							// 未知の拡張子
							new DialogEx.Builder(context)
								.setTitle(ResourceUtil.getString(context, R.string.dialog_confirmation))
								.setMessage(ResourceUtil.getString(context, R.string.W0005))
								.setPositiveButton(ResourceUtil.getString(context, R.string.dialog_close),null).show();
						}
					}
				}
			}
		}
		
		/**
		 * 検索文字列で抽出する
		 * @param text
		 */
		public final void filterList(String text) {
			LogUtil.logStackTrace();
			// The query is kept and the list is rebuilt for the current category. Unlike showList,
			// this neither restores the scroll nor changes the list mode.
			query = text;

			
			// データを再作成
			ArrayList newList = createContentsData(listMode, columnCount,currentContentType, query);
			// コンテンツデータをnewListからcontentListに移し替え
			LogUtil.logCollection(newList);
			int cnt = contentList.size();
			LogUtil.logStackTrace();
			for (int i = 0; i < cnt; i++) {
				contentList.remove(0);
			}
			for (Object object : newList) {
				contentList.add((ContentGroup) object);
			}

			// libraryAdapterの更新
			libraryAdapter.setItemCount(contentList.size());
			libraryAdapter.notifyDataSetChanged();
		}

		/**
		 * コンテンツの削除
		 * 
		 * @param item
		 */
		public final void onItemDelete(final ContentItem item) {

			// The head-of-queue check picks the dialog. For a downloading item, Yes only sets a
			// cancel flag in AppConfig for those ids, and the item stays in the library. Otherwise
			// Yes removes the item from the queue, deletes it on a worker thread behind a spinner,
			// and then refreshes.
			boolean isDownloading = false;
			try {
				isDownloading = isDownloading(item.getContentId(), item.getFileId());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			LogUtil.logStackTrace();

			String message = "";
			if (isDownloading) {
				message = ResourceUtil.getString(context, R.string.dialog_stop_download_message);

				// ダウンロード停止の確認
				new DialogEx.Builder(context)
						.setTitle(ResourceUtil.getString(context, R.string.dialog_confirmation))
						.setMessage(message)
						.setPositiveButton(ResourceUtil.getString(context, R.string.dialog_yes),new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which) { 
									//ダウンロード停止
									AppConfig.getInstance().setDownloadCancel(item.getContentId(), item.getFileId());
								}
						}).setNegativeButton(ResourceUtil.getString(context, R.string.dialog_no), null).show();
				
			} else {
				message = ResourceUtil.getString(context, R.string.dialog_delete_message);

				new DialogEx.Builder(context)
						.setTitle(ResourceUtil.getString(context, R.string.dialog_confirmation))
						.setMessage(message)
						.setPositiveButton(	ResourceUtil.getString(context, R.string.dialog_yes),new DialogInterface.OnClickListener() { 
								@Override
								public void onClick(DialogInterface dialog, int which) { 
									// 削除が決まってからダウンロード待ちから外す
									try {
										removeDownload(item.getContentId(), item.getFileId());
									} catch (RemoteException e) {
										e.printStackTrace();
									}
									final ProgressDialog progress = new ProgressDialog(context);
									progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									progress.setMessage(context.getString(R.string.dialog_deleting));
									progress.setCancelable(false);
									progress.show();
									final Handler handler = new Handler();
									new Thread(new Runnable() {
										@Override
										public void run() {
											LogUtil.logStackTrace();
											// deleteContent runs off the UI thread; its result is
											// carried into the posted runnable as ret.
											final boolean ret = item.deleteContent(context);
											LogUtil.logStackTrace();
											progress.dismiss();
											handler.post(new Runnable() {
												@Override
												public void run() {
													// On failure, an E0072 dialog opens and the list
													// refreshes when it is closed; on success, it
													// refreshes at once.
													if(!ret){
														new DialogEx.Builder(context)
																.setTitle(ResourceUtil.getString(context, R.string.dialog_confirmation))
																.setMessage(ResourceUtil.getString(context, R.string.E0072))
																.setPositiveButton(ResourceUtil.getString(context, R.string.dialog_close),	new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int which) {
																		refreshList(true);
																	}
																})
																.show();
													}else{
														refreshList(true);
													}
												}
											});
										}
									}).start();
								}
							})
						.setNegativeButton(		ResourceUtil.getString(context, R.string.dialog_no), null).show();
			}
		}

		/**
		 * ライブラリアイテムが選択された際に呼び出される
		 * 
		 * @param item
		 * @param isAppEnd
		 */
		public final void startLibraryAction(final ContentItem item,final boolean isAppEnd) {
			// Items that are null, or that have a null or empty content id, are ignored silently.
			if (item == null || item.getContentId() == null
					|| "".equals(item.getContentId())) {
				return;
			}

			LogUtil.logStackTrace();
			LogUtil.logStackTrace();
			LogUtil.logStackTrace();

			// The play check runs only for keyed items that have a file and a play check URL.
			// Everything else launches at once. The check runs on a worker thread and its result
			// is posted back: null launches, any other text is shown as a message.
			if (item.getDecryptionKey() == null || !item.hasFile() || item.getPlayCheckUrl() == null) {
				launchContent(item, isAppEnd,null);
			} else {
				final Handler handler = new Handler();
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// 再生可能かを確認する
						final String extra;
						extra = item.checkPlayable(context);
						LogUtil.logStackTrace();
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								launchContent(item, isAppEnd,extra);
							}
						});
					}
				});
				thread.start();
			}
		}
		/**
		 * アイテムが選択されたときに呼び出される
		 * 
		 * @param item
		 *            コンテンツアイテム
		 */
		public final void onItemOpen(ContentItem item) {
			// Always passes isAppEnd as false.
			startLibraryAction(item, false);
		}
	}
}
