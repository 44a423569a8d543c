/*
 * Wraps javax.crypto AES for media blocks and stored names. Every cipher comes from createCipher,
 * which derives the 32-byte key and the 16-byte IV from SHA-256 digests of UTF-8 strings.
 * processAesBlock works on raw blocks, encryptForHls and encryptWithFixedKey turn text into hex
 * names, and hash gives a hex digest. A new Cipher is made on each call, so calls share no cipher
 * state.
 */
package jp.co.brinevik.xplayer1.utility;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key made from a key string (its SHA-256 digest, AES-256) and an IV made from a
 * second string (the first 16 bytes of its SHA-256 digest). Nothing random is used, so the same
 * input always gives the same output.
 */
public final class CryptoUtil {

	/**
	 * Encrypts or decrypts one block of a media file with AES/CBC/NoPadding. The file name seeds
	 * the IV. The data length must be a multiple of 16 (0 included); the result has the same
	 * length, and data is left unchanged.
	 */
	public static byte[] processAesBlock(byte[] data, int mode, String key, String fileName)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// With NoPadding, doFinal throws IllegalBlockSizeException for a length that is not a
		// multiple of 16; e.g. 4096 bytes in give 4096 bytes out.
		return createCipher("AES/CBC/NoPadding", mode, key, fileName).doFinal(data);
	}

	/**
	 * Lower-case hex SHA-256 digest of the text.
	 */
	public static String hash(String text) throws NoSuchAlgorithmException {
		return HexUtil.toHexString(sha256(text));
	}

	/**
	 * Name for a stored HLS file: the path encrypted with the content key (AES/CBC/PKCS5Padding,
	 * IV from the key), in hex, so it holds no '/'.
	 */
	public static String encryptForHls(String path, String key) {
		try {
			// PKCS5 padding always adds 1 to 16 bytes, so a 20-byte path becomes 32 bytes and 64
			// hex characters. Because the key also seeds the IV, equal paths under one key give
			// equal names.
			return HexUtil.toHexString(createCipher("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, key)
					.doFinal(path.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			// Checked crypto errors become unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hex text encrypted as in encryptForHls, with the site URL, known to the server, as the key.
	 */
	public static String encryptWithFixedKey(String text) {
		return encryptForHls(text, ServerUrls.getSiteUrl());
	}

	private static Cipher createCipher(String transformation, int mode, String key, String ivSource)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(mode, new SecretKeySpec(sha256(key), "AES"),
				new IvParameterSpec(Arrays.copyOf(sha256(ivSource), 16)));
		return cipher;
	}

	private static byte[] sha256(String text) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
	}
}
