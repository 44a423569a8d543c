/*
 * Stand-in for the HLS (m3u8) playlist parser the app was built with, which is not available.
 * Own code, written from the app's callers. g: a parsed playlist. Reads #EXTM3U, #EXTINF,
 * #EXT-X-KEY (METHOD, URI) and the URI lines; other tags are skipped.
 */
package a.a.a;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class g {

    private final List<a_2> elements;

    private g(List<a_2> elements) {
        this.elements = elements;
    }

    /** Parses a playlist. The stream is read to its end but not closed. */
    public static g a(InputStream in) throws f {
        List<a_2> elements = new ArrayList<a_2>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        boolean header = false;
        String title = null;
        d key = null;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.replace("\uFEFF", "").trim();
                if (!header) {
                    if (!line.equals("#EXTM3U")) {
                        throw new f("Not an m3u8 playlist: first line is [" + line + "]");
                    }
                    header = true;
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma < 0 ? "" : line.substring(comma + 1).trim();
                } else if (line.startsWith("#EXT-X-KEY:")) {
                    key = key(line.substring("#EXT-X-KEY:".length()));
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    elements.add(new a_2(title, uri(line), key));
                    title = null;
                }
            }
        } catch (IOException e) {
            throw new f("Playlist read error: " + e.getMessage(), e);
        }
        if (!header) {
            throw new f("Empty playlist");
        }
        return new g(elements);
    }

    /** The media segments in playlist order. */
    public List<a_2> a() {
        return elements;
    }

    /** Reads an attribute list such as METHOD=AES-128,URI="key.bin",IV=0x...; null for METHOD=NONE. */
    private static d key(String attributes) throws f {
        String method = null;
        String uri = null;
        // Splits on the commas outside quoted values.
        for (String attribute : attributes.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            int eq = attribute.indexOf('=');
            if (eq < 0) {
                throw new f("Malformed #EXT-X-KEY attribute [" + attribute + "]");
            }
            String name = attribute.substring(0, eq).trim();
            String value = attribute.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (name.equals("METHOD")) {
                method = value;
            } else if (name.equals("URI")) {
                uri = value;
            }
        }
        if (method == null) {
            throw new f("#EXT-X-KEY without METHOD");
        }
        if (method.equals("NONE")) {
            return null;
        }
        if (uri == null) {
            throw new f("#EXT-X-KEY without URI");
        }
        return new d(method, uri(uri));
    }

    private static URI uri(String text) throws f {
        try {
            return new URI(text);
        } catch (URISyntaxException e) {
            throw new f("Malformed URI [" + text + "]", e);
        }
    }
}
