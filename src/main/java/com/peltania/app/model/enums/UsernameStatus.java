/*
 * Four username check states, with two string key constants declared on the enum.
 */
package com.peltania.app.model.enums;

public enum UsernameStatus {
	PT_USERNAME_NOT_CHECKED,
	PT_USERNAME_CHECKING,
	PT_USERNAME_AVAILABLE,
	PT_USERNAME_NOT_AVAILABLE;
	
	public static final String USERNAME = "USERNAME";
	public static final String STATE_USERNAME = "STATE_USERNAME";
}
