/*
 * Holds the path of one comic page, with a serial number that follows creation order.
 */
package jp.co.brinevik.xplayer1.content;

import java.util.concurrent.atomic.AtomicLong;

/**
 * コミックの1ページ（画像ファイルまたはzip内のエントリのパス）
 */
public class BookmarkItem implements java.io.Serializable {

    /**
     * Static and shared by all instances. It starts at 0 when the class loads, so ids are unique
     * only within one process; getAndIncrement keeps them distinct across threads.
     */
    private static final AtomicLong nextId = new AtomicLong();

    /** 生成順の通し番号 */
    private final long id = nextId.getAndIncrement();
    private String path = null;

    public final long getId() {
        return id;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getPath() {
        return path;
    }

    /**
     * getPath, getFilePath and getName all return the same path.
     */
    public final String getFilePath() {
        return path;
    }

    public final String getName() {
        return path;
    }
}
