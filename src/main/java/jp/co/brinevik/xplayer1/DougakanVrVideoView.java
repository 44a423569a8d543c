/*
 * Plays a VR video through Google's VrVideoView and adds its own slide-up control panel, run by
 * the inner Controller. The three-argument constructor builds the Controller. initController must
 * then run so the panel is inflated, added to the container and given its slide animations before
 * any show, hide or toggle call uses them. Play state lives in the isPlaying flag, which only the
 * overridden playVideo and pauseVideo set. The Controller reads that flag to pick icons and to
 * decide whether to keep its once-a-second progress refresh going. Touches on the video or on the
 * panel toggle the panel, and a delayed handler message hides it after a timeout.
 */
package jp.co.brinevik.xplayer1;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

import jp.co.brinevik.xplayer1.config.AppConfig;

public class DougakanVrVideoView extends com.google.vr.sdk.widgets.video.VrVideoView {

    /**
     * Owns the inflated panel and its widgets and drives them with two handler messages: what 1
     * hides the panel and what 2 refreshes the time labels and seek bar. It reads container and
     * the two slide animations from the enclosing view, so attachTo must run before it shows or
     * hides anything.
     */
    final class Controller implements Animation.AnimationListener {

        DougakanVrVideoView owner;
        private View controllerView = null;
        private Context context;
        /**
         * Starts true to match the panel, which is visible once it is added, so a show call before
         * any hide only rearms the timers and does not slide the panel in.
         */
        private boolean visible = true;
        /**
         * True while the user drags the seek bar; it stops the what 2 loop from rescheduling, so
         * the loop does not overwrite the dragged position.
         */
        boolean seeking = false;
        /**
         * Play state captured when a drag starts, so onStopTrackingTouch resumes playback only if
         * the video was playing before the drag.
         */
        private boolean playingBeforeSeek = false;

        private TextView timeView;
        private TextView currentTimeView;
        private SeekBar progressBar;
        private Button pauseButton;
        ImageView pauseImage;

        /**
         * One builder backs the Formatter; Formatter appends to it, so each format call clears it
         * first.
         */
        private StringBuilder formatBuilder;
        private Formatter formatter;

        private Button backButton;
        private View.OnClickListener backListener = null;
        private Button bookmarkShowButton;
        private View.OnClickListener bookmarkShowListener = null;
        private Button bookmarkAddButton;
        private View.OnClickListener bookmarkAddListener = null;

        /**
         * Created with no Looper argument, so it uses the looper of the thread that builds the
         * Controller and runs its messages on that thread.
         */
        Handler handler = new Handler() {

            @Override
            public final void handleMessage(Message message) {
                switch(message.what) {
                    case 1:
                        hideControls();
                        break;
                    case 2:
                        int pos = refreshProgress();
                        if (!seeking && visible && owner.isPlaying()) {
                            // Aims the next refresh at the next whole second of playback: at
                            // position 12,345 ms the delay is 1000 - 345 = 655 ms. The loop ends
                            // while seeking, while hidden or while paused, and showControlsFor
                            // starts it again.
                            sendMessageDelayed(obtainMessage(2), 1000 - (pos % 1000));
                        }
                        break;
                    default:
                }
            }
        };

