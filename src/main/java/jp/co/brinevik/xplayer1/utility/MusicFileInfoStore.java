/*
 * Stores two bytes for each file path as one int in the "music_file_info" preferences, packing
 * them on save and unpacking them on load.
 */
package jp.co.brinevik.xplayer1.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the first two plain bytes of each encrypted music file's header block, one int per file
 * path (first byte in the high half), so a decrypted block on disk can be recognised.
 */
public final class MusicFileInfoStore {

	/**
	 * Returns the two stored bytes, or null when none are stored for the path.
	 */
	public static byte[] loadFileInfo(final Context context, final String filePath) {
		int info = context.getSharedPreferences("music_file_info", Context.MODE_PRIVATE).getInt(filePath, -1);
		// Packed values lie between 0 and 65535, so the -1 default can only mean that nothing was
		// stored.
		if (info < 0) {
			return null;
		}
		return new byte[] { (byte) (info >> 8), (byte) info };
	}

	public static void saveFileInfo(final Context context, final String filePath, final byte first, final byte second) {
		SharedPreferences.Editor editor = context.getSharedPreferences("music_file_info", Context.MODE_PRIVATE).edit();
		// Masking with 0xFF stops sign extension: bytes 0xFF and 0x01 pack to 0xFF01 (65281), not
		// to a negative int.
		editor.putInt(filePath, ((first & 0xFF) << 8) | (second & 0xFF));
		editor.commit();
	}
}
