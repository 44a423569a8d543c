/*
 * A MediaController that, once anchored, adds a small framed button on the right side of its
 * layout showing an orientation icon. Tapping the button passes the icon view to
 * MediaControllerEx.cycleOrientation, and applyOrientation sets the icon's first image. The click
 * handler finds the icon again by its fixed id, so setAnchorView must run before clicks can update
 * it.
 */
package jp.co.brinevik.xplayer1.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;

import jp.co.brinevik.xplayer1.R;
import jp.co.brinevik.xplayer1.utility.DensityUtil;

/**
 * 動画用MediaController定義
 * ・ボタンを追加
 */
public final class VideoMediaController extends MediaController {
    /**
     * コンテキストデータ保持
     */
    private Context context = null;
    /**
     * アイコンViewのID保持
     */
    private int iconViewId = 1;

    /**
     * コンストラクタ
     *
     * @param context
     *            コンテキスト
     */
    public VideoMediaController(Context context) {
        super(context);
        // Kept for building views in setAnchorView and for the click handler.
        this.context = context;
    }

    @Override
    public final void setAnchorView(View view) {
        // The super call builds the controller's own content first, and the frame is added after
        // it.
        super.setAnchorView(view);
        // フレームの追加（1）.
        FrameLayout frame = new FrameLayout(context);
        // The frame is 60 by 32 dp, converted to pixels for the device density, with 3 dp top and
        // right margins.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams((int) DensityUtil.dpToPx(context, 60), (int) DensityUtil.dpToPx(context, 32));
        frameParams.gravity = Gravity.RIGHT;
        frameParams.setMargins(0, (int) DensityUtil.dpToPx(context, 3), (int) DensityUtil.dpToPx(context, 3), 0);
        frame.setLayoutParams(frameParams);
        // 背景のみのボタンの追加（1-1）.
        Button button = new Button(context);
        // Both button and icon fill the frame. The button is added first,
        // so the icon draws above it.
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        buttonParams.gravity = Gravity.CENTER;
        button.setLayoutParams(buttonParams);
        button.setBackgroundResource(R.drawable.button_base_movie_02);
        // アイコンのボタンを追加（1-2）.
        ImageView imageView = new ImageView(context);
        // The fixed id lets the click handler look the icon up later through findViewById on this
        // controller.
        imageView.setId(this.iconViewId);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(imageParams);
        imageView.setPadding((int) DensityUtil.dpToPx(context, 2), (int) DensityUtil.dpToPx(context, 2), (int) DensityUtil.dpToPx(context, 2), (int)DensityUtil.dpToPx(context, 2));
        frame.addView(button);
        frame.addView(imageView);
        this.addView(frame);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The lookup searches this controller's views, where the icon was added above.
                MediaControllerEx.cycleOrientation(VideoMediaController.this.context, (ImageView) VideoMediaController.this.findViewById(VideoMediaController.this.iconViewId));
            }
        });
        // 画像の変更
        MediaControllerEx.applyOrientation(context, imageView);
    }

}