        public Controller(Context context, DougakanVrVideoView owner) {
            this.context = context;
            this.owner = owner;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // attachTo registers this listener on both slide animations; only the slide-out hides.
            if (controllerView != null && animation == slideOutAnimation) {
                controllerView.setVisibility(View.GONE);
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        /**
         * Maps position onto the seek bar's 0–1000 scale and writes both time labels, then returns
         * position as an int for the handler's delay sum. Example: 90,000 of 360,000 ms gives
         * progress 250. When duration is zero or negative the bar is left alone, but the labels
         * are still set.
         */
        private int updateProgress(long duration, long position) {
            if (progressBar != null && duration > 0) {
                // Multiplies in long before dividing, which keeps per-mille precision without int
                // overflow on long videos.
                long pos = 1000L * position / duration;
                progressBar.setProgress((int) pos);
            }

            // 長さが1時間以上なら常に時:分:秒で表示
            if ((int) duration / 1000 / 3600 > 0) {
                if (timeView != null) {
                    timeView.setText(formatTime((int) duration));
                }

                if (currentTimeView != null) {
                    currentTimeView.setText(formatTime((int) position));
                }
            }
            else {
                if (timeView != null) {
                    timeView.setText(formatTimeAuto((int) duration));
                }

                if (currentTimeView != null) {
                    currentTimeView.setText(formatTimeAuto((int) position));
                }
            }
            return (int) position;
        }

        private String formatTime(int timeMs) {
            // Drops any fraction of a second and does not cap the hours: 3,723,000 ms gives 3723
            // s, which shows as 1:02:03.
            int totalSeconds = timeMs / 1000;

            int seconds = totalSeconds % 60;
            int minutes = (totalSeconds / 60) % 60;
            int hours   = totalSeconds / 3600;

            formatBuilder.setLength(0);
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        }

        // 1時間未満は分:秒で表示する
        private String formatTimeAuto(int timeMs) {
            // Minutes are zero-padded as well, so 65,000 ms shows as 01:05. A value of an hour or
            // more still falls back to h:mm:ss.
            int totalSeconds = timeMs / 1000;

            int seconds = totalSeconds % 60;
            int minutes = (totalSeconds / 60) % 60;
            int hours   = totalSeconds / 3600;

            formatBuilder.setLength(0);
            if (hours > 0) {
                return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            }
            else {
                return formatter.format("%02d:%02d", minutes, seconds).toString();
            }
        }

        // 現在の再生位置と長さで表示を更新する
        private int refreshProgress() {
            // Reads position and length from the owner view. It is called by the what 2 message,
            // by showControlsFor and by the owner's countTap.
            long position = owner.getCurrentPosition();
            long duration = owner.getDuration();
            return updateProgress(duration, position);
        }

        // ボトムバーの状態をプレイ中・停止中のアイコンによって切り替え
        final void updatePlayIcon() {
            // container is the enclosing view's field. The icon follows the owner's isPlaying
            // flag, not the player's own state.
            if (container != null && pauseButton != null) {
                if (owner.isPlaying()) {
                    pauseImage.setImageResource(R.drawable.media_pause);
                }
                else {
                    pauseImage.setImageResource(R.drawable.media_play);
                }
            }
        }

        /**
         * Called by both the panel's and the video view's touch handlers. Showing goes through the
         * animated path with a 3-second hide.
         */
        public final void toggleVisibility() {
            if (visible) {
                hideControls();
            }
            else {
                showControlsAnimated();
            }
        }

        /**
         * Starts the progress loop at once. A nonzero timeout replaces any pending hide with one
         * due after that many ms, while 0 leaves pending hides alone. Only a hidden panel is made
         * visible, optionally slid in, and refreshed.
         */
        public final void showControlsFor(int milliseconds, boolean animated) {
            handler.sendEmptyMessage(2);
            Message msg = handler.obtainMessage(1);
            if (milliseconds != 0) {
                // Removing the pending hide first makes repeated calls push the timeout back
                // instead of stacking several hides.
                handler.removeMessages(1);
                handler.sendMessageDelayed(msg, milliseconds);
            }

            if (!visible) {
                visible = true;
                controllerView.setVisibility(View.VISIBLE);

                if (animated) {
                    controllerView.startAnimation(slideInAnimation);
                }

                refreshProgress();
                updatePlayIcon();
            }
        }

        public final void setBookmarkShowListener(View.OnClickListener listener) {
            bookmarkShowListener = listener;
        }

        /**
         * Must run once before any show or hide. It creates both animations, inflates the panel
         * into container and wires every button. The back and bookmark listeners are read here, so
         * a listener set after this call never reaches its button. A button whose listener is
         * still null is hidden.
         */
        public final void attachTo(ViewGroup container) {
            // Slides up from one parent height below to its place in 200 ms; fillAfter keeps it at
            // the end position.
            slideInAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 1,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0);

            // Slides down by one parent height in 400 ms. When it ends, onAnimationEnd sets the
            // panel GONE.
            slideOutAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 1);

            slideInAnimation.setDuration(200);
            slideInAnimation.setFillAfter(true);
            slideInAnimation.setAnimationListener(this);

            slideOutAnimation.setDuration(400);
            slideOutAnimation.setFillAfter(false);
            slideOutAnimation.setAnimationListener(this);

            LayoutInflater inflater =
                    (LayoutInflater)container.getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            controllerView = inflater.inflate(R.layout.media_controller_ex, null);
            // A tap on the panel toggles it and consumes the event.
            controllerView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    boolean result = false;

                    int action = event.getAction();
                    // Only ACTION_DOWN is consumed; every other action returns false and is passed
                    // on.
                    if (action == MotionEvent.ACTION_DOWN) {
                        toggleVisibility();
                        result = true;
                    }

                    return result;
                }

            });
            container.addView(controllerView);

            final View root = controllerView;
            timeView = (TextView) root.findViewById(R.id.time);
            currentTimeView = (TextView) root.findViewById(R.id.time_current);
            pauseImage = (ImageView) root.findViewById(R.id.pause_image);
            formatBuilder = new StringBuilder();
            // Uses the default locale for the digits in the time labels.
            formatter = new Formatter(formatBuilder, Locale.getDefault());

            View layout = root.findViewById(R.id.media_controller_layout);
            // The ARGB value DD333333 is a mostly opaque dark grey behind the controls.
            layout.setBackgroundColor(Color.parseColor("#DD333333"));

            backButton = (Button)root.findViewById(R.id.back);
            if (backButton != null) {
                // The premium setting picks 15 sp rather than 12 sp text, and the same rule
                // applies to all three header buttons.
                if (AppConfig.getInstance().isPremium()) {
                    backButton.setTextSize(15.0f);
                }
                else {
                    backButton.setTextSize(12.0f);
                }
                if (backListener == null) {
                    backButton.setVisibility(View.GONE);
                }
                else {
                    backButton.setOnClickListener(backListener);
                }
            }
            bookmarkShowButton = (Button)root.findViewById(R.id.bookmark_show);
            if (bookmarkShowButton != null) {
                if (AppConfig.getInstance().isPremium()) {
                    bookmarkShowButton.setTextSize(15.0f);
                }
                else {
                    bookmarkShowButton.setTextSize(12.0f);
                }
                if (bookmarkShowListener == null) {
                    bookmarkShowButton.setVisibility(View.GONE);
                }
                else {
                    bookmarkShowButton.setOnClickListener(bookmarkShowListener);
                }
            }
            bookmarkAddButton = (Button)root.findViewById(R.id.bookmark_add);
            if (bookmarkAddButton != null) {
                if (AppConfig.getInstance().isPremium()) {
                    bookmarkAddButton.setTextSize(15.0f);
                }
                else {
                    bookmarkAddButton.setTextSize(12.0f);
                }
                if (bookmarkAddListener == null) {
                    bookmarkAddButton.setVisibility(View.GONE);
                }
                else {
                    bookmarkAddButton.setOnClickListener(bookmarkAddListener);
                }
            }

            pauseButton = (Button)root.findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setOnClickListener(new View.OnClickListener() {

                    // Flips play state from the owner's flag. updatePlayIcon then sets the icon
                    // from the new state, and the panel is shown again with a fresh 3-second hide.
                    public void onClick(View v) {
                        if (owner.isPlaying()) {
                            pauseImage.setImageResource(R.drawable.media_pause);
                            pauseVideo();
                        }
                        else {
                            pauseImage.setImageResource(R.drawable.media_play);
                            playVideo();
                        }
                        updatePlayIcon();

                        handler.removeMessages(1);
                        showControlsAnimated();
                    }
                });
            }

            Button rewButton = (Button)root.findViewById(R.id.rew);
            if (rewButton != null) {
                rewButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // 30秒戻す
                        long duration = owner.getDuration();
                        long position = owner.getCurrentPosition();
                        // Moves back 30,000 ms and stops at 0, so 12,000 ms goes to 0.
                        position -= 30000;
                        if (position < 0) {
                            position = 0;
                        }

                        owner.seekTo(position);
                        // Updates the labels from the target position rather than rereading the
                        // player, so the new time shows at once.
                        updateProgress(duration, position);

                        handler.removeMessages(1);
                        showControlsAnimated();
                    }
                });
            }

            Button ffwdButton = (Button)root.findViewById(R.id.ffwd);
            if (ffwdButton != null) {
                ffwdButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // 30秒進める
                        long duration = owner.getDuration();
                        long position = owner.getCurrentPosition();
                        // Moves forward 30,000 ms and stops at the end: at 590,000 of 600,000 ms
                        // it goes to 600,000.
                        position += 30000;
                        if (position > duration) {
                            position = duration;
                        }

                        owner.seekTo(position);
                        updateProgress(duration, position);

                        handler.removeMessages(1);
                        showControlsAnimated();
                    }
                });
            }

            progressBar =(SeekBar)root.findViewById(R.id.mediacontroller_progress);
            if (progressBar != null) {
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                        if (fromuser) {
                            seeking = true;

                            // シークバーの位置(0-1000)から時間を求める
                            long duration = owner.getDuration();
                            // Reverses the mapping in updateProgress: progress 250 on a 360,000 ms
                            // video seeks to 90,000 ms. A seek is issued on every change during
                            // the drag.
                            long position = ((long) progress) * duration / 1000L;

                            owner.seekTo((int) position);
                            updateProgress(duration, position);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                        // The hour-long timeout keeps the panel up, and the removeMessages below
                        // then drops that hide. So the panel stays until onStopTrackingTouch.
                        showControlsFor(3600000, false);
                        seeking = true;

                        playingBeforeSeek = owner.isPlaying();
                        // Goes through the overridden pauseVideo, which clears isPlaying and so
                        // stops the refresh loop during the drag.
                        pauseVideo();

                        handler.removeMessages(1);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                        seeking = false;

                        // Plays on only if it played when the drag began.
                        if (playingBeforeSeek) {
                            playVideo();
                        }

                        // Sends what 1 with no delay, so the panel hides as soon as the drag ends.
                        handler.sendEmptyMessage(1);
                    }

                });

                // The 0–1000 range matches the per-mille scale used by updateProgress and
                // onProgressChanged.
                progressBar.setMax(1000);
            }

            View orientationLayout = root.findViewById(R.id.orientation_layout);
            if (orientationLayout != null) {
                orientationLayout.setVisibility(View.GONE);
            }
        }

        public final void setBookmarkAddListener(View.OnClickListener listener) {
            bookmarkAddListener = listener;
        }

        public final boolean isVisible() {
            return visible;
        }

        public final void hideControls() {
            // The slide-out starts only when the panel was visible, but the view is set GONE right
            // away in either case.
            if (visible) {
                visible = false;
                controllerView.startAnimation(slideOutAnimation);
            }
            controllerView.setVisibility(View.GONE);
        }

        public final void setBackListener(View.OnClickListener listener) {
            backListener = listener;
        }

        public final void showControlsAnimated() {
            showControlsFor(3000, true);
        }

        // 現在の画面の向きで固定する
        protected final void toggleOrientation() {
            // Casts context to Activity, so the Controller must be built with an Activity. Any
            // orientation other than portrait, including undefined, locks to landscape.
            int mode = context.getResources().getConfiguration().orientation;

            if (mode == Configuration.ORIENTATION_PORTRAIT) {
                ((Activity)context).setRequestedOrientation(
                                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else {
                ((Activity)context).setRequestedOrientation(
                                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

    }

    /**
     * The value "mono" selects TYPE_MONO in loadUri; any other value, including null, selects
     * stereo over-under.
     */
    private String videoType;
    /**
     * Parent that attachTo adds the control panel to; only the three-argument constructor sets it.
     */
    private ViewGroup container;
    private Uri videoUri = null;
    private Controller controller;
    private Context context;
    /**
     * Created by Controller.attachTo and read by the Controller's show, hide and animation-end
     * code.
     */
    private TranslateAnimation slideInAnimation;
    private TranslateAnimation slideOutAnimation;

    // 再生位置表示を更新するまでの呼び出し回数の上限とそのカウンタ
    private final int tapLimit = 20;
    private int tapCount = 0;

    // VR用操作パネルのホールド期間・状態保持変数
    private int hold = 0;
    /**
     * Sets hold to 5. getHold returns it, and this class never lowers it.
     */
    public final void setHold() {
        hold = 5;
    }
    public final int getHold() {
        return hold;
    }

    /**
     * Written only by playVideo and pauseVideo below, so it holds the last request made through
     * this class and starts as false.
     */
    private boolean isPlaying = false;



    /**
     * Leaves container, videoType and controller unset; only the three-argument constructor
     * creates the Controller.
     */
    public DougakanVrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    public DougakanVrVideoView(Context context, ViewGroup container, String videoType) {
        super(context);

        this.context = context;
        this.container = container;
        this.videoType = videoType;

        // ライブラリ側の情報ボタンは非表示にする
        super.setInfoButtonEnabled(false);

        controller = new Controller(context, this);
    }

    /**
     * Locks the orientation first and then attaches the panel. Call it once after construction and
     * before any control is shown.
     */
    public final void initController() {
        controller.toggleOrientation();

        controller.attachTo(container);
    }

    public final void loadUri(Uri uri) throws IOException {
        VrVideoView.Options options = new VrVideoView.Options();
        if ("mono".equals(videoType)) {
            options.inputType = Options.TYPE_MONO;
        }
        else {
            options.inputType = Options.TYPE_STEREO_OVER_UNDER;
        }

        super.loadVideo(uri, options);
    }

    public final void setBookmarkShowListener(View.OnClickListener listener) {
        controller.setBookmarkShowListener(listener);
    }

    public final void loadFile(String path) throws IOException {
        Uri uri = Uri.parse("file://" + path);
        loadUri(uri);
    }

    public final void setBookmarkAddListener(View.OnClickListener listener) {
        controller.setBookmarkAddListener(listener);
    }

    public final void setBackListener(View.OnClickListener listener) {
        controller.setBackListener(listener);
    }

    public final boolean isPlaying() {
        return isPlaying;
    }

    public final void toggleControls() {
        controller.toggleVisibility();
    }

    // 呼び出し回数が上限を超えるたびに再生位置の表示を更新する
    public final void countTap() {
        // With tapLimit 20 the refresh runs on every 21st call: calls 1 to 20 only count, and call
        // 21 refreshes and resets the count to 0.
        tapCount = tapCount + 1;
        if (tapCount > tapLimit) {
            tapCount = 0;
            controller.refreshProgress();
        }
    }

    // 表示フラグに応じて判断すればよい
    public final boolean isControlsVisible() {
        return controller.isVisible();
    }

    public final void showControls() {
        // Shows the panel without animation and hides it after 3 seconds, unlike the Controller's
        // showControlsAnimated.
        controller.showControlsFor(3000, false);
    }

    public final void hideControls() {
        controller.hideControls();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        int action = event.getAction();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            controller.toggleVisibility();
            // Consumes ACTION_DOWN only when the toggle hid the panel; when the toggle showed it,
            // and for all other actions, it returns false.
            result = !controller.visible;
        }

        return result;
    }

    @Override
    public void pauseVideo() {
        super.pauseVideo();

        // Set after the library call, and the Controller's icon and refresh loop follow this flag.
        isPlaying = false;
    }

    @Override
    public void playVideo() {
        super.playVideo();

        isPlaying = true;
    }


}
