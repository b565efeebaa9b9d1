/*
 * Builds address strings and message IDs, and converts between string maps and Smack
 * DefaultExtensionElement payloads named "peltania" in the "jabber:xml" namespace. The string
 * constants are shared values for other code. setElementEntries turns each map entry into a named
 * value on a new element, and getHashElement reads every name back into a fresh map, so a map
 * passed through both comes back with the same keys and values.
 */
package com.peltania.app.model;

import com.peltania.app.Peltania;

import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.packet.DefaultExtensionElement;

public class PTFactoryMessage {

	public final static String ACK_INVITATION 		= "CONTACTACCEPT";
	public static final String CONTACT_REMOVE 		= "CONTACTREMOVE";
	public final static String INVITATION 			= "CONTACTINVITE";
	public final static String REJ_INVITATION 		= "CONTACTREJECT";
	public static final String motiveSeparator 		= "+";
	
	public static final String CLEAR_CONVO 			= "CLEARCONVO";
	public static final String RECEIVED_MESSAGE 	= "RECEIVEDMSG";
	public static final String READ_MESSAGE 		= "READMSG";
	
	
	
	public static final String EXT_ELMNT_NAMESPACE 	= "jabber:xml";
	public final static String EXT_ELMNT_NAME 	= "peltania";
	

	public static String formatAddress(String JIDprefix, String address)
	{
		if (JIDprefix != null)
			if (address != null)
				return (address + JIDprefix);
			else
				return null;
		else
			return formatAddress(address);
	}
	
	/**
	 * A null address is concatenated as the text "null".
	 */
	public static String formatAddress(String address)
	{
		return (address + Peltania.JID_APPEND);
	}

	
	
	/**
	 * The result is from, or empty when from is null, followed by name when it is non-null, so
	 * ("alice", x, "bob") gives "alicebob".
	 */
	public static String formatMessageID(String from, String Invitation, String name)
	{
		StringBuilder fMessageID = new StringBuilder();
		fMessageID.append(formatMessageID(from, Invitation));
		if (name != null)
			fMessageID.append(name);
		return fMessageID.toString();
	}
	
	/**
	 * Returns from unchanged, or an empty string when it is null.
	 */
	public static String formatMessageID(String from, String Invitation)
	{
		StringBuilder fMessageID = new StringBuilder();
		if (from != null)	
			fMessageID.append(from);
		return fMessageID.toString();
	}
	

	/**
	 * A null map yields an element with no values.
	 */
	public static DefaultExtensionElement setElementEntries(HashMap<String, String> hash)
	{
		DefaultExtensionElement extElmnt = new DefaultExtensionElement(EXT_ELMNT_NAME, EXT_ELMNT_NAMESPACE);
		if (hash != null)
		{
			Iterator<String> keyElement = hash.keySet().iterator();
			while(keyElement.hasNext()) 
			{
				String key = keyElement.next();
				String value = hash.get(key);
				extElmnt.setValue(key, value);
			}
		}else
			extElmnt = new DefaultExtensionElement(EXT_ELMNT_NAME, EXT_ELMNT_NAMESPACE);
			
		return extElmnt;
	}
	
	/**
	 * A null element yields an empty map, never null.
	 */
	public static HashMap<String, String> getHashElement(DefaultExtensionElement extElmnt)
	{
		HashMap<String,String> hash = new HashMap<String, String>();
		if (extElmnt != null)
		{
			Iterator<String> keyElement = extElmnt.getNames().iterator();
			while(keyElement.hasNext()) 
			{
				String key = keyElement.next();
				String value = extElmnt.getValue(key);
				hash.put(key, value);
			}			
		}else
			hash = new HashMap<String, String>();
		
		return hash;
	}
	
	/**
	 * extElmnt is dereferenced with no null check.
	 */
	public static String getElementEntries(DefaultExtensionElement extElmnt, String keyName)
	{
		return extElmnt.getValue(keyName);
	}
	
	
	
}
