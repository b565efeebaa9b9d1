/*
 * A Smack chat-manager listener that only logs when a chat is created, locally or remotely. It
 * keeps no state and attaches nothing to the chat.
 */
package com.peltania.utils;

import android.util.Log;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;

public class XMPPChatListener implements ChatManagerListener {
	private static String LOG = "XMPPPacketListener";

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		Log.d(LOG, "chatCreated()");
	}
}
