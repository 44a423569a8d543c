/*
 * Stand-in for the HLS (m3u8) playlist parser the app was built with, which is not available.
 * Own code, written from the app's callers. a_2: one media segment of a playlist.
 */
package a.a.a;

import java.net.URI;

public final class a_2 {

    private final String title;
    private final URI uri;
    private final d key;

    a_2(String title, URI uri, d key) {
        this.title = title;
        this.uri = uri;
        this.key = key;
    }

    /** The title after the comma of #EXTINF ("" if none), or null without #EXTINF. */
    public String a() {
        return title;
    }

    /** The segment URI as written in the playlist (relative URIs stay relative). */
    public URI b() {
        return uri;
    }

    /** The key in force for this segment, or null when it is not encrypted. */
    public d c() {
        return key;
    }
}
