/*
 * Immutable result of one DownloadTask: how it ended and how many bytes it received, which can be
 * above zero even when the status is FAILED or CANCELLED.
 */
package jp.co.brinevik.xplayer1.download.task;

/**
 * ダウンロードタスク1件分の結果。
 */
public final class DownloadResult {

	private final DownloadStatus status;

	/**
	 * 今回ダウンロードしたサイズ(byte)。
	 */
	private final long bytes;

	public DownloadResult(final DownloadStatus status, final long bytes) {
		this.status = status;
		this.bytes = bytes;
	}

	public final DownloadStatus getStatus() {
		return this.status;
	}

	public final long getBytes() {
		return this.bytes;
	}
}
