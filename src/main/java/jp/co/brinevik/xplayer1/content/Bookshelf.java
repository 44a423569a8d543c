/*
 * Holds one bookshelf row read from a Cursor and exposes it read-only.
 */
package jp.co.brinevik.xplayer1.content;

import android.database.Cursor;

/**
 * 本棚 (bookshelf_data の1行)
 */
public class Bookshelf {

    private int id = 0;
    private int no = 0;
    private String name = null;

    /**
     * BookshelfDao の列順 (ROWID, no, name) で読み込む
     */
    public final void loadFromCursor(Cursor cursor) {
        // Columns are read by position, not by name, so the query must select ROWID, no and name
        // in exactly this order.
        this.id = cursor.getInt(0);
        this.no = cursor.getInt(1);
        this.name = cursor.getString(2);
    }

    public final int getId() {
        return id;
    }

    public final int getNo() {
        return no;
    }

    public final String getName() {
        return name;
    }
}
