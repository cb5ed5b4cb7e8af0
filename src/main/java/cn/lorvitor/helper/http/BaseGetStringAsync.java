/*
 * Downloads url as a string on a task submitted to the application's executor and passes it to
 * callback; subclasses set url and swap in a string callback that parses the text first.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;

import com.talbetra.HttpUtils;

public class BaseGetStringAsync {
	protected String url;
	protected HttpAsyncCallback<String> callback;

	public BaseGetStringAsync() {

	}

	public BaseGetStringAsync(String url, HttpAsyncCallback<String> callback) {
		this.url = url;
		this.callback = callback;
	}

	public void async() {
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				String str = HttpUtils.httpGetString(url);
				if (callback != null) {
					// A null body counts as failure, yet the raw string, possibly null, is still
					// passed on.
					callback.finish(str != null, str);
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}
}
