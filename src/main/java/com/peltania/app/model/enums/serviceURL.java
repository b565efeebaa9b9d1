/*
 * String.format templates for three web service requests: the first %s is the prefix before
 * /clients, and the rest fill the query parameters in order, inserted as given with no encoding.
 */
package com.peltania.app.model.enums;

public class serviceURL {
	public static final String WS_USERNAME_CHANGE = "%s/clients/username_change?username=%s&jid=%s&newusername=%s";
	public static final String WS_USERNAME_CHECK_AVAILABILITY = "%s/clients/username_check?username=%s";
	public static final String WS_CONTACT_BY_USERNAME = "%s/clients/client_info_for_username?username=%s&jid=%s&target_username=%s";
}
