/*
 * A Smack roster listener whose four callbacks (entries added, deleted, updated, and presence
 * changed) each write one debug line. They ignore the address collections and the presence
 * argument, and no state is kept between calls.
 */
package com.peltania.utils;

import android.util.Log;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterListener;

public class XMPPRosterListener implements RosterListener {
	private static String LOG = "XMPPRosterListener";

	@Override
	public void entriesAdded(Collection<String> addresses) {
		Log.d(LOG, "entriesAdded()");
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		Log.d(LOG, "entriesDeleted()");
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		Log.d(LOG, "entriesUpdated()");
	}

	@Override
	public void presenceChanged(Presence presence) {
		Log.d(LOG, "presenceChanged()");
	}
}
