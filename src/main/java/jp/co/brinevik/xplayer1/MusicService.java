/*
 * Plays one audio file at a time for a bound client, driven by start intents whose "status" extra
 * selects init, play, pause, stop, seek, rew or ff. For a file given a decryption key,
 * updateHeader decodes the 262144-byte block at offset 1048576 in place before the player opens
 * the file from that offset. The original block is written back on completion, error, stop or a
 * file switch. Registered IMusicServiceCallback clients receive track metadata, position ticks
 * every 500 ms while playing, and completion notices, each sent under the callbacks lock, which
 * also guards release of the player. The resume position is saved per file when playback stops or
 * the file changes.
 */
package jp.co.brinevik.xplayer1;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import jp.co.brinevik.xplayer1.utility.CryptoUtil;
import jp.co.brinevik.xplayer1.utility.FileUtils;
import jp.co.brinevik.xplayer1.utility.MusicFileInfoStore;
import jp.co.brinevik.xplayer1.utility.NotificationHelper;
import jp.co.brinevik.xplayer1.utility.PlaybackPositionStore;

public class MusicService extends Service {
	
	private MediaPlayer mediaPlayer;
	
	private IMusicServiceCallback.MusicServiceStub binder= new IMusicServiceCallback.MusicServiceStub(){
		@Override
		public final void registerCallback(IMusicServiceCallback callback){
			synchronized (callbacks) {
				callbacks.register(callback);
			}
			// Sends the current track, and the position if a player exists, at once, so a new
			// client does not wait for the next tick or track change.
			broadcastMetadata();
			refreshProgress();
		}
		
		@Override
		public final void unregisterCallback(IMusicServiceCallback callback){
			synchronized (callbacks) {
				callbacks.unregister(callback);
			}
		}
		
		// リモートから接続され停止したなどの場合等
		@Override
		public final void onTrackChanged(String path, String title, String coverUrl){
			
		}
		
		// リモートから接続された一時停止の場合
		@Override
		public final void onPause(){
			
		}
		
		// リモートから接続された停止の場合
		@Override
		public final void onStop() {
			
		}
		
		// リモートから接続された再生位置変更の場合
		@Override
		public final void onPositionChanged(int duration, int progress)	{
			
		}
		
		@Override
		public final boolean isPlaying(){
			// False both before the first prepare and after stop or a file switch has released the
			// player.
			return mediaPlayer != null && mediaPlayer.isPlaying();
		}
	};
	
	/**
	 * Every beginBroadcast/finishBroadcast pair runs while synchronized on this list, so
	 * broadcasts from the scheduler thread and from binder or service calls never overlap.
	 */
	private final RemoteCallbackList<IMusicServiceCallback> callbacks = new RemoteCallbackList<IMusicServiceCallback>();
	 
	public String title = null;
	public String filePath = null;
	public String coverUrl = null;
	/**
	 * A non-null key makes preparePlayer decode the header block and open the file from offset
	 * 1048576; null plays the path as a plain file.
	 */
	String decryptionKey = null;
	boolean isSample = false;
	boolean resume = false;
	/**
	 * Milliseconds moved by rew and ff: at 12000 ms, ff seeks to 17000 and rew to 7000.
	 */
	private final int seekStep = 5000;

	ScheduledExecutorService scheduler;
	/**
	 * Decoded block; once cached, a later decode of the same file skips the read and decode and
	 * just writes these bytes again.
	 */
	byte[] headerBytes = null;
	/**
	 * The block as it was on disk before decoding; restore writes it back and then clears both
	 * caches.
	 */
	byte[] originalHeader = null;

