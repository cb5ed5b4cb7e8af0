/*
 * Drives the local store's static APIs the way the app's callers do. Private messages are stored
 * per conversation, with a bound listener told about pushed ones; collected videos and pictexts
 * are stored as CollectEntity rows, with listeners told about additions and removals. Both stores
 * are emptied before each test, so counts start at zero. The message test also covers the clear
 * done on log-out.
 */
package cn.lorvitor.data.sql;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.entity.CollectEntity;
import cn.lorvitor.entity.PersonalMsg;
import cn.lorvitor.entity.PicText;
import cn.lorvitor.entity.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The local SQLite store (the LitePal replacement) through the app's own classes, called as the
 * app calls them: private messages kept per conversation (GtReceiver, ChatActivity, the message
 * list, log-out) and the collected videos and pictexts (CollectedManager, the detail screens).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    @Before
    public void empty() {
        Conversation.clear();
        CollectEntity.clear();
    }

    private static PersonalMsg msg(int id, String text) {
        String sender = "{\"userid\":10001,\"username\":\"alice2016\",\"nickName\":\"Alice\"}";
        // The message text is put into the JSON unescaped, so text with quotes and semicolons
        // tests that such text survives storage.
        return DBApplication.getInstance().gson().fromJson("{\"id\":" + id + ",\"is_read\":0,\"messageText\":\"" + text
                + "\",\"addTime\":\"2016-05-23 09:00:00\",\"dilogid\":\"10001_10002\",\"sender\":" + sender + "}", PersonalMsg.class);
    }

    @Test
    public void privateMessagesPerConversation() {
        final List<String> pushed = new ArrayList<String>();
        Conversation.OnGetNewMessageListener chat = new Conversation.OnGetNewMessageListener() {
            @Override
            public void onGetNewMesage(PersonalMsg data) {
                pushed.add(data.getMessageText());
            }
        };
        Conversation.bind(chat);
        assertTrue(Conversation.hasBinder());
        // As GtReceiver stores what a push brought: ids already stored are skipped.
        Conversation alice = Conversation.getConversation(10001);
        // Id 7 comes twice; the exist check skips the second one, so two messages are stored and
        // pushed, in arrival order.
        for (PersonalMsg m : Arrays.asList(msg(7, "it's me; 'quoted'"), msg(5, "你好"), msg(7, "again"))) {
            if (!PersonalMsg.exist(m.getId())) alice.savePersonalMsg(m, true);
        }
        // As ChatActivity stores what the user sent: no push notice.
        Conversation.getConversation(10002).savePersonalMsg(msg(9, "hi bob"), false);
        Conversation.unBind(chat);
        assertEquals(Arrays.asList("it's me; 'quoted'", "你好"), pushed);

        // The same conversation comes back, not a new one.
        assertEquals(alice.getId(), Conversation.getConversation(10001).getId());
        assertEquals(2, Conversation.getConversationList().size());
        List<PersonalMsg> list = Conversation.getConversation(10001).getPersonalMsgList();
        assertEquals(2, list.size());
        // Id 5 comes first in the list although id 7 was stored first, while getLastMsg returns id
        // 7.
        assertEquals(5, list.get(0).getId());
        assertEquals("Alice", list.get(0).getSender().getUsername());
        assertEquals("it's me; 'quoted'", alice.getLastMsg().getMessageText());

        // ChatActivity updates a stored message once the server has it.
        PersonalMsg read = msg(5, "你好");
        read.setIs_read(1);
        // The update replaces the stored message with the same id rather than adding one, so the
        // size stays 2.
        alice.updatePersonalMsg(read);
        assertEquals(1, alice.getPersonalMsgList().get(0).getIs_read());
        assertEquals(2, alice.getPersonalMsgList().size());

        // Log-out.
        Conversation.clear();
        assertEquals(0, Conversation.getConversationList().size());
        assertFalse(PersonalMsg.exist(5));
        // After the clear, a conversation is still returned for 10001, but its message list is
        // null, not empty.
        assertNull(Conversation.getConversation(10001).getPersonalMsgList());
    }

    @Test
    public void collectedVideosAndPictexts() {
        final List<String> events = new ArrayList<String>();
        CollectEntity.onCollectedChangedListener l = new CollectEntity.onCollectedChangedListener() {
            @Override
            public void onCollectAdded(CollectEntity e) {
                events.add("+" + e.getDataId());
            }

            @Override
            public void onCollectDeleted(CollectEntity e) {
                events.add("-" + e.getDataId());
            }
        };
        CollectEntity.addListener(l);
        VideoItem v = DBApplication.getInstance().gson().fromJson("{\"id\":101,\"title\":\"进球集锦\",\"seconds\":185.0}", VideoItem.class);
        PicText pt = new PicText();
        pt.setId(44);
        pt.setTitle("夜景");
        // As CollectedManager stores the server's collections (a video with its collect id).
        CollectEntity.saveFromVideoItem(v, 3);
        CollectEntity.saveFromPicText(pt);
        // Saving the same pictext twice adds neither a second row nor a second event.
        CollectEntity.saveFromPicText(pt);
        assertEquals(Arrays.asList("+101", "+44"), events);
        assertEquals(2, CollectEntity.queryAll().size());
        assertTrue(CollectEntity.queryAllIds().containsAll(Arrays.asList(101, 44)));
        // Found by the item id or by the collect id.
        assertTrue(CollectEntity.exists(101));
        // object() hands back the stored item as its own type, ready for the cast.
        assertEquals("进球集锦", ((VideoItem) CollectEntity.query(3).object()).getTitle());
        assertEquals("夜景", ((PicText) CollectEntity.query(44).object()).getTitle());

        // Un-collect on a detail screen.
        CollectEntity.remove(101);
        assertFalse(CollectEntity.exists(101));
        assertEquals("-101", events.get(2));
        // Removed before the log-out clear, so events holds only the three entries recorded here.
        CollectEntity.removeListener(l);
        // Log-out.
        CollectEntity.clear();
        assertEquals(0, CollectEntity.queryAll().size());
    }
}
