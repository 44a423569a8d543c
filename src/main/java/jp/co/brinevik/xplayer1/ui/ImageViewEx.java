/*
 * An ImageView that also carries a list position and an image URL, which callers set and read
 * back; the view's own drawing never looks at either value.
 */
package jp.co.brinevik.xplayer1.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 表示中の画像URLと一覧上の位置を保持するImageView
 */
public class ImageViewEx extends ImageView {

    /** 一覧上の位置 */
    private int position = 0;
    /** 表示する画像のURL。ImageLoader はこれと違うURLの読み込み結果を捨てる */
    private String imageUrl = null;

    public ImageViewEx(Context context) {
        super(context);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final int getPosition() {
        return position;
    }

    /**
     * Zero until set; any int is kept as given, with no range check.
     */
    public final void setPosition(int position) {
        this.position = position;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
