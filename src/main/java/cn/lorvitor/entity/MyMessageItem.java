/*
 * Turns a server response holding a "newsVOs" array into MyMessageItem objects, one per array
 * element. Each field is read by key, and the recipient and sender users are attached through
 * DbUser.parse when those keys are present and not null. The public fields are filled only by
 * parse and read directly by callers.
 */
package cn.lorvitor.entity;

import com.talbetra.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageItem {

    public int id;
    public int status;
    public String type;
    public String content;
    public String addTime;
    public DbUser user, from;
    public int elementId;

    /**
     * Returns null rather than an empty list when the array has no elements. A missing "newsVOs"
     * key, or a missing id, status, element, news_type or addTime in any element, throws
     * JSONException and no partial list is returned.
     */
    public static List<MyMessageItem> parse(String data) throws JSONException {
        List<MyMessageItem> l = null;
        JSONArray arr = new JSONObject(data).getJSONArray("newsVOs");
        if (arr != null && arr.length() != 0) {
            l = new ArrayList<MyMessageItem>();
            for (int i = 0; i < arr.length(); i++) {
                MyMessageItem it = new MyMessageItem();
                JSONObject jobj = arr.getJSONObject(i);
                it.addTime = jobj.getString("addTime").replace("T", " ");
                it.content = JSONUtils.json(jobj, "content", "");
                it.id = jobj.getInt("id");
                it.type = jobj.getString("news_type");
                it.status = jobj.getInt("status");
                it.elementId = jobj.getInt("element");
                // toUsers fills user and users fills from; a null or absent key leaves that field
                // null.
                if (!jobj.isNull("toUsers")) {
                    it.user = DbUser.parse(jobj.getJSONObject("toUsers"));
                }
                if (!jobj.isNull("users")) {
                    it.from = DbUser.parse(jobj.getJSONObject("users"));
                }
                l.add(it);
            }
        }
        return l;
    }

    @Override
    public String toString() {
        return "MyMessageItem{" +
                "id=" + id +
                ", status=" + status +
                ", type='" + type + '\'' +
                ", content='" + content + '\'' +
                ", addTime='" + addTime + '\'' +
                ", user=" + user +
                ", from=" + from +
                ", elementId=" + elementId +
                '}';
    }
}
