/*
 * Holds one vote option and parses an array of options from JSON.
 */
package cn.lorvitor.interaction.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteItem implements Serializable {
	private static final long serialVersionUID = 2992416850830299163L;
	/**
	 * 选项名字
	 */
	public String name;
	/**
	 * 选项ID
	 */
	public int id;
	/**
	 * 选项序号
	 */
	public int seat;
	/**
	 * 投票数
	 */
	public int num;

	/**
	 * Returns null, not an empty list, for a null or empty array; otherwise it returns one item
	 * per element in array order. A missing key throws JSONException, which fromJson passes up to
	 * InteractionVotes.parse.
	 */
	public static List<VoteItem> parse(JSONArray jArray) throws JSONException {
		if (null == jArray || jArray.length() <= 0) {
			return null;
		}
		List<VoteItem> votes = new ArrayList<VoteItem>();
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject obj = jArray.getJSONObject(i);
			VoteItem item = new VoteItem();
			item.name = obj.getString("itemName");
			item.id = obj.getInt("id");
			item.seat = obj.getInt("seatNo");
			item.num = obj.getInt("voteNum");
			votes.add(item);
		}
		return votes;
	}
}
