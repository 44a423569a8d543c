/*
 * Holds a start mark from elapsedRealtime, set when the class loads and again on each reset.
 */
package jp.co.brinevik.xplayer1.utility;

import android.os.SystemClock;

/**
 * ダウンロード時間の計測.
 */
public final class TimeUtil {

	private static long startTime = SystemClock.elapsedRealtime();

	/**
	 * Starts the measurement again from now.
	 */
	public static void reset() {
		startTime = SystemClock.elapsedRealtime();
	}
}
