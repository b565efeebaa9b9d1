/*
 * Nine bare constants which, unlike MessageLifeSpan, carry no label or seconds value.
 */
package com.peltania.app.model.enums;

public enum RequestLifeSpan {
	THIRTY_SECONDS ,
	ONE_MINUTE ,
	TWO_MINUTES ,
	FIVE_MINUTES ,
	TEN_MINUTES ,
	TWENTY_MINUTES ,
	ONE_HOUR ,
	TWELVE_HOURS ,
	TWENTY_FOUR_HOURS 
}
