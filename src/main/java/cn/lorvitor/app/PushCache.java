/*
 * Keeps one pending pushed item, a VideoItem or a PicText, as JSON in the "pushCache" preferences
 * together with a type code, and a new write replaces the previous item. getPushCache reads it
 * back as the matching class and can clear it in the same step.
 */
package cn.lorvitor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.VideoItem;

public class PushCache {
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_PICTEXT = 1;

	/**
	 *
	 * @param cache
	 *            序列化数据
	 * @param type
	 *            数据类型
	 */
	public static void writePushCache(String cache, int type) {
			SharedPreferences sp = DBApplication.getInstance()
					.getSharedPreferences("pushCache", Context.MODE_PRIVATE);
			// commit writes synchronously, so a read right after sees the new item.
			sp.edit().putString("data", cache).putInt("type", type).commit();
	}

	public static void writePushCache(VideoItem videoItem) {
		String json = DBApplication.getInstance().gson()
				.toJson(videoItem);
		writePushCache(json, TYPE_VIDEO);
	}

	public static void writePushCache(PicText picText) {
		String json = DBApplication.getInstance().gson().toJson(picText);
		writePushCache(json, TYPE_PICTEXT);
	}

	public static boolean exists() {
		SharedPreferences sp = DBApplication.getInstance()
				.getSharedPreferences("pushCache", Context.MODE_PRIVATE);
		// -1 marks an empty slot; it is both the read default and the value written when the item
		// is cleared.
		return (sp.getInt("type", -1) != -1);
	}

	public static Object getPushCache(boolean needDeleted) {
		Object obj = null;
		SharedPreferences sp = DBApplication.getInstance()
				.getSharedPreferences("pushCache", Context.MODE_PRIVATE);
		int type = sp.getInt("type", -1);
		if (type != -1) {
			String data = sp.getString("data", "");
			if (!TextUtils.isEmpty(data)) {
				if (type == TYPE_VIDEO) {
					// Clearing happens before deserializing, so the slot is emptied even if
					// parsing then fails; an unknown type code leaves the slot untouched and
					// returns null.
					if (needDeleted) {
						sp.edit().putString("data", "").putInt("type", -1)
								.commit();
					}
					obj = DBApplication.getInstance().gson()
							.fromJson(data, VideoItem.class);
				} else if (type == TYPE_PICTEXT) {
					if (needDeleted) {
						sp.edit().putString("data", "").putInt("type", -1)
								.commit();
					}
					obj = DBApplication.getInstance().gson()
								.fromJson(data, PicText.class);
				}
			}
		}
		return obj;
	}

}
