/*
 * Loads one user's profile in the background: fetches the info URL for userid, logs the URL and
 * body, and parses the usersVO object into a DbUser that is kept in the user field and handed to
 * the callback.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DbUserAsync {
	final String tag = "DbUserAsync";
	private int userid = 0;
	private DbUser user;
	private HttpAsyncCallback<DbUser> callback;

	public DbUserAsync(int userId, HttpAsyncCallback<DbUser> callback) {
		this.userid = userId;
		this.callback = callback;
	}

	public void async() {
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				String url = UrlUtils.getUserInfo(userid);
				String rs = HttpUtils.httpGetString(url);
				Utils.log(tag, url);
				Utils.log(tag, "" + rs);
				if (rs != null) {
					try {
						JSONObject obj = new JSONObject(rs);
						// A JSON error is swallowed and leaves user unset, so success is decided
						// by user alone.
						user = DbUser.parse(obj.getJSONObject("usersVO"));
					} catch (JSONException e) {
					}
				}
				if (callback != null) {
					callback.finish(user != null, user);
				}
			}

		};
		DBApplication.getInstance().submit(runa);
	}

}
