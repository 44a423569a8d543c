/*
 * Loads bitmaps from image files, optionally shrunk toward a requested size, and writes bitmaps
 * out as JPEG cache files. decodeSampledBitmap first reads only the image bounds and derives a
 * sample size from them. It then hands off to decodeBitmap, which sends files ending in ".dog"
 * through decodeDogFile and all others straight to BitmapFactory. decodeDogFile decrypts the
 * leading part of the file with CryptoUtil and joins it to the unencrypted tail in memory before
 * decoding. Decode failures come back as a null result rather than an exception, and out-of-memory
 * also shows an error toast.
 */
package jp.co.brinevik.xplayer1.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;

import jp.co.brinevik.xplayer1.config.AppConfig;

public final class BitmapLoader {
	
	public static Bitmap decodeSampledBitmap(
	        final File file,
	        final String decryptKey,
	        final int reqWidth,
	        final int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = readBitmapOptions(file);
	    if (options != null) {
	        // Calculate inSampleSize
	        final int width = options.outWidth;
	        final int height = options.outHeight;
	        int inSampleSize = 1;
	        // Doubles the sample size until both scaled sides fit the request; for 4000x3000 with
	        // a 1000x1000 request it goes 1, 2, 4 and stops at 4. reqWidth and reqHeight must not
	        // be negative, or the loop never ends.
	        while (width / inSampleSize > reqWidth || height / inSampleSize > reqHeight) {
	            inSampleSize *= 2;
	        }
		    // A doubled size is then lowered by one, so the 4 above becomes 3; a size of 1 is left
		    // as it is.
		    if (1 < inSampleSize) {
		        inSampleSize -= 1;
		    }

	    	// サイズ調節をしてBitmapをデコードする
	        final BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
	        sampledOptions.inSampleSize = inSampleSize;
		    // Fresh options are needed here, because the bounds-only flag set by readBitmapOptions
		    // would stop a real decode from producing a bitmap.
		    return decodeBitmap(file, decryptKey, sampledOptions);
	    } else
	        return null;
	}

	public static Bitmap decodeSampledBitmap(
	        final String filePath,
	        final String decryptKey,
	        final int reqWidth,
	        final int reqHeight) {
	    final File file = new File(filePath);
		return decodeSampledBitmap(file, decryptKey, reqWidth, reqHeight);
	}

	/**
	 * Returns null when the file is null, missing or cannot be opened; otherwise it returns
	 * options that hold only the decoded dimensions.
	 */
	private static BitmapFactory.Options readBitmapOptions(final File file) {
		BitmapFactory.Options options = null;

	    if (file != null && file.exists()) {
	        FileInputStream fis = null;
	        try {
	            fis = new FileInputStream(file);
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        }
	        if (fis != null) {
	            try {
	                options = new BitmapFactory.Options();
	                // オプションだけを参照するモードでデコードする
	                options.inJustDecodeBounds = true;
	                BitmapFactory.decodeStream(fis, null, options);
	            } finally {
	                try {
	                    fis.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }
	    return options;
	}

	public static String saveJpegToCache(final Bitmap bmp, final String fileId) {

		try {
		    String dirPath = AppConfig.saveDirectory;

		    // キャッシュファイルの名前を作成
		    String fileName = "." + fileId + ".jpg";

		    File saveFile = new File(new File(dirPath), fileName);
		    String savePath = saveFile.getCanonicalPath();

		    FileOutputStream outStream = new FileOutputStream(saveFile);
		    // Writes at full JPEG quality; any exception along the way makes the method return
		    // null instead of the path.
		    bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		    outStream.close();
		    return savePath;
		} catch (Exception e) {
			return null;
		}
	}

	public static Bitmap decodeBitmap(
	        final File file,
	        final String decryptKey,
		    final BitmapFactory.Options options) {
	    FileInputStream fis = null;
	    Bitmap bmp = null;

	    try {
	    	// Only the file name suffix decides whether decryption is needed.
	    	if (file.getName().endsWith(".dog")) {
			    bmp = decodeDogFile(file, decryptKey, options);
	    	} else {
	            fis = new FileInputStream(file);
		    	bmp = BitmapFactory.decodeStream(fis, null, options);
	    	}
	    } catch (OutOfMemoryError e) {
	    	ErrorToast.showImageLoadError();
	    } catch (Exception e) {
	    	// ignore
	    } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
		}
    	return bmp;
	}

	public static Bitmap decodeDogFile(File file, final String decryptKey,
			final BitmapFactory.Options options) {

        RandomAccessFile rFile = null;
        int fileSize;
		Bitmap bmp = null;
	    try {
			rFile = new RandomAccessFile(file, "rw");
			fileSize = (int) rFile.length();
			// 先頭のこの長さだけが暗号化されている
			int encryptLen = 65536;
			if (fileSize < encryptLen) {
				encryptLen = fileSize / 16 * 16;
			}

	    	final byte[] fileBuffer = new byte[fileSize];
	    	final byte[] encodeBuffer = new byte[encryptLen];
	    	rFile.seek(0);
	    	rFile.read(encodeBuffer, 0, encryptLen);
	    	// Decryption takes decryptKey and the file name as inputs.
	    	final byte[] fileBufferDec = CryptoUtil.processAesBlock(encodeBuffer, Cipher.DECRYPT_MODE, decryptKey, file.getName());
	    	// The decrypted bytes fill the front of the buffer, and the plain remainder is read
	    	// from file offset encryptLen into the space right after them.
	    	System.arraycopy(fileBufferDec, 0, fileBuffer, 0, fileBufferDec.length);
	    	rFile.seek(encryptLen);
	    	rFile.read(fileBuffer, fileBufferDec.length, fileSize - fileBufferDec.length);
		    InputStream inStream = new ByteArrayInputStream(fileBuffer);
		    bmp = BitmapFactory.decodeStream(inStream, null, options);
		} catch (OutOfMemoryError e) {
			ErrorToast.showImageLoadError();
		} catch (Exception e) {
			// ignore
		} finally {
			if (rFile != null) {
				try {
					rFile.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	    return bmp;
	}

}
