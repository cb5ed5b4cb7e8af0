/*
 * Vote entity built from the server's JSON. parse reads the vvoList array, skips entries whose
 * visible flag is 0 and turns the rest into objects with fromJson, which hands option parsing to
 * VoteItem.parse. getVotesNum sums the option counts and is the total that InteractionView divides
 * by for percentages.
 */
package cn.lorvitor.interaction.entity;

import cn.lorvitor.app.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractionVotes extends Interaction implements Serializable {

	private static final long serialVersionUID = -670192868923667565L;
	private int id;

	public InteractionVotes(int id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * 投票的时间
	 */
	public String date;
	public String title;
	public String subtitle;
	public String urIcon;
	public String urName;
	public int urId;
	public List<VoteItem> list;
	/**
	 * -1 没有选择 >=0 自己在那一项进行了投票
	 */
	public String checkdItems = "-1";

	/**
	 * Returns 0 when list is null, which also covers a vote whose voteItems array was empty.
	 */
	public int getVotesNum() {
		int nums = 0;
		if (null == list) {
			nums = 0;
		} else {
			for (VoteItem vi : list) {
				nums += vi.num;
			}
		}
		return nums;
	}

	/**
	 * Returns null for null or empty input, for an empty vvoList, and when an error happens before
	 * the list is created. An error later in the loop is logged, and the entries parsed up to then
	 * are returned.
	 */
	public static List<InteractionVotes> parse(String s) {
		if (null == s || "".equals(s)) {
			return null;
		}
		List<InteractionVotes> ivs = null;
		try {
			JSONObject json = new JSONObject(s);
			JSONArray voteList = json.getJSONArray("vvoList");
			if (null != voteList && voteList.length() > 0) {
				ivs = new ArrayList<InteractionVotes>();
				for (int i = 0; i < voteList.length(); i++) {
					JSONObject obj = voteList.getJSONObject(i);
					if (obj.getInt("visible") == 0) {// 是否显示 0:不显示 1:显示
						continue;
					}
					InteractionVotes v = fromJson(obj);
					ivs.add(v);
				}
			}
		} catch (Exception e) {
			Utils.log("InteractionsVotes", e.getMessage());
		}

		return ivs;
	}

	/**
	 * Throws JSONException if id, title, subHeading, addTime or voteItems is missing. users is
	 * optional; without it, urId stays 0 and urName and urIcon stay null.
	 */
	public static InteractionVotes fromJson(JSONObject obj)
			throws JSONException {
		InteractionVotes v = new InteractionVotes(obj.getInt("id"),
				obj.getString("title"));
		v.subtitle = obj.getString("subHeading");
		v.date = obj.getString("addTime");
		v.list = VoteItem.parse(obj.getJSONArray("voteItems"));
		if (!obj.isNull("users")) {
			JSONObject u = obj.getJSONObject("users");
			v.urId = u.getInt("userid");
			v.urName = u.getString("username");
			v.urIcon = u.getString("headPic");
		}
		return v;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public int getId() {
		return id;
	}
}
