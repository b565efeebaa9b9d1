/*
 * Drives one conversation between a registered user and a befriended peer from the conversation
 * screen: an outgoing text and its sent, delivered and read states, an incoming text and its
 * receipts, the flipper's two tabs, and clearing from either side. Progress is observed through
 * ChatMessage rows, the peer's XMPP inbox and the web API's push record; status redraws the list
 * and reads the first row's time label.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.SingleConversation;
import com.peltania.app.model.ChatMessage;
import com.peltania.app.model.PTCustomMessageExtension;
import com.peltania.app.model.PTDatabase;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import org.junit.Test;

/** Text chat with a peer, its receipts, Clear and the tabs. */
public class ChatTest extends AppTest {
    @Test
    public void textGoesOutComesInWithReceiptsAndClears() throws Exception {
        String me = register(newUsername());
        Peer peer = friend(me);
        openConversation();

        // With the field empty, Send stores nothing.
        click(R.id.btnSendMessage);
        assertEquals(0, ChatMessage.getMessagesWith(peer.fullJid()).size());
        type(R.id.editSendMessage, "hello peer");
        click(R.id.btnSendMessage);
        PTCustomMessageExtension sent = peer.receive(null, 10);
        assertEquals("hello peer", peer.lastBody);
        // The message ID is the sender's plain JID, an underscore and then a local id, so its
        // first part must be the app user's JID.
        assertEquals(me, sent.toHashMap().get(PTCustomMessageExtension.EXT_MESSAGE_ID).split("_")[0]);
        Cursor stored = PTDatabase.getInstance().SQLQuery("select textMessage from chatmessage");
        stored.moveToFirst();
        // The stored column differs from the typed text, so the body is not kept as it was sent.
        assertNotEquals("hello peer", stored.getString(0));
        assertEquals("", text(R.id.editSendMessage));
        waitUntil("the push", () -> peer.pushes().contains("You have a new message."));
        assertTrue(status().startsWith("sent"));
        // Each receipt names the app's own message ID and moves the status label from sent to
        // delivered to read.
        peer.answer(me, "RECEIVEDMSG", sent.getMessageID());
        waitUntil("delivered", () -> ChatMessage.getMessagesWith(peer.fullJid()).get(0).getReceived());
        assertTrue(status().startsWith("delivered"));
        peer.answer(me, "READMSG", sent.getMessageID());
        waitUntil("read", () -> ChatMessage.getMessagesWith(peer.fullJid()).get(0).getRead());
        assertTrue(status().startsWith("read"));

        peer.send(me, null, "hello app", "77", "120", "0");
        peer.receive("RECEIVEDMSG", 10);
        waitUntil("the incoming text", () -> ChatMessage.getMessagesWith(peer.fullJid()).size() == 2);
        ((SingleConversation) Host.top()).displayCurrentConversation();
        assertEquals("hello app", ((TextView) row(R.id.conversation_text_list_view, 1).findViewById(R.id.view_chat_in)).getText().toString());
        // The app answers the incoming text with RECEIVEDMSG and READMSG, and each points back at
        // the peer's id 77.
        assertEquals("77", peer.receive("READMSG", 10).getResponseToID());

        click(R.id.btnPicTab);
        assertEquals(1, ((ViewFlipper) view(R.id.view_flipper)).getDisplayedChild());
        click(R.id.btnTextTab);
        assertEquals(0, ((ViewFlipper) view(R.id.view_flipper)).getDisplayedChild());

        // Clear empties the local conversation and tells the peer with CLEARCONVO, and a later
        // text then brings the count back to one.
        click(R.id.btnClear);
        peer.receive("CLEARCONVO", 10);
        assertEquals(0, ChatMessage.getMessagesWith(peer.fullJid()).size());
        peer.send(me, null, "again", "78", "120", "0");
        waitUntil("the second text", () -> ChatMessage.getMessagesWith(peer.fullJid()).size() == 1);
        // A CLEARCONVO sent by the peer empties the app's copy as well.
        peer.send(me, "CLEARCONVO", " ", "79", "120", "0");
        waitUntil("the peer's clear", () -> ChatMessage.getMessagesWith(peer.fullJid()).isEmpty());
    }

    /** The sender's row, drawn anew as NewChatMessage has the conversation do on a device. */
    static String status() {
        ((SingleConversation) Host.top()).displayCurrentConversation();
        View row = row(R.id.conversation_text_list_view, 0);
        return ((TextView) row.findViewById(R.id.view_chat_out_time)).getText().toString();
    }
}
