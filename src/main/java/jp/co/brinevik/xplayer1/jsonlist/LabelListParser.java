/*
 * Parses JSON array text into LabelEntry objects, one per element and in array order, passing each
 * to add. Malformed text, or an element that is not an object, throws JSONException.
 */
package jp.co.brinevik.xplayer1.jsonlist;

import jp.co.brinevik.xplayer1.content.LabelEntry;

import org.json.JSONArray;
import org.json.JSONException;

// レーベルのリスト
public final class LabelListParser extends GroupedItemList<LabelEntry> {

    @Override
    public final void parse( final String json ) throws JSONException {
        final JSONArray jsonArray = new JSONArray( json );
        final int last = jsonArray.length();
        for ( int ii = 0; ii < last; ii++ ) {
            final LabelEntry entry = new LabelEntry();
            entry.parseJson( jsonArray.getJSONObject( ii ) );
            this.add( entry );
        }
    }
}
