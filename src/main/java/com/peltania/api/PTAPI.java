/*
 * Wraps the app's HTTP calls to a web server. Each public method builds a URL from
 * `Peltania.BASE_WEB_URL_PREFIX` plus query parameters, mostly the jid, username and profile data
 * held by the `Peltania` singleton. It sends the request through makeAPICall and parses the JSON
 * reply. makeAPICall creates a new thread-safe client for each call from the shared static params,
 * reads the body into a string, then shuts that client's connection manager down. uploadPhoto
 * instead posts a form body with its own client, and push requests run on an AsyncTask so the
 * caller is not blocked. Network and JSON errors are mostly caught and logged, leaving an empty
 * string, null, 0 or a default status.
 */
package com.peltania.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.peltania.app.Peltania;
import com.peltania.app.model.ChatMessage;
import com.peltania.app.model.enums.UsernameStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API for Peltania.
 */
public class PTAPI {

    /**
     * Singleton returned by getInstance. The constructor also overwrites it, so the most recently
     * constructed PTAPI becomes the instance.
     */
    private static PTAPI instance;

    private static String LOG = "PTAPI";

    /**
     * Shared by every client that getThreadSafeClient builds, and passed by PushTask into
     * makeAPICall. Each constructor call replaces it with a new empty BasicHttpParams, so a PTAPI
     * must exist before getThreadSafeClient runs.
     */
    public static HttpParams params;

    public PTAPI () {
        params = new BasicHttpParams();
        instance = this;
    }

    /**
     * Creates the instance on first use. A later direct constructor call replaces both the
     * instance and params.
     */
    public static PTAPI getInstance() {

        if (instance == null) instance = new PTAPI();

        return instance;
    }

    static{
        // Class.forName initializes each class, so the static initializers of these two Smack
        // classes run as soon as PTAPI is loaded. A failure is only logged.
        try {
            //force class load
            Log.d(LOG, "PTAPI --> static code()");
            Class.forName( ReconnectionManager.class.getName() );
            Class.forName( ServiceDiscoveryManager.class.getName() );
        } catch (ClassNotFoundException e) {
            Log.e(LOG, "Class not initialized!");
        }
    }

    /**
     * Each call returns a new client with its own ThreadSafeClientConnManager. The caller owns
     * that client and must shut its connection manager down, as makeAPICall does.
     */
    public static DefaultHttpClient getThreadSafeClient() {

        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        DefaultHttpClient threadSafeClient = new DefaultHttpClient( new ThreadSafeClientConnManager(params,
                mgr.getSchemeRegistry()), params);
        // only its scheme registry is used
        mgr.shutdown();

        return threadSafeClient;

    }

    /**
     * Fetches an attachment image from the web server.
     * @param imageRef attachment id
     * @return the decoded image, or null
     */
    public Bitmap downloadImage(String imageRef) {

        // Stays null unless every parsing step below succeeds.
        Bitmap image = null;

        String URL = Peltania.BASE_WEB_URL_PREFIX + "/attachments/fetch";

        String myJID = Peltania.getInstance().getPlainJID();
        String myUsername = Peltania.getInstance().getUsername();
        // Each value is encoded so that characters such as & or = inside a jid or username cannot
        // split the query into extra parameters.
        URL += "?jid=" + encodeParam(myJID) + "&username=" + encodeParam(myUsername) + "&id=" + encodeParam(imageRef);

        //make the request
        String returnValue = makeAPICall(URL, null);

        // Each stage stays null until parsed. Every later stage checks the one before it, so a
        // failure anywhere skips the rest after a single debug log.
        JSONObject jsonResult = null;
        JSONArray attachment = null;
        JSONObject imageAttachment = null;
        String imageData = null;
        try {
            // makeAPICall returns an empty string on failure, which makes this constructor throw
            // and ends the chain here.
            jsonResult = new JSONObject(returnValue);
        } catch (JSONException jse) {
            Log.d(LOG, "downloadImage() -->JSONObject(returnValue) Error --> " + jse.getMessage());
        }
        if (jsonResult != null) {
            try {
                attachment = jsonResult.getJSONArray("attachments");
            } catch (JSONException jse) {
                Log.d(LOG, "downloadImage() -->getJSONObject(attachments) Error --> " + jse.getMessage());
            }
        }
        if (attachment != null) {
            try {
                // Only the first attachment is used. An empty array throws JSONException, which is
                // logged and leaves the image null.
                imageAttachment = attachment.getJSONObject(0);
            } catch (JSONException jse) {
                Log.d(LOG, "downloadImage() -->attachment.getJSONObject(0) Error --> " + jse.getMessage());
            }
        }
        if (imageAttachment != null) {
            try {
                imageData = imageAttachment.getString("data");
            } catch (JSONException jse) {
                Log.d(LOG, "downloadImage() -->imageAttachment.getString(data) Error --> " + jse.getMessage());
            }
        }
        if (imageData != null) {
            Log.d(LOG, "downloadImage() --> decodeImageFromString");
            // Turning the string into a Bitmap is delegated to ChatMessage.
            image = ChatMessage.decodeImageFromString(imageData);
        }

        return image;

    }

