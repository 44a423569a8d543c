package jp.co.brinevik.xplayer1;

/**
 * 一覧のタブで選ぶコンテンツタイプ
 */
public final class ContentCategry {

    /** すべて */
    public static final String CONTENT_ALL = "all";
    /** 動画 */
    public static final String CONTENT_MOVIE = "movie";
    /** コミック */
    public static final String CONTENT_MANGA = "comic";
}
