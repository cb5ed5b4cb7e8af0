/*
 * Fetches one page of messages left for a user in the background, parses them with LeaveMsg.parse
 * and appends them to a per-instance list that goes to the callback.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.LeaveMsg;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class LeaveMsgAsync {
	final String tag = "LeaveMsgAsync";

	private int userid;
	private int pageNum;
	private int pageSize;
	private List<LeaveMsg> list;// 最后的结果
	private HttpAsyncCallback<List<LeaveMsg>> callback;

	public LeaveMsgAsync(int userid, int pageNum, int pageSize,
			HttpAsyncCallback<List<LeaveMsg>> callback) {
		this.userid = userid;
		this.pageNum = pageNum;
		this.pageSize = pageSize;
		this.callback = callback;

		// One list per instance; each async call appends to it rather than replacing it.
		list = new ArrayList<LeaveMsg>();
	}

	public void async() {
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				boolean error = false;
				String url = UrlUtils.getLeaveMsgs(userid, pageNum, pageSize);
				String rs = HttpUtils.httpGetString(url);
				if (rs != null) {
					try {
						List<LeaveMsg> tmp = LeaveMsg.parse(rs);
						// A null parse result is tolerated: nothing is added and the call still
						// reports success.
						if (tmp != null)
							list.addAll(tmp);
					} catch (JSONException e) {
						// A JSON error is logged and reported as failure; the list, possibly
						// empty, is passed either way.
						Utils.log(tag, "" + e);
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
