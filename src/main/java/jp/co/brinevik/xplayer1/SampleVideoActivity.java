/*
 * Plays a sample video passed in through the launching Intent, either in a plain VideoView with a
 * media controller or, when the "is_vr" extra is true, in a DougakanVrVideoView hosted inside a
 * full-screen FrameLayout. onCreate picks the branch and the source, with a "file" extra taking
 * precedence over the "url" extra, and starts playback right away. dispatchTouchEvent and
 * onTouchEvent share the vrTouchActive flag to decide which touches reach the VR view. Completion,
 * the VR back action and onStop all finish the activity, and onDestroy then opens the
 * "detail_page_url" extra in a viewer unless isAppEnd is set.
 */
package jp.co.brinevik.xplayer1;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.vr.sdk.widgets.common.VrWidgetView.DisplayMode;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;

import java.io.IOException;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.ui.DialogEx;
import jp.co.brinevik.xplayer1.ui.ToastHelper;
import jp.co.brinevik.xplayer1.ui.VideoMediaController;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.UrlEncoding;

/**
 * サンプル動画再生アクティビティ
 */
public class SampleVideoActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {

    // 動画プレイヤーインスタンス
    private VideoView videoView = null;

    // VR動画プレイヤーインスタンス
    private DougakanVrVideoView vrVideoView = null;

    // 仕切板側のURL
    private String detailPageUrl = null;

    // VR動画再生モードかどうか
    private boolean isVrVideo = false;

    // VR種類
    private String vrType = "mono";

    // ビデオプレイヤーコントローラの親となるダミーコントロールオブジェクト
    private FrameLayout   videoContainer  = null;
    /**
     * Both parameter sets are MATCH_PARENT in width and height, so the orientation check in
     * onCreate gives the video view the same size either way.
     */
    private LinearLayout.LayoutParams landscapeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    private LinearLayout.LayoutParams portraitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    // VR操作バー表示中はtrue (VR側にタッチイベントを受け渡ししない)
    boolean vrTouchActive = false;

