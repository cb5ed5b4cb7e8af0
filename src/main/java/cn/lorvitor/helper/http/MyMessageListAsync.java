/*
 * Fetches one page of the current user's news in the background, drops entries whose from and user
 * ids match, and hands the rest to the callback in a per-instance list.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.MyMessageItem;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MyMessageListAsync {
	final String tag = "MyMessageListAsync";
	private int pageNum;
	private int pageSize;
	private List<MyMessageItem> list;// 最后的结果
	private HttpAsyncCallback<List<MyMessageItem>> callback;

	public MyMessageListAsync(int pageNum, int pageSize,
			HttpAsyncCallback<List<MyMessageItem>> callback) {
		this.pageNum = pageNum;
		this.pageSize = pageSize;
		this.callback = callback;

		list = new ArrayList<MyMessageItem>();
	}

	public void async() {
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				boolean error = false;
				// The current user id is read inside the task, when the request runs, not when
				// async is called.
				String url = UrlUtils.getMyNews(User.getUser().userid, pageNum,
						pageSize);
				String rs = HttpUtils.httpGetString(url);
				if (rs != null) {
					try {
						List<MyMessageItem> tmp = MyMessageItem.parse(rs);
						if (tmp != null) {
							for (MyMessageItem mmi : tmp) {
								// Keeps only items where the two ids differ, e.g. from 5 and user
								// 5 is skipped while from 5 and user 7 is kept.
								if (mmi.from.userid != mmi.user.userid) {
									list.add(mmi);
								}
							}
						}
					} catch (JSONException e) {
						Utils.log(tag, "" + e);
						// Parsing finishes before any filtering, so a JSON error leaves nothing
						// added from this page.
						error = true;
					}
				} else {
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
