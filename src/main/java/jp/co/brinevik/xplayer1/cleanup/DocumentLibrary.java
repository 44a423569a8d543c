/*
 * Handles an HLS playlist and its segment and key files when they are stored in a document tree
 * reached through DocumentTreeHelper, not through plain File paths. The stored path starts as the
 * item's getDodFileName value. exists() may switch that path to its ".downloading" name, and
 * loadHlsList and deleteM3u8File then use whichever name is current. Each segment name is mapped
 * through the item's encoded name, and the item's downloading file is tried when that delete
 * returns false.
 */
package jp.co.brinevik.xplayer1.cleanup;

import a.a.a.f;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.DocumentTreeHelper;
import jp.co.brinevik.xplayer1.utility.HlsFileSizeStore;

/**
 * SDカード上のファイル管理に対応するクラス
 */
final class DocumentLibrary extends HlsLibrary {

	/**
	 * Created once per library from the context; every lookup, read and delete in this class goes
	 * through it.
	 */
	private DocumentTreeHelper storage;

	DocumentLibrary(Context context, ContentItem item) {
		super(context, item, item.getDodFileName());
		this.storage = new DocumentTreeHelper(context);
	}

	/**
	 * ファイルを削除します。本ファイルが存在しない場合はダウンロード中ファイルを削除します。
	 *
	 * @param fileName ファイル名
	 * @param isUri true の場合 fileName をそのまま実ファイル名として扱う
	 * @return 削除結果
	 */
	private boolean deleteFileAt(String fileName, boolean isUri) {

		new StringBuilder("deleteFile start fileName[").append(fileName).append("]");
		LogUtil.logStackTrace();


		String realFileName;

		// With isUri the name is used as given; otherwise it is mapped through getEncodedDodName.
		// This step and the fallback name are the only differences between deleteFile and
		// deleteM3u8File.
		if (isUri) {
			realFileName = fileName;
		} else {
			realFileName = getItem().getEncodedDodName(fileName);
		}

		new StringBuilder("deleteFile change realFileName[").append(realFileName).append("]");
		LogUtil.logStackTrace();

		if (storage.deleteFile(new File(realFileName))) {
			// 本ファイルが存在し削除できた場合
			new StringBuilder("deleteFile exists realFileName[").append(realFileName).append("]");
			LogUtil.logStackTrace();
			return true;
		} else {
			// 本ファイルが存在しない場合

			File downloadingFile = null;
            // The fallback is built the same two ways: a path gets a literal ".downloading"
            // suffix, and a segment name uses the item's own downloading file.
            if (isUri) {
				downloadingFile = new File(fileName + ".downloading");
			}else{
                downloadingFile = getItem().getDownloadingFile(fileName);
            }

			new StringBuilder("deleteFile not exists realFileName. target change downloadingFileName[")
					.append(downloadingFile.getName()).append("]");
			LogUtil.logStackTrace();
			return storage.deleteFile(downloadingFile);
		}
	}

	@Override
	public final boolean deleteFile(String fileName) {
		return deleteFileAt(fileName, false);
	}

	@Override
	public final boolean exists() {

		if (storage.containsName(getPath())) {
			return true;
		} else {
			// 本ファイルが無い場合はダウンロード中ファイルを対象に切り替える
			setPath(getPath() + ".downloading");
			return storage.containsName(getPath());
		}
	}

	@Override
	public final List loadHlsList() throws f,
			FileNotFoundException {

		// The current path is resolved to a document and opened through the content resolver, so
		// the playlist is read by its URI rather than as a File.
		DocumentFile file = storage.findFile(new File(getPath()));

		new StringBuilder("## TRACE getHLSDataList path[").append(file.getUri().getPath()).append("]");
		LogUtil.logStackTrace();
		return HlsFileSizeStore.parsePlaylist(getContext().getContentResolver()
				.openInputStream(file.getUri()));
	}

	@Override
	public final boolean deleteM3u8File() {
		// Passes the stored path with isUri true, so it is not re-encoded and its fallback is the
		// path plus ".downloading".
		return deleteFileAt(getPath(), true);
	}
}
