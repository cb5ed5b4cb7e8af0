/*
 * Sends a private message from the current user to recipient_id in the background;
 * UrlUtils.sendPersonalMsg supplies the endpoint and POST body, and the reply is parsed into the
 * sent PersonalMsg.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.entity.PersonalMsg;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

public class SendPersonalMsgAsync {
	private int recipient_id;
	private String text;
	private HttpAsyncCallback<PersonalMsg> callback;

	public SendPersonalMsgAsync(int recipient_id, String text,
			HttpAsyncCallback<PersonalMsg> callback) {
		this.recipient_id = recipient_id;
		this.text = text;
		this.callback = callback;
	}

	public void async() {
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				boolean ok = true;
				String[] content = UrlUtils.sendPersonalMsg(User.getUser().userid, recipient_id,
						text);
				String rs =
						HttpUtils.httpPostString(content[0], content[1]);
				// rs goes to parseSendResult even when null; success is judged only by getting a
				// non-null message back.
				PersonalMsg msg = PersonalMsg.parseSendResult(rs);
				if (callback != null) {
					callback.finish(msg == null ? false : ok, msg);
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}
}
