/*
 * Reads one image entry from a ZIP archive and decodes it into a Bitmap, either directly or, for
 * entries ending in .dog when a key is given, after decrypting the leading block in memory. The
 * constructor opens the archive and entry, and loadBounds reads only the image size into
 * boundsOptions, which isDecodable and decodeScaled consult. For encrypted entries readStream and
 * decryptEntry fill data and decryptedStream once, so the size pass and the full decode share the
 * same bytes. decode always ends with release, so each loader yields at most one Bitmap.
 */
package jp.co.brinevik.xplayer1.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import jp.co.brinevik.xplayer1.utility.CryptoUtil;
import jp.co.brinevik.xplayer1.utility.ErrorToast;

/**
 *
 * ZIPファイルの画像エントリをロードするクラス。
 * Bitmapから画像をデコードする際に、ZIPファイル内に存在する暗号化された.dogファイルを復号する機能を持つ。
 *
 *
 */
public final class ZipImageLoader {

	/**
	 * Whole entry contents, sized from the entry's declared size; null until readStream runs,
	 * after a read error, or after release.
	 */
	byte[] data = null;
	int dataLength = 0;

	String path = null;
	String tag = null;
	String decryptKey = null;

	ZipFile zipFile = null;
	ZipEntry entry = null;

	ByteArrayInputStream decryptedStream = null;

	BitmapFactory.Options boundsOptions = null;

	////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * コンストラクタ。
	 *
	 * @param zipPath ZIPファイルのローカルパス
	 * @param entryName エントリーのパス
	 * @param decryptKey 復号キー
	 */
	public ZipImageLoader(final String zipPath, final String entryName, final String decryptKey) {

		// A missing file or entry is swallowed here and leaves zipFile or entry null; later calls
		// then fail inside their own try blocks and return null or false.
		this.decryptKey = decryptKey;

		try {
			this.zipFile = new ZipFile(zipPath);
			this.entry = this.zipFile.getEntry(entryName);
			this.dataLength = (int) this.entry.getSize();

		} catch (final Exception e) {
			// 処理なし
		}

	}

	/**
	 * エントリーのストリームをバイト配列に読み込む。
	 *
	 * @param stream ストリーム
	 */
	private void readStream(InputStream stream) {
		// Skips reading when data is already filled, so the size pass and the decode pass read the
		// entry only once.
		if (null == this.data) {
			try {
				int dest = 0;

				this.data = new byte[this.dataLength];
				byte[] buf = new byte[4096];

				while (true) {
					int count = stream.read(buf);
					if (-1 == count) {
						break;
					}
					System.arraycopy(buf, 0, this.data, dest, count);
					dest += count;
				}
			} catch (final IOException e) {
				// a partly read entry is not decrypted or decoded
				this.data = null;
			}
		}
	}

	/**
	 * 画像ファイルのサイズを取得する。
	 *
	 * @param zipEntry エントリー
	 *
	 */
	private void loadBounds(ZipEntry zipEntry) {

		if (null == this.boundsOptions) {

			this.boundsOptions = new BitmapFactory.Options();

			InputStream stream = null;
			try {
				// ヘッダの情報をデコードするだけでイメージ取得はしない。
				this.boundsOptions.inJustDecodeBounds = true;

				stream = this.zipFile.getInputStream(zipEntry);

				if (zipEntry.getName().endsWith(".dog") && this.decryptKey != null) {

					this.readStream(stream);
					this.decryptEntry();
					// If decryption fails the exception is swallowed below, leaving boundsOptions
					// without a positive width, so isDecodable reports false.
					BitmapFactory.decodeStream(this.decryptedStream, null, boundsOptions);

				} else {
					BitmapFactory.decodeStream(stream, null, boundsOptions);
				}

			} catch (final OutOfMemoryError e) {
				ErrorToast.showImageLoadError();
			} catch (final Exception e) {
				// 処理なし
			} finally {
				try {
					stream.close();
				} catch (final Exception e) {
					// 処理なし
				}
			}
		}
	}

