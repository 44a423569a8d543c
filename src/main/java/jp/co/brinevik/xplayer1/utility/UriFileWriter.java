package jp.co.brinevik.xplayer1.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Opens a content Uri "rw". The channel starts as an input channel and is swapped for an output
 * channel on the first write.
 */
public final class UriFileWriter {

    private ParcelFileDescriptor descriptor;
	private FileChannel channel;
    private long position;
	private boolean readable;

	public UriFileWriter(Uri uri, Context context) {

		// If opening fails, readable stays false and channel stays null.
		try {
			descriptor = context.getContentResolver().openFileDescriptor(uri, "rw");
			channel = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
			readable = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the number of bytes written and throws on failure, so callers draining a buffer in a
	 * loop stop. The position starts at 0 and is carried across calls.
	 */
	public final int write(ByteBuffer buffer) throws IOException {

        int writeBytes = -1;
		// A Uri that could not be opened has no descriptor to write to.
		if (descriptor == null) {
			throw new FileNotFoundException("not opened");
		}
		if (readable) {
			try {
				channel.close();
				channel = new FileOutputStream(descriptor.getFileDescriptor()).getChannel();
	
				readable = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// write.
        try {
			channel.position(position);
	        writeBytes = channel.write(buffer);
	        position = channel.position();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
        
        return writeBytes;
	}
	
	public void close() {
		try {
			channel.close();
			descriptor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a quality-100 JPEG through the same descriptor.
	 */
	public void writeBitmap(Bitmap bmp) {
		if (descriptor == null) {
			return;
		}
        FileOutputStream outStream = new FileOutputStream(descriptor.getFileDescriptor());
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
	}

}
