/*
 * Builds a slide-in playback panel over an anchor view and keeps its slider, time labels and
 * play/pause icon in step with a PlayerControl. setAnchorView inflates the panel and wires its
 * listeners. show makes the panel visible and queues progress ticks and a delayed fade-out on the
 * shared handler, and hideWithAnimation slides it away. Buttons, keys and slider drags call the
 * player and re-arm the timeout through showDefault. Both setMediaPlayer and setAnchorView must
 * run before show or any control is used, since those paths use the panel and the player directly.
 */
package jp.co.brinevik.xplayer1.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.SettingPrefs;

/**
 * A view containing controls for a media player: "Play/Pause", "Rewind",
 * "Fast Forward" and a progress slider. It keeps the controls in sync with
 * the state of the player.
 * <p>
 * The controls are added on top of the view given to setAnchorView() and
 * slide out when left idle for three seconds.
 */
public class MediaControllerEx extends FrameLayout implements Animation.AnimationListener
{
    private Context context = null;
    private PlayerControl    player;
    /**
     * The anchor passed to setAnchorView; it must be a ViewGroup, because the panel is added to it
     * and removed from it.
     */
    View                     parentView;
    /**
     * The panel currently attached to parentView; it is replaced on every setAnchorView call,
     * which hide also makes.
     */
    View                     controllerView;
    /**
     * Shared buffer behind formatter; each format call clears it first, so every formatted string
     * is taken before the next call reuses it.
     */
    StringBuilder            timeBuilder;
    Formatter                formatter;

    private TextView         totalTimeView;
    private TextView         currentTimeView;
    /**
     * True from show until hideWithAnimation or hide; it turns false when the slide-out starts,
     * not when it ends, so a show during the animation restarts the slide-in.
     */
    private boolean          showing;
    private Button           pauseButton;
    private Button           fastForwardButton;
    private Button           rewindButton;
    private Button           nextButton;
    private Button           previousButton;
    private Button           backButton;
    private Button           bookmarkShowButton;
    private Button           bookmarkAddButton;
    private ImageView        pauseImage;
    private Button           orientationButton;
    private SeekBar          progressBar;
    /**
     * Set while the user drags the slider on a visible panel; it stops updateProgress and the tick
     * loop from moving the thumb under the finger.
     */
    private boolean          userSeeking;
    /**
     * Consulted only for controllers built in code; XML-inflated ones keep the layout's visibility
     * for rewind and fast-forward.
     */
    private boolean          showSeekButtons;
    private boolean          showNextButton;
    /**
     * True for layout inflation, where the XML decides which buttons are visible.
     */
    private boolean          fromXml;

    /**
     * Read only when the panel is inflated; a null listener leaves the matching button disabled.
     */
    private View.OnClickListener nextListener;
    private View.OnClickListener previousListener;
    private View.OnClickListener backListener;

    /**
     * Idle time in ms before showDefault's fade-out fires.
     */
    private static final int sDefaultTimeout = 3000;
    /**
     * Handler message codes: FADE_OUT starts the slide-out, and SHOW_PROGRESS refreshes the slider
     * and reschedules itself.
     */
    private static final int FADE_OUT        = 1;
    private static final int SHOW_PROGRESS   = 2;

    /**
     * Built in initControllerView; the same objects are reused for every show and hide.
     */
    private TranslateAnimation   slideInAnim  = null;
    private TranslateAnimation   slideOutAnim = null;

    /**
     * The inflated panel, or this view itself after XML inflation, so that onFinishInflate can
     * wire the children already in place.
     */
    private View                 rootView;

