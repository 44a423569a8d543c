/*
 * Shows one image full-screen, scaled to fit while keeping its proportions. The path comes from
 * the extra "file_path"; for a folder, the first image found inside it is used. The bitmap is
 * decoded at the screen's pixel size rather than at full resolution.
 */
package jp.co.brinevik.xplayer1;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;

import jp.co.brinevik.xplayer1.utility.BitmapLoader;
import jp.co.brinevik.xplayer1.utility.EntryNames;

/**
 * 画像表示画面。extra "file_path" の画像ファイル（フォルダなら先頭の画像）を画面に合わせて表示する
 */
public class ImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = getIntent().getStringExtra("file_path");
        File file = new File(path);
        if (file.isDirectory()) {
            // When the folder holds no image, path becomes null and the view is left empty rather
            // than failing.
            path = EntryNames.findFirstImage(file);
        }

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (path != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Decoding is bounded by the display's width and height in pixels, which keeps large
            // scans within memory; FIT_CENTER then scales the result into the view.
            imageView.setImageBitmap(BitmapLoader.decodeSampledBitmap(path, null, metrics.widthPixels, metrics.heightPixels));
        }
        setContentView(imageView);
    }
}
