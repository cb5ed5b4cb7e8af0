/*
 * Fetches a talk topic by id through the base class's string download, replacing its string
 * callback with one that parses the talkVO object into an InteractionTopic before calling the
 * caller's callback.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.Utils;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.interaction.entity.InteractionTopic;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractionTopicAsync extends BaseGetStringAsync {
	final String tag = "InteractionTopicAsync";
	private HttpAsyncCallback<InteractionTopic> callback2;

	private InteractionTopicAsync() {
	}

	private InteractionTopicAsync(String url,
			HttpAsyncCallback<InteractionTopic> callback) {
		this.url = url;
		// The wrapper reads callback2 when it runs, not when built, so assigning callback2
		// afterwards in this constructor is enough.
		this.callback = new HttpAsyncCallback<String>() {
			@Override
			public void finish(boolean success, String result) {
				InteractionTopic data = null;
				// success here only means a body arrived; a parse error is logged and leaves data
				// null, so callback2 reports failure.
				if (success) {
					try {
						JSONObject obj = new JSONObject(result);
						obj = obj.getJSONObject("talkVO");
						data = InteractionTopic.fromJson(obj);
					} catch (JSONException e) {
						Utils.log(tag, ""+e);
					}
				}
				if (callback2 != null) {
					callback2.finish(data != null, data);
				}
			}
		};
		callback2 = callback;
	}

	public InteractionTopicAsync(int topicId,
			HttpAsyncCallback<InteractionTopic> callback) {
		this(UrlUtils.getTalkInfo(topicId), callback);
	}
}
