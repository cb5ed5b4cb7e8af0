/*
 * Loads one picture-text item's details in the background: fetches the detail URL for id, logs it
 * and the body, and turns the tvo object back into a string for PicText.fromJson.
 */
package cn.lorvitor.helper.http;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PicTextAsync {
	final String tag = "PicTextAsync";
	private int id = 0;
	private PicText obj;
	private HttpAsyncCallback<PicText> callback;

	public PicTextAsync(int id, HttpAsyncCallback<PicText> callback) {
		this.id = id;
		this.callback = callback;
	}

	public void async() {
		Runnable runa = new Runnable() {
			@Override
			public void run() {
				String url = UrlUtils.getPicTextDetail(id);
				String rs = HttpUtils.httpGetString(url);
				Utils.log(tag, url);
				Utils.log(tag, "" + rs);
				if (rs != null) {
					try {
						// On a JSON error obj keeps its previous value, null on the first call, so
						// the callback reports failure with null.
						obj = PicText.fromJson(new JSONObject(rs).getJSONObject(
								"tvo").toString());
					} catch (JSONException e) {
						Utils.log(tag, "updatePicText:" + e);
					}
				}
				if (callback != null) {
					callback.finish(obj != null, obj);
				}
			}
		};
		DBApplication.getInstance().submit(runa);
	}
}
