/*
 * Lifetimes offered for messages, each pairing a display label with a length in seconds. toString
 * returns the label, so printing a constant shows it. fromString and fromValue map a label or a
 * second count back to its constant.
 */
package com.peltania.app.model.enums;

public enum MessageLifeSpan {
	THIRTY_SECONDS("30 Seconds", 30),
	ONE_MINUTE ("1 Minute", 60),
	TWO_MINUTES ("2 Minutes", 120),
	FIVE_MINUTES ("5 Minutes", 300),
	TEN_MINUTES ("10 Minutes", 600),
	TWENTY_MINUTES ("20 Minutes", 1200),
	ONE_HOUR ("1 Hour", 3600),
	TWELVE_HOURS ("12 Hours", 43200),
	TWENTY_FOUR_HOURS ("24 Hours", 86400);

	private final int seconds;
	private final String description;
	
	private MessageLifeSpan(final String description, final int seconds)
	{
		this.description = description;
		this.seconds = seconds;
	}
	
	public int seconds() { return seconds; }
	public String description() { return description; }
	
	@Override
	public String toString() { return description; }
	
	/**
	 * Needs an exact, case-sensitive match; a null description throws NullPointerException, and an
	 * unknown label returns null.
	 */
	public static MessageLifeSpan fromString(String description)
	{
		for (MessageLifeSpan type : MessageLifeSpan.values())
		{
			if (description.equals(type.toString()))
				return type;
		}
		
		return null;		
	}

	/**
	 * Looks for an exact match: 300 gives FIVE_MINUTES, and 90 gives null.
	 */
	public static MessageLifeSpan fromValue(int seconds)
	{
		for (MessageLifeSpan type : MessageLifeSpan.values())
		{
			if (seconds == type.seconds())
				return type;
		}
		
		return null;		
	}
	
}
