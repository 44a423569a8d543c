/*
 * Holds a label record read from server JSON: its id, plus its name and kana from "label_name" and
 * "label_kana".
 */
package jp.co.brinevik.xplayer1.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * レーベルマスタモデルクラス
 */
public final class LabelEntry extends BaseEntity {

    private String name = null;
    private String kana = null;

    @Override
    public final void parseJson(JSONObject json) throws JSONException {
        // The base class reads "id" first, so a subclass only adds its own keys.
        super.parseJson(json);
        // An absent key leaves the field as it was, which is null for a new object.
        if (json.has("label_name")) {
            name = json.getString("label_name");
        }
        if (json.has("label_kana")) {
            kana = json.getString("label_kana");
        }
    }

    public final String getName() {
        return name;
    }

    public final String getKana() {
        return kana;
    }
}
