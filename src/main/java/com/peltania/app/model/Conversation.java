/*
 * Holds one conversation in memory: the contact's JID, its messages and two display flags. The
 * static clear methods work on the database instead. They reset the Contact table's inConversation
 * flag and delete ChatMessage rows, for one contact or for all of them.
 */
package com.peltania.app.model;

import com.peltania.app.Peltania;

import java.io.Serializable;
import java.util.List;

public class Conversation implements Serializable {

    public static final String LOG = "Conversation";
    public static final String createSQL = "CREATE TABLE " + "Conversation " +
            "( id integer primary key autoincrement, " +
            "contact_jid text )";

    private static final long serialVersionUID = 3293078363121013250L;

    private int id;
    private String contactJID;
    private List<ChatMessage> messages;

    private Boolean haveUnshownMessages;
    private Boolean haveUnshownPics;

    public int getId() {
        return this.id;
    }

    public String getContact() {
        return this.contactJID;
    }

    public void setContact(String value) {
        this.contactJID = value;
    }

    public List<ChatMessage> getMessages() {
        return this.messages;
    }

    public void addTextMessage(String s, Boolean sent) {
        // For a sent message, the sender is the user's own JID, the recipient is this
        // conversation's contact, and the expiry comes from the "msg_exp" integer preference. When
        // sent is false, none of these are set.
        ChatMessage cm = new ChatMessage();

        if (sent) {
            cm.setFromJID(Peltania.getInstance().getJID());// user
            cm.setToJID(this.contactJID);
            cm.setExpiresIn(Peltania.getInstance().getIntPref("msg_exp"));
        }

    }

    public Boolean getHaveUnshownMessages() {
        return this.haveUnshownMessages;
    }

    public void setHaveUnshownMessages(Boolean value) {
        this.haveUnshownMessages = value;
    }

    public Boolean getHaveUnshownPics() {
        return this.haveUnshownPics;
    }

    public void setHaveUnshownPics(Boolean value) {
        this.haveUnshownPics = value;
    }

    public static void clearAll() {
        // Resets the flag on every contact, then deletes every chat message.
        String SQL = "update Contact set inConversation = 0";
        PTDatabase.getInstance().SQLUpdate(SQL);
        ChatMessage.deleteAll();
    }

    /**
     * @param c - Contact whose conversation is cleared.
     */
    public static void clear(Contact c) {
        // getJID() adds the JID suffix first, and quotes are doubled for the literal, so only this
        // contact's flag is reset before its messages are deleted.
        String SQL = "update Contact set inConversation = 0 where JID = '" + c.getJID().replace("'", "''") + "' ";

        PTDatabase.getInstance().SQLUpdate(SQL);

        ChatMessage.deleteFor(c.getJID(), false, false);
    }

}
