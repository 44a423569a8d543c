/*
 * Plays one video in either a flat DougakanVideoView or a VR view, chosen by the intent extra
 * "is_vr", and keeps per-video bookmarks and a resume point. onCreate reads the intent, builds the
 * layout and picks a source by the zero-based "mode" extra: a local path, a localhost URL served
 * by a FileServer or VideoHttpServer task running on an executor, or a URL taken straight from the
 * intent. Bookmarks (whole seconds) and the resume time (milliseconds) are stored as strings in
 * the activity's private SharedPreferences, keyed by videoId. Opening the bookmark grid sets
 * menuState, which steers key and touch dispatch and what onPause saves; playFrom closes the grid.
 * onPause saves the position and tears the server task down, and onRestart submits the same task
 * objects again before playback restarts.
 */
package jp.co.brinevik.xplayer1;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.vr.sdk.widgets.common.VrWidgetView.DisplayMode;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.config.ResourceUtil;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.task.ImageLoader;
import jp.co.brinevik.xplayer1.streaming.FileServer;
import jp.co.brinevik.xplayer1.streaming.VideoHttpServer;
import jp.co.brinevik.xplayer1.ui.DialogEx;
import jp.co.brinevik.xplayer1.ui.DougakanVideoView;
import jp.co.brinevik.xplayer1.ui.ImageViewEx;
import jp.co.brinevik.xplayer1.ui.MediaControllerEx;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.utility.DensityUtil;
import jp.co.brinevik.xplayer1.utility.HttpClient;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.ServerUrls;
import jp.co.brinevik.xplayer1.utility.UrlEncoding;

/**
 * Receives completion and error callbacks from the flat player directly; events from the VR player
 * arrive through the listener set in initControls.
 */
