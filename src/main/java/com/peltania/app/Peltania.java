/*
 * Acts as the app's process-wide Application object: static fields hold global UI and connection
 * state, all settings live in one private SharedPreferences file, and a local AES key kept in that
 * same file encrypts sensitive values before they are saved. onCreate must run first, because it
 * loads or creates that key and opens the database. The class binds to and starts PTService and
 * keeps the bound instance. Once started, a two-second timer unbinds and shuts the service down
 * unless a matching stop call cancels it in time. The date helpers format and parse in UTC with
 * one shared pattern.
 */
package com.peltania.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.peltania.app.activities.ContactList;
import com.peltania.app.activities.Conversations;
import com.peltania.app.activities.FullScreenView;
import com.peltania.app.model.Contact;
import com.peltania.app.model.PTDatabase;
import com.peltania.app.model.enums.MessageLifeSpan;
import com.peltania.app.service.PTService;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class Peltania extends Application {
	public static final int PING_INTERVAL = 30000;
	public static final String JID_APPEND = "@securechat.example/MobileApp";
    public static final String PREFS_FILE = "peltania.xml";

    public static final String PREFS_APP_VERSION = "app_version";
    public static final String PREFS_GCM_REG_ID = "gcm_reg_id";

    public static final String PREFS_JID = "ptjid";
	public static final String PREFS_DEVICE_ID = "device_id";
	public static final String PREFS_DISPLAY_NAME = "display_name";
	public static final String PREFS_PHONE = "phone";
	public static final String PREFS_EMAIL = "user_email";
	public static final String PREFS_USERNAME = "username";
	public static final String PREFS_PASSWORD = "ptpw";
	public static final String PREFS_PRIVATE_PASSWORD = "ptPpw";
	public static final String PREFS_PIN = "ptpin";
	public static final String PREFS_REGISTERED = "registered";
	public static final String PREFS_SKS_LOCAL = "sks_local";
	public static final String PREFS_MESSAGE_EXP = "msg_exp";
	public static final String PREFS_NOTIFICATION_TONE = "tone";
	public static final String PREFS_NOTIFICATION_VIBRATE = "vibrate";
	public static final String PREFS_REQUIRE_LOGIN = "req_login";
	public static final String PREFS_SHOW_EXP_MSG = "show_exp_msg";
	public static final String PREFS_SHOW_STATUS_BAR = "show_status";
	public static final String PREFS_APP_OPEN = "app_open";
	public static final String PREFS_EXP_AFTER_READ = "exp_after_read";
	public static final String PREFS_CONFIRMATION_MSG = "confirm_texting";

    /**
     * Both shared formatters use the device's default time zone; getSimpleDateFormatUTC builds a
     * separate UTC instance with the same pattern instead.
     */
    public static final SimpleDateFormat SQLDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    public static final SimpleDateFormat XMLDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    public static final String F_XML_DATETIME_TIMEZONE = "yyyy-MM-dd HH:mm:ss.SSSZ";
    public static final String F_SIMPLE_DATETIME = "yyyy-MM-dd HH:mm:ss.SSSZ";
    public static final String F_SIMPLE_DATETIME_TIMEZONE = "yyyy-MM-dd HH:mm:ss.SSSZ";

	/**
	 * Cleared in onCreate, so no contact is selected when the process starts.
	 */
	public static Contact currentContact = null;

	public PTDatabase db;

	public static String lastActivity = "";
	public static String lastStatus = "";

	public static boolean goingToCamera = false;

	public static boolean hasNewChatMessage = false;
	public static boolean hasNewTextMessage = false;
	public static boolean hasNewPicMessage = false;
	public static String LIFE_SPAN = "31536000";
    public static double IMAGE_RESIZE_TARGET = 512;
    public static int COMM_STATUS_DISCONNECTED = 7000;
	public static int COMM_STATUS_CONNECTING = 7001;
	public static int COMM_STATUS_RECONNECTING = 7002;
	public static int COMM_STATUS_CONNECTED = 7100;
	/**
	 * Starts as COMM_STATUS_DISCONNECTED until other code records a new status code here.
	 */
	public static int lastStatusCode = COMM_STATUS_DISCONNECTED;
	public static int MIN_PASS_LENGTH = 7;
	public static int MIN_USERNAME_LENGTH = 4;
	public static int MIN_SECURITY_ANSWER_LENGTH = 4;
	public static int MAX_SECURITY_ANSWER_LENGTH = 45;
	public static int CONTACT_HIGHLIGHT_PERIOD = 6;
	public static int TIME_INDICATING_DELETE_WHEN_READ = 1;
	public static int DEFAULT_MESSAGE_TTL_IN_SECONDS = 60;
	public static int DEFAULT_CONTACT_REQUEST_TTL_IN_SECONDS = 24*60*60;

    public static double FULL_VOLUME = 1.0;
    public static int MESSAGE_DELETE_AFTER_READ_TIME = 15;
    public static int BLINK_REPEAT_AMOUNT = 5;
    public static String DELETE_WHEN_READ_LABEL = "Delete when read";
    public static String BOOL_YES_RESPONSE = "YES";
    public static String BOOL_NO_RESPONSE = "NO";
    public static int BOOL_YES_RESPONSE_SERVER = 1;
    public static int BOOL_NO_RESPONSE_SERVER = 0;
    public static String BASE_WEB_URL_PREFIX = "https://securechat.example/v2";
    public static String PUBLIC_KEY = "YOUR_PUBLIC_KEY";
    public static int NOT_AUTHORIZED_ERROR = 401;

    public static final String XMPP_SERVER_STAGING_CERTPLAIN = "CERTPLAIN:30820292308201fb02045595bac4300d06092a864886f70d010105050030818f31133011060355040a130a5469676173652e6f726731153013060355040b130c584d50502053657276696365311f301d06092a864886f70d010901161061646d696e407469676173652e6f72673120301e06035504030c172a2e73746167696e672e7072697661746578742e6e6574311e301c0603550403131573746167696e672e7072697661746578742e6e6574301e170d3135303730323232323731365a170d3136303730313232323731365a30818f31133011060355040a130a5469676173652e6f726731153013060355040b130c584d50502053657276696365311f301d06092a864886f70d010901161061646d696e407469676173652e6f72673120301e06035504030c172a2e73746167696e672e7072697661746578742e6e6574311e301c0603550403131573746167696e672e7072697661746578742e6e657430819f300d06092a864886f70d010101050003818d0030818902818100c660143b65bb55c45ed9b9e1aec1842a663d01cf9523bb8692c87207de64841f7297f6ce4285924d75847987b6e0f3ca849c4ee1978831c65486ddd0b0f57aa09ef95b4d1eaa585ac233c54b12b50d406997a78239ac35162df7c65584fa44ccc1bbea314fa90e35a8c055dab554371f1bbef4b5a64ab5f1d127e13073fa901f0203010001300d06092a864886f70d010105050003818100ae601cd371db6be779363434ba5b87348e168b89b7cde5babf3a70252a4efda9447af22508ac2e8ca540a1ea6d9a80f9974263a79c695bc133789108cb185c5d5ed4f370a6d97f45cad411cf57f813a3851fcd63a3e2cf17230e0fe3960c3eb4564f4c479c2895f6228748090b31c211972557129f7850a3b4a7036418cc35d4";
    public static String XMPP_SERVER_CERTPLAIN = "CERTPLAIN:30820270308201d902045707ea46300d06092a864886f70d0101050500307f31133011060355040a130a5469676173652e6f726731153013060355040b130c584d50502053657276696365311f301d06092a864886f70d010901161061646d696e407469676173652e6f72673118301606035504030c0f2a2e7072697661746578742e6e6574311630140603550403130d7072697661746578742e6e6574301e170d3136303430383137323833385a170d3137303430383137323833385a307f31133011060355040a130a5469676173652e6f726731153013060355040b130c584d50502053657276696365311f301d06092a864886f70d010901161061646d696e407469676173652e6f72673118301606035504030c0f2a2e7072697661746578742e6e6574311630140603550403130d7072697661746578742e6e657430819f300d06092a864886f70d010101050003818d0030818902818100b75f5a8a67a8c932f563bf53de556db45f33d54512f5ac315b04bc428e9aac4051ac68798ed412c281e5887863ca4a651327cb700dad2c2888f85ef59fa8de39e15c772f4fc50ca970861867971be5dbbaeb6021dbdeb590caaa10d265caa8be1a4c3460246e9daa8fe4399344211db3817d8b888eb29cc436518c686cba58c50203010001300d06092a864886f70d01010505000381810007b2b0ba990908d9f4de3d0ebb05c9acd86651438b056e9b236664fe07d7a1f974db52fcf3fdcab2d7faeba19dc5bfd0f910517af7631d58b35fd4cb99a288f9f533e85509d4670f5be365f7a8155b38817c43c17a736ebddffcfdd6bb0c2d0c74d2fed40c77b7ae5906ad76a84b2649e7e38bcb1cf32e3a954d749c5ae46193";
    public static String XMPP_SERVER_URL = "securechat.example";
    public static String XMPP_SERVER_URL_STAGING = "securechat.example";
    public static int XMPP_SERVER_PORT = 5334;
    public static Boolean USE_SSL_FOR_XMPP_CONNECTIONS = false;
    public static final String XMPP_SERVER_RESOURCE = "MobileApp";
	/**
	 * Set true only by the transition timer task and set back to false by
	 * stopActivityTransitionTimer.
	 */
	public boolean wasInBackground = false;

	// Used for picture viewing.  If the global image is a picture message, flag it here.
	public static boolean isPictureMessage = false;
	public static boolean isGCM = false;

	public static int currentFullScreenPictureId = -1;

	public static FullScreenView fullScreenActivity = null;
	public static ContactList contactList = null;
	public static Conversations conversations = null;
	
	private Typeface myTypeface;
	
	private static Peltania instance;
	private static String LOG = "Peltania";
	private SharedPreferences prefs = null;

	
	/**
	 * Holds the most recently started timer and task, so that stopActivityTransitionTimer can
	 * cancel them.
	 */
	private Timer mActivityTransitionTimer;
	private TimerTask mActivityTransitionTimerTask;
	/**
	 * Delay before the transition task runs; a stop call made within this window keeps the service
	 * bound.
	 */
	private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000; 
	
	/**
	 * Filled in asynchronously by mConnection. It is null until onServiceConnected runs and again
	 * after onServiceDisconnected.
	 */
	private PTService ptService = null;
    /**
     * AES key set by setupEncryption. Every encrypt and decrypt method uses it, so none of them
     * work until onCreate has run.
     */
    SecretKeySpec sks = null;
	/**
	 * Guards doUnbindService, because unbindService throws IllegalArgumentException for a
	 * connection that is not bound.
	 */
	private boolean mIsBound;
	private boolean privateMode = false;
	

	/**
	 * Triggers binding when no service is held. The reference arrives later through mConnection,
	 * so the call that starts binding can still return null, and callers must allow for that.
	 */
	public PTService getService() {
		if (ptService == null) {
			doBindService();
		}
		return ptService;
	}
	
	public boolean getPrivateMode() {
		return privateMode;
	}
	
	/**
	 * Returns a new formatter on each call, so callers never share its mutable time zone or parse
	 * state.
	 */
	public static SimpleDateFormat getSimpleDateFormatUTC() {
        SimpleDateFormat format = new SimpleDateFormat(F_SIMPLE_DATETIME_TIMEZONE);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * The pattern keeps milliseconds and the zone offset. Parsing the formatted text back
     * therefore yields a Date for the same instant as new Date(), and ParseException is declared
     * only because parse declares it.
     */
    public static Date getDateCurrentUTCTime() throws ParseException {
        DateFormat formatter;
        formatter = new SimpleDateFormat(F_SIMPLE_DATETIME_TIMEZONE);
        TimeZone timezone = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(timezone);
        String dStr = formatter.format(new Date());

        return formatter.parse(dStr);
    }

	/**
	 * Milliseconds since the epoch for the instant built by getDateCurrentUTCTime.
	 */
	public static Long getLongCurrentUTCTime() throws ParseException {
		return getDateCurrentUTCTime().getTime();
	}

	public void setPrivateMode(boolean privateMode) {
		this.privateMode = privateMode;
	}
	
	/**
	 * Stores the object the system creates, so getContext and getInstance can reach it from code
	 * that has no Context.
	 */
	public Peltania() {
	    instance = this;
	}
	
	/**
	 * The key must be ready before any encrypted preference is read, so setupEncryption runs ahead
	 * of the database setup and font loading.
	 */
	public void onCreate() {
		super.onCreate();
		Log.d(LOG, "onCreate()");
		setupEncryption();

		currentContact = null;
		isPictureMessage = false;

		db = PTDatabase.getInstance();
		this.init();
	}
	
	private void init() {
		myTypeface = Typeface.createFromAsset(getAssets(), "fonts/helveticaNeueThin.ttf");
	}
	
	public Typeface getAppFont() {
		return myTypeface;
	}
	
	// when the ptService is stopped and the user navigates back to the app, we have to call this to build/bind to it
	public void doBindService() {
		Log.d(LOG, "Peltania --> bindService()");
	    // startService is called as well as bindService, so the service keeps running after
	    // doUnbindService unless it is stopped some other way.
	    bindService(new Intent(Peltania.this, PTService.class), 
	            mConnection, Context.BIND_AUTO_CREATE);
		getApplicationContext().startService(new Intent(getApplicationContext(), PTService.class));
	    // Set as soon as the calls return, before onServiceConnected has delivered ptService.
	    mIsBound = true;
	}
	
	public void doUnbindService() {
	    if (mIsBound) {
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, 
	            IBinder service) {
	    	Log.d(LOG, "onServiceConnected()");
	        // The cast only holds for a binder returned by PTService's own local binder in this
	        // process.
	        ptService = ((PTService.LocalBinder)service).getService();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // Clearing the reference makes the next getService call bind again.
	        ptService = null;
	    }
	};
	
	public static Peltania getInstance() {
		if (instance == null)
			instance = new Peltania();
		
		return instance;
	}
	
	/**
	 * Returns null if no instance has been constructed yet.
	 */
	public static Context getContext() {
		return instance; 
	}
	
	/**
	 * Returns null for a missing key. Each preference helper re-fetches the same private file into
	 * the prefs field, and the save helpers use commit, which writes synchronously.
	 */
	public String getPref(String key) {
		prefs = getContext().getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		return prefs.getString(key, null);
	}
	
	public void savePref(String key, String value) {
		prefs = getContext().getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		prefs.edit().putString(key, value).commit();
	}

    public void saveIntPref(String key, int value) {
        prefs = getContext().getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        prefs.edit().putInt(key, value).commit();
    }

    /**
     * A missing key gives the default 0. A key holding another type makes getInt throw
     * ClassCastException, which is swallowed, so 0 also means a wrong type.
     */
    public int getIntPref(String key) {
        int i = 0;
        prefs = getContext().getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        try {
            i = prefs.getInt(key, i);
        } catch (Exception e) {}

        return i;
    }
	
	/**
	 * Returns false when the key has never been saved.
	 */
	public Boolean getBoolPref(String key) {
		prefs = getContext().getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}
	
	public void saveBoolPref(String key, Boolean value) {
		prefs = getContext().getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		prefs.edit().putBoolean(key, value).commit();
	}
	
	public String getJID() {
		String jid = getPref(PREFS_JID);
		if (!jid.contains(JID_APPEND))
			jid += JID_APPEND;
		
		return jid;
	}
	
	/**
	 * Returns the empty string when the key is missing or decryption fails, because every
	 * Throwable is caught after being printed.
	 */
	public String getPWD() {
		String pwd = "";
		String encryptedPassword = getPref(PREFS_PASSWORD);
		try {
			pwd = decrypt(encryptedPassword);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return pwd;
	}
	// Get/Save methods with encryption!
	public void savePWD(String pwd) {
		// If encryption fails, nothing is written and the previously stored value stays in place.
		try {
			String encryptedPWD = encrypt(pwd);
			savePref(PREFS_PASSWORD, encryptedPWD);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	public String getEmail() {
		String email = "";
		String encryptedEmail = getPref(PREFS_EMAIL);
		try {
			email = decrypt(encryptedEmail);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return email;
	}
	public void saveEmail(String passedEmail) {
		try {
			String encryptedEmail = encrypt(passedEmail);
			savePref(PREFS_EMAIL, encryptedEmail);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	public String getDisplayName() {
		String dispName = "";
		String encryptedName = getPref(PREFS_DISPLAY_NAME);
		try {
			dispName = decrypt(encryptedName);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return dispName;
	}
	public void saveDisplayName(String dispName) {
		try {
			String encryptedName = encrypt(dispName);
			savePref(PREFS_DISPLAY_NAME, encryptedName);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	public String getPhone() {
		String phone = "";
		String encryptedPhone = getPref(PREFS_PHONE);
		try {
			phone = decrypt(encryptedPhone);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return phone;
	}
	public void savePhone(String passedPhone) {
		try {
			String encryptedPhone = encrypt(passedPhone);
			savePref(PREFS_PHONE, encryptedPhone);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	/**
	 * Uses the generic encrypted helpers, so it follows the same rules as the password, email,
	 * name and phone methods.
	 */
	public void saveUsername(String username) {
		this.saveEncryptedPreference(username, PREFS_USERNAME);
	}
	public String getUsername() {
		return getUncryptedPreference(PREFS_USERNAME);
	}
	// pass preference here only if it needs encryption
	public void saveEncryptedPreference(String toEncrypt, String key) {
		try {
			String encryptedVal = encrypt(toEncrypt);
			savePref(key, encryptedVal);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	/**
	 * Returns the empty string if the key is missing or the stored text cannot be decrypted with
	 * the current key.
	 */
	public String getUncryptedPreference(String key) {
		String prefDecrypted = "";
		String prefEncrypted = getPref(key);
		try {
			prefDecrypted = decrypt(prefEncrypted);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return prefDecrypted;
	}
	/**
	 * Returns the stored value as it is, with no decrypt step, and null if it was never saved.
	 */
	public String getPIN() {
		String pin = getPref(PREFS_PIN);
		return pin;
	}

	public String getPlainJID() {
		String tmpjid = getPref(PREFS_JID);
		if (tmpjid.contains(JID_APPEND)) {
			tmpjid = tmpjid.substring(0, tmpjid.indexOf("@"));
		}
		return tmpjid;
	}

	/**
	 * Writes all the defaults in one commit and overwrites any values already stored under these
	 * keys.
	 */
	public void createDefaultSettings() {
		prefs = getContext().getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREFS_MESSAGE_EXP, MessageLifeSpan.TWO_MINUTES.seconds());
		editor.putBoolean(PREFS_NOTIFICATION_TONE, true);
		editor.putBoolean(PREFS_NOTIFICATION_VIBRATE, true);
		editor.putBoolean(PREFS_REQUIRE_LOGIN, false);
		editor.putBoolean(PREFS_SHOW_EXP_MSG, false);
		editor.putBoolean(PREFS_CONFIRMATION_MSG, false);
		editor.putBoolean(PREFS_SHOW_STATUS_BAR, false);
		editor.putBoolean(PREFS_APP_OPEN, true);
		editor.putBoolean(PREFS_EXP_AFTER_READ, true);
		editor.commit();
	}
	
	/**
	 * True only when an active network exists and reports itself connected; no active network
	 * gives false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	/**
	 * Rotates each ASCII letter 13 places within its own case and leaves every other character
	 * unchanged. Example: 'N' is 78, plus 13 gives 91, which is past 'Z' (90), so subtracting 26
	 * gives 65, 'A'. Applying the method twice returns the input.
	 */
	public static String convert(String msg) {
	     StringBuilder retVal = new StringBuilder();
	     for (char a : msg.toCharArray()) {
	            if (a >= 'A' && a <= 'Z') {
	            	a += 13;
	                
	            	if (a > 'Z') {
	            		a -= 26;
	                }
	            } else if (a >= 'a' && a <= 'z') {
	            	a += 13;
	                
	            	if (a > 'z') {
	            		a -= 26;
	                }
	            }
	            retVal.append(a);
	     }
	     return retVal.toString();
	}
	
	public void startActivityTransitionTimer() {
		// The task runs on the Timer's own background thread. Example: an activity pauses and
		// calls this, and if the next activity calls stopActivityTransitionTimer within 2000 ms
		// the task never runs; otherwise the app is treated as backgrounded and the service is
		// unbound and shut down.
		this.mActivityTransitionTimer = new Timer();
	    this.mActivityTransitionTimerTask = new TimerTask() {
	        public void run() {
	        	wasInBackground = true;
	        	doUnbindService();
	        	if (ptService != null)
		        	ptService.shutdown();
	        }
	    };
	
	    this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
	}
	
	public void stopActivityTransitionTimer() {
		// The null checks let this run before any timer has been started, and it still resets
		// wasInBackground in that case.
		if (this.mActivityTransitionTimerTask != null)
			this.mActivityTransitionTimerTask.cancel();
	
		if (this.mActivityTransitionTimer != null)
			this.mActivityTransitionTimer.cancel();
	
		this.wasInBackground = false;
	}
	
	private void setupEncryption() {
		try {
			// if a secret key spec hasn't yet been saved, then create
			if (getPref(PREFS_SKS_LOCAL) == null) {
				// The first run generates a fresh 128-bit AES key from SecureRandom.
				SecureRandom sr = new SecureRandom();
				KeyGenerator kg = KeyGenerator.getInstance("AES");
				kg.init(128, sr);
			
				sks = new SecretKeySpec((kg.generateKey()).getEncoded(), "AES");

				// The else branch decodes this Base64 text on later launches, so the same key
				// survives restarts and earlier saved values stay decryptable.
				String stringKey = Base64.encodeToString(sks.getEncoded(), Base64.DEFAULT);
				
				savePref(PREFS_SKS_LOCAL, stringKey);
			} else {
				byte[] encodedKey = Base64.decode(getPref(PREFS_SKS_LOCAL), Base64.DEFAULT);
				sks = new SecretKeySpec(encodedKey, "AES");
			}
		} catch (Exception e) {
			Log.e(LOG, "AES secret key spec error");
		}
	}
	
	/**
	 * Encodes the string as UTF-8, encrypts it with sks and returns Base64 text for storage in
	 * preferences. decrypt must request the same "AES" transformation so that mode and padding
	 * match.
	 */
	public String encrypt(String stringToEncrypt) throws Throwable {
		Cipher c = Cipher.getInstance("AES");  		
		c.init(Cipher.ENCRYPT_MODE, sks);
		byte[] encodedBytes = c.doFinal(stringToEncrypt.getBytes("UTF-8"));
		String encryptedText = new String(Base64.encode(encodedBytes, Base64.DEFAULT), "UTF-8");
		return encryptedText;
	}

	/**
	 * Works on raw bytes with no Base64 step and returns null on any failure, so callers must
	 * check the result.
	 */
	public byte[] encryptImage(byte[] inBytes) {		
		byte[] encodedBytes = null;
		
	    try {
	    	Cipher c = Cipher.getInstance("AES");
		    c.init(Cipher.ENCRYPT_MODE, sks);
		    encodedBytes = c.doFinal(inBytes);
	    } catch (Exception e) {
	    	Log.e(LOG, "AES encryption error");
	    }

		return encodedBytes;
	}

	/**
	 * Reverses encrypt: Base64 decode, then decrypt with sks, then UTF-8 decode. A null input,
	 * malformed text or a different key throws to the caller.
	 */
	public String decrypt(String stringToDecrypt) throws Throwable {
		byte[] inBytes = Base64.decode(stringToDecrypt, Base64.DEFAULT);
	    Cipher c = Cipher.getInstance("AES");
	    c.init(Cipher.DECRYPT_MODE, sks);
	    byte[] decodedBytes = c.doFinal(inBytes);
	    String outstring = new String(decodedBytes, "UTF-8");
	    return outstring;
	}
	
	/**
	 * Returns null when decryption fails, for example for bytes that were not produced by
	 * encryptImage with the current key.
	 */
	public byte[] decryptImage(byte[] inBytes) {		
		byte[] decodedBytes = null;
		
	    try {
	    	Cipher c = Cipher.getInstance("AES");
	    	c.init(Cipher.DECRYPT_MODE, sks);
	    	decodedBytes = c.doFinal(inBytes);
	    } catch (Exception e) {
	    	Log.e(LOG, "AES decryption error");
	    }

		return decodedBytes;
	}
}
