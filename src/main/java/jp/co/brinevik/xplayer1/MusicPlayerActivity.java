/*
 * Drives the playback screen for one track, with the audio itself handled by MusicService. Track
 * details come from the launching Intent, and the service is first started with status "init".
 * Each later user action is sent as another startService Intent whose "status" extra names it,
 * together with the file path and decryption key. In onResume the activity binds to the service
 * and registers serviceCallback: position updates go through progressHandler to the seek bar and
 * time labels, track changes refresh the title and cover, and a service stop unbinds and finishes.
 * onPause unbinds and then stops the service, or shows a notification that reopens the screen.
 */
package jp.co.brinevik.xplayer1;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import jp.co.brinevik.xplayer1.task.ImageLoader;
import jp.co.brinevik.xplayer1.cache.ImageCache;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.ui.DialogEx;
import jp.co.brinevik.xplayer1.ui.ImageViewEx;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.NotificationHelper;

public class MusicPlayerActivity extends BaseActivity {
	
	/**
	 * Shared buffer behind timeFormatter; it must be cleared with setLength(0) before each format
	 * call, otherwise every new time is appended to the old text.
	 */
	private StringBuilder timeBuilder;
	private Formatter timeFormatter;
	
	private boolean isSample = false;
	private boolean serviceBound = false;
	private String title = null;
	private String filePath = null;
	private String coverUrl = null;
	private String decryptionKey = null;
	
	private int lastProgress = 0;
	/**
	 * Mirrors what playButton shows, and onPause reads it to choose between the notification and
	 * stopping the service. It is changed by the button, the service connection and the exit
	 * dialog.
	 */
	private boolean playing = true;
	private TextView titleView = null;
	private ImageViewEx coverView = null;
	private Button playButton = null;
	
	/**
	 * Delay in milliseconds between repeated rewind or fast-forward commands while a button is
	 * held.
	 */
	private int seekRepeatDelay = 500;
	/**
	 * Set by the service's onStop callback so that the repeating rewind and fast-forward runnables
	 * stop re-posting themselves.
	 */
	private boolean serviceEnded = false;
	
	private boolean fastForwardHeld = false;
	private boolean rewindHeld = false;
	
