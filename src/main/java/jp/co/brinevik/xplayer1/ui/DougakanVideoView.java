/*
 * Plays a video on a SurfaceView through a MediaPlayer and serves as the player behind
 * MediaControllerEx, keeping a current and a target state so that start and seek requests made
 * before preparation take effect once the player is ready. openSource runs from both setVideoUri
 * and surfaceCreated, and it returns early until a URI and a surface both exist. For local files,
 * playback begins 1 MiB into the file. Before the player opens such a file, the 256 KiB block at
 * that offset is decrypted in place with CryptoUtil, and on a player error the encrypted block is
 * written back. Key, touch and trackball input show or hide the controller, and onMeasure keeps
 * the video's aspect ratio.
 */
package jp.co.brinevik.xplayer1.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.Cipher;

import jp.co.brinevik.xplayer1.utility.CryptoUtil;
import jp.co.brinevik.xplayer1.utility.LogUtil;

public class DougakanVideoView extends SurfaceView implements MediaControllerEx.PlayerControl {
	private String logTag;
	private Context context;
	private Uri videoUri;
	private Map requestHeaders;
	/**
	 * Player state: 0 idle or released, 1 after prepareAsync, 2 prepared, 3 started, 4 paused, 5
	 * completed, -1 error.
	 */
	private int currentState;
	/**
	 * State requested by callers; onPrepared and surfaceChanged compare it with 3 to decide
	 * whether to start playback.
	 */
	private int targetState;
	private SurfaceHolder surfaceHolder = null;
	private MediaPlayer mediaPlayer = null;
	private boolean controllerEnabled;
	private int videoWidth;
	private int videoHeight;
	private int surfaceWidth;
	private int surfaceHeight;
	private MediaControllerEx controller;
	View anchorView;
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnPreparedListener preparedListener;
	/**
	 * -1 until getDuration first reads a positive value in a playback state; openSource resets it
	 * for each new player.
	 */
	private int cachedDuration;
	private MediaPlayer.OnErrorListener errorListener;
	/**
	 * Position in msec that seekTo stores while the player is not ready, applied in onPrepared or
	 * surfaceChanged; 0 means no pending seek.
	 */
	private int pendingSeek;
	/**
	 * These three flags become true in onPrepared, and nothing in this class sets them back to
	 * false.
	 */
	private boolean seekBackwardAvailable;
	private boolean seekForwardAvailable;
	private boolean pauseAvailable;

	private int bufferPercent;
	/**
	 * Key passed to CryptoUtil for the header block; only the constructor that takes an anchor
	 * view sets it.
	 */
	private String headerKey;
	private String mediaIdText;
	/**
	 * Decrypted block cached after the first successful decryption, so later opens rewrite it
	 * without decrypting again.
	 */
	private byte[] patchedHeader;
	/**
	 * Encrypted bytes of the block, which updateHeader(true) writes back over the decrypted ones.
	 */
	private byte[] originalHeader;

