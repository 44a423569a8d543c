/*
 * Base class for entities built from server JSON; it keeps only the common "id" field.
 */
package jp.co.brinevik.xplayer1.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーから受け取るマスタ要素の基底クラス
 */
public class BaseEntity {

    /**
     * Stays 0 until parseJson finds an "id" key or setId is called.
     */
    private int id = 0;

    public final void setId(int id) {
        this.id = id;
    }

    /**
     * JSONの共通項目 "id" を取り込む
     */
    public void parseJson(JSONObject json) throws JSONException {
        // A missing key leaves the current id, so 0 for a new object.
        if (json.has("id")) {
            setId(json.getInt("id"));
        }
    }
}
