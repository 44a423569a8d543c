package jp.co.brinevik.xplayer1.download;

import jp.co.brinevik.xplayer1.content.ContentItem;

/**
 * データダウンロードに伴う進捗通知を表します。
 */
public interface ProgressListener {

	/**
	 * 進捗状態を通知します。
	 * 
	 * @param item
	 *            {@link ContentItem コンテンツオブジェクト}
	 * @param increment
	 *            サイズ
	 */
	void onProgress(ContentItem item, long increment);
}
