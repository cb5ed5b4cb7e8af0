/*
 * Parses JSON replies into the app's entities (users, videos, pictexts, feed items, polls, topics,
 * private and board messages) through the same static parse methods and Gson route the app uses,
 * then checks the derived fields. Fixtures are written with single quotes and pass through q()
 * before parsing. The fixed user, video and pictext objects are spliced into bigger list replies,
 * so one fixture feeds several entity types. Each entity is also checked on an empty list, because
 * some parsers return an empty list there and others return null.
 */
package cn.lorvitor.entity;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.interaction.entity.InteractionComment;
import cn.lorvitor.interaction.entity.InteractionTopic;
import cn.lorvitor.interaction.entity.InteractionVotes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The server's replies, in the shapes the stand-in backend sends them, parsed into the entities
 * as the app's callers do. (Single quotes below stand for double quotes.)
 */
@RunWith(RobolectricTestRunner.class)
public class EntityParseTest {

    /**
     * ALICE has a nickname and a self-intro. In BOB, nickName is null, and that is the only "null"
     * in the string, which the later replace("null", ...) calls rely on.
     */
    static final String ALICE = "{'userid':10001,'username':'alice2016','headPic':'http://media.example/pic/head/10001.png','users_bg':'',"
            + "'email':'alice@mail.example','gender':'f','selfIntro':'喜欢音乐和甜点','lastLoginTime':'2016-05-22 10:00:00','nickName':'Alice','point':35,'score':35,'grade':1}";
    static final String BOB = "{'userid':10002,'username':'bob2016','headPic':'http://media.example/pic/head/10002.png','users_bg':'',"
            + "'email':'','gender':'m','selfIntro':'','lastLoginTime':'2016-05-22 10:00:00','nickName':null,'point':120,'score':120,'grade':2}";
    static final String VIDEO = "{'id':101,'title':'进球集锦','url':'http://m.videoapp.example/video/101.html','thumburl':'http://media.example/pic/video/101.png',"
            + "'seconds':185.0,'total_vv':1250,'user_id':10001,'addTime':'2016-05-20 10:00:00','createtime':'2016-05-20 10:00:00','deschead':'十佳球',"
            + "'fromSites':'videoapp','tag':'体育','user_name':'Alice','user_pic':'http://media.example/pic/head/10001.png'}";
    /**
     * PICTEXT has a relative contentUrl and two photos, so the absolute-URL and first-photo rules
     * can be seen.
     */
    static final String PICTEXT = "{'id':44,'type':0,'title':'夜景','memo':'小窍门','tag':'摄影','contentUrl':'44.html','photos':['http://media.example/pic/pt/44.png',"
            + "'http://media.example/pic/pt/45a.png'],'user_id':10002,'createdate':'2016-05-21 09:30:00','count':86,'fromWebsite':'videoapp','user_name':'Bob','user_pic':''}";

    /**
     * Turns every single quote into a double quote, so no fixture value may contain an apostrophe.
     */
    static String q(String s) {
        return s.replace('\'', '"');
    }

    @Test
    public void usersFromListsAndSearch() throws Exception {
        // The 'userVOs' array is read in order, so index 0 is ALICE and index 1 is BOB.
        List<DbUser> users = DbUser.parse(q("{'userVOs':[" + ALICE + "," + BOB + "]}"));
        assertEquals(2, users.size());
        DbUser alice = users.get(0), bob = users.get(1);
        assertEquals(10001, alice.userid);
        // When a nickName is present, getUsername returns it rather than the login name.
        assertEquals("Alice", alice.getUsername());
        assertEquals(35, alice.score);
        assertEquals("喜欢音乐和甜点", alice.getSelfIntro());
        // No nickname: the login name shows.
        assertEquals("bob2016", bob.getUsername());
        assertEquals(2, bob.grade);
        // An empty 'userVOs' array gives an empty list, not null; parseSearchResult below behaves
        // differently.
        assertEquals(0, DbUser.parse(q("{'userVOs':[]}")).size());

        // The replace only touches BOB's null nickName, so this search hit has a nickname and
        // getUsername returns it.
        assertEquals("Bob", DbUser.parseSearchResult(q("{'usersVOList':[" + BOB.replace("null", "'Bob'") + "]}")).get(0).getUsername());
        // parseSearchResult returns null both for an empty 'usersVOList' and for a body that is
        // not JSON, so callers must null-check it.
        assertNull(DbUser.parseSearchResult(q("{'usersVOList':[]}")));
        assertNull(DbUser.parseSearchResult("<html>"));
        // This overload takes a JSONObject already unwrapped from 'usersVO', the shape of a
        // single-user reply.
        assertEquals(120, DbUser.parse(new JSONObject(q("{'usersVO':" + BOB + "}")).getJSONObject("usersVO")).score);
    }

