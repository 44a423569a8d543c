/*
 * Holds the outcome of an HLS download as a success flag and a total byte count. Only the
 * constructors set them, since the class has no setters.
 */
package jp.co.brinevik.xplayer1.download;

/**
 * HLSダウンロードの結果。
 */
public final class DownloadResult{

	/**
	 *
	 * ダウンロードが成功したかどうか。
	 *
	 */
	private boolean success;

	/**
	 * ダウンロード済みファイルの合計サイズ(byte)。
	 */
	private long totalDownloadSize;

	/**
	 * コンストラクタ。
	 */
	public DownloadResult() {
	    // The no-argument form stands for a failed download of zero bytes.
	    this(false,0L);
	}

	/**
	 * コンストラクタ。
	 *
	 * @param success                      成功フラグ
	 * @param totalDownloadSize 合計ファイルサイズ(byte)
	 */
	public DownloadResult(final boolean success, final long totalDownloadSize) {
	    this.success=success;
	    this.totalDownloadSize =totalDownloadSize;
	}

	/**
	 * 成功フラグを取得する。
	 *
	 * @return the success
	 */
	public final boolean isSuccess() {
		return this.success;
	}

	/**
	 * 合計ファイルサイズを取得する。
	 *
	 * @return 合計ファイルサイズ(byte)
	 */
	public final long getLength() {
		return this.totalDownloadSize;
	}

}
