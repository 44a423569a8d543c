/*
 * Reads and writes reader state through SharedPreferences: a file per content, named from the
 * content id, for bookmarks, resume page and bookmark owner, and one shared file for rotation.
 * Every bookmark change reads the whole list, edits it in memory and writes it back together with
 * the owner. Writes use commit, so they are finished when the call returns.
 */
package jp.co.brinevik.xplayer1.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Saved state of the comic readers. Each content has its own preferences file, which holds its
 * bookmarks (page indexes as decimal strings, newest first, comma-joined, at most 20 as there are
 * 20 bookmark icons), its resume page and the user its bookmarks belong to. The auto-rotate
 * setting is one for all contents.
 */
public final class ComicPrefs {

	private static final String PREFS_NAME = "comic";
	private static final String KEY_BOOKMARKS = "bookmarks";
	private static final String KEY_BOOKMARK_USER = "bookmark_user";
	private static final String KEY_RESUME_PAGE = "resume_page";
	private static final String KEY_ROTATE = "rotate";
	private static final int MAX_BOOKMARKS = 20;

	private static SharedPreferences contentPrefs(Context context, String contentId) {
		// For contentId "42" the file is "comic_42"; the shared rotation setting lives in the
		// plain "comic" file, so the two never mix.
		return context.getSharedPreferences(PREFS_NAME + "_" + contentId, Context.MODE_PRIVATE);
	}

	public static ArrayList<String> getBookmarks(Context context, String contentId) {
		String joined = contentPrefs(context, contentId).getString(KEY_BOOKMARKS, "");
		// Room for 21 entries because addBookmark inserts the new page before trimming back to 20.
		ArrayList<String> bookmarks = new ArrayList<String>(MAX_BOOKMARKS + 1);
		// An empty string would split into one empty element, so with no bookmarks the list stays
		// empty rather than holding "".
		if (joined.length() > 0) {
			bookmarks.addAll(Arrays.asList(joined.split(",")));
		}
		return bookmarks;
	}

	public static boolean hasBookmark(Context context, String contentId, int page) {
		// Compared as the decimal string, so page 3 is found only as "3", the form String.valueOf
		// writes.
		return getBookmarks(context, contentId).contains(String.valueOf(page));
	}

	/**
	 * The page moves to the front; past 20 the oldest bookmark is dropped.
	 */
	public static void addBookmark(Context context, String contentId, String userId, int page) {
		ArrayList<String> bookmarks = getBookmarks(context, contentId);
		// Removing first keeps each page at most once: re-adding page 5 to [2, 5, 7] gives [5, 2,
		// 7], not a duplicate.
		bookmarks.remove(String.valueOf(page));
		bookmarks.add(0, String.valueOf(page));
		// Only one page is added per call, so dropping the single last, oldest entry is enough to
		// get back to 20.
		if (bookmarks.size() > MAX_BOOKMARKS) {
			bookmarks.remove(bookmarks.size() - 1);
		}
		saveBookmarks(context, contentId, userId, bookmarks);
	}

	public static void removeBookmark(Context context, String contentId, String userId, int page) {
		ArrayList<String> bookmarks = getBookmarks(context, contentId);
		bookmarks.remove(String.valueOf(page));
		saveBookmarks(context, contentId, userId, bookmarks);
	}

	private static void saveBookmarks(Context context, String contentId, String userId, ArrayList<String> bookmarks) {
		SharedPreferences.Editor editor = contentPrefs(context, contentId).edit();
		editor.putString(KEY_BOOKMARKS, TextUtils.join(",", bookmarks));
		// The owner is rewritten on every change, so the bookmarks are tied to whoever last edited
		// them.
		editor.putString(KEY_BOOKMARK_USER, userId);
		editor.commit();
	}

	/**
	 * No server interface for bookmarks exists, so the bookmarks kept on the device are the ones
	 * the reader shows. They belong to the user who set them: when another user opens the content,
	 * that user starts with none. An opening that names no user (the download notification) keeps them.
	 */
	public static void syncBookmarksFromServer(Context context, String contentId, String userId) {
		SharedPreferences prefs = contentPrefs(context, contentId);
		String owner = prefs.getString(KEY_BOOKMARK_USER, null);
		// Nothing changes when either id is null or the two match; e.g. stored owner "a" and
		// userId "b" clear the list and record "b", while the resume page is left as it was.
		if (owner != null && userId != null && !owner.equals(userId)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(KEY_BOOKMARKS);
			editor.putString(KEY_BOOKMARK_USER, userId);
			editor.commit();
		}
	}

	public static int getResumePage(Context context, String contentId) {
		// Zero when nothing was saved for the content.
		return contentPrefs(context, contentId).getInt(KEY_RESUME_PAGE, 0);
	}

	public static void setResumePage(Context context, String contentId, int page) {
		SharedPreferences.Editor editor = contentPrefs(context, contentId).edit();
		editor.putInt(KEY_RESUME_PAGE, page);
		editor.commit();
	}

	/**
	 * On unless the user has turned it off.
	 */
	public static boolean isRotateEnabled(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ROTATE, true);
	}

	public static void setRotateEnabled(Context context, boolean enabled) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_ROTATE, enabled);
		editor.commit();
	}
}
