/*
 * A LitePal row holding one stored message: its text, the message id used for ordering and lookup,
 * and the id of the Conversation row it belongs to. Conversation obtains these through
 * PersonalMsg.convert, sets conversationId before saving, and queries them by conversationId or
 * msgId.
 */
package cn.lorvitor.data.sql;

import org.litepal.crud.DataSupport;

public class SinglePersonalMsg extends DataSupport {

    private int id;
    /**
     * This must be set before saving, or the message will not be found by its conversation's
     * queries.
     */
    private int conversationId; //与Conversation表的ID一致

    private String message;
    private int msgId;
    public SinglePersonalMsg(){

    }
    public SinglePersonalMsg(String message,int msgId){
        this.message = message;
        this.msgId = msgId;
    }
    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // msgId is left out of this text.
        return "SinglePersonalMsg{" +
                "id=" + id +
                ", conversationId=" + conversationId +
                ", message='" + message + '\'' +
                '}';
    }
}
