/*
 * Stores the element name passed to the constructor and logs it. parseIQ logs that name and
 * returns null without reading from the parser.
 */
package com.peltania.utils;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class XMPPIQProvider {
	private static String LOG = "XMPPPingProvider";
	private String element = "";

	public XMPPIQProvider(String element) {
		Log.d(LOG, "XMPPIQProvider() --> " + element);
		this.element = element;
	}

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		Log.d(LOG, "parseIQ() --> " + element);
		return null;
	}
}
