/*
 * Picks a fixed sp size by orientation: titles are 20 or 18, captions 16 or 14, with the larger
 * value for landscape.
 */
package jp.co.brinevik.xplayer1.utility;

/**
 * 画面の向きに応じた文字サイズ (sp). Landscape dialogs are wider, so their text is larger.
 */
public final class FontSizes {

	public static float getTitleSize(boolean landscape) {
		return landscape ? 20.0f : 18.0f;
	}

	public static float getCaptionSize(boolean landscape) {
		return landscape ? 16.0f : 14.0f;
	}
}
