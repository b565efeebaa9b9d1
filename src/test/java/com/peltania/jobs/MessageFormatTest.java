/*
 * Checks the message id format and the custom XMPP extension's wire form. Ids of the form
 * prefix_number keep only the part after the underscore, on the extension and on ChatMessage
 * alike, and addresses get JID_APPEND added. An extension is written into a Smack Message, turned
 * to XML, parsed back with Smack's parser and rebuilt from its element map; it must match the
 * original.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;

import com.peltania.app.Peltania;
import com.peltania.app.model.ChatMessage;
import com.peltania.app.model.PTCustomMessageExtension;
import com.peltania.app.model.PTFactoryMessage;

import java.util.HashMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How message ids travel and how the custom extension survives the wire. */
@RunWith(RobolectricTestRunner.class)
public class MessageFormatTest {
    @Test
    public void messageIdsKeepOnlyTheLocalPartAfterTheJid() {
        PTCustomMessageExtension ext = new PTCustomMessageExtension();
        // "pt1a2b_1700000000000" keeps "1700000000000"; an id with no underscore is kept whole.
        ext.setMessageID("pt1a2b_1700000000000");
        assertEquals("1700000000000", ext.getMessageID());
        ext.setMessageID("1700000000000");
        assertEquals("1700000000000", ext.getMessageID());
        ext.setReturnMessageID("pt1a2b_42");
        assertEquals("42", ext.getResponseToID());
        // A reply built by the constructor still reduces its return id, so "pt1a2b_44" reads back
        // as "44".
        PTCustomMessageExtension reply = new PTCustomMessageExtension("pt1a2b_43", "0", "60", "");
        reply.setReturnMessageID("pt1a2b_44");
        assertEquals("44", reply.getResponseToID());
        ChatMessage m = new ChatMessage();
        m.setMessageId("pt1a2b_42");
        assertEquals("42", m.getMessageId());
        assertEquals("alice" + Peltania.JID_APPEND, PTFactoryMessage.formatAddress("alice"));
    }

    @Test
    public void extensionRoundTripsThroughTheXmppParser() throws Exception {
        PTCustomMessageExtension sent = new PTCustomMessageExtension();
        sent.setMessageID("pt9_7");
        sent.setResponseToID("pt8_6");
        sent.setAction("READMSG");
        sent.setMessageTTL("-60");
        sent.setImageRefID("12");
        // The "&" and "<" must survive XML escaping and parsing unchanged.
        sent.setFromName("Ann & Bob <3");
        sent.setMessageSendTime(PTCustomMessageExtension.NOW);
        Message m = new Message("pt8" + Peltania.JID_APPEND, Message.Type.chat);
        m.addExtension(PTFactoryMessage.setElementEntries(sent.toHashMap()));

        Message parsed = (Message) PacketParserUtils.parseStanza(m.toXML().toString());
        HashMap<String, String> values = PTFactoryMessage.getHashElement(
                parsed.getExtension(PTFactoryMessage.EXT_ELMNT_NAME, PTFactoryMessage.EXT_ELMNT_NAMESPACE));
        PTCustomMessageExtension got = new PTCustomMessageExtension();
        got.fromHashMap(values);
        // Comparing the maps covers every field; the message id is already reduced to "7" before
        // sending, so it matches.
        assertEquals(sent.toHashMap(), got.toHashMap());
        assertEquals("7", got.getMessageID());
        assertEquals("Ann & Bob <3", got.getFromName());
    }
}
