package jp.co.brinevik.xplayer1.download.task;

/**
 * ダウンロードタスクの終了状態。
 */
public enum DownloadStatus {
	/** ダウンロード成功 */
	SUCCESS,
	/** ダウンロード失敗 */
	FAILED,
	/** 中断（中断要求、または他のタスクでエラーが通知済み） */
	CANCELLED
}
