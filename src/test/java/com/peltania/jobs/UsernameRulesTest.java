package com.peltania.jobs;

import static org.junit.Assert.assertEquals;

import com.peltania.app.R;
import com.peltania.app.activities.ContactList;
import com.peltania.host.Host;

import org.junit.Test;

/** Usernames hold letters, digits and underscores only, in lower case. */
public class UsernameRulesTest extends AppTest {
    @Test
    public void searchFieldDropsOtherCharactersAndLowersCase() {
        Host.launch(ContactList.class);
        type(R.id.et_search_contact, "Ann-Marie_9!");
        assertEquals("annmarie_9", text(R.id.et_search_contact));
        type(R.id.et_search_contact, "élan7");
        assertEquals("élan7", text(R.id.et_search_contact));
    }
}
