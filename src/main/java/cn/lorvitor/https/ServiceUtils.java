/*
 * Knows the service endpoints and builds requests for them in three forms: HttpParams descriptors
 * for the caller to send, a [url, body] pair from getCommentByVideo, and ConnPOST jobs that
 * getHotword, feedback and saveShareRecord submit to DBApplication themselves. Plain endpoints use
 * URLPRE, while login and register use the HTTPS prefix.
 */
package cn.lorvitor.https;

import cn.lorvitor.app.DBApplication;

import com.talbetra.HttpUtils;
import com.talbetra.request.HttpParams;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求接口工具类
 */
public class ServiceUtils {

    private static final String SHARE_URLPRE = "http://m.videoapp.example/";//分享页地址前缀

    public static final String URLPRE = "http://service.videoapp.example/";

    private static final String URLPRE_HTTPS = "https://service.videoapp.example/";//登录、注册带密码,走https

    /**
     * For md5 "abc" this returns SHARE_URLPRE + "share-abc.html"; the value is inserted unencoded.
     */
    public static String generateShareUrl(String md5) {
        return SHARE_URLPRE + "share-" + md5 + ".html";
    }

    /**
     * 登录接口
     */
    public static HttpParams login(String name, String pwd) {
        return new HttpParams(URLPRE_HTTPS + "userLogin").add("username", name).add("password", pwd);
    }

    /**
     * 注册信息
     */
    public static HttpParams register(String name, String pwd) {
        HttpParams params = new HttpParams(URLPRE_HTTPS + "userReg");
        params.add("username", name).add("password", pwd);
        return params;
    }

    /**
     * 验证用户名是否被注册
     */
    public static HttpParams validate(String name) {
        return new HttpParams(URLPRE + "userExist").add("username", name);
    }

    /**
     * 第三方账号登录
     *
     * @param type 0新浪微博 1微信 2腾讯QQ
     */
    public static HttpParams loginThirdPlatform(String id, String desc, String headIcon, String nick, String gender,
            int type) {
        HttpParams params = new HttpParams(URLPRE + "relatedLogin");
        // Each value is concatenated onto "", so a null argument is sent as the text "null".
        params.add("relatedUsers.selfIntro", "" + desc);
        params.add("relatedUsers.headPic", "" + headIcon);
        params.add("relatedUsers.nickName", "" + nick);
        params.add("relatedUsers.gender", "" + gender);
        // type picks the id key and fromType: 0 sends the id as relatedUsers.userid with sina,
        // while 1 and 2 send it as relatedUsers.openid with weixin or qq. Any other type adds
        // neither, leaving only the profile fields.
        if (type == 0) {
            params.add("relatedUsers.userid", "" + id);
            params.add("relatedUsers.fromType", "sina");
        } else if (type == 1) {
            params.add("relatedUsers.openid", "" + id);
            params.add("relatedUsers.fromType", "weixin");
        } else if (type == 2) {
            params.add("relatedUsers.openid", "" + id);
            params.add("relatedUsers.fromType", "qq");
        }
        return params;
    }

    public static HttpParams getRelatedVideos(int video_id, int pageNum, int pageSize) {
        HttpParams params = new HttpParams(URLPRE + "getRelatedVideo2");
        params.add("video_id", video_id).add("pageNum", pageNum).add("pageSize", pageSize);
        return params;
    }

    /**
     * 获取搜索框热词
     */
    public static void getHotword(OnHttpResult l_ok, OnHttpError l_error) {
        String path = URLPRE + "getRecommendHW";
        // Sends an empty body, so Content-Length is 0.
        ConnPOST cp = new ConnPOST(path, "", l_ok, l_error);
        DBApplication.getInstance().submit(cp);
    }

    /**
     * 根据视频id获取评论
     */
    public static String[] getCommentByVideo(int video_id, int pageNum, int pageSize, boolean isLocal) {
        // arr[0] holds the endpoint and arr[1] the form body from HttpUtils.toContent;
        // VideoCommentsAsync posts both pairs, the local one first.
        String[] arr = new String[2];
        // true selects getCommentList and false selects getOpenAPIComment; both get the same
        // parameters.
        if (isLocal) {
            arr[0] = URLPRE + "getCommentList";
        } else {
            arr[0] = URLPRE + "getOpenAPIComment";
        }
        Map<String, String> map = new HashMap<>();
        map.put("video_id", video_id + "");
        map.put("pageNum", pageNum + "");
        map.put("pageSize", pageSize + "");
        arr[1] = HttpUtils.toContent(map);
        return arr;
    }

    /**
     * 意见反馈
     */
    public static void feedback(String email, String problem, String deviceid, OnHttpResult l_ok, OnHttpError l_error) {
        String path = URLPRE + "feedback";
        // Sent as a form body through ConnPOST's map constructor, which URL-encodes each value.
        Map<String, String> params = new HashMap<String, String>();
        params.put("d_key", deviceid);
        params.put("problem", problem);
        params.put("email", email);
        ConnPOST cp = new ConnPOST(path, params, l_ok, l_error);
        DBApplication.getInstance().submit(cp);
    }

    /**
     * 记录分享记录
     */
    public static void saveShareRecord(String videoid, String userid, String shareTo, OnHttpResult l_ok,
            OnHttpError e) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("video_id", videoid);
        params.put("shareTo", shareTo);
        params.put("userid", userid);
        // videoid and userid arrive as strings and are sent unchanged apart from that encoding.
        ConnPOST cp = new ConnPOST(URLPRE + "addShareRecord", params, l_ok, e);
        DBApplication.getInstance().submit(cp);
    }

}
