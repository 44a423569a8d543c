/*
 * Handles an HLS playlist and segments saved as ordinary files. Existence checks and playlist
 * deletion use the File built from the constructor's name. Segment deletion tries the item's final
 * file first and then its downloading file.
 */
package jp.co.brinevik.xplayer1.cleanup;

import a.a.a.f;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.utility.HlsFileSizeStore;

/**
 * 通常のファイルとして保存されたHLSファイルを扱うクラス
 */
final class FileLibrary extends HlsLibrary {
	
	private File file;

	FileLibrary(Context context, ContentItem item, String mediaFileName) {
		super(context, item, mediaFileName);
		file = new File(mediaFileName);
	}
	
	
	
	@Override
	public final boolean deleteFile(String fileName) {
		
		// Deletes the final file if it exists; otherwise it deletes the downloading file and
		// returns that result.
		File targetFile = getItem().getDodFile(fileName);
		if (targetFile.exists()) {
			return targetFile.delete();
		} else
			return getItem().getDownloadingFile(fileName).delete();
	}

	@Override
	public final boolean exists() {
		return file.exists();
	}
	
	@Override
	public final List loadHlsList() throws f, FileNotFoundException {
		
		File m3u8File = null;
		String path = getPath();
		m3u8File = new File(path);
		return HlsFileSizeStore.parsePlaylist(m3u8File);
		
	}

	@Override
	public final boolean deleteM3u8File() {
		return file.delete();
	}
}
