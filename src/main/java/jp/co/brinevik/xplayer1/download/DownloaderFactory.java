/*
 * Returns the document-tree downloader when AppConfig reports ready and the plain-file downloader
 * otherwise, the same test LibraryFactory uses.
 */
package jp.co.brinevik.xplayer1.download;

import jp.co.brinevik.xplayer1.config.AppConfig;

/**
 * <p>
 * 設定に応じた{@link Downloader}のインスタンスを作成する</p>
 * 
 */
public final class DownloaderFactory {
	
    /**
     * 設定に応じた、ダウンロードを行うクラスのインスタンスを生成します。
     * 
     * @return ダウンローダークラスのインスタンス
     */
	public static Downloader create() {
		return AppConfig.getInstance().isReady() ? new DocumentDownloader()
				: new FileDownloader();
	}
}
