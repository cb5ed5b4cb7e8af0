/*
 * A user profile built from server JSON. Each single user is read through JSONUtils with defaults,
 * so missing keys do not fail that parse. The two list parsers differ: parseSearchResult returns
 * null on an empty array or any error, while parse(String) returns an empty list when the array is
 * empty and lets JSONException through. Equality and hashing depend only on userid. Users are
 * Serializable and can also be written as JSON through the application's Gson.
 */
package cn.lorvitor.entity;

import android.text.TextUtils;

import cn.lorvitor.R;
import cn.lorvitor.app.DBApplication;

import com.talbetra.JSONUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbUser implements Serializable {

    private static final long serialVersionUID = 5911042943648346846L;

    public static final String tag = "DbUser";

    public String headPic;

    public int userid;

    public int score;

    public String email;

    public String gender;

    public String lastLoginTime;

    private String nickName;

    private String selfIntro;

    public String users_bg;

    private String username;

    /**
     * Starts at 1, which is also the parse default when "grade" is absent.
     */
    public int grade = 1;

    public static DbUser parse(JSONObject obj) {
        DbUser ur = new DbUser();
        ur.userid = JSONUtils.json(obj, "userid", 0);
        ur.username = JSONUtils.json(obj, "username", "");
        ur.headPic = JSONUtils.json(obj, "headPic", "");
        ur.nickName = JSONUtils.json(obj, "nickName", "");
        ur.email = JSONUtils.json(obj, "email", "");
        ur.gender = JSONUtils.json(obj, "gender", "");
        ur.lastLoginTime = JSONUtils.json(obj, "lastLoginTime", "");
        ur.selfIntro = JSONUtils.json(obj, "selfIntro", "");
        ur.users_bg = JSONUtils.json(obj, "users_bg", "");
        // The server key "point" fills score.
        ur.score = JSONUtils.json(obj, "point", 0);
        ur.grade = JSONUtils.json(obj, "grade", 1);
        return ur;
    }

    /**
     * 解析搜索用户列表
     */
    public static List<DbUser> parseSearchResult(String json) {
        List<DbUser> users = null;
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray arr = obj.getJSONArray("usersVOList");
            // An empty array leaves users null rather than returning an empty list.
            if (arr != null && arr.length() != 0) {
                users = new ArrayList<DbUser>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject ur = arr.getJSONObject(i);
                    DbUser user = parse(ur);
                        users.add(user);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing "usersVOList" key, discards users parsed so far and
            // returns null.
            users = null;
        }
        return users;
    }

    /**
     * 解析用户列表
     */
    public static List<DbUser> parse(String json) throws JSONException {
        List<DbUser> tmp = new ArrayList<DbUser>();
        JSONObject obj = new JSONObject(json);
        // getJSONArray throws JSONException when "userVOs" is absent, and that reaches the caller.
        JSONArray arr = obj.getJSONArray("userVOs");
        if (arr != null && arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                DbUser user = parse(o);
                tmp.add(user);
            }
        }
        return tmp;
    }

    public static String toJson(DbUser user) {
        return DBApplication.getInstance().gson().toJson(user);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        // A non-empty nickName wins; with nickName "" and username "bob" it returns "bob", and
        // with both null it returns "".
        return !TextUtils.isEmpty(nickName) ? nickName : username == null ? "" : username;
    }

    public String getSelfIntro() {
        return selfIntro == null ? "" : selfIntro;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public static int getGrade(int grade) {
        // Grades 6 to 9 reuse the colours of 1 to 4 (6 gives grade_1, 9 gives grade_4); 5 and
        // every other value, including 0 and 10, give grade_5.
        return grade == 1 || grade == 6 ? R.color.grade_1
                : (grade == 2 || grade == 7 ? R.color.grade_2
                : (grade == 3 || grade == 8 ? R.color.grade_3 : (grade == 4 || grade == 9 ? R.color.grade_4 : R.color.grade_5)));
    }

    @Override
    public String toString() {
        // Returns the Gson JSON text of the user, not a readable summary.
        return DBApplication.getInstance().gson().toJson(this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // 31 + userid, consistent with equals comparing userid alone.
        return prime + userid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DbUser other = (DbUser) obj;
        if (userid != other.userid)
            return false;
        return true;
    }

}
