/*
 * Maps one chat message between memory and the SQLite table ChatMessage, and runs the table-wide
 * operations on it: loading a conversation, deleting expired rows, clearing chats and marking
 * delivery or reading. Text is stored encrypted and pictures as encrypted JPEG blobs, so every
 * write goes through Peltania.encrypt/encryptImage and every read through the matching decrypt
 * calls. Instance writes come from save() (insert) and update() (by row id, which only
 * getMessagesWith fills in). Static methods build SQL strings with escapeSql and hand them to
 * PTDatabase, then most of them call the service's notifyChatUpdates so views refresh.
 */
package com.peltania.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.peltania.app.Peltania;
import com.peltania.app.activities.SingleConversation;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ChatMessage {
		
	private static final String tableName="ChatMessage";
	/**
	 * Booleans (read, received, expired) are stored as 1/0 integers, times and expiry as epoch
	 * milliseconds, and msgType as the one-letter code from MessageType.
	 */
	public final static String createSQL="CREATE TABLE ChatMessage ( id integer primary key autoincrement, fromJID text, toJID text, textMessage text, picture blob, messageSendTime integer, expires integer, dwr integer, pictureId int, messageId text, read int,received int, expired int, expAftRead int, msgType text)";
	public final static String LOG="ChatMessage";
	/**
	 * Adds expAftRead, which createSQL already declares, so it applies only to a table created
	 * without that column.
	 */
	public final static String updateSQL = "ALTER TABLE ChatMessage ADD expAftRead int";	
	private int id;
	private String fromJID = "";
	private String toJID ="";
	private String textMessage = "";
	private Bitmap picture = null;
	private int pictureId = 0;
	private long expires = 0;
	private Boolean read=false;
	private String messageId="";
	private Boolean received = false;
	private Boolean expired = false;
	private int dwr=0;
	private int expAftRead=0;
	private long messageSendTime=0;
	private MessageType msgType = MessageType.SEND;
    private static BitmapFactory.Options options;
    private static boolean mIsPicTab = false;
        
    /**
     * Direction of a message: sent or received.
     *
     */
    public enum MessageType {
    	/**
    	 * The one-letter codes are what the msgType column and the WHERE clauses in deleteExpired
    	 * compare against.
    	 */
    	SEND("S"), RECEIVED("R");
    	
    	String mType = "S";
    	
    	MessageType(String aType) {
    		mType = aType;
    	}
    	
    	public String getType() {
    		return mType;
    	}
    }

	// Escapes single quotes so a value can be embedded in a quoted SQL literal
	private static String escapeSql(String value) {
		// Doubling quotes keeps a value such as O'Neil (stored as O''Neil) inside the quoted
		// literal instead of ending it.
		return value == null ? null : value.replace("'", "''");
	}
        
	/**
	 * JPEG at quality 100 drops any alpha channel; Base64.DEFAULT adds line breaks, which
	 * decodeImageFromString accepts.
	 */
	public static String encodeImageToString(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] imageBytes = baos.toByteArray();
		String encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);

		return encodedImage;
	}

	public static byte[] encodeImageToBytes(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}
	
	public static Bitmap decodeImageFromBytes(byte[] bytes) {
		// BitmapFactory returns null rather than throwing when the bytes are not a decodable
		// image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	
	public static Bitmap decodeImageFromString(String encodedImage) {
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
	}
	
	
	//GETTERS AND SETTERS

	public String getFromJID() {
		// Rows loaded by getMessagesWith set the field directly, so the getter also appends the
		// JID suffix and stores the result back in the field.
		if (!fromJID.contains(Peltania.JID_APPEND)) fromJID = fromJID + Peltania.JID_APPEND;
		return fromJID;
	}

	public void setFromJID(String fromJID) {
		// Normalising here means stored and compared JIDs always carry Peltania.JID_APPEND once,
		// never twice.
		if (!fromJID.contains(Peltania.JID_APPEND)) fromJID = fromJID + Peltania.JID_APPEND;
		this.fromJID = fromJID;
	}

	public String getToJID() {
		if (!toJID.contains(Peltania.JID_APPEND)) toJID = toJID + Peltania.JID_APPEND;
		return toJID;
	}

	public void setToJID(String toJID) {
		if (!toJID.contains(Peltania.JID_APPEND)) toJID = toJID + Peltania.JID_APPEND;
		this.toJID = toJID;
	}

	public String getTextMessage() {
		return textMessage;
	}

	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;		
	}

	public Bitmap getPicture() {
		Log.d(LOG, "getPicture() --> picture = " + picture);
		return picture;		
	}
	

	public void setPicture(Bitmap picture) {
		this.picture = picture;
		
	}

	public int getPictureId() {
		return pictureId;
	}

	public void setPictureId(int pictureId) {
		this.pictureId = pictureId;
	}

	public int getId() {
		return id;
	}

	
	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}
	
	public long getMessageSendTime() {
		return messageSendTime;
	}

	public void setMessageSendTime(long messageSendTime) {
		this.messageSendTime = messageSendTime;
	}	
	
	//GETTERS AND SETTERS END
	
	public static String getTableName(){
		return tableName;
	}
		
	/**
	 * Matches rows where jid is either sender or recipient, in insertion (id) order, so the list
	 * holds both directions of one conversation.
	 */
	public static ArrayList<ChatMessage> getMessagesWith(String jid){
		Log.d(LOG, "getAllPublic()");
		ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();		
		Cursor result = PTDatabase.getInstance().SQLQuery("SELECT * FROM " + getTableName() + " WHERE fromJID = '" + escapeSql(jid) + "'  OR toJID = '" + escapeSql(jid) + "' ORDER BY ID ");
		
		// An empty result skips the loop and returns an empty list; the cursor is closed on both
		// paths.
		if(result.getCount() > 0) {
			for(result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.id = result.getInt(result.getColumnIndex("id"));
				chatMessage.fromJID = result.getString(result.getColumnIndex("fromJID"));
				chatMessage.toJID = result.getString(result.getColumnIndex("toJID"));
				String decryptedString = "";
				try {
					// If decryption throws, the message keeps an empty text rather than failing
					// the whole load.
					decryptedString = Peltania.getInstance().decrypt(result.getString(result.getColumnIndex("textMessage")));
				} catch (Throwable aThrowable) {
					aThrowable.printStackTrace();
				}
				chatMessage.textMessage = decryptedString;
				chatMessage.pictureId = result.getInt(result.getColumnIndex("pictureId"));
				chatMessage.messageId = result.getString(result.getColumnIndex("messageId"));
				chatMessage.read = result.getInt(result.getColumnIndex("read")) == 1;
				chatMessage.received = result.getInt(result.getColumnIndex("received")) == 1;
				chatMessage.expired = result.getInt(result.getColumnIndex("expired")) == 1;
				chatMessage.dwr = result.getInt(result.getColumnIndex("dwr"));
				chatMessage.expAftRead = result.getInt(result.getColumnIndex("expAftRead"));
				chatMessage.expires = result.getLong(result.getColumnIndex("expires"));
				chatMessage.messageSendTime = result.getLong(result.getColumnIndex("messageSendTime"));
				// Only the code R maps to RECEIVED; any other value, including a null column,
				// becomes SEND.
				chatMessage.msgType = MessageType.RECEIVED.getType().equals(result.getString(result.getColumnIndex("msgType"))) ? MessageType.RECEIVED : MessageType.SEND;
				// A null blob means the message had no picture, so picture stays null.
				if (result.getBlob(result.getColumnIndex("picture")) != null) {
					byte[] encodedImage = result.getBlob(result.getColumnIndex("picture"));
					chatMessage.picture = decodeImageFromBytes(Peltania.getInstance().decryptImage(encodedImage));
				}
				Log.d(LOG, "chatMessage.read = " + chatMessage.getRead());

				list.add(chatMessage);
			}
		}
		result.close();
		return list;
	}
	
	/**
	 * Inserts a new row; id on this object is not updated, so update() needs an instance loaded
	 * from the database instead.
	 */
	public void save(){
        Log.d("UNDERSTANDING", "ChatMessage --> save()");
		ContentValues initialValues = new ContentValues();
		initialValues.put("fromJID", fromJID);
		initialValues.put("toJID", toJID);
		String encryptedString = "";
		try {
			// On an encryption failure the stored text is an empty string.
			encryptedString = Peltania.getInstance().encrypt(textMessage);
		} catch (Throwable aThrowable) {
			aThrowable.printStackTrace();
		}
		initialValues.put("textMessage", encryptedString);
		initialValues.put("pictureId", pictureId);
		// Without a picture the picture column is left out of the values and stays null in the new
		// row.
		if (picture != null) {
			byte[] encryptedImage = Peltania.getInstance().encryptImage(encodeImageToBytes(picture));
			initialValues.put("picture", encryptedImage);						
		}		
        initialValues.put("expires", expires);  
        initialValues.put("messageSendTime", messageSendTime);
        initialValues.put("messageId",messageId);
        initialValues.put("read",read ? 1 : 0);
        initialValues.put("received",received?1:0);
        long lngNow;
        try {
			// Falls back to the device clock when the UTC time cannot be parsed.
			lngNow = Peltania.getLongCurrentUTCTime();
		} catch (ParseException e) {
			e.printStackTrace();
			lngNow = System.currentTimeMillis();
		}
        // Expiry is recomputed from the clock on every save, overwriting any expired value set
        // earlier.
        expired = lngNow > expires;
        initialValues.put("expired",expired ? 1 : 0);
        initialValues.put("dwr",dwr);
        initialValues.put("expAftRead",expAftRead);
        initialValues.put("msgType", getMessageType());
        Log.d(LOG, "ChatMessage --> save() --> initialValues = " + initialValues.toString());
        // Messages that expire after reading are always stored; others only if their expiry is
        // still in the future, so a message with expires left at 0 is silently not inserted.
        if (expAftRead == 1) {
        	PTDatabase.getInstance().insertRecord(initialValues, getTableName());
        } else {
	        if (!expired){
	        	PTDatabase.getInstance().insertRecord(initialValues, getTableName());
	        }
        }
	}		
	
	/**
	 * Returns the pictureId of every deleted row so the caller can remove the matching pictures.
	 */
	public static List<Integer> deleteExpired(){
		Log.d(LOG, "deleteExpired : Start");
		long lnNow;
		try {
			lnNow = Peltania.getLongCurrentUTCTime();
		} catch (ParseException e) {
			e.printStackTrace();
			lnNow = System.currentTimeMillis();
		}
		//DELETE SELECTED RECORDS NOW

		// The select of picture ids and the delete share this one condition and clock reading, so
		// the ids returned are those of exactly the rows that are deleted.
		String senderExpiryAfterReadQuery = "((msgType ='" + ChatMessage.MessageType.SEND.getType() + "')"
				+ " AND (read = 1) AND (expires < " + lnNow + ")"
				+ " AND (expAftRead = 1))";

		// Unlike the sent-side condition, this one does not test expAftRead, so any read received
		// message past its expiry matches.
		String receiverExpiryAfterReadQuery = "((msgType ='" + ChatMessage.MessageType.RECEIVED.getType() + "')"
				+ " AND (read = 1) AND (expires < " + lnNow + "))";

		StringBuilder timedDeleteSql = new StringBuilder();
		// The show_exp_msg preference decides whether expired sent messages wait for a read
		// receipt before deletion; the received-message part is the same in both branches.
		if(!Peltania.getInstance().getBoolPref("show_exp_msg")){
			// Don't show expired message
			timedDeleteSql.append("delete from chatmessage where (");
			// Sent, not expiring after reading, received and past its expiry time
			timedDeleteSql.append("((msgType ='" + ChatMessage.MessageType.SEND.getType() + "')"
					+ " AND (expAftRead <> 1) AND (received = 1) AND (expires < " + lnNow + "))");
			timedDeleteSql.append(" or " + senderExpiryAfterReadQuery + ") or");
			// Received and past its expiry time, either not expiring after reading or already read
			timedDeleteSql.append(" (((msgType = '" + ChatMessage.MessageType.RECEIVED.getType() + "')"
								  + " AND (expAftRead <> 1) AND (expires < " + lnNow + "))"
								  + " or " + receiverExpiryAfterReadQuery + ")");

		} else {
			// Sent messages past their expiry time are only deleted once read
			timedDeleteSql.append("delete from chatmessage where (");
			// With expired messages shown, a sent message must also be read (read = 1) before it
			// is deleted, where the other branch only needs received = 1.
			timedDeleteSql.append("((msgType ='" + ChatMessage.MessageType.SEND.getType() + "')"
					+ " AND (read = 1) AND (expAftRead <> 1) AND (expires < " + lnNow + "))");
			timedDeleteSql.append(" or " + senderExpiryAfterReadQuery + ") or");
			timedDeleteSql.append(" (((msgType = '" + ChatMessage.MessageType.RECEIVED.getType() + "')"
					+ " AND (expAftRead <> 1) AND (expires < " + lnNow + "))"
					+ " or " + receiverExpiryAfterReadQuery + ")");
		}

		// Collect the picture ids of the messages that are about to be removed
		String SQL = timedDeleteSql.toString().replaceFirst("delete from", "select pictureId from");
		Log.d(LOG, "deleteExpired1() --> SQL = "+ SQL);
		Cursor result = PTDatabase.getInstance().SQLQuery(SQL);
		List<Integer> picIds = new ArrayList<Integer>();
		if(result.getCount() > 0) {
			for(result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
				// Column 0 is pictureId, the only selected column; messages without a picture
				// contribute their stored 0.
				picIds.add(result.getInt(0));
			}
		}
		result.close();

		Log.d(LOG, "deleteExpired() --> SQL = " + timedDeleteSql.toString());
		// Runs after the select so the picture ids are read before their rows vanish.
		PTDatabase.getInstance().SQLUpdate(timedDeleteSql.toString());
		Log.d(LOG, "deleteExpired : End");
		return picIds;
	}

    /**
     * Expiry is counted from messageSendTime, so setMessageSendTime must be called first; the long
     * multiply avoids int overflow, e.g. 30 seconds with send time 1000 gives expires 31000.
     */
    public void setExpiresIn(int seconds){
		long now = getMessageSendTime();
		expires = (seconds*1000L)+now;			
	}

	public void setMessageId(String messageID){
		// For an id with an underscore only the second segment is kept, e.g. user_42 becomes 42,
		// so comparisons in setMessageRead and setMessageReceived use that short form.
		if (messageID.indexOf("_") > -1) {
			messageId = messageID.split("_")[1];
		} else {
			messageId = messageID;
		}
	}
	
	public String getMessageId() {
		return messageId;
	}
	
	public Boolean getRead() {
		return read;
	}

	/**
	 * Lifetime in milliseconds; after setExpiresIn(30) it is 30000.
	 */
	public long getTTL() {
		return expires - messageSendTime;
	}
	
	public void setRead(Boolean read) {
		this.read = read;
	}

	public Boolean getReceived() {
		return received;
	}

	public void setReceived(Boolean received) {
		this.received = received;
	}
	
	public Boolean getExpired() {
		return expired;
	}

	public void setExpired(Boolean expired) {
		this.expired = expired;
	}

	public int getDwr() {
		return dwr;
	}

	public void setDwr(int dwr) {
		this.dwr = dwr;
	}

	public int getExpAftRead() {
		return expAftRead;
	}

	public void setExpAftRead(int expAftRead) {
		this.expAftRead = expAftRead;
	}
	
	/**
	 * Writes every column except msgType to the row with this object's id, and keeps the current
	 * expired flag instead of recomputing it.
	 */
	public void update(){
		Log.d(LOG, "ChatMessage --> update()");
		ContentValues initialValues = new ContentValues();
		initialValues.put("fromJID", fromJID);
		initialValues.put("toJID", toJID);
		String encryptedString = "";
		try {
			encryptedString = Peltania.getInstance().encrypt(textMessage);
		} catch (Throwable aThrowable) {
			aThrowable.printStackTrace();
		}
		initialValues.put("textMessage", encryptedString);
		initialValues.put("pictureId", pictureId);
		// A null picture leaves the picture column out of the update values.
		if (picture != null) {
			byte[] encryptedImage = Peltania.getInstance().encryptImage(encodeImageToBytes(picture));
			initialValues.put("picture", encryptedImage);						
		}		
        initialValues.put("expires", expires);  
        initialValues.put("messageSendTime", messageSendTime);
        initialValues.put("messageId",messageId);
        initialValues.put("read",read ? 1 : 0);
        initialValues.put("received",received?1:0);
        initialValues.put("expired",expired ? 1 : 0);
        initialValues.put("dwr",dwr);
        initialValues.put("expAftRead",expAftRead);
        Log.d(LOG, "ChatMessage --> update() --> initialValues = " + initialValues.toString());
		PTDatabase.getInstance().updateRecord(initialValues, getTableName(), id);
	}
	
	/**
	 * Clear requests must be sent before the delete, since the recipient list is read from the
	 * rows being removed.
	 */
	public static void deleteAll() {
		Log.d(LOG, "deleateAll()");
		String myJID = Peltania.getInstance().getJID();
		Log.d(LOG, "deleateAll() --> myJID = " + myJID);
		// The union yields each distinct JID once whether it appears as sender or recipient, under
		// the column name JID taken from the first select.
		Cursor result = PTDatabase.getInstance().SQLQuery("select distinct fromJID as JID from chatmessage union select distinct toJID from chatmessage");
		if(result.getCount() > 0) {
			for(result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
				String jid = result.getString(result.getColumnIndex("JID"));
				Log.d(LOG, "deleateAll() --> jid = " + jid);
				// Comparison ignores case so the user's own JID is never sent a clear request.
				if (!jid.toUpperCase().equals(myJID.toUpperCase())) {
					Log.d(LOG, "deleateAll() --> sendClearRequesT(" + jid + ")");
					// The false flag is the isDelete argument, which deleteFor passes through from
					// its caller.
					Peltania.getInstance().getService().sendClearRequest(jid,false);
				}
			}	
		}
		result.close();
		
		String SQL = "delete from chatmessage";
		PTDatabase.getInstance().SQLUpdate(SQL);
		Peltania.getInstance().getService().notifyChatUpdates();
	}
	
	public static void deleteFor(String jid, boolean incoming, boolean isDelete) {
		// Only locally started clears notify the peer; an incoming clear request just deletes the
		// local rows.
		if (!incoming) {
			Peltania.getInstance().getService().sendClearRequest(jid, isDelete);	
		}
		String SQL = "delete from chatmessage where fromJID = '" + escapeSql(jid) + "' or toJID = '" + escapeSql(jid) + "'";
		Log.d(LOG, "deleteFor() --> SQL = " + SQL);
		PTDatabase.getInstance().SQLUpdate(SQL);
		Contact conversation = SingleConversation.getThisConversation();
		// If the cleared conversation is open with a full-screen picture showing, that screen is
		// closed and its state reset so it does not display a deleted picture.
		if (conversation != null && jid.equals(conversation.getJID()) && Peltania.currentFullScreenPictureId > 0) {
			Peltania.currentFullScreenPictureId = -1;
			Peltania.goingToCamera = false;
			Peltania.fullScreenActivity.finish();
		}
		Peltania.getInstance().getService().notifyChatUpdates();
	}

	public static void deleteForContact(String jid) {
		// Removes the contact record only; the contact's messages need a separate deleteFor call.
		String SQL = "delete from Contact where JID = '" + escapeSql(jid) + "'";
		Log.d(LOG, "delete contact --> SQL = " + SQL);
		PTDatabase.getInstance().SQLUpdate(SQL);
	}
	
	/**
	 * Marks every row with this messageId as both received and read, since a read implies
	 * delivery.
	 */
	public static void setMessageRead(String responseToID) {
		String SQL = "";
		boolean expAfterRead = Peltania.getInstance().getBoolPref("exp_after_read");
		// With exp_after_read on, expiry restarts from now, e.g. msg_exp 60 gives now + 60000 ms;
		// the cast to long before multiplying avoids int overflow.
		if (expAfterRead) {
			int lifespan = Peltania.getInstance().getIntPref("msg_exp");//seconds
			Log.d(LOG," lifespan = "+lifespan);
			long newLifeSpan = (long)lifespan * 1000;
			Log.d(LOG,"newLifeSpan = "+newLifeSpan);
			long lnNow;
			try {
				lnNow = Peltania.getLongCurrentUTCTime();
			} catch (ParseException e) {
				e.printStackTrace();
				lnNow = System.currentTimeMillis();
			}								
			long currExpiryTime = lnNow + (newLifeSpan );
			Log.d(LOG,"currExpiryTime = "+currExpiryTime);
			SQL = "update chatmessage set received = 1, read = 1, expires ="+currExpiryTime+" where messageId = '" + escapeSql(responseToID) + "' ";
		} else {
			SQL = "update chatmessage set received = 1, read = 1 where messageId = '" + escapeSql(responseToID) + "' ";
		}
		Log.d(LOG, "setMessageRead() --> SQL = " + SQL);

		PTDatabase.getInstance().SQLUpdate(SQL);
		Peltania.getInstance().getService().notifyChatUpdates();								
	}

	public static void setMessageReceived(String responseToID) {
		// Sets received only; read and expires are left unchanged.
		String SQL = "update chatmessage set received = 1 where messageId = '" + escapeSql(responseToID) + "' ";
		Log.d(LOG, "setMessageReceived() --> SQL = " + SQL);
		PTDatabase.getInstance().SQLUpdate(SQL);
		Peltania.getInstance().getService().notifyChatUpdates();				
	}

	public static void setPictureTab(boolean aIsPicture) {
		mIsPicTab = aIsPicture;
	}

	public void setMessageType(MessageType msgType) {
		this.msgType = msgType;
	}

	public String getMessageType() {
		return msgType.getType();
	}

}
