/*
 * Fills one cast or author entry from a JSON object: it reads the id, builds an image URL from a
 * root and a file name, and takes a name and kana. Values under cast_ keys win over the auther_
 * keys. Only keys that are present are read, so fields whose keys are absent keep their earlier
 * values.
 */
package jp.co.brinevik.xplayer1.content;

import org.json.JSONObject;

public final class CastMember extends BaseEntity {

    private String name = null;
    private String kana = null;
    private String imageId = null;
    private String imageDir = null;
    private String imageUrl = null;
    private int rank = 0;
    private int order = 0;

    public final String getName() {
        return name;
    }

    @Override
    public final void parseJson(JSONObject json) {
        try {
            if (json.has("id")) {
                setId(json.getInt("id"));
            }
            // The URL is set only when both keys exist, and it is the plain concatenation root +
            // file with no separator added.
            if (json.has("image_file") && json.has("image_url_root")) {
                imageUrl = json.getString("image_url_root") + json.getString("image_file");
            }
            if (json.has("image_dir")) {
                imageDir = json.getString("image_dir");
            }
            // When both keys are present, cast_kana wins and auther_kana is ignored; the name
            // lookup below follows the same order.
            if (json.has("cast_kana")) {
                kana = json.getString("cast_kana");
            } else if (json.has("auther_kana")) {
                kana = json.getString("auther_kana");
            }
            if (json.has("cast_name")) {
                name = json.getString("cast_name");
            } else if (json.has("auther_name")) {
                name = json.getString("auther_name");
            }
        } catch (Exception ex) {
            // A failing getInt or getString is printed and swallowed, so fields parsed before the
            // failure keep their new values and later ones keep their old ones.
            ex.printStackTrace();
        }
    }

    public final String getKana() {
        return kana;
    }
}
