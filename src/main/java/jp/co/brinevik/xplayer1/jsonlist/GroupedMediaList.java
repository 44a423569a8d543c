/*
 * Groups entries the same way as GroupedItemList but builds MediaEntry items. Its own index field
 * hides the parent's, so parse here fills only this class's TreeMap of GroupedMediaList children,
 * keyed by the first char of the kana.
 */
package jp.co.brinevik.xplayer1.jsonlist;

import java.util.TreeMap;

import jp.co.brinevik.xplayer1.content.MediaEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 先頭文字ごとにグループ化したリスト
// 内部的にMapを使ってる
public final class GroupedMediaList extends GroupedItemList<MediaEntry> {
    private TreeMap index = new TreeMap();

    /**
     * Overrides the parent parse with the same failure rule: a JSONException leaves earlier
     * entries added, and repeated calls append.
     */
    public final void parse( final String json ) throws JSONException {
        final JSONArray jsonArray = new JSONArray( json );
        final int last = jsonArray.length();
        for ( int ii = 0; ii < last; ii++ ) {
            final JSONObject member = jsonArray.getJSONObject( ii );
            final MediaEntry mediaItem = new MediaEntry();
            mediaItem.parseJson( member );
            this.add( mediaItem );
            final String kana = mediaItem.getKana();
            if ( kana != null && 0 != kana.length() ) {
                final String tag = kana.substring( 0, 1 );
                GroupedMediaList childMembers = null;
                if ( this.index.containsKey( tag ) ) {
                    childMembers = (GroupedMediaList) this.index.get( tag );
                } else {
                    childMembers = new GroupedMediaList();
                }
                childMembers.add( mediaItem );
                // Putting an existing key again stores the same child list; the put matters only
                // for a new key.
                this.index.put( tag, childMembers );
            }
        }
    }
}
