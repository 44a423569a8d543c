/*
 * Stand-in for the HLS (m3u8) playlist parser the app was built with, which is not available.
 * Own code, written from the app's callers. d: the #EXT-X-KEY that applies to a segment.
 */
package a.a.a;

import java.net.URI;

public final class d {

    private final String method;
    private final URI uri;

    d(String method, URI uri) {
        this.method = method;
        this.uri = uri;
    }

    /** The key URI as written in the playlist. */
    public URI a() {
        return uri;
    }

    /** The METHOD attribute, e.g. "AES-128". */
    public String b() {
        return method;
    }
}
