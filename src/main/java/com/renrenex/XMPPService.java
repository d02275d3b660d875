/*
 * Runs the app's background XMPP client over one static Smack TCP connection. It carries
 * one-to-one messages, delivery receipts, reveal and typing notices, and group messages, all as
 * JSON in message bodies. onCreate resolves the server address, builds the connection with stream
 * management, attaches listeners, and starts a five-second timer that connects, registers the
 * account once, or logs in. Activities call the public methods, which set static fields and start
 * an XMPPAsync task for the network work. Incoming stanzas are parsed inside a collector filter,
 * stored through MyDatabase, and passed on as "unique_name" broadcasts or as notifications that
 * read their target from static fields set just before.
 */
package com.renrenex;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatException;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMPPService extends Service {

    /**
     * serviceReceiver listens for this action and answers each one with a broadcast carrying
     * ACTION_STRING_ACTIVITY, so the two names must stay distinct or the reply would trigger the
     * receiver again.
     */
    private static final String ACTION_STRING_SERVICE = "ToService";
    private static final String ACTION_STRING_ACTIVITY = "ToActivity";


    /**
     * The config, the connection and the room manager are assigned in onCreate and shared by the
     * listeners, the timer, the static helpers and every XMPPAsync task. They stay null until a
     * service instance has been created, and each new onCreate replaces them.
     */
    static XMPPTCPConnectionConfiguration config;
    static XMPPTCPConnection connection;
    public static DomainBareJid domainBareJid;
    static MultiUserChatManager multiUserChatManager;

    /**
     * Rotated by notificates through 2, 3, 1, 2, … so at most three notifications from this
     * service are visible at once, and a fourth replaces the oldest slot.
     */
    public static int NOTIFICATION_ID = 1;
    /**
     * Sender id and body time of the last incoming direct or group message, written at the end of
     * the "2" and "5" branches of the stanza filter.
     */
    static String LASTSMSID = "";
    static String LASTSMSTIME = "";

    /**
     * These initializers run once, when the class is loaded, and read preferences through
     * Anon.getStaticAppContext(), which must already be usable at that moment. Later preference
     * changes are not seen, except auth, which the code also updates in memory. jid holds the same
     * "id" preference as wemapinId; the "jid" preference only feeds fullJid, with the server
     * domain appended.
     */
    public static String wemapinId = ExtraClass.getStringPref("id", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
    public static String jid = wemapinId;
    static String fullJid = ExtraClass.getStringPref("jid", Anon.getStaticAppContext(), Context.MODE_PRIVATE) + "@im.example";
    static String jpass = ExtraClass.getStringPref("jpass", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
    static String wemapinName = ExtraClass.getStringPref("name", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
    static String propicLink = ExtraClass.getStringPref("dp", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
    static String auth = ExtraClass.getStringPref("auth", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
    /**
     * Parameters of the next outgoing message, written by methodForMessage or sendTyping. Each new
     * XMPPAsync copies them into its own array when it is constructed, so these fields must be set
     * before the task is created.
     */
    public static  String MESSAGE = "";
    public static  String SEND2JID = "";
    public static  String _IDNUM = "";
    public static  String CHATKEY = "";
    public static  String LEFTSMS = "";
    public static  String ANON_CHATNAME = "";

    /**
     * Inputs for the presence and group tasks. Unlike the message fields they are not copied, so
     * the task reads whatever values they hold when doInBackground runs.
     */
    public static String IDPRESENCE = "";
    public static String GROUP_ID = "";
    public static String GROUP_SUBJECT = "";
    public static List<Jid> OCCUPANTS_LIST = new ArrayList<>();

    /**
     * Time of the last notificates call. A new notification gets sound and vibration only when
     * more than 2000 ms have passed since then.
     */
    public static long PREV_NOTIF_TIME =  System.currentTimeMillis();

    /**
     * Where a tapped notification leads: "chat", "group" or anything else for the main screen. It
     * is read by notificates together with the CHAT_USER_* and NOTIF_CHATKEY fields. Callers set
     * all of them right before each notificates call, because they keep their old values
     * otherwise.
     */
    public static String PENDING_INTENT = "home";
    public static String CHAT_USER_ID = "";
    public static String CHAT_USER_NAME = "";
    public static String CHAT_USER_PIC = "";
    public static String NOTIF_CHATKEY = "";


    /**
     * Raised before and reset to zero after each pending row in getPendingSMS, so it is back at
     * zero once each row has been sent.
     */
    int pendingSendCounter = 0;
    /**
     * Started in onCreate with a five-second period and cancelled in onDestroy. All connect,
     * register and login work runs on its thread.
     */
    Timer timer;

    /**
     * Not assigned in this class, so it keeps the default false, which onUnbind returns to tell
     * the framework not to call onRebind.
     */
    boolean mAllowRebind;
    /**
     * Set in onCreate. Static helpers and listener callbacks reach the running service through it,
     * so they depend on onCreate having run.
     */
    public static XMPPService xmppServiceStatic;
    /**
     * Filled by InetAsync before the configuration is built. If the lookup fails it keeps its
     * earlier value, which is null on first use.
     */
    static InetAddress xmppInetAddress;

    /**
     * Handed to bound clients by onBind. Through LocalBinder.getService they call this instance's
     * methods directly in the same process.
     */
    public final IBinder mBinder = new LocalBinder();

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls the private no-argument sendBroadcast below, not the Context method, so each
            // "ToService" intent is answered with one "ToActivity" intent.
            sendBroadcast();
        }
    };



    /**
     * Sends one outgoing XMPP message whose kind is chosen by _id. "14" sends a bodyless chat
     * message. "2", "3" and "4" send a JSON body to one contact. "5" and "6" send the same JSON
     * body to every stored group member except this user, one message each. Any other _id sends
     * nothing. The stanza id is always set to chatkey, so receivers can match stanzas to a
     * conversation, and the stream-management acknowledgement listener is keyed by it. xmppid is a
     * local part; the domain is appended here.
     */
    public static void sendSMS2Device(String xmppid, final String id, final String MyName, final String post
            , String jid, final String _id, String chatkey, String smsleft, String anonname) {

        EntityBareJid recipientJid = null;
        try {
            recipientJid = JidCreate.entityBareFrom(xmppid + "@im.example");
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }

        // One ChatManager exists per connection. The chat built here serves the "14" and
        // "2"/"3"/"4" paths, while the group path opens one chat per member.
        final ChatManager chatManager = ChatManager.getInstanceFor(connection);
        final Chat newChat = chatManager.chatWith(recipientJid);

        String myJabberId = jid + "@im.example";

        // Sending is skipped only when xmppid, ignoring case, equals jid with the domain appended.
        if (!myJabberId.equalsIgnoreCase(xmppid)) {
            // Typing notice: no body, type chat, stanza id equal to the chat key. The receiving
            // side's stanza filter turns this into a "chat" update for the open conversation with
            // that key.
            if (_id.equalsIgnoreCase("14")) {
                final Message message = new Message();
                try {
                    message.setTo(JidCreate.bareFrom(xmppid));
                    message.setType(Message.Type.chat);
                    message.setStanzaId(chatkey);
                }
                catch (XmppStringprepException e) {
                    e.printStackTrace();
                }

                try {
                    newChat.send(message);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else if (_id.equalsIgnoreCase("2") || _id.equalsIgnoreCase("3") || _id.equalsIgnoreCase("4")) {
                final Message message = new Message();
                try {
                    message.setTo(JidCreate.bareFrom(xmppid));
                    message.addBody(Stanza.getDefaultLanguage(), makeJsonString(id, MyName, post, _id, xmppid, chatkey, smsleft, anonname));
                    message.setStanzaId(chatkey);
                }
                catch (XmppStringprepException e) {
                    e.printStackTrace();
                }

                // Only new messages ("2") on a stream-management session get an acknowledgement
                // listener. It is registered before the send so the server's acknowledgement
                // cannot arrive before anything is waiting for it. When the ack comes, the
                // listener marks "ack"+key as "sent" in preferences, clears the pending state of
                // that key in the database, and broadcasts "sent" if the open chat has the same
                // key. Receipts and notices get no listener.
                if (connection != null) {
                    if (connection.isSmEnabled() && _id.equalsIgnoreCase("2")) {
                        try {
                            connection.addStanzaIdAcknowledgedListener(message.getStanzaId(), new StanzaListener() {
                                @Override
                                public void processStanza(Stanza packet) {
                                    ExtraClass.console("stanza delivery id => " + packet.getStanzaId() + " " + ChatActivity.CHAT_KEY);
                                    if (ChatActivity.mBound && ChatActivity.CHAT_KEY != null && ChatActivity.CHAT_KEY.equalsIgnoreCase(packet.getStanzaId())) {
                                        updateChatActivity(getXmppServiceStatic(), id, String.valueOf((System.currentTimeMillis() / 1000)), "sent");
                                    }
                                    ExtraClass.storeStringPref("ack"+packet.getStanzaId(), "sent", Anon.getStaticAppContext(), Context.MODE_PRIVATE);

                                    MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
                                    db.open();
                                    db.updatePendingMessage(packet.getStanzaId(), "");
                                    db.close();
                                }
                            });
                        }
                        catch (StreamManagementException.StreamManagementNotEnabledException e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    newChat.send(message);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else if (_id.equalsIgnoreCase("5") || _id.equalsIgnoreCase("6")) {

                final MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
                db.open();
                // Rows of the member table for this group. Column 1 holds a member's local part,
                // which is compared with this user's id so that nobody messages themselves.
                Cursor c = db.getGroupMembers(chatkey);

                final Message group_message = new Message();
                group_message.setBody(makeJsonString(id, MyName, post, _id, xmppid, chatkey, smsleft, anonname));
                group_message.setStanzaId(chatkey);

                if (connection != null) {
                    // As in the direct path, only "5" gets an acknowledgement listener, and it is
                    // registered once before the member loop. Every copy shares the stanza id
                    // chatkey, so the same handling (the "sent" preference, clearing the pending
                    // row, the broadcast) runs for whichever copy the server acknowledges.
                    if (connection.isSmEnabled() && _id.equalsIgnoreCase("5")) {
                        try {
                            connection.addStanzaIdAcknowledgedListener(group_message.getStanzaId(), new StanzaListener() {
                                @Override
                                public void processStanza(Stanza packet) {
                                    ExtraClass.console("stanza delivery id => " + packet.getStanzaId() + " " + ChatActivity.CHAT_KEY);
                                    if (ChatActivity.mBound && ChatActivity.CHAT_KEY != null && ChatActivity.CHAT_KEY.equalsIgnoreCase(packet.getStanzaId())) {
                                        updateChatActivity(getXmppServiceStatic(), id, String.valueOf((System.currentTimeMillis() / 1000)), "sent");
                                    }
                                    ExtraClass.storeStringPref("ack"+packet.getStanzaId(), "sent", Anon.getStaticAppContext(), Context.MODE_PRIVATE);

                                    MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
                                    db.open();
                                    db.updatePendingMessage(packet.getStanzaId(), "");
                                    db.close();
                                }
                            });
                        }
                        catch (StreamManagementException.StreamManagementNotEnabledException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // With no stored members nothing is sent. The cursor and database are closed in
                // both cases.
                if (c.moveToFirst()) {
                    do {
                        String memberIds = c.getString(1);
                        if (!memberIds.equals(wemapinId)) {

                            EntityBareJid memberJid = null;
                            try {
                                memberJid = JidCreate.entityBareFrom(memberIds+"@im.example");
                            } catch (XmppStringprepException e) {
                                e.printStackTrace();
                            }

                            Chat newGroupChat = chatManager.chatWith(memberJid);

                                try {
                                    newGroupChat.send(group_message);
                                    ExtraClass.console("room members => " + memberIds);
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                        }
                    }
                    while (c.moveToNext());
                }
                c.close();
                db.close();
            }
        }
    }

    /**
     * Builds the JSON body that the stanza filter parses on the receiving side, with the keys id,
     * name, pic, post, img, time, _id, jid, key, anon and sms. name is lowercased, pic comes from
     * the stored profile picture preference, img is always empty, time comes from
     * ExtraClass.timestamp() and jid is a fresh random string. Each put has its own try, so a
     * failure on one key leaves the other keys in place. The receiver takes the sender id from the
     * stanza's from address, not from the "id" key.
     */
    public static String makeJsonString(String id, String MyName, String post, String _id, String xmppid, String chatkey, String smsleft, String anonname) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonObject.put("name", MyName.toLowerCase());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("pic", propicLink);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("post", post);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("img", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("time", ExtraClass.timestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("_id", _id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("jid", ExtraClass.randomString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("key", chatkey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("anon", anonname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("sms", smsleft);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }


    /**
     * Resends every database row whose status is "pending", and is called from the authenticated
     * callback after each login or resumed session. Rows whose column 8 (io) is "3" belong to
     * groups and go out as "5"; all others go out as direct "2" messages to the contact in column
     * 0. Rows stay pending until the acknowledgement listener in sendSMS2Device clears them, so a
     * row can be resent on each authentication until the server acknowledges it.
     */
    public void getPendingSMS() {
        String id = "";
        String name, time, post, img, keychat, chat_io, chat_smsleft, chat_anonname;

        MyDatabase db = new MyDatabase(getXmppServiceStatic());
        db.open();
        Cursor c = db.getSMSByStatus("pending");
        if (c.moveToFirst()) {
            do {
                // Column layout as read here: 0 contact id, 1 name, 2 image, 3 text, 5 time, 7
                // chat key, 8 io, 9 remaining count, 10 anonymous name.
                id = c.getString(0);
                name = c.getString(1);
                img = c.getString(2);
                post = c.getString(3);
                time = c.getString(5);
                keychat = c.getString(7);
                chat_io = c.getString(8);
                chat_smsleft = c.getString(9);
                chat_anonname = c.getString(10);
                // Long.valueOf throws NumberFormatException when the stored time is not a plain
                // number.
                long mtime = Long.valueOf(time);

                pendingSendCounter++;

                if (chat_io.equals("3")) {

                    sendSMS2Device(id, wemapinId, wemapinName, post, jid, "5", keychat, chat_smsleft, chat_anonname);
                }
                else {
                    sendSMS2Device(id, wemapinId, wemapinName, post, jid, "2", keychat, chat_smsleft, chat_anonname);
                }
                ExtraClass.console("pending message => " + post);
                pendingSendCounter = 0;
            }
            while (c.moveToNext());
        }

        c.close();
        db.close();
    }

    @Override
    public void onCreate() {

        // Registers serviceReceiver for "ToService" intents. onDestroy unregisters it, so the two
        // calls must stay paired.
        if(serviceReceiver != null) {
            IntentFilter filter = new IntentFilter(ACTION_STRING_SERVICE);
            registerReceiver(serviceReceiver, filter);
        }

        // Must come before any listener or timer callback that calls getXmppServiceStatic.
        xmppServiceStatic = this;

        // Login credentials are read from preferences again here, not taken from the static
        // fields. The user name is the "id" preference and the password is "jpass".
        final String userid = ExtraClass.getStringPref("id", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
        String password = ExtraClass.getStringPref("jpass", Anon.getStaticAppContext(), Context.MODE_PRIVATE);

        // the configuration below needs the resolved address
        try {
            // get() makes onCreate wait until InetAsync's background lookup has finished. A failed
            // lookup is only printed, and the configuration is built with whatever xmppInetAddress
            // holds.
            new InetAsync().execute().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        try {
            // TLS is required on port 5222, and the resource is "mobile". The builder can throw
            // XmppStringprepException; then config keeps its previous value.
            config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(userid, password)
                    .setXmppDomain("im.example")
                    .setHostAddress(xmppInetAddress)
                    .setHost("xmpp.im.example")
                    .setPort(5222)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setResource("mobile")
                    .build();
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        // Stream management lets the server acknowledge stanzas, which the "2" and "5" listeners
        // depend on. Resumption with a preferred 300-second window lets a dropped session
        // continue; authenticated then reports resumed as true.
        connection = new XMPPTCPConnection(config);
        connection.setUseStreamManagement(true);
        connection.setPreferredResumptionTime(300);
        connection.setUseStreamManagementResumption(true);

        multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
        // Handles a room invitation from another user. The reason text is the JSON built by the
        // creategroup and addmembers tasks, with groupid, groupsubject, group_occupants and
        // group_admin. The listener adds the admin and each occupant to the local member table if
        // they are missing, stores a "New member joined this group." entry, clears the "g"+room
        // preference, tells the UI or notifies, and finally joins the room under this user's id. A
        // JSONException stops the parsing, but the entry, notification and join still happen, with
        // empty room id and subject if parsing failed early.
        multiUserChatManager.addInvitationListener(new InvitationListener() {
            @Override
            public void invitationReceived(final XMPPConnection conn, final MultiUserChat room, EntityJid inviter, final String reason, String password, Message message, MUCUser.Invite invitation) {
                String roomid = "";
                String roomSubject = "";
                final MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
                db.open();
                JSONObject inviteJsonObject = null;
                try {
                    inviteJsonObject = new JSONObject(reason);

                    roomid = inviteJsonObject.getString("groupid");
                    roomSubject = inviteJsonObject.getString("groupsubject");
                    String occupants_id = inviteJsonObject.getString("group_occupants");
                    String group_admin = inviteJsonObject.getString("group_admin");

                    // Membership is checked for the admin derived from the room name, while the
                    // row inserted names the admin from the invitation.
                    if (db.isGroupMember(roomid, ExtraClass.getAdminFromRoomName(roomid)) < 1) {
                        db.insertGroupMember(roomid, group_admin, "admin");
                    }

                    JSONArray occupantsArray = new JSONArray();
                    try {
                        // group_occupants arrives as a string and is parsed again as a JSON array.
                        // If that fails, the empty array leaves the loop with nothing to add.
                        occupantsArray = new JSONArray(occupants_id);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    for (int i=0; i < occupantsArray.length(); i++) {
                        if (db.isGroupMember(roomid, occupantsArray.getString(i)) < 1) {
                            db.insertGroupMember(roomid, occupantsArray.getString(i), "member");
                        }
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                ExtraClass.console("XMPP invitation " + reason);
                // A system entry with io "3", which the group paths use, and the subject in the
                // anonymous-name slot.
                db.insertMessage(userid, "", "", "New member joined this group.", "", String.valueOf((System.currentTimeMillis()/1000)), "1", roomid, "3", "0", roomSubject);
                db.close();

                // The stanza filter stores incoming "5" group messages only while "g"+chatkey is
                // empty, so this reset re-enables storage for the room.
                ExtraClass.storeStringPref("g"+roomid, "", getApplicationContext(), Context.MODE_PRIVATE);

                // When the main screen is bound and on tab 2, only a broadcast goes out. Otherwise
                // the notification fields are set for a "group" target before notificates reads
                // them.
                if (MainActivity.mBound && MainActivity.TAB_NUMBER == 2) {
                    updateMyActivity(getXmppServiceStatic().getApplicationContext(), roomid, roomSubject, "", "", "", String.valueOf((System.currentTimeMillis()/1000)), "1", "3", "0");
                }
                else {
                    PENDING_INTENT = "group";
                    NOTIF_CHATKEY = roomid;
                    CHAT_USER_ID = roomid;
                    CHAT_USER_NAME = roomSubject;

                    getXmppServiceStatic().notificates(roomSubject, "New member joined this group.");
                }


                Resourcepart myResourcePart = null;
                try {
                    // The nickname in the room is the user id. If Resourcepart.from fails, join
                    // gets null.
                    myResourcePart = Resourcepart.from(userid);
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
                try {
                    room.join(myResourcePart);
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (MultiUserChatException.NotAMucServiceException e) {
                    e.printStackTrace();
                }

            }
        });

        ServerPingWithAlarmManager.getInstanceFor(connection).isEnabled();
        // Pings the server every 300 seconds. On failure the listener starts the service if it is
        // not running and drops the connection. The "connect" task it then starts does nothing, so
        // the timer's next tick, within five seconds, reconnects and logs in.
        PingManager.getInstanceFor(connection).setPingInterval(300);

        PingManager.getInstanceFor(connection).registerPingFailedListener(new PingFailedListener() {
            @Override
            public void pingFailed() {
                ExtraClass.console("xmpp ping failed");

                if (!ExtraClass.isMyServiceRunning(XMPPService.class)) {
                    Intent intent = new Intent(XMPPService.this, XMPPService.class);
                    startService(intent);
                }

                if (connection.isConnected()) {
                    connection.disconnect();
                }
                XMPPAsync connecting = new XMPPAsync("connect");
                connecting.execute();
            }
        });

        // Smack's own reconnection runs alongside the timer's connect and login attempts; both act
        // on the same connection.
        ReconnectionManager.getInstanceFor(connection)
                .enableAutomaticReconnection();

        // The filter is used as a hook: accept runs for each incoming stanza, does all the
        // processing itself, and always returns false, so the collector never queues anything.
        // Processing happens on Smack's receiving thread, and only stanzas whose class is Message
        // or LastActivity are handled.
        connection.createStanzaCollector(new StanzaFilter() {
            @Override
            public boolean accept(Stanza stanza) {
                ExtraClass.console("XMPP stanza " + stanza.getClass().getSimpleName() + " " + stanza.toXML().toString());
                // The Java class name serves as the type: Message becomes "message", and the
                // last-activity reply becomes "lastactivity".
                String StanzaTypeName = stanza.getClass().getSimpleName().toLowerCase();

                if (StanzaTypeName.equalsIgnoreCase("message") || StanzaTypeName.equalsIgnoreCase("lastactivity")) {

                    boolean isBodyMessage = false;
                    String storedMessage = "";

                    // A "chat" update for the open conversation is sent only for messages from
                    // someone else whose stanza id equals the open chat's key and whose XML
                    // contains type='chat', as the bodyless "14" notice does.
                    if (stanza.getFrom() != null && !StanzaTypeName.equalsIgnoreCase("lastactivity")) {

                        String smsFromID = stanza.getFrom().toString().replaceAll("@(.)*", "");
                        String smsToID = stanza.getTo().toString().replaceAll("@(.)*", "");

                        if (ChatActivity.mBound && ChatActivity.CHAT_KEY != null && ChatActivity.CHAT_KEY.equalsIgnoreCase(stanza.getStanzaId())) {
                            if (!smsFromID.equalsIgnoreCase(wemapinId) && !smsFromID.equals(smsToID)) {
                                if (stanza.toXML().toString().contains("type='chat'")) {
                                    updateChatActivity(getXmppServiceStatic(), smsFromID, String.valueOf((System.currentTimeMillis() / 1000)), "chat");
                                }
                            }
                        }
                    }

                    // The stanza is serialized and walked with a pull parser. A <body> start tag
                    // sets a flag, the next text event is stored and the flag is cleared, so with
                    // several bodies the last one wins. A <query> start tag comes from a
                    // last-activity reply.
                    XmlPullParserFactory factory = null;
                    try {
                        factory = XmlPullParserFactory.newInstance();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = null;
                    try {
                        xpp = factory.newPullParser();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }

                    try {
                        xpp.setInput(new StringReader(stanza.toXML().toString()));
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }

                    int eventType = 0;

                    try {
                        eventType = xpp.getEventType();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_DOCUMENT) {
                            System.out.println("XMPP Start document");
                        } else if (eventType == XmlPullParser.START_TAG) {
                            if (xpp.getName().equalsIgnoreCase("body")) {
                                isBodyMessage = true;
                            }
                            System.out.println("XMPP Start tag " + xpp.getName());

                            if (xpp.getName().equalsIgnoreCase("query")) {

                                String smsFromID = stanza.getFrom().toString().replaceAll("@(.)*", "");
                                // The first attribute of <query> is taken as the last-active
                                // value. The update is broadcast only if the open chat's profile
                                // is this sender and the sender is not this user. Its id is the
                                // full from address, not the stripped local part.
                                String lastActiveTime = xpp.getAttributeValue(0);
                                if (lastActiveTime != null) {
                                    if (ChatActivity.mBound) {
                                        if (ChatActivity.PROFILEID != null && ChatActivity.PROFILEID.equalsIgnoreCase(smsFromID)) {
                                            if (!smsFromID.equalsIgnoreCase(wemapinId)) {
                                                updateChatActivity(getXmppServiceStatic(), stanza.getFrom().toString(), lastActiveTime, "lastactivity");
                                            }
                                        }
                                    }
                                }

                            }

                        } else if (eventType == XmlPullParser.END_TAG) {
                            System.out.println("XMPP End tag " + xpp.getName());
                        } else if (eventType == XmlPullParser.TEXT) {
                            if (isBodyMessage) {
                                System.out.println("XMPP Text " + xpp.getText());
                                storedMessage = xpp.getText();
                                isBodyMessage = false;
                            }
                        }
                        try {
                            eventType = xpp.next();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    System.out.println("XMPP End document");

                    // Only stanzas with a non-empty body get here, and the body must be the JSON
                    // from makeJsonString. getString throws on the first missing key, which leaves
                    // that field and all later ones empty. io is "3" for group messages ("5").
                    // Otherwise it is "0" when the part of the chat key before the first "_" is
                    // this user's id, else "1". With key "100_200", user 100 gets io "0" and user
                    // 200 gets "1".
                    if (!storedMessage.isEmpty()) {
                        String id = "";
                        String name = "";
                        String pic = "";
                        String post = "";
                        String img = "";
                        String time = "";
                        String _id = "";
                        String chatkey = "";
                        String io = "";
                        String smsleft = "";
                        String anonymous_name = "";

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(storedMessage);
                            id = stanza.getFrom().toString().replaceAll("@(.)*", "");
                            name = jsonObject.getString("name");
                            pic = jsonObject.getString("pic");
                            post = jsonObject.getString("post");
                            img = jsonObject.getString("img");
                            time = jsonObject.getString("time");
                            _id = jsonObject.getString("_id");
                            // The random jid value is read only so that a body without it counts
                            // as malformed and stops the parse here.
                            jsonObject.getString("jid");
                            chatkey = jsonObject.getString("key");
                            if (_id.equals("5")) {
                                io = "3";
                            } else if (chatkey.split("_")[0].equals(wemapinId)){
                                io = "0";
                            }
                            else {
                                io = "1";
                            }

                            smsleft = jsonObject.getString("sms");
                            anonymous_name = jsonObject.getString("anon");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ExtraClass.console(chatkey + " " + anonymous_name + " " + io + " "+ smsleft);

                        // A new direct message from someone else: it is stored, notified or
                        // broadcast depending on APP_STATE, then answered with a "3" receipt.
                        if (_id.equalsIgnoreCase("2")) {

                            if (!id.equalsIgnoreCase(wemapinId)) {
                                MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
                                db.open();
                                db.insertMessage(id, name, pic, post, img, time, "1", chatkey, io, smsleft, anonymous_name);
                                if (db.duplicateMessageCheck(id, time) < 1) {
                                }

                                // On the home screen a notification is skipped only when the
                                // visible tab matches the message's io (tab 0 with io "0", tab 1
                                // with io "1"). The broadcast to the main screen is sent in every
                                // case. With tab 1 showing and io "1", only the broadcast happens.
                                if (ExtraClass.APP_STATE.equalsIgnoreCase("home")) {

                                    // The notification title is the sender's name when this user's
                                    // id starts the chat key, otherwise the anonymous name.
                                    if (!(MainActivity.TAB_NUMBER == 0 && io.equals("0")) &&
                                            !(MainActivity.TAB_NUMBER == 1 && io.equals("1"))) {

                                        String isGetNotif = ExtraClass.getStringPref("notification", getXmppServiceStatic().getApplicationContext(), Context.MODE_PRIVATE);
                                        // Notifications are shown unless the "notification"
                                        // preference is exactly "false".
                                        if (!isGetNotif.equals("false")) {
                                            PENDING_INTENT = "chat";
                                            NOTIF_CHATKEY = chatkey;
                                            CHAT_USER_ID = id;
                                            if (chatkey.split("_")[0].equals(wemapinId)) {
                                                CHAT_USER_NAME = name;
                                            }
                                            else {
                                                CHAT_USER_NAME = anonymous_name;
                                            }
                                            CHAT_USER_PIC = pic;

                                            getXmppServiceStatic().notificates(CHAT_USER_NAME, post);
                                        }
                                    }

                                    updateMyActivity(getXmppServiceStatic().getApplicationContext(), id, name, pic, post, img, time, _id, io, smsleft);
                                } else if (ExtraClass.APP_STATE.equalsIgnoreCase("chat")) {
                                    if (ChatActivity.PROFILEID != null && ChatActivity.PROFILEID.equalsIgnoreCase(id)
                                            && ChatActivity.CHAT_KEY != null && ChatActivity.CHAT_KEY.equalsIgnoreCase(chatkey)) {
                                        updateMyActivity(getXmppServiceStatic().getApplicationContext(), id, name, pic, post, img, time, _id, io, smsleft);
                                    } else {
                                        String isGetNotif = ExtraClass.getStringPref("notification", getXmppServiceStatic().getApplicationContext(), Context.MODE_PRIVATE);
                                        if (!isGetNotif.equals("false")) {
                                            PENDING_INTENT = "chat";
                                            NOTIF_CHATKEY = chatkey;
                                            CHAT_USER_ID = id;

                                            if (chatkey.split("_")[0].equals(wemapinId)) {
                                                CHAT_USER_NAME = name;
                                            }
                                            else {
                                                CHAT_USER_NAME = anonymous_name;
                                            }

                                            CHAT_USER_PIC = pic;

                                            getXmppServiceStatic().notificates(CHAT_USER_NAME, post);
                                        }
                                    }
                                } else {
                                    String isGetNotif = ExtraClass.getStringPref("notification", getXmppServiceStatic().getApplicationContext(), Context.MODE_PRIVATE);
                                    if (!isGetNotif.equals("false")) {
                                        PENDING_INTENT = "chat";
                                        NOTIF_CHATKEY = chatkey;
                                        CHAT_USER_ID = id;
                                        if (chatkey.split("_")[0].equals(wemapinId)) {
                                            CHAT_USER_NAME = name;
                                        }
                                        else {
                                            CHAT_USER_NAME = anonymous_name;
                                        }
                                        CHAT_USER_PIC = pic;

                                        getXmppServiceStatic().notificates(CHAT_USER_NAME, post);
                                    }
                                }
                                // The "3" receipt goes back to the sender with the same chat key
                                // and an empty name and text. The sender's "3" branch turns it
                                // into the "ack" preference and a "received" update.
                                sendSMS2Device(id, wemapinId, "", "", jid, "3", chatkey, smsleft, anonymous_name);
                                db.close();
                                LASTSMSID = id;
                                LASTSMSTIME = time;
                            }
                        } else if (_id.equalsIgnoreCase("3")) {
                            if (!id.equalsIgnoreCase(wemapinId)) {
                                ExtraClass.storeStringPref("ack"+chatkey, "ack", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
                                if (ChatActivity.mBound) {
                                    if (ChatActivity.CHAT_KEY != null && ChatActivity.CHAT_KEY.equalsIgnoreCase(chatkey)) {
                                        updateChatActivity(getXmppServiceStatic(), id, String.valueOf((System.currentTimeMillis() / 1000)), "received");
                                    }
                                }
                            }
                        } else if (_id.equalsIgnoreCase("4")) {

                            if (!id.equalsIgnoreCase(wemapinId)) {
                                ExtraClass.storeStringPref("rev"+chatkey, "rev", getXmppServiceStatic(), Context.MODE_PRIVATE);
                                if (ChatActivity.mBound) {
                                    if (ChatActivity.CHAT_KEY != null && ChatActivity.CHAT_KEY.equalsIgnoreCase(chatkey)) {
                                        if (!id.equalsIgnoreCase(wemapinId)) {
                                            updateChatActivity(getXmppServiceStatic(), id, String.valueOf((System.currentTimeMillis() / 1000)), "revealed");
                                        }
                                    }
                                }
                            }
                        } else if (_id.equalsIgnoreCase("5")) {

                            if (!id.equalsIgnoreCase(wemapinId)) {

                                if (ExtraClass.getStringPref("g"+chatkey, Anon.getStaticAppContext(), Context.MODE_PRIVATE).isEmpty()) {
                                    MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
                                    db.open();
                                    db.insertMessage(id, name, pic, post, "", time, "1", chatkey, "3", "0", anonymous_name);
                                    db.close();

                                    String isGetNotif = ExtraClass.getStringPref("notification", getXmppServiceStatic().getApplicationContext(), Context.MODE_PRIVATE);
                                    if (ExtraClass.APP_STATE.equalsIgnoreCase("home")) {
                                        // On the home screen a broadcast replaces the notification
                                        // only when tab 2 is showing and io is "3". In the
                                        // notification on this screen, the text of
                                        // R.string.contact_replace_string is removed from the
                                        // post; the other branches show the post unchanged.
                                        if (MainActivity.TAB_NUMBER == 2 && io.equals("3")) {
                                            updateMyActivity(getXmppServiceStatic().getApplicationContext(), id, name, pic, post, img, time, _id, io, smsleft);
                                        } else {
                                            if (!isGetNotif.equals("false")) {
                                                PENDING_INTENT = "group";
                                                NOTIF_CHATKEY = chatkey;
                                                CHAT_USER_ID = chatkey;
                                                CHAT_USER_NAME = anonymous_name;
                                                post = post.replace(getXmppServiceStatic().getString(R.string.contact_replace_string), "");
                                                getXmppServiceStatic().notificates(anonymous_name, post);
                                            }
                                        }
                                    } else if (ExtraClass.APP_STATE.equalsIgnoreCase("chat")) {
                                        // In a chat screen, messages for the open group key are
                                        // broadcast and any other key notifies. In other app
                                        // states the code only notifies. All group notifications
                                        // open the "group" target with the key as id.
                                        if (ChatActivity.CHAT_KEY != null && ChatActivity.CHAT_KEY.equalsIgnoreCase(chatkey)) {
                                            updateMyActivity(getXmppServiceStatic().getApplicationContext(), id, name, pic, post, img, time, _id, io, smsleft);
                                        }
                                        else {
                                            if (!isGetNotif.equals("false")) {
                                                PENDING_INTENT = "group";
                                                NOTIF_CHATKEY = chatkey;
                                                CHAT_USER_ID = chatkey;
                                                CHAT_USER_NAME = anonymous_name;
                                                getXmppServiceStatic().notificates(anonymous_name, post);
                                            }
                                        }
                                    } else {
                                        if (!isGetNotif.equals("false")) {
                                            PENDING_INTENT = "group";
                                            NOTIF_CHATKEY = chatkey;
                                            CHAT_USER_ID = chatkey;
                                            CHAT_USER_NAME = anonymous_name;
                                            getXmppServiceStatic().notificates(anonymous_name, post);
                                        }
                                    }
                                }

                                LASTSMSID = id;
                                LASTSMSTIME = time;
                            }
                        } else if (_id.equalsIgnoreCase("6")) {

                            if (!id.equalsIgnoreCase(wemapinId)) {
                                MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
                                db.open();
                                db.deleteGroupMember(chatkey, id);
                                db.insertMessage(id, name, pic, name + " left this group.", "", String.valueOf((System.currentTimeMillis()/1000)), "1", chatkey, "3", "0", anonymous_name);
                                db.close();
                            }
                        }
                    }
                }
                // Returning false keeps the collector's queue empty; see the filter above.
                return false;
            }
        });

        connection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connected(XMPPConnection connection) {
                ExtraClass.console("xmpp connected");
            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                // On the first authentication, while auth is still empty, the "stat" and "auth"
                // preferences are stored and the static field is updated. After every
                // authentication, including a resumed session, pending rows are resent through
                // getPendingSMS.
                if (!ExtraClass.APP_STATE.isEmpty()) {
                }
                if (auth.isEmpty()) {
                    ExtraClass.storeStringPref("stat", "login", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
                    ExtraClass.storeStringPref("auth", "done", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
                    auth = "done";
                }
                getPendingSMS();
            }

            @Override
            public void connectionClosed() {
                ExtraClass.console("xmpp connectionClosed");

            }

            @Override
            public void connectionClosedOnError(Exception e) {
                ExtraClass.console("xmpp connectionClosedOnError");

                // Only an error whose message contains "Parser got END_DOCUMENT" gets special
                // handling: disconnect, then restartServiceAlarm, which schedules a fresh service
                // and stops this one. Other errors are left to the ReconnectionManager and the
                // timer.
                if (e.getMessage() != null && e.getMessage().contains("Parser got END_DOCUMENT")) {
                    ExtraClass.console("xmpp not parsing");
                    connection.disconnect();
                    getXmppServiceStatic().restartServiceAlarm();

                }

            }

            @Override
            public void reconnectionSuccessful() {
                ExtraClass.console("xmpp reconnectionSuccessful");
            }


            @Override
            public void reconnectingIn(int seconds) {
                ExtraClass.console("xmpp reconnecting");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                ExtraClass.console("xmpp reconnectionFailed ");
            }
        });


        // The timer starts at once and repeats every 5000 ms on its own thread, so blocking Smack
        // calls are acceptable here. When connected and not yet registered (auth empty), it
        // creates the account in-band from jid and jpass, marks auth done and disconnects, and the
        // next tick reconnects and logs in. When connected but unauthenticated, it logs in. When
        // disconnected, it connects and then logs in within the same tick. A runtime exception
        // escaping run stops java.util.Timer's thread and every later tick.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (connection.isConnected()) {
                    ExtraClass.console("XMPP Connected auth " + connection.isAuthenticated() + " " + jid);

                    if (auth.isEmpty()) {

                        try {
                            // Allows AccountManager to send the registration request even if the
                            // connection does not count as secure.
                            AccountManager.sensitiveOperationOverInsecureConnectionDefault(true);

                            Localpart localpart = null;
                            try {
                                localpart = Localpart.from(jid);
                            } catch (XmppStringprepException e) {
                                e.printStackTrace();
                            }
                            try {
                                AccountManager.getInstance(connection).createAccount(localpart, jpass);
                                ExtraClass.console("XMPP account successfully created" );
                                ExtraClass.storeStringPref("stat", "login", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
                                ExtraClass.storeStringPref("auth", "done", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
                                auth = "done";
                                connection.disconnect();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    } else if (!connection.isAuthenticated() && !jid.isEmpty() && !jpass.isEmpty()){
                        ExtraClass.console("xmpp " + connection.getStreamId() + connection.getLastStanzaReceived() );
                        try {
                            connection.login();
                        } catch (XMPPException e) {
                            e.printStackTrace();
                        } catch (SmackException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    ExtraClass.console("XMPP timer - not Connected");
                    try {
                        connection.connect();
                    } catch (SmackException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Login is tried in the same tick only if connect() left the connection up and
                    // both jid and jpass are non-empty.
                    if (!connection.isAuthenticated() && !jid.isEmpty() && !jpass.isEmpty() && connection.isConnected()) {

                        try {
                            connection.login();
                            ExtraClass.console("XMPP login successful." + jid);
                        } catch (XMPPException e) {
                            e.printStackTrace();
                        } catch (SmackException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 0, 5000);

    }



    /**
     * Returns the instance stored by the latest onCreate, or null before any has run.
     */
    public static XMPPService getXmppServiceStatic() {
        return  xmppServiceStatic;
    }


    /**
     * When the app's task is removed, the service announces itself as away (available type with
     * away mode, a timestamp as status, priority 1), disconnects, and schedules its own restart.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Presence presence = new Presence(Presence.Type.available, ExtraClass.timestamp(), 1, Presence.Mode.away);
        try {
            try {
                connection.sendStanza(presence);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (connection.isConnected()) {
            connection.disconnect();
        }
        restartServiceAlarm();
    }

    /**
     * Uses request code 0 with FLAG_UPDATE_CURRENT and cancels first, so at most one restart alarm
     * is pending. The RTC_WAKEUP alarm fires 500 ms later and starts the service again. Stopping
     * the service runs onDestroy, which cancels the timer and disconnects, and the restarted
     * instance's onCreate builds a new connection in the static field.
     */
    public void restartServiceAlarm() {
        // schedule a restart of this service, then stop the current instance
        Intent iHeartBeatService = new Intent(this, XMPPService.class);
        PendingIntent piHeartBeatService
                = PendingIntent.getService(this, 0, iHeartBeatService, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(piHeartBeatService);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, piHeartBeatService);

        stopSelf();
        getXmppServiceStatic().stopService(new Intent(getXmppServiceStatic(), XMPPService.class));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The "connect" task does nothing, so each start only creates a no-op task. The timer
        // started in onCreate does the connecting.
        XMPPAsync connecting = new XMPPAsync("connect");
        connecting.execute();

        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and so rebuilds the connection.
        return START_STICKY;
    }


    /**
     * The fields are set before the task is constructed because the task copies them in its field
     * initializer. Two calls in a row therefore each send their own values. The task sends only
     * while the connection is connected and authenticated; otherwise this call sends nothing.
     */
    public void methodForMessage(String message, String userJid, String _idNum, String chat_key, String sms_left, String anon_name) {
        MESSAGE = message;
        SEND2JID = userJid;
        _IDNUM = _idNum;
        CHATKEY = chat_key;
        LEFTSMS = sms_left;
        ANON_CHATNAME = anon_name;

        XMPPAsync connecting = new XMPPAsync("message");
        connecting.execute();
    }

    /**
     * Reuses the message task with _id "14". The other message fields keep earlier values, which
     * the "14" path in sendSMS2Device does not read.
     */
    public void sendTyping(String chatKey, String userJid) {
        CHATKEY = chatKey;
        SEND2JID = userJid;
        _IDNUM = "14";

        XMPPAsync connecting = new XMPPAsync("message");
        connecting.execute();
    }

    /**
     * Sends an available presence with available mode, the counterpart of the away presence sent
     * in onTaskRemoved.
     */
    public void makeUserOnline() {
        XMPPAsync connecting = new XMPPAsync("userstatus");
        connecting.execute();
    }

    public void getRooms() {
        XMPPAsync connecting = new XMPPAsync("getrooms");
        connecting.execute();
    }

    /**
     * The last-activity reply is not read by the task. It reaches the stanza filter as a
     * "lastactivity" stanza, which broadcasts it if the open chat shows that profile.
     */
    public void methodGetPresence(String id) {
        IDPRESENCE = id;
        XMPPAsync connecting = new XMPPAsync("getpresence");
        connecting.execute();
    }


    /**
     * The group id becomes the room's local part at the conference domain and the creator's
     * nickname. The occupant list is kept by reference, and the task reads these fields only when
     * it runs, so a later group call made before then replaces them.
     */
    public void methodCreateGroup(String groupName, String subject, List<Jid> occupants) {
        GROUP_ID = groupName;
        GROUP_SUBJECT = subject;
        OCCUPANTS_LIST = occupants;
        XMPPAsync connecting = new XMPPAsync("creategroup");
        connecting.execute();
    }

    public void methodAddGroupMembers(String groupName, String subject, List<Jid> occupants) {
        GROUP_ID = groupName;
        GROUP_SUBJECT = subject;
        OCCUPANTS_LIST = occupants;
        XMPPAsync connecting = new XMPPAsync("addmembers");
        connecting.execute();
    }

    /**
     * Joins the room GROUP_ID at the conference domain with this user's id as nickname.
     */
    public void joinRoom(String roomName) {
        GROUP_ID = roomName;
        XMPPAsync connecting = new XMPPAsync("joinroom");
        connecting.execute();
    }


    @Override
    public IBinder onBind(Intent intent) {
        ExtraClass.console("xmpp onBind method called");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ExtraClass.console("XMPP Service onUnbind");
        // Returns false, as mAllowRebind is never set.
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
        ExtraClass.console("XMPP Service onRebind");
    }


    @Override
    public void onDestroy() {
        ExtraClass.console("XMPP Service destroyed");
        // Cancels the five-second timer and closes the connection. The static connection object
        // stays referenced until the next onCreate replaces it.
        timer.cancel();
        if (connection.isConnected()) {
            connection.disconnect();
        }
        unregisterReceiver(serviceReceiver);
    }

    public void notificates(String title, String content) {

        // The second argument is the notification channel id, which is used on Android 8.0 and
        // later. Maximum priority is set only from API 16 on.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Notification cancelled.")
                .setSmallIcon(R.drawable.ic_message_white_24dp)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(content));
        if (Build.VERSION.SDK_INT >= 16) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        // The random number is the PendingIntent request code, so each notification keeps its own
        // extras instead of FLAG_UPDATE_CURRENT overwriting an earlier one. The shown notification
        // id is NOTIFICATION_ID.
        int notification_id = ExtraClass.randomInt();
        Intent targetIntent;
        // "chat" and "group" both open ViewPagerActivity with the same extras and differ only in
        // notificationtype. Any other value opens MainActivity with "home".
        if (PENDING_INTENT.equalsIgnoreCase("chat")) {
            targetIntent = new Intent(getApplicationContext(), ViewPagerActivity.class);
            targetIntent.putExtra("notificationtype", "chat");
            targetIntent.putExtra("id", CHAT_USER_ID);
            targetIntent.putExtra("name", CHAT_USER_NAME);
            targetIntent.putExtra("pic", CHAT_USER_PIC);
            targetIntent.putExtra("chatkey", NOTIF_CHATKEY);
        } else if (PENDING_INTENT.equalsIgnoreCase("group")) {
            targetIntent = new Intent(getApplicationContext(), ViewPagerActivity.class);
            targetIntent.putExtra("notificationtype", "group");
            targetIntent.putExtra("id", CHAT_USER_ID);
            targetIntent.putExtra("name", CHAT_USER_NAME);
            targetIntent.putExtra("pic", CHAT_USER_PIC);
            targetIntent.putExtra("chatkey", NOTIF_CHATKEY);
        } else {
            targetIntent = new Intent(getApplicationContext(), MainActivity.class);
            targetIntent.putExtra("notificationtype", "home");
        }
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notification_id, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        if (ExtraClass.isNotificationSoundVibrate(getApplicationContext())) {
            if ( System.currentTimeMillis() - PREV_NOTIF_TIME > 2000 ) {
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            }
        }

        // Starting from 1, the calls use 2, then 3, then 1 again, since 3 is greater than 2. A
        // random request code of 3 also resets the counter to 1.
        if (NOTIFICATION_ID > 2) {
            NOTIFICATION_ID = 1;
        }

        else {
            NOTIFICATION_ID++;
        }

        if (notification_id == 3) {
            NOTIFICATION_ID = 1;
        }

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // PREV_NOTIF_TIME below is updated even when notifications are disabled, so the 2000
            // ms sound window also starts from suppressed calls.
            if (ExtraClass.isNotificationEnabled(getApplicationContext())) {
                nManager.notify(NOTIFICATION_ID, builder.build());
            }

            PREV_NOTIF_TIME = System.currentTimeMillis();

    }


    /**
     * Broadcasts a message-list update on the "unique_name" action. The group tasks reuse it with
     * io "3" after creating a room and "4" after each invite, leaving the other fields empty.
     */
    static void updateMyActivity(Context context, String id, String name, String pic, String post, String img, String time, String _id, String io, String smsleft) {
        Intent intent = new Intent("unique_name");
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        intent.putExtra("pic", pic);
        intent.putExtra("post", post);
        intent.putExtra("img", img);
        intent.putExtra("time", time);
        intent.putExtra("_id", _id);
        intent.putExtra("io", io);
        intent.putExtra("smsleft", smsleft);
        context.sendBroadcast(intent);
    }

    /**
     * Uses the same "unique_name" action as updateMyActivity, with id, status and type. Types sent
     * from this class are "sent", "received", "revealed", "chat" and "lastactivity". Nothing is
     * broadcast if any argument is null.
     */
    static void updateChatActivity(Context context, String id, String status, String type) {
        Intent chatIntent = new Intent("unique_name");

        if (id != null && status != null && type != null) {
            chatIntent.putExtra("id", id);
            chatIntent.putExtra("status", status);
            chatIntent.putExtra("type", type);
            context.sendBroadcast(chatIntent);
        }
    }


    private void sendBroadcast() {
        Intent new_intent = new Intent();
        new_intent.setAction(ACTION_STRING_ACTIVITY);
        sendBroadcast(new_intent);
    }

    /**
     * Lets a client bound in the same process get this instance. getService has package access.
     */
    public class LocalBinder extends Binder {
        XMPPService getService() {
            return XMPPService.this;
        }
    }



    /**
     * One background task per command string; doInBackground ignores unknown commands. Only the
     * message fields are copied when the task is made, and every other static is read when the
     * task runs. The task uses the static connection and needs a service that has finished
     * onCreate.
     */
    static class XMPPAsync extends AsyncTask<Void, Void, Void> {

        public String function2do = "";
        // what methodForMessage or sendTyping set, taken when the task is made, before a later call sets others
        final String[] message = {SEND2JID, MESSAGE, _IDNUM, CHATKEY, LEFTSMS, ANON_CHATNAME};

        public  XMPPAsync(String param) {
            function2do = param;
        }

        @Override
        public Void doInBackground(Void... params) {
            if (function2do.equalsIgnoreCase("message")) {
                // The log shows the live SEND2JID, but the send uses the copied values, in the
                // order recipient, text, _id, key, remaining count, anonymous name.
                if (connection.isConnected() && connection.isAuthenticated()) {
                    ExtraClass.console("xmpp message " + SEND2JID);
                    sendSMS2Device(message[0], wemapinId, wemapinName, message[1], jid, message[2], message[3], message[4], message[5]);
                }
            }
            else if (function2do.equalsIgnoreCase("userstatus")) {
                if (connection.isAuthenticated()) {
                    Presence presence = new Presence(Presence.Type.available, ExtraClass.timestamp(), 1, Presence.Mode.available);

                    try {
                        connection.sendStanza(presence);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (function2do.equalsIgnoreCase("connect")) {
                // connecting and login are handled by the service timer
            }
            else if (function2do.equalsIgnoreCase("addmembers")) {

                if (connection.isAuthenticated()) {

                    EntityBareJid mucJid = null;
                    try {
                        mucJid = JidCreate.entityBareFrom(GROUP_ID + "@conference.im.example");
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                    MultiUserChat muc = multiUserChatManager.getMultiUserChat(mucJid);
                    final MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
                    db.open();
                    if (db.isGroupMember(GROUP_ID, ExtraClass.getAdminFromRoomName(GROUP_ID)) < 1) {
                        db.insertGroupMember(GROUP_ID, ExtraClass.getAdminFromRoomName(GROUP_ID), "admin");
                    }
                    for(int i=0; i < OCCUPANTS_LIST.size(); i++) {
                        if (db.isGroupMember(GROUP_ID, OCCUPANTS_LIST.get(i).toString()) < 1) {
                            db.insertGroupMember(GROUP_ID, OCCUPANTS_LIST.get(i).toString(), "member");
                        }

                        EntityBareJid occupant_jid = null;
                        try {
                            occupant_jid = JidCreate.entityBareFrom(OCCUPANTS_LIST.get(i) + "@im.example");
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        }

                        JSONObject inviteJson = new JSONObject();
                        try {
                            inviteJson.put("groupid", GROUP_ID);
                            inviteJson.put("groupsubject", GROUP_SUBJECT);
                            inviteJson.put("group_occupants", OCCUPANTS_LIST);
                            inviteJson.put("group_admin", ExtraClass.getAdminFromRoomName(GROUP_ID));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        try {
                            muc.invite(occupant_jid, inviteJson.toString());

                            if (SearchActivity.mBound) {
                                updateMyActivity(getXmppServiceStatic().getApplicationContext(), GROUP_ID, "", "", "", "", "", "", "4", "" );
                            }

                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    db.close();
                }
            }
            else if (function2do.equalsIgnoreCase("creategroup")) {
                if (connection.isAuthenticated()) {

                    ExtraClass.console("xmpp creating group");

                    EntityBareJid mucJid = null;
                    try {
                        mucJid = JidCreate.entityBareFrom(GROUP_ID + "@conference.im.example");
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                    MultiUserChat muc = multiUserChatManager.getMultiUserChat(mucJid);
                    Resourcepart nickName = null;
                    try {
                        nickName = Resourcepart.from(GROUP_ID);
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }

                    try {
                        muc.create(nickName);
                        MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
                        db.open();
                        db.insertMessage(wemapinId, "", "", "Group created by you." , "", String.valueOf((System.currentTimeMillis()/1000)), "0", GROUP_ID, "3", "0", GROUP_SUBJECT);
                        db.close();

                        if (SearchActivity.mBound) {
                            updateMyActivity(getXmppServiceStatic().getApplicationContext(), GROUP_ID, "", "", "", "", "", "", "3", "");
                        }

                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (MultiUserChatException.MucAlreadyJoinedException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (MultiUserChatException.MissingMucCreationAcknowledgeException e) {
                        e.printStackTrace();
                    } catch (MultiUserChatException.NotAMucServiceException e) {
                        e.printStackTrace();
                    }
                    Form form = null;
                    try {
                        form = muc.getConfigurationForm().createAnswerForm();
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (form != null) {
                        form.setAnswer("muc#roomconfig_roomname", GROUP_SUBJECT);

                        // Set the room to be persistent
                        form.setAnswer("muc#roomconfig_persistentroom", true);
                        // Make the room public
                        form.setAnswer("muc#roomconfig_publicroom", true);
                        try {
                            muc.sendConfigurationForm(form);
                        } catch (SmackException.NoResponseException e) {
                            e.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    final MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
                    db.open();
                    if (db.isGroupMember(GROUP_ID, ExtraClass.getAdminFromRoomName(GROUP_ID)) < 1) {
                        db.insertGroupMember(GROUP_ID, ExtraClass.getAdminFromRoomName(GROUP_ID), "admin");
                    }
                    for(int i=0; i < OCCUPANTS_LIST.size(); i++) {
                        if (db.isGroupMember(GROUP_ID, OCCUPANTS_LIST.get(i).toString()) < 1) {
                            db.insertGroupMember(GROUP_ID, OCCUPANTS_LIST.get(i).toString(), "member");
                        }
                        EntityBareJid occupant_jid = null;
                        try {
                            occupant_jid = JidCreate.entityBareFrom(OCCUPANTS_LIST.get(i) + "@im.example");
                        } catch (XmppStringprepException e) {
                            e.printStackTrace();
                        }

                        JSONObject inviteJson = new JSONObject();
                        try {
                            inviteJson.put("groupid", GROUP_ID);
                            inviteJson.put("groupsubject", GROUP_SUBJECT);
                            inviteJson.put("group_occupants", OCCUPANTS_LIST);
                            inviteJson.put("group_admin", ExtraClass.getAdminFromRoomName(GROUP_ID));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            muc.invite(occupant_jid, inviteJson.toString());
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    db.close();
                }
            }
            else if (function2do.equalsIgnoreCase("joinroom")) {
                if (connection.isAuthenticated()) {

                    ExtraClass.console("xmpp joinning group");

                    EntityBareJid mucJid = null;
                    try {
                        mucJid = JidCreate.entityBareFrom(GROUP_ID + "@conference.im.example");
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                    // Joining needs an authenticated connection. A failed JID or nickname
                    // conversion leaves null for the later calls.
                    MultiUserChat muc2 = multiUserChatManager.getMultiUserChat(mucJid);
                    Resourcepart myResourcePart = null;
                    try {
                        myResourcePart = Resourcepart.from(wemapinId);
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                    try {
                        muc2.join(myResourcePart);
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (MultiUserChatException.NotAMucServiceException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (function2do.equalsIgnoreCase("getrooms")) {
                // Only logs the rooms the server reports for this user, then prints occupant count
                // and subject for one fixed room. Nothing is stored or broadcast.
                if (connection.isAuthenticated()) {
                    MultiUserChatManager man = MultiUserChatManager.getInstanceFor(connection);
                    EntityBareJid user = null;
                    try {
                        user = JidCreate.entityBareFrom(wemapinId + "@im.example");
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }

                    List<EntityBareJid> joinedRooms = null;
                    try {
                        joinedRooms = man.getJoinedRooms(user);
                        ExtraClass.console("getting rooms");
                        for (int i=0; i < joinedRooms.size(); i++) {
                            EntityBareJid element = joinedRooms.get(i);
                            ExtraClass.console("room => " + element.toString());
                        }
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    EntityBareJid groupJid = null;
                    try {
                        groupJid = JidCreate.entityBareFrom("9100000000001500000000@conference.im.example");
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }

                    RoomInfo info = null;
                    try {
                        info = man.getRoomInfo(groupJid);
                        System.out.println("Number of occupants:" + info.getOccupantsCount());
                        System.out.println("Room Subject:" + info.getSubject());
                    } catch (SmackException.NoResponseException e) {
                        e.printStackTrace();
                    } catch (XMPPException.XMPPErrorException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (function2do.equalsIgnoreCase("getpresence")) {
                if (connection.isAuthenticated()) {
                    try {
                        // The returned result is not read; the reply is handled by the stanza
                        // filter.
                        LastActivityManager.getInstanceFor(connection).getLastActivity(JidCreate.from(IDPRESENCE + "@im.example"));
                    } catch (SmackException | XMPPException.XMPPErrorException | InterruptedException | XmppStringprepException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (function2do.equalsIgnoreCase("getcontacts")) {
                // The Runnable's run() is called directly, so the contact scan runs on this task's
                // background thread before doInBackground returns, not on a new thread. Each phone
                // number of each contact that has one is broadcast on "unique_name" with the
                // contact id, name and number.
                ExtraClass.console("xmpp getting contacts");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ContentResolver cr = getXmppServiceStatic().getContentResolver();
                        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                                null, null, null, null);
                        if (cur.getCount() > 0) {
                            while (cur.moveToNext()) {
                                String id = cur.getString(
                                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                                String name = cur.getString(cur.getColumnIndex(
                                        ContactsContract.Contacts.DISPLAY_NAME));

                                if (Integer.parseInt(cur.getString(
                                        cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                    Cursor pCur = cr.query(
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                            new String[]{id}, null);
                                    while (pCur.moveToNext()) {
                                        String contactNumber = pCur.getString(pCur.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        ExtraClass.console(name+" => "+contactNumber);

                                        Intent intent = new Intent("unique_name");
                                        intent.putExtra("id", id);
                                        intent.putExtra("name", name);
                                        intent.putExtra("phoneno", pCur.getString(pCur.getColumnIndex(
                                                ContactsContract.CommonDataKinds.Phone.NUMBER)));
                                        getXmppServiceStatic().sendBroadcast(intent);
                                    }
                                    pCur.close();
                                }
                            }
                        }
                    }
                }).run();


            }
            return null;
        }
    }

    /**
     * Resolves the server host name on a background thread, because Android does not allow network
     * lookups on the main thread. onCreate waits for it with get(). On UnknownHostException the
     * static address is left as it was.
     */
    static class InetAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                xmppInetAddress = InetAddress.getByName("xmpp.im.example");
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
