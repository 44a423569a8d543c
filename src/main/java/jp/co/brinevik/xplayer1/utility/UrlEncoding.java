/*
 * Calls Uri.encode with '/' as the only extra allowed character, so separators stay while other
 * reserved characters, '%' among them, are encoded.
 */
package jp.co.brinevik.xplayer1.utility;

import android.net.Uri;

public final class UrlEncoding {

	/**
	 * Percent-encodes each segment of a file path and keeps the '/' separators, so
	 * "/sdcard/a b.dod" gives "/sdcard/a%20b.dod" and Uri.parse(result).getPath() gives the path
	 * back.
	 */
	public static String urlEncodePath(String path) {
		return Uri.encode(path, "/");
	}
}