    @Test
    public void commentWithoutItsWriter() throws Exception {
        // The parser takes a comment whose users block is null; the list still shows its text.
        CommonItem c = CommonItem.parseVideoComment(new JSONObject(q("{'id':9,'addTime':'2016-05-23 09:00:00','content':'好看','users':null,'toUsers':null}")));
        // With no writer, the name before the " : " separator is empty, which leaves the leading
        // space.
        assertEquals(" : 好看", c.getContent().toString());
        // This vote comment has no 'users' or 'toUsers' keys at all, yet parseVoteComments yields
        // the same text as the null case above.
        assertEquals(" : 好看", InteractionComment.parseVoteComments(q("{'vcvoList':[{'id':9,'addTime':'2016-05-23 09:00:00','content':'好看'}]}"), 0, "").get(0).getContent().toString());
    }

    @Test
    public void videosAndPictexts() {
        List<VideoItem> videos = VideoItem.parseSearchResult(q("{'videoList':[" + VIDEO + "]}"));
        VideoItem v = videos.get(0);
        assertEquals(101, v.getId());
        assertEquals("Alice", v.getUser_name());
        assertEquals("http://media.example/pic/video/101.png", v.getPicUrl());
        // seconds 185.0 is 3 × 60 + 5, shown as zero-padded minutes and seconds.
        assertEquals("03:05", v.getPicBoxText());
        // total_vv is shown with the view-count suffix appended.
        assertEquals("1250次观看", v.getText2());
        // Like the user search, an empty video search gives null rather than an empty list.
        assertNull(VideoItem.parseSearchResult(q("{'videoList':[]}")));

        // getCTeleByuser / getfeedTeletexts go through Gson into PicTextList.
        PicTextList list = DBApplication.getInstance().gson().fromJson(q("{'tvoList':[" + PICTEXT + "]}"), PicTextList.class);
        PicText pt = list.getTvoList().get(0);
        assertEquals(44, pt.getId());
        // The relative contentUrl '44.html' comes back prefixed with a fixed detail-page base.
        assertEquals("http://m.lorvitor.cn/static/teletext/detail/44.html", pt.getContentUrl());
        // getPicUrl takes the first entry of photos.
        assertEquals("http://media.example/pic/pt/44.png", pt.getPicUrl());
        assertEquals(2, pt.getPhotos().size());
        // getText1 keeps only the date part of createdate.
        assertEquals("2016-05-21", pt.getText1());
        assertEquals("Bob", pt.getUser_name());
        // On the Gson route, an empty 'tvoList' gives an empty PicTextList, not null.
        assertTrue(DBApplication.getInstance().gson().fromJson(q("{'tvoList':[]}"), PicTextList.class).isEmpty());
    }

    @Test
    public void feedItemsOfVideosAndPictexts() {
        // A forward: state 'share', a full videoVO and a null teletextVO.
        String share = "{'id':3,'display':1,'addTime':'2016-05-23 08:00:00','title':'进球集锦','state':'share','user_id':10002,'user_name':'Bob',"
                + "'user_pic':'','videoVO':" + VIDEO + ",'teletextVO':null}";
        // An original post: state 'add', with the pictext in teletextVO and no video.
        String add = "{'id':2,'display':1,'addTime':'2016-05-21 09:30:00','title':'夜景','state':'add','user_id':10002,'user_name':'Bob',"
                + "'user_pic':'','videoVO':null,'teletextVO':" + PICTEXT + "}";
        List<FeedListItem> feed = FeedListItem.parse(q("{'messageList':[" + share + "," + add + "]}"));
        FeedListItem s = feed.get(0), a = feed.get(1);
        assertTrue(s.isVideo());
        // 'share' maps to type_share, and 'add' to type_original.
        assertEquals(FeedListItem.type_share, s.getType());
        // getElementId is taken from the embedded video's id (101), not from the feed item's own
        // id 3.
        assertEquals(101, s.getElementId());
        assertEquals("Bob", s.getUser().getUsername());
        // A forward shows the forwarder, then the author of what was forwarded.
        assertEquals("Alice", s.getSubUser().getUsername());
        assertEquals(FeedListItem.type_original, a.getType());
        assertEquals(44, a.getElementId());
        assertEquals("http://media.example/pic/pt/44.png", a.getPicUrl());
        // An empty 'messageList' gives null.
        assertNull(FeedListItem.parse(q("{'messageList':[]}")));
        // One broken item drops the page.
        assertNull(FeedListItem.parse(q("{'messageList':[" + share + ",{'id':4}]}")));
    }

