/*
 * Builds request targets for a remote service. Every method appends an endpoint name to the shared
 * base URLPRE and returns the result in one of three shapes. The first is a bare URL string with
 * any query parameters concatenated in. The second is an HttpParams object carrying the endpoint
 * plus named fields added through chained add calls. The third is a two-element String array
 * holding the URL first and an ampersand-joined key=value body second. The class keeps no mutable
 * state and needs no call order; callers pick the method for an endpoint and send the result
 * themselves.
 */
package cn.lorvitor.https;

import com.talbetra.request.HttpParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class UrlUtils {
    private static final String URL_LORVITOR = "http://service.videoapp.example/";
    private static final String URL_110 = "http://172.20.0.110:8080/mifeng/";
    /**
     * URLPRE is the single base that every method prefixes, so changing this assignment redirects
     * all endpoints at once. It must end with a slash because endpoint names are appended
     * directly, e.g. URLPRE + "search".
     */
    public static final String URLPRE = URL_LORVITOR;


    /*获取热门关键词*/
    public static String getRecommendKeys() {
        return URLPRE + "getRecommendHW";
    }

    /*搜索视频信息*/
    public static HttpParams searchVideos(String words, int pageNum, int pageSize) {

        HttpParams params = new HttpParams(URLPRE + "search");
        try {
            // URLEncoder applies form encoding, so spaces become plus signs and reserved
            // characters become percent escapes, e.g. "a b&c" becomes "a+b%26c". If the call
            // throws, the empty catch leaves words as it was passed in.
            words = URLEncoder.encode(words, "utf-8");
        } catch (Exception e) {
        }
        // Field names must match the keys the endpoint reads exactly; each add returns an
        // HttpParams, which is why the calls can be chained.
        params.add("words", words).add("pageNum", pageNum).add("pageSize", pageSize);
        return params;
    }

    /*获取链接视频*/
    public static HttpParams getUsersVideoBySearch(String words, int userId, int pageNum, int pageSize) {
        HttpParams params = new HttpParams(URLPRE + "getUsersVideoBySearch");
        // The numeric fields are added first; words is added last, only after encoding has been
        // attempted.
        params.add("user_id", userId).add("pageNum", pageNum).add("pageSize", pageSize);
        try {
            words = URLEncoder.encode(words, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        params.add("words", words);
        return params;
    }

    /*视频评论*/
    public static String[] addVideoComment(int userId, int video_id, String content, int toId) {
        // Returns a URL plus a form body rather than HttpParams: index 0 is the endpoint and index
        // 1 the ampersand-joined fields.
        String[] arr = new String[2];
        arr[0] = URLPRE + "addComment";
        try {
            content = URLEncoder.encode(content, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // %s receives video_id as an int, which String.format renders as plain digits. For
        // example, userId 5, video_id 12, content "hi there" and toId 0 give
        // userid=5&video_id=12&content=hi+there&toUsers_id=0. Key spellings such as userid and
        // toUsers_id differ from other endpoints and must be kept as written.
        arr[1] = String.format("userid=%d&video_id=%s&content=%s&toUsers_id=%d", userId, video_id, content, toId);
        return arr;
    }

    /*首页图文列表*/
    public static String getFeedPicTextList(int userId, int pageNum, int pageSize) {
        // Numbers are concatenated straight into the query string. For example, user 3, page 2 and
        // size 20 give getfeedTeletexts?user_id=3&pageSize=20&pageNum=2 after the base.
        return URLPRE + "getfeedTeletexts?user_id=" + userId + "&pageSize=" + pageSize + "&pageNum=" + pageNum;
    }

    /*搜图文信息*/
    public static HttpParams searchPicText2(String words, int pageNum, int pageSize) {
        HttpParams params = new HttpParams(URLPRE + "getTeleTextBywords");
        try {
            words = URLEncoder.encode(words, "utf-8");
        } catch (Exception e) {
        }
        params.add("pageNum", pageNum).add("pageSize", pageSize).add("words", words);
        return params;
    }

    /*获取添加图文收藏路径*/
    public static String addCollectPicText() {
        // This no-argument overload returns only the endpoint. The two-int overload below targets
        // the same endpoint with user_id and teletext_id already attached as HttpParams.
        return URLPRE + "addTeletextCollect";
    }

    /*获取取消图文收藏路径*/
    public static String deleteCollectPicText() {
        return URLPRE + "delTeletextCollect";
    }

    /*添加图文收藏*/
    public static HttpParams addCollectPicText(int user_id, int teletext_id) {
        HttpParams params = new HttpParams(URLPRE + "addTeletextCollect");
        params.add("user_id", user_id).add("teletext_id", teletext_id);
        return params;
    }

    /*取消图文收藏*/
    public static HttpParams delCollectPicText(int user_id, int teletext_id) {
        HttpParams params = new HttpParams(URLPRE + "delTeletextCollect");
        params.add("user_id", user_id).add("teletext_id", teletext_id);
        return params;
    }

    /*查看个人收藏图文*/
    public static String getUserCollectedPicText(int id) {

        // The collected-item endpoints name their id key differently: user_id here, userid for
        // videos below.
        return URLPRE + "getCTeleByuser?user_id=" + id;
    }

    /*查看个人收藏视频*/
    public static String getUserCollectedVideo(int id) {
        return URLPRE + "getCollectVideos?userid=" + id;
    }

    /*图文评论*/
    public static String addCommonPicText() {
        return URLPRE + "addTeleComment";
    }

    /*获取图文评论列表*/
    public static String getPicTextCommons() {
        return URLPRE + "getTeleCommentList";
    }

    public static String shareVideo(){
        // This shares its name with the two-argument shareVideo further down, which targets
        // addShareVideo instead; this one returns only the getShareUrl endpoint.
        return URLPRE + "getShareUrl";
    }

    /*关注用户*/
    public static String followUser(int userId, int toId) {
        // user_id is the acting user and touser_id the target; both are ints, so nothing needs
        // encoding.
        return URLPRE + "addConcernUser?user_id=" + userId + "&touser_id=" + toId;
    }


    /*取消关注用户*/
    public static String unFollowUser(int userId, int toId) {
        return URLPRE + "cancelConcernUser?user_id=" + userId + "&touser_id=" + toId;
    }

    /*我的关注页面的数据URL*/
    public static String getOneConcerns(int id, int pageNum, int pageSize) {
        return URLPRE + "getUserConcernList?user_id=" + id + "&pageNum=" + pageNum + "&pageSize=" + pageSize;
    }

    /*我的粉丝页面的数据URL*/
    public static String getOneFollowers(int id, int pageNum, int pageSize) {
        return URLPRE + "getConcernUserList?user_id=" + id + "&pageNum=" + pageNum + "&pageSize=" + pageSize;
    }

    public static String getOnePictext(int id, int pageNum, int pageSize) {
        return URLPRE + "getTeletextByUsers?user_id=" + id + "&pageNum=" + pageNum + "&pageSize=" + pageSize;
    }

    //查看视频投票一栏
    public static String getVoteListByVideo(String video_id) {
        // video_id is a String here and is appended as given, without passing through URLEncoder.
        return URLPRE + "getVoteListByVideo?video_id=" + video_id;
    }

    /*根据用户获取投票列表*/
    public static String getVoteListByUser(int userId) {
        return URLPRE + "getVoteByUsers?user_id=" + userId;
    }

    /*为投票项投票*/
    public static String voteTopic(int id) {
        return URLPRE + "setVoteItemsNums?voteItems_id=" + id;
    }

    /*发布话题*/
    public static HttpParams addTalk(int userId, String title, String subTitle, Object[] videoIds) {
        // When a talk is created, visible and display are always sent as 1; updateTopic lets the
        // caller choose display instead.
        HttpParams params = new HttpParams(URLPRE + "addTalk");
        params.add("user_id", userId)
                .add("title", title)
                .add("subHeadString", subTitle)
                .add("visible", 1)
                .add("display", 1);
        // The video list is optional: a null or empty array leaves video_id_json out entirely
        // rather than sending an empty list.
        if (videoIds != null && videoIds.length > 0) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < videoIds.length; i++) {
                // Each element is written through its toString with single-quoted keys. For {3, 7}
                // the loop yields [{'id':3},{'id':7}], with a comma added only between elements.
                sb.append("{'id':").append(videoIds[i]).append("}");
                if (i < videoIds.length - 1) {
                    sb.append(",");
                }
            }
            sb.append("]");
            params.add("video_id_json", sb.toString());
        }
        return params;
    }

    /*删除话题*/
    public static HttpParams deleteTalk(int talkId) {
        return new HttpParams(URLPRE + "delTalk").add("talk_id", talkId);
    }

    /*修改话题信息*/
    public static HttpParams updateTopic(int talkId, String title, String subTitle, int homeDisplay) {
        HttpParams params = new HttpParams(URLPRE + "updateTalk");
        params.add("talk_id", talkId)
                .add("title", title)
                .add("subHeadString", subTitle)
                .add("visible", 1)
                .add("display", homeDisplay);
        return params;
    }

    /*获取影片相关话题列表*/
    public static String getTalkListByVideo(int videoId) {
        // Paging is fixed at page 1 with 10 items, so callers of this method cannot request later
        // pages.
        return URLPRE + "getTalkListByVideo?video_id=" + videoId + "&pageNum=1&pageSize=10";
    }

    /*根据用户获取话题列表*/
    public static String getTalkListByUser(int userId, int pageNum, int pageSize) {
        return URLPRE + "getTalkListByUsers?user_id=" + userId + "&pageNum=" + pageNum + "&pageSize=" + pageSize;
    }

    /*新增话题评论*/
    public static HttpParams addTopicComment(int topicId, int userId, String content, int toUserId) {
        try {
            // Content is encoded before the HttpParams is created. The toUserId argument is sent
            // under the key fromuser_id.
            content = URLEncoder.encode(content, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        HttpParams params = new HttpParams(URLPRE + "addTalkComment");
        params.add("talk_id", topicId)
                .add("user_id", userId)
                .add("content", content)
                .add("fromuser_id", toUserId);
        return params;
    }

    /*发布投票*/
    public static HttpParams addVote(int userId, String title, String subTitle, Object[] voteItems, Object[] videos) {
        // voteItems is required. Its length is read without a null check, so a null array throws
        // NullPointerException, and every item must be non-null because toString is called on it.
        // An empty array yields [].
        HttpParams params = new HttpParams(URLPRE + "addVote");
        StringBuilder voteStr = new StringBuilder("");
        // Each item becomes one single-quoted object whose seatNo is its 1-based position, so the
        // first item gets seatNo 1.
        String format = "{'itemName':'%s','seatNo':%d,'visible':1}";
        int i = 0;
        voteStr.append("[");
        for (; i < voteItems.length; i++) {
            // Backslashes are doubled before apostrophes are escaped, so the backslashes added for
            // apostrophes are not doubled again. For items {"A", "B's"} the result is
            // [{'itemName':'A','seatNo':1,'visible':1},{'itemName':'B\'s','seatNo':2,'visible':1}].
            voteStr.append(String.format(format, voteItems[i].toString().replace("\\", "\\\\").replace("'", "\\'"), i + 1));
            if (i < voteItems.length - 1) {
                voteStr.append(",");
            }
        }
        voteStr.append("]");

        // The subtitle key here is subHeading, not the subHeadString used by the talk endpoints.
        params.add("user_id", userId)
                .add("title", title)
                .add("subHeading", subTitle)
                .add("visible", 1)
                .add("display", 1)
                .add("voteItemsJson", voteStr.toString());

        if (videos != null && videos.length > 0) {
            StringBuilder videoIds = new StringBuilder("[");
            // The counter i from the item loop is reused and reset to 0. Videos follow the same
            // optional rule as in addTalk: null or empty omits video_id_json.
            for (i = 0; i < videos.length; i++) {
                videoIds.append("{'id':").append(videos[i]).append("}");
                if (i < videos.length - 1) {
                    videoIds.append(",");
                }
            }
            videoIds.append("]");
            params.add("video_id_json", videoIds.toString());
        }

        return params;
    }

    /*向视频中添加投票*/
    public static HttpParams addRelation(int voteId, int videoId) {
        HttpParams params = new HttpParams(URLPRE + "addVoteToVideo");
        // addRelation and delRelation send the identical vote_id and video_id pair and differ only
        // in endpoint.
        params.add("vote_id", voteId).add("video_id", videoId);
        return params;
    }

    /*从视频中删除投票*/
    public static HttpParams delRelation(int voteId, int videoId) {
        HttpParams params = new HttpParams(URLPRE + "delVoteToVideo");
        params.add("vote_id", voteId).add("video_id", videoId);
        return params;
    }

    /*删除投票信息*/
    public static HttpParams delVote(int voteId) {
        HttpParams params = new HttpParams(URLPRE + "delVote");
        params.add("vote_id", voteId);
        return params;
    }

    /*添加投票评论*/
    public static HttpParams addVoteComment(int voteId, int userId, String content, int toUserId) {
        HttpParams params = new HttpParams(URLPRE + "addVoteComment");
        try {
            // Encoding runs after the HttpParams exists but before content is added, so the field
            // receives the encoded text.
            content = URLEncoder.encode(content, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        params.add("vote_id", voteId).add("user_id", userId).add("content", content).add("toUser_id", toUserId);
        return params;
    }

    /*删除投票评论*/
    public static HttpParams delVoteComment(int userId, int commentId) {
        // The argument order is (userId, commentId), but the chain adds vc_id first; pass the user
        // id first when calling.
        return new HttpParams(URLPRE + "delVoteComment").add("vc_id", commentId).add("user_id", userId);
    }

    /*获取话题评论*/
    public static HttpParams getTopicComments(int talk_id, int pageNum, int pageSize) {
        HttpParams params = new HttpParams(URLPRE + "getTalkCommentList");
        params.add("talk_id", talk_id).
                add("pageNum", pageNum).
                add("pageSize", pageSize);
        return params;
    }

    /*获取投票评论*/
    public static HttpParams getVoteComments(int vote_id, int pageNum, int pageSize) {
        HttpParams params = new HttpParams(URLPRE + "getVoteCommentByVote");
        params.add("vote_id", vote_id).
                add("pageNum", pageNum).
                add("pageSize", pageSize);
        return params;
    }

    /*信息接口*/
    public static HttpParams getFeedList(int userId, int pageNum, int pageSize) {
        // The field set matches getOneContent below, which differs only in endpoint.
        return new HttpParams(URLPRE + "getMyFeeds").
                add("user_id", userId)
                .add("pageNum", pageNum)
                .add("pageSize", pageSize);
    }

    /*参数一：我用户的id
     参数二： 当前页
   参数三： 每页要显示的条目*/

    /*获取一页面动态内容列表*/
    public static HttpParams getOneContent(int userId, int pageNum, int pageSize) {
        return new HttpParams(URLPRE + "getMyContent")
                .add("user_id", userId)
                .add("pageNum", pageNum)
                .add("pageSize", pageSize);
    }

    /*分享视频*/
    public static String shareVideo(int userId, String videoId) {
        // This overload records a share. videoId is a String appended without encoding, and
        // delVideoShare takes the same pair to undo it.
        return URLPRE + "addShareVideo?user_id=" + userId + "&video_id=" + videoId;
    }

    /*删除分享视频*/
    public static String delVideoShare(int userId, String videoId) {
        return URLPRE + "delShareVideo?user_id=" + userId + "&video_id=" + videoId;
    }

    /*分享图文*/
    public static String sharePictext(int userId, int picId) {
        return URLPRE + "addShareTeletext?user_id=" + userId + "&teletext_id=" + picId;
    }

    /*删除分享图片*/
    public static String delPictextShare(int userId, int picId) {
        return URLPRE + "delShareTeletext?user_id=" + userId + "&teletext_id=" + picId;
    }

    /*消息分页查询*/
    public static String getMyNews(int userId, int pageNum, int pageSize) {
        return URLPRE + "getMyNews?user_id=" + userId + "&pageNum=" + pageNum + "&pageSize=" + pageSize;
    }

    /*消息未读变已读URL*/
    public static String updateNews(int newId) {
        // The same news_id key identifies one message both for marking it read and for deleting
        // it.
        return URLPRE + "updateMyNews?news_id=" + newId;
    }

    /*消息删除URL*/
    public static String deleteNews(int newId) {
        return URLPRE + "delMyNews?news_id=" + newId;
    }

    /*添加留言URL*/
    public static String[] addLeaveMsg(int userId, int toId, String content) {
        String[] arr = new String[2];
        // Index 0 carries no query string. For example, userId 1, toId 2 and content "hello world"
        // give the body user_id=1&toUser_id=2&content=hello+world.
        arr[0] = URLPRE + "addLMessage";
        try {
            content = URLEncoder.encode(content, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        arr[1] = "user_id=" + userId + "&toUser_id=" + toId + "&content=" + content;
        return arr;
    }

    /*删除留言URL*/
    public static String[] deleteLeaveMsg(int userId, int msgId) {
        String[] arr = new String[2];
        arr[0] = URLPRE + "delLMessage";
        // The message id comes first in the body and the user second; both are ints, so nothing is
        // encoded.
        arr[1] = "lm_id=" + msgId + "&user_id=" + userId;
        return arr;
    }

    /*根据留言人的ID来查询所其有留言URL*/
    public static String getLeaveMsgs(int userId, int pageNum, int pageSize) {
        return URLPRE + "getLMessages?user_id=" + userId + "&pageNum=" + pageNum + "&pageSize=" + pageSize;
    }


    /*回复留言的URL*/
    public static String[] replyLeaveMsgs(int userId, int msgId, int toId, String content) {
        String[] arr = new String[2];
        try {
            content = URLEncoder.encode(content, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        arr[0] = URLPRE + "addLMessageComment";
        // msgId is sent as lm_id, tying the reply to the original message. Content is encoded
        // before concatenation, so an ampersand in the text arrives as %26 and cannot split the
        // body.
        arr[1] = "user_id=" + userId + "&toUser_id=" + toId + "&lm_id=" + msgId + "&content=" + content;
        return arr;
    }

    /*获取图文详情*/
    public static String getPicTextDetail(int picId) {
        return URLPRE + "getTeletextInfo?teletext_id=" + picId;
    }

    /*搜索用户*/
    public static HttpParams searchUser(String words, int pageNum, int pageSize) {
        try {
            words = URLEncoder.encode(words, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        HttpParams params = new HttpParams(URLPRE + "searchUsers");
        params.add("words", words)
                .add("pageNum", pageNum)
                .add("pageSize", pageSize);
        return params;
    }

    /*获取用户详细信息*/
    public static String getUserInfo(int userId) {
        return URLPRE + "getUsersInfo?user_id=" + userId;
    }

    /*获取投票详细信息*/
    public static String getVoteInfo(int voteId) {
        return URLPRE + "getVoteInfo?vote_id=" + voteId;
    }

    /*获取话题详细信息*/
    public static String getTalkInfo(int talkId) {
        return URLPRE + "getTalkInfo?talk_id=" + talkId;
    }

    /*搜索投票*/
    public static HttpParams searchVote(String words, int pageNum, int pageSize) {
        try {
            words = URLEncoder.encode(words, "UTF-8");
        } catch (Exception e) {
        }
        // words goes in with the constructor chain and the paging fields afterwards; searchTalk
        // repeats this shape for findTalk.
        HttpParams params = new HttpParams(URLPRE + "findVote").add("words", words);
        params.add("pageNum", pageNum).add("pageSize", pageSize);
        return params;
    }

    /*搜索话题*/
    public static HttpParams searchTalk(String words, int pageNum, int pageSize) {
        try {
            words = URLEncoder.encode(words, "UTF-8");
        } catch (Exception e) {
        }

        HttpParams params = new HttpParams(URLPRE + "findTalk").add("words", words);
        params.add("pageNum", pageNum).add("pageSize", pageSize);
        return params;
    }

    /*登录成功后的，批量用户关注*/
    public static String[] concernUsers(int userId, int... ids) {
        // ids is varargs, so a call with no ids sends an empty list []. For userId 5 and ids 8 and
        // 9 the body is user_id=5&user_id_json=[{'user_id':8},{'user_id':9}]. This JSON is not
        // URL-encoded, unlike getRecommendUsers below.
        String[] ss = new String[2];
        ss[0] = URLPRE + "addConcernUserList";
        String json = "[";
        for (int i = 0; i < ids.length; i++) {
            json += "{'user_id':" + ids[i] + "}";
            if (i < ids.length - 1) {
                json += ",";
            }
        }
        json += "]";
        String params = "user_id=" + userId + "&user_id_json=" + json;
        ss[1] = params;
        return ss;
    }

    /*获取推荐用户列表*/
    public static String[] getRecommendUsers(int userId, String... tags) {
        String[] ss = new String[2];
        ss[0] = URLPRE + "getRecommendUsers";
        String json = "[";
        for (int i = 0; i < tags.length; i++) {
            // Tags are placed inside single quotes as given. The whole JSON text, brackets and
            // quotes included, is then URL-encoded as one value.
            json += "{'tag':'" + tags[i] + "'}";
            if (i < tags.length - 1) {
                json += ",";
            }
        }
        json += "]";
        try {
            json = URLEncoder.encode(json, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // The user key here is users_id, not user_id.
        String params = "users_id=" + userId + "&tags=" + json;
        ss[1] = params;
        return ss;
    }

    public static String[] sign(int userId, int point, String type) {
        String[] arr = new String[2];
        arr[0] = URLPRE + "addPoint";
        // point is a number, and type is appended as given, without passing through URLEncoder.
        arr[1] = "user_id=" + userId + "&point=" + point + "&type=" + type;
        return arr;
    }

    /*发布图文的时候向后台上传图片*/
    public static String addPicText(int userId, String title, List<String> imagesList) {
        // This returns one URL with every field in the query string, including the image list,
        // rather than a URL and body pair.
        try {
            title = URLEncoder.encode(title, "utf-8");
        } catch(Exception e) {
        }
        String url = URLPRE + "addTeletext?users_id=" + userId + "&title=" + title;
        StringBuilder json = new StringBuilder();
        json.append("[");
        // Image entries use double-quoted keys. For ["a.jpg", "b.jpg"] the list is
        // [{"url":"a.jpg"},{"url":"b.jpg"}], and an empty list gives []. Only the title passes
        // through URLEncoder; the image urls and the finished JSON are appended as built.
        for (int i = 0; i < imagesList.size(); i++) {
            json.append("{").append("\"url\":\"").append(imagesList.get(i));
            json.append("\"}");
            if (i != imagesList.size() - 1) {
                json.append(",");
            }
        }
        json.append("]");
        return url + "&imgList=" + json.toString();
    }

    /*获取私信记录*/
    public static String[] getPersonalMsg(int sender_id, int recipient_id, int pageSize, int pageNum) {
        String url = URLPRE + "findPrivateMessage";
        // The parameter order is (pageSize, pageNum), the reverse of the other paged methods, so
        // callers must pass size before page. The body still lists pageNum first.
        String content = "sender_id=" + sender_id + "&recipient_id=" + recipient_id
                + "&pageNum=" + pageNum + "&pageSize=" + pageSize;
        return new String[]{url, content};
    }

    /*将私信标记为已读*/
    public static String[] updatePersonalMsgState(int recipient_id, int... msgIds) {
        String url = URLPRE + "setPrivateMessageisread";
        StringBuilder sb = new StringBuilder();
        // msgIds is varargs. For recipient 4 and ids 10 and 11 the body is
        // recipient_id=4&pm_id_json=[{"id":10},{"id":11}], and no ids yields [].
        sb.append("recipient_id=").append(recipient_id).append("&pm_id_json=[");
        for (int i = 0; i < msgIds.length; i++) {
            sb.append("{\"id\":").append(msgIds[i]).append("}");
            if (i != msgIds.length - 1) {
                sb.append(",");
            }
        }
        sb.append("]");
        String content = sb.toString();
        return new String[]{url, content};
    }

    /*发送私信*/
    public static String[] sendPersonalMsg(int sender_id, int recipient_id, String text) {
        String URL = URLPRE + "sendMessage";
        try {
            // Only the message text is encoded; both ids are ints.
            text = URLEncoder.encode(text, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        String content = "sender_id=" + sender_id + "&recipient_id=" + recipient_id
                + "&messageText=" + text;
        return new String[]{URL, content};
    }

    /**
     * Returns a URL and a form body. nickname and selfIntro are encoded, while email, headPic and
     * user_bg are appended as given; user_bg is sent under the key users_bg.
     */
    public static String[] updateUser(int userid, String email, String headPic, String user_bg, String nickname, String selfIntro) {
        String url = URLPRE + "updateUsers";
        try {
            nickname = URLEncoder.encode(nickname, "utf-8");
            selfIntro = URLEncoder.encode(selfIntro, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        StringBuilder sb = new StringBuilder();
        sb.append("userid=").append(userid)
                .append("&email=").append(email)
                .append("&headPic=").append(headPic)
                .append("&users_bg=").append(user_bg)
                .append("&nickName=").append(nickname)
                .append("&selfIntro=").append(selfIntro);
        return new String[]{url, sb.toString()};
    }

    public static String userStatistics(int userid) {
        // This returns a query-string URL whose key is users_id.
        return URLPRE + "getCountByUsers?users_id=" + userid;
    }

    public static String getVotes(int id, int flag) {
        // flag selects vc_type: exactly 1 gives video, and any other value, such as 0 or 2, gives
        // columns. id is sent as vc_id.
        return URLPRE + "getVoteList?vc_id=" + id + "&vc_type=" + (flag == 1 ? "video" : "columns");
    }
}