    /**
     * An interface for controlling the MediaPlayer.
     */
    public interface PlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();
    }

    private OnTouchListener touchListener = new OnTouchListener () {
        public final boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                showing == true) {
                hideWithAnimation();
            }
            return false;
        }
    };

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that creates the
     * view, normally the UI thread, so its messages may touch views.
     */
    private Handler handler = new Handler () {
        @Override
        public final void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
              case FADE_OUT:
                  MediaControllerEx.this.hideWithAnimation();
                  break;
              case SHOW_PROGRESS:
                  pos = updateProgress();
                  if (!userSeeking && showing && player.isPlaying()) {
                      msg = obtainMessage(SHOW_PROGRESS);
                      // Aligns the next tick to the next whole second of playback; for example
                      // position 12345 ms waits 1000 - 345 = 655 ms. The loop ends once the user
                      // seeks, the panel hides or playback pauses, and show starts it again.
                      sendMessageDelayed(msg, 1000 - (pos % 1000));
                  }
                  break;
            }
        }
    };

    /**
     * Construction in code: the focus settings let dispatchKeyEvent receive keys, with children
     * given focus first. rootView stays null until setAnchorView.
     */
    public MediaControllerEx(Context context)
    {
        super(context);
        this.context = context;
        this.showSeekButtons = true;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        requestFocus();
    }

    /**
     * Layout inflation: the controller is its own root, and the children are wired later in
     * onFinishInflate.
     */
    public MediaControllerEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        rootView = this;
        this.context = context;
        this.showSeekButtons = true;

        this.fromXml = true;
    }

    /**
     * Advances the stored movie orientation from auto to landscape to portrait and back to auto,
     * applies it to the Activity and swaps the icon. context must be an Activity; a stored value
     * outside the three modes changes nothing.
     */
    protected static void cycleOrientation(Context context, ImageView view)
    {
        int current = SettingPrefs.getMovieOrientation(
                context, SettingPrefs.defaultMode);

        if (current == SettingPrefs.ORIENTATION_AUTO) { // auto
            SettingPrefs.setMovieOrientation(context, SettingPrefs.ORIENTATION_LANDSCAPE);
            ((Activity)  context).setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            view.setImageResource(R.drawable.media_orientation_landscape);

        } else if (current == SettingPrefs.ORIENTATION_LANDSCAPE) { // landscape
            SettingPrefs.setMovieOrientation(context, SettingPrefs.ORIENTATION_PORTRAIT);
            ((Activity)  context).setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            view.setImageResource(R.drawable.media_orientation_portrait);

        } else if (current == SettingPrefs.ORIENTATION_PORTRAIT) { // portrait
            SettingPrefs.setMovieOrientation(context, SettingPrefs.ORIENTATION_AUTO);
            ((Activity)  context).setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            view.setImageResource(R.drawable.media_orientation_auto);
        }
    }

    /**
     * Applies the stored orientation without changing it, so that on inflation the Activity and
     * the icon match the saved setting.
     */
    protected static void applyOrientation(Context context, ImageView view)
    {
        int current = SettingPrefs.getMovieOrientation(
                context, SettingPrefs.defaultMode);

        if (current == SettingPrefs.ORIENTATION_AUTO) { // auto
            ((Activity)  context).setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            view.setImageResource(R.drawable.media_orientation_auto);

        } else if (current == SettingPrefs.ORIENTATION_LANDSCAPE) { // landscape
            ((Activity)  context).setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            view.setImageResource(R.drawable.media_orientation_landscape);

        } else if (current == SettingPrefs.ORIENTATION_PORTRAIT) { // portrait
            ((Activity)  context).setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            view.setImageResource(R.drawable.media_orientation_portrait);
        }
    }

    /**
     * Looks up each control in v and wires it from the current listener fields. A missing control
     * is skipped, except the layout root, whose background is set directly. Bookmark listeners set
     * after this call take effect only at the next inflation.
     */
    private void initControllerView(View v)
    {
        LogUtil.logStackTrace();

        // The colour is ARGB, so the leading DD alpha makes the panel partly see-through.
        v.findViewById(R.id.media_controller_layout)
            .setBackgroundColor(Color.parseColor("#DD333333"));

        bookmarkShowButton = (Button) v.findViewById(R.id.bookmark_show);
        if (bookmarkShowButton != null) {
            // Premium builds get larger button text, 15 instead of 12.
            if (AppConfig.getInstance().isPremium()) {
                bookmarkShowButton.setTextSize(15.0f);
            } else {
                bookmarkShowButton.setTextSize(12.0f);
            }
            bookmarkShowButton.setOnClickListener(bookmarkShowListener);
        }

        bookmarkAddButton = (Button) v.findViewById(R.id.bookmark_add);
        if (bookmarkAddButton != null) {
            if (AppConfig.getInstance().isPremium()) {
                bookmarkAddButton.setTextSize(15.0f);
            } else {
                bookmarkAddButton.setTextSize(12.0f);
            }
            bookmarkAddButton.setOnClickListener(bookmarkAddListener);
        }

        pauseButton = (Button) v.findViewById(R.id.pause);
        if (pauseButton != null) {
            // Starts keyboard focus on the play/pause button.
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(pauseClickListener);
        }

        fastForwardButton = (Button) v.findViewById(R.id.ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(fastForwardListener);
            // Visibility is forced only for controllers built in code; an XML layout's own setting
            // wins.
            if (!fromXml) {
                fastForwardButton.setVisibility(
                        showSeekButtons ? View.VISIBLE : View.GONE);
            }
        }

        rewindButton = (Button) v.findViewById(R.id.rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(rewindListener);
            if (!fromXml) {
                rewindButton.setVisibility(
                        showSeekButtons ? View.VISIBLE : View.GONE);
            }
        }

        // orientation button
        orientationButton = (Button) v.findViewById(R.id.orientation);
        if (orientationButton != null) {
            orientationButton.setOnClickListener(orientationListener);
        }

        // apply orientation
        applyOrientation(context, (ImageView)v.findViewById(
                    R.id.orientation_image));

        nextButton = (Button) v.findViewById(R.id.next);
        if (nextButton != null && !fromXml && !showNextButton) {
            nextButton.setVisibility(View.GONE);
        }
        backButton = (Button) v.findViewById(R.id.back);
        if (backButton != null) {
            if (AppConfig.getInstance().isPremium()) {
                backButton.setTextSize(15.0f);
            } else {
                backButton.setTextSize(12.0f);
            }
            // With no back listener yet, the button stays hidden; setBackListener reveals it
            // later.
            if (backListener == null) {
                backButton.setVisibility(View.GONE);
            } else {
                backButton.setOnClickListener(backListener);
            }
        }

        progressBar = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(seekListener);
            // The slider works in thousandths of the duration, which both updateProgress and
            // onProgressChanged assume.
            progressBar.setMax(1000);
        }

        pauseImage  = (ImageView) v.findViewById(R.id.pause_image);
        totalTimeView   = (TextView) v.findViewById(R.id.time);
        currentTimeView = (TextView) v.findViewById(R.id.time_current);
        timeBuilder = new StringBuilder();
        formatter   = new Formatter(timeBuilder, Locale.getDefault());

        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
            // A button without a listener is disabled rather than left clickable.
            nextButton.setEnabled(nextListener != null);
        }
        if (previousButton != null) {
            previousButton.setOnClickListener(previousListener);
            previousButton.setEnabled(previousListener != null);
        }

        // Slide-in moves from one full parent height below into place in 200 ms, and slide-out
        // does the reverse in 700 ms. setFillAfter keeps the final offset, so a slid-out panel
        // stays off-screen until onAnimationEnd makes it GONE.
        slideInAnim = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, 
                    Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideOutAnim = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, 
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        slideInAnim.setDuration(200);
        slideInAnim.setFillAfter(true);
        slideInAnim.setAnimationListener(this);
        slideOutAnim.setDuration(700);
        slideOutAnim.setFillAfter(true);
        slideOutAnim.setAnimationListener(this);
    }

    /**
     * True from one hour up: 3599999 ms gives 3599 s and 0 hours, while 3600000 ms gives 1.
     */
    private static boolean hasHours(int time)
    {
        int seconds = time / 1000;
        int hours   = seconds / 3600;
        return hours > 0 ? true : false;
    }

    // when time exceeds 1 hour, format shows 0:00:00.
    // when time less than 1 hour, also format shows 0:00:00
    private String formatTimeLong(int position)
    {
        // Hours do not wrap; for example 3725000 ms gives 1:02:05 and 754000 ms gives 0:12:34.
        int totalSeconds = position / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = (totalSeconds / 3600);
        // Formatter appends to timeBuilder, so the buffer is cleared before each use.
        timeBuilder.setLength(0);
        return formatter.format("%d:%02d:%02d", hours, minutes, seconds)
                .toString();
    }

    // format will show 00:00 when < 1 hour, or 0:00:00 when >= 1 hour.
    private String formatTimeShort(int position)
    {
        // For example 754000 ms gives 12:34 and 3725000 ms gives 1:02:05.
        int totalSeconds = position / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = (totalSeconds / 3600);
        timeBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d",
                                    hours, minutes, seconds).toString();

        } 
        return formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Copies the player position onto the slider and time labels and returns it in ms for the tick
     * scheduler. With no player set, or while the user drags, it returns 0 and leaves the views
     * alone.
     */
    private int updateProgress()
    {
        if (player == null || userSeeking) {
            return 0;
        }
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (progressBar != null) {
            if (duration > 0) {
                // Long math avoids int overflow, since 1000 * position leaves the int range past
                // about 35.8 minutes; for example 30000 of 120000 ms gives 250. A zero duration
                // leaves the thumb where it is.
                long pos = 1000L * position / duration;
                progressBar.setProgress((int)pos);
            }
            int percent = player.getBufferPercentage();
            // The buffer percentage, 0 to 100, is scaled by 10 to the slider's 0 to 1000 range.
            progressBar.setSecondaryProgress(percent * 10);
        }

        // Both labels use the format chosen by the duration, so at five minutes a 90-minute file
        // shows 0:05:00 rather than 05:00.
        if (hasHours(duration)) {
            if (totalTimeView != null) {
                totalTimeView.setText(formatTimeLong(duration));
            }
            if (currentTimeView != null) {
                currentTimeView.setText(formatTimeLong(position));
            }
        } else {
            if (totalTimeView != null) {
                totalTimeView.setText(formatTimeShort(duration));
            }
            if (currentTimeView != null) {
                currentTimeView.setText(formatTimeShort(position));
            }
        }
        return position;
    }

    /**
     * Shows the pause icon through pauseImage while playing and the play icon otherwise. It does
     * nothing before the panel exists, and player must already be set.
     */
    private void updatePlayPauseButton()
    {
        if (rootView == null || pauseButton == null) {
            return;
        }
        if (player.isPlaying()) {
            pauseImage.setImageResource(R.drawable.media_pause);
        } else {
            pauseImage.setImageResource(R.drawable.media_play);
        }
    }

    private void doPauseResume()
    {
        // Toggles only while the panel is showing, so the first tap or key on a hidden panel just
        // reveals it, through the showDefault call its callers make.
        if (showing) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            updatePlayPauseButton();
        }
    }

    /**
     * Immediate hide: takes the panel out of the anchor and reruns setAnchorView, which inflates a
     * fresh hidden panel and so reads the listener fields again. The pending fade-out is
     * cancelled, and progress ticks stop on their own because showing is false.
     */
    public final void hide()
    {
        controllerView.setVisibility(View.GONE);
        ((ViewGroup)parentView).removeView(controllerView);
        setAnchorView(parentView);
        handler.removeMessages(FADE_OUT);
        showing = false;
    }

    /*
     * Set the view that acts as the anchor for the control view.
     * The controls are inflated and added to this view, initially hidden.
     * @param view The view to which to anchor the controller.
     */
    public final void setAnchorView(View view)
    {
        this.parentView = view;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Clears this view's own children; the panel itself goes into parentView.
        removeAllViews();
        rootView = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.media_controller_ex, null);
        initControllerView(rootView);
        controllerView = rootView;
        // Starts hidden until show is called.
        controllerView.setVisibility(View.GONE);
        ((ViewGroup)parentView).addView(controllerView, params);
    }

    /**
     * @param timeout The timeout in milliseconds. Use 0 to show
     * the controller until hide() is called.
     */
    public final void show(int timeout, boolean animation)
    {
        // Queues a progress refresh on every call. Removing and resending FADE_OUT means only the
        // newest timeout counts.
        handler.sendEmptyMessage(SHOW_PROGRESS);

        Message msg = handler.obtainMessage(FADE_OUT);
        // A zero timeout queues no new fade-out, so the panel stays up.
        if (timeout != 0) {
            handler.removeMessages(FADE_OUT);
            handler.sendMessageDelayed(msg, timeout);
        }
        // Visibility and animation change only when a hidden panel is shown; repeated calls only
        // re-arm the timer.
        if (!showing) {
            showing = true;
            controllerView.setVisibility(View.VISIBLE);
            if (animation) {
                controllerView.startAnimation(slideInAnim);
            }
            updateProgress();
            updatePlayPauseButton();
        }
    }

    public final boolean isShowing()
    {
        return showing;
    }

    public final void hideWithAnimation()
    {
        // showing turns false as the slide starts, so ticks stop and a new show can interrupt the
        // slide; the view becomes GONE in onAnimationEnd.
        if (showing) {
            controllerView.startAnimation(slideOutAnim);
            showing = false;
        }
    }

    private View.OnClickListener orientationListener = new View.OnClickListener() {
            public final void onClick(View v) {
            // Reads the image from rootView, the current panel.
            cycleOrientation(context, (ImageView)rootView.findViewById(
                                         R.id.orientation_image));
        }
    };

    private View.OnClickListener bookmarkShowListener = null;
    private View.OnClickListener bookmarkAddListener  = null;

    public final void setBookmarkShowListener(View.OnClickListener listener)
    {
        // Stored only; the button picks it up when the panel is next inflated by setAnchorView or
        // hide.
        bookmarkShowListener = listener;
    }

    public final void setBookmarkAddListener(View.OnClickListener listener)
    {
        bookmarkAddListener = listener;
    }


    private View.OnClickListener pauseClickListener = new View.OnClickListener() {
            public final void onClick(View v) {
            // Toggles first, then re-arms the 3 s fade-out.
            doPauseResume();
            showDefault();
        }
    };

    /**
     * Set when a drag starts on a hidden panel, so that the panel is shown when the drag ends.
     */
    private boolean showPending       = false;
    /**
     * Records that a drag paused playback, so that onStopTrackingTouch restarts it.
     */
    private boolean resumeAfterSeek   = false;

    private SeekBar.OnSeekBarChangeListener seekListener =
        new SeekBar.OnSeekBarChangeListener () {

        public final void onStartTrackingTouch(SeekBar bar)
        {
            // On a hidden panel the drag is not a seek: userSeeking stays false, so
            // onProgressChanged ignores it.
            if (isShowing() == false) {
                showPending = true;
            } else {
                // A one-hour timeout keeps the panel up during the drag. Playback pauses and
                // progress ticks stop, so they do not fight the thumb.
                show(3600000, false);
                if (player.isPlaying()) {
                    player.pause();
                    resumeAfterSeek = true;
                }
                userSeeking = true;
                handler.removeMessages(SHOW_PROGRESS);
            }
        }

        public final void onProgressChanged(SeekBar bar,
                                            int progress, boolean fromuser)
        {
            // Only user drags that began on a visible panel seek.
            if (!isShowing() || userSeeking == false || !fromuser) {
                return;
            }

            long duration = player.getDuration();
            // Maps thousandths back to ms in long math; for example 250 of a 120000 ms file seeks
            // to 30000.
            long newposition = (duration * progress) / 1000L;
            player.seekTo((int)newposition);
            if (hasHours((int)duration)) {
                if (currentTimeView != null) {
                    currentTimeView.setText(
                            formatTimeLong((int)newposition));
                }
            } else {
                if (currentTimeView != null) {
                    currentTimeView.setText(
                            formatTimeShort((int)newposition));
                }
            }
        }

        public final void onStopTrackingTouch(SeekBar bar)
        {
            // Ends a seek: resumes playback if the drag paused it, refreshes the views, restores
            // the 3 s timeout without animation and restarts the ticks.
            if (isShowing() == false) {
                if (showPending) {
                    showDefault();
                }

            } else if (userSeeking == true) {
                userSeeking = false;
                if (resumeAfterSeek == true) {
                    resumeAfterSeek = false;
                    player.start();
                }
                updateProgress();
                updatePlayPauseButton();
                show(sDefaultTimeout, false);
                handler.sendEmptyMessage(SHOW_PROGRESS);
            }
        }
    };

    @Override
    public void setEnabled(boolean enabled)
    {
        // Applies enabled to each control, then lets the player's capabilities disable the pause
        // and seek buttons; next and previous also need a listener.
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (fastForwardButton != null) {
            fastForwardButton.setEnabled(enabled);
        }
        if (rewindButton != null) {
            rewindButton.setEnabled(enabled);
        }
        if (nextButton != null) {
            nextButton.setEnabled(enabled && nextListener != null);
        }
        if (previousButton != null) {
            previousButton.setEnabled(enabled && previousListener != null);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        try {
            if (pauseButton != null && !player.canPause()) {
                pauseButton.setEnabled(false);
            }
            if (rewindButton != null && !player.canSeekBackward()) {
                rewindButton.setEnabled(false);
            }
            if (fastForwardButton != null && !player.canSeekForward()) {
                fastForwardButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // The player lacks the canPause/canSeekXYZ methods; the buttons
            // are left enabled.
        }
        super.setEnabled(enabled);
    }

    private View.OnClickListener rewindListener = new View.OnClickListener() {
            public final void onClick(View v) {
            // Seeks 30000 ms back from the current position, for example 45000 to 15000, then
            // refreshes the slider and re-arms the fade-out.
            int pos = player.getCurrentPosition();
            pos -= 30000;
            player.seekTo(pos);
            updateProgress();
            showDefault();
        }
    };

    private View.OnClickListener fastForwardListener =
        new View.OnClickListener() {
        public final void onClick(View v) {
            // Same as rewind, but 30000 ms forward.
            int pos = player.getCurrentPosition();
            pos += 30000;
            player.seekTo(pos);
            updateProgress();
            showDefault();
        }
    };

    public final void setBackListener(View.OnClickListener listener)
    {
        LogUtil.logStackTrace();
        // Stored so later inflations wire it, and applied to the current button at once.
        this.backListener = listener;
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(listener);
        }
    }

    public final void setMediaPlayer(PlayerControl player)
    {
        this.player = player;
        updatePlayPauseButton();
    }

    @Override
    public void onFinishInflate()
    {
        // Only XML-inflated controllers have rootView set here, so only they wire their children
        // now; controllers built in code wait for setAnchorView.
        if (rootView != null) {
            initControllerView(rootView);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Every key is reported as consumed except the volume keys and the fallback branch, which
        // return what super returns.
        boolean processed = true;
        int keyCode = event.getKeyCode();
        // Repeats and key-up events do not toggle, so holding the key flips playback only once.
        final boolean uniqueDown =
            event.getRepeatCount() == 0
            && event.getAction() == KeyEvent.ACTION_DOWN;
        if (uniqueDown && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
            keyCode ==  KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            keyCode == KeyEvent.KEYCODE_SPACE)) {

            doPauseResume();
            showDefault();
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // Stop only pauses; it never resumes.
            if (player.isPlaying()) {
                player.pause();
                updatePlayPauseButton();
            }

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                   keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            // Volume keys pass through without revealing the panel.
            processed = super.dispatchKeyEvent(event);

        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {

            // Back and Menu hide the panel and are consumed here.
            hideWithAnimation();

        // show controller button
        } else {

            // Any other key reveals the panel and then goes to the focused child.
            showDefault();
            processed = super.dispatchKeyEvent(event);
        }

        return processed;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The children (buttons, slider) and then onTouchEvent get the touch.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A touch that no child takes reveals the panel or extends its timeout, and is consumed.
        showDefault();
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev)
    {
        showDefault();
        // Returns false, so the trackball event reaches other handlers after the panel is shown.
        return false;
    }

    @Override
    public void onAnimationEnd(Animation anim)
    {
        // Only the slide-out hides the view; the slide-in needs nothing at its end.
        if (anim == slideOutAnim) controllerView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation anim)
    {
    }

    @Override
    public void onAnimationStart(Animation anim)
    {
    }

    public final void showDefault()
    {
        // The standard show, with a 3 s timeout and slide-in; most controls re-arm the fade-out
        // through it.
        show(sDefaultTimeout, true);
    }
}
