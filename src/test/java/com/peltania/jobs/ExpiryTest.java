/*
 * Sets message lifespans through the UI and preferences and watches how messages expire. On the
 * Options screen, the lifespan spinner and the two toggles write preferences; a short-lived
 * incoming message is then stored and later purged by the running service. With the
 * delete-when-read lifespan, a sent message gets dwr 1 and a TTL of MESSAGE_DELETE_AFTER_READ_TIME
 * seconds in milliseconds, and its row shows "Dwr". An incoming message with TTL "-1" gets dwr 2
 * and 15000 ms.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.Options;
import com.peltania.app.activities.SingleConversation;
import com.peltania.app.model.ChatMessage;
import com.peltania.app.model.enums.MessageLifeSpan;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import org.junit.Test;

/** Lifespan and expire-after settings, the service's purge, delete-when-read. */
public class ExpiryTest extends AppTest {
    @Test
    public void optionsSetLifespanAndServicePurgesExpiredMessages() throws Exception {
        String me = register(newUsername());
        click(R.id.btnOptions);
        waitForScreen(Options.class);
        Spinner lifespan = view(R.id.editLifespan);
        // Spinner positions follow the enum's ordinals; ONE_MINUTE stores 60 in the lifespan
        // preference.
        lifespan.setSelection(MessageLifeSpan.ONE_MINUTE.ordinal());
        Host.idle();
        assertEquals(60, Peltania.getInstance().getIntPref(Peltania.PREFS_MESSAGE_EXP));
        // tglSent clears the expire-after-read preference and tglRead sets it, so the two act as a
        // pair.
        click(R.id.tglSent);
        assertFalse(Peltania.getInstance().getBoolPref(Peltania.PREFS_EXP_AFTER_READ));
        click(R.id.tglRead);
        assertTrue(Peltania.getInstance().getBoolPref(Peltania.PREFS_EXP_AFTER_READ));

        Peer peer = friend(me);
        peer.send(me, null, "short lived", "1", "3", "0");
        waitUntil("the message", () -> ChatMessage.getMessagesWith(peer.fullJid()).size() == 1);
        // The first wait proves the message was stored; the second needs the service's purge to
        // remove it without any UI action.
        waitUntil("the purge", () -> ChatMessage.getMessagesWith(peer.fullJid()).isEmpty());
    }

    @Test
    public void oneSecondLifespanIsDeleteWhenRead() throws Exception {
        String me = register(newUsername());
        Peer peer = friend(me);
        Peltania.getInstance().saveIntPref(Peltania.PREFS_MESSAGE_EXP, Peltania.TIME_INDICATING_DELETE_WHEN_READ);
        Peltania.getInstance().saveBoolPref(Peltania.PREFS_EXP_AFTER_READ, false);
        openConversation();
        type(R.id.editSendMessage, "burn");
        click(R.id.btnSendMessage);
        // The peer reads the outgoing chat message and answers RECEIVEDMSG with its id, which
        // marks the local copy as delivered.
        peer.answer(me, "RECEIVEDMSG", peer.receive(null, 10).getMessageID());
        waitUntil("delivered", () -> ChatMessage.getMessagesWith(peer.fullJid()).get(0).getReceived());
        ChatMessage sent = ChatMessage.getMessagesWith(peer.fullJid()).get(0);
        assertEquals(1, sent.getDwr());
        assertEquals(Peltania.MESSAGE_DELETE_AFTER_READ_TIME * 1000L, sent.getTTL());
        ((SingleConversation) Host.top()).displayCurrentConversation();
        assertEquals("Dwr", ((TextView) row(R.id.conversation_text_list_view, 0).findViewById(R.id.view_chat_out_time)).getText().toString());

        peer.send(me, null, "burn too", "2", "-1", "0");
        waitUntil("the incoming message", () -> ChatMessage.getMessagesWith(peer.fullJid()).size() == 2);
        ChatMessage in = ChatMessage.getMessagesWith(peer.fullJid()).get(1);
        assertEquals(2, in.getDwr());
        assertEquals(15000L, in.getTTL());
    }
}
