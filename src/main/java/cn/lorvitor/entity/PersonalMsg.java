/*
 * Holds one private message and moves it between three forms: JSON from the server, parsed with
 * the application's shared Gson; a SinglePersonalMsg row storing the message as Gson JSON next to
 * its id; and back again. Identity is the id alone, so equals and hashCode agree and two copies of
 * one message match in sets and lists whatever their other fields hold. exist checks the local
 * LitePal table for a stored row with that id.
 */
package cn.lorvitor.entity;

import cn.lorvitor.app.DBApplication;
import cn.lorvitor.data.sql.SinglePersonalMsg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class PersonalMsg {

    private int is_read;
    private String messageText;
    private String addTime;
    private DbUser sender;
    private DbUser recipient;
    private String dilogid;
    private int id;

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public void setSender(DbUser sender) {
        this.sender = sender;
    }

    public void setRecipient(DbUser recipient) {
        this.recipient = recipient;
    }

    public void setDilogid(String dilogid) {
        this.dilogid = dilogid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIs_read() {
        return is_read;
    }

    public String getMessageText() {
        return messageText;
    }

    /**
     * Every T becomes a space, and null reads as an empty string.
     */
    public String getAddTime() {
        return addTime == null ? "" : addTime.replace("T", " ");
    }

    /**
     * A missing sender yields a fresh empty DbUser on each call; it is not stored, so the field
     * stays null.
     */
    public DbUser getSender() {
        return sender == null ? new DbUser() : sender;
    }

    public DbUser getRecipient() {
        return recipient;
    }

    public String getDilogid() {
        return dilogid;
    }

    public int getId() {
        return id;
    }

    /**
     * Any exception is swallowed. The result is null on bad input or an empty array. If an element
     * fails after others parsed, the list built so far is returned; for example, a failure at
     * index 2 leaves two messages.
     */
    public static List<PersonalMsg> parseMsgList(String data) {
        List<PersonalMsg> list = null;
        try {
            JSONArray jList = new JSONObject(data).getJSONArray("privateMessageList");
            if (jList != null && jList.length() > 0) {
                list = new ArrayList<PersonalMsg>();
                for (int i = 0; i < jList.length(); i++) {
                    PersonalMsg pm = DBApplication.getInstance().gson().fromJson(jList.get(i).toString(), PersonalMsg.class);
                    if (pm != null) list.add(pm);
                }
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Returns null for null input, a missing "pm" object or a parse failure.
     */
    public static PersonalMsg parseSendResult(String data) {
        PersonalMsg pm = null;
        if (data == null) return null;
        try {
            JSONObject json = new JSONObject(data).getJSONObject("pm");
            pm = DBApplication.getInstance().gson().fromJson(json.toString(), PersonalMsg.class);
        } catch (Exception e) {
        }
        return pm;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PersonalMsg that = (PersonalMsg) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "PersonalMsg{" +
                "is_read=" + is_read +
                ", messageText='" + messageText + '\'' +
                ", addTime='" + addTime + '\'' +
                ", sender=" + sender +
                ", recipient=" + recipient +
                ", dilogid='" + dilogid + '\'' +
                ", id=" + id +
                '}';
    }

    public static SinglePersonalMsg convert(PersonalMsg pm){
        return new SinglePersonalMsg(DBApplication.getInstance().gson().toJson(pm), pm.getId());
    }

    public static PersonalMsg from(SinglePersonalMsg spm){
        return DBApplication.getInstance().gson().fromJson(spm.getMessage(), PersonalMsg.class);
    }

    /**
     * Matches rows whose msgId equals id, passing the id as a string argument; true when at least
     * one row exists.
     */
    public static boolean exist(int id){
        List<SinglePersonalMsg> l = DataSupport.where("msgId=?", id+"").find(SinglePersonalMsg.class);
        return l != null && l.size() > 0;
    }

}
