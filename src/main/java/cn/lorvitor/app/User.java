/*
 * Models the signed-in user and keeps one cached instance in a static field, loaded from the
 * "user" JSON entry in the "app" preferences. getUser loads lazily, saveUser writes then reloads,
 * resetUser forces a reread, and clearUser stores a default entry and an id-0 user.
 */
package cn.lorvitor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.lorvitor.entity.DbUser;

/**
 * 用户实体
 */
public class User {
	public int userid = 0;//登录用户ID

	private String username = "";

	private String nickName = "";
	public String headPic = "";

	public String users_bg;
	public String gender = "m";

	public String selfIntro = "";
	public String email = "";
	public int grade = 1;
	public int point = 0;

	private static User ur;

	public User(int userid) {
		this.userid = userid;
	}

	public User(int userid, String username, String nickName, String iconurl,
			String email) {
		this.userid = userid;
		this.username = username;
		this.nickName = nickName;
		this.headPic = iconurl;
		this.email = email;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUsername() {
		// Prefers a non-empty nickname, then the account name, then ""; e.g. nickname "" with
		// username "abc" gives "abc", and a null username gives "".
		return !TextUtils.isEmpty(nickName) ? nickName
				: username == null ? "" : username;
	}

	public String getRealUsername() {
		return username == null ? "" : username;
	}

	public static void saveUser(User user) {
		SharedPreferences sp = DBApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		String json = DBApplication.getInstance().gson().toJson(user);
		sp.edit().putString("user", json).commit();
		// Clearing the cache first makes getUser reread the stored JSON, so the cached object is
		// the deserialized copy, not the argument.
		ur = null;
		ur = getUser();
	}

	public static void clearUser() {
		SharedPreferences sp = DBApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		sp.edit().putString("user", "{'id':0}").commit();
		ur = new User(0);
	}

	public static User getUser() {
		if (ur != null)
			return ur;
		SharedPreferences sp = DBApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		// With nothing stored, the fallback JSON is parsed; if Gson returns null, as it does for
		// empty text, an id-0 user is used instead.
		String json = sp.getString("user", "{'id':0}");
		ur = DBApplication.getInstance().gson().fromJson(json, User.class);
		if (ur == null) {
			ur = new User(0);
		}
		return ur;
	}

	public static void resetUser() {
		SharedPreferences sp = DBApplication.getInstance()
				.getSharedPreferences("app", Context.MODE_PRIVATE);
		String json = sp.getString("user", "{'id':0}");
		ur = DBApplication.getInstance().gson().fromJson(json, User.class);
		if (ur == null) {
			ur = new User(0);
		}
	}

	public DbUser convert() {
		DbUser ur = new DbUser();
		ur.userid = this.userid;
		ur.headPic = this.headPic;
		ur.setUsername(this.username);
		ur.setNickName(this.nickName);
		return ur;
	}
}
