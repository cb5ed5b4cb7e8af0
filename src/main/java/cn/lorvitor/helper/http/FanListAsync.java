/*
 * Fetches one page of a user's followers in the background, parses the JSON body into DbUser
 * objects and hands them to the callback in a list made by the constructor.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 获取粉丝列表的数据
 * 
 */
public class FanListAsync {
	final String tag = "FanListAsync";

	private int userid;
	private int pageNum;
	private int pageSize;
	private List<DbUser> list;// 最后的结果
	private HttpAsyncCallback<List<DbUser>> callback;

	public FanListAsync(int userid, int pageNum, int pageSize,
			HttpAsyncCallback<List<DbUser>> callback) {
		this.userid = userid;
		this.pageNum = pageNum;
		this.pageSize = pageSize;
		this.callback = callback;

		// The list is created once per instance and only appended to, so repeated async calls on
		// one object add each page to the same list.
		list = new ArrayList<DbUser>();
	}

	public void async() {
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				boolean error = false;
				String url = UrlUtils.getOneFollowers(userid, pageNum, pageSize);
				String rs = HttpUtils.httpGetString(url);
				if (rs != null) {
					try {
						List<DbUser> tmp = DbUser.parse(rs);
						list.addAll(tmp);
					} catch (JSONException e) {
						error = true;
					}
				} else {
					// A null body or a JSON error both report failure, but the callback still gets
					// the list, empty or holding earlier pages.
					error = true;
				}
				if (callback != null) {
					callback.finish(!error, list);
				}
			}

		};
		DBApplication.getInstance().submit(runa);
	}
}
