/*
 * Models a discussion topic with type code 1 and parses topic lists from JSON. parse reads
 * talkVOList, keeps only entries with visible equal to 1 and builds each one through fromJson. It
 * returns null for an empty array or for an error before the first item. An error later returns
 * the topics gathered so far.
 */
package cn.lorvitor.interaction.entity;

import cn.lorvitor.app.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**<p>
 * 互动-话题
 */
public class InteractionTopic extends Interaction implements Serializable {
	private static final long serialVersionUID = 7633364571163153815L;
	
	public String title;
	public String subtitle;
	public String date;
	public String urIcon;
	public String urName;
	public int urId;
	/**
	 * Set only by fromJson. equals and hashCode use it through getId.
	 */
	private int id; 
	
	@Override
	public int getType() {
		// The adapter casts to InteractionTopic when it sees this value.
		return 1;
	}

	@Override
	public int getId() {
		return id;
	}

	public static List<InteractionTopic> parse(String jsonString){
		List<InteractionTopic> list=null;
		try {
			JSONArray arr=new JSONObject(jsonString).getJSONArray("talkVOList");
			if (arr!=null && arr.length()>0) {
				list=new ArrayList<InteractionTopic>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj=arr.getJSONObject(i);
					// A missing "visible" key throws, which ends the loop for all later entries.
					if (obj.getInt("visible")==1) { // 只录入可显示的状态话题
						InteractionTopic it = fromJson(obj);
						list.add(it);
					}
				}
			}
		} catch (Exception e) {
			Utils.log("InteractionTopic", e+":"+e.getMessage());
		}
		
		return list;
	}
	
	/**
	 * A missing title, subHeading or addTime throws JSONException to the caller.
	 */
	public static InteractionTopic fromJson(JSONObject obj) throws JSONException{
		InteractionTopic it=new InteractionTopic();
		it.id=obj.getInt("id");
		it.title=obj.getString("title");
		it.subtitle=obj.getString("subHeading");
		it.date=obj.getString("addTime");
		// Without users, urName and urIcon stay null, and UserView then shows "null".
		if (!obj.isNull("users")) {
			JSONObject jsonObject = obj.getJSONObject("users");
			it.urId=jsonObject.getInt("userid");
			it.urName=jsonObject.getString("username");
			it.urIcon=jsonObject.getString("headPic");
		}
		return it;
	}
}
