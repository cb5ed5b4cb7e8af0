/*
 * Signs in the current user with score points, then on success refetches the user's profile,
 * copies grade and score into the stored User, saves it and reports it.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SignAsync {
	private int score;
	private HttpAsyncCallback<User> callback;

	public SignAsync(int score, HttpAsyncCallback<User> callback) {
		this.score = score;
		this.callback = callback;
	}

	public void async() {
		// Built on the calling thread; sign returns a base URL and a query, joined with ? into one
		// GET request.
		final String[] arr = UrlUtils.sign(User.getUser().userid, score,
				"qiandao");
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				boolean ok = true;
				String rs = HttpUtils.httpGetString(arr[0] + "?" + arr[1]);
				User ur = User.getUser();
				boolean error=false;
				// Only a body of exactly true counts; anything else skips the profile refresh and
				// reports failure.
				if (rs != null && "true".equals(rs)) {
					String url = UrlUtils.getUserInfo(ur.userid);
					rs = HttpUtils.httpGetString(url);
					try {
						JSONObject obj = new JSONObject(rs);
						DbUser tmp = DbUser.parse(obj.getJSONObject("usersVO"));
						ur.grade = tmp.grade;
						// A score of 0 is taken as absent and leaves point alone, e.g. 120
						// overwrites point while 0 does not.
						if (tmp.score != 0) {
							ur.point = tmp.score;
						}
						User.saveUser(ur);
					} catch (JSONException | NullPointerException e) {
						// 用户信息未取到(null)或无法解析
						error=true;
					}
				} else {
					error=true;
				}
				if (callback != null) {
					// ur is passed on success and failure alike; on failure it holds whatever was
					// loaded before this call.
					callback.finish(error ? false : ok, ur);
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}
}
