// A stand-in for the VR SDK's 360 video view (not served by any Maven repository used here),
// written from this app's calls. It plays through android.media.MediaPlayer and shows the decoded
// frames flat in a SurfaceView (of an over-under video the top half, one eye); there is no VR
// rendering.
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.vr.sdk.widgets.common.VrWidgetView;

import java.io.IOException;

/**
 * Plays one video. seekTo and playVideo called before the player is prepared take effect once it
 * is. Listener events come from the player: onLoadSuccess when prepared, onLoadError on an error,
 * onCompletion at the end, and onNewFrame about 30 times a second while playing.
 */
public class VrVideoView extends VrWidgetView {

    /**
     * Input layout of the video.
     */
    public static class Options {
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputType = TYPE_MONO;
    }

    private static final long FRAME_INTERVAL_MS = 33;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private VrVideoEventListener eventListener = new VrVideoEventListener();
    private boolean prepared = false;
    private boolean playRequested = false;
    private long pendingSeek = 0;

    private final Runnable frameTicker = new Runnable() {
        @Override
        public void run() {
            if (prepared && mediaPlayer.isPlaying()) {
                eventListener.onNewFrame();
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    public VrVideoView(Context context) {
        this(context, null);
    }

    public VrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.setPivotY(0);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        addView(surfaceView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEventListener(VrVideoEventListener listener) {
        eventListener = listener;
    }

    /**
     * Replaces any loaded video and starts preparing the new one.
     */
    public void loadVideo(Uri uri, Options options) throws IOException {
        releasePlayer();
        // Stretched to twice the height from the top, the view shows the upper (left eye) half.
        surfaceView.setScaleY(options.inputType == Options.TYPE_STEREO_OVER_UNDER ? 2 : 1);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeek > 0) {
                    mp.seekTo((int) pendingSeek);
                }
                pendingSeek = 0;
                eventListener.onLoadSuccess();
                if (playRequested) {
                    startPlayback();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playRequested = false;
                eventListener.onCompletion();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                eventListener.onLoadError("MediaPlayer error " + what + "," + extra);
                return true;
            }
        });
        mediaPlayer.setDataSource(getContext(), uri);
        if (surfaceHolder != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
        mediaPlayer.prepareAsync();
    }

    @Override
    protected void onDisplayModeChanged(int newDisplayMode) {
        eventListener.onDisplayModeChanged(newDisplayMode);
    }

    public void playVideo() {
        playRequested = true;
        if (prepared) {
            startPlayback();
        }
    }

    public void pauseVideo() {
        playRequested = false;
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(long position) {
        if (prepared) {
            mediaPlayer.seekTo((int) position);
        } else {
            pendingSeek = position;
        }
    }

    /**
     * Before the player is prepared, the position a pending seek will go to.
     */
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeek;
    }

    /**
     * 0 until the player is prepared.
     */
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Stops the frames and pauses the player; playVideo's request stays for resumeRendering.
     */
    public void pauseRendering() {
        handler.removeCallbacks(frameTicker);
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resumeRendering() {
        if (prepared && playRequested) {
            startPlayback();
        }
    }

    public void shutdown() {
        releasePlayer();
    }

    private void startPlayback() {
        mediaPlayer.start();
        handler.removeCallbacks(frameTicker);
        handler.postDelayed(frameTicker, FRAME_INTERVAL_MS);
    }

    private void releasePlayer() {
        handler.removeCallbacks(frameTicker);
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
