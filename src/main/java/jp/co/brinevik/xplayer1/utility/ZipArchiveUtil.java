/*
 * Lists and opens the page images of a comic zip. listImageEntries decides which entries are
 * pages, and the other methods build on that list, handing single entries to ZipImageLoader to
 * decode. listImageEntries and containsMarkerEntry each open the archive themselves and close it
 * in a finally block.
 */
package jp.co.brinevik.xplayer1.utility;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.brinevik.xplayer1.content.ZipImageLoader;

/**
 * ZIPアーカイブ(漫画)の画像エントリ操作. Encrypted ".dog" entries are pages only when a
 * decryption key is given; ZipImageLoader decrypts them with CryptoUtil.
 */
public final class ZipArchiveUtil {

	/**
	 * Names of the page entries in archive order. An unreadable or non-zip file has none.
	 */
	public static ArrayList<String> listImageEntries(String zipPath, String decryptKey) {
		ArrayList<String> names = new ArrayList<String>();
		try {
			ZipFile zip = new ZipFile(zipPath);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					// A ".dog" entry counts as a page only when a key is given, so a null key
					// lists just the plain images.
					if (!entry.isDirectory() && (FileUtils.isImagePath(name) || (decryptKey != null && name.endsWith(".dog")))) {
						names.add(name);
					}
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			LogUtil.logError("listImageEntries " + zipPath, e);
		}
		return names;
	}

	/**
	 * Whether at least one page entry decodes.
	 */
	public static boolean hasLoadableEntry(String zipPath, String decryptKey) {
		for (String name : listImageEntries(zipPath, decryptKey)) {
			ZipImageLoader loader = new ZipImageLoader(zipPath, name, decryptKey);
			boolean decodable = loader.isDecodable();
			// Each loader is released before the next one is made, so only one is held at a time;
			// the first decodable entry ends the search.
			loader.release();
			if (decodable) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first page scaled to fit width x height, or null.
	 */
	public static Bitmap loadBitmapFromZip(String zipPath, String decryptKey, int width, int height) {
		ArrayList<String> names = listImageEntries(zipPath, decryptKey);
		// Only the first listed entry is decoded; with no page entries null comes back and no
		// loader is made.
		return names.isEmpty() ? null : new ZipImageLoader(zipPath, names.get(0), decryptKey).decodeScaled(width, height);
	}

	/**
	 * Whether the archive holds an encrypted ".dog" entry, the mark of a comic the app
	 * downloaded (listed from the library database, not from the folder scan).
	 */
	public static boolean containsMarkerEntry(String zipPath) throws IOException {
		// Unlike listImageEntries, open errors reach the caller, and any ".dog" entry counts, with
		// no key needed.
		ZipFile zip = new ZipFile(zipPath);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				if (entries.nextElement().getName().endsWith(".dog")) {
					return true;
				}
			}
			return false;
		} finally {
			zip.close();
		}
	}
}
