/*
 * Stand-in for the HLS (m3u8) playlist parser the app was built with, which is not available.
 * Own code, written from the app's callers. f: the checked exception for an unreadable playlist.
 */
package a.a.a;

public class f extends Exception {

    public f(String message) {
        super(message);
    }

    public f(String message, Throwable cause) {
        super(message, cause);
    }
}
