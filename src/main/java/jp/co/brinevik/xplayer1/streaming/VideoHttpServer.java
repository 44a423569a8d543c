/*
 * Serves one encrypted movie over HTTP on the loopback interface, so a local player can read it as
 * a plain 3GPP stream. serve runs a selector loop that accepts connections and reads each request
 * into a 256 KiB buffer attached to its key. It then runs a ClientHandler on the same thread. The
 * handler parses the request line and an optional Range header, and fetches the matching span of
 * the source past its 1 MiB head. It answers 200 or 206, decrypts the first 256 KiB block of the
 * movie with the stored keys, and forwards everything after that block as received. call runs
 * serve, and stop closes the listening channel and the selector.
 */
package jp.co.brinevik.xplayer1.streaming;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.brinevik.xplayer1.utility.CryptoUtil;

/**
 * Implements Callable so serve can run on an executor thread; the value it yields is the port.
 */
public final class VideoHttpServer implements Callable {

    /**
     * The loopback port serve binds to; every constructor leaves it at 10081.
     */
    int port = 10081;

    /**
     * stop cancels each Future held here with interruption.
     */
    private ArrayList futures = new ArrayList(10);

    Selector selector = null;

    /** The movie streamed: a stored .dod (a 1 MiB head, then the movie) at this url. */
    private String sourceUrl;

    /**
     * decrypt tries these keys in insertion order; the two-argument constructor adds the one key
     * it is given.
     */
    private final ArrayList<String> keys = new ArrayList<String>();

    ServerSocketChannel serverChannel = null;

    /**
     * One handler is built per readable event; it answers a single request and closes that
     * client's channel in its finally block on every path.
     */
    final class ClientHandler implements Callable {
        private final Charset charset = Charset.forName("US-ASCII");

        /**
         * Only the first bufferSize bytes of the movie are decrypted. handle sizes its read array
         * from the attachment's limit, but its read loop counts down from bufferSize, so serve
         * must allocate exactly this many bytes per connection.
         */
        private final int bufferSize = 256*1024;

        private final Pattern requestPattern;

        private final Pattern rangePattern;

        private final String notFoundResponse;

        SelectionKey key;

        public ClientHandler(SelectionKey key) {
            // "GET /abc HTTP/1.1" gives method "GET", fileId "abc" and version "1.1"; the path is
            // taken whole after the slash, up to the next whitespace.
            requestPattern = Pattern.compile("^(GET|HEAD)\\s\\/([\\S]+)\\sHTTP\\/([0-9.]+)$");

            // "Range: bytes=500-999" gives groups "500" and "999". With "Range: bytes=500-", group
            // 2 is null. The match is case-sensitive and expects exactly one whitespace character
            // after the colon.
            rangePattern = Pattern.compile("^Range:\\sbytes=([0-9]+)-([0-9]+)*$");

            notFoundResponse = "HTTP/1.1 404 File Not Found\r\n" + "\r\n";

            this.key = key;
        }

        // Tries each key until the first three bytes decrypt to zero; returns null if none matches.
        private byte[] decrypt(byte[] data, String fileId) 
          throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, 
          BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            String.format("before 0[%x] 1[%x] 2[%x] 9[%x] 10[%x] 11[%x] 12[%x]",
                    data[0], data[1], data[2], data[3],
                    data[9], data[10], data[11], data[12]);

            // A block that already starts with three zero bytes is taken as plain and returned
            // unchanged, without trying any key.
            if (data[0] == 0 && data[1] == 0 && data[2] == 0) {
                return data;
            }

            byte[] dec = null;
            for (String key : keys) {
                dec = CryptoUtil.processAesBlock(data, Cipher.DECRYPT_MODE, key, fileId);
                
                String.format("after 0[%x] 1[%x] 2[%x] 8[%x] 9[%x] 10[%x] 11[%x]",
                        dec[0], dec[1], dec[2], dec[3],
                        dec[9], dec[10], dec[11], dec[12] );

                if (dec[0] == 0 && dec[1] == 0 && dec[2] == 0) {
                    break;
                }
                // Resetting after each failed key means that if the last key also fails, the
                // method returns null rather than a wrongly decrypted block.
                dec = null;
            }
            return dec;
        }

