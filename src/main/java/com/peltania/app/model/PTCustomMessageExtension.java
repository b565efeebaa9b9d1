/*
 * Carries the custom fields attached to a chat message and converts them to and from a String map.
 * toHashMap() writes each non-null field under one of the EXT_ keys. fromHashMap() replaces the
 * fields from such a map. The ID getters return the text after the first underscore, while the map
 * keeps the full value. setMessageSendTime() stamps the current moment in UTC.
 */
package com.peltania.app.model;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class PTCustomMessageExtension {

    /**
     * These keys are shared by toHashMap() and fromHashMap(), so a map produced by one can be read
     * by the other.
     */
    public static final String EXT_MESSAGE_ID = "message-id";
    public static final String EXT_MESSAGE_TTL = "message-ttl";
    public static final String EXT_MESSAGE_SEND_TIME = "message-send-time";
    public static final String EXT_ACTION = "action";
    public static final String EXT_IMAGE_REF_ID = "image-ref-id";
    public static final String EXT_FROM_JID = "from-jid";
    public static final String EXT_FROM_NAME = "from-name";
    public static final String EXT_RESPONSE_TO_ID = "resp-to-id";

    public static final String NOW = "NOW";

    private static final String LOG = "PTCustomMessageExt";

    private static final long serialVersionUID = 2363453078881387101L;

    private String messageID;
    private String imageRefID;
    private String messageTTL;
    private String messageSendTime;
    private String action;
    private String fromJID;
    private String fromName;
    private String responseToID;


    /**
     * Leaves messageID null, so getMessageID() throws until it is set; responseToID starts empty,
     * so getResponseToID() works immediately.
     */
    public PTCustomMessageExtension() {
        this.imageRefID = "0";
        this.messageSendTime = "";
        this.messageTTL = "";
        this.responseToID = "";
    }

    /**
     * Leaves responseToID null, so getResponseToID() throws until it is set; setReturnMessageID()
     * can fill it.
     */
    public PTCustomMessageExtension(String messageID, String ref, String messageTTL, String messageSendTime) {
        this.messageID = messageID;
        this.imageRefID = ref;
        this.messageTTL = messageTTL;
        this.messageSendTime = messageSendTime;
    }

    public String getMessageID() {
        // Returns the second part of a split on "_": "abc_123" gives "123", "a_b_c" gives "b", and
        // "_9" gives "9". "abc_" splits to a single element (trailing empty strings are dropped),
        // so index 1 throws ArrayIndexOutOfBoundsException.
        if (this.messageID.indexOf("_") > -1) {
            return this.messageID.split("_")[1];
        } else {
            return this.messageID;
        }
    }

    public void setMessageID(String value) {
        this.messageID = value;
    }

    public String getImageRefID() {
        return this.imageRefID;
    }

    public void setImageRefID(String value) {
        this.imageRefID = value;
    }

    public String getMessageTTL() {
        return this.messageTTL;
    }

    public void setMessageTTL(String value) {
        this.messageTTL = value;
    }

    public String getMessageSendTime() {
        return this.messageSendTime;
    }

    public void setMessageSendTimeFormat(String dateFormat, String value) {
        DateFormat formatter;

        if (dateFormat == null) {
            // The pattern's Z field prints the zone offset, which is "+0000" because the time zone
            // is set to UTC below.
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        } else {
            formatter = new SimpleDateFormat(dateFormat);
        }

        TimeZone timezone = TimeZone.getTimeZone("UTC");

        formatter.setTimeZone(timezone);

        switch (value) {
            case NOW:
                break;
        }

        // The stored text is always the formatting of the moment this line runs.
        this.messageSendTime = formatter.format(new Date());
    }

    public void setMessageSendTime(String value) {
        // Passing null selects the default pattern above.
        setMessageSendTimeFormat(null, value);
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String value) {
        this.action = value;
    }

    public String getFromJID() {
        return this.fromJID;
    }

    public void setFromJID(String value) {
        this.fromJID = value;
    }

    public String getFromName() {
        return this.fromName;
    }

    public void setFromName(String value) {
        this.fromName = value;
    }


    public String getResponseToID() {
        // Same underscore rule and same failure cases as getMessageID().
        if (this.responseToID.indexOf("_") > -1) {
            return this.responseToID.split("_")[1];
        } else {
            return this.responseToID;
        }
    }

    public void setResponseToID(String value) {
        this.responseToID = value;
    }

    public void setReturnMessageID(String id) {
        this.messageID = id;
        // unless response to id is already set,
        if (this.responseToID == null || this.responseToID.isEmpty()) {
            // set it as well as message id, for easy aggregation.
            this.responseToID = id;
        }
    }

    /**
     * Fields that are null are left out, but empty strings are written. A default-constructed
     * object yields image-ref-id "0" and empty message-ttl, message-send-time and resp-to-id
     * entries.
     */
    public HashMap<String, String> toHashMap() {
        HashMap<String, String> hm = new HashMap<>();

        if (this.messageID != null) {
            hm.put(PTCustomMessageExtension.EXT_MESSAGE_ID, this.messageID);
        }

        if (this.messageTTL != null) {
            hm.put(PTCustomMessageExtension.EXT_MESSAGE_TTL, this.messageTTL);
        }

        if (this.messageSendTime != null) {
            hm.put(PTCustomMessageExtension.EXT_MESSAGE_SEND_TIME, this.messageSendTime);
        }

        if (this.action != null) {
            hm.put(PTCustomMessageExtension.EXT_ACTION, this.action);
        }

        if (this.imageRefID != null) {
            hm.put(PTCustomMessageExtension.EXT_IMAGE_REF_ID, this.imageRefID);
        }

        if (this.fromJID != null) {
            hm.put(PTCustomMessageExtension.EXT_FROM_JID, this.fromJID);
        }

        if (this.fromName != null) {
            hm.put(PTCustomMessageExtension.EXT_FROM_NAME, this.fromName);
        }

        if (this.responseToID != null) {
            hm.put(PTCustomMessageExtension.EXT_RESPONSE_TO_ID, this.responseToID);
        }

        Log.d(LOG, "Extension element " + hm.toString());
        return hm;
    }

    public void fromHashMap(HashMap<String, String> hashMap) {
        // Every field is overwritten, and a missing key leaves that field null, so
        // getResponseToID() throws afterward if resp-to-id was absent. A null map leaves the
        // object unchanged.
        if (hashMap != null) {
            this.action = hashMap.get(PTCustomMessageExtension.EXT_ACTION);
            this.fromName = hashMap.get(PTCustomMessageExtension.EXT_FROM_NAME);
            this.messageID = hashMap.get(PTCustomMessageExtension.EXT_MESSAGE_ID);
            this.messageSendTime = hashMap.get(PTCustomMessageExtension.EXT_MESSAGE_SEND_TIME);
            this.responseToID = hashMap.get(PTCustomMessageExtension.EXT_RESPONSE_TO_ID);
            this.messageTTL = hashMap.get(PTCustomMessageExtension.EXT_MESSAGE_TTL);
            this.imageRefID = hashMap.get(PTCustomMessageExtension.EXT_IMAGE_REF_ID);
            this.fromJID = hashMap.get(PTCustomMessageExtension.EXT_FROM_JID);
            this.fromName = hashMap.get(PTCustomMessageExtension.EXT_FROM_NAME);
            this.responseToID = hashMap.get(PTCustomMessageExtension.EXT_RESPONSE_TO_ID);
        }
    }
}
