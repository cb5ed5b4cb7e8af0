/*
 * Holds app-wide constants: keys and settings for the social login and push SDKs, a default user
 * id, and one shared date formatter.
 */
package cn.lorvitor.app;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Config {
    // 微信
    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID"; // 微信 AppID
    public static final String WEIXIN_APP_KEY = "YOUR_WEIXIN_APP_KEY";
    // 新浪微博
    public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
    public static final String SINA_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    /**
     * The pieces are joined into a single comma-separated permission list, with no trailing comma.
     */
    public static final String SINA_SCOPE =
            "email," +
                    "direct_messages_read," +
                    "direct_messages_write," +
                    "friendships_groups_read," +
                    "friendships_groups_write," +
                    "statuses_to_me_read," +
                    "follow_app_official_microblog," +
                    "invitation_write";

    public static final String MiPush_APP_ID = "YOUR_MIPUSH_APP_ID";
    public static final String MiPush_APP_KEY = "YOUR_MIPUSH_APP_KEY";

    public static final int Default_UrId = 2387;
    private static final String dateFormatString = "yyyy-MM-dd HH:mm:ss";
    /**
     * One formatter instance is shared through this static field by every caller that formats or
     * parses with the pattern above.
     */
    public static final DateFormat DateFormat = new SimpleDateFormat(dateFormatString);
}