        /**
         * Always returns null; the answer goes straight to the key's channel, and the finally
         * block closes that channel whether the request succeeds, is refused or fails.
         */
        public final Void handle() throws Exception{
            String method = null;
            String fileId = null;
            SocketChannel chan = null;
            String response = null;
            int rangeBegin = -1;
            int rangeEnd = -1;

            try {
                chan = (SocketChannel)key.channel();

                // The attachment holds the bytes serve just read; flip turns the written region
                // into the readable one so it can be copied out.
                ByteBuffer inBuffer = (ByteBuffer)key.attachment();
                inBuffer.flip();
                byte[] buf = new byte[inBuffer.limit()];
                inBuffer.get(buf);

                BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf)));

                // Parsing stops at the first Range line, so the request line must come before it
                // to be recognised.
                for (String line = null; (line = reader.readLine()) != null;) {
                    Matcher matcher = requestPattern.matcher(line);
                    if (matcher.matches()) {
                        method = matcher.group(1);
                        fileId = matcher.group(2);
                        String version = matcher.group(3);
                        continue;
                    }
                    matcher = rangePattern.matcher(line);
                    if (matcher.matches()) {
                        String beginRange = matcher.group(1);
                        String endRange = matcher.group(2);
                        try {
                            rangeBegin = Integer.parseInt(beginRange);
                            rangeEnd = Integer.parseInt(endRange);
                        } catch(NumberFormatException ex) {
                            ex.printStackTrace();
                            rangeEnd = -1;
                        }
                        break;
                    }
                }

                // Cleared so the same direct buffer can carry body bytes later in this method.
                inBuffer.clear();

                String.format("fileId[%s]", fileId);
                
                CharBuffer outBuffer = CharBuffer.allocate(1024);

                // Without a matching GET or HEAD line, the client gets a 404 and nothing is
                // fetched from the source.
                if (method == null || fileId == null) {
                    response = notFoundResponse;
                    outBuffer.put(response);
                    outBuffer.flip();
                    chan.write(charset.encode(outBuffer));
                    return null;
                }

                String url = sourceUrl;

                String.format("url[%s]", url);

                SimpleDateFormat df = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                String date = df.format(new Date());
                // Expires is one hour (3600 × 1000 ms) after Date; both use the HTTP date layout
                // in GMT.
                String expires = df.format(new Date(System.currentTimeMillis() + 3600 * 1000));

                // The source from the first byte needed to the last (at least the encrypted block); its
                // Content-Range gives the movie's length.
                URLConnection source = new URL(url).openConnection();
                // With no Range header, the source request is "bytes=1048576-". For "bytes=0-1" it
                // is "bytes=1048576-1310719", which is still the whole first block so it can be
                // decrypted. For "bytes=300000-399999" it is "bytes=1348576-1448575", which skips
                // the encrypted block entirely.
                source.setRequestProperty("Range", "bytes=" + (1024 * 1024 + (rangeBegin >= bufferSize ? rangeBegin : 0)) + "-"
                        + (rangeEnd > 0 ? String.valueOf(1024 * 1024 + Math.max(rangeEnd, bufferSize - 1)) : ""));
                InputStream inStream = source.getInputStream();
                String sourceRange = source.getHeaderField("Content-Range");
                // The source must answer with a Content-Range header. For "bytes
                // 1048576-1310719/5242880", movieLength is 5242880 − 1048576 = 4194304.
                long movieLength = Long.parseLong(sourceRange.substring(sourceRange.indexOf('/') + 1)) - 1024 * 1024;
                if (rangeBegin >= 0 && rangeEnd < 0) {
                    // "bytes=A-" asks for the rest of the movie.
                    rangeEnd = (int) movieLength - 1;
                }

                boolean startRange = false;
                // rangeEnd must be above zero, so "bytes=0-0" is answered as a full 200 rather
                // than a 206.
                if (rangeBegin >= 0 && rangeEnd > 0) {
                    startRange = true;  // range access.
                }

                // The 200 answer carries no Content-Length; with Connection: close, the client
                // learns where the body ends when the finally block closes the socket.
                if (!startRange) {
                    outBuffer.append("HTTP/1.1 200 OK\r\n");
                    outBuffer.append(String.format("Date: %s\r\n", date));
                    outBuffer.append(String.format("Accept-Ranges: bytes\r\n"));
                    outBuffer.append(String.format("Content-Disposition: inline; filename=\"%s\"\r\n", fileId + ".3gp"));
                    outBuffer.append(String.format("Last-Modified: %s\r\n", date));
                    outBuffer.append(String.format("Etag: \"%s\"\r\n", CryptoUtil.hash(fileId)));
                    outBuffer.append(String.format("Expires: %s\r\n", expires));
                    outBuffer.append("Cache-Control: no-cache\r\n");
                    outBuffer.append("Connection: close\r\n"); //keep-alive | close
                    outBuffer.append("Content-Type: video/3gpp\r\n");   //3gp file.
                    outBuffer.append("\r\n");
                    outBuffer.flip();
                    String out1 = outBuffer.toString();
                    ByteBuffer bbuf = charset.encode(outBuffer);
                    // The socket is non-blocking, so a write may take only part of the buffer; the
                    // loop retries until the headers are sent or the peer disconnects.
                    while (bbuf.hasRemaining() && chan.isConnected()) {
                        chan.write(bbuf);
                    }
                } else {
                    outBuffer.append("HTTP/1.1 206 Partial Content\r\n");
                    outBuffer.append(String.format("Accept-Ranges: bytes\r\n"));
                    // The offsets here are movie offsets as the client asked for them, not the
                    // source offsets shifted by 1 MiB.
                    outBuffer.append(String.format("Content-Range: bytes %d-%d/%d\r\n", rangeBegin, rangeEnd, movieLength));
                    outBuffer.append(String.format("Content-Disposition: inline; filename=\"%s\"\r\n", fileId + ".3gp"));
                    outBuffer.append(String.format("Last-Modified: %s\r\n", date));
                    outBuffer.append(String.format("Content-Length: %d\r\n", rangeEnd - rangeBegin + 1));
                    outBuffer.append(String.format("Etag: \"%s\"\r\n", CryptoUtil.hash(fileId)));
                    outBuffer.append(String.format("Expires: %s\r\n", expires));
                    outBuffer.append("Cache-Control: no-cache\r\n");
                    outBuffer.append("Connection: close\r\n");  //  keep-alive | close
                    outBuffer.append("Content-Type: video/3gpp\r\n");
                    outBuffer.append("\r\n");
                    outBuffer.flip();
                    String out2 = outBuffer.toString();
                    ByteBuffer bbuf = charset.encode(outBuffer);
                    while (bbuf.hasRemaining() && chan.isConnected()) {
                        chan.write(bbuf);
                    }
                }
                inBuffer.clear();

                // When the range starts past the encrypted block, the source stream already begins
                // at 1 MiB + rangeBegin. Nothing is decrypted, and the loop below forwards those
                // bytes unchanged.
                if (rangeBegin >= bufferSize) {
                    String.format("resume url[%s]", url + "?resume=" + rangeBegin);
                    ByteBuffer bbuf = charset.encode(outBuffer);
                    while (bbuf.hasRemaining()) {
                        chan.write(bbuf);
                    }
                    bbuf.clear();
                    outBuffer.clear();
                } else {

                    // inBuffer was cleared, so its limit equals its capacity, which is bufferSize.
                    byte[] inByteBuf = new byte[inBuffer.limit()];

                    int sz = bufferSize;
                    // read may return fewer bytes than asked, so reading continues until exactly
                    // bufferSize bytes of the block are in the array.
                    while (sz > 0) {
                        int readLen = inStream.read(inByteBuf, bufferSize - sz, sz);
                        sz -= readLen;
                    }
                    String.format("enc data length [%d]", inByteBuf.length);
                    // If no key fits, decrypt returns null and the next line throws. serve then
                    // catches the exception and closes this connection.
                    inByteBuf = decrypt(inByteBuf, fileId + ".dod");

                    // For "bytes=100-199", blockEnd is 200, and bytes 100 to 199 (100 bytes) go
                    // out. For an open or large range, the whole 262144-byte block is sent.
                    int blockEnd = rangeEnd < 0 ? inByteBuf.length : Math.min(inByteBuf.length, rangeEnd + 1);
                    if (rangeBegin <= 0) {
                        inBuffer.put(inByteBuf, 0, blockEnd);
                    } else {
                        inBuffer.put(inByteBuf, rangeBegin, blockEnd - rangeBegin);
                    }

                    ByteBuffer bbuf = charset.encode(outBuffer);
                    while (bbuf.hasRemaining()) {
                        chan.write(bbuf);
                    }
                    inBuffer.flip();
                    // Each write attempt is followed by a 100 ms pause. A write that fails ends
                    // the request, and the finally block closes the socket.
                    while (inBuffer.hasRemaining()) {
                        try {
                            int wsize = chan.write(inBuffer);
                            String.format("write enc data. size[%d]", wsize);
                            Thread.sleep(100);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    }
                    bbuf.clear();
                    outBuffer.clear();
                    inBuffer.clear();
                }
                // Forwards whatever the source has beyond what was already consumed. For a range
                // that ends inside the first block, the source request ended there too, so this
                // read finds the stream at its end at once.
                ReadableByteChannel inChan = Channels.newChannel(inStream);
                inBuffer.clear();
                try {
                    int len = 0;

                    while ((len = inChan.read(inBuffer)) > 0) {
                        inBuffer.flip();
                        while (inBuffer.hasRemaining()) {
                            int wsize = chan.write(inBuffer);
                            String.format("write data. size[%d]", wsize);
                            Thread.sleep(100);
                        }
                        inBuffer.clear();
                    }
                } catch(ClosedByInterruptException ex) {
                    if (inChan != null) {
                        inChan.close();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            } catch(Exception e) {
                throw e;
            } catch(OutOfMemoryError e) {
                System.gc();
                throw new Exception(e);
            } finally {
                // Runs on every path, so the client socket is closed after each answer, including
                // after a 404.
                if (chan.isConnectionPending()) {
                    chan.finishConnect();
                }
                if (chan.isConnected()) {
                    chan.close();
                }
            }
            return null;
        }

        @Override
        public final Object call() throws Exception {
            try {
                return this.handle();
            }
            finally {
            }
        }
    }

    public VideoHttpServer() {
    }

    /**
     * Sets port to the same value as the field's initialiser.
     */
    public VideoHttpServer(byte dummy) {
        port = 10081;
    }

    /**
     * Chains to the byte constructor for the port, then records the source and the single key that
     * decrypt will try.
     */
    public VideoHttpServer(String sourceUrl, String key) {
        this((byte) 0);
        this.sourceUrl = sourceUrl;
        keys.add(key);
    }

    /**
     * Blocks the calling thread until select returns 0 or the selector is closed; it returns the
     * port it served on.
     */
    private Integer serve() throws IOException {
        selector = Selector.open();
        serverChannel = ServerSocketChannel.open();

        serverChannel.configureBlocking(false);
        // Loopback only: the decrypted movie is for this device's player alone.
        serverChannel.socket().bind(new InetSocketAddress("127.0.0.1", port));
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);

        Executors.newFixedThreadPool(5);

        while(selector.select() > 0) {
            Iterator it = selector.selectedKeys().iterator();
            while(it.hasNext()) {
                SelectionKey key = (SelectionKey)it.next();
                // Removed from the selected set so the same event is not processed again on the
                // next pass.
                it.remove();

                if (!key.isValid()) {
                    continue;
                }

                if (key.isAcceptable()) {
                    ServerSocketChannel keyChan = (ServerSocketChannel)key.channel();
                    SocketChannel chan = keyChan.accept();
                    if (chan != null) {
                        chan.configureBlocking(false);
                        // The per-connection buffer is sized to match bufferSize; handle depends
                        // on that match.
                        ByteBuffer inBuf = ByteBuffer.allocateDirect(1024*256);
                        chan.register(key.selector(), SelectionKey.OP_READ, inBuf);
                    }
                } else if (key.isReadable()) {
                    SocketChannel chan = (SocketChannel)key.channel();
                    // handle parses only what has accumulated in the attachment so far, and runs
                    // after the first read that returns data.
                    int bytesRead = chan.read((ByteBuffer)key.attachment());
                    switch (bytesRead) {
                        case -1:
                            chan.close();
                            break;
                        case  0:
                            break;
                        default:
                            // The handler runs on the selector thread, so the whole response is
                            // streamed before any other key is served.
                            ClientHandler clientHandler = new ClientHandler(key);
                            try {
                                clientHandler.handle();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                key.cancel();
                                // Only this client's connection ends; the server goes on accepting.
                                chan.close();
                            }
                    }
                }
            }
        }
        return port;
    }

    /**
     * Does not wait for serve to return; errors from closing are printed and ignored, so the
     * futures are cancelled either way.
     */
    public final void stop() {
        try {
            if (serverChannel != null) {
                if (serverChannel.isOpen()) {
                    serverChannel.close();
                }
            }
            // Closing the selector wakes the serving thread from select and frees the port.
            if (selector != null) {
                selector.close();
            }
        } catch( Exception ex) {
            ex.printStackTrace();
        }

        Iterator it = futures.iterator();
        while (it.hasNext()) {
            Future f = (Future)it.next();
            f.cancel(true);
        }
    }
    
    /**
     * Entry point when this server is submitted to an executor; it runs serve on that thread.
     */
    public final Object call() throws IOException {
        try {
            return this.serve();
        } finally {
        }
    }
}
