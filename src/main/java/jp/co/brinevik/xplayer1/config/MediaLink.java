/*
 * Plain mutable holder for one link entry: a title, subtitle, java.net.URI and path string, each
 * null until its setter runs; setters store any value, null included, without checks.
 */
package jp.co.brinevik.xplayer1.config;

import java.net.URI;

// リンク項目
public final class MediaLink {
    private String title;
    private String subtitle;
    private URI uri;
    private String path;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUri(URI uri) {
        this.uri = uri;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final URI getUri() {
        return uri;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }
}
