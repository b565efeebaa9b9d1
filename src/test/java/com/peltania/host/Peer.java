package com.peltania.host;

import com.peltania.app.Peltania;
import com.peltania.app.model.PTCustomMessageExtension;
import com.peltania.app.model.PTFactoryMessage;

import eu.geekplace.javapinning.JavaPinning;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.json.JSONObject;

/**
 * The other phone in a two-party job: a user registered with the web API stand-in and on the
 * XMPP server, talking through Smack with the app's own extension classes.
 */
public final class Peer implements AutoCloseable {
    public final String username;
    public final String jid;
    public final String nickname;
    public final XMPPTCPConnection connection;
    private final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
    /** The body of the message that receive returned last. */
    public String lastBody;

    public Peer(String username) throws Exception {
        this.username = username;
        this.nickname = "Peer " + username;
        jid = new JSONObject(api("/clients/register?platform=Android&public_key=k&push_id=peer&email=" + username
                + "%40mail.example&pass=secret99&nickname=" + URLEncoder.encode(nickname, "utf-8") + "&phone=1&username=" + username)).getString("jid");
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
        config.setServiceName(Peltania.XMPP_SERVER_URL).setHost(Peltania.XMPP_SERVER_URL).setPort(Peltania.XMPP_SERVER_PORT)
                .setResource(Peltania.XMPP_SERVER_RESOURCE)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setCustomSSLContext(JavaPinning.forPin(Peltania.XMPP_SERVER_CERTPLAIN));
        connection = new XMPPTCPConnection(config.build());
        connection.connect();
        AccountManager.getInstance(connection).createAccount(jid, "secret99");
        connection.login(jid, "secret99");
        connection.addAsyncStanzaListener(stanza -> inbox.add((Message) stanza), stanza -> stanza instanceof Message);
    }

    /** Answers the web API stand-in gives to a POST of the given path and query. */
    public static String api(String pathAndQuery) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Peltania.BASE_WEB_URL_PREFIX + pathAndQuery).openConnection();
        http.setRequestMethod("POST");
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Deposits a picture for another user, as the app's upload does, and gives its id. */
    public String deposit(String targetJid, String data) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Peltania.BASE_WEB_URL_PREFIX + "/attachments/deposit").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(("target_jid=" + targetJid + "&jid=" + jid + "&username=" + username
                + "&data=" + URLEncoder.encode(data, "utf-8")).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return Integer.toString(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("id"));
        }
    }

    /** The alerts that the web API was asked to push to this user. */
    public String pushes() {
        try {
            return api("/clients/pushes?target_jid=" + jid);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String fullJid() {
        return jid + Peltania.JID_APPEND;
    }

    /** Sends a message to the app's user the way the app builds its own. */
    public void send(String toPlainJid, String action, String body, String messageId, String ttl, String imageRef) throws Exception {
        PTCustomMessageExtension ext = new PTCustomMessageExtension();
        ext.setMessageID(jid + "_" + messageId);
        send(toPlainJid, action, body, ext, ttl, imageRef);
    }

    /** Answers one of the app user's messages, as the app's RECEIVEDMSG and READMSG do. */
    public void answer(String toPlainJid, String action, String theirMessageId) throws Exception {
        PTCustomMessageExtension ext = new PTCustomMessageExtension();
        ext.setReturnMessageID(toPlainJid + "_" + theirMessageId);
        send(toPlainJid, action, null, ext, "120", "0");
    }

    private void send(String toPlainJid, String action, String body, PTCustomMessageExtension ext, String ttl, String imageRef) throws Exception {
        ext.setAction(action);
        ext.setFromName(nickname);
        ext.setMessageTTL(ttl);
        ext.setMessageSendTime(PTCustomMessageExtension.NOW);
        ext.setImageRefID(imageRef);
        Message m = new Message(PTFactoryMessage.formatAddress(toPlainJid), Message.Type.chat);
        if (body != null) {
            m.setBody(body);
        }
        m.addExtension(PTFactoryMessage.setElementEntries(ext.toHashMap()));
        connection.sendStanza(m);
    }

    /** The next message whose action is the given one, read back through the app's classes. */
    public PTCustomMessageExtension receive(String action, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            Host.idle();
            Message m = inbox.poll(100, TimeUnit.MILLISECONDS);
            if (m == null) {
                continue;
            }
            HashMap<String, String> values = PTFactoryMessage.getHashElement(
                    m.getExtension(PTFactoryMessage.EXT_ELMNT_NAME, PTFactoryMessage.EXT_ELMNT_NAMESPACE));
            PTCustomMessageExtension ext = new PTCustomMessageExtension();
            ext.fromHashMap(values);
            if (action == null ? ext.getAction() == null : action.equalsIgnoreCase(ext.getAction())) {
                lastBody = m.getBody();
                return ext;
            }
        }
        throw new AssertionError("no " + action + " reached " + username);
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
