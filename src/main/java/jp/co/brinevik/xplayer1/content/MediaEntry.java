/*
 * Holds a record read from server JSON with the "director_name" and "director_kana" keys. It
 * follows the same pattern as LabelEntry, including id handling through the base class.
 */
package jp.co.brinevik.xplayer1.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 監督マスタモデルクラス
 */
public final class MediaEntry extends BaseEntity {

    private String name = null;
    private String kana = null;

    @Override
    public final void parseJson(JSONObject json) throws JSONException {
        super.parseJson(json);
        // An absent key leaves name, or kana below, as null on a new object.
        if (json.has("director_name")) {
            name = json.getString("director_name");
        }
        if (json.has("director_kana")) {
            kana = json.getString("director_kana");
        }
    }

    public final String getName() {
        return name;
    }

    public final String getKana() {
        return kana;
    }
}
