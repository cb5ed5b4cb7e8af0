/*
 * Keeps the users the current user follows, in memory and in the "concerns" SharedPreferences key,
 * as a lazily created singleton. async serves a page from memory when the cached list reaches past
 * it. Otherwise it fetches that page of the concerns URL on a background task, appends users that
 * are new and not the current user, saves the whole list and reports only the additions. add,
 * remove and contains let other screens update follow state locally; readLocal restores the list
 * from preferences and clear empties both copies.
 */
package cn.lorvitor.manager;

import android.content.Context;
import android.content.SharedPreferences;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.app.User;
import cn.lorvitor.entity.DbUser;
import cn.lorvitor.helper.http.HttpAsyncCallback;
import cn.lorvitor.https.UrlUtils;

import com.talbetra.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MyRssManager  {
	private static MyRssManager instance;
	
	public static MyRssManager getInstance(){
		if(instance == null){
			synchronized (MyRssManager.class) {
				if(instance == null)
					instance = new MyRssManager();
			}
		}
		
		return instance;
	}
	
	private List<DbUser> list = new ArrayList<DbUser>();
	
	private MyRssManager(){
		
	}

	
	public void async(final int pageNum,final int pageSize,final HttpAsyncCallback<List<DbUser>> callback){
		// Pages start at 1. Example: pageNum 1, pageSize 20 with 30 cached gives 20 < 30, so
		// entries 0 to 19 are returned synchronously; with 20 or fewer cached, the server is
		// asked.
		if(pageNum * pageSize < list.size()){
			if(callback != null) {
				// Copied out of the subList view so later edits to list do not change the returned
				// page.
				List<DbUser> tmp = new ArrayList<DbUser>();
				List<DbUser> subList = list.subList((pageNum-1) * pageSize, pageNum* pageSize);
				for(DbUser ur : subList){
					tmp.add(ur);
				}	
				
				callback.finish(true, tmp);
			}
		}else{
			Runnable runa = new Runnable(){
				@Override
				public void run() {
					String url = UrlUtils.getOneConcerns(User.getUser().userid,pageNum,pageSize);
					// Runs on the application's executor thread; the callback is called there as
					// well.
					String rs = HttpUtils.httpGetString(url);
					boolean error = false;
					List<DbUser> data = new ArrayList<DbUser>();
					if(rs != null){
						try {
							List<DbUser> tmp = DbUser.parse(rs);
							for(DbUser ur:tmp){
								// Skips the current user and anyone already listed, by DbUser
								// equality.
								if(ur.userid != User.getUser().userid && !list.contains(ur)){
									data.add(ur);
									list.add(ur);
								}
							}
						} catch (JSONException e) {
							// Users parsed before the error stay in the list and are passed to the
							// callback with false.
							error = true;
						}
					}else{
						error = true;
					}
					
					// Saves the full list whether or not the fetch failed.
					save(DBApplication.getInstance());
					if(callback != null){
						callback.finish(!error, data);
					}
				}};
			
			DBApplication.getInstance().submit(runa);
		}
	}
	
	public void async(int size,final HttpAsyncCallback<List<DbUser>> callback){
		async(1,size,callback);
	}
	
	/**
	 * Adds only missing users and does not save; callers must call save to persist.
	 */
	public void add(DbUser ur){
		if(!list.contains(ur))
			list.add(ur);
	}
	
	/**
	 * Removes by equality; like add, it changes memory only.
	 */
	public void remove(DbUser ur){
		if(list.contains(ur)){
			list.remove(ur);
		}
	}
	public int size() {
		return list.size();
	}
	
	/**
	 * Lets callers check follow state against the cached list, which may be only partial until
	 * more pages load.
	 */
	public boolean contains(DbUser user){
		return list.contains(user);
	}
	
	public void save(Context context){
		String json = DBApplication.getInstance().gson().toJson(list);
		SharedPreferences prefs = context.getSharedPreferences("prefs_concerns", Context.MODE_PRIVATE);
		if(prefs != null)
			prefs.edit().putString("concerns", json).commit();
	}
	
	public void clear(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs_concerns", Context.MODE_PRIVATE);
		if(prefs != null)
			prefs.edit().putString("concerns", "[]").commit();
		
		if(list != null){
			list.clear();
		}
	}
	
	public void readLocal(Context context){
		SharedPreferences prefs = context.getSharedPreferences("prefs_concerns", Context.MODE_PRIVATE);
		// Missing data defaults to "[]", so a first run empties the in-memory list.
		String rs = prefs.getString("concerns", "[]");
		DbUser[] arrs = DBApplication.getInstance().gson().fromJson(rs, DbUser[].class);
		// The list is replaced only when Gson returns an array.
		if(arrs != null){
			list.clear();
			for(DbUser ur:arrs){
				list.add(ur);
			}
		}
	}
}
