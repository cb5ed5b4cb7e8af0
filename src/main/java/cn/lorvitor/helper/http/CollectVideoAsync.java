/*
 * Posts a video id and the current user's id to a fixed collect endpoint in the background and
 * reports the integer the server returns.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.app.Utils;

import com.talbetra.HttpUtils;

public class CollectVideoAsync {
	private int videoId;
	private HttpAsyncCallback<Integer> callback;

	public CollectVideoAsync(int videoId, HttpAsyncCallback<Integer> callback) {
		this.videoId = videoId;
		this.callback = callback;
	}

	public void async() {
		final String params = "video_id=" + videoId + "&userid="
				+ User.getUser().userid;
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				String rs = HttpUtils.httpPostString(
						"http://service.videohub.example/addCollect", params);
				int i = 0;
				if (rs != null) {
					// Success is judged only by i differing from -10000, the second argument here;
					// a null body leaves i at 0, so the callback still reports success with 0.
					i = Utils.string2Int(rs, -10000);
				}
				if (callback != null) {
					callback.finish(!(i == -10000), i);
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}
}
