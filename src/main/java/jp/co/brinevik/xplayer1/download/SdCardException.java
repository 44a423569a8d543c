package jp.co.brinevik.xplayer1.download;

import java.io.IOException;

/**
 * SDカードアクセス障害による例外のクラスを表します。
 */
public class SdCardException extends IOException {

    /**
     * SdCardException を作成します。
     */
    public SdCardException() {
        super();
    }

    /**
     * 指定されたメッセージを持つ {@code SdCardException} インスタンスを生成します。
     *
     * @param message メッセージ
     */
    public SdCardException(String message) {
        // An IOException. Thrown when the target document cannot be obtained after all retries.
        super(message);
    }

}
