/*
 * Maps one row of the SQLite "Contact" table to an object, and holds the queries that read those
 * rows back. save() and update() write the fields through setInitialValues() and PTDatabase. Each
 * static finder runs its SQL, walks the cursor and builds every row through
 * getContactFromResult(). That method also runs a second query to set the unread-message flag.
 * Status is stored as the ContactStatus ordinal and dates as text from Peltania.SQLDateFormat, so
 * reordering the enum or changing that format changes how existing rows are read.
 */
package com.peltania.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.peltania.app.Peltania;
import com.peltania.app.model.enums.ContactStatus;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class Contact implements Serializable {

    public static final String LOG = "Contact";
    public static final String CONTACT_JID = "CONTACT_JID";

    /**
     * Booleans go into integer columns and are read back as true only when the value is 1; status
     * holds the enum ordinal, and the date columns get the strings written by setInitialValues().
     */
    public static final String createSQL = "CREATE TABLE Contact " +
            "( id integer primary key autoincrement, " +
            "displayName text, " +
            "JID text, " +
            "encryptionKey text, " +
            "lastKnownUsername text, " +
            "status integer, " +
            "isPublic integer, " +
            "inConversation integer, " +
            "inviteSendTime date, " +
            "expires date )";

    /**
     * Uses the same four-status filter as getAll() plus isPublic = 1; the ordinals are
     * concatenated into the text once, when the class is initialised.
     */
    public static final String QUERY_PUBLIC_CONTACT = "SELECT * FROM " + Contact.getTableName() +
            " WHERE isPublic = 1 AND ( " +
            "(status = " + ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST.ordinal() + ") or " +
            " (status = " + ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST.ordinal() + ") or " +
            " (status = " + ContactStatus.PT_ACCEPTED_BUDDY_REQUEST.ordinal() + ") or " +
            " (status = " + ContactStatus.PT_CONTACT_ACCEPTED_REQUEST.ordinal() + ")  )";

    private static final long serialVersionUID = -7612453013158762905L;

    private int id;
    private String displayName = "";
    private String JID = "";
    private String encryptionKey = "";
    private String lastKnownUsername = "";
    private ContactStatus status = ContactStatus.PT_UNKNOWN;
    private Boolean isPublic = true;
    private Boolean inConversation = false;
    /**
     * Both dates start at construction time; the constructor then moves expires forward.
     */
    private Date inviteSendTime = new Date(); // date when buddy request was sent
    private Date expires = new Date();  // date when Contact will expire (if not accepted)

    // Set when the contact is loaded: true if there are unread messages from this contact
    private Boolean hasNewUnreadMessage;

    private static final String tableName = "Contact";

    /**
     * 86400 s × 10 × 1000 = 864,000,000 ms, so a new contact expires ten days after its
     * inviteSendTime.
     */
    public Contact() {
        expires.setTime(inviteSendTime.getTime() + 86400 * 10 * 1000L);
        this.hasNewUnreadMessage = false;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Sets the expiry relative to the invite send time.
     */
    public void setExpiresIn(int seconds) {
        Log.d(LOG, "setExpiresIn() --> seconds = " + seconds);
        // Works on a copy, so inviteSendTime itself is not moved. Date.setSeconds rolls overflow
        // into minutes and hours: 90 seconds added to a send time of 12:00:30 gives 12:02:00, and
        // negative values move earlier. inviteSendTime must not be null.
        Date now = new Date(this.getInviteSendTime().getTime());
        now.setSeconds(now.getSeconds() + seconds);
        Log.d(LOG, "setExpiresIn() --> now = " + now);
        this.expires = now;
    }

    public Date getExpires() {
        return this.expires;
    }

    public void setExpires(Date date) {
        this.expires = date;
    }

    public Date getInviteSendTime() {
        return this.inviteSendTime;
    }

    public void setInviteSendTime(Date inviteSendTime) {
        this.inviteSendTime = inviteSendTime;
    }

    public String getDisplayName() {
        // A NULL column read from the cursor leaves displayName null, so callers get "" instead.
        if (this.displayName == null) {
            return "";
        } else return displayName;
    }

    public void setDisplayName(String text) {
        this.displayName = text;
    }

    /**
     * Adds the suffix on first read and writes it back to the field, so the getter changes state:
     * a stored "alice" becomes "alice" + JID_APPEND. contains() accepts the suffix anywhere in the
     * string, and a null JID from the cursor throws here.
     */
    public String getJID() {
        if (!JID.contains(Peltania.JID_APPEND)) {
            JID = JID + Peltania.JID_APPEND;

        }
        return JID;
    }

    /**
     * Uses the same suffix rule as getJID(); a null argument throws.
     */
    public void setJID(String text) {
        if (!text.contains(Peltania.JID_APPEND)) {
            JID = text + Peltania.JID_APPEND;
        } else {
            JID = text;
        }
    }


    public String getEncryptionKey() {
        return this.encryptionKey;
    }

    public void setEncryptionKey(String text) {
        this.encryptionKey = text;
    }

    public String getLastKnownUsername() {
        return this.lastKnownUsername;
    }

    public void setLastKnownUsername(String text) {
        this.lastKnownUsername = text;
    }

    public ContactStatus getStatus() {
        return this.status;
    }

    public void setStatus(ContactStatus value) {
        this.status = value;
    }

    public Boolean getIsPublic() {
        // A null value falls back to true, matching the field default.
        if (this.isPublic == null) {
            return true;
        } else return this.isPublic;
    }

    public void setIsPublic(Boolean value) {
        this.isPublic = value;
    }

    public Boolean getInConversation() {
        // A null value falls back to false, matching the field default.
        if (this.inConversation == null) {
            return false;
        } else return this.inConversation;
    }

    public void setInConversation(Boolean value) {
        this.inConversation = value;
    }

    public Boolean getHasNewUnreadMessage() {
        if (this.hasNewUnreadMessage == null) {
            return false;
        } else return this.hasNewUnreadMessage;
    }

    public static String getTableName() {
        return tableName;
    }

    /**
     * id is left out, so an insert gets a new autoincrement id and update() selects the row by
     * this.id. JID is written as the raw field, so it carries the suffix only if setJID() or
     * getJID() has already run. A null status throws at ordinal().
     */
    private ContentValues setInitialValues() {
        ContentValues initialValues = new ContentValues();
        initialValues.put("displayName", this.displayName);
        initialValues.put("JID", this.JID);
        initialValues.put("encryptionKey", this.encryptionKey);
        initialValues.put("lastKnownUsername", this.lastKnownUsername);
        initialValues.put("status", this.status.ordinal());
        initialValues.put("isPublic", this.isPublic);
        initialValues.put("inConversation", this.inConversation);
        initialValues.put("expires", Peltania.SQLDateFormat.format(this.expires));
        initialValues.put("inviteSendTime", Peltania.SQLDateFormat.format(this.inviteSendTime));
        return initialValues;
    }

    /**
     * Inserts a new row but leaves this.id unchanged, so reload the contact (for example via
     * findByJID) to get its row id before update() or delete().
     */
    public void save() {
        ContentValues initialValues = this.setInitialValues();
        PTDatabase.getInstance().insertRecord(initialValues, this.getTableName());

    }

    /**
     * Rewrites every column of the row whose id equals this.id.
     */
    public void update() {
        ContentValues initialValues = this.setInitialValues();
        PTDatabase.getInstance().updateRecord(initialValues, this.getTableName(), this.id);
    }

    /**
     * Removes only private rows and, unlike delete(), leaves their ChatMessage rows in place.
     */
    public static void deleteAllPrivate() {
        String SQL = "DELETE FROM " + Contact.getTableName() + " where isPublic = 0";
        PTDatabase.getInstance().SQLUpdate(SQL);
    }

    /**
     * Builds a Contact from the current cursor row, shared by the query methods.
     */
    private static Contact getContactFromResult(Cursor result) {
        // Starts from constructor defaults, so any field not overwritten below keeps its default
        // value.
        Contact contact = new Contact();
        contact.id = result.getInt(result.getColumnIndex("id"));
        contact.displayName = result.getString(result.getColumnIndex("displayName"));
        contact.JID = result.getString(result.getColumnIndex("JID"));
        contact.encryptionKey = result.getString(result.getColumnIndex("encryptionKey"));
        contact.lastKnownUsername = result.getString(result.getColumnIndex("lastKnownUsername"));
        // The stored ordinal indexes ContactStatus.values(), and a value outside that range throws
        // ArrayIndexOutOfBoundsException.
        contact.status = ContactStatus.values()[result.getInt(result.getColumnIndex("status"))];
        contact.isPublic = result.getInt(result.getColumnIndex("isPublic")) == 1;
        contact.inConversation = result.getInt(result.getColumnIndex("inConversation")) == 1;
        // If inviteSendTime fails to parse, neither date is read and both keep the constructor
        // values (now and now + 10 days). If only expires fails, inviteSendTime is loaded and
        // expires keeps its default.
        try {
            contact.inviteSendTime = Peltania.SQLDateFormat.parse(result.getString(result.getColumnIndex("inviteSendTime")));
            contact.expires = Peltania.SQLDateFormat.parse(result.getString(result.getColumnIndex("expires")));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only existence matters, hence LIMIT 1. Single quotes are doubled for the SQL literal, so
        // o'neil becomes 'o''neil'. The match is exact on the stored JID text.
        String checkUnread = "SELECT ID FROM ChatMessage WHERE read = 0 AND fromJID = '"
                + String.valueOf(contact.JID).replace("'", "''") + "' LIMIT 1";

        Log.d(LOG, "checkUnread = " + checkUnread);

        // Loading N contacts therefore costs N extra queries on top of the main one.
        Cursor cu = PTDatabase.getInstance().SQLQuery(checkUnread);

        Log.d(LOG, "cu.getCount = " + cu.getCount());

        if (cu.getCount() > 0) {
            Log.d(LOG, "cu.getCount = " + cu.getCount() + " --> TRUE");
            contact.hasNewUnreadMessage = true;
        } else {
            Log.d(LOG, "cu.getCount = " + cu.getCount() + " --> FALSE");
            contact.hasNewUnreadMessage = false;
        }

        // Only this inner cursor is closed; the caller's cursor stays open and keeps its position
        // for the next row.
        cu.close();

        return contact;
    }

    /**
     * Returns contacts in the four request or accepted states, public and private. Rows in any
     * other state, such as the default PT_UNKNOWN, are left out. The result is an empty list when
     * nothing matches.
     */
    public static ArrayList<Contact> getAll() {
        Log.d(LOG, "getAll()");

        ArrayList<Contact> contacts = new ArrayList<Contact>();
        String SQL = "SELECT * FROM " + Contact.getTableName()
                + " WHERE ( (status = " + ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST.ordinal() + ") or "
                + " (status = " + ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST.ordinal() + ") or "
                + " (status = " + ContactStatus.PT_ACCEPTED_BUDDY_REQUEST.ordinal() + ") or "
                + " (status = " + ContactStatus.PT_CONTACT_ACCEPTED_REQUEST.ordinal() + ")  )";

        Log.d(LOG, "getAll() --> SQL = " + SQL);

        Cursor result = PTDatabase.getInstance().SQLQuery(SQL);

        Log.d(LOG, "getAll() --> SQL-COUNT = " + result.getCount());
        // The count check skips moveToFirst() on an empty result, and the loop maps rows until the
        // cursor passes the last one.
        if (result.getCount() > 0) {
            result.moveToFirst();

            while (!result.isAfterLast()) {
                Contact contact = getContactFromResult(result);

                contacts.add(contact);
                result.moveToNext();
            }
        }
        result.close();
        return contacts;

    }

    /**
     * Same cursor walk as getAll(), restricted to rows with isPublic = 1.
     */
    public static ArrayList<Contact> getAllPublic() {
        Log.d(LOG, "getAllPublic()");

        ArrayList<Contact> contacts = new ArrayList<Contact>();

        Cursor result = PTDatabase.getInstance().SQLQuery(Contact.QUERY_PUBLIC_CONTACT);

        Log.d(LOG, "getAllPublic() --> SQL-COUNT = " + result.getCount());
        if (result.getCount() > 0) {
            result.moveToFirst();

            while (!result.isAfterLast()) {
                Contact contact = getContactFromResult(result);

                contacts.add(contact);
                result.moveToNext();
            }
        }
        result.close();
        return contacts;
    }

    public void delete() {
        // Deletes the contact's chat messages first, then the row by id. getJID() also adds the
        // suffix to this.JID if it was missing.
        ChatMessage.deleteFor(this.getJID(), false, true);
        String SQL = "DELETE FROM " + Contact.getTableName() + " where id = " + this.getId();
        PTDatabase.getInstance().SQLUpdate(SQL);
    }

    /**
     * The suffix rule differs from setJID(): it is added only when the text has no "@". "bob"
     * becomes "bob" + JID_APPEND, while "bob@other" is searched unchanged. Returns the first
     * matching row, or null if none; a null argument throws.
     */
    public static Contact findByJID(String JID) {
        Log.d(LOG, "findByJID() --> JID = " + JID);
        if (JID.indexOf("@") == -1) {
            JID += Peltania.JID_APPEND;
        }
        String SQL = "SELECT * FROM " + Contact.getTableName()
                + " WHERE JID = '" + JID.replace("'", "''") + "' ";

        Cursor result = PTDatabase.getInstance().SQLQuery(SQL);

        Contact contact = null;
        if (result.getCount() > 0) {
            Log.d(LOG, "findByJID() --> Found!");
            result.moveToFirst();
            contact = getContactFromResult(result);
        } else {
            Log.d(LOG, "findByJID() --> NOT Found!");
        }
        result.close();
        return contact;

    }

    /**
     * Selects only rows in PT_RECEIVED_PENDING_BUDDY_REQUEST, in any visibility.
     */
    public static ArrayList<Contact> getNeedConfirmation() {
        Log.d(LOG, "getNeedConfirmation()");

        ArrayList<Contact> contacts = new ArrayList<Contact>();
        String SQL = "SELECT * FROM " + Contact.getTableName()
                + " WHERE status = '" + ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST.ordinal() + "' ";
        Cursor result = PTDatabase.getInstance().SQLQuery(SQL);

        Log.d(LOG, "getNeedConfirmation() --> SQL-COUNT = " + result.getCount());
        if (result.getCount() > 0) {
            result.moveToFirst();

            while (!result.isAfterLast()) {
                Contact contact = getContactFromResult(result);

                contacts.add(contact);
                result.moveToNext();
            }
        }
        result.close();
        return contacts;

    }

    /**
     * Filters on the flag alone, with no status or isPublic condition.
     */
    public static ArrayList<Contact> getAllConversations() {

        Log.d(LOG, "getAllConversations()");

        ArrayList<Contact> contacts = new ArrayList<Contact>();

        String SQL = "SELECT * FROM " + Contact.getTableName() + " WHERE inConversation = 1";
        Cursor result = PTDatabase.getInstance().SQLQuery(SQL);

        if (result.getCount() > 0) {
            result.moveToFirst();

            while (!result.isAfterLast()) {
                Contact contact = getContactFromResult(result);

                contacts.add(contact);
                result.moveToNext();
            }
        }
        result.close();
        return contacts;

    }

    public static ArrayList<Contact> getAllPublicConversations() {
        Log.d(LOG, "getAllPublicConversations()");
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        // contacts that appear as sender or recipient of any chat message
        String SQL = "SELECT * FROM " + Contact.getTableName() + " " +
                "WHERE JID IN " +
                " (select distinct fromJID as JID from chatmessage union select distinct toJID from chatmessage )";
        Log.d(LOG, "getAllPublicConversations() --> SQL == " + SQL);
        Cursor result = PTDatabase.getInstance().SQLQuery(SQL);
        Log.d(LOG, "getAllPublicConversations() --> result.getCount() == " + result.getCount());
        if (result.getCount() > 0) {
            result.moveToFirst();

            while (!result.isAfterLast()) {
                Contact contact = getContactFromResult(result);

                contacts.add(contact);
                result.moveToNext();
            }
        }
        result.close();
        return contacts;
    }

    /**
     * Character.isLetterOrDigit accepts Unicode letters and digits, including non-ASCII ones: 'a',
     * 'é', '7' and '_' pass, while '-', '@' and ' ' fail.
     */
    public static boolean isCharAllowed(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

}
