/*
 * Typed getters and setters over one SharedPreferences file of app settings, each pairing a key
 * constant with the default used when the value is absent. Document-tree access uses three keys: a
 * flag for whether the save folder goes through a tree, the URI of that tree, and the set of every
 * granted tree that DocumentTreeHelper searches.
 */
package jp.co.brinevik.xplayer1.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.co.brinevik.xplayer1.config.CategoryMaps;

/**
 * 設定値の保存 (preferences file "SettingActivity", shared with the comic settings).
 * Values are committed at once, because some callers end the process right after.
 */
public final class SettingPrefs {

	/** 動画の向き: 自動 */
	public static final int ORIENTATION_AUTO = 0;
	/** 動画の向き: 横固定 */
	public static final int ORIENTATION_LANDSCAPE = 1;
	/** 動画の向き: 縦固定 */
	public static final int ORIENTATION_PORTRAIT = 2;
	/**
	 * getMovieOrientation has no built-in default; callers pass one, such as this.
	 */
	public static final int defaultMode = ORIENTATION_AUTO;

	private static final String KEY_SETTING_TREE_URI = "setting_tree_uri";
	private static final String KEY_TREE_URI = "tree_uri";
	private static final String KEY_TREE_URIS = "tree_uris";
	private static final String KEY_MOVIE_ORIENTATION = "movie_orientation";
	private static final String KEY_LIST_MODE = "list_mode";
	private static final String KEY_WIFI_ONLY_DOWNLOAD = "wifi_only_download";
	private static final String KEY_SORT_ITEM = "sort_item";
	private static final String KEY_DECRYPTION_KEY = "decryption_key";

	/**
	 * Every accessor opens the file again by name; Android returns the same cached
	 * SharedPreferences instance for one name within a process.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("SettingActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Whether the save folder is written through a document tree (SDカード).
	 */
	public static boolean isSettingTreeUri(Context context) {
		return prefs(context).getBoolean(KEY_SETTING_TREE_URI, false);
	}

	public static void setSettingTreeUri(Context context, boolean value) {
		prefs(context).edit().putBoolean(KEY_SETTING_TREE_URI, value).commit();
	}

	/**
	 * The tree the save folder lies in, or null.
	 */
	public static String getTreeUri(Context context) {
		return prefs(context).getString(KEY_TREE_URI, null);
	}

	public static void setTreeUri(Context context, String uri) {
		// Only this single URI is read by DocumentTreeHelper(Context); storing it does not add it
		// to the set that getTreeUris returns.
		prefs(context).edit().putString(KEY_TREE_URI, uri).commit();
	}

	/**
	 * Every tree granted so far.
	 */
	public static Set<String> getTreeUris(Context context) {
		// The empty-set default means no tree has been granted, so
		// DocumentTreeHelper.findUriForFile then finds nothing.
		return prefs(context).getStringSet(KEY_TREE_URIS, Collections.<String>emptySet());
	}

	public static void addTreeUri(Context context, String uri) {
		// The set returned by the preferences must not be changed, so a copy is stored.
		Set<String> uris = new HashSet<String>(getTreeUris(context));
		// Adding a URI that is already stored leaves the set as it was.
		uris.add(uri);
		prefs(context).edit().putStringSet(KEY_TREE_URIS, uris).commit();
	}

	public static int getMovieOrientation(Context context, int defaultValue) {
		return prefs(context).getInt(KEY_MOVIE_ORIENTATION, defaultValue);
	}

	public static void setMovieOrientation(Context context, int mode) {
		// Any int is stored; nothing checks that it is one of the three ORIENTATION_ constants.
		prefs(context).edit().putInt(KEY_MOVIE_ORIENTATION, mode).commit();
	}

	/**
	 * CategoryMaps.Kind.GRID (本棚) or LIST.
	 */
	public static int getListMode(Context context) {
		return prefs(context).getInt(KEY_LIST_MODE, CategoryMaps.Kind.GRID);
	}

	public static void setListMode(Context context, int mode) {
		prefs(context).edit().putInt(KEY_LIST_MODE, mode).commit();
	}

	/**
	 * Whether downloads wait for Wi-Fi. On until the user allows mobile data in the settings.
	 */
	public static boolean isWifiOnlyDownload(Context context) {
		return prefs(context).getBoolean(KEY_WIFI_ONLY_DOWNLOAD, true);
	}

	public static void setWifiOnlyDownload(Context context, boolean value) {
		prefs(context).edit().putBoolean(KEY_WIFI_ONLY_DOWNLOAD, value).commit();
	}

	/**
	 * Library order code read by LibraryDao.findAllSorted; 1 (newest first) until one is chosen.
	 */
	public static int getSortItem(Context context) {
		return prefs(context).getInt(KEY_SORT_ITEM, 1);
	}

	public static void setSortItem(Context context, int sortItem) {
		prefs(context).edit().putInt(KEY_SORT_ITEM, sortItem).commit();
	}

	/**
	 * Key for the local zips found in the save folder, or null when none is stored.
	 */
	public static String getDecryptionKey(Context context) {
		return prefs(context).getString(KEY_DECRYPTION_KEY, null);
	}
}