    /**
     * Posts to the given URL and returns the response body.
     * @param url request URL
     * @param params optional request params
     * @return the response body, or an empty string
     */
    public String makeAPICall(String url, HttpParams params) {

        // Request and response belong to this call, so calls on other threads cannot swap them
        HttpPost post_request = new HttpPost();
        HttpResponse response = null;
        // A new client per call, so concurrent calls share no connection state apart from the
        // static params.
        DefaultHttpClient client = getThreadSafeClient();
        HttpEntity entity = null;
        // Returned unchanged if any step below fails.
        String returnValue = "";
        // query strings may carry credentials, so only the part before them is logged
        String logURL = (url != null && url.indexOf('?') > -1) ? url.substring(0, url.indexOf('?')) : url;
        // For example, ".../clients/push?jid=x" is logged as ".../clients/push", and a null url is
        // logged as null.
        Log.d(LOG, "makeAPICall() --> URL " + logURL);
        try {

            if (params != null) {
                Log.d(LOG, "makeAPICall() --> Setting Params..");
                // Custom params are applied to the request only when a caller supplies them.
                // PushTask is the one caller here that does.
                post_request.setParams(params); 
            }
            
            //setup the URL and send the message
            post_request.setURI(new URI(url));
            Log.d(LOG, "makeAPICall() --> Calling Execute()");
            // HttpResponseException extends ClientProtocolException, which extends IOException, so
            // the catches below must stay in this order.
            response = client.execute(post_request);

        } catch (URISyntaxException e) {
            Log.e(LOG, "makeAPICall() --> URISyntaxException --> URL " + logURL);
        } catch (HttpResponseException e) {
            Log.e(LOG, "makeAPICall() --> HttpResponseException --> URL " + logURL);
        } catch (ClientProtocolException e) {
            Log.e(LOG, "makeAPICall() --> ClientProtocolException --> URL " + logURL);
        } catch (IOException e) {
            Log.e(LOG, "makeAPICall() --> IOException --> URL " + logURL);
        }

        // Response is still null after any exception above, and every later step is then skipped.
        if(response != null)
            entity = response.getEntity();

        InputStream is = null;
        if (entity != null) {
            try {
                is = entity.getContent();
            } catch (IllegalStateException e) {
                Log.e(LOG, "makeAPICall() --> getContent() --> IllegalStateException --> entity = " + entity);
            } catch (IOException e) {
                Log.e(LOG, "makeAPICall() --> getContent() --> IOException --> entity = " + entity);
            }
        }

        if(is != null) {
            // convertStreamToString also closes the stream.
            returnValue = convertStreamToString(is);
        }
        // Shutting down releases the client's connections, so the body must already be read into
        // returnValue before this line.
        client.getConnectionManager().shutdown();

        return returnValue;
    }

