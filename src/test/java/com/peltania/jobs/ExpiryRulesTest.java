/*
 * Checks the expiry rules of stored chat messages directly against the database, without a login.
 * store writes a message with chosen flags and an expiry relative to now. expireAll pushes every
 * stored expiry into the past. left lists the texts still returned for the one peer. deleteExpired
 * is then called under each setting of the show-expired-messages preference. Also covered: the
 * conversation row adapter resetting a reused row, and the lifespan enum's lookups.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.adapters.SingleConversationTextAdapter;
import com.peltania.app.model.ChatMessage;
import com.peltania.app.model.PTDatabase;
import com.peltania.app.model.enums.MessageLifeSpan;
import com.peltania.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purge rules of ChatMessage.deleteExpired, with and without show_exp_msg. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryRulesTest {
    static final String ME = "me";
    /**
     * The conversation partner; store uses it as sender or recipient by type, and left reads back
     * messages with it.
     */
    static final String PEER = "peer@securechat.example/MobileApp";

    @Before
    public void start() throws Exception {
        Host.start();
        // Only a saved own JID is needed, since these tests store and purge messages without any
        // login.
        Peltania.getInstance().savePref(Peltania.PREFS_JID, ME);
    }

    @After
    public void stop() {
        Host.stop();
    }

    /** Stores one message; returns its text, which names it. */
    static String store(String name, ChatMessage.MessageType type, long expiresInMs, boolean received, boolean read, int expAfterRead, int dwr) {
        ChatMessage m = new ChatMessage();
        m.setMessageType(type);
        // A SEND message goes from ME to PEER and any other type goes the other way, so both
        // directions land in the same conversation.
        m.setFromJID(type == ChatMessage.MessageType.SEND ? ME : PEER);
        m.setToJID(type == ChatMessage.MessageType.SEND ? PEER : ME);
        m.setTextMessage(name);
        m.setMessageSendTime(System.currentTimeMillis() - 60000);
        // A negative expiresInMs stores a message that is already expired.
        m.setExpires(System.currentTimeMillis() + expiresInMs);
        m.setReceived(received);
        m.setRead(read);
        m.setExpAftRead(expAfterRead);
        m.setDwr(dwr);
        m.save();
        return name;
    }

    /**
     * Texts come back in getMessagesWith order, so the asserted lists depend on insertion order.
     */
    static List<String> left() {
        List<String> names = new ArrayList<>();
        for (ChatMessage m : ChatMessage.getMessagesWith(PEER)) {
            names.add(m.getTextMessage());
        }
        return names;
    }

    @Test
    public void alreadyExpiredMessagesAreNotStoredUnlessTheyExpireAfterReading() {
        // Both are past expiry when stored, and only the one with expire-after-read set to 1 is
        // found afterwards.
        store("gone", ChatMessage.MessageType.RECEIVED, -1000, false, false, 0, 0);
        store("kept", ChatMessage.MessageType.RECEIVED, -1000, false, false, 1, 0);
        assertEquals(List.of("kept"), left());
        // The stored type is the enum's getType code, not the enum itself.
        assertEquals(ChatMessage.MessageType.RECEIVED.getType(), ChatMessage.getMessagesWith(PEER).get(0).getMessageType());
    }

    @Test
    public void purgeHandsBackThePictureIdsOfTheRowsItDeletesOnly() {
        // Read and marked delete-when-read but not yet past its expiry, so the first purge deletes
        // nothing. After expireAll it is deleted, and the returned list holds its picture id 0.
        store("read, delete-when-read, not yet expired", ChatMessage.MessageType.RECEIVED, 60000, true, true, 0, 1);
        assertEquals(List.of(), ChatMessage.deleteExpired());
        expireAll();
        assertEquals(List.of(0), ChatMessage.deleteExpired());
        assertEquals(List.of(), left());
    }

    @Test
    public void aRowThatShowedAnExpiredMessageShowsTheNextOneAsUsual() {
        // Neither message is saved; the adapter binds them as given.
        ChatMessage gone = sent(-1000, false);
        ChatMessage read = sent(60000, true);
        // The second getView reuses the first row, so the yellow text set for the expired message
        // must be reset, and no status icon left behind.
        SingleConversationTextAdapter adapter = new SingleConversationTextAdapter(Host.app(), R.layout.convo_single_text_row, List.of(gone, read));
        View row = adapter.getView(0, null, null);
        TextView text = row.findViewById(R.id.view_chat_out);
        assertEquals(Color.YELLOW, text.getCurrentTextColor());
        adapter.getView(1, row, null);
        assertNotEquals(Color.YELLOW, text.getCurrentTextColor());
        assertNull(((ImageView) row.findViewById(R.id.chat_status_icon)).getDrawable());
    }

    /**
     * Builds an outgoing message without saving it, for adapter checks only.
     */
    static ChatMessage sent(long expiresInMs, boolean read) {
        ChatMessage m = new ChatMessage();
        m.setFromJID(ME);
        m.setToJID(PEER);
        m.setTextMessage("text");
        m.setExpires(System.currentTimeMillis() + expiresInMs);
        m.setRead(read);
        return m;
    }

    @Test
    public void hiddenExpiredMessagesGoOnceDeliveredOrRead() {
        // With expired messages hidden, after expireAll the purge deletes delivered sent, received
        // and read received with read-expiry. It keeps undelivered sent, both unread read-expiry
        // messages, and live received, which was stored after expireAll and so has not expired.
        Peltania.getInstance().saveBoolPref(Peltania.PREFS_SHOW_EXP_MSG, false);
        store("delivered sent", ChatMessage.MessageType.SEND, 60000, true, false, 0, 0);
        store("undelivered sent", ChatMessage.MessageType.SEND, 60000, false, false, 0, 0);
        store("unread sent, read-expiry", ChatMessage.MessageType.SEND, 60000, true, false, 1, 0);
        store("received", ChatMessage.MessageType.RECEIVED, 60000, false, false, 0, 0);
        store("unread received, read-expiry", ChatMessage.MessageType.RECEIVED, 60000, false, false, 1, 0);
        store("read received, read-expiry", ChatMessage.MessageType.RECEIVED, 60000, false, true, 1, 0);
        expireAll();
        store("live received", ChatMessage.MessageType.RECEIVED, 60000, false, false, 0, 0);
        ChatMessage.deleteExpired();
        assertEquals(List.of("undelivered sent", "unread sent, read-expiry", "unread received, read-expiry", "live received"), left());
    }

    @Test
    public void shownExpiredSentMessagesStayUntilRead() {
        // With expired messages shown, only a sent message that is delivered but unread survives;
        // the read one and the received one are deleted.
        Peltania.getInstance().saveBoolPref(Peltania.PREFS_SHOW_EXP_MSG, true);
        store("sent, delivered", ChatMessage.MessageType.SEND, 60000, true, false, 0, 0);
        store("sent, read", ChatMessage.MessageType.SEND, 60000, true, true, 0, 0);
        store("received", ChatMessage.MessageType.RECEIVED, 60000, true, false, 0, 0);
        expireAll();
        ChatMessage.deleteExpired();
        assertEquals(List.of("sent, delivered"), left());
    }

    @Test
    public void lifespansMatchOnlyTheirOwnLabelsAndSeconds() {
        // fromString matches labels case-sensitively, and fromValue matches exact seconds: 43200
        // is TWELVE_HOURS and 90 matches nothing.
        assertEquals(MessageLifeSpan.ONE_MINUTE, MessageLifeSpan.fromString("1 Minute"));
        assertEquals(null, MessageLifeSpan.fromString("1 minute"));
        assertEquals(MessageLifeSpan.TWELVE_HOURS, MessageLifeSpan.fromValue(43200));
        assertEquals(null, MessageLifeSpan.fromValue(90));
    }

    static void expireAll() {
        // Sets every row's expiry to 1 ms after the epoch, which is in the past for all rows.
        PTDatabase.getInstance().SQLUpdate("update chatmessage set expires = 1");
    }
}
