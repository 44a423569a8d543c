package jp.co.brinevik.xplayer1.download.task;

import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.download.ProgressListener;

/**
 * HLSダウンロードの進捗とエラーを受け取るリスナー。
 */
public interface DownloadListener extends ProgressListener {

	/**
	 * エラーを通知します。
	 *
	 * @param item      コンテンツオブジェクト
	 * @param errorCode 1:WiFi切断 2:空き容量不足 3:SDカードアクセス不可 4:中断要求 5:通信・書き込みエラー 9:その他
	 */
	void onError(ContentItem item, int errorCode);

	/**
	 * ダウンロードを続けるべきでない状態かどうかを返します。
	 *
	 * @return 中断すべき場合true
	 */
	boolean isCancelled();
}
