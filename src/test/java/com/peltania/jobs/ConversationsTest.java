/*
 * Walks the conversations screen. An empty placeholder shows while there is no conversation. After
 * one chat message arrives, it hides, and the row shows the peer's name with "•". Tapping the row
 * opens that conversation. Clear All removes the messages, tells the peer with CLEARCONVO and
 * brings the placeholder back.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.peltania.app.R;
import com.peltania.app.activities.Conversations;
import com.peltania.app.activities.SingleConversation;
import com.peltania.app.model.ChatMessage;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import org.junit.Test;

/** The conversations list, opening one and Clear All. */
public class ConversationsTest extends AppTest {
    @Test
    public void listsConversationsOpensOneAndClearsAll() throws Exception {
        String me = register(newUsername());
        Peer peer = friend(me);
        Host.launch(Conversations.class);
        assertEquals(View.VISIBLE, view(R.id.no_convo).getVisibility());

        // A null action sends an ordinary chat message.
        peer.send(me, null, "hi", "5", "600", "0");
        waitUntil("the message", () -> ChatMessage.getMessagesWith(peer.fullJid()).size() == 1);
        Host.launch(Conversations.class);
        assertEquals(View.GONE, view(R.id.no_convo).getVisibility());
        View row = row(R.id.conversation_list_view, 0);
        assertEquals(peer.nickname + "•", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        row.performClick();
        Host.idle();
        waitForScreen(SingleConversation.class);
        // The opened conversation's header shows the peer's nickname rather than the JID.
        assertEquals(peer.nickname, text(R.id.text_header));

        Host.launch(Conversations.class);
        click(R.id.btnClearAll);
        // The peer must receive CLEARCONVO before the local messages are checked, so the deletes
        // and the notice both happen on the click.
        peer.receive("CLEARCONVO", 10);
        assertEquals(0, ChatMessage.getMessagesWith(peer.fullJid()).size());
        assertEquals(View.VISIBLE, view(R.id.no_convo).getVisibility());
    }
}