public class VideoActivity extends BaseActivity
        implements OnCompletionListener, OnErrorListener
{
	// constant
	public static final class VideoMode
    {
		/**
		 * Codes run 1 to 5, but the "mode" extra and every comparison in this class use the code
		 * minus one, so LOCAL_FILE is 0, PROGRESSIVE 1, STREAMING 2, RESEMBLANCE_STREAMING 3 and
		 * HLS 4.
		 */
		public static final int LOCAL_FILE = 1;
		public static final int PROGRESSIVE = LOCAL_FILE + 1;
		public static final int STREAMING = PROGRESSIVE + 1;
		public static final int RESEMBLANCE_STREAMING = STREAMING + 1;
		public static final int HLS = RESEMBLANCE_STREAMING + 1;

		@SuppressWarnings("unused")
		private static final int[] ALL_MODES = new int[] { LOCAL_FILE, PROGRESSIVE, STREAMING, RESEMBLANCE_STREAMING, HLS };

        protected VideoMode() { }
    }


    private DougakanVideoView videoView = null;
	private DougakanVrVideoView vrVideoView = null;
	/**
	 * Key from the intent; in progressive mode it is replaced by the content item's key when the
	 * item is HLS, before the FileServer is built.
	 */
	private String decryptionKey = null;
	private String filePath = null;
    private String fileName = null;
    private SharedPreferences preferences = null;
    private String contentId = null;
	/**
	 * Read from the "PostedFirstPlay" preferences under videoId (default false) and passed to the
	 * flat player's setControllerEnabled.
	 */
	private boolean postedFirstPlay = false;
	private boolean pendingFlag = false;
	private String videoId = null;
	/**
	 * Raw bookmark strings as last loaded by showBookmarks; the adapter works on its own sorted
	 * Integer copy.
	 */
	private ArrayList bookmarks;
	private int bookmarkIndex = -1;
	private FrameLayout rootLayout;
	private LinearLayout menuLayout;
	private LinearLayout containerLayout;
	private ContentItem contentItem;
	/**
	 * Zero-based mode, see VideoMode; mode 3 is rewritten to 2 in onCreate.
	 */
	private int playMode;
	/**
	 * 0 while playing, MENU_LIST_OPEN while the bookmark grid is shown.
	 */
	private int menuState = 0;
	/**
	 * Playback position in milliseconds captured when the grid is opened; BACK resumes from it and
	 * onPause saves it while the grid is open.
	 */
	private int resumePosition = 0;
	/**
	 * The four fields below are set in onCreate for modes 1 and 2, shut down in onPause and
	 * submitted again on a fresh executor in onRestart.
	 */
	Future loadTask = null;
	ExecutorService executor = null;
	FileServer progressiveTask = null;
	VideoHttpServer streamingTask = null;
	ArrayList unusedList = null;
    boolean unusedFlag=false;
	private BookmarkAdapter bookmarkAdapter = null;
	private boolean isVr = false;
    private String vrType = "mono";
	private Context appContext = null;

    /**
     * Reads the comma-joined bookmark string for the id, e.g. "30,90" gives ["30","90"].
     * preferences must already be set, which onCreate does before any bookmark button is wired. A
     * missing key yields "", which splits into one empty element, so the empty-list branch is
     * taken.
     */
    private ArrayList loadBookmarks(String id)
	{
    	LogUtil.logStackTrace();
		/*
		 * Bookmarksデータを読み込む
		 */
    	String data = preferences.getString(String.valueOf(id),"");
    	String[] fileList;
		LogUtil.logStackTrace();
    	fileList = data.split(",");
    	if( 0 == fileList.length || 0 == fileList[0].length())
    	{
    		return new ArrayList(21);
    	}
    	else
    	{
    		return new ArrayList(Arrays.asList(fileList));
    	}
	}

	/**
	 * Joins entries with commas and drops the trailing one, e.g. ["90","30"] becomes "90,30"; an
	 * empty list stores "", which loadBookmarks reads back as no bookmarks. commit writes
	 * synchronously.
	 */
	private void saveBookmarks(String id, ArrayList bookmarks)
	{
		StringBuilder sb = new StringBuilder();
		for (String s : (ArrayList<String>) bookmarks)
		{
			sb.append(s);
			sb.append(",");
		}
		if (sb.length() > 0)
		{
			sb.deleteCharAt(sb.length() - 1);
		}
		// プリファレンスを取得
		if( null == preferences)
		{
			preferences = super.getPreferences(Context.MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(String.valueOf(id), sb.toString());
		editor.commit();
		LogUtil.logStackTrace();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        thread.start();
	}

	/**
	 * Closes the bookmark grid and plays from position milliseconds. The flat path restores
	 * rootLayout because showBookmarks replaced the content view with the grid; the VR path
	 * removes the overlay instead. Pausing before the seek and starting after it keeps the order
	 * the same for both players.
	 */
	private void playFrom(int position)
	{
		LogUtil.logStackTrace();
		// Reset first so key and touch dispatch treat the screen as playing again.
		menuState = 0;
		if ( isVr )
		{
			rootLayout.removeView(menuLayout);
		}
		else
		{
			setContentView(rootLayout);
		}
		if ( isVr )
		{
			vrVideoView.pauseVideo();
		}
		else
		{
			videoView.pause();
		}
		if ( isVr )
		{
			vrVideoView.seekTo(position);
		}
		else
		{
			videoView.seekTo(position);
		}
		if ( isVr )
		{
			vrVideoView.playVideo();
		}
		else
		{
			videoView.start();
		}
	}

	private MediaControllerEx controller = null;

	/**
	 * Wires the back, bookmark-add and bookmark-list buttons for whichever player exists; onCreate
	 * calls it after the source and the resume seek are set.
	 */
	private void initControls()
	{
		if ( null != videoView )
		{
			controller = new MediaControllerEx(this);
			controller.setBookmarkAddListener(new OnClickListener()
			{
				/**
				 * 【ブックマークADDボタン】動作
				 */
				public void onClick(View v)
				{
					if ( true == isVr )
					{
						bookmarkIndex = (int) vrVideoView.getCurrentPosition();
					}
					else
					{
						bookmarkIndex = videoView.getCurrentPosition();
					}
					// Milliseconds to whole seconds, e.g. 75,400 ms becomes 75; two adds within
					// the same second map to the same entry and the second is skipped by the
					// contains check.
					bookmarkIndex = bookmarkIndex / 1000;
					String id = videoId;
					int index = bookmarkIndex;
					LogUtil.logStackTrace();
					// 現在のDATAを取得
					ArrayList bookmarks = loadBookmarks(id);
					// 既に登録ずみ？
			    	if (bookmarks.contains(String.valueOf(index)) == false)
			    	{
			    		// DATAの変更
						LogUtil.logStackTrace();
						bookmarks = loadBookmarks(id);
						bookmarks.remove(String.valueOf(index));
						// New entries go to the front; storage order does not matter for display
						// because showBookmarks sorts.
						bookmarks.add(0, String.valueOf(index));
						// 保存
						saveBookmarks(id, bookmarks);
						// 登録メッセージ
	                    ToastHelper.makeToast(getApplicationContext(),ResourceUtil.getString(VideoActivity.this, R.string.I0008), Toast.LENGTH_SHORT).show();
			    	}
			    	// コントローラーを表示する
			    	videoView.showController();
				}
			});
			controller.setBookmarkShowListener(new OnClickListener()
			{
				/**
				 * 【ブックマークLISTボタン】動作
				 */
				public void onClick(View v)
				{
					if( videoView != null )
					{
						if( videoView.isControllerShowing() )
							videoView.hideController();
					}
					LogUtil.logError("bookmarkShowListener");
					if ( true == isVr )
					{
						// Captured before showBookmarks pauses playback, so BACK and onPause can
						// return to this point.
						resumePosition = (int) vrVideoView.getCurrentPosition();
					}
					else
					{
						resumePosition = videoView.getCurrentPosition();
					}
					showBookmarks(true);
				}
			});
			controller.setBackListener(new OnClickListener()
			{
				/**
				 * 【一覧に戻る】ボタン動作
				 * @param v
				 */
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
			videoView.setController(controller);
		}
		if ( null != vrVideoView )
		{
			// Created on the thread running initControls, so handleMessage runs there and its
			// inner Handler binds to the same thread; the worker waits one second and then posts
			// the error dialog back onto it.
			final Handler errorHandler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					final Handler handler = new Handler();
					new Thread( new Runnable()
					{
						public void run()
						{
							try
							{
								Thread.sleep(1000);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							handler.post( new Runnable()
							{
								public void run()
								{
									new DialogEx.Builder(VideoActivity.this)
									.setTitle(ResourceUtil.getString(VideoActivity.this, R.string.player_error))
				                    .setMessage(ResourceUtil.getString(VideoActivity.this, R.string.file_read_error))
				                    .setPositiveButton(ResourceUtil.getString(VideoActivity.this, R.string.end), new DialogInterface.OnClickListener()
				                    {
				                        @Override
				                        public void onClick(DialogInterface dialog, int which)
				                        {
				                        	returnToMain();
				                        }
				                    }
				                    ).show();
								}
							});
						}
					}).start();

				}
			};
			vrVideoView.setEventListener( new VrVideoEventListener()
			{
				// Cached once built, so the goggle message is shown only the first time this
				// listener sees FULLSCREEN_STEREO.
				private DialogEx.Builder dialog = null;
				public void onClick()
				{
				}
				public void onCompletion()
				{
					LogUtil.logStackTrace();
					stopPlayback();
					super.onCompletion();
				}
				public void onDisplayModeChanged(int newDisplayMode)
				{
					LogUtil.logStackTrace();
					if ( true == isVr && DisplayMode.FULLSCREEN_STEREO == newDisplayMode )
					{
						if ( null == dialog )
						{
							dialog = new DialogEx.Builder(VideoActivity.this)
							.setTitle(ResourceUtil.getString(VideoActivity.this, R.string.mode_change))
		                    .setMessage(ResourceUtil.getString(VideoActivity.this, R.string.goggle_message))
		                    .setPositiveButton(ResourceUtil.getString(VideoActivity.this, R.string.dialog_close), null);
							dialog.show();
						}
					}
					super.onDisplayModeChanged(newDisplayMode);
				}
				public void onLoadError(String errorMessage)
				{
					LogUtil.logError(errorMessage);
					// Load errors are routed through errorHandler, which shows the end dialog
					// after the one-second wait.
					errorHandler.sendMessage(Message.obtain(errorHandler, 0, Integer.valueOf(0)));
				}
				public void onLoadSuccess()
				{
					LogUtil.logStackTrace();
				}
				public void onNewFrame()
				{
					vrVideoView.countTap();
					super.onNewFrame();
				}
			});
			vrVideoView.setBookmarkAddListener(new OnClickListener()
			{
				/**
				 * 【ブックマークADDボタン】動作
				 */
				public void onClick(View v)
				{
					LogUtil.logStackTrace();
					if ( true == isVr )
					{
						bookmarkIndex = (int) vrVideoView.getCurrentPosition();
					}
					else
					{
						bookmarkIndex = videoView.getCurrentPosition();
					}
					bookmarkIndex = bookmarkIndex / 1000;
					String id = videoId;
					int index = bookmarkIndex;
					LogUtil.logStackTrace();
					// 現在のDATAを取得
					ArrayList bookmarks = loadBookmarks(id);
					// 既に登録ずみ？
			    	if (bookmarks.contains(String.valueOf(index)) == false)
			    	{
			    		// DATAの変更
						LogUtil.logStackTrace();
						bookmarks = loadBookmarks(id);
						bookmarks.remove(String.valueOf(index));
						bookmarks.add(0, String.valueOf(index));
						// 保存
						saveBookmarks(id, bookmarks);
						// 登録メッセージ
						ToastHelper.makeToast(getApplicationContext(),ResourceUtil.getString(VideoActivity.this, R.string.I0008), Toast.LENGTH_SHORT).show();
			    	}
			    	// コントローラーを表示する
			    	vrVideoView.showControls();
				}
			});
			vrVideoView.setBookmarkShowListener(new OnClickListener()
			{
				/**
				 * 【ブックマークLISTボタン】動作
				 */
				public void onClick(View v)
				{
					LogUtil.logStackTrace();
					if( vrVideoView != null )
					{
						if( true == vrVideoView.isControlsVisible() )
							vrVideoView.hideControls();
					}
					LogUtil.logError("bookmarkShowListener");
					if ( true == isVr )
					{
						resumePosition = (int) vrVideoView.getCurrentPosition();
					}
					else
					{
						resumePosition = videoView.getCurrentPosition();
					}
					showBookmarks(true);
				}
			});
			vrVideoView.setBackListener(new OnClickListener()
			{
				/**
				 * 【一覧に戻る】ボタン動作
				 * @param v
				 */
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
			vrVideoView.initController();
			vrVideoView.toggleControls();
		}
	}

	/**
	 * Stores milliseconds as a string under videoId + "resume_time", the key loadResumeTime reads.
	 */
	private void saveResumeTime(int position)
	{
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(videoId + "resume_time", String.valueOf(position));
		editor.commit();
	}

	/**
	 * Reached on completion from either player. In the flat case a current state of -1 sets
	 * RESULT_CANCELED for the caller; finish runs in every case.
	 */
	private void stopPlayback()
	{
		LogUtil.logStackTrace();
	    if ( isVr )
	    {
	        vrVideoView.setHold();
	    }
	    else
	    {
			if( -1 == videoView.getCurrentState())
			{
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
			}
	    }
    	finish();
	}

	/**
	 * Returns the saved milliseconds, or 0 when nothing has been stored for this video.
	 */
	private int loadResumeTime()
	{
		String posTxt = preferences.getString(videoId + "resume_time", "");
		if( null != posTxt && posTxt != "" )
		{
			return Integer.valueOf(posTxt);
		}
		return 0;
	}


    /**
     * BACK with the bookmark list open resumes playback at resumePosition. BACK with controls
     * visible only hides them. Otherwise BACK falls through to the default handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
        	// BACKキーが押されたときの処理
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
            	// ブックマークリスト表示時
            	if( MENU_LIST_OPEN == menuState )
            	{
            		playFrom(resumePosition);
            		return true;
            	}
            	// コントローラー表示時
            	if ( isVr ? vrVideoView.isControlsVisible() : videoView.isControllerShowing() )
            	{
            		// コントローラー隠す
                    if( isVr )
                    	vrVideoView.hideControls();
                    else
                    	videoView.hideController();
            		return true;
            	}

            }
            else if ( KeyEvent.KEYCODE_MENU == event.getKeyCode() )
            {
            	// MENUキーが押されたときの処理
            	if ( menuState != MENU_LIST_OPEN )
            	{
            		// コントローラー表示切替
                    if( isVr )
                    	vrVideoView.toggleControls();
                    else
                    	videoView.togglePlayPause();
            	}
            	return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

	/**
	 * menuState is compared against this value; 0 means no grid.
	 */
	private static final int MENU_LIST_OPEN = 1;
    /**
     * Cleared at the start of every dispatchTouchEvent and set there when VR controls are visible;
     * onTouchEvent reads it.
     */
    private boolean vrTouchBlocked = false;

	/**
	 * Routes touches by state: with the grid open or the flat controller showing, normal dispatch;
	 * flat player without controller, straight to the player; VR, split by where the touch falls.
	 */
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		vrTouchBlocked = false;
		//ブックマークリスト表示時、コントローラー無視
		if ( MENU_LIST_OPEN == menuState )
		{
			Log.e("test", "VideoActivity:dispatchTouch:MENU_LIST_OPEN");
		}
		else if ( videoView!= null && videoView.isControllerShowing() == false )//OSのビデオコントローラー無時のみ呼び出し
		{
			// Returning false without calling super keeps child views from receiving the event.
			videoView.onTouchEvent(event);
			return false;
		}
		else if ( vrVideoView != null )
		{
            if ( vrVideoView.isControlsVisible() == true )
            {
                // controls are visible: onTouchEvent does not forward to the VR view
                vrTouchBlocked = true;
            }
            else
            {
                // The bottom sixth of the root goes through normal dispatch and the rest to the VR
                // view; with a height of 1200, touches below y = 1000 go to super.
                if ( rootLayout.getHeight() * 5/6 < event.getY() )
                {
                    return super.dispatchTouchEvent(event);
                }
                else
                {
                    return vrVideoView.onTouchEvent(event);
                }
            }
		}
		return super.dispatchTouchEvent(event);
	}

	public void onCompletion(MediaPlayer mp)
	{
		stopPlayback();
	}

	/**
	 * Hides the flat controller and recomputes the thumbnail height; views bound afterwards pick
	 * it up because getView applies thumbnailSize on every bind.
	 */
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
		if( controller != null )
		{
			controller.hide();
		}
		if( bookmarkAdapter != null )
		{
	        bookmarkAdapter.setThumbnailSize(newConfig.orientation);
		}
	}


	/**
	 * 画面初期化処理
	 * コンテンツ再生処理の為、色々やる。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Reads the extras, builds rootLayout with one player inside containerLayout, sets the
		// source by mode, applies the resume seek, wires the controls and starts playback.
		LogUtil.logStackTrace();
		m_bLandscape = true;
		super.onCreate(savedInstanceState);
		screenName = "Video";

		// 再生データを取得(再生時処理に必要な情報)
		decryptionKey = super.getIntent().getStringExtra("decryption_key");
		filePath = super.getIntent().getStringExtra("filepath");
		fileName = super.getIntent().getStringExtra("filename");
		contentId = super.getIntent().getStringExtra("content_id");
		videoId = super.getIntent().getStringExtra("id");

		// 初回再生済みフラグ
		postedFirstPlay = getSharedPreferences("PostedFirstPlay", Context.MODE_PRIVATE).getBoolean(videoId, false);

		// Vr動画か
		isVr = super.getIntent().getBooleanExtra("is_vr", false);

		// VR needs KitKat or later; otherwise only the dialog is shown, its OK finishes, and both
		// player fields stay null.
		if ( isVr && !AppConfig.isAtLeastKitKat )
		{
			new DialogEx.Builder(this)
            .setTitle(ResourceUtil.getString(this, R.string.version_confirmation))
            .setMessage(ResourceUtil.getString(this, R.string.vr_play_os_version))
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            }).show();
		}
		else
		{
			// Vr動画タイプ
			vrType = super.getIntent().getStringExtra( "vr_type" );
			if( vrType == null )
			{
				vrType = "mono";
			}

			LogUtil.logStackTrace();

			// Without a "mode" extra the default is 1, progressive.
			playMode = super.getIntent().getIntExtra("mode", VideoMode.PROGRESSIVE - 1);
			LogUtil.logStackTrace();

			contentItem = new ContentItem();
			contentItem.loadFromLibrary(this, videoId, contentId);

			appContext = getApplicationContext();
			rootLayout = new FrameLayout(appContext);
			super.setContentView(rootLayout);

			containerLayout = new LinearLayout(appContext);
			containerLayout.setOrientation(LinearLayout.VERTICAL);
			containerLayout.setGravity(Gravity.CENTER);

			// 動画再生コントロール
			if ( isVr )
			{
				vrVideoView = new DougakanVrVideoView(this,rootLayout,vrType);
				containerLayout.addView(vrVideoView);
			}
			else
			{
				videoView = new DougakanVideoView( this, rootLayout, decryptionKey );
				videoView.setCompletionListener(this);
				videoView.setErrorListener(this);
				containerLayout.addView(videoView);
			}
			rootLayout.addView(containerLayout);
			// RESEMBLANCE_STREAMINGはSTREAMINGとして扱う
			if ( VideoMode.RESEMBLANCE_STREAMING - 1 == playMode )
			{
				// Mode 3 is rewritten to 2 here so it goes through the streaming server path
				// below.
				playMode = VideoMode.STREAMING - 1;
			}

			if ( VideoMode.PROGRESSIVE - 1 == playMode )
			{
				LogUtil.logError( "VIDEO_MODE.PROGRESSIVE file");
				if( contentItem.isHls() )
				{
					decryptionKey = contentItem.getContentKey();
				}
				// The FileServer gets the key and the HLS flag and runs on a cached thread pool;
				// loadTask is kept so onPause can cancel it.
				progressiveTask = new FileServer(decryptionKey,contentItem.isHls());
				executor = Executors.newCachedThreadPool();
				loadTask = executor.submit(progressiveTask);
				try
				{
					// Gives the submitted task 100 ms to start running before the player is
					// pointed at the localhost URL.
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				String videoPath = "http://localhost:10081" + UrlEncoding.urlEncodePath(filePath);
				videoPath = Uri.parse(videoPath).toString();
				LogUtil.logStackTrace();
				if ( isVr )
				{
					try
					{
						vrVideoView.loadUri(Uri.parse("http://localhost:10081" + UrlEncoding.urlEncodePath(filePath)));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					videoView.setVideoUri(Uri.parse("http://localhost:10081" + UrlEncoding.urlEncodePath(filePath) ));
				}
			}
			else if ( VideoMode.STREAMING - 1 == playMode )
			{
				LogUtil.logError( "VIDEO_MODE.STREAMING streaming");
				// The streaming server fetches from the item's download URL with the key, and the
				// player asks localhost for /contentId.
				streamingTask = new VideoHttpServer(contentItem.getDownloadUrl(), decryptionKey);
				executor = Executors.newCachedThreadPool();
				loadTask = executor.submit(streamingTask);
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				if ( isVr )
				{
					try
					{
						vrVideoView.loadUri(Uri.parse("http://localhost:10081/" + contentId));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					videoView.setVideoUri(Uri.parse("http://localhost:10081/" + contentId));
				}
			}
			else if ( VideoMode.RESEMBLANCE_STREAMING - 1 == playMode )
			{
				LogUtil.logError( "VIDEO_MODE.RESEMBLANCE_STREAMING streaming");
				if ( isVr )
				{
					try
					{
						vrVideoView.loadUri(Uri.parse(super.getIntent().getStringExtra("url")));
					}
					catch (Exception e)
					{
						LogUtil.logStackTrace();
						e.printStackTrace();
					}
				}
				else
				{
					videoView.setVideoUri(Uri.parse(super.getIntent().getStringExtra("url")));
				}
			}
			else if ( VideoMode.HLS - 1 == playMode )
			{
				LogUtil.logError( "VIDEO_MODE.HLS hls");
				if ( isVr )
				{
					try
					{
						vrVideoView.loadUri(Uri.parse(super.getIntent().getStringExtra("url")));
					}
					catch (Exception e)
					{
						LogUtil.logStackTrace();
						e.printStackTrace();
					}
				}
				else
				{
					String url = super.getIntent().getStringExtra("url");
					LogUtil.logStackTrace();
					videoView.setVideoUri( Uri.parse(super.getIntent().getStringExtra("url")));
				}
			}
			else if ( VideoMode.LOCAL_FILE - 1 == playMode )
			{
				videoView.setVideoUri(Uri.parse(UrlEncoding.urlEncodePath(filePath)));
			}

			LogUtil.logStackTrace();

			// プリファレンスを取得
			if( null == preferences)
			{
				// Fetched before loadResumeTime below and before initControls wires the bookmark
				// buttons, both of which read preferences.
				preferences = super.getPreferences(Context.MODE_PRIVATE);
			}

			// レジューム再生フラグ
			if( super.getIntent().getBooleanExtra("resume", true) )
			{
				// リジューム再生
				int position = loadResumeTime();
				// The "resume" extra defaults to true. VR seeks directly; the flat player receives
				// the position through setPendingSeek rather than an immediate seek.
				if ( isVr )
				{
					vrVideoView.seekTo(position);
				}
				else
				{
					if ( VideoMode.LOCAL_FILE - 1 == playMode
				    		|| VideoMode.PROGRESSIVE - 1 == playMode
				    		|| VideoMode.STREAMING - 1 == playMode
				    		|| VideoMode.HLS - 1 == playMode
				    		|| VideoMode.RESEMBLANCE_STREAMING - 1 == playMode )
				    {
				    	videoView.setPendingSeek(position);
				    }
				}
			}

			// HttpClient.init メソッドのコール
			HttpClient.init(this);

			if ( isVr )
			{
				initControls();
				vrVideoView.playVideo();
				ToastHelper.makeToast(getApplicationContext(), ResourceUtil.getString(this, R.string.vr_play_goggle), Toast.LENGTH_LONG).show();
			}
			else
			{
				// The flat controller is enabled only once the first play for this video has been
				// recorded.
				videoView.setControllerEnabled( postedFirstPlay );
				videoView.setMediaId( videoId );
				initControls();
				// ビデオビュー選択
				videoView.requestFocus();
				videoView.start();
			}

			LogUtil.logStackTrace();
		}
	}

	/**
	 * Removes the string form of index seconds and writes the remaining list back.
	 */
	protected final void deleteBookmark(String id, int index)
	{
        LogUtil.logStackTrace();
		ArrayList bookmarks = loadBookmarks(id);
		bookmarks.remove(String.valueOf(index));
		// 保存
		saveBookmarks(videoId, bookmarks);
	}

	/**
	 * Reloads bookmarks and shows them as a three-column grid with playback paused. With none
	 * stored a toast appears; when showControllerIfNothingHappend is true the controls are shown
	 * and the method stops there.
	 */
	protected final void showBookmarks(boolean showControllerIfNothingHappend)
	{
	    LogUtil.logStackTrace();
	    // ブックマークリストを再読み込み
		bookmarks = loadBookmarks(videoId);
		if ( bookmarks.size() == 0 )
		{
            // ブックマークが一件も登録されていなければとりあえずメッセージ
            ToastHelper.makeToast(getApplicationContext(), ResourceUtil.getString(this, R.string.I0007), Toast.LENGTH_SHORT).show();
            // The delete button passes false, so deleting the last entry still opens an empty grid
            // after the toast.
            if ( true == showControllerIfNothingHappend )
            {
                if ( isVr )
                    vrVideoView.showControls();
                else
                    videoView.showController();
                return;
            }
		}
        if( isVr )
        {
		    vrVideoView.hideControls();
		    vrVideoView.pauseVideo();
        }
        else
        {
            videoView.hideController();
            videoView.pause();
        }

		final ArrayList<Integer> intBookmarks = new ArrayList<Integer>();
		// Entries that do not parse as integers are dropped silently.
		for (int i = 0; i < bookmarks.size(); i++)
		{
			try
			{
				intBookmarks.add(Integer.valueOf((String) bookmarks.get(i)));
			}
			catch(Exception e)
			{}
		}
		// Ascending by seconds, e.g. stored "90,30" is listed 30 then 90.
		Collections.sort(intBookmarks);
		bookmarkAdapter = new BookmarkAdapter(this, intBookmarks);

		menuState = MENU_LIST_OPEN;
		if ( isVr )
			vrVideoView.hideControls();
		else
			videoView.hideController();
		LinearLayout bookmarkLayout = new LinearLayout(getApplicationContext());
		bookmarkLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		bookmarkLayout.setBackgroundColor(Color.rgb(0x4d, 0x4d,0x4d));

		GridView gridView = new GridView(getApplicationContext());
		gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		gridView.setNumColumns(3);
		gridView.setAdapter(bookmarkAdapter);
		bookmarkLayout.addView(gridView);

		//ビューをセットする
		if ( isVr )
		{
			// VR overlays the grid on rootLayout so the VR view stays attached; the flat player's
			// view is replaced wholesale, which playFrom reverses.
			menuLayout = bookmarkLayout;
			rootLayout.addView(menuLayout);
		}
		else setContentView(bookmarkLayout);
	}

	/**
	 * Binds each bookmark (Integer seconds) to a cell with a thumbnail, an hh:mm:ss label, and
	 * play and delete buttons.
	 */
	public final class BookmarkAdapter extends ArrayAdapter
	{
		private LayoutInflater inflater;
		private ArrayList bookmarks;
		private Context context = null;
		private int thumbnailSize = 0;

		//コンストラクタ
		public BookmarkAdapter(final Context context, final ArrayList bookmarks)
		{
			super(context, R.layout.bookmark_parts, bookmarks);
			this.bookmarks = bookmarks;
			this.inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			this.context = context;
			this.setThumbnailSize(context.getResources().getConfiguration().orientation);
		}

		public final void setThumbnailSize(int orientation)
		{
            //横向き 120dp、縦向き 66dp
			if( orientation == Configuration.ORIENTATION_LANDSCAPE )
				this.thumbnailSize = (int) DensityUtil.dpToPx(this.context, 120);
			else
				this.thumbnailSize = (int) DensityUtil.dpToPx(this.context, 66);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			// convertView is reused when given; otherwise a layout is inflated, the tablet variant
			// when AppConfig reports premium.
			View view = null;
			if (convertView != null)
			{
				// Viewがnullというか再利用できるViewがなければconvertViewにnullが入ってくる
			    view = convertView;
			}
			else
			{
				if ( AppConfig.getInstance().isPremium() )
				{
					view = inflater.inflate(R.layout.bookmark_parts_tablet, null);
				}
				else
				{
					view = inflater.inflate(R.layout.bookmark_parts, null);
				}
			}

			// サムネイル
			ImageViewEx thumb = (ImageViewEx) view.findViewById(R.id.bookmark_frame);
			// Applied on every bind so a size change from onConfigurationChanged reaches reused
			// cells.
			thumb.getLayoutParams().height = this.thumbnailSize;
			// ImageLoaderって一個だけでいいの？かぶったりしてCueが…
			ProgressBar progressbar = (ProgressBar) view.findViewById(R.id.wait);
			ImageLoader loader = new ImageLoader(thumb,  2, progressbar);
			// Thumbnail URL built from the site URL, fileName and the bookmark's seconds; a new
			// ImageLoader is made per bind.
			String url =  ServerUrls.getSiteUrl() + "download/thumbnail/" + fileName + "/" + bookmarks.get(position) + "/";
			thumb.setImageUrl(url);
			loader.loadImage( url );


			// 時間
			TextView text = (TextView) view.findViewById(R.id.bookmark_text);
			// Seconds to hh:mm:ss, e.g. 3725 gives hours 1, minutes (3725 - 3600) / 60 = 2,
			// seconds 3725 - 120 - 3600 = 5, shown as "01:02:05".
			int totalSeconds = (Integer) bookmarks.get(position);
			int hours = totalSeconds / 60 / 60;
			int minutes = (totalSeconds - hours * 60 * 60) / 60;
			int seconds = totalSeconds - minutes * 60 - hours * 60 * 60;
			text.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));

			// ボタン1：再生
			Button btnPlay = (Button) view.findViewById(R.id.bookmark_play);
			btnPlay.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) {
					int index = (Integer) bookmarks.get(position);
					// Seconds back to milliseconds for playFrom, e.g. 75 becomes 75,000.
					playFrom(index * 1000);
				}
			});

			// ボタン2：削除
			Button btnDel = (Button) view.findViewById(R.id.bookmark_del);
			btnDel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// After the delete the grid is rebuilt from storage with a new adapter.
					deleteBookmark(videoId, (Integer) bookmarks.get(position));
					showBookmarks(false);
				}
			});
			return (view);
		}
	}


	/**
	 * 画面終了
	 */
	@Override
	protected void onDestroy() {
		// Only the VR view needs explicit shutdown here; the flat player and servers are stopped
		// in onPause.
		if( vrVideoView != null )
			vrVideoView.shutdown();
		super.onDestroy();
	}

	/**
	 * エラー発生時処理
	 */
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		LogUtil.logError("onError what=" + what + " extra=" + extra);
		// The activity's window gives the dialog its token; the application context has none.
		DialogEx.Builder dialog = new DialogEx.Builder(this)
									.setTitle(ResourceUtil.getString(this, R.string.dialog_confirmation))
                                    .setMessage(ResourceUtil.getString(this, R.string.E0075))
                                    .setPositiveButton(ResourceUtil.getString(this, R.string.end), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInstance, int which)
                                        {
                                        	finish();
                                        }
                                    });
		dialog.show();
		// Returning false reports the error as unhandled under the MediaPlayer listener contract.
		return false;
	}

	/**
	 * PAUSE時処理
	 */
	@Override
	protected void onPause()
	{
		// Saves a resume point, then stops playback and the server task. A hold value of 5 (VR) or
		// a state of 5 (flat) saves 0; with the grid open resumePosition is saved, since playback
		// was paused there; otherwise the current position is saved.
		super.onPause();
		// set position
		if ( vrVideoView != null )
		{
			if ( vrVideoView.getHold() == 5 )
			{
				saveResumeTime(0);
			}
			else if ( menuState == MENU_LIST_OPEN )
			{
				saveResumeTime(resumePosition);
			}
			else
			{
				int pos = (int) vrVideoView.getCurrentPosition();
				saveResumeTime(pos);
			}
		}
		if ( videoView != null )
		{
		    if(5 == videoView.getCurrentState())
		    {
				saveResumeTime(0);
		    }
		    else
		    {
		        if (menuState == MENU_LIST_OPEN)
		        {
					saveResumeTime(resumePosition);
		        }
		        else
		        {
				    int pos = videoView.getCurrentPosition();
					saveResumeTime(pos);
		        }
		    }
		}

		try
		{
			if (videoView != null)
			{
				// The player is stopped and given 500 ms before the server it reads from is shut
				// down.
				videoView.stopPlayback();
				videoView.updateHeader(true);
				Thread.sleep(500L);
			}
			if ( vrVideoView != null )
			{
				vrVideoView.pauseRendering();
				Thread.sleep(500L);
			}
			if ( progressiveTask != null )
			{
				progressiveTask.shutdown();
			}
			if ( streamingTask != null )
			{
				streamingTask.stop();
			}
			if ( loadTask != null )
			{
				// cancel(false) does not interrupt a running task; shutdownNow then interrupts the
				// pool's threads.
				loadTask.cancel(false);
			}
			if ( executor != null )
			{
				executor.shutdownNow();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs after onStop and before onResume. The same server objects built in onCreate are
	 * submitted on new executors, and the flat player restarts from the time onPause saved.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		LogUtil.logStackTrace();

		if ( isVr )
		{
			// The VR player also reads from the server that onPause shut down.
			if ( VideoMode.PROGRESSIVE - 1 == playMode )
			{
				executor = Executors.newCachedThreadPool();
				loadTask = executor.submit(progressiveTask);
			}
			else if ( VideoMode.STREAMING - 1 == playMode )
			{
				executor = Executors.newCachedThreadPool();
				loadTask = executor.submit(streamingTask);
			}
			vrVideoView.resumeRendering();
		}
		else
		{
			if ( VideoMode.PROGRESSIVE - 1 == playMode )
			{
				executor = Executors.newCachedThreadPool();
				loadTask = executor.submit(progressiveTask);
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else if (VideoMode.STREAMING - 1 == playMode)
			{
				executor = Executors.newCachedThreadPool();
				loadTask = executor.submit(streamingTask);
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			if( VideoMode.LOCAL_FILE - 1 == playMode
		    		|| VideoMode.PROGRESSIVE - 1 == playMode
		    		|| VideoMode.STREAMING - 1 == playMode
		    		|| VideoMode.HLS - 1 == playMode
		    		|| VideoMode.RESEMBLANCE_STREAMING - 1 == playMode )
		    {
		    	// Uses the value onPause just stored, so the grid-open case resumes at
		    	// resumePosition.
		    	videoView.setPendingSeek(loadResumeTime());
		    }

			videoView.requestFocus();
			videoView.start();
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Keeps the screen on while the player is in the foreground.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		LogUtil.logStackTrace();
		if ( vrVideoView != null )
		{
			// After a restart this runs as well as the call in onRestart.
			vrVideoView.resumeRendering();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * The flat player takes every touch that reaches here; VR forwards only when
	 * dispatchTouchEvent did not block it, and then also passes the event to the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		if( videoView != null )
		{
			return videoView.onTouchEvent(me);
		}
	    if ( true != vrTouchBlocked && vrVideoView != null )
	    {
            vrVideoView.onTouchEvent(me);
	    }
		return super.onTouchEvent(me);
	}
}
