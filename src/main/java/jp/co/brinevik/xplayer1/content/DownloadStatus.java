/*
 * Holds the download failure state constant.
 */
package jp.co.brinevik.xplayer1.content;

/**
 * ダウンロード状態
 */
public final class DownloadStatus {

    /**
     * エラー状態。ContentItem.DownloadState の待ち(2)・実行中(3)・完了(4)に続く値。
     */
    public static final class ErrorState {
        /**
         * Takes its value from ContentItem.DownloadState.STATE_FAILED, so the two constants can
         * never drift apart.
         */
        public static final int FAILED = ContentItem.DownloadState.STATE_FAILED;
    }
}
