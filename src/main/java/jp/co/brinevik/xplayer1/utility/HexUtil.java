/*
 * Byte-array helpers: lowercase hex encoding at two characters per byte (0xFF gives "ff", null
 * gives null), and copying a slice.
 */
package jp.co.brinevik.xplayer1.utility;

public final class HexUtil {

	public static String toHexString(final byte[] bytes) {
		if (bytes == null) return null;
		
		final String CHS = "0123456789abcdef";
		
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		
		for (byte b : bytes) {
			sb.append(CHS.charAt((b & 0xF0) >> 4)).append(CHS.charAt((b & 0x0F)));
        }
		
		return sb.toString();
	}

	public static byte[] subBytes(final byte[] bytes, int offset, int len) {
		
		int lenBlock = 16; // Encryptの単位
		// When fewer than 16 bytes remain after offset, len becomes the remaining count; length 20
		// and offset 8 give 12.
		if (offset + lenBlock > bytes.length) {
			len = bytes.length - offset;
		}
		
		byte[] subBytes = new byte[len];
		for (int i = 0; i < len; i++) {
			subBytes[i] = bytes[offset++];
		}
		
		return subBytes;
	}
}
