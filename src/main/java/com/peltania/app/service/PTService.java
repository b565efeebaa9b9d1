/*
 * Runs as a sticky Android service that owns one XMPPTCPConnection to the chat server. It builds
 * and connects that connection with a pinned TLS context in onCreate, then keeps it connected and
 * logged in from a five-second scheduled task. Incoming stanzas go to an inner listener that reads
 * a custom "peltania"/"jabber:xml" extension, acts on its action (invites, acceptances, removals,
 * read and received receipts) and stores chat text or downloaded pictures as ChatMessage rows,
 * followed by notifications and broadcasts. Outgoing control and chat messages carry the same
 * extension and leave through sendXMPPPacket. Connection state reaches the UI through static
 * Peltania fields and status-bar broadcasts whose text maps to a status code.
 */
package com.peltania.app.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.peltania.api.PTAPI;
import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.ContactList;
import com.peltania.app.activities.SingleConversation;
import com.peltania.app.model.ChatMessage;
import com.peltania.app.model.Contact;
import com.peltania.app.model.PTCustomMessageExtension;
import com.peltania.app.model.PTFactoryMessage;
import com.peltania.app.model.enums.ContactStatus;
import com.peltania.utils.XMPPChatListener;
import com.peltania.utils.XMPPRosterListener;

import eu.geekplace.javapinning.JavaPinning;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * PTService: Service to manage the connection to Peltania XMPP
 * server. All of the XMPP methods are in this class. On start of the
 * service all the required threads and listenres are set up.
 * 
 */

public class PTService extends Service {

	private static final String LOG = "PTService";
	/**
	 * Replaced by a new instance on every setupXMPP call, including each connectToXMPPServer call.
	 * Many methods dereference it without a null check, so they depend on onCreate having run
	 * setupXMPP first.
	 */
	public XMPPTCPConnection connection;
	// scheduler for the recurring tasks
	private ScheduledExecutorService scheduler = null;
	private ConnectionConfiguration xmppConnectionConfig;
	private XMPPRosterListener xmppRosterListener;
	/**
	 * One instance serves every connection the service creates, so its pending-invitation list
	 * survives reconnects.
	 */
	private XMPPPacketListener xmppPackReceiveListener;
	private XMPPChatListener xmppChatListener;
	private Roster roster;
	private NotificationManager mNM;
	LocalBroadcastManager broadcastMgr;

	public static final int NOTIFICATION = 1001;
	/**
	 * Incoming actions are upper-cased before they are compared with these values, so matching
	 * ignores case.
	 */
	public final static String ACK_INVITATION = "CONTACTACCEPT";
	public final static String INVITATION = "CONTACTINVITE";
	public final static String REJ_INVITATION = "CONTACTREJECT";
	/**
	 * Sent with Context.sendBroadcast, which is the global broadcast and not the
	 * LocalBroadcastManager.
	 */
	public static final String NEW_CHAT_MESSAGE = "NewChatMessage";
	public static final String CONTACT_UPDATES = "ContactUpdates";
	public static final String UPDATE_STATUS_BAR = "UpdateStatusBar";
	/**
	 * Used as switch cases in showNotification and as NotificationManager ids, so a new
	 * notification replaces the previous one of the same type.
	 */
	public static final int NOTIFY_CONTACT_ADD = 1002;
	public static final int NOTIFY_CONTACT_ACCEPT = 1003;
	public static final int NOTIFY_CHAT = 1004;
	public static final int NOTIFY_CHAT_PICTURE = 1005;
	public static final int NOTIFY_NET_FAIL = 1006;

	private PingManager pingManager;

