/*
 * Serves local files to a media player over loopback HTTP, with one thread per connection. call()
 * binds the socket and loops on accept until shutdown() closes it. serve() reads the request line
 * and Range header and picks a body made of an in-memory head followed by the tail of the file. It
 * then writes only the requested byte window of that joined body. decryptionKey is used both for
 * movie-block decryption and for the HLS name mapping, and isHls, fixed at construction, chooses
 * among the three body layouts.
 */
package jp.co.brinevik.xplayer1.streaming;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import jp.co.brinevik.xplayer1.config.AppConfig;
import jp.co.brinevik.xplayer1.utility.CryptoUtil;
import jp.co.brinevik.xplayer1.utility.UrlEncoding;

/**
 * Local HTTP server on 127.0.0.1:10081 for playing downloaded files. The request path is the
 * url-encoded absolute path of the file (GET or HEAD, one request per connection, Range
 * "bytes=A-" or "bytes=A-B" answered with 206).
 * A movie (.dod) is sent from byte 1048576 on, with the 262144-byte block there decrypted in
 * memory unless it already starts with 00 00 00; the file itself is not changed.
 * In HLS mode the playlist (asked for as <fileId>.m3u8, stored as <fileId>.dod) is sent with each
 * segment and EXT-X-KEY URI pointed at its stored file (saveDirectory + encryptForHls(name, key) +
 * ".dod"); those files are sent as they are.
 * call() serves until shutdown() and may be submitted again afterwards.
 */
public final class FileServer implements Callable<Void> {

    /**
     * Start of the movie data within a .dod file; no bytes before this offset are ever sent.
     */
    private static final int HEADER_OFFSET = 1024 * 1024;

    /**
     * Largest head readMovieHeader reads; it is a multiple of 16, as the /16*16 rounding there
     * expects.
     */
    private static final int BLOCK_SIZE = 256 * 1024;

    /**
     * Group 1 is the first byte and group 2 the last, empty for an open end; a suffix form such as
     * bytes=-500 does not match, and the whole body is sent with 200.
     */
    private static final Pattern rangePattern = Pattern.compile("bytes=([0-9]+)-([0-9]*)");

    /**
     * Captures the text between the quotes of a URI attribute.
     */
    private static final Pattern keyUriPattern = Pattern.compile("URI=\"([^\"]*)\"");

    private final String decryptionKey;

    private final boolean isHls;

    /**
     * volatile because call() assigns it on the serving thread while shutdown() reads it from
     * another.
     */
    private volatile ServerSocket serverSocket;

    public FileServer(String decryptionKey, boolean isHls) {
        this.decryptionKey = decryptionKey;
        this.isHls = isHls;
    }

