/*
 * Follows or unfollows a user for the current user in the background, choosing the URL by rss and
 * reading the plain-text reply differently for each action.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

public class RssUserAsync {
	private int userid;
	private boolean rss;
	private HttpAsyncCallback<Boolean> callback;

	/**
	 * @param userid
	 *            从个人中心中被Rss的用户
	 * @param rss
	 *            true：关注对方；false：取消关注对方
	 * @param callback
	 */
	public RssUserAsync(int userid, boolean rss,
			HttpAsyncCallback<Boolean> callback) {
		this.userid = userid;
		this.rss = rss;
		this.callback = callback;
	}

	public void async() {
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				boolean ok = true;
				String url;
				if (rss) {
					url = UrlUtils.followUser(User.getUser().userid, userid);
				} else {
					url = UrlUtils.unFollowUser(User.getUser().userid, userid);
				}
				boolean error = false;
				String rs = HttpUtils.httpGetString(url);
				boolean result = true;
				// A follow succeeds unless the body contains error; an unfollow only when the body
				// is exactly true, e.g. "false" or "ok" gives false.
				if (rs != null) {
					if (rss) {
						if (!rs.contains("error")) {
							result = true;
						} else {
							result = false;
						}
					} else {
						result = rs.equals("true");
					}
				} else {
					error = true;
				}
				if (callback != null) {
					// The success flag only tells whether a reply arrived; whether the action took
					// is the Boolean result, which stays true when the body is null.
					callback.finish(error ? false : ok, result);
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}
}