	static {

		// If a class fails to load, an error is logged and the service still starts.
		try {
			// load the class so that its static initialization runs
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (ClassNotFoundException ex) {
			// problem loading reconnection manager
			Log.e("PTService",
					"ReconnectionManager Class not initialized!");

		}

		try {
			// load the class so that its static initialization runs
			Class.forName("org.jivesoftware.smackx.disco.ServiceDiscoveryManager");
		} catch (ClassNotFoundException ex) {
			// problem loading service discovery manager
			Log.e("PTService",
					"ServiceDiscoveryManager Class not initialized!");

		}

	}

	/**
	 * Reassigned to each ChatMessage.deleteExpired result, including from the scheduler thread.
	 * The ids are checked against the picture currently shown full screen.
	 */
	public static List<Integer> deletedPicIds;
	/**
	 * Set to true when an invite is sent or an acceptance arrives. Nothing in this class resets
	 * it.
	 */
	public static boolean isAccepted = false;
	/**
	 * Set when a NOTIFY_NET_FAIL notification is built.
	 */
	public static boolean isFail = false;

	/**
	 * ACTION_DELETE follows a deletion of a contact's history. ACTION_RESEND carries the Contact
	 * extra from notifyInUI.
	 */
	public static final String ACTION_DELETE = "peltania.action.delete";
	public static final String ACTION_RESEND = "peltania.action.resend";

	/**
	 * The listeners must exist before setupXMPP, because its addListeners step registers
	 * xmppPackReceiveListener and would otherwise register null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG, "onCreate()");
		xmppRosterListener = new XMPPRosterListener();
		xmppPackReceiveListener = new XMPPPacketListener();
		deletedPicIds = new ArrayList<Integer>();

		// Get a handle to the NotificationManager
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// setupXMPP connects synchronously on the main thread, and the default thread policy on
		// newer platforms rejects network calls there. permitAll lifts those checks for this
		// thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// The boolean result is ignored. If the connect fails, the scheduled task in
		// startRecurringTasks retries later.
		setupXMPP();
		broadcastMgr = LocalBroadcastManager.getInstance(this);

	}

	/*
	 * If the user happens to be in an activity that has the ChatListener
	 * active, we must notify it using this method.
	 */
	public void notifyChatUpdates() {
		Log.d(LOG,"notifyChatUpdates()");
		Intent update = new Intent(NEW_CHAT_MESSAGE);
		sendBroadcast(update);
	}

	public void clearAllNotifications() {
		if (mNM != null) {
		}
	}

	/* notify update in contact list UI */
	public void notifyContactUpdates() {
		Intent update = new Intent(CONTACT_UPDATES);
		sendBroadcast(update);
	}

	/*
	 * Setup connection properties of the XMPP connection
	 */
	public boolean setupXMPP() {
		// Each call builds a new configuration and connection. It returns false on any exception
		// from pinning, building, connecting, adding listeners or registering.
		XMPPTCPConnectionConfiguration.Builder configBuilder = XMPPTCPConnectionConfiguration
				.builder();
		configBuilder.setResource("MobileApp");
		configBuilder.setServiceName(Peltania.XMPP_SERVER_URL);
		configBuilder.setHost(Peltania.XMPP_SERVER_URL);
		configBuilder.setPort(Peltania.XMPP_SERVER_PORT);
		// With security required, the connect fails when TLS cannot be negotiated.
		configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		configBuilder.setSendPresence(true);
		configBuilder.setDebuggerEnabled(true);

		try {
			// pin the server certificate
			SSLContext sc = JavaPinning.forPin(Peltania.XMPP_SERVER_CERTPLAIN);
			// Using the custom context means the server certificate is checked against the pin
			// instead of the system trust store.
			configBuilder.setCustomSSLContext(sc);

			XMPPTCPConnectionConfiguration conf = configBuilder.build();
			// The field is assigned before connect(), so a failed connect still leaves it pointing
			// at the new unconnected instance. Later connect attempts reuse that instance.
			connection = new XMPPTCPConnection(conf);
			connection.setUseStreamManagement(true);
			connection.connect();

			// Must follow connect(). On an unconnected connection, addListeners would call
			// connectToXMPPServer and build yet another connection.
			addListeners();
			// Attempts in-band registration on every setup. Errors, such as one for an account
			// that already exists, are caught and printed inside createAccount.
			createAccount();
		} catch (Exception ex) {
			Log.d(LOG, "Error on Connect ->" + ex.toString());
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/*
	 * Start Recurring tasks to erase expired messages
	 */
	public void startRecurringTasks() {
		// Purges once synchronously, then starts the repeating task. When a purged picture is the
		// one open full screen, the shared id is reset to the -1 sentinel and that activity is
		// finished.
		Log.d(LOG, "startRecurringTasks()");
		deletedPicIds = ChatMessage.deleteExpired();
		if (deletedPicIds.size() > 0) {
			boolean isShowingPic = deletedPicIds
					.contains(Peltania.currentFullScreenPictureId);
			if (isShowingPic) {
				// close expired pic
				Peltania.currentFullScreenPictureId = -1;
				Peltania.goingToCamera = false;
				Peltania.fullScreenActivity.finish();
			}
		}
		// Created only once, so later onStartCommand calls only repeat the immediate purge.
		if (scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor();
			// Starts at once and repeats every 5 seconds on a single thread, so runs never
			// overlap. Only SmackException and IOException are caught inside run. Any unchecked
			// exception that escapes run cancels all later runs.
			scheduler.scheduleAtFixedRate((new Runnable() {
				@Override
				public void run() {
					Log.d(LOG, "purging expired messages...");
					deletedPicIds = ChatMessage.deleteExpired();
					if (deletedPicIds.size() > 0) {
						boolean isShowingPic = deletedPicIds
								.contains(Peltania.currentFullScreenPictureId);
						if (isShowingPic) {
							// close expired pic
							Peltania.currentFullScreenPictureId = -1;
							Peltania.goingToCamera = false;
							Peltania.fullScreenActivity.finish();
						}
					}

					// The network check comes first. Without an active connected network, the task
					// only reports "Connecting..." (COMM_STATUS_CONNECTING) and skips
					// reconnecting.
					ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
					// The "req_login" preference marks a user who logged out. While it is true,
					// the task neither reconnects nor logs in.
					Boolean isLoggedOut = Peltania.getInstance().getBoolPref(
							"req_login");
					Peltania.getInstance().getBoolPref("registered");
					if ((netInfo != null) && (netInfo.isConnected())) {

						// connectToXMPPServer rebuilds the connection through setupXMPP, so the
						// authentication check below reads the new instance.
						if (!connection.isConnected() && !isLoggedOut) {
							try {
								connectToXMPPServer();
							} catch (SmackException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}

						// Runs even right after a reconnect attempt. The no-argument overload logs
						// in with the stored plain JID and password.
						if (!connection.isAuthenticated() && !isLoggedOut) {
							try {
								loginToXMPPServer();
							} catch (SmackException | IOException e) {
								e.printStackTrace();
							}
						}

					} else {
						broadcastStatusMessage("Connecting...");
					}
					// Sent on every tick, connected or not, so open chat screens refresh and drop
					// purged messages.
					sendBroadcast(new Intent(NEW_CHAT_MESSAGE));
				}
				/*
				 * purge old messages from database at every 5 sec
				 */
			}), 0, 5, TimeUnit.SECONDS);
		}
	}

	/*
	 * This is where we do post connections tasks and kick off a thread for
	 * dirty work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every startService call. START_STICKY asks the system to recreate the service
		// after it is killed. The intent is not read, so a null redelivery does no harm here.
		Log.d(LOG, "onStartCommand()");

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		startRecurringTasks();
		// "app_open" gates whether showNotification posts anything. onDestroy clears it.
		Peltania.getInstance().saveBoolPref("app_open", true);

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(LOG, "PTSERVICE - destroy");
		// shutdown() stops future runs, and a run already in progress finishes.
		if (scheduler != null) {
			scheduler.shutdown();
		}

		// call the disconnect method here.
		Presence presence = new Presence(Presence.Type.unavailable);
		presence.setStatus("unavailable");
		try {
			connection.disconnect(presence);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}

		// Cancel the persistent notifications
		mNM.cancel(NOTIFICATION);
		Peltania.getInstance().saveBoolPref("app_open", false);
	}

	/**
	 * Every client receives the same LocalBinder created with the service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(LOG, "onBind()");
		return mBinder;
	}

	/**
	 * Works only in-process, because getService hands back the service object itself.
	 */
	public class LocalBinder extends Binder {
		public PTService getService() {
			Log.d(LOG, "LocalBinder getService()");
			return PTService.this;
		}
	}

	/**
	 * Any exception from sendStanza, including a not-connected state, is caught and dropped.
	 * Callers receive no sign that the send failed.
	 */
	public void sendXMPPPacket(Message sub) {
		try {
			connection.sendStanza(sub);
		} catch (Exception e) {
		}
	}

	/**
	 * The extension's fields become a map and then a DefaultExtensionElement. The receiver reads
	 * that element back in _processPacket. A null extension sends the bare message.
	 */
	public void sendXMPPPacket(Message sub, PTCustomMessageExtension exten) {
		if (exten != null) {
			DefaultExtensionElement extensionElement = PTFactoryMessage
					.setElementEntries(exten.toHashMap());
			sub.addExtension(extensionElement);
		}
		sendXMPPPacket(sub);

	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Holds a Message with a deadline 5000 ms after construction, plus a LIVE/DEAD state read by
	 * isAlive.
	 */
	private static class SelfDestructMsg {
		public static enum State {
			LIVE, DEAD
		};

		private long mLifeSpan;
		private State mState;
		private Message mMsg;

		public SelfDestructMsg(final Message aMsg,
				final XMPPPacketListener xmppPacketListener) {
			mLifeSpan = 5000;
			mMsg = null;
			mState = State.LIVE;
			long lnNow;
			// getLongCurrentUTCTime can throw ParseException. In that case the device clock is
			// used instead.
			try {
				lnNow = Peltania.getLongCurrentUTCTime();
			} catch (ParseException e) {
				e.printStackTrace();
				lnNow = System.currentTimeMillis();
			}
			mLifeSpan += lnNow;			
			Log.d(LOG, "SelfDestructMsg --> mLifeSpan " + mLifeSpan );
			this.mMsg = aMsg;			
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					long lnNow;
					try {
						lnNow = Peltania.getLongCurrentUTCTime();
					} catch (ParseException e) {
						e.printStackTrace();
						lnNow = System.currentTimeMillis();
					}
					while (mLifeSpan > lnNow) {
						mState = State.LIVE;
					}
					mState = State.DEAD;
					Log.d(LOG, "SelfDestructMsg outside loop --> mState " +mState );
					xmppPacketListener.notifyInUI(SelfDestructMsg.this);
				}
			}, "SelfDestructor").start();

		}

		public boolean isAlive() {
			return (this.mState == State.LIVE);
		}

	}

	/**
	 * Registered as a synchronous stanza listener with a filter that accepts everything. Every
	 * stanza, including presences and IQs, is handled on Smack's processing thread, and slow work
	 * here delays the next stanza.
	 */
	class XMPPPacketListener implements StanzaListener {
		/**
		 * Holds the recipient addresses of invites sent by this client. An acceptance removes the
		 * sender's address by String equality, and only the first matching entry is removed.
		 */
		ArrayList<String> lInvitationList;

		public XMPPPacketListener() {
			lInvitationList = new ArrayList<String>();
		}

		/**
		 * Called before the invite is sent, so an acceptance that arrives quickly still finds the
		 * entry.
		 */
		public void putInviteMsg(Message aMsg) {
			Log.d(LOG, "processPacket() --> putInviteMsg-aMsg.getTo() " + aMsg.getTo() );			 
			isAccepted = true;
			lInvitationList.add(aMsg.getTo());
			Log.d(LOG, "processPacket() --> lInvitationList " + lInvitationList.get(0));
		}

		/**
		 * Broadcasts ACTION_RESEND only while the recipient is still pending. The Contact found by
		 * JID may be null when no row exists.
		 */
		private void notifyInUI(SelfDestructMsg aMsg) {
			Message lMsg = aMsg.mMsg; 
			if (lInvitationList.contains(lMsg.getTo())) {
				Log.d(LOG, "processPacket notifyInUI inside if ");
				Contact c = Contact.findByJID(lMsg.getTo());
				Intent resend = new Intent(ACTION_RESEND);
				resend.putExtra("contact", c);
				sendBroadcast(resend);

			}
		}

		/**
		 * Only SmackException and IOException thrown by _processPacket are caught here. Other
		 * exceptions reach Smack.
		 */
		@Override
		public void processPacket(Stanza msg) throws SmackException.NotConnectedException {
			try {
				_processPacket(msg);
			} catch (SmackException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Action branches run first. Every stanza then falls through to the text and picture
		 * checks below, which only store chat-type messages that are not expired and are
		 * displayable.
		 */
		public void _processPacket(Stanza msg) throws SmackException, IOException {
			Log.d(LOG, "processPacket() --> p = " + msg.toXML());
			DefaultExtensionElement extensionElement = msg
					.getExtension("peltania", "jabber:xml");
			HashMap<String, String> hm = PTFactoryMessage.getHashElement(extensionElement);
			PTCustomMessageExtension messageExtension = new PTCustomMessageExtension();
			messageExtension.fromHashMap(hm);

			String messageTTL = messageExtension.getMessageTTL();
			String imageRefID = messageExtension.getImageRefID();

			// "0" is the sentinel for "no picture" that the picture branch tests.
			if (imageRefID == null)
				imageRefID = "0";

			String m_Action = messageExtension.getAction();
			boolean isAMessageToDisplay = true;

			// INVITATION and ACK_INVITATION are never stored or shown as chat. REJ_INVITATION is
			// not in this test, so it stays displayable.
			if (m_Action != null) {
				m_Action = m_Action.toUpperCase();
				if (m_Action.equals(PTService.INVITATION) == true
						|| m_Action.equals(PTService.ACK_INVITATION) == true)
					isAMessageToDisplay = false;
				else
					isAMessageToDisplay = true;

				Log.d(LOG, "processPacket() --> m.getAction().toUpperCase() = "
						+ m_Action);
			}

			/* Delete all the chat history with the contact */

			if (m_Action != null && m_Action.equals("CONTACTREMOVE")) {
				// Deletes the sender's history and tells the UI through ACTION_DELETE.
				ChatMessage.deleteForContact(msg.getFrom());
				Intent del = new Intent(ACTION_DELETE);
				sendBroadcast(del);

			} /*
			 * Code wrote for accepting the buddy request and pushing a
			 * notification saying so
			 */
			else if (m_Action != null
					&& PTService.INVITATION.toUpperCase().equals(m_Action)) {
				// An invite is accepted automatically. An unknown sender becomes a new public
				// contact that is not in a conversation, with expiresIn taken from the TTL, which
				// therefore must parse as an integer. A known contact just changes status. Either
				// way CONTACTACCEPT is sent back, and a notification appears only when the top
				// activity is ContactList.
				Log.d(LOG, "processPacket() --> creating notification...");
				Contact c = Contact.findByJID(msg.getFrom());

				if (c == null) {
					// create a new contact
					c = new Contact();
					c.setDisplayName(messageExtension.getFromName());
					c.setJID(msg.getFrom());
					c.setIsPublic(true);
					c.setInConversation(false);
					c.setStatus(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
					try {
						c.setInviteSendTime(new Date());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					c.setExpiresIn(Integer.parseInt(messageTTL));
					c.save();

					String[] groups = new String[1];
					groups[0] = "Public";

					// accept contact request.
					Peltania.getInstance().getService()
							.acceptInvite(c.getJID(), groups, true);

					// checkActivityForeground gives the simple name of the top activity, for
					// example "ContactList".
					String currActivity = checkActivityForeground();
					// if on contact list send update
					if (currActivity.equalsIgnoreCase("ContactList")) {
						showNotification("You have a new contact request.",
								"Peltania", PTService.NOTIFY_CONTACT_ADD, null);
					}

				} else {
					c.setStatus(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
					c.update();

					String[] groups = new String[1];
					groups[0] = "Public";

					// accept contact request.
					Peltania.getInstance().getService()
							.acceptInvite(c.getJID(), groups, true);

					String currActivity = checkActivityForeground();
					// if on contact list send update
					if (currActivity.equalsIgnoreCase("ContactList")) {
						showNotification("You have a new contact request from "
								+ messageExtension.getFromName(), "Peltania",
								PTService.NOTIFY_CONTACT_ADD, null);
					}
				}

			} else if (m_Action != null && PTService.ACK_INVITATION.equals(m_Action)) {
				// Marks the inviter's contact accepted and notifies. Removing the sender from the
				// pending list keeps notifyInUI from asking for a resend.
				isAccepted = true;
				Log.d(LOG, "processPacket() --> creating notification...");
				Contact c = Contact.findByJID(msg.getFrom());
				if (c != null) {
					c.setStatus(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
					c.update();
					showNotification(
							c.getDisplayName() + " accepted your contact request.",
							"Peltania", PTService.NOTIFY_CONTACT_ADD,
							null);
				}
				lInvitationList.remove(msg.getFrom());
			} else if (m_Action != null && m_Action.equals("CLEARCONVO")) {
				// Removes the conversation with the sender through ChatMessage.deleteFor. This is
				// the receiving side of sendClearRequest.
				if (!msg.getFrom().isEmpty()) {
					ChatMessage.deleteFor(msg.getFrom(), true, false);
				}

			} else if (m_Action != null && m_Action.equals("CHAT")) {
				Log.d(LOG,
						"processPacket() --> messageID "
								+ messageExtension.getMessageID());
				// A CHAT action deletes history only when its messageID is literally
				// "CONTACTREMOVE". The stanza then still goes through the display checks below.
				if (messageExtension.getMessageID().equals("CONTACTREMOVE")) {
					ChatMessage.deleteForContact(msg.getFrom());
					Intent del = new Intent(ACTION_DELETE);
					sendBroadcast(del);
				}
			} else if (m_Action != null && m_Action.equals("READMSG")) {
				Log.d(LOG, "processPacket() --> READMSG, calling UPDATE "
						+ msg.getFrom());
				// READMSG and RECEIVEDMSG are the replies built by buildMessage. They update the
				// local message named by responseToID.
				ChatMessage.setMessageRead(messageExtension.getResponseToID());

			} else if (m_Action != null && m_Action.equals("RECEIVEDMSG")) {
				Log.d(LOG, "processPacket() --> RECEIVEDMSG, calling UPDATE "
						+ messageExtension.getResponseToID());
				ChatMessage.setMessageReceived(messageExtension
						.getResponseToID());
			}

			String body = null;

			// only Message stanzas carry a body
			if (Message.class.isInstance(msg))
				body = ((Message) msg).getBody();

			// A whitespace-only body counts as empty. The single-space bodies of invites and
			// accepts are therefore never stored as text.
			int bodyLength = (body == null) ? 0 : body.trim().length();
			
			
			// message expiry
			long sendTime = 0;
			
			try {
				// If the send time is missing or does not parse, sendTime stays 0. With TTL "60",
				// expiryTime is then 60000 ms after the epoch, which is already past, so the
				// message is dropped unless it expires after reading.
				if (messageExtension.getMessageSendTime() != null) {
					sendTime = Peltania.XMLDateFormat
							.parse(messageExtension.getMessageSendTime())
							.getTime();
				}
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			
			// The TTL's sign carries a rule. A negative value such as "-30" means expire after
			// reading, and 30 becomes the lifetime in seconds. The expiry test below is then
			// bypassed.
			long TTL = -1;
			if (messageTTL != null) 
				TTL = Integer.parseInt(messageTTL);
			
			boolean expAfterRead = false;
			
			if (TTL < 0) {
				expAfterRead = true;
				TTL = TTL * -1;
			}			
			
			// In milliseconds. For example, send time T with TTL 30 gives T + 30000.
			long expiryTime = (sendTime + (TTL * 1000));
			
			
			long lnNow;
			try {
				lnNow = Peltania.getLongCurrentUTCTime();
			} catch (ParseException e) {
				e.printStackTrace();
				lnNow = System.currentTimeMillis();
			}			
				
			Log.d(LOG, "processPacket(time) --> " + (lnNow < expiryTime));			
			
									
			// A text message is stored only if it is a chat with a non-blank body, not expired (or
			// expiring after reading), and not an invite or accept.
			if (msg instanceof Message && ((Message) msg).getType() == Message.Type.chat && bodyLength > 0
					&& (lnNow < expiryTime || expAfterRead)
					&& isAMessageToDisplay) {
				Log.d(LOG,
						"processPacket() --> creating CHAT MESSAGE notification...");
				Contact c = Contact.findByJID(msg.getFrom());

				// The contact is written only when the in-conversation flag changes. c stays null
				// for a sender with no contact row, and that null is still shared below.
				if (c != null && !c.getInConversation()) {
					c.setInConversation(true);
					c.update();
				}
				// These static flags hand the new-message state to the UI.
				Peltania.currentContact = c;
				Peltania.hasNewChatMessage = true;
				Peltania.isPictureMessage = false;
				Peltania.hasNewTextMessage = true;
				ChatMessage cm = new ChatMessage();
				cm.setMessageId(messageExtension.getMessageID());
				cm.setFromJID(msg.getFrom());
				cm.setToJID(msg.getTo());
				cm.setTextMessage(body);
				cm.setPicture(null);
				try {
					cm.setMessageSendTime(Peltania.XMLDateFormat.parse(
							messageExtension.getMessageSendTime()).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// The stored message gets the same sign rule as above. A negative TTL sets
				// ExpAftRead to 1 and keeps the positive magnitude.
				int expiresIn = Integer.parseInt(messageTTL);
				if (expiresIn < 0){
					cm.setExpAftRead(1);
					expiresIn = expiresIn * -1;
				}								
				cm.setExpiresIn(expiresIn);

				// a 1 second lifespan gets a longer expiry
				if (expiresIn == Peltania.TIME_INDICATING_DELETE_WHEN_READ) {
					// dwr is set to 2 and the lifetime is replaced by
					// MESSAGE_DELETE_AFTER_READ_TIME.
					cm.setDwr(2);
					cm.setExpiresIn(Peltania.MESSAGE_DELETE_AFTER_READ_TIME);
				}
				cm.setMessageType(ChatMessage.MessageType.RECEIVED);
				cm.save();
				// new chat message
				showNotification("You have a new message", "Peltania",
						PTService.NOTIFY_CHAT, c);
				sendBroadcast(new Intent(NEW_CHAT_MESSAGE));
				Log.d(LOG, "processPacket() --> Calling sendReceivedMessage..");
				// The sender gets a RECEIVEDMSG receipt with the stored message id. Their
				// _processPacket handles it in the RECEIVEDMSG branch.
				sendReceivedMessage(cm.getFromJID(), cm.getMessageId());
			}

			// This check is independent of the text branch. A chat that has both a non-blank body
			// and an imageRefID other than "0" is stored twice, once as text and once as a
			// picture.
			if (msg instanceof Message && ((Message) msg).getType() == Message.Type.chat
					&& !(imageRefID.equals("0"))
					&& (lnNow < expiryTime || expAfterRead)
					&& isAMessageToDisplay) {
				Log.d(LOG,
						"processPacket() --> creating CHAT PICTURE MESSAGE notification...");
				Contact c = Contact.findByJID(msg.getFrom());
				if (c != null && !c.getInConversation()) {
					c.setInConversation(true);
					c.update();
				}
				// The image download below runs synchronously on the stanza-processing thread.
				Peltania.currentContact = c;
				Peltania.hasNewChatMessage = true;
				Peltania.isPictureMessage = true;
				Peltania.hasNewPicMessage = true;

				// use API to download the image
				Bitmap image = PTAPI.getInstance().downloadImage(imageRefID);

				ChatMessage cm = new ChatMessage();
				cm.setMessageId(messageExtension.getMessageID());
				cm.setFromJID(msg.getFrom());
				cm.setToJID(msg.getTo());
				cm.setTextMessage("");
				cm.setPicture(image);
				// imageRefID must parse as an integer here.
				cm.setPictureId(Integer.parseInt(imageRefID));
				try {
					cm.setMessageSendTime(Peltania.XMLDateFormat.parse(
							messageExtension.getMessageSendTime()).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				int expiresIn = Integer.parseInt(messageTTL);
				if (expiresIn < 0){
					cm.setExpAftRead(1);
					expiresIn = expiresIn * -1;
				}								
				cm.setExpiresIn(expiresIn);
				// a 1 second lifespan gets a longer expiry
				if (expiresIn == Peltania.TIME_INDICATING_DELETE_WHEN_READ) {
					cm.setDwr(2);
					// For pictures, the delete-after-read case stores a fixed 30 instead of
					// MESSAGE_DELETE_AFTER_READ_TIME.
					cm.setExpiresIn(30);
				}
				cm.setMessageType(ChatMessage.MessageType.RECEIVED);

				cm.save();
				showNotification("You have a new message", "Peltania",
						PTService.NOTIFY_CHAT_PICTURE, c);
				sendBroadcast(new Intent(NEW_CHAT_MESSAGE));
				Log.d(LOG, "processPacket() --> Calling sendReceivedMessage..");
				sendReceivedMessage(cm.getFromJID(), cm.getMessageId());
			}
		}
	}

	/**
	 * setupXMPP runs only when no connection exists yet. The presence and account step runs only
	 * on a connected, authenticated connection. Both login methods call this before they
	 * authenticate, so on that path the second block is skipped.
	 */
	public void registerWithXMPPServer(String jid, String pwd) {
		Log.d(LOG, "registerWithXMPPServer()");
		if (connection == null && setupXMPP()) {
			if (!connection.isConnected()) {
				try {
					connection.connect();
				} catch (XMPPException e) {
					Log.d(LOG,
							"registerWithXMPPServer(XMPP-Exception) --> Exception = "
									+ e.getMessage());
					e.printStackTrace();
				} catch (Exception e) {
					Log.d(LOG, "registerWithXMPPServer(Exception) --> Exception = " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		try {
			if (connection != null) {
				if (connection.isConnected() && connection.isAuthenticated()) {
					Presence presence = new Presence(Presence.Type.unavailable);
					presence.setStatus("Gone fishing");
					connection.sendStanza(presence);
					createAccount();
				}
			}
		} catch (Exception e) {
			Log.d(LOG, "registerWithXMPPServer(E) --> Exception = "
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Registers the stored plain JID and password in-band, with an email attribute. It needs the
	 * current connection to be connected, and every Smack failure is printed and swallowed.
	 */
	public void createAccount() {
		Map<String, String> attributes = new HashMap<String, String>();
		// Fill out attributes map here.
		attributes.put("email", Peltania.getInstance().getEmail());
		AccountManager accountManager = AccountManager
				.getInstance(connection);

		try {
			accountManager.createAccount(Peltania.getInstance()
					.getPlainJID(), Peltania.getInstance().getPWD(),
					attributes);
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Connects if needed and returns false if the connect fails. An unauthenticated connection
	 * goes to the two-argument overload with the stored credentials, and that overload's result is
	 * returned. An already authenticated connection just reports "Connected".
	 */
	public boolean loginToXMPPServer() throws SmackException, IOException {
		Log.d(LOG, "loginToXMPPServer()");
		if (!connection.isConnected()) {
			try {
				connection.connect();
			} catch (XMPPException e) {
				Log.d(LOG, "loginToXMPPServer() --> connect() --> XMPPException = "
						+ e.getMessage());
				return false;
			} catch (Exception e) {
				Log.d(LOG, "loginToXMPPServer() --> connect() --> XMPPException = " + e.getMessage());
				return false;
			}
		}

		if (!connection.isAuthenticated()) {
			try {
				Log.d(LOG, "loginToXMPPServer() --> Logging In");
				registerWithXMPPServer(Peltania.getInstance().getPlainJID(), Peltania.getInstance().getPWD());
				return loginToXMPPServer(Peltania.getInstance().getPlainJID(), Peltania
						.getInstance().getPWD());
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			Log.d(LOG, "loginToXMPPServer() --> Already Logged In");
		}
		broadcastStatusMessage("Connected");
		return true;
	}

	/*
	 * Used to add a Friend aka adding an invite
	 */
	public void addContactToXMPPRoster(String address, String name,
			String[] groups, String yourName, String lifespan)
			throws SmackException, IOException {
		// No roster entry is changed here. The invite is a chat message whose extension action is
		// INVITATION, and the peer answers with CONTACTACCEPT. If the connection is not
		// authenticated, it first logs in with getJID rather than getPlainJID.
		Log.d(LOG, "addContactToRoster()");

		if (!connection.isAuthenticated()) {
			loginToXMPPServer(Peltania.getInstance().getJID(),
					Peltania.getInstance().getPWD());
		}
		
		String from = Peltania.getInstance().getJID();


		Log.d(LOG, "addContactToRoster() --> attempting subscription");

		PTCustomMessageExtension cuExten = new PTCustomMessageExtension();

		cuExten.setMessageID(PTFactoryMessage.formatMessageID(from,
				INVITATION, name));
		cuExten.setMessageSendTime("NOW");
		cuExten.setAction(INVITATION);
		cuExten.setFromName(yourName);
		cuExten.setMessageTTL(lifespan);
		cuExten.setImageRefID("0");

		Message sub = new Message();
		sub.setType(Message.Type.chat);
		sub.setTo(PTFactoryMessage.formatAddress(address));
		sub.setFrom(from);
		// The single-space body trims to empty on the receiving side, so the invite is never shown
		// as chat text.
		sub.addBody(Message.getDefaultLanguage(), " ");
		xmppPackReceiveListener.putInviteMsg(sub);

		sendXMPPPacket(sub, cuExten);
	}

	/*
	 * Used to respond back to the invite based on whether you accept or not.
	 */
	public void acceptInvite(String address, String[] groups, boolean accept)
			throws SmackException, IOException {
		// Sends CONTACTACCEPT or CONTACTREJECT with the TTL from the "msg_exp" preference, after a
		// push notification to the local part of the JID. A Contact row for the address must
		// exist, and its JID must contain '@'. The INVITATION branch of _processPacket saves or
		// updates that row before calling this.
		Log.d(LOG, "acceptInvite()");
		if (!connection.isAuthenticated())
			loginToXMPPServer(Peltania.getInstance().getJID(), Peltania
					.getInstance().getPWD());

		String from = Peltania.getInstance().getJID();

		Log.d(LOG, "addContactToRoster() --> attempting subscription");

		Message sub = new Message();
		sub.setType(Message.Type.chat);
		sub.setTo(address);
		sub.setFrom(from);
		sub.addBody(Message.getDefaultLanguage(), " ");

		String typeInvitation = null;
		if (accept)
			typeInvitation = ACK_INVITATION;
		else
			typeInvitation = REJ_INVITATION;
		PTCustomMessageExtension messageExt = new PTCustomMessageExtension();

		messageExt.setMessageID(PTFactoryMessage.formatMessageID(from,
				typeInvitation));
		messageExt.setImageRefID("0");
		messageExt.setMessageTTL(Integer.toString(Peltania.getInstance()
				.getIntPref("msg_exp")));
		messageExt.setMessageSendTime("NOW");
		messageExt.setAction(typeInvitation);

		Contact c = Contact.findByJID(address);
		String ToJID = c.getJID();
		String plainToJID = ToJID.substring(0, ToJID.indexOf("@"));

		PTAPI.getInstance().sendPushNotification(plainToJID,
				Peltania.getInstance().getDisplayName() + " accepted your contact request.");

		sendXMPPPacket(sub, messageExt);
	}

	public Boolean connectAndLogin(String jid, String pwd)
			throws SmackException, IOException {
		Log.d(LOG, "connectAndLogin()");
		connectToXMPPServer();
		loginToXMPPServer(jid, pwd);
		return true;
	}

	/**
	 * Only changes the status to "Connecting.." (COMM_STATUS_DISCONNECTED). Reconnection comes
	 * from the five-second task in startRecurringTasks.
	 */
	private PingFailedListener pingFailedListener = new PingFailedListener() {

		@Override
		public void pingFailed() {
			Log.d(LOG, "pingFailed()!");
			broadcastStatusMessage("Connecting..");
		}
	};

	/**
	 * On a connected connection, it sets up pinging and attaches the shared connection and stanza
	 * listeners. Otherwise it calls connectToXMPPServer, which builds a new connection through
	 * setupXMPP, and that setup attaches the listeners itself.
	 */
	private void addListeners() throws SmackException, IOException {
		Log.d(LOG, "addListeners()");
		if (!connection.isConnected()) {
			connectToXMPPServer();
		} else {

			try {
				// PingManager is per connection, so each new connection needs its own setup.
				// Failures here are only logged.
				pingManager = PingManager.getInstanceFor(connection);
				if (pingManager != null) {
					// ping back configuration
					pingManager.setPingInterval(Peltania.PING_INTERVAL);
					pingManager.registerPingFailedListener(pingFailedListener);
				}
			} catch (Exception e) {
				Log.d(LOG, "addListeners() --> error with ping manager");
			}

			connection.addConnectionListener(xmppConnectionListener);
			connection.addSyncStanzaListener(xmppPackReceiveListener, packetFilter);
		}
	}
	

	/**
	 * Maps connection events to status text. Closing maps to "Connecting.." (disconnected), a
	 * pending reconnect to "Connecting." (reconnecting), and success to "Connected" or a new login
	 * when the session is no longer authenticated.
	 */
	private ConnectionListener xmppConnectionListener = new AbstractConnectionListener() {
		@Override
		public void connectionClosed() {
			Log.d(LOG, "xmppConnectionListener --> connectionClosed()");
			connection.disconnect();
			broadcastStatusMessage("Connecting..");
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			Log.e(LOG, "xmppConnectionListener --> connectionClosedOnError() --> " + e.getMessage());
			connection.disconnect();
			broadcastStatusMessage("Connecting..");
	
		}

		@Override
		public void reconnectingIn(int seconds) {
			Log.d(LOG, "xmppConnectionListener --> reconnectingIn()");
			broadcastStatusMessage("Connecting.");
		}

		@Override
		public void reconnectionFailed(Exception e) {
			Log.e(LOG, "xmppConnectionListener --> reconnectionFailed() --> " + e.getMessage());		
			broadcastStatusMessage("Connecting..");
		}

		@Override
		public void reconnectionSuccessful() {
			Log.d(LOG, "xmppConnectionListener --> reconnectionSuccessful()");
			if (connection.isAuthenticated())
				broadcastStatusMessage("Connected");
			else {
				broadcastStatusMessage("Connecting...");
				try {
					loginToXMPPServer();
				} catch (SmackException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
	};

	/**
	 * Sets Peltania.lastStatusCode by exact text: "Connected", "Connecting..", "Connecting..." and
	 * "Connecting." each map to their own code. Any other text leaves the code unchanged but is
	 * still broadcast in the MESSAGE extra.
	 */
	private void broadcastStatusMessage(String message) {
		Intent intent = new Intent(UPDATE_STATUS_BAR);
		intent.putExtra("MESSAGE", message);


		if (message.equals("Connected"))
			Peltania.lastStatusCode = Peltania.COMM_STATUS_CONNECTED;

		if (message.equals("Connecting.."))
			Peltania.lastStatusCode = Peltania.COMM_STATUS_DISCONNECTED;
		
		if (message.equals("Connecting..."))
			Peltania.lastStatusCode = Peltania.COMM_STATUS_CONNECTING;
		
		if (message.equals("Connecting."))
			Peltania.lastStatusCode = Peltania.COMM_STATUS_RECONNECTING;
		
		sendBroadcast(intent);
	}

	/**
	 * Always rebuilds the connection first, even without a network. "Connected" here means the
	 * transport is connected, not authenticated. Only XMPPException is caught, so SmackException
	 * and IOException from connect reach the caller.
	 */
	private boolean connectToXMPPServer() throws SmackException, IOException {
		Log.d(LOG, "connectToXMPPServer()");
		setupXMPP();
		if (Peltania.getInstance().isNetworkAvailable()) {
			try {
				// setupXMPP has already connected and added the listeners unless its connect failed
				if (!connection.isConnected()) {
					connection.connect();
					addListeners();
				}
				broadcastStatusMessage("Connected");
				return true;
			} catch (XMPPException e) {
				Log.e(LOG, "connectToXMPPServer() --> XMPPException = "+e.getMessage());
				broadcastStatusMessage("Connecting...");
			}
		} else
			broadcastStatusMessage("Connecting...");
		return false;
	}

	/**
	 * Login sequence: connect if needed, register, log in, send available presence, then attach
	 * the roster listener. Any exception reports "Connecting.." and returns false. accept_all
	 * makes the roster approve incoming subscription requests automatically.
	 */
	public boolean loginToXMPPServer(String jid, String pwd)
			throws SmackException, IOException {
		Log.d(LOG, "loginToXMPPServer()");

		if (!connection.isConnected()) {
			connectToXMPPServer();
		}

		try {
			registerWithXMPPServer(jid, pwd);
			connection.login(jid, pwd);
			Presence presence = new Presence(Presence.Type.available);
			presence.setStatus("available");
			connection.sendStanza(presence);

			if (connection.isAuthenticated())
				broadcastStatusMessage("Connected");

			// Roster instances are per connection, so the listener is added again after each new
			// connection logs in.
			roster = Roster.getInstanceFor(connection);

			if (roster != null) {
				roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				roster.addRosterListener(xmppRosterListener);
			}
			Log.d(LOG,
					"loginToXMPPServer() --> xmppConnection.isAuthenticated() = "
							+ connection.isAuthenticated());
			broadcastStatusMessage("Connected");

			return true;
		} catch (XMPPException ex) {
			Log.d(LOG, "loginToXMPPServer() --> XMPPException = " + ex.getMessage());
			broadcastStatusMessage("Connecting..");
		} catch (Exception ex) {
			Log.d(LOG, "loginToXMPPServer() --> XMPPException = " + ex.getMessage());
			broadcastStatusMessage("Connecting..");
		}
		return false;
	}
    
	/**
	 * Builds a body-less control message, so the receiver's text and picture checks skip it. With
	 * an id, the return id combines the local part of fromJID with that id; for example "u1@host"
	 * and "42" give "u1_42" before formatMessageID. Clear and delete requests pass null and carry
	 * no return id.
	 */
	private void buildMessage(String typeInvitation, String fromJID,
			String fromMessageId) {
		final Message msgReceived = new Message();
		msgReceived.setTo(fromJID);
		msgReceived.setFrom(Peltania.getInstance().getJID());
		msgReceived.setType(Message.Type.chat);

		PTCustomMessageExtension ext = new PTCustomMessageExtension();

		if (fromMessageId != null) {
			String msgID = fromJID.split("@")[0] + "_" + fromMessageId;
			ext.setReturnMessageID(PTFactoryMessage
					.formatMessageID(msgID, typeInvitation));

		}
		ext.setImageRefID("0");
		ext.setMessageTTL(Integer.toString(Peltania.getInstance().getIntPref(
				"msg_exp")));
		ext.setMessageSendTime("NOW");
		ext.setAction(typeInvitation);
		sendXMPPPacket(msgReceived, ext);
	}

	private void sendReceivedMessage(String fromJID, String fromMessageId) {
		Log.d(LOG, "sendReceivedMessage");
		// Sent after each incoming chat message is stored.
		buildMessage("RECEIVEDMSG", fromJID, fromMessageId);
	}

	public void sendReadMessage(String fromJID, String fromMessageId) {
		Log.d(LOG, "sendReadMessage --> fromJID " + fromJID
				+ " fromMessageId" + fromMessageId);
		buildMessage("READMSG", fromJID, fromMessageId);
	}

	public void sendClearRequest(String fromJID) {
		Log.d(LOG, "sendClearRequest --> fromJID " + fromJID);
		// Handled on the peer by the CLEARCONVO branch of _processPacket.
		buildMessage("CLEARCONVO", fromJID, null);
	}

	public void sendDeleteRequest(String fromJID) {
		Log.d(LOG, "sendDeleteRequest --> fromJID " + fromJID);
		// Handled on the peer by the CONTACTREMOVE branch, which deletes the history and
		// broadcasts ACTION_DELETE.
		buildMessage("CONTACTREMOVE", fromJID, null);
	}

	/**
	 * Accepts every stanza and only logs it. Presences and IQs therefore reach _processPacket too,
	 * where their null body keeps them out of storage.
	 */
	private StanzaFilter packetFilter = new StanzaFilter() {
		@Override
		public boolean accept(Stanza stanza) {
			if (stanza instanceof Message) {
				Message message = (Message) stanza;
				Log.d(LOG, "message XML " + message.toXML());
				Log.d(LOG, "message Tostring " + message.toString());

			}
			Log.d(LOG,
					"Accept Packet due to Filter?"
							+ stanza.getExtension("messageID"));
			return true;
		}

	};

	private void showNotification(final String text, final String title,
			int notifyType, Contact c) {
		// Contact types broadcast CONTACT_UPDATES and open ContactList. Chat types open
		// SingleConversation with the contact when one is known.
		Notification notification = new Notification(R.drawable.pt_notification_icon, text,
				System.currentTimeMillis());
		Intent intent;

		switch (notifyType) {
		case NOTIFY_CONTACT_ADD:
			notifyContactUpdates();
			intent = new Intent(this, ContactList.class);
			intent.putExtra("BLINK_BUTTON", true);
			break;
		case NOTIFY_CONTACT_ACCEPT: {
			notifyContactUpdates();
			intent = new Intent(this, ContactList.class);
			intent.putExtra("BLINK_BUTTON", true);
			break;
		}
		case NOTIFY_CHAT: {

			intent = new Intent(this, SingleConversation.class);
			if (c != null)
				intent.putExtra("CONVERSATIONWITH", c);
			break;
		}
		case NOTIFY_CHAT_PICTURE: {

			intent = new Intent(this, SingleConversation.class);
			if (c != null) {
				intent.putExtra("CONVERSATIONWITH", c);
				intent.putExtra("PICTUREMSG", true);
			}
			break;
		}
		case NOTIFY_NET_FAIL: {
			intent = new Intent(this, ContactList.class);
			intent.putExtra("NET_FAIL", true);
			isFail = true;
			break;
		}
		default:
			intent = new Intent(this, ContactList.class);
		}
		intent.putExtra("NOTIFICATION", notifyType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The PendingIntent to launch our activity if the user selects this
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_ONE_SHOT);
		// Set the latest event information and ticker
		notification.setLatestEventInfo(Peltania.getContext(), title,
				text, contentIntent);

		if (Peltania.getInstance().getBoolPref("tone")) {
			Uri sound = Uri.parse("android.resource://" + getPackageName()
					+ "/" + R.raw.apns_tune);
			notification.sound = sound;
		}

		if (Peltania.getInstance().getBoolPref("vibrate")) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;

		// Posts only while "app_open" is true, which onStartCommand sets and onDestroy clears.
		// Without a contact list, an existing conversations screen is refreshed.
		if (Peltania.getInstance().getBoolPref("app_open")) {
			mNM.notify(notifyType, notification);
			if (Peltania.contactList == null) {
				if (Peltania.conversations != null)
					Peltania.conversations.refresh();
			}
		}
	}

	private String checkActivityForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Reads only the top task and takes element 0, so at least one running task is assumed.
		// The last dot-separated segment is returned, so ".activities.ContactList" gives
		// "ContactList".
		List<ActivityManager.RunningTaskInfo> tasks = activityManager
				.getRunningTasks(1);
		ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);

		ComponentName componentInfo = runningTaskInfo.topActivity;
		// last part of the short class name of the top activity
		String[] name = componentInfo.getShortClassName().split("\\.");
		return name[name.length - 1];
	}

	public void sendClearRequest(String JID, boolean isDelete) {
		// false sends CLEARCONVO and true sends CONTACTREMOVE.
		Log.d(LOG, "sendClearRequest");
		if (isDelete == false)
			sendClearRequest(JID);
		else
			sendDeleteRequest(JID);
	}

	/**
	 * shutdown service
	 */
	public void shutdown() {
		// stopSelf leads to onDestroy once no client is bound. onDestroy stops the scheduler and
		// disconnects.
		stopSelf();
	}

}
