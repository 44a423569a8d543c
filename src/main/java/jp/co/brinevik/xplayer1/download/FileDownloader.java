/*
 * Downloads an HTTP entity into a plain temp file while holding an exclusive file lock. It then
 * replaces the target by deleting it and renaming the temp file. The read loop works like the
 * document-tree downloader's: a check from time to time whether downloading is allowed, a
 * comparison with the shared cancel key on every read, and progress reports in increments. Any
 * exception deletes both files and is rethrown. The finally block releases the lock and then
 * closes the channel, the stream and the HTTP channel, ignoring their close errors.
 */
package jp.co.brinevik.xplayer1.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.RetryCounter;

import org.apache.http.HttpEntity;

/**
 * 通常のファイルへダウンロードを行うクラス
 */
final class FileDownloader extends Downloader {

    
    /**
     * Releases the lock only when it is non-null and still valid. An IOException from release goes
     * to the caller, which logs it.
     */
    private static void releaseLock(FileLock lock) throws IOException {
        if (lock != null) {
            if (lock.isValid()) {
                lock.release();
            }
        }
    }
    

    /**
     * Checks only the first two arguments, skipping nulls and files that do not exist, and ignores
     * the delete results.
     */
    private static void deleteFiles(File... files) {
        for (int i = 0; i < 2; i++) 
        {
            File file = files[i];
            if (file != null) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }
    

    /*** {@inheritDoc} */
    @Override
    public final void download(Context context, ContentItem item, HttpEntity entity, File tempFile, File targetFile, ProgressListener progressListener) throws IOException, DownloadException, WifiException {

        final long maxBytes = entity.getContentLength();

        ReadableByteChannel httpReadChannel = null;
        FileChannel fileWriteChannel = null;
        FileOutputStream fileOutputStream = null;
        FileLock fileLock = null;

        boolean success = false;

        try {

            // 空の一時ファイルを作成
            if (tempFile.exists()) {
                // Makes sure an empty temp file exists. An existing one is deleted and created
                // again, and success is false if either step fails. For example, if delete returns
                // true but createNewFile returns false, IOException is thrown.
                success = tempFile.delete() && tempFile.createNewFile();
            } else {
                success = tempFile.createNewFile();
            }

            if (!success)
                throw new IOException("Empty file creation failed.");

            httpReadChannel = Channels.newChannel(entity.getContent());
            // append false truncates the file, and the lock is taken on this stream's channel.
            fileOutputStream = new FileOutputStream(tempFile, false);
            fileWriteChannel = fileOutputStream.getChannel();

            if (fileWriteChannel.isOpen()) {
                // tryLock does not wait. If another program holds the lock it returns null, which
                // the next check turns into IOException. An overlapping lock held in this same JVM
                // throws OverlappingFileLockException, which goes to the catch block.
                fileLock = fileWriteChannel.tryLock();
            }

            if (fileLock == null || !fileLock.isValid())
                throw new IOException("File lock failure.");

            int bufferSize = 64 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            buffer.clear();

            long written = 0;

            // Both counters are built with (50, 50). The Wi-Fi check and the progress report run
            // only when incrementAndCheck returns true, and the counter is reset afterwards.
            RetryCounter wifi = new RetryCounter(50, 50);
            RetryCounter progress = new RetryCounter(50, 50);
            while (-1 != httpReadChannel.read(buffer)) {

                if (wifi.incrementAndCheck()) {
                    if (!canDownload(context)) {
                        // WiFi接続環境が有効ではない
                        throw new WifiException("Wifi connection error.");
                    }
                    wifi.reset();
                }

                // On a match, the shared cancel setting is cleared so it does not stop later
                // downloads, and then the method aborts. The catch block deletes both files.
                if (item.getContentKey().equals(AppConfig.getInstance().getDownloadCancelKey())) {
                    // 処理中断要求
                    AppConfig.getInstance().setDownloadCancel(null, null);
                    throw new DownloadException("Cancel processing with interrupt request.");
                }

                buffer.flip();

                while (buffer.hasRemaining()) {
                    written += fileWriteChannel.write(buffer);
                }

                buffer.clear();

                // written counts the bytes since the last report and is reset after each one, so
                // listeners receive increments. The call after the loop sends the rest.
                if (progress.incrementAndCheck()) {
                    progressListener.onProgress(item, written);
                    written = 0;
                    progress.reset();
                }
            }

            progressListener.onProgress(item, written);

            // File.renameTo can fail when the destination exists, so the target is deleted first.
            // If that delete fails, the method aborts with IOException.
            if (targetFile.exists()) {
                success = targetFile.delete();
                if (!success) {
                    throw new IOException("File deletion failure.");
                }
            }

            success = tempFile.renameTo(targetFile);
            if (!success)
                throw new IOException("File rename failed. change file name ["
                        + targetFile + "]");

        } catch (Exception e) {
            LogUtil.logError("happened Exception.message==[" + e.getMessage()
                    + "]", e);
            deleteFiles(tempFile, targetFile);
            throw e;
        } finally {

            // The lock is released before the channel and stream are closed, while its channel is
            // still open.
            if (fileLock != null) {
                // ------------------
                // 排他ロックを解除
                // ------------------
                try {
                    releaseLock(fileLock);
                } catch (IOException e) {
                    LogUtil.logError("happened IOException.message==["
                            + e.getMessage() + "]", e);
                }
            }

            if (fileWriteChannel != null) {
                if (fileWriteChannel.isOpen()) {
                    try {
                        fileWriteChannel.close();
                    } catch (IOException ignored) {}
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {}
            }

            if (httpReadChannel != null) {
                if (httpReadChannel.isOpen()) {
                    try {
                        httpReadChannel.close();
                    } catch (IOException ignored) {}
                }
            }
        }
    }

}
