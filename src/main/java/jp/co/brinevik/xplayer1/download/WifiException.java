package jp.co.brinevik.xplayer1.download;

/**
 * WiFiの接続状態に問題があった場合の例外を表します。
 */
public class WifiException extends Exception {
	
    /**
     * 指定されたメッセージを持つ {@code WifiException} インスタンスを生成します。
     *
     * @param message メッセージ
     */
    public WifiException(String message) {
        // Thrown mid-transfer when canDownload returns false.
        super(message);
    }
}
