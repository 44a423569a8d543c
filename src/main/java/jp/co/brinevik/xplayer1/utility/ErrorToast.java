/*
 * Shows a fixed out-of-memory message as a toast, using the handler and context held in the
 * AppConfig singleton instead of any state from the caller.
 */
package jp.co.brinevik.xplayer1.utility;

import android.widget.Toast;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.ui.ToastHelper;

/**
 * 画像読み込みエラーの通知.
 */
public final class ErrorToast {

	/**
	 * Called from image decoding on loader threads after an OutOfMemoryError. It has no context of
	 * its own, so the toast is posted to the handler and context that the last resumed activity
	 * left in AppConfig; before any activity resumed nothing is shown.
	 */
	public static void showImageLoadError() {
		final AppConfig config = AppConfig.getInstance();
		if (config.handler != null) {
			// Posting moves the toast onto the handler's thread, since a toast cannot be shown
			// from a loader thread that has no looper.
			config.handler.post(new Runnable() {
				@Override
				public void run() {
					ToastHelper.makeToast(config.context, "メモリが不足しているため画像を読み込めませんでした", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
