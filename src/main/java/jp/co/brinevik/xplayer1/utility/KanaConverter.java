/*
 * String helpers for search: hiragana is folded to katakana one character at a time, and a
 * null-or-empty test is provided.
 */
package jp.co.brinevik.xplayer1.utility;

/**
 * 検索用の文字列変換.
 */
public final class KanaConverter {

	/**
	 * Turns hiragana into katakana, so a search matches either script. Other characters stay.
	 */
	public static String toKatakana(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		// Works per UTF-16 char, so the length never changes; e.g. 'あ' U+3042 becomes 'ア' U+30A2.
		for (char c : text.toCharArray()) {
			// Hiragana U+3041 to U+3096 lie exactly 0x60 below their katakana.
			sb.append(c >= '\u3041' && c <= '\u3096' ? (char) (c + 0x60) : c);
		}
		return sb.toString();
	}

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
