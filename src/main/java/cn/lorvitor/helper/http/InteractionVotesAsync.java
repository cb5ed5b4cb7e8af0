/*
 * Fetches a vote by id through the base class's string download, swapping its string callback for
 * one that parses the voteVO object into InteractionVotes and then calls the caller's callback.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.Utils;
import cn.lorvitor.https.UrlUtils;
import cn.lorvitor.interaction.entity.InteractionVotes;

import org.json.JSONException;
import org.json.JSONObject;

public class InteractionVotesAsync extends BaseGetStringAsync {
	final String tag = "InteractionVotesAsync";
	private HttpAsyncCallback<InteractionVotes> callback2;

	private InteractionVotesAsync() {
	}

	private InteractionVotesAsync(String url,
			HttpAsyncCallback<InteractionVotes> callback) {
		this.url = url;
		// callback2 is read only when this runs, after the constructor has set it below.
		this.callback = new HttpAsyncCallback<String>() {
			@Override
			public void finish(boolean success, String result) {
				InteractionVotes data = null;
				// A non-null body alone is not enough: a parse error is logged and leaves data
				// null, which callback2 sees as failure.
				if (success) {
					try {
						JSONObject obj = new JSONObject(result);
						obj = obj.getJSONObject("voteVO");
						data = InteractionVotes.fromJson(obj);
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

	public InteractionVotesAsync(int voteId,
			HttpAsyncCallback<InteractionVotes> callback) {
		this(UrlUtils.getVoteInfo(voteId), callback);
	}
}
