/*
 * Holds the items of one list row.
 */
package jp.co.brinevik.xplayer1.content;

import java.util.ArrayList;

/**
 * 一覧の1行分のコンテンツ (本棚1段、またはリストの1件)
 */
public class ContentGroup {

    public final ArrayList<ContentItem> items = new ArrayList<ContentItem>();
}