    /**
     * Reads the stream line by line and closes it.
     * @param is stream to read
     * @return the stream content
     */
    private String convertStreamToString(InputStream is) {
        Log.d(LOG, "convertStreamToString()");
        // Decodes with the platform default charset, since no charset is given.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline appended, so "a\r\nb" becomes "a\nb\n", and a non-empty
                // result always ends in a newline.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // On a read error, the text read so far is still returned.
            e.printStackTrace();
        } finally {
            try {
                // Closing happens in finally, so the stream is released even after a read error.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Encodes a value for use in a query string.
     * @param value value to encode
     * @return the encoded value
     */
    private static String encodeParam(String value) {
        try {
            // String.valueOf turns null into the text "null". A missing push id, for example, is
            // sent as push_id=null instead of being dropped.
            return URLEncoder.encode(String.valueOf(value), "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the one-argument encoder, which uses the platform default encoding.
            return URLEncoder.encode(String.valueOf(value));
        }
    }


    /**
     * Registers this client with the web server and stores the returned jid.
     * @return the jid, or an empty string
     * @throws Throwable
     */
    public String registerWithWebServer() throws Throwable {
        String URL = Peltania.BASE_WEB_URL_PREFIX + "/clients/register";

        //getting any registered gcm id
        SharedPreferences settings = Peltania.getContext().getSharedPreferences("peltania.xml", Context.MODE_PRIVATE);
        // Null when no push id has been stored, which encodeParam sends as "null".
        String pushID = settings.getString("gcm_reg_id", null);

        String email = Peltania.getInstance().getEmail();
        String pass = Peltania.getInstance().getPWD();
        // Encoded directly with URLEncoder instead of encodeParam, so the display name must be
        // non-null here.
        String displayName = URLEncoder.encode(Peltania.getInstance().getDisplayName(), "utf-8");

        String phone = Peltania.getInstance().getPhone();
		String username = Peltania.getInstance().getUsername();

        //using platform Android since this is called from the Android app
        URL += "?platform=Android&public_key=" + Peltania.PUBLIC_KEY + "&push_id=" + encodeParam(pushID) + "&email=" + encodeParam(email);
        URL += "&pass=" + encodeParam(pass) + "&nickname=" + displayName + "&phone=" + encodeParam(phone) + "&username=" + encodeParam(username);

        String returnValue = makeAPICall(URL, null);
        String jid = "";

        try {
            JSONObject json = new JSONObject(returnValue);
            // The pref "ptjid" is updated only when the reply parses and contains "jid". Otherwise
            // an empty string is returned and the pref is left unchanged.
            jid = json.getString("jid");
            Peltania.getInstance().savePref("ptjid", jid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return jid;
    }

	
	/********************
    * PTAPI.serviceCheckAvailUsername
    * @par username: requested username to check with server for availability
    *
    * @return UsernameStatus
    *    PT_USERNAME_AVAILABLE, PT_USERNAME_NOT_AVAILABLE, PT_USERNAME_NOT_CHECKED
    *
    * @desc: check with server if the username is available
    * ******************/
    public UsernameStatus serviceCheckAvailUsername(String username) throws Throwable
    {
        // The default result. It is returned for an empty name, an unparsable reply and any status
        // other than "ok" or "failed".
        UsernameStatus usernameStatus = UsernameStatus.PT_USERNAME_NOT_CHECKED;
        int code = 0;

        // A null or empty name skips the network call entirely.
        if ( username != null && username.length() > 0 )
        {
            String serURL = String.format("%s/clients/username_check?username=%s", Peltania.BASE_WEB_URL_PREFIX, encodeParam(username));
            String resp = makeAPICall(serURL, null);

            try 
            {
                JSONObject respJson = new JSONObject(resp);
                String status = respJson.getString("status");

                // Maps the status string to a code: "ok" gives 0, "failed" gives 1 and anything
                // else gives -1. For example, {"status":"failed"} yields
                // PT_USERNAME_NOT_AVAILABLE, while -1 matches no case below and so keeps
                // PT_USERNAME_NOT_CHECKED.
                switch ( status ) {
                    case STATUS_CODE_OK:
                        code = 0;
                        break;

                    case STATUS_CODE_FAILED:
                        code = 1;
                        break;

                    default:
                        code = -1;
                        break;
                }

                switch ( code )
                {
                    case 0:
                        usernameStatus = UsernameStatus.PT_USERNAME_AVAILABLE;
                        break;

                    case 1:
                        usernameStatus = UsernameStatus.PT_USERNAME_NOT_AVAILABLE;
                        break;
                }

            } catch (JSONException e) 
            {
                e.printStackTrace();
                usernameStatus = UsernameStatus.PT_USERNAME_NOT_CHECKED;
            }
        }
        else
        {
            usernameStatus = UsernameStatus.PT_USERNAME_NOT_CHECKED;
        }
        
        return usernameStatus;
    }

    public String updateUsername(String newUsername) throws Throwable
    {
        int code = 0;
        String myJID = Peltania.getInstance().getPlainJID();
        String myUsername = Peltania.getInstance().getUsername();

        String serURL, resp;
        JSONObject respJson;
        // Starts empty. It is only replaced when the server reports "ok" and supplies a "username"
        // field.
        String usernameStatus = new String();

        if ( newUsername != null && newUsername.length() > 0 )
        {
            // The caller is identified by the current username and jid; the requested name goes in
            // newusername.
            serURL = String.format("%s/clients/username_change?username=%s&jid=%s&newusername=%s", Peltania.BASE_WEB_URL_PREFIX, encodeParam(myUsername), encodeParam(myJID), encodeParam(newUsername));
            resp = makeAPICall(serURL, null);

            try 
            {
                respJson = new JSONObject(resp);
                String status = respJson.getString("status");

                switch ( status ) {
                    case STATUS_CODE_OK:
                        code = 0;
                        break;

                    case STATUS_CODE_FAILED:
                        code = 1;
                        break;

                    default:
                        code = -1;
                        break;
                }

                // Only code 0 has a case. The name saved locally and returned is the one in the
                // reply, so it may differ from newUsername. If "username" is missing, getString
                // throws before anything is saved.
                switch ( code )
                {
                    case 0:
                        usernameStatus = respJson.getString("username");
                        Peltania.getInstance().saveUsername(usernameStatus);
                        break;
                }

            } catch (JSONException e) 
            {
                e.printStackTrace();
                // return empty result
            }
        }

        return usernameStatus;
    }


    public String findJIDbyUsername(String targetUsername)
    {
        String result = null;
        String myJID = Peltania.getInstance().getPlainJID();
        String myUsername = Peltania.getInstance().getUsername();

        String serURL;
        String resp = new String();
    
        // A null or empty target returns null without a request. Otherwise the raw response body
        // is returned, an empty string on failure, and parsing is left to the caller.
        if (targetUsername != null && targetUsername.length() > 0)
        {
            serURL = String.format("%s/clients/client_info_for_username?username=%s&jid=%s&target_username=%s", Peltania.BASE_WEB_URL_PREFIX, encodeParam(myUsername), encodeParam(myJID), encodeParam(targetUsername));
            result = makeAPICall(serURL, null);
        }

        return result;
    }

    /**
     * send a synchronous request
     * @throws Throwable
     */
    public void addEmailPass() throws Throwable {

        String URL = Peltania.BASE_WEB_URL_PREFIX + "/clients/add_email_pass";
        String myUsername = Peltania.getInstance().getUsername();
        String myEmail = Peltania.getInstance().getEmail();
        String myPass = Peltania.getInstance().getPWD();
        String myName = Peltania.getInstance().getDisplayName();
        String myPhone = Peltania.getInstance().getPhone();

        // Encoded directly instead of through encodeParam, so the display name must be non-null.
        myName = URLEncoder.encode(myName, "utf-8");
        // The caller's own username is sent in the target_username parameter.
        URL += "?email=" + encodeParam(myEmail) + "&pass=" + encodeParam(myPass) + "&nickname="  + myName + "&phone=" + encodeParam(myPhone) + "&target_username=" + encodeParam(myUsername);

        // The response is ignored. The method completes the same way whether or not the server
        // accepted the data.
        makeAPICall(URL, null);

    }

    /**
     * Asks the web server to send a push notification to the given contact.
     * @param toJID
     */
    public void sendPushNotification(String toJID, String message) {

        Log.d(LOG, "sendPushNotification()");
        Log.d(LOG, "sendPushNotification() --> toJID = " + toJID);
        Log.d(LOG, "sendPushNotification() --> message = " + message);

        String URL = Peltania.BASE_WEB_URL_PREFIX + "/clients/push";

        String myJID = Peltania.getInstance().getPlainJID();
        String myUsername = Peltania.getInstance().getUsername();

        URL += "?jid=" + encodeParam(myJID) + "&username=" + encodeParam(myUsername);

        String targetJID = toJID;
        //if necessary truncate jid - drop everything from the @ on
        if (toJID.contains("@")) {
            targetJID = toJID.split("@")[0];
        }
        // The message uses the one-argument encoder, which uses the platform default encoding.
        URL += "&target_jid=" + encodeParam(targetJID) + "&alert=" + URLEncoder.encode(message);
        // Sound and badge are fixed values on every push.
        URL += "&sound=apnsTune.caf&badge=1";

        //sent on a background task, the response is not used
        new PushTask().execute(URL);

    }

    public String forgotPassword(String emailAddress) {

        String URL = Peltania.BASE_WEB_URL_PREFIX + "/clients/forgot_pass";

        String myJID = Peltania.getInstance().getPlainJID();
        Log.d(LOG, "sendForgotPassword() --> JID = " + myJID);
        // Returns the raw response body, an empty string on failure, without parsing it.
        URL += "?jid=" + encodeParam(myJID) + "&email=" + encodeParam(emailAddress);

        String result = makeAPICall(URL, null);

        Log.d(LOG, "sendForgotPassword() --> result = " + result);

        return result;
    }

    public void addContactToRoster(String address, String name, String[] groups, String yourName, String lifespan)
            throws SmackException, IOException {
        Log.d(LOG, "addContactToRoster()");

        // The push request is queued on a background task before the roster call, so it still goes
        // out if addContactToXMPPRoster throws.
        sendPushNotification(address, "You have a new contact request.");
        Peltania.getInstance().getService().addContactToXMPPRoster(address, name, groups, yourName, lifespan);

    }
    /**
     * Compared with the reply's "status" field. They must stay compile-time constants because they
     * are used as case labels in string switches.
     */
    private static final String STATUS_CODE_OK = "ok";
    private static final String STATUS_CODE_FAILED = "failed";

    /**
     * Uploads an image for the given contact.
     * @param toJID
     * @param image
     * @return the attachment id, or 0
     */
    public int uploadPhoto(String toJID, Bitmap image) {
        // Stays 0 unless the server answers with status "ok" and an id.
        int result = 0;

        String URL = Peltania.BASE_WEB_URL_PREFIX + "/attachments/deposit";
        // Uses the same truncation as sendPushNotification: everything from the first @ on is
        // dropped.
        String targetJID = (toJID.indexOf("@") > -1) ? toJID.split("@")[0] : toJID;
        Log.d(LOG, "uploadPhoto() --> image = " + image);
        String data = ChatMessage.encodeImageToString(image);
        // Capacity matches the four pairs added below.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
        nameValuePairs.add(new BasicNameValuePair("target_jid", targetJID));
        nameValuePairs.add(new BasicNameValuePair("jid", Peltania.getInstance().getPlainJID()));
        nameValuePairs.add(new BasicNameValuePair("username", Peltania.getInstance().getUsername()));
        nameValuePairs.add(new BasicNameValuePair("data", data));
        // Execute HTTP Post Request
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(new URI(URL));
            // Unlike makeAPICall, the fields travel in a form-encoded body, not in the query
            // string.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse httpResponse = client.execute(httpPost);
            String stringResponse = convertStreamToString(httpResponse.getEntity().getContent());
            JSONObject jResponse = new JSONObject(stringResponse);
            // Any other status logs the full response and leaves the result at 0.
            if (jResponse.getString("status").equals("ok")) {
                result = jResponse.getInt("id");
            } else {
                Log.d(LOG, "response = " + stringResponse);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the body has been read, or after an exception; the client is released either
        // way.
        client.getConnectionManager().shutdown();

        return result;
    }

    /**
     * Inner class, so it is created through a PTAPI instance; its generic result type carries no
     * value.
     */
    private class PushTask extends AsyncTask<String, Integer, Double> {

        @Override
        protected Double doInBackground(String... params) {

            // Routes through the singleton instead of the enclosing instance, and passes the
            // shared static params as the request params.
            PTAPI.getInstance().makeAPICall(params[0], PTAPI.params);

            return null;

        }

        @Override
        protected void onPostExecute(Double result) {

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }
    }
}
