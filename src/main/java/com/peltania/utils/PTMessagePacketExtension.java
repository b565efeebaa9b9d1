/*
 * A Smack extension element whose element name, namespace and XML are all returned as empty
 * strings. The constructor and each method only log the same debug line.
 */
package com.peltania.utils;

import android.util.Log;

import org.jivesoftware.smack.packet.ExtensionElement;

public class PTMessagePacketExtension implements ExtensionElement {
	private static String LOG = "PTMessagePacketExtension";

	public PTMessagePacketExtension() {
		Log.d(LOG, "PTMessagePacketExtension()");
	}

	@Override
	public String getElementName() {
		Log.d(LOG, "PTMessagePacketExtension()");
		return "";
	}

	@Override
	public String getNamespace() {
		Log.d(LOG, "PTMessagePacketExtension()");
		return "";
	}

	@Override
	public String toXML() {
		Log.d(LOG, "PTMessagePacketExtension()");
		return "";
	}
}
