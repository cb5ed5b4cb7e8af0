/*
 * Deletes a video collection entry by posting its collectId to a fixed endpoint in the background
 * and returns that id to the callback.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;

import com.talbetra.HttpUtils;

public class DelCollectVideoAsync {
	final String tag = "DelCollectVideoAsync";
	private int collectId;
	private HttpAsyncCallback<Integer> callback;

	public DelCollectVideoAsync(int collectId, HttpAsyncCallback<Integer> callback) {
		this.collectId = collectId;
		this.callback = callback;
	}

	public void async() {
		final String content = "collectId="+collectId;
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				String rs = HttpUtils.httpPostString("http://service.videohub.example/delCollect", content);
				Utils.log(tag,""+rs);
				if (callback != null) {
					// Succeeds only when the body is exactly true; concatenating with an empty
					// string turns null into "null", so a failed request reports false without a
					// null check.
					callback.finish("true".equals(""+rs), collectId);
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}
}
