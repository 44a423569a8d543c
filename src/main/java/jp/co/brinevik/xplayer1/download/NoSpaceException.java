package jp.co.brinevik.xplayer1.download;

import java.io.IOException;

/**
 * 使用可能ストレージの残量不足による例外を表します。
 */
public class NoSpaceException extends IOException {
	
    /**
     * 指定されたメッセージを持つ {@code NoSpaceException} インスタンスを生成します。
     *
     * @param message メッセージ
     */
    public NoSpaceException(String message) {
        // An IOException, so handlers catching IOException also receive it. Thrown when no writer
        // can be obtained.
        super(message);
    }
}
