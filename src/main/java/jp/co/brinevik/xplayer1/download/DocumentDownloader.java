/*
 * Streams an HTTP entity into a temporary file in the document tree and then renames it to the
 * target name. During the read loop it checks from time to time whether downloading is still
 * allowed. On every read it compares the item's key with the shared cancel key in AppConfig.
 * Progress is reported as the bytes written since the last report. On any exception, both the temp
 * file and the target file are passed to deleteFile before the exception is rethrown.
 */
package jp.co.brinevik.xplayer1.download;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.content.ContentItem;
import jp.co.brinevik.xplayer1.utility.LogUtil;
import jp.co.brinevik.xplayer1.utility.DocumentTreeHelper;
import jp.co.brinevik.xplayer1.utility.RetryCounter;
import jp.co.brinevik.xplayer1.utility.UriFileWriter;

import org.apache.http.HttpEntity;

/**
 * SDカード上のファイルへダウンロードを行うクラス
 */
final class DocumentDownloader extends Downloader {

    
    /**
    * 書き込み先のファイルを作成し、書き込み用のオブジェクトを取得します。
    *
    * @param storage 親ディレクトリ
    * @param targetFile 作成するファイル
    * @return 書き込み用のオブジェクト
    * @throws jp.co.brinevik.xplayer1.download.NoSpaceException 空き容量が不足している場合
    * @throws jp.co.brinevik.xplayer1.download.SdCardException SDカードにアクセスできない場合
    */
   private static UriFileWriter openOutput(DocumentTreeHelper storage, File targetFile) throws NoSpaceException, SdCardException {

       DocumentFile document = null;
       // Calls replaceFile until incrementAndCheck returns true, and waits 3 seconds after each
       // null result. The number of attempts comes from RetryCounter's default constructor.
       RetryCounter retry = new RetryCounter();

       while (!retry.incrementAndCheck()) {
           document = storage.replaceFile(targetFile);
           if (document != null)
               break;
           try {
               Thread.sleep(3000);
           } catch (InterruptedException ignored) {
           }
       }

       // If no document was obtained after all attempts, this is reported as an SD card access
       // failure.
       if (document == null) {
           // ------------------
           // リトライ内で取得できないのは異常
           // ------------------
           throw new SdCardException("Failed to access the SD card.");
       }

       UriFileWriter writer = storage.getDocumentWrapper(document.getUri());
       // A null writer for a document that was created is reported as NoSpaceException instead.
       if (writer == null)
           throw new NoSpaceException("There is not enough free space.");

       return writer;
   }

   
    /**
     * 指定されたファイルを削除します。
     *
     * @param storage 削除に使用するヘルパー
     * @param files 削除するファイル
     */
    private static void deleteFiles(DocumentTreeHelper storage, File... files) {
        // Only the first two arguments are examined, matching the two-file call in download, and
        // null entries are skipped.
        for (int i = 0; i < 2; i++) {
            File entry = files[i];
            if (entry != null) {
                storage.deleteFile(entry);
            }
        }
    }
    

    /*** {@inheritDoc} */
    @Override
    public final void download(Context context, ContentItem item, HttpEntity entity, File tempFile, File targetFile, ProgressListener progressListener) throws IOException, DownloadException, WifiException {

        final long maxBytes = entity.getContentLength();

        long written = 0;
        UriFileWriter fileWriteChannel = null;
        ReadableByteChannel httpReadChannel = null;
        DocumentTreeHelper storage = new DocumentTreeHelper(context);// SD

        try {

            // Removes any leftover temp file first, so openOutput replaces it with a new document.
            storage.deleteFile(tempFile);

            fileWriteChannel = openOutput(storage, tempFile);

            httpReadChannel = Channels.newChannel(entity.getContent());


            int bufferSize = 64 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            buffer.clear();

            // Both counters are built with (50, 50). The Wi-Fi check and the progress report run
            // only on reads where incrementAndCheck returns true, and the counter is then reset.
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

                // Checked on every read. On a match, the shared cancel setting is cleared so later
                // downloads are not stopped, and then DownloadException is thrown. The catch block
                // turns that into deleting both files.
                if (item.getContentKey().equals(AppConfig.getInstance().getDownloadCancelKey())) {
                    // 処理中断要求
                    AppConfig.getInstance().setDownloadCancel(null, null);
                    throw new DownloadException("Cancel processing with interrupt request.");
                }

                // flip exposes the bytes just read, and the inner loop writes until none remain.
                // clear then prepares the buffer for the next read.
                buffer.flip();
                while (buffer.hasRemaining()) {
                    written += fileWriteChannel.write(buffer);
                }
                buffer.clear();

                // written holds the bytes since the last report and is reset to zero after each
                // one, so onProgress receives increments. The call after the loop sends the
                // remainder, which may be 0.
                if (progress.incrementAndCheck()) {
                    progressListener.onProgress(item, written);
                    written = 0;
                    progress.reset();
                }
            }

            progressListener.onProgress(item, written);

            // The rename uses plain names inside the tree. If it fails, the temp file is removed
            // and IOException is thrown.
            if (!storage.renameFile(tempFile.getName(), targetFile.getName())) {
                storage.deleteFile(tempFile);
                throw new IOException("File rename failed.");
            }

        } catch (Exception e) {
            LogUtil.logError("happened Exception.message==[" + e.getMessage() + "]", e);
            // Runs for every failure, including cancel and loss of Wi-Fi.
            deleteFiles(storage, tempFile, targetFile);
            throw e;
        } finally {


            // The writer is closed outside any try, so a failure on close propagates. Close errors
            // from the HTTP channel are ignored.
            if (fileWriteChannel != null) {
                fileWriteChannel.close();
            }

            if (httpReadChannel != null) {
                if (httpReadChannel.isOpen()) {
                    try {
                        httpReadChannel.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
