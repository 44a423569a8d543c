/*
 * Picks the HlsLibrary that matches where an item is stored. If AppConfig reports ready and the
 * document-tree file is found, the document-tree library is returned. Otherwise a plain-file
 * library is built on the item's final or downloading path. If neither path is known, the item's
 * database rows are deleted and null is returned. A null context or item also returns null.
 */
package jp.co.brinevik.xplayer1.cleanup;

import android.content.Context;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.database.LibraryDao;
import jp.co.brinevik.xplayer1.utility.LogUtil;

/**
 * <p>
 * メディアの保存先に応じた{@link HlsLibrary}を生成する。
 * 保存先のファイルが見つからない場合は、DBからデータを削除し {@code null} を返す。
 */
public final class LibraryFactory {

	public static HlsLibrary create(Context context, ContentItem item) {

		new StringBuilder("create start library[").append(item).append("]");
		LogUtil.logStackTrace();

		HlsLibrary library = null;

		if (context != null && item != null) {

			if (AppConfig.getInstance().isReady()) {

				// SDカード上のファイル管理
				LogUtil.logStackTrace();
				library = new DocumentLibrary(context, item);

				boolean isExist = library.exists();

				if (isExist) {
					// すでにメディアファイル群が存在する
					LogUtil.logStackTrace();
					return library;
				}
			}

			// Reached when the config is not ready or the document-tree check failed. The final
			// path is preferred, and the downloading path is used only when it is null.
			String m3u8FileName = item.getFilePath();

			if (m3u8FileName == null) {
				m3u8FileName = item.getDownloadingFilePath();
			}

			new StringBuilder("create m3u8FileName[").append(m3u8FileName).append("]");
			LogUtil.logStackTrace();

			if (m3u8FileName != null) {

				LogUtil.logStackTrace();

				library = new FileLibrary(context, item, m3u8FileName);

			} else {
				LogUtil.logStackTrace();
				// ローカルにすべての再生対象が存在することが前提
				// 再生対象が存在しない場合、library = null で処理

				// DBからデータ削除

				LibraryDao libraryDao = new LibraryDao(context);
				libraryDao.delete(item.getContentId(),
						item.getFileId());
				library = null;
			}
		}

		return library;
	}

}