	/**
	 * Created when the activity is constructed, so it runs on the main thread. onPositionChanged
	 * posts messages here with "duration" and "progress" in milliseconds, and the view updates
	 * happen on that thread.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			int duration = msg.getData().getInt("duration");
			int progress = msg.getData().getInt("progress");
			
			SeekBar seek = (SeekBar) findViewById(R.id.music_seek);
			if (seek != null) {
				seek.setMax(duration);
				seek.setProgress(progress);
			}

			TextView nowTime	= (TextView) findViewById(R.id.now_time);
			TextView endTime	= (TextView) findViewById(R.id.end_time);
			if(nowTime != null && endTime != null ) {
				// 再生時間を表示
				timeBuilder.setLength(0);
				// Times are whole minutes and seconds derived from milliseconds; for example,
				// progress 125000 gives 125 s, so 125/60 = 2 and 125%60 = 5, shown as "02:05".
				nowTime.setText(timeFormatter.format("%02d:%02d", (progress / 1000) / 60, ((progress / 1000) % 60)).toString());
			
				timeBuilder.setLength(0);
				endTime.setText(timeFormatter.format("%02d:%02d", (duration / 1000) / 60, ((duration / 1000) % 60)).toString());
			}
			lastProgress = progress;
		}
	};
	
	/**
	 * Handed to the service in onServiceConnected; the service then pushes position, track and
	 * stop events through it. Its registerCallback and unregisterCallback do nothing on this side.
	 */
	private IMusicServiceCallback serviceCallback = new IMusicServiceCallback.MusicServiceStub() {
		@Override
		public final void registerCallback(IMusicServiceCallback callback) {
		}

		@Override
		public final void unregisterCallback(IMusicServiceCallback callback) {
		}

        @Override
		public final void onPositionChanged(int duration, int progress) {
			// Packs the values into a Bundle so progressHandler can read them by the same keys.
			Bundle bundle = new Bundle();
			bundle.putInt("duration", duration);
			bundle.putInt("progress", progress);
			
			Message msg = new Message();
			msg.setData(bundle);
			progressHandler.sendMessage(msg);
		}
        
        @Override
        public final void onStop() {
        	serviceEnded = true;
        	if (serviceBound) {
        		if (serviceConnection != null) {
        			// serviceBound is cleared before unbinding so that onPause does not unbind the
        			// same connection a second time.
        			serviceBound = false;
        			unbindService(serviceConnection);
        		}
        	}
        	finish();
        }
        
        // タイトルとカバーアート更新
        @Override
        public final void onTrackChanged(String path, String title, String coverUrl) {
        	// A null title, path or cover URL keeps the current value instead of clearing it.
        	if (titleView != null) {
        		if (title != null) {
        	        MusicPlayerActivity.this.title = title;
        			titleView.setText(title);
        		}
        	}
        	if (path != null) {
        		MusicPlayerActivity.this.filePath = path;
        	}
        	if (coverView != null) {
        		if (coverUrl != null) {
        			MusicPlayerActivity.this.coverUrl = coverUrl;
        			
        			if (MusicPlayerActivity.this.coverUrl != null) {
        				coverView.setVisibility(View.INVISIBLE);
						coverView.setImageUrl(coverUrl);
	            		// The last constructor argument is true exactly when the network is
	            		// unavailable, the same rule used in onCreate.
	            		ImageLoader coverImageLoader = new ImageLoader(coverView, 1, null, AppConfig.getInstance().isNetworkAvailable() ? false : true);
	            		try {
	            			coverImageLoader.loadImage(coverUrl);
	            		} catch (RejectedExecutionException e) {
	            			e.printStackTrace();
	            		}
        			} else {
        				coverView.setVisibility(View.VISIBLE);
        				coverView.setImageResource(R.drawable.onpu);
        			}
        		}
        	}
        }

		@Override
		public void onPause() {}

		@Override
		public boolean isPlaying() {
			return false;
		}
	};
	
