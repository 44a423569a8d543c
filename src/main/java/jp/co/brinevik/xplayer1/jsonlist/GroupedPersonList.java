/*
 * Parses a JSON array into Tag items appended to this list. It groups them in its own TreeMap,
 * which hides the parent's, keyed by the whole group name rather than a first character.
 */
package jp.co.brinevik.xplayer1.jsonlist;

import java.util.TreeMap;

import jp.co.brinevik.xplayer1.content.Tag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// グループ名ごとにグループ化したリスト
// 内部的にMapを使ってる
public final class GroupedPersonList extends GroupedItemList<Tag> {
    private TreeMap index = new TreeMap();

    public final void parse( final String json ) throws JSONException {
        final JSONArray jsonArray = new JSONArray( json );
        final int last = jsonArray.length();
        for ( int ii = 0; ii < last; ii++ ) {
            final JSONObject member = jsonArray.getJSONObject( ii );
            final Tag item = new Tag();
            item.fromJson( member );
            this.add( item );
            final String tag = item.getGroupName();
            // Only a null group name skips the index; an empty name is a key of its own.
            if ( tag != null ) {
                GroupedPersonList childMembers;
                if ( this.index.containsKey( tag ) ) {
                    childMembers = (GroupedPersonList) this.index.get( tag );
                } else {
                    childMembers = new GroupedPersonList();
                }
                childMembers.add( item );
                this.index.put( tag, childMembers );
            }
        }
    }
}
