/*
 * Holds one tag record filled from a JSON object: fromJson copies the id, tag name, tag group id
 * and group name, each only when its key is present.
 */
package jp.co.brinevik.xplayer1.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * タグマスタモデルクラス。
 *
 *
 */
public final class Tag extends BaseEntity {


	private String groupName;

	private String tagName;

	private int tagGroupId;

	private boolean loaded = false;

	public Tag() {
	}

	public final String getTagName() {
		return tagName;
	}

	/**
	 * Absent keys keep their earlier values, so calling this twice merges two objects rather than
	 * resetting the tag.
	 */
	public final void fromJson(JSONObject jsonObject) throws JSONException {

		if (jsonObject.has("id")) {
		    super.setId(jsonObject.getInt("id"));
		}

		if (jsonObject.has("tag_name")) {
			tagName = jsonObject.getString("tag_name");
		}

		if (jsonObject.has("tag_group_id")) {
			tagGroupId = jsonObject.getInt("tag_group_id");
		}

		if (jsonObject.has("group_name")) {
			groupName = jsonObject.getString("group_name");
		}
	}

	public final String getGroupName() {
		return groupName;
	}

}
