/*
 * Fetches one page of private messages between senderId and the current user in the background;
 * UrlUtils.getPersonalMsg returns the endpoint and POST body as a two-element array, and parsed
 * messages are appended to a per-instance list for the callback.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.entity.PersonalMsg;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class PersonalMessageAsync {
	private int senderId;
	private int pageNum;
	private int pageSize;
	private List<PersonalMsg> list;// 最后的结果
	private HttpAsyncCallback<List<PersonalMsg>> callback;

	public PersonalMessageAsync(int senderId, int pageNum, int pageSize,
			HttpAsyncCallback<List<PersonalMsg>> callback) {
		this.senderId = senderId;
		this.pageNum = pageNum;
		this.pageSize = pageSize;
		this.callback = callback;

		list = new ArrayList<PersonalMsg>();
	}

	public void async() {
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				boolean ok = true;
				// Argument order here is pageSize before pageNum, unlike this class's constructor.
				String[] data = UrlUtils.getPersonalMsg(senderId,
						User.getUser().userid, pageSize, pageNum);
				String rs = HttpUtils.httpPostString(data[0], data[1]);
				boolean error = false;
				if (rs != null) {
					List<PersonalMsg> tmp = PersonalMsg.parseMsgList(rs);
					if (tmp != null)
						list.addAll(tmp);
				} else {
					error = true;
				}
				if (callback != null) {
					// ok is never changed, so success simply means a body arrived; a null from
					// parseMsgList still counts as success with an empty list.
					callback.finish(error ? false : ok, list);
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}
}