	private IMusicServiceCallback musicService = null;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Converts the raw binder into the callback interface before any call is made through
			// it.
			musicService = IMusicServiceCallback.MusicServiceStub.asInterface(service);
            try {
            	musicService.registerCallback(serviceCallback);
            	// Corrects the play button from the service's real state, replacing the false
            	// value set in onCreate.
            	playing = musicService.isPlaying();
            	if (playing) {
            		playButton.setBackgroundResource(R.drawable.music_pause);
            	} else {
            		playButton.setBackgroundResource(R.drawable.music_play);
            	}
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// After a disconnect, musicService is null; the unregister call in onPause then throws
			// and that exception is ignored.
			musicService = null;
		}
	};
	
	private boolean muted = false;
	
	/**
	 * Does nothing unless muted. It unmutes STREAM_MUSIC and reloads the real stream volume into
	 * the volume bar. Because muted is already false by then, the bar's listener writes that same
	 * volume back, which leaves it unchanged.
	 */
	private void restoreVolume() {
		if (muted) {
			muted = false;
			ImageView mute = (ImageView) findViewById(R.id.mute);
			if (mute != null) {
				mute.setImageResource(R.drawable.vol_max);
			}
			
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

            int maxVolume	= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume		= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            SeekBar seek = (SeekBar) findViewById(R.id.volume_seek);
            seek.setMax(maxVolume);
            seek.setProgress(volume);
		}
	}
	
	// 音量ボタン押下でSeekbarに反映する
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
		    case KeyEvent.KEYCODE_BACK:
		    	// Without "AppEnd", Back sets RESULT_OK with AppEnd=false and then falls through
		    	// to super, which handles Back as usual. With "AppEnd", the confirm dialog is
		    	// shown and false is returned, so super never sees the key and the screen stays
		    	// open until "はい" is chosen.
		    	if(!getIntent().getBooleanExtra("AppEnd", false)) {
		    		Intent intent = new Intent();
		    		intent.putExtra("AppEnd", false);
		    		setResult(RESULT_OK, intent);
		    	} else { // APP終了時
		    		// 確認ダイアログ表示
		    		new DialogEx.Builder(this)
			    		.setTitle("確認")
			    		.setMessage("現在再生中ですが終了してもよろしいですか？\n\n※バックグラウンドで再生したい場合はホームボタンで戻って下さい。")
			    		.setPositiveButton("はい", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// playing is cleared before finish so that onPause takes the
								// branch that stops the service, rather than showing the
								// notification.
								playing = false;
								finish();
							}
						})
						.setNegativeButton("いいえ", null)
						.show();
		    		return false;
		    	}
				break;
			
			default:
				break;
			}
		}
		
		// super runs first so that the volume key has already changed the stream before its level
		// is read back into the bar. The refresh runs for both key down and key up.
		boolean eaten = super.dispatchKeyEvent(event);
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int maxVolume	= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume		= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            SeekBar seek = (SeekBar) findViewById(R.id.volume_seek);
            seek.setMax(maxVolume);
            seek.setProgress(volume);
		}
		return eaten;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        boolean noChange = getIntent().getBooleanExtra("no_change", false);
        isSample = getIntent().getBooleanExtra("is_sample", false);
    	
        title = getIntent().getStringExtra("title");
        filePath = getIntent().getStringExtra("file_path");
        coverUrl = getIntent().getStringExtra("cover_url");
        decryptionKey = getIntent().getStringExtra("decryption_key");
        boolean resume = getIntent().getBooleanExtra("resume", false);
        
        setContentView(R.layout.music);
        titleView = (TextView) findViewById(R.id.title);
        
        ImageView mute = (ImageView) findViewById(R.id.mute);
        coverView = (ImageViewEx) findViewById(R.id.cover);
        playButton = (Button) findViewById(R.id.controll);
        Button ffwd = (Button) findViewById(R.id.ff);
        Button rwd = (Button) findViewById(R.id.rew);
        SeekBar volumeSeek = (SeekBar) findViewById(R.id.volume_seek);
        SeekBar musicSeek = (SeekBar) findViewById(R.id.music_seek);
        
        // Serviceを初期化状態で起動する
        Intent intent = new Intent(this, MusicService.class);
        intent.putExtra("no_change", noChange);
        intent.putExtra("title", title);
        intent.putExtra("cover_url", coverUrl);
        intent.putExtra("file_path", filePath);
        intent.putExtra("decryption_key", decryptionKey);
        // Always false at start, because the service is only sent "init" here. The button state is
        // corrected once serviceConnection is connected.
        playing = false;
        intent.putExtra("status", "init");
        intent.putExtra("resume", resume);
        intent.putExtra("is_sample", isSample);
        startService(intent);
        
        if (titleView != null) {
        	// With no title extra, the base name of the file path is shown instead.
        	if (title == null) title = FileUtils.getBaseName(filePath);
        	titleView.setText(title);
        }
        
        // カバーアート読み込み
        if (coverView != null) {
        	// The cover is loaded only when it is already cached or the network is available; otherwise the
        	// onpu placeholder is shown.
        	if (coverUrl != null && (ImageCache.isCached(coverUrl) || AppConfig.getInstance().isNetworkAvailable())) {
        		ImageLoader coverImageLoader = new ImageLoader(coverView, 1, null, AppConfig.getInstance().isNetworkAvailable() ? false : true);
        		coverView.setVisibility(View.INVISIBLE);
        		coverView.setImageUrl(coverUrl);
        		try { coverImageLoader.loadImage(coverUrl); } catch (RejectedExecutionException e) {
        			e.printStackTrace();
        		}
        	} else {
        		coverView.setVisibility(View.VISIBLE);
        		coverView.setImageResource(R.drawable.onpu);
        	}
        }
        
        // ストリームボリューム
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (volumeSeek != null) {
            int maxVolume	= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume		= audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeSeek.setMax(maxVolume);
            volumeSeek.setProgress(volume);
            // Touching the bar first undoes mute; returning false lets the SeekBar still handle
            // the drag.
            volumeSeek.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					restoreVolume();
					return false;
				}
            });
            volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// ミュート中は音量を変更しない
					if (!muted) {
						// Flags 0 set the volume without showing the system volume UI.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
        
        if (playButton != null) {
            // playing was just set false, so this shows music_play until the service connection
            // updates it.
            if(playing) {
            	playButton.setBackgroundResource(R.drawable.music_pause);
            } else {
            	playButton.setBackgroundResource(R.drawable.music_play);
            }
            playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click only flips the local state and sends "pause" or "play". The
					// drawable then shows what the next click will do: music_play while paused,
					// music_pause while playing.
					if (playing) {
						// play -> pause
						playing = false;
						Intent serviceIntent = new Intent(MusicPlayerActivity.this, MusicService.class);
						serviceIntent.putExtra("status", "pause");
						serviceIntent.putExtra("file_path", filePath);
						serviceIntent.putExtra("decryption_key", decryptionKey);
						startService(serviceIntent);
						
						playButton.setBackgroundResource(R.drawable.music_play);
						
					} else {
						// pause -> play
						playing = true;
						Intent serviceIntent = new Intent(MusicPlayerActivity.this, MusicService.class);
						serviceIntent.putExtra("status", "play");
						serviceIntent.putExtra("file_path", filePath);
						serviceIntent.putExtra("decryption_key", decryptionKey);
						startService(serviceIntent);
						playButton.setBackgroundResource(R.drawable.music_pause);
					}
				}
			});
        }
        
        
		// 押している間は巻き戻しを繰り返す
        if (rwd != null) {
			// Runs the repeat loop on the main thread; it is also cleared on each new press.
			final Handler rwdHandler = new Handler();
			rwd.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// Each press starts a loop that sends one command at once, then one every
					// seekRepeatDelay ms (500) until ACTION_UP clears the flag or the service
					// ends. A new press drops the loop of the one before.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						rewindHeld = false;
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						rewindHeld = true;
						rwdHandler.removeCallbacksAndMessages(null);
						rwdHandler.post(new Runnable() {
							@Override
							public void run() {
								// The flags are checked on every run, so release stops the loop at
								// its next tick. Holding for 1.2 s sends commands at 0, 500 and
								// 1000 ms, and the run at 1500 ms sees rewindHeld false and stops.
								if (!serviceEnded && rewindHeld) {
									Intent serviceIntent = new Intent(MusicPlayerActivity.this, MusicService.class);
									serviceIntent.putExtra("status", "rew");
									serviceIntent.putExtra("file_path", filePath);
									serviceIntent.putExtra("decryption_key", decryptionKey);
									startService(serviceIntent);
									rwdHandler.postDelayed(this, seekRepeatDelay);
								}
							}
						});
						
					}
					// Returning false lets the Button's own touch handling run too, so it keeps
					// receiving the gesture up to ACTION_UP.
					return false;
				}
			});
        }
        
        
		// 押している間は早送りを繰り返す
        if (ffwd != null) {
			final Handler ffHandler = new Handler();
			ffwd.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// Same loop as rewind, with status "ff" and its own handler and flag.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						fastForwardHeld = false;
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						fastForwardHeld = true;
						ffHandler.removeCallbacksAndMessages(null);
						ffHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!serviceEnded && fastForwardHeld) {
									Intent serviceIntent = new Intent(MusicPlayerActivity.this, MusicService.class);
									serviceIntent.putExtra("status", "ff");
									serviceIntent.putExtra("file_path", filePath);
									serviceIntent.putExtra("decryption_key", decryptionKey);
									startService(serviceIntent);
									ffHandler.postDelayed(this, seekRepeatDelay);
								}
							}
						});
						
					}
					return false;
				}
			});
        }

        if (musicSeek != null) {
        	musicSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { if (fromUser) {
					Intent serviceIntent = new Intent(MusicPlayerActivity.this, MusicService.class);
					serviceIntent.putExtra("status", "seek");
					serviceIntent.putExtra("seek", progress);
					serviceIntent.putExtra("file_path", filePath);
					serviceIntent.putExtra("decryption_key", decryptionKey);
					startService(serviceIntent);
				}}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
        	});
        }
        
        // ミュート
        if (mute != null) {
        	mute.setImageResource(R.drawable.vol_max);
        	mute.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Toggles between muting STREAM_MUSIC and restoreVolume, and swaps the icon
					// between vol_min and vol_max.
					if (muted) {
						restoreVolume();
						muted = false;
					} else {
						muted = true;
						ImageView mute = (ImageView) findViewById(R.id.mute);
						if (mute != null) {
							mute.setImageResource(R.drawable.vol_min);
						}
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
						SeekBar seek = (SeekBar) findViewById(R.id.volume_seek);
						// muted is already true at this point, so the volume bar's listener skips
						// setStreamVolume and the saved stream volume is not overwritten with 0.
						// Setting the flag after this call would store 0 as the real volume.
						seek.setProgress(0);
					}
				}
        	});
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the bindService call in onResume; the flag guards against unbinding when the
		// bind failed or was already undone.
		if (serviceBound) {
			if (serviceConnection != null) {
				serviceBound = false;
				unbindService(serviceConnection);
			}
		}

		try {
            // Stops the service from calling into this screen while it is not in the foreground;
            // onResume registers again through a new connection.
            musicService.unregisterCallback(serviceCallback);
        } catch (Exception e) {
        	// 未接続の場合は無視する
        }

		// Muted on leaving: playback is stopped, the stream is unmuted so the mute does not remain
		// on the device, and the screen closes.
		if (muted) {
			stopService(new Intent(this, MusicService.class));
			restoreVolume();
			finish();
		} else if (playing) {
        // 再生中（一時停止状態でない）は通知を表示する
		
			// 通知から戻るためのIntent
			Intent restartIntent = new Intent(this, MusicPlayerActivity.class);
			restartIntent.putExtra("title", title);
			restartIntent.putExtra("file_path", filePath);
			restartIntent.putExtra("cover_url", coverUrl);
			restartIntent.putExtra("decryption_key", decryptionKey);
			restartIntent.putExtra("resume", true);
			restartIntent.putExtra("is_sample", isSample);
			// The "AppEnd" flag is passed on so that Back on the reopened screen behaves as it
			// does now.
			restartIntent.putExtra("AppEnd", getIntent().getBooleanExtra("AppEnd", false));

			String title = "再生中：" + this.title;
	        String description = "再生中：" + this.title;
			
			// Only the title text is passed to the helper along with the reopen Intent.
			NotificationHelper.showNotification(this, restartIntent, title);
		} else {
			stopService(new Intent(this, MusicService.class));
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// 通知を消す
		NotificationHelper.cancelNotification(this);
        
        // Serviceに接続する
		Intent serviceIntent = new Intent(IMusicServiceCallback.class.getName());
		serviceIntent.setPackage("jp.co.brinevik.xplayer1");
		// Records whether binding succeeded, so onPause and the service's onStop unbind only a
		// live connection.
		serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The screen always closes once hidden; if playing, it comes back through the
		// notification's reopen Intent.
		finish();
	}
}
