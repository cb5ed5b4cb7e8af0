/*
 * Holds a LitePal-persisted conversation keyed by the other party's uid, and stores its messages
 * as SinglePersonalMsg rows linked by this row's id. Messages arrive as PersonalMsg, are converted
 * for storage, and are converted back when read, ordered by ascending message id. A static
 * listener list, shared by all conversations, is notified only when a successfully saved message
 * came from a push.
 */
package cn.lorvitor.data.sql;

import cn.lorvitor.entity.PersonalMsg;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class Conversation extends DataSupport {

    public interface OnGetNewMessageListener{
        void onGetNewMesage(PersonalMsg data);
    }

    private int id;
    private int conversationUid;

    /**
     * Created lazily by getListeners. notifyConversationChanged and hasBinder read the field
     * directly, so they do nothing while it is still null.
     */
    private static List<OnGetNewMessageListener> listeners;

    private static List<OnGetNewMessageListener> getListeners(){
        if(listeners == null){
            listeners = new ArrayList<>();
        }

        return listeners;
    }
    public Conversation(){

    }
    public Conversation(int conversationUid){
        this.conversationUid = conversationUid;
    }

    public int getConversationUid() {
        return conversationUid;
    }

    public void setConversationUid(int conversationUid) {
        this.conversationUid = conversationUid;
    }



    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Uses this row's id as the link, so the conversation must already be saved, which
     * getConversation ensures. Listeners hear only about successful saves of push messages.
     */
    public boolean savePersonalMsg(PersonalMsg msg,boolean isPushMsg){
        SinglePersonalMsg spmsg = PersonalMsg.convert(msg);
        spmsg.setConversationId(id);

        boolean result =  spmsg.save();
        if(result && isPushMsg) {
            notifyConversationChanged(msg);
        }
        return  result;
    }

    public boolean updatePersonalMsg(PersonalMsg msg){
       SinglePersonalMsg convertMsg =PersonalMsg.convert(msg);

        // Looks up by message id alone, across all conversations, and replaces only the text of
        // the first match.
        List<SinglePersonalMsg> list = DataSupport.where("msgId=?",""+msg.getId()).find(SinglePersonalMsg.class);
        if(list!=null && list.size()>0){
            SinglePersonalMsg singlePersonalMsg = list.get(0);
            singlePersonalMsg.setMessage(convertMsg.getMessage());
            singlePersonalMsg.update(singlePersonalMsg.getId());
        }

        return false;
    }

    /**
     * Returns the first stored conversation for the uid, or creates and saves a new one so that
     * its id is set.
     */
    public static Conversation getConversation(int conversationUid){
        Conversation conversation;
        List<Conversation> list = DataSupport.where("conversationUid=?",""+conversationUid).find(Conversation.class);

        if(list !=null && list.size()>0){
            conversation = list.get(0);
        }else{
            conversation = new Conversation(conversationUid);
            conversation.save();
        }
        return  conversation;
    }

    public List<PersonalMsg> getPersonalMsgList(){

        List<SinglePersonalMsg> list = DataSupport.where("conversationId=?",""+id).order("msgId asc").find(SinglePersonalMsg.class);
        // Returns null rather than an empty list when there are no messages. Null results of
        // PersonalMsg.from are skipped.
        List<PersonalMsg> list1 = null;
        if(list !=null && list.size()>0) {
            list1 = new ArrayList<>();
            for (SinglePersonalMsg spmsg : list) {
                PersonalMsg msg =PersonalMsg.from(spmsg);
                if (msg != null) {
                    list1.add(msg);
                }
            }
        }

        return list1;
    }

    public static List<Conversation> getConversationList(){
        return  DataSupport.where("").find(Conversation.class);
    }

    /**
     * Ordering is by ascending msgId, so this is the message with the highest id, or null when
     * there are none.
     */
    public PersonalMsg getLastMsg(){
        List<PersonalMsg> list = getPersonalMsgList();
        return list!=null&&list.size()>0 ? list.get(list.size()-1) : null;
    }
    private static void notifyConversationChanged(PersonalMsg personalMsg){
        if(listeners != null){
            for(OnGetNewMessageListener l : getListeners()){
                l.onGetNewMesage(personalMsg);
            }
        }
    }
    /**
     * Duplicates are ignored, so binding the same listener twice still gives a single callback per
     * message.
     */
    public static void bind(OnGetNewMessageListener listener){
        if(!getListeners().contains(listener)){
            getListeners().add(listener);
        }
    }

    public static void clear(){
        DataSupport.deleteAll(Conversation.class,"");
        DataSupport.deleteAll(SinglePersonalMsg.class, "");
    }

    public static void unBind(OnGetNewMessageListener listener){
        getListeners().remove(listener);
    }

    public static boolean hasBinder(){

        return  listeners != null && listeners .size()>0;
    }

}
