/*
 * Multiplies dp by the display density, e.g. 10 dp at density 1.5 is 15 px; toPx rounds half up,
 * so 1.5 px becomes 2.
 */
package jp.co.brinevik.xplayer1.utility;

import android.content.Context;

/**
 * dp から px への変換.
 */
public final class DensityUtil {

	public static float dpToPx(Context context, int dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * dpToPx rounded to whole pixels.
	 */
	public static int toPx(Context context, int dp) {
		return Math.round(dpToPx(context, dp));
	}
}
