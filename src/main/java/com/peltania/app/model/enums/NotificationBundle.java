/*
 * Two constant string keys: one whose value equals its own name, and one for a sender JID.
 */
package com.peltania.app.model.enums;

public class NotificationBundle {
	
	public static final String BUN_INCOMMING_MESSAGE_FROM_NOTIFICATION = "BUN_INCOMMING_MESSAGE_FROM_NOTIFICATION";
	
	public static final String BUND_NOTIFI_SENDER_JID = "sender_jid";

}
