/*
 * Holds one topic or poll comment, parsed from JSON, and renders it as a coloured "name : text" or
 * "name 回复 other : text" line. Its getters supply the author id, name, date and avatar to
 * SuperCommentItem. Sorting with compareTo orders comments by their date strings.
 */
package cn.lorvitor.interaction.entity;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.SuperCommentItem;

import com.talbetra.JSONUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 互动评论的包装类
 */
public class InteractionComment extends SuperCommentItem implements Serializable,Comparable<InteractionComment>{

	private static final long serialVersionUID = 7667290208694058229L;
	
	public int id;
	/**
	 * For poll comments this is set to the comment's own id.
	 */
	public int talkId;
	public String date;
	public String userName="";
	public String userHead;
	public int userId;
	// 回复
	public int blUrId=-1;
	/**
	 * blUrId and blUrName come from the parse arguments, not from the JSON.
	 */
	public String blUrName="";
	public int fromId;
	public String fromUrName;
	public String fromUrIcon;
	
	public String content;
	
	@Override
	public SpannableString getContent() {
		SpannableString ss;
		// Plain form "name : text" is coloured over the name plus " : ". Example: "abc" gives "abc
		// : hi", coloured 0 to 6. userName is "" when the reply has no toUsers.
		if (blUrId == userId || userId==0 || fromId==userId) {
			String str= userName+" : "+content;
			ss = new SpannableString(str);
			ss.setSpan(new ForegroundColorSpan(0xffe9b939), 0, userName.length()+3, 32);
		}else {
			// Example: "ab", "cd", "hi" gives "ab 回复 cd : hi". The first span covers 0 to 3 ("ab
			// "). The second starts at 2+3=5 and ends at 5+2+3=10 (" cd :").
			String str= userName+" 回复 "+fromUrName+" : "+content;
			ss = new SpannableString(str);
			ss.setSpan(new ForegroundColorSpan(0xffe9b939), 0, userName.length()+1, 32);
			int start=0+userName.length()+3;
			int end=start+fromUrName.length()+3;
			ss.setSpan(new ForegroundColorSpan(0xffe9b939), start, end, 32);
		}
		
		return ss;
	}
	
	@Override
	public int getUrId() {
		return userId;
	}
	
	@Override
	public String getUrName() {
		return userName==null?"":userName;
	}
	@Override
	public String getDate() {
		// For "YYYY-MM-DD hh:mm:ss", this keeps "MM-DD hh:mm". A string of 10 or fewer characters
		// gives "".
		return date!=null&&date.length()>10?date.substring(5, 16):"";
	}
	
	@Override
	public String getBitmapUrl() {
		
		return userHead!=null && !"".equals(userHead)?userHead:"";
	}
	
	/**
	 * 解析话题评论
	 */
	public static List<InteractionComment> parseTopicComments(String jsonString,int blUrid,String blUrName){
		List<InteractionComment> list=null;
		try {
			// An exception partway through returns the items parsed so far. It returns null if the
			// array is empty or the parse fails before the list is made.
			JSONArray arr= new JSONObject(jsonString).getJSONArray("talkCommentList");
			if (arr!=null && arr.length()>0) {
				list=new ArrayList<InteractionComment>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj=arr.getJSONObject(i);
					InteractionComment item=new InteractionComment();
					item.id=obj.getInt("id");
					item.userId=obj.getInt("user_id");
					item.talkId=obj.getInt("talk_id");
					// The 'T' is replaced so that dates compare as plain strings in compareTo.
					item.date=obj.getString("addTime").replace("T", " ");
					item.content=obj.getString("content");
					item.userName=obj.getString("niceName");
					item.userHead=obj.getString("userHeadPic");
					item.fromId=obj.getInt("from_id");
					item.fromUrName=JSONUtils.json(obj, "from_niceName", "");
					item.fromUrIcon=JSONUtils.json(obj, "from_userHeadPic", "");
					item.blUrId=blUrid;
					item.blUrName=blUrName;
					list.add(item);
				}
			}
		} catch (Exception e) {
			Utils.log("TopicCommentItem", "parseTopicComments:"+e.getMessage());
		}
		return list;
	}
	
	/**
	 * 解析投票评论<p>
	 * 
	 * @param blUrid 被评论的人的id
	 * @param blUrName 被评论人的用户名
	 */
	public static List<InteractionComment> parseVoteComments(String jsonString,int blUrid,String blUrName){
		
		List<InteractionComment> list=null;
		try {
			JSONArray arr= new JSONObject(jsonString).getJSONArray("vcvoList");
			if (arr!=null && arr.length()>0) {
				list=new ArrayList<InteractionComment>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj=arr.getJSONObject(i);
					InteractionComment item=new InteractionComment();
					item.id=obj.getInt("id");
					item.talkId=obj.getInt("id");
					item.date=obj.getString("addTime").replace("T", " ");
					item.content=obj.getString("content");
					// For poll comments, toUsers fills the named user and users fills the author.
					// If toUsers is null, userId stays 0, so getContent uses the plain form.
					if (!obj.isNull("toUsers")) {
						JSONObject tmp=obj.getJSONObject("toUsers");
						item.userId=tmp.getInt("userid");
						item.userName=JSONUtils.json(tmp, "username", "");
						// A non-null nickName replaces the username.
						if (tmp.has("nickName") && !tmp.isNull("nickName")) {
							item.userName=tmp.getString("nickName");
						}
						item.userHead=JSONUtils.json(tmp, "headPic", "");
					}
					if (!obj.isNull("users")) {
						JSONObject tmp=obj.getJSONObject("users");
						item.fromId=tmp.getInt("userid");
						item.fromUrName=JSONUtils.json(tmp, "username", "");
						if (tmp.has("nickName") && !tmp.isNull("nickName")) {
							item.fromUrName=tmp.getString("nickName");
						}
						item.fromUrIcon=JSONUtils.json(tmp, "headPic", "");
					}
					
					item.blUrId=blUrid;
					item.blUrName=blUrName;
					list.add(item);
				}
			}
		} catch (Exception e) {
			Utils.log("TopicCommentItem", "parseVoteComments:"+e.getMessage());
		}
		return list;
	}

	@Override
	public int compareTo(InteractionComment another) {
		if (another!=null && another.date!=null && date!=null) {
			// Oldest first: the negated reverse comparison orders the date strings ascending. This
			// holds only while all dates share one fixed-width format. A missing date compares as
			// equal.
			return -another.date.compareTo(date);
		}
		return 0;
	}
	
}