	/**
	 * Fixes the surface buffer to the reported video size; a zero width or height leaves the
	 * surface unchanged.
	 */
	MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			DougakanVideoView.this.videoWidth = mp.getVideoWidth();
			DougakanVideoView.this.videoHeight = mp.getVideoHeight();
			if ((DougakanVideoView.this.videoWidth != 0) && (DougakanVideoView.this.videoHeight != 0))
			{
				DougakanVideoView.this.getHolder().setFixedSize(DougakanVideoView.this.videoWidth, DougakanVideoView.this.videoHeight);
			}
		}
	};

	// 準備完了イベント
	MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public final void onPrepared(MediaPlayer mp) {
			// Marks the player prepared before the client listener runs, so seekTo or start called
			// from that listener acts on the player instead of being deferred.
			DougakanVideoView.this.currentState = 2;

			DougakanVideoView.this.pauseAvailable = true;
			DougakanVideoView.this.seekBackwardAvailable = true;
			DougakanVideoView.this.seekForwardAvailable = true;
			if (DougakanVideoView.this.preparedListener != null) {
				DougakanVideoView.this.preparedListener.onPrepared(DougakanVideoView.this.mediaPlayer);
			}
			if (DougakanVideoView.this.controller != null) {
				// コントローラーを有効化
				DougakanVideoView.this.controller.setEnabled(true);
			}
			DougakanVideoView.this.videoWidth = mp.getVideoWidth();
			DougakanVideoView.this.videoHeight = mp.getVideoHeight();
			// Applies a position saved before preparation; seekTo clears pendingSeek once it
			// reaches the player.
			int seekPosition = DougakanVideoView.this.pendingSeek;
			if (seekPosition != 0) {
				DougakanVideoView.this.seekTo(seekPosition);
			}
			if ((DougakanVideoView.this.videoWidth != 0) && (DougakanVideoView.this.videoHeight != 0)) {
				// Surfaceのサイズを合わせる
				DougakanVideoView.this.getHolder().setFixedSize(DougakanVideoView.this.videoWidth, DougakanVideoView.this.videoHeight);
				// Starts only if the surface already has the video's size. Otherwise setFixedSize
				// leads to surfaceChanged, which starts playback once the sizes match. Example:
				// with a 1280x720 video on a 1920x1080 surface nothing starts here, and the later
				// surfaceChanged with 1280x720 calls start.
				if ((DougakanVideoView.this.surfaceWidth == DougakanVideoView.this.videoWidth) && (DougakanVideoView.this.surfaceHeight == DougakanVideoView.this.videoHeight)) {
					if (DougakanVideoView.this.targetState == 3) {
						DougakanVideoView.this.start();
					}
				}
			}
			else if (DougakanVideoView.this.targetState == 3) {
				DougakanVideoView.this.start();
			}
		}
	};

	private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
		public final void onCompletion(MediaPlayer mp) {
			// The target also becomes 5, so a later surfaceChanged does not restart the finished
			// video.
			DougakanVideoView.this.currentState = 5;
			DougakanVideoView.this.targetState = 5;
			if (DougakanVideoView.this.controller != null) {
				DougakanVideoView.this.controller.hideWithAnimation();
			}
			if (DougakanVideoView.this.completionListener != null) {
				DougakanVideoView.this.completionListener.onCompletion(DougakanVideoView.this.mediaPlayer);
			}
		}
	};

	private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {
		public final boolean onError(MediaPlayer mp, int what, int extra) {
		    LogUtil.logError("onError");
			// Writes the encrypted block back into a local file before reporting; updateHeader
			// returns at once for http sources.
			updateHeader(true);
			int messageId = android.R.string.VideoView_error_text_unknown;
			new StringBuilder("Error: ").append(what).append(",").append(extra);
			DougakanVideoView.this.currentState = -1;
			DougakanVideoView.this.targetState = -1;
			if (DougakanVideoView.this.controller != null) {
				DougakanVideoView.this.controller.hideWithAnimation();
			}
			// A client error listener that returns true suppresses the dialog, and the dialog is
			// shown only while the view is attached to a window.
			if ((DougakanVideoView.this.errorListener == null) || (!DougakanVideoView.this.errorListener.onError(DougakanVideoView.this.mediaPlayer, what, extra))) {
				if (DougakanVideoView.this.getWindowToken() != null) {
					if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
						messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
					new DialogEx.Builder(DougakanVideoView.this.context).setTitle(android.R.string.VideoView_error_title)
							.setMessage(messageId)
							.setPositiveButton(android.R.string.VideoView_error_button,
									new DialogInterface.OnClickListener() {
								// The dialog button reports completion to the client listener, so
								// the client ends an error the same way as normal playback.
								public final void onClick(DialogInterface dialog, int which) {
									if (DougakanVideoView.this.completionListener != null) {
										DougakanVideoView.this.completionListener.onCompletion(DougakanVideoView.this.mediaPlayer);
									}
								}
							}).setCancelable(false).show();
				}
			}
			// Returning true tells MediaPlayer the error was handled, so it does not invoke the
			// completion listener itself.
			return true;
		}
	};

	private MediaPlayer.OnBufferingUpdateListener internalBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		public final void onBufferingUpdate(MediaPlayer mp, int percent) {
			DougakanVideoView.this.bufferPercent = percent;
		}
	};

	private MediaPlayer.OnSeekCompleteListener internalSeekListener = new MediaPlayer.OnSeekCompleteListener() {
		public final void onSeekComplete(MediaPlayer mp) {
		}
	};
	
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		// Starts only when a player exists, playback was requested and the new surface size equals
		// the video size, applying any pending seek first.
		public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			DougakanVideoView.this.surfaceWidth = width;
			DougakanVideoView.this.surfaceHeight = height;
			boolean playRequested = DougakanVideoView.this.targetState == 3;
			boolean sizeMatches = (DougakanVideoView.this.videoWidth == width) && (DougakanVideoView.this.videoHeight == height);
			if ((DougakanVideoView.this.mediaPlayer != null) && (playRequested) && (sizeMatches)) {
				if (DougakanVideoView.this.pendingSeek != 0) {
					DougakanVideoView.this.seekTo(DougakanVideoView.this.pendingSeek);
				}
				DougakanVideoView.this.start();
			}
		}

		public final void surfaceCreated(SurfaceHolder holder) {
			// SurfaceViewを生成したら再生する
			DougakanVideoView.this.surfaceHolder = holder;
			// Opens the player only if a URI was already set; otherwise setVideoUri opens it
			// later.
			DougakanVideoView.this.openSource();
		}

		public final void surfaceDestroyed(SurfaceHolder holder) {
			DougakanVideoView.this.surfaceHolder = null;
			if (DougakanVideoView.this.controller != null) {
				DougakanVideoView.this.controller.hideWithAnimation();
			}
			// Also clears the target state, so the player that the next surfaceCreated opens is
			// prepared without starting.
			releasePlayer(true);
		}
	};

	public DougakanVideoView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	    initView();
	}
	
    /**
     * The only constructor that sets anchorView and headerKey, which attachController and the
     * header decryption rely on.
     */
    public DougakanVideoView(Context context, View anchorView, String headerKey) {
        super(context);
        this.logTag = "VideoView";
        this.requestHeaders = null;
        this.currentState = 0;
        this.targetState = 0;
        this.controllerEnabled = false;
        this.context = context;
        this.anchorView = anchorView;
        this.headerKey = headerKey;
        initView();
    }

    public DougakanVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.logTag = "VideoView";
        this.requestHeaders = null;
        this.currentState = 0;
        this.targetState = 0;
        this.controllerEnabled = false;
        this.context = context;
        initView();
    }

    /**
     * Resets and then releases the player; with isReset false the target state survives, so a
     * reopened player can still start.
     */
    private void releasePlayer(boolean isReset)
    {
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.currentState = 0;
            if (isReset)
            {
                this.targetState = 0;
            }
        }
    }

    /**
     * Registers the surface callback that drives opening and releasing the player, and takes focus
     * so that onKeyDown receives keys.
     */
    private void initView()
    {
        this.videoWidth = 0;
        this.videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        this.currentState = 0;
        this.targetState = 0;
    }

    /**
     * Needs both videoUri and surfaceHolder; if either is missing it does nothing, and the other
     * setter calls it again.
     */
    private void openSource() {
        FileInputStream fs = null;
        try
        {
	        if ((this.videoUri == null) || (this.surfaceHolder == null))
	        {
	            return;
	        }
	        else
	        {
	            LogUtil.logStackTrace();

	            // 音楽再生を停止する
	            Intent intent = new Intent("com.android.music.musicservicecommand");
	            intent.putExtra("command", "pause");
	            this.context.sendBroadcast(intent);
	            // プレーヤを開放する
	            releasePlayer(false);

	            LogUtil.logStackTrace();

	            // プレーヤの生成とセットアップ
	            updateHeader(false);
	            // updateHeader(false) has just decrypted the block in the file, so the player
	            // reads plaintext.
	            this.mediaPlayer = new MediaPlayer();
	            this.mediaPlayer.setOnPreparedListener(this.internalPreparedListener);
	            this.mediaPlayer.setOnVideoSizeChangedListener(this.videoSizeListener);
	            this.cachedDuration = -1;
	            this.mediaPlayer.setOnCompletionListener(this.internalCompletionListener);
	            this.mediaPlayer.setOnErrorListener(this.internalErrorListener);
	            this.mediaPlayer.setOnBufferingUpdateListener(this.internalBufferingListener);
	            this.mediaPlayer.setOnSeekCompleteListener(this.internalSeekListener);
	            this.bufferPercent = 0;
	            // A URI with no scheme or a file scheme is treated as a local path; anything else
	            // is streamed, with request headers if they are set.
	            if ((this.videoUri.getScheme() == null) || (this.videoUri.getScheme().startsWith("file")))
	            {
	                File file = new File(this.videoUri.getPath());
	                Log.e("test", "DougakanVideoView movie="+file.getAbsolutePath());
	                fs = new FileInputStream(file);
	                // Plays the file from offset 1 MiB to its end, so the first 1 MiB is skipped.
	                // For a 10 MiB file the length is 9 MiB. The block patched at 1 MiB is
	                // therefore the first data the player reads.
	                this.mediaPlayer.setDataSource(fs.getFD(), 1024*1024, file.length()-(1024*1024));
	            }
	            else
	            {
	                if (requestHeaders != null)
	                {
	                    LogUtil.logInfo("heddarParam="+requestHeaders);
	                    this.mediaPlayer.setDataSource(this.context, this.videoUri, requestHeaders);
	                }
	                else
	                {
	                    this.mediaPlayer.setDataSource(this.context, this.videoUri);
	                }
	            }
	            this.mediaPlayer.setDisplay(this.surfaceHolder);
	            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	            this.mediaPlayer.setScreenOnWhilePlaying(true);
	            // Preparation finishes asynchronously in internalPreparedListener; until then the
	            // state stays 1 and start or seekTo only record requests.
	            this.mediaPlayer.prepareAsync();
	            LogUtil.logStackTrace();
	            this.currentState = 1;
	            attachController();
	            LogUtil.logStackTrace();
	            return;
	        }
        } catch (IOException ex) {
            // Routes open failures through the same error handler, which restores the encrypted
            // block and may show the error dialog.
            Log.w(this.logTag, "Unable to open content: " + this.videoUri, ex);
            this.currentState = -1;
            this.targetState = -1;
            this.internalErrorListener.onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            Log.w(this.logTag, "Unable to open content: " + this.videoUri, ex);
            this.currentState = -1;
            this.targetState = -1;
            this.internalErrorListener.onError(this.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } finally {
            // The stream is closed once setup ends, whether it succeeded or failed.
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException ex) {
                    // Do Nothing.
                }
            }
        }
    }



    /**
     * Links the controller only when both a player and a controller exist; openSource and
     * setController both call it, so whichever runs second completes the link.
     */
    private void attachController(){
        if ((this.mediaPlayer != null) && (this.controller != null))
        {
            this.controller.setMediaPlayer(this);
            this.controller.setAnchorView(this.anchorView);
        }
    }

    /**
     * True for states 2, 3, 4 and 5, that is, once preparation has finished and no error has been
     * recorded.
     */
    private boolean isInPlaybackState(){
        return (this.mediaPlayer != null) && (this.currentState != -1) && (this.currentState != 0) && (this.currentState != 1);
    }

    /**
     * Reads 256 KiB at offset 1 MiB. If the block starts with three zero bytes it counts as
     * plaintext and the file is left alone. Otherwise the block is decrypted with headerKey and
     * the file name, and if the result starts with three zeros both versions are cached. The
     * cached decrypted block is then written over the file at 1 MiB. If decryption does not
     * produce that prefix, nothing is written.
     */
    private void patchHeader() {
        File srcMovieFile = null;
        RandomAccessFile rafin = null;
        try {
            // 暗号ヘッダを上書きした動画を生成する
            srcMovieFile = new File(this.videoUri.getPath());
            rafin = new RandomAccessFile(srcMovieFile,"rw");
            byte[] source;
            if (patchedHeader == null) {
                rafin.seek(1024*1024);
                source = new byte[256*1024];
                rafin.read(source);
                if (source[0] == 0 && source[1] == 0 && source[2] == 0) {
                    // 動画の先頭部分が平文の場合、上書きしない
                    return;
                }
                ArrayList<String> keylist = new ArrayList<String>();
                keylist.add(this.headerKey);
                for (String key : keylist) {
                    byte[] result = CryptoUtil.processAesBlock(source, Cipher.DECRYPT_MODE, key, srcMovieFile.getName());
                    if (result[0] == 0 && result[1] == 0 && result[2] == 0) {
                        // 復号した結果、正常な動画のヘッダになったとき
                        originalHeader = source.clone();
                        patchedHeader = result.clone();
                        break;
                    }
                }
                byte[] result = CryptoUtil.processAesBlock(source, Cipher.DECRYPT_MODE, this.headerKey, srcMovieFile.getName());
                if (result[0] == 0 && result[1] == 0 && result[2] == 0) {
                    // 復号した結果、正常な動画のヘッダになったとき
                    originalHeader = source.clone();
                    patchedHeader = result.clone();
                }
            }
            // When the block is already cached, this write happens without reading the file again.
            if (patchedHeader != null) {
                FileChannel channel =  rafin.getChannel();
                channel.position(1024*1024);
                channel.write(ByteBuffer.wrap(patchedHeader));
                channel.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rafin != null) {
                    rafin.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears both states, so no later prepare or surface change starts playback.
     */
    public final void stopPlayback() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.currentState = 0;
            this.targetState = 0;
        }
    }

    /**
     * Applied at the next prepare or surface change; setVideoUri resets it to 0, so call this
     * after setVideoUri.
     */
    public final void setPendingSeek(int pendingSeek) {
		this.pendingSeek = pendingSeek;
	}

	public final void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.completionListener = listener;
	}

	public final void setErrorListener(MediaPlayer.OnErrorListener listener) {
		this.errorListener = listener;
	}

	/**
	 * Clears any pending seek before opening; if no surface exists yet, openSource returns and
	 * surfaceCreated opens the player later.
	 */
	public final void setVideoUri(Uri uri) {
	    this.videoUri = uri;
	    this.pendingSeek = 0;
	    openSource();
	    requestLayout();
	    invalidate();
	}

	public final void setMediaId(String mediaId) {
		mediaIdText = mediaId;
	}
	
	/**
	 * Hides the previous controller before replacing it, then links the new one if a player
	 * already exists.
	 */
	public final void setController(MediaControllerEx mediaController) {
		// コントローラーが存在する場合、隠す
		if (this.controller != null) {
			this.controller.hideWithAnimation();
		}
		this.controller = mediaController;
		attachController();
	}
	
	public final void setControllerEnabled(boolean enabled) {
		controllerEnabled = enabled;
	}
	
	/**
	 * Seeks at once in a playback state; otherwise stores the position for onPrepared or
	 * surfaceChanged.
	 */
	@Override
	public final void seekTo(int msec)
	{
		if (isInPlaybackState())
		{
			this.mediaPlayer.seekTo(msec);
			this.pendingSeek = 0;
			return;
		}
		this.pendingSeek = msec;
	}
	
	/**
	 * 暗号化された動画の暗号化ヘッダを元に戻す
	 * @param removeHeader true なら暗号ヘッダを書き戻し、false なら復号したヘッダを書き込む
	 */
	public synchronized final void updateHeader(boolean removeHeader) {
		// Streams are skipped, and only local files are rewritten. With removeHeader true, if no
		// encrypted copy is cached, the block is read and, when it starts with three zeros,
		// encrypted to produce one. A block without that prefix counts as already encrypted and is
		// left as it is. The encrypted copy is then written at offset 1 MiB. Being synchronized,
		// calls on the same view do not interleave their file writes.
		if (this.videoUri.getScheme() != null && this.videoUri.getScheme().startsWith("http")) {
			return;
		}
		System.gc();
        if (removeHeader) {
            File srcMovieFile = null;
            RandomAccessFile rafin = null;
            try {
                srcMovieFile = new File(this.videoUri.getPath());
                rafin = new RandomAccessFile(srcMovieFile,"rw");
                byte[] source;
                if (originalHeader == null) {
                    rafin.seek(1024*1024);
                    source = new byte[256*1024];
                    rafin.read(source);
                    if (source[0] != 0 || source[1] != 0 || source[2] != 0) {
                        // 動画の先頭部分が既に暗号化されている場合、書き戻さない
                        return;
                    }
                    byte[] result = CryptoUtil.processAesBlock(source, Cipher.ENCRYPT_MODE, this.headerKey, srcMovieFile.getName());
                    originalHeader = result;
                }
                FileChannel channel =  rafin.getChannel();
                channel.position(1024*1024);
                channel.write(ByteBuffer.wrap(originalHeader));
                channel.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (rafin != null) {
                        rafin.close();
                    }
                } catch (Exception ex) {
                    // Do Nothing.
                }
            }
        } else {
            patchHeader();  // 動画の暗号ヘッダを上書きする
        }
	}
	
	/**
	 * These controller methods require setController to have been called first.
	 */
	public final void hideController(){
		controller.hideWithAnimation();
	}
	
	public final void showController(){
		controller.show(3000, false);
	}

	public final boolean isControllerShowing(){
		return controller.isShowing();
	}

	/**
	 * Returns mediaIdText as a number, or 0 when it is null or not numeric.
	 */
	@Override
	public int getId() {
		int id = 0;
		try {
			id = Integer.parseInt(mediaIdText);
		} catch (NumberFormatException ex) {
			// Do Nothing.
		}
		return id;
	}
	
	@Override
	public final void start() {
		// The target is recorded even when the player is not ready, so onPrepared or
		// surfaceChanged starts playback later.
		if (isInPlaybackState()) {
			this.mediaPlayer.start();
			this.currentState = 3;
		}
		this.targetState = 3;
	}
	
	@Override
	public final void pause() {
		// Pauses the player only if it is actually playing, but always records pause as the
		// target.
		if (isInPlaybackState()) {
			if (this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.pause();
				this.currentState = 4;
			}
		}
		this.targetState = 4;
	}
	
	/**
	 * Caches the first positive duration; outside a playback state it returns -1 and clears the
	 * cache.
	 */
	@Override
	public final int getDuration() {
		if (isInPlaybackState()) {
			if (this.cachedDuration > 0) {
				return this.cachedDuration;
			}
			this.cachedDuration=this.mediaPlayer.getDuration();
			return this.cachedDuration;
		}
		
		this.cachedDuration = -1;
		return this.cachedDuration;
	}
	
	@Override
	public final int getCurrentPosition() {
		if (isInPlaybackState()) {
			return this.mediaPlayer.getCurrentPosition();
		}
		return 0;
	}
	
	@Override
	public final boolean isPlaying() {
		boolean rc = false;
		if (isInPlaybackState()) {
			rc = this.mediaPlayer.isPlaying();
		}
		return rc;
	}
	
	@Override
	public final int getBufferPercentage() {
		// Last percentage from onBufferingUpdate; 0 before the first update or without a player.
		if (this.mediaPlayer != null) {
			return this.bufferPercent;
		}
		return 0;
	}
	
	@Override
	public final boolean canPause() {
		return this.pauseAvailable;
	}
	
	@Override
	public final boolean canSeekBackward() {
		return this.seekBackwardAvailable;
	}
	
	@Override
	public final boolean canSeekForward() {
		return this.seekForwardAvailable;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, volume up and down, menu, call and end call go straight
		// to the superclass without touching the controller.
		boolean isControllerKey = keyCode != KeyEvent.KEYCODE_BACK
					&& keyCode != KeyEvent.KEYCODE_VOLUME_UP
					&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
					&& keyCode != KeyEvent.KEYCODE_MENU
					&& keyCode != KeyEvent.KEYCODE_CALL
					&& keyCode != KeyEvent.KEYCODE_ENDCALL;
		if (isInPlaybackState() && isControllerKey && controller != null) {
			// Headset hook and media play/pause toggle playback only while the
			// controller is showing. When it is hidden the key is consumed without any effect.
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if(controller.isShowing()){
				        if(this.mediaPlayer.isPlaying()) {
				        	pause();
				        	controller.showDefault();
				        	return true;
				        }else{
				        	start();
				        	controller.hideWithAnimation();
				        	return true;		
				        }
				}	
				return true;
			}else if ((keyCode == KeyEvent.KEYCODE_MEDIA_STOP) && (this.mediaPlayer.isPlaying()) && controller.isShowing()) {
        		pause();
    			controller.showDefault();
			}
			else {
				// Any other controller key only shows or hides the controller.
				togglePlayPause();
			}
		}

		// Every path except the headset and play/pause branch also passes the key to the
		// superclass.
		return super.onKeyDown(keyCode, event);
	}
	
	public final int getCurrentState() {
		return this.currentState;
	}
	
	/**
	 * Switches the controller between shown and hidden without touching playback; callers make
	 * sure a controller is set.
	 */
	public final void togglePlayPause() {
		// コントローラーが表示されているなら隠すだけ
		if (controller.isShowing()){
			controller.hideWithAnimation();
		} else {
			controller.showDefault();
		}
	}

	/**
	 * Fits the video inside the space the layout offers while keeping its ratio. Example: a
	 * 1280x720 video in 1080x1080 gives 1280*1080 > 720*1080, so height becomes 1080*720/1280 =
	 * 607. Before the video size is known, the default sizes are used.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(this.videoWidth, widthMeasureSpec);
		int height = getDefaultSize(this.videoHeight, heightMeasureSpec);
		if ((this.videoWidth > 0) && (this.videoHeight > 0)) {
			if (this.videoWidth * height > this.videoHeight * width)
				height = width * this.videoHeight / this.videoWidth;
			else if (this.videoWidth * height < this.videoHeight * width)
				width = height * this.videoWidth / this.videoHeight;
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Only ACTION_DOWN in a playback state toggles the controller and consumes the event; other
	 * touches return false.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if ((isInPlaybackState()) && (this.controller != null) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
			togglePlayPause();
			return true;
		}
		return false;
	}
	
	/**
	 * Toggles the controller on every trackball event in a playback state, yet returns false so
	 * the event is not consumed.
	 */
	public boolean onTrackballEvent(MotionEvent ev) {
		if ((isInPlaybackState()) && (this.controller != null))
			togglePlayPause();
		return false;
	}
}
