/*
 * Chat kinds, each carrying a fixed integer code from 0 to 2, returned by value().
 */
package com.peltania.app.model.enums;

public enum ChatType {
	UNKNOWN_CHAT_TYPE(0),
	TEXT_CHAT(1),
	PIC_CHAT(2);
	
	private final int value;
	
	private ChatType(int value) { this.value = value; }
	
	public int value() { return value; }
}
