/*
 * Parses a JSON array of objects into CastMember entries appended to this list. Each entry is also
 * filed into a TreeMap of child lists keyed by the first character of its kana reading.
 */
package jp.co.brinevik.xplayer1.jsonlist;

import java.util.TreeMap;

import jp.co.brinevik.xplayer1.content.CastMember;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 先頭文字ごとにグループ化したリスト
// 内部的にMapを使ってる
public class GroupedItemList<T> extends EntryList<T> {
    private TreeMap index = new TreeMap();

    /**
     * Malformed JSON or a non-object element throws JSONException, and entries parsed before it
     * stay added; the list is never cleared, so repeated calls append.
     */
    public void parse( final String json ) throws JSONException {
        final JSONArray jsonArray = new JSONArray( json );
        final int last = jsonArray.length();
        for( int ii = 0; ii < last; ++ii ) {
            final JSONObject member = jsonArray.getJSONObject( ii );
            final CastMember castMember = new CastMember();
            castMember.parseJson( member );
            // The cast to T is unchecked under erasure, so each element is a CastMember whatever T
            // is.
            this.add( (T) castMember );
            final String kana = castMember.getKana();
            // Entries with null or empty kana stay out of the index; otherwise the key is the
            // first UTF-16 char, so kana "あいだ" is filed under "あ".
            if( kana != null && 0 != kana.length() ) {
                final String tag = kana.substring( 0, 1 );
                GroupedItemList childMembers = null;
                if ( this.index.containsKey( tag )) {
                    childMembers = (GroupedItemList)this.index.get( tag );
                } else {
                    childMembers = new GroupedItemList();
                }
                childMembers.add( castMember );
                this.index.put( tag, childMembers );
            }
        }
    }
}