    @Test
    public void pollsAndTopics() throws Exception {
        // Two options with 12 and 20 votes.
        String items = "[{'id':1,'itemName':'体育','seatNo':1,'voteNum':12},{'id':2,'itemName':'搞笑','seatNo':2,'voteNum':20}]";
        String vote = "{'id':1,'title':'最喜欢哪类视频？','subHeading':'选一个','addTime':'2016-05-20 11:30:00','visible':1,'display':1,'users':" + ALICE
                + ",'voteItems':" + items + "}";
        String hidden = "{'id':2,'title':'x','subHeading':'','addTime':'2016-05-20 11:30:00','visible':0,'display':1,'users':null,'voteItems':[]}";
        // The second poll has visible 0 and is dropped, so only one poll is returned.
        List<InteractionVotes> votes = InteractionVotes.parse(q("{'vvoList':[" + vote + "," + hidden + "]}"));
        assertEquals(1, votes.size());
        InteractionVotes v = votes.get(0);
        assertEquals(2, v.list.size());
        assertEquals("搞笑", v.list.get(1).name);
        // getVotesNum sums voteNum over the options: 12 + 20 = 32.
        assertEquals(32, v.getVotesNum());
        // urId comes from the userid of the poll's users block.
        assertEquals(10001, v.urId);
        // getVoteInfo: {"voteVO":…}; a poll whose author is gone has users null.
        InteractionVotes noUser = InteractionVotes.fromJson(new JSONObject(q("{'voteVO':" + vote.replace(ALICE, "null") + "}")).getJSONObject("voteVO"));
        assertEquals(0, noUser.urId);
        assertNull(InteractionVotes.parse(q("{'vvoList':[]}")));

        String talk = "{'id':1,'title':'最佳进球','subHeading':'聊聊','addTime':'2016-05-20 11:00:00','visible':1,'display':1,'users':" + BOB + "}";
        // The second topic is a copy with visible 0, so it is filtered out.
        List<InteractionTopic> topics = InteractionTopic.parse(q("{'talkVOList':[" + talk + "," + talk.replace("'visible':1", "'visible':0") + "]}"));
        assertEquals(1, topics.size());
        assertEquals("最佳进球", topics.get(0).title);
        // urName is BOB's login name, because his nickName is null.
        assertEquals("bob2016", topics.get(0).urName);
        assertNull(InteractionTopic.parse(q("{'talkVOList':[]}")));
    }

    @Test
    public void privateAndBoardMessages() throws Exception {
        // A private message from ALICE to BOB; dilogid is the conversation key made of both user
        // ids.
        String pm = "{'id':5,'is_read':0,'messageText':'你好','addTime':'2016-05-23 09:00:00','dilogid':'10001_10002','sender':" + ALICE
                + ",'recipient':" + BOB + "}";
        List<PersonalMsg> pms = PersonalMsg.parseMsgList(q("{'privateMessageList':[" + pm + "]}"));
        PersonalMsg m = pms.get(0);
        assertEquals(5, m.getId());
        assertEquals("你好", m.getMessageText());
        assertEquals("Alice", m.getSender().getUsername());
        // The recipient has no nickname, so the login name is shown.
        assertEquals("bob2016", m.getRecipient().getUsername());
        assertEquals("10001_10002", m.getDilogid());
        assertNull(PersonalMsg.parseMsgList(q("{'privateMessageList':[]}")));
        // parseSendResult unwraps the 'pm' object, and a plain "false" body gives null.
        assertEquals(5, PersonalMsg.parseSendResult(q("{'pm':" + pm + "}")).getId());
        assertNull(PersonalMsg.parseSendResult("false"));

        // A board message on Bob's board by Alice, with Bob's reply to her.
        String reply = "{'id':8,'content':'谢谢','addTime':'2016-05-23 10:00:00','usersVO':" + BOB + ",'fromUsersVO':" + ALICE + "}";
        // On the message, usersVO is ALICE and fromUsersVO is BOB; the reply has the two reversed.
        String lm = "{'id':7,'content':'来踩踩','addTime':'2016-05-23 09:30:00','usersVO':" + ALICE + ",'fromUsersVO':" + BOB
                + ",'lMessageCommentVOs':[" + reply + "]}";
        List<LeaveMsg> lms = LeaveMsg.parse(q("{'lMessageVOs':[" + lm + "]}"));
        LeaveMsg l = lms.get(0);
        assertEquals("来踩踩", l.content);
        assertEquals(10001, l.user.userid);
        // getCount is 2: the message itself plus its one reply.
        assertEquals(2, l.getCount());
        assertEquals("谢谢", l.comments.get(0).content);
        // Replies carry flag 1, while convert() turns the message itself into an entry with flag
        // 0.
        assertEquals(1, l.comments.get(0).flag);
        assertEquals(0, l.convert().flag);
        // An empty 'lMessageVOs' gives null.
        assertNull(LeaveMsg.parse(q("{'lMessageVOs':[]}")));
    }
}