	public void broadcastMetadata() {
		synchronized (callbacks) {
			try {
				int n = callbacks.beginBroadcast();
				for (int i = 0; i < n; i++) {
					// 登録されているすべてのコールバックにイベントを通知
					try {
						// A RemoteException from one client is logged and the loop moves on, so
						// one dead client does not stop the others.
						callbacks.getBroadcastItem(i).onTrackChanged(filePath, title,
								coverUrl);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				callbacks.finishBroadcast();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 暗号化されたヘッダ領域を復号して書き込む、またはrestore時に元へ戻す
	synchronized public void updateHeader(boolean restore) {
		// Does nothing for files without a key; the method lock makes decode and restore calls run
		// one at a time.
		if (decryptionKey != null) {
			System.gc();
			if (restore) {
				RandomAccessFile fp = null;
				try {

					File f = new File(filePath);
					fp = new RandomAccessFile(f, "rw");
					// Uses the cached original block when there is one. Otherwise it reads the
					// block on disk and recovers the original with ENCRYPT_MODE.
					if (originalHeader == null) {
						fp.seek(1048576L);
						byte[] bhead = new byte[262144];
						fp.read(bhead);
						byte[] storedBytes = MusicFileInfoStore.loadFileInfo(this,
								filePath);
						if (null == storedBytes) {
							// With no stored pair, only a block starting with 'I','D' is
							// re-encrypted and written back; any other block is left untouched.
							if (bhead[0] != 'I' || bhead[1] != 'D') {
								return;
							}
						} else {
							// With a stored pair, the block is re-encrypted only when both of its
							// first two bytes equal that pair; otherwise it is left untouched.
							if ((bhead[0] != storedBytes[0] || bhead[1] != storedBytes[1])
								&& (bhead[0] != storedBytes[0] || bhead[1] != storedBytes[1])) {
								return;
							}
						}
						
						originalHeader = CryptoUtil.processAesBlock(
								bhead, Cipher.ENCRYPT_MODE, decryptionKey, f.getName());
					}					
					FileChannel fc = fp.getChannel();
					fc.position(1048576L);
					fc.write(ByteBuffer.wrap(originalHeader));
					fc.close();
					// Clearing both caches makes the next decode read the block from disk again.
					headerBytes = null;
					originalHeader = null;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (fp != null)
							fp.close();
					} catch (Exception ce) {
					}
				}
				// Returning here keeps a restore from falling through into the decode path.
				return;
			}

			RandomAccessFile fp = null;

			try {
				File f = new File(filePath);
				fp = new RandomAccessFile(f, "rw");
				
				if (headerBytes == null) {
					fp.seek(1048576L);
					byte[] bhead = new byte[262144];
					fp.read(bhead);

					byte[] storedBytes = MusicFileInfoStore.loadFileInfo(this,
							filePath);
					// The first two bytes match the stored pair, so the block is already decoded
					// on disk. Nothing is cached, and later restores read the block from disk.
					if (storedBytes != null && bhead[0] == storedBytes[0]
							&& bhead[1] == storedBytes[1]) {
						return;
					}
					// A block starting with 'I','D' is left as it is. The pair is stored so later
					// calls return early at the stored-pair check above.
					if (bhead[0] == 'I' && bhead[1] == 'D') {
						MusicFileInfoStore.saveFileInfo(this, filePath,
								bhead[0], bhead[1]);
						return;
					}
					byte[] decoded = CryptoUtil.processAesBlock(
							bhead, Cipher.DECRYPT_MODE, decryptionKey, f.getName());
					// The pair is recorded only the first time; it is the first two decoded bytes,
					// which later decode and restore calls compare against.
					if (null == storedBytes) {
						MusicFileInfoStore.saveFileInfo(this, filePath,
								decoded[0], decoded[1]);
					}
					// Clones keep the caches separate from the work buffers.
					originalHeader = bhead.clone();
					headerBytes = decoded.clone(); 
				}
				if (headerBytes != null) {
					FileChannel fc = fp.getChannel();
					fc.position(1048576L);
					fc.write(ByteBuffer.wrap(headerBytes));
					fc.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fp != null)
						fp.close();
				} catch (Exception ce) {
					Log.e("test", "ex=" + ce.toString());
				}
			}
		}
	}
	
	/**
	 * Swallows RemoteException so registerCallback and preparePlayer can call it without a throws
	 * clause.
	 */
	public void refreshProgress() {
		try {
			broadcastProgress();
		} catch (RemoteException e) {
		}
	}
	
	public void broadcastProgress() throws RemoteException {
		// The player is checked and read under the lock that stopPlayback and a file switch hold
		// while they release it.
		synchronized (callbacks) {
			if (mediaPlayer != null) {
				try {
					// 登録されてい客ラバックの数だけループ
					int n = callbacks.beginBroadcast();
					for (int i = 0; i < n; i++) {
						// 登録されているすべてのコールバックにイベントを通知
						try {
							callbacks.getBroadcastItem(i).onPositionChanged(
									mediaPlayer.getDuration(),
									mediaPlayer.getCurrentPosition());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					callbacks.finishBroadcast();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

			}
		}
	}
	
	/**
	 * Sent from the completion listener after the header is restored and before stopPlayback
	 * releases the player.
	 */
	public void broadcastCompletion() throws RemoteException {
		synchronized (callbacks) {
			try {
				// 登録されてい客ラバックの数だけループ
				int n = callbacks.beginBroadcast();
				for (int i = 0; i < n; i++) {
					// 登録されているすべてのコールバックにイベントを通知
					try {
						callbacks.getBroadcastItem(i).onStop();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				callbacks.finishBroadcast();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called from the prepared listener; clients are notified through onPause.
	 */
	public void broadcastPrepared() throws RemoteException {
		synchronized (callbacks) {
			try {
				// 登録されてい客ラバックの数だけループ
				int n = callbacks.beginBroadcast();
				for (int i = 0; i < n; i++) {
					// 登録されているすべてのコールバックにイベントを通知
					try {
						callbacks.getBroadcastItem(i).onPause();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				callbacks.finishBroadcast();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates a player with its three listeners when none exists, sets the data source, prepares,
	 * optionally seeks to the saved position, then sends clients metadata and position. Returns
	 * false on any exception or OutOfMemoryError. The encrypted branch opens filePath rather than
	 * path; every caller passes filePath, so both open the same file.
	 */
	private boolean preparePlayer(final String path) {
		
		if (this.mediaPlayer == null) {
			this.mediaPlayer = new MediaPlayer();
			MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						MusicService.this.updateHeader(true);
						MusicService.this.broadcastCompletion();
						// Passing true saves position 0, so the next resumed play of this file
						// starts from the beginning.
						MusicService.this.stopPlayback(true);
						return;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			
			this.mediaPlayer.setOnCompletionListener(completionListener);
			MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					try {
						MusicService.this.broadcastPrepared();
						return;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			this.mediaPlayer.setOnPreparedListener(preparedListener);
			MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp,
						int what, int extra) {
					MusicService.this.updateHeader(true);
					// Returning false lets MediaPlayer also call the completion listener, which
					// broadcasts the stop and releases the player.
					return false;
				}
			};
			this.mediaPlayer.setOnErrorListener(errorListener);
		}
		
		try {
			if (decryptionKey != null) {
				// Decoding must finish before setDataSource and prepare, because the player reads
				// from offset 1048576, where the decoded block starts; the length is the file size
				// minus that offset.
				updateHeader(false);
				File f = new File(filePath);
				FileInputStream is = new FileInputStream(f);
				this.mediaPlayer.setDataSource(is.getFD(),
						1048576L, f.length() - 1048576L);
			} else {
				FileInputStream is = new FileInputStream(path);
				this.mediaPlayer.setDataSource(is.getFD());
			}
			this.mediaPlayer.prepare();
			// resume comes from the init intent; the position saved by stopPlayback or a file
			// switch is applied only once prepare has returned.
			if (resume) {
				mediaPlayer.seekTo(PlaybackPositionStore.getResumeTime(this,
						this.filePath));
			}
			broadcastMetadata();
			refreshProgress();
			return true;					
		} catch (OutOfMemoryError m) {

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("test", "ex1=" + e.toString());
		}
		return false;
	}
	
	private boolean startPlayback() {
		// Returns false when there is no player or start throws IllegalStateException.
		if (this.mediaPlayer != null)
			try {
				this.mediaPlayer.start();
				// Each call replaces the 500 ms progress task, and the first run is immediate.
				if (this.scheduler != null) this.scheduler.shutdown();
				this.scheduler = Executors.newSingleThreadScheduledExecutor();
				this.scheduler.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						try {
							MusicService.this.broadcastProgress();
							return;
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}, 0L, 500L, TimeUnit.MILLISECONDS);
				return true;
			} catch(IllegalStateException e) {
				e.printStackTrace();				
			}
		return false;
	}
	
	/**
	 * Ticks stop first; the header is restored and the position saved while the player still
	 * exists; the player is then released under the callbacks lock, and a sample file is deleted
	 * only after release.
	 */
	private boolean stopPlayback(boolean finished) {
		NotificationHelper.cancelNotification(this);
		if (this.scheduler != null) this.scheduler.shutdown();
		// With no player the service still stops itself but reports false.
		if (this.mediaPlayer == null) {
			stopSelf();
		} else {
			if (decryptionKey != null)
				updateHeader(true);
			if (finished) {
				PlaybackPositionStore.saveResumeTime(this, this.filePath, 0);
			} else {
				PlaybackPositionStore.saveResumeTime(this, this.filePath,
						this.mediaPlayer.getCurrentPosition());
			}
			
			synchronized (callbacks) {
				this.mediaPlayer.stop();
				this.mediaPlayer.release();
				this.mediaPlayer = null;
			}
			if (isSample) {
				FileUtils.deleteRecursively(new File(filePath));
			}
			stopSelf();
			return true;
		}
		return false;
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Only an intent whose action is the IMusicServiceCallback class name gets the binder; any
		// other gets null.
		if (intent != null) {
			String action = intent.getAction();
			if (IMusicServiceCallback.class.getName().equals(action)) {
				return binder;
			}
		}
		return null;
	}

	
	@Override
	public void onCreate() {		
		super.onCreate();		
	}

	@Override
	public void onDestroy() {
		// Saves the current position, not zero, and restores the header when the service is
		// destroyed with a player still present.
		stopPlayback(false);
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// no_change lets a caller start the service without running any command.
		if (intent == null || intent.getBooleanExtra("no_change", false)) {
			return;
		}
		String path = intent.getStringExtra("file_path");
		Log.e("test", "path="+path);
		if (path != null) {
			// The old file's header is restored and its position saved before filePath changes,
			// since updateHeader and the save both read filePath; decryptionKey still holds the
			// old file's key here because init extras are read below.
			if ((!path.equals(this.filePath)) 
				&& (this.mediaPlayer != null)) {
				updateHeader(true);
				PlaybackPositionStore.saveResumeTime(this,
						this.filePath, this.mediaPlayer.getCurrentPosition());
				// The old file's progress task ends with it; play starts a new one.
				if (this.scheduler != null) this.scheduler.shutdown();
				synchronized (callbacks) {
					this.mediaPlayer.stop();
					this.mediaPlayer.release();
					this.mediaPlayer = null;
				}
			}
			// Also assigned when the same path arrives again, which leaves the existing player
			// untouched.
			this.filePath = path;
		}
		
		// Only the init command carries these; other commands leave them as they are.
		if ("init".equals(intent.getStringExtra("status"))) {
		this.coverUrl = intent.getStringExtra("cover_url");
		this.title = intent.getStringExtra("title");
		this.decryptionKey = intent.getStringExtra("decryption_key");
		this.resume = intent.getBooleanExtra("resume", false);
		this.isSample = intent.getBooleanExtra("is_sample", false);
		}
		
		String status = intent.getStringExtra("status");
		// -1 marks a missing seek extra; a seek command without it does nothing.
		int seekPosition = intent.getIntExtra("seek", -1);
		
		
		if ("init".equals(status)) {
			// init only prepares; playback begins with a later play command.
			preparePlayer(this.filePath);
		} else if ("play".equals(status)) {
			// After a stop or switch released the player, play prepares again using the key,
			// resume flag and sample flag from the last init.
			if ((this.mediaPlayer == null)
					&& (this.filePath != null))
				preparePlayer(this.filePath);
			startPlayback();
		} else if ("stop".equals(status)) {
			stopPlayback(false);
		} else if ("pause".equals(status)) {
			// The position is kept; a later play calls start on the same player and replaces the
			// tick task.
			if (this.mediaPlayer != null)
				this.mediaPlayer.pause();
		} else if ("seek".equals(status)) {
			if ((-1 != seekPosition) && (this.mediaPlayer != null))
				this.mediaPlayer.seekTo(seekPosition);
		} else if ("rew".equals(status)) {
			if (this.mediaPlayer != null) {
				int position = this.mediaPlayer.getCurrentPosition();
				this.mediaPlayer.seekTo(position - seekStep);
			}
		} else if ("ff".equals(status)) {
			if (this.mediaPlayer != null) {
				int position = this.mediaPlayer.getCurrentPosition();
				this.mediaPlayer.seekTo(position + seekStep);
			}
		}	
	}
}
