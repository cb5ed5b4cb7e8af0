/*
 * Loads the current user's collected videos and picture-text items from the server into the
 * CollectEntity store. init clears the store and queues two independent Volley requests, at most
 * once while the static isSynced flag stays false. Each response handler saves its items through
 * CollectEntity and then reports to a single listener, using type 0 for videos and 1 for
 * picture-text. The two responses can arrive in either order, so a listener gets two calls for
 * each sync.
 */
package cn.lorvitor.manager;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.Utils;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.PicTextList;
import cn.lorvitor.entity.VideoItem;
import cn.lorvitor.https.UrlUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.GsonRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectedManager {
	public interface OnGetCollectListener{
		void onGetCollect(boolean result,int type);
	}
	
	final String tag = "CollectedManager";
	/**
	 * Static, so it is shared by every instance: once it is true, init on any instance does
	 * nothing until other code sets it back to false.
	 */
	public static boolean isSynced = false;
	
	/**
	 * Starts as a no-op so callbacks have a target before setOnGetCollectListener is called;
	 * removeListener sets it to null, which is why every callback call checks for null.
	 */
	private OnGetCollectListener listener = new OnGetCollectListener(){
		@Override
		public void onGetCollect(boolean result, int type) {}
	};
	
	public void init(int userid){
		if(!isSynced){
			CollectEntity.clear();
			getCollectVideo(userid);
			getCollectPicText(userid);
			// Set as soon as both requests are queued, not when they answer, so a failed request
			// still leaves the flag true and a later init will not retry.
			isSynced = true;
		}
	}
	
	private void getCollectVideo(int userid){
		StringRequest sr = new StringRequest(UrlUtils.getUserCollectedVideo(userid),new Response.Listener<String>(){
			@Override
			public void onResponse(String json) {
				try {
					JSONArray arr = new JSONObject(json).getJSONArray("collectList");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						// Gson fills the shared fields from the raw object, then the id is
						// overwritten from video_id, and the add time from collectTime when it is
						// present.
						VideoItem vi = DBApplication.getInstance().gson().fromJson(obj.toString(), VideoItem.class);
						vi.setId(obj.getInt("video_id"));
						int collectId = obj.getInt("collectId");
						// collectTime is optional: if it is missing or JSON null, the add time
						// keeps whatever Gson mapped.
						if(obj.has("collectTime")&&!obj.isNull("collectTime")){
							vi.setAddTime(obj.getString("collectTime"));
						}
						
						if(vi != null){
							CollectEntity.saveFromVideoItem(vi, collectId);
						}
					}
					if(listener != null)
						listener.onGetCollect(true, 0);
				} catch (JSONException e) {
					Utils.log(tag, "getCollectVideo:"+e);
					if(listener != null)
						listener.onGetCollect(false, 0);
				}
			}
			
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.log(tag, "getCollectVideo:"+error);
				if(listener != null)
					listener.onGetCollect(false, 0);
			}});
		
		DBApplication.getInstance().getRequestQueue().add(sr);
	}
	
	private void getCollectPicText(int userid){
		String url = UrlUtils.getUserCollectedPicText(userid);
		 GsonRequest<PicTextList> req = new GsonRequest<PicTextList>(url, 
				 PicTextList.class, 
				 new Response.Listener<PicTextList>(){
			@Override
			public void onResponse(PicTextList response) {
				if ((null != response) && (null != response.getTvoList()) && (!response.getTvoList().isEmpty())) {
						List<PicText> lnew = response.getTvoList();
						for(PicText pt:lnew){
							CollectEntity.saveFromPicText(pt);
						}
						if(listener != null)
							listener.onGetCollect(true, 1);
					} else {
						if(listener != null)
							listener.onGetCollect(true, 1);
					}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.log(tag, "getCollectPicText:"+error);
				if(listener != null)
					listener.onGetCollect(false, 1);
			}
			
		});
		 DBApplication.getInstance().getRequestQueue().add(req);
	}
	
	public void setOnGetCollectListener(OnGetCollectListener listener){
		this.listener = listener;
	}
	
	public void removeListener(){
		this.listener = null;
	}
}