    @Override
    public Void call() throws IOException {
        // Setting reuse before bind lets a new call() take the port again while earlier
        // connections are still closing.
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 10081));
        // Published only after bind, so shutdown() never closes an unbound socket.
        serverSocket = server;
        try {
            while (true) {
                final Socket socket = server.accept();
                // A thread per connection keeps a long body transfer from holding up the next
                // accept.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }).start();
            }
        } catch (SocketException e) {
            // shutdown() closed the socket; any other failure is passed on.
            if (!server.isClosed()) {
                throw e;
            }
        }
        // Reached only after shutdown(), so the Future completes with null.
        return null;
    }

    public void shutdown() {
        try {
            if (serverSocket != null) {
                // Closing makes the blocked accept() in call() throw SocketException, which ends
                // its loop.
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            // Split into method, target and version; only the first two are used.
            String[] request = reader.readLine().split(" ");
            Matcher range = null;
            // Headers are read up to the blank line; if several Range lines arrive, the last one
            // is kept.
            for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine()) {
                // The true argument ignores case, so "range:" matches as well.
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    range = rangePattern.matcher(line);
                }
            }
            // The query string is dropped, so a target ending in a.dod?t=1 opens a.dod.
            String target = request[1];
            if (target.indexOf('?') >= 0) {
                target = target.substring(0, target.indexOf('?'));
            }
            // Uri.decode undoes the path encoding that localUrl applied, giving back the absolute
            // path.
            File file = new File(Uri.decode(target));
            boolean playlist = isHls && file.getName().endsWith(".m3u8");
            if (playlist) {
                // The player is handed <fileId>.m3u8; the downloader keeps the playlist as <fileId>.dod.
                file = new File(file.getPath().substring(0, file.getPath().length() - 5) + ".dod");
            }
            // Every path through this method must flush before returning, or the buffered bytes
            // never reach the socket.
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            // A missing path and a directory both get 404 with an empty body.
            if (!file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }

            // The body is head (in memory) followed by the file bytes from fileStart to the end.
            byte[] head;
            long fileStart;
            String contentType;
            if (playlist) {
                head = rewritePlaylist(file);
                // The whole rewritten playlist is the head, and fileStart at the file length
                // leaves no file bytes after it.
                fileStart = file.length();
                contentType = "application/vnd.apple.mpegurl";
            } else if (isHls) {
                head = new byte[0];
                fileStart = 0;
                contentType = "application/octet-stream";
            } else {
                head = readMovieHeader(file);
                // The file tail resumes right after the block the head replaced: with a
                // 262144-byte head, it starts at 1310720.
                fileStart = HEADER_OFFSET + head.length;
                contentType = "video/mp4";
            }
            // Example: a 10000000-byte movie gives head 262144 and fileStart 1310720, so total =
            // 262144 + 10000000 - 1310720 = 8951424.
            long total = head.length + file.length() - fileStart;

            long first = 0;
            long last = total - 1;
            // find() runs the pattern on the stored header line; a Range line that does not match
            // leaves partial false, and the full body goes out with 200.
            boolean partial = range != null && range.find();
            if (partial) {
                first = Long.parseLong(range.group(1));
                if (range.group(2).length() > 0) {
                    // An end past the body is clamped, e.g. bytes=0-99999999 on 8951424 bytes ends
                    // at 8951423.
                    last = Math.min(last, Long.parseLong(range.group(2)));
                }
                // A start at or past the end gets 416, with the body size given in Content-Range.
                if (first >= total) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return;
                }
            }
            StringBuilder header = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            header.append("Content-Type: ").append(contentType).append("\r\n");
            // Both ends are inclusive, so bytes=100-199 gives a length of 100.
            header.append("Content-Length: ").append(last - first + 1).append("\r\n");
            header.append("Accept-Ranges: bytes\r\n");
            if (partial) {
                header.append("Content-Range: bytes ").append(first).append("-").append(last).append("/").append(total).append("\r\n");
            }
            header.append("Connection: close\r\n\r\n");
            out.write(header.toString().getBytes(StandardCharsets.US_ASCII));

            // Any method other than GET gets the headers only.
            if ("GET".equals(request[0])) {
                long pos = first;
                // The part of the window inside head is copied first. Example: first 100, last
                // 299999 and head 262144 send head bytes 100 to 262143, that is 262044 bytes.
                if (pos < head.length) {
                    int len = (int) (Math.min(head.length - 1, last) - pos + 1);
                    out.write(head, (int) pos, len);
                    pos += len;
                }
                // Body position pos maps to file offset fileStart + pos - head.length, so in the
                // movie example pos 262144 maps to 1310720.
                if (pos <= last) {
                    RandomAccessFile raf = new RandomAccessFile(file, "r");
                    try {
                        raf.seek(fileStart + pos - head.length);
                        byte[] buffer = new byte[64 * 1024];
                        while (pos <= last) {
                            // Each read is capped at the buffer size and at the bytes still owed,
                            // so nothing past last is sent.
                            int read = raf.read(buffer, 0, (int) Math.min(buffer.length, last - pos + 1));
                            // The end of the file stops the loop even if the window is not yet
                            // filled.
                            if (read < 0) {
                                break;
                            }
                            out.write(buffer, 0, read);
                            pos += read;
                        }
                    } finally {
                        raf.close();
                    }
                }
            }
            // Pushes out the last buffered bytes before the socket is closed in finally.
            out.flush();
        } catch (Exception e) {
            // The player often closes a connection before the body ends, to seek or to stop.
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // Do Nothing.
            }
        }
    }

    /**
     * Reads the block at 1 MiB (262144 bytes, or less cut to 16-byte units for a shorter file) and
     * decrypts it unless it already starts with three zero bytes.
     */
    private byte[] readMovieHeader(File file) throws Exception {
        // Example sizes: a 10000000-byte file reads min(262144, 8951424) = 262144 bytes; a file of
        // 1048576 + 1000 bytes reads 1000 / 16 * 16 = 992.
        byte[] block = new byte[(int) Math.min(BLOCK_SIZE, file.length() - HEADER_OFFSET) / 16 * 16];
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(HEADER_OFFSET);
            raf.readFully(block);
        } finally {
            raf.close();
        }
        if (block[0] == 0 && block[1] == 0 && block[2] == 0) {
            return block;
        }
        // Both the key and the file's name go to processAesBlock. Its output becomes head, so its
        // length decides where the file tail resumes.
        return CryptoUtil.processAesBlock(block, Cipher.DECRYPT_MODE, decryptionKey, file.getName());
    }

    /**
     * Points each segment line and each EXT-X-KEY URI at the local URL of the stored file. The
     * segment name is the line as written, the key name the path of the key URI, as the
     * downloader names them.
     */
    private byte[] rewritePlaylist(File playlist) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(playlist), StandardCharsets.UTF_8));
        try {
            // Lines are rejoined with a newline, whatever line endings the stored file used.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                Matcher keyUri = keyUriPattern.matcher(line);
                if (line.startsWith("#EXT-X-KEY") && keyUri.find()) {
                    // Only the text inside the quotes is replaced. getPath drops any scheme, host
                    // and query, so k/key.bin?x=1 maps by k/key.bin.
                    line = line.substring(0, keyUri.start(1)) + localUrl(URI.create(keyUri.group(1)).getPath())
                            + line.substring(keyUri.end(1));
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Any other non-blank line that is not a tag is a segment URI and is replaced
                    // as a whole.
                    line = localUrl(line);
                }
                sb.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private String localUrl(String name) {
        // The name goes through encryptForHls, is placed in saveDirectory with .dod added, then is
        // path-encoded; serve() reverses only the encoding to find the file.
        return UrlEncoding.urlEncodePath(AppConfig.saveDirectory + CryptoUtil.encryptForHls(name, decryptionKey) + ".dod");
    }
}
