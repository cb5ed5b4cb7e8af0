/*
 * Adds or removes a picture-text item from the current user's collection by posting both ids to
 * one of two endpoints, chosen by add, then marks the item and reports it from a background task.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

public class CollectPictextAsync {
	private PicText pt;
	private boolean add;
	private HttpAsyncCallback<PicText> callback;

	public CollectPictextAsync(PicText pt, boolean add,
			HttpAsyncCallback<PicText> callback) {
		this.pt = pt;
		this.add = add;
		this.callback = callback;
	}

	public void async() {
		String url;
		if (add) {
			url = UrlUtils.addCollectPicText();
		} else {
			url = UrlUtils.deleteCollectPicText();
		}
		// Built on the calling thread, so the user id and item id are read before the task is
		// queued.
		String content = "user_id=" + User.getUser().userid + "&teletext_id="
				+ pt.getId();
		final String s = url;
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				String rs = HttpUtils.httpPostString(s, content);
				boolean success = false;
				if (rs != null) {
					// Success only when the body contains success; only then does pt take the new
					// collected state.
					if (rs.contains("success")) {
						pt.setCollected(add);
						success = true;
					}
				}
				if (callback != null) {
					callback.finish(success, pt);
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}
}
