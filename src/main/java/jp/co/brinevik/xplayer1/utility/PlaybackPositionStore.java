/*
 * Stores a per-file playback position as a string in the "music_resume" preferences, keyed by the
 * file path plus "resume_time".
 */
package jp.co.brinevik.xplayer1.utility;

import android.content.Context;
import android.content.SharedPreferences;

public final class PlaybackPositionStore {
	
	/**
	 * 前回終了位置を取得する
	 */
	public static int getResumeTime(
			final Context context,
			final String filePath
			) {

		int					resumeTime = 0;
		SharedPreferences	preferences = context.getSharedPreferences( "music_resume", Context.MODE_PRIVATE );
		String				lastTimeStr = preferences.getString(filePath + "resume_time", "");
		if ( lastTimeStr != null && lastTimeStr != "" ) {
			try {
				int lastTimeInt = Integer.parseInt( lastTimeStr );
				// Negative or unparsable stored values both read back as 0, as does a missing
				// entry.
				if ( lastTimeInt >= 0 ) {
					resumeTime = lastTimeInt;
				} else {
					resumeTime = 0;
				}	
			} catch ( NumberFormatException e ) {
				resumeTime = 0;
			}
		}
		
		return resumeTime;
	}
	
	/**
	 * 途中終了時の位置を保存する
	 */
	public static void saveResumeTime(
			final Context context,
			final String filePath,
			final int resumeTime
			) {

		// A null path or a negative position is ignored; commit() writes synchronously before
		// returning.
		if ( filePath != null && resumeTime >= 0 ) {
			SharedPreferences	preferences = context.getSharedPreferences( "music_resume", Context.MODE_PRIVATE );
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString( filePath + "resume_time", String.valueOf(resumeTime));
			editor.commit();
		}	
	}
	
}