	/**
	 * ZIPエントリ内のdogファイルを復号する。
	 */
	private void decryptEntry() {

		// A second call, such as decode after loadBounds, rewinds the existing stream to its start
		// instead of decrypting again.
		if (this.decryptedStream != null) {

			this.decryptedStream.reset();

		} else {
			try {
				int blockSize = 65536;

				// Only the first block is decrypted: 65536 bytes, or for shorter entries the
				// length rounded down to a multiple of 16, e.g. 1000 bytes gives 992.
				if (this.dataLength < 65536) {
					// 16バイト単位に切り詰める
					blockSize = this.dataLength / 16 * 16;
				}

				byte[] resultData = new byte[this.dataLength];
				byte[] decryptTargetData = new byte[blockSize];

				System.arraycopy(this.data, 0, decryptTargetData, 0, decryptTargetData.length);

				String entryName = entry.getName();
				if (entryName != null) {
					int index = entryName.lastIndexOf("/");
					if (index != -1) {
						// Only the file name after the last slash is passed with the key to
						// processAesBlock.
						entryName = entryName.substring(index + 1);
					}
				}
				byte[] decrypted = CryptoUtil.processAesBlock(decryptTargetData, Cipher.DECRYPT_MODE, this.decryptKey, entryName);

				System.arraycopy(decrypted, 0, resultData, 0, decrypted.length);

				// Bytes after the decrypted block are copied unchanged, so a 1000-byte entry keeps
				// bytes 992 to 999 as stored.
				int destPos = decrypted.length;
				int length = resultData.length - decrypted.length;
				for (int i = 0; i < length; i++) {
					resultData[i + destPos] = data[i + destPos];
				}

				// 復号済データをストリームにセット
				this.decryptedStream = new ByteArrayInputStream(resultData);

			} catch (final Exception e) {
				// 処理なし
			}
		}
	}

	/**
	 * イメージを画面上で表示するのに最適なサイズにデコードして返す。
	 *
	 * @param pixelWidth 画面のXピクセル数
	 * @param pixelHeight 画面のYピクセル数
	 * @return Bitmap
	 */
	public final Bitmap decodeScaled(final int pixelWidth, final int pixelHeight) {

		this.loadBounds(this.entry);

		final int outWidth = this.boundsOptions.outWidth;
		final int outHeight = this.boundsOptions.outHeight;

		int inSampleSize = 1;

		while (true) {
			// Doubles until both dimensions fit; e.g. 4000x3000 into 1080x1920 goes 1, 2, 4, since
			// 4000/4=1000 and 3000/4=750 both fit.
			if (outWidth / inSampleSize > pixelWidth || outHeight / inSampleSize > pixelHeight) {
				inSampleSize *= 2;
			} else {
				break;
			}
		}

		if (inSampleSize > 1) {
			// The doubled factor is reduced by one before use, so 4 becomes 3 and 2 becomes 1.
			inSampleSize = inSampleSize - 1;
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;

		return this.decode(options);
	}

	/**
	 * ZIPエントリをデコードしてBitmapを取得する。
	 * 取得に失敗した場合はNULLが返る。
	 *
	 * @param options デコードオプション
	 * @return デコードしたBitmap
	 */
	public final Bitmap decode(final BitmapFactory.Options options) {

		Bitmap result = null;
		InputStream stream = null;

		try {
			options.inJustDecodeBounds = false;
			stream = this.zipFile.getInputStream(this.entry);

			if (this.entry.getName().endsWith(".dog") && this.decryptKey != null) {

				this.readStream(stream);
				this.decryptEntry();
				result = BitmapFactory.decodeStream(this.decryptedStream, null, options);

			} else {
				result = BitmapFactory.decodeStream(stream, null, options);
			}
		} catch (final OutOfMemoryError e) {
			result = null;
			ErrorToast.showImageLoadError();
			e.printStackTrace();
		} catch (final Exception e) {
			result = null;
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (final Exception e) {
				e.printStackTrace();
			}
			try {
				// Releasing here closes the archive, so a later decode on this instance finds
				// zipFile null and returns null.
				this.release();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 使用済み領域の解放。
	 */
	public final void release() {
		try {
			this.data = null;
			this.entry = null;
			this.decryptedStream = null;
			this.zipFile.close();
			this.zipFile = null;
		} catch (final Exception e) {
			// 処理なし
		}
	}

	/**
	 * イメージ情報がデコード可能かどうか調べる。
	 *
	 * @return ロード可能なイメージならtrue、そうでなければfalse
	 */
	public final boolean isDecodable() {

		boolean isDecodable = false;

		try {
			this.loadBounds(this.entry);
			// A width of zero means the header could not be read, including when the entry is
			// missing.
			if (this.boundsOptions.outWidth > 0) {
				isDecodable = true;
			}
		} catch (final Exception e) {
				e.printStackTrace();
		}

		return isDecodable;
	}
}
