/*
 * Base class for removing one downloaded HLS item. The playlist is parsed into segment entries,
 * and then the item's database rows and the playlist file are removed inside one transaction.
 * After that, each listed segment and key file is deleted. Subclasses decide how files are found,
 * read and deleted; this class holds the context, item and path they share. deleteHlsFiles is the
 * entry point, and it relies on deleteM3u8AndDb having filled segments first.
 */
package jp.co.brinevik.xplayer1.cleanup;

import a.a.a.f;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import jp.co.brinevik.xplayer1.config.MediaLink;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.database.LibraryDao;
import jp.co.brinevik.xplayer1.utility.LogUtil;

/**
 * HLSのStream関連ファイル（m3u8ファイルと各セグメント）を扱う基底クラス
 */
public abstract class HlsLibrary {

	private Context context;
	private ContentItem item;
	private String path;
	/**
	 * Filled by loadHlsList inside deleteM3u8AndDb and read afterwards by deleteHlsFiles. It stays
	 * null if every parse attempt throws.
	 */
	private List segments;

	HlsLibrary(Context context, ContentItem item, String mediaFileName) {

		this.context = context;
		this.item = item;
		this.path = mediaFileName;
	}

	protected final Context getContext() {
		return context;
	}

	final void setPath(String path) {
		this.path = path;
	}

	protected final ContentItem getItem() {
		return item;
	}

	/**
	 * メディアファイルオブジェクトのパスを取得します。
	 */
	final String getPath() {
		return path;
	}

	public abstract boolean exists();

	public abstract List loadHlsList() throws f,
			FileNotFoundException;


	public abstract boolean deleteFile(String fileName);

	/**
	 * HLSのm3u8ファイル（Stream関連ファイルの一覧）を削除します。
	 * 
	 * @return 処理結果（ true:成功、false:失敗 ）
	 */
	public abstract boolean deleteM3u8File();

	/**
	 * HLSのStream関連ファイルをすべて削除します。
	 * 
	 * @return 常に true
	 */
	public final boolean deleteHlsFiles() {

		boolean result;

		boolean resultM3u8 = deleteM3u8AndDb();
		// Segments are deleted only when the playlist delete succeeded and a parse result exists.
		// In every branch the method returns true.
		if (resultM3u8 && segments != null) {
			// m3u8削除成功
			LogUtil.logStackTrace();

			List pathList = new ArrayList();

			for (MediaLink hlsData : (List<MediaLink>) segments) {

				boolean resultTsDelete = deleteFile(hlsData.getTitle());
				new StringBuilder("deleteHlsList delete ts file[").append(hlsData.getTitle())
						.append("] resultTsDelete[").append(resultTsDelete).append("]");
				LogUtil.logStackTrace();

				// Several segments can share one key URI, so pathList records each key path and
				// deletes it only once. For example, ten segments with one key give ten segment
				// deletes and one key delete.
				if (hlsData.getUri() != null) {
					// 同じキーファイルは一度だけ削除する
					if (!pathList.contains(hlsData.getUri().getPath())) {

						boolean resultKeyDelete = deleteFile(hlsData.getUri().getPath());
						new StringBuilder("deleteHlsList delete key file[").append(hlsData.getUri().getPath())
								.append("] resultKeyDelete[").append(resultKeyDelete).append("]");
						LogUtil.logStackTrace();

						pathList.add(hlsData.getUri().getPath());
					}
				}
			}

			LogUtil.logStackTrace();

			// １件でも削除に失敗したとしても成功と判断
			result = true;
		} else {
			// m3u8削除失敗、またはパース結果がない場合も成功と判断
			result = true;
		}

		return result;
	}

	/**
	 * HLSのm3u8ファイル（Stream関連ファイルの一覧）をパースし、削除後DBデータを削除します。
	 * 
	 * @return m3u8ファイルの削除結果
	 */
	private boolean deleteM3u8AndDb() {

		LogUtil.logStackTrace();

		boolean result = false;

		LibraryDao db = null;
		SQLiteDatabase writableDB = null;

		int threadSleepTime = 500;
		int maxRetryCount = 3;

		// 最大3回試行
		for (int tryIndex = 1; tryIndex <= maxRetryCount; tryIndex++) {

			try {

				segments = loadHlsList();
				new StringBuilder("parseM3u8 hlsDataList size[").append(segments.size()).append("]");
				LogUtil.logStackTrace();

			} catch (Exception e) {
				LogUtil.logError("parseM3u8 m3u8 parse error index[" + tryIndex
						+ "]", e);
			}

			if (segments != null && !segments.isEmpty()) {
				// データ取得できた場合、処理を継続
				break;
			} else {
				// データ取得できなかった場合、リトライ
				if (tryIndex == maxRetryCount) {
					// リトライ回数に達した場合、ループを抜けて処理を継続
					break;
				}
			}

			// スレッドを待機
			try {
				Thread.sleep(threadSleepTime);
			} catch (InterruptedException e) {
				LogUtil.logError("parseM3u8 sleep error index["
						+ tryIndex + "]", e);
			}
		}

		// The database delete and the playlist file delete run even when parsing never succeeded.
		// The transaction is finished with the playlist delete's result as its second argument.
		db = new LibraryDao(getContext());
		try {

			writableDB = db.openForWrite();
			db.deleteInTransaction(writableDB,
					getItem().getContentId(), getItem().getFileId());

			result = deleteM3u8File();
			new StringBuilder("deleteM3u8AndDB end result[").append(result).append("]");
			LogUtil.logStackTrace();

		} finally {
			if (writableDB != null)
				LibraryDao.finishTransaction(writableDB, result);
		}

		return result;

	}
}
