package jp.co.brinevik.xplayer1.download;

/**
 * ダウンロード処理で発生する例外を表します。
 */
public class DownloadException extends Exception {
    /**
     * 指定されたメッセージを持つ {@code DownloadException} インスタンスを生成します。
     *
     * @param message メッセージ
     */
    public DownloadException(String message) {
        // A checked exception, not an IOException. Thrown when a download is cancelled by its
        // content key.
        super(message);
    }
}