    /**
     * A MENU key press is consumed on ACTION_DOWN and does not reach the base class, while its
     * ACTION_UP and every other key pass through to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        LogUtil.logStackTrace();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * vrTouchActive is reset on every event and set only while the VR controls are visible, which
     * tells onTouchEvent not to forward the event again. With controls hidden, touches above the
     * bottom sixth go straight to vrVideoView and skip the normal view hierarchy. Touches in the
     * bottom sixth fall through so the controls there can react.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        vrTouchActive = false;
        if (vrVideoView != null) {
            // VR操作バー表示中はVR側にタップ受け渡ししない
            if (vrVideoView.isControlsVisible()) {
                vrTouchActive = true;
            } else {
                // 画面下部 (高さの5/6より下) に触れたときはView側にさばく
                float bottomAreaY = videoContainer.getHeight() * 5 / 6;
                if (bottomAreaY < event.getY()) {
                    // 画面下部はView側で処理する
                } else {
                    return vrVideoView.onTouchEvent(event);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The plain VideoView calls this when playback ends. Finishing here also leads to onDestroy,
     * which opens the detail page.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        LogUtil.logStackTrace();
        super.finish();
    }

    /**
     * Both cases are empty, so the video view keeps the layout params it was given in onCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        switch (newConfiguration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: // 横向き
                break;
            case Configuration.ORIENTATION_PORTRAIT:  // 縦向き
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.logStackTrace();

        // Set before super.onCreate, so anything the base class does with it during creation
        // already sees true.
        isLandscape = true;

        super.onCreate(savedInstanceState);
        screenName = "SampleVideo";

        // Without the extra, the plain player is used. On a VR request below Android 4.4 no player
        // is built, and the dialog's OK button finishes the activity.
        isVrVideo = super.getIntent().getBooleanExtra("is_vr", false);
        if (isVrVideo && ! AppConfig.isAtLeastKitKat) {
            // 4.4以上でない場合
            new DialogEx.Builder(this)
                .setTitle("バージョン確認")
                .setMessage("VR動画対応のAndroidバージョンではありません。\rVR動画を再生するにはOSバージョン4.4以上が必要です。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
        } else {
            // A missing "vr_type" extra falls back to "mono", the same value the field starts
            // with.
            vrType = super.getIntent().getStringExtra("vr_type");
            if (vrType == null) {
                vrType = "mono";
            }

            String contentId = super.getIntent().getStringExtra("content_id");
            String prefix = "";
            if (contentId != null && contentId.length() > 0) {
                int pos = contentId.indexOf("sample");
                prefix = (pos != -1) ? contentId.substring(0, pos) : "";
            }

            // 動画URL
            final String videoUrl = super.getIntent().getStringExtra("url");

            LogUtil.logStackTrace();

            // ファイル名
            String fileName = getIntent().getStringExtra("file");

            // 仕切板用URL
            detailPageUrl = getIntent().getStringExtra("detail_page_url");

            LogUtil.logStackTrace();

            // 動画再生用の大枠レイアウトを作成
            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);

            // VR対応かどうかの判断フラグで通常のビデオプレイヤー部分を生成
            if (isVrVideo) {
                // 画面全体にかぶせるダミーコントロールオブジェクトを作成
                videoContainer = new FrameLayout(this);
                // The FrameLayout becomes the content root and is also the view whose height
                // dispatchTouchEvent uses to find the bottom area.
                super.setContentView(videoContainer);

                // VR動画プレイヤーを生成
                vrVideoView = new DougakanVrVideoView(this, videoContainer, vrType);
                // An IOException from loading is only printed, and setup and playback calls still
                // go ahead.
                try {
                    if (fileName != null) {
                        vrVideoView.loadFile(fileName);
                    } else {
                        vrVideoView.loadUri(Uri.parse(videoUrl));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // 外枠とVRプレイヤーを追加
                layout.addView(vrVideoView);
                videoContainer.addView(layout);

                // onLoadError sends its message to this Handler. The Handler starts a worker
                // thread that waits one second, then posts the error dialog through a Handler
                // created here on the main thread, because dialogs must be shown on the UI thread.
                // The dialog's button calls returnToMain.
                final Handler errorHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Handler handler = new Handler();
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
                                        new DialogEx.Builder(SampleVideoActivity.this)
                                                .setTitle("プレイヤーエラー")
                                                .setMessage("ファイルの読み込みエラーが発生しました。アプリを終了します。")
                                                .setPositiveButton("終了", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        returnToMain();
                                                    }
                                                }).show();
                                    }
                                });
                            }
                        });
                        thread.start();
                    }
                };
                // VRプレイヤーに各イベントを設定
                vrVideoView.setEventListener(new VrVideoEventListener() {
                    // Once built, the builder stays non-null, so the goggle-mode dialog appears
                    // only on the first switch to FULLSCREEN_STEREO and never again for this
                    // listener.
                    private DialogEx.Builder dialogBuilder = null;
                    @Override
                    public void onNewFrame() {
                        // countTap runs on every rendered frame, before the SDK's default
                        // handling.
                        vrVideoView.countTap();
                        super.onNewFrame();
                    }

                    @Override
                    public void onCompletion() {
                        LogUtil.logStackTrace();
                        // As with the plain player's onCompletion, finishing here leads to
                        // onDestroy and the detail page launch.
                        finish();

                        super.onCompletion();
                    }

                    @Override
                    public void onLoadSuccess() {
                        LogUtil.logStackTrace();
                    }
                    @Override
                    public void onLoadError(String errorMessage) {
                        LogUtil.logError(errorMessage);
                        errorHandler.sendMessage(Message.obtain(errorHandler, 0, 0));
                    }
                    @Override
                    public void onDisplayModeChanged(int newDisplayMode) {
                        LogUtil.logStackTrace();
                        if (isVrVideo) {
                            if (DisplayMode.FULLSCREEN_STEREO == newDisplayMode) {
                                if (dialogBuilder == null) {
                                    dialogBuilder = new DialogEx.Builder(SampleVideoActivity.this)
                                            .setTitle("モード切り替え")
                                            .setMessage("ゴーグルモードに切り替えます。\n端末を横向きにしてゴーグルに装着して下さい。")
                                            .setPositiveButton("閉じる", null);
                                    dialogBuilder.show();
                                }
                            }
                        }
                        super.onDisplayModeChanged(newDisplayMode);
                    }
                });

                vrVideoView.setBackListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        finish();
                    }
                });

                // コントローラ初期化してすぐに再生させる
                vrVideoView.initController();
                vrVideoView.toggleControls();
                vrVideoView.playVideo();

                ToastHelper.makeText(getApplicationContext(), "ゴーグルモードを使用する場合は右下のゴーグルボタンを押してください。", Toast.LENGTH_LONG).show();
            } else {
                // Plain player: the LinearLayout itself is the content root and videoContainer
                // stays null. dispatchTouchEvent never reads it in this mode because vrVideoView
                // is also null.
                super.setContentView(layout);

                // 動画プレイヤーを作成。画面の向きによって設定サイズを変更
                videoView = new VideoView(this);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 横向き
                    videoView.setLayoutParams(landscapeParams);
                } else {
                    // 縦向き
                    videoView.setLayoutParams(portraitParams);
                }

                layout.addView(videoView);

                // 動画URL設定 (ファイルの場合はパスをURLエンコードする)
                if (fileName != null) {
                    // Local paths are URL-encoded before setVideoPath, while network URLs are
                    // parsed as given.
                    videoView.setVideoPath(UrlEncoding.urlEncodePath(fileName));
                } else {
                    videoView.setVideoURI(Uri.parse(videoUrl));
                }
                videoView.setMediaController(new VideoMediaController(this));
                // This activity's onCompletion finishes the screen when the video ends.
                videoView.setOnCompletionListener(this);
                videoView.requestFocus();
                videoView.start();

            }
        }
    }

    /**
     * After the player is torn down, the detail page opens in an external viewer unless isAppEnd
     * is set. With no "detail_page_url" extra, nothing is launched.
     */
    @Override
    protected void onDestroy() {
        if (videoView != null) {
            videoView.clearAnimation();
            videoView.destroyDrawingCache();
        }

        // 仕切板側のURLをブラウザで開く
        if (detailPageUrl != null) {
            if (! isAppEnd) {
                Uri uri = Uri.parse(detailPageUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // VRSDKの方も一時停止の場合の処理
        if (vrVideoView != null) {
            // Rendering is paused on every activity pause, even one that does not lead to onStop.
            vrVideoView.pauseRendering();
        }
    }

    /**
     * VR rendering resumes in onResume, after any pause, and in onRestart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // VRSDKの方の再開の場合の処理
        if (vrVideoView != null) {
            vrVideoView.resumeRendering();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause paused the VR rendering also when the screen was not stopped
        if (vrVideoView != null) {
            vrVideoView.resumeRendering();
        }
    }

    /**
     * Any stop, such as pressing Home or another activity covering this one, finishes the
     * activity. Returning to the app therefore does not come back to this player, and onDestroy
     * follows.
     */
    @Override
    protected void onStop() {
        super.onStop();
        super.finish();
    }

    /**
     * Only touches that no view consumed arrive here, and VR touches above the bottom sixth never
     * do, because dispatchTouchEvent returns early for them. When the controls were not visible,
     * the event is forwarded to the VR view, but its result is ignored and super's result is
     * returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // VR操作バー表示中はVR側にタッチイベントを渡さない
        if (! vrTouchActive) {
            if (vrVideoView != null) {
                vrVideoView.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }
}
