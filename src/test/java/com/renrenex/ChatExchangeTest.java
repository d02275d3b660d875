/*
 * End-to-end test against a live XMPP server: the app signs in as one number while a second Smack
 * connection plays the peer. It sends a message from ChatActivity, checks the JSON body the peer
 * receives, then sends back a type "3" body and a type "2" body. It follows the per-key "ack"
 * preference and ChatActivity.SMS_ACK from "sent" to "ack", and checks that the reply is stored
 * and shown in the open chat.
 */
package com.renrenex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatExchangeTest {

    @Test
    public void messageGetsBothTicksAndTheReplyShowsInTheOpenChat() throws Exception {
        String a = TestSupport.newNumber(), b = TestSupport.newNumber(), key = a + "_" + b + "_1";
        TestSupport.signedInApp(a, "Alice", "verified");
        XMPPTCPConnection peer = TestSupport.peer(b);
        // Keeps only messages with a body, so bodyless typing notices from the app do not reach
        // this collector.
        StanzaCollector inbox = peer.createStanzaCollector(s -> s instanceof Message && ((Message) s).getBody() != null);
        TestSupport.startService();
        TestSupport.waitForLogin();
        MyDatabase db = new MyDatabase(TestSupport.app()).open();
        db.insertMapuser(b, "Bob", "", "", "Fan", "10", "", "1", "5", key, "");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(TestSupport.app(), ChatActivity.class).putExtra("chatkey", key)).setup().get();
        // Sending needs both a live service binding and the peer marked "registered", which the
        // service writes as it runs.
        TestSupport.waitFor(() -> ChatActivity.mBound && ExtraClass.getStringPref("r" + b, TestSupport.app(), 0).equals("registered"), 10000);

        chat.typeEditText.setText("hello bob");
        chat.sendMessage(null);
        // The messages-left counter drops from 10 to 9 as soon as the message is sent.
        assertEquals("9", chat.smsLeftTextView.getTitle().toString());
        Message got = inbox.nextResultOrThrow();
        JSONObject body = new JSONObject(got.getBody());
        assertEquals(key, got.getStanzaId());
        // The peer sees a body with "_id" "2", the sender's id, the text, the chat key, the new
        // count 9 and the anonymous name "Fan"; the stanza id is also the chat key.
        assertEquals("2 " + a + " hello bob " + key + " 9 Fan", body.getString("_id") + " " + body.getString("id") + " "
                + body.getString("post") + " " + body.getString("key") + " " + body.getString("sms") + " " + body.getString("anon"));
        // The pending-message table must be empty once the send is confirmed as "sent".
        TestSupport.waitFor(() -> ack(key).equals("sent") && ChatActivity.SMS_ACK.equals("sent"), 10000);
        assertEquals(0, db.getSMSByStatus("pending").getCount());

        // A body with "_id" "3" from the peer moves the state for this key from "sent" to "ack".
        peer.sendStanza(toA(a, key, XMPPService.makeJsonString(b, "Bob", "", "3", a, key, "9", "Fan")));
        TestSupport.waitFor(() -> ack(key).equals("ack") && ChatActivity.SMS_ACK.equals("ack"), 10000);

        RecyclerView list = (RecyclerView) ((ViewGroup) chat.findViewById(R.id.recyclerView)).getChildAt(0);
        peer.sendStanza(toA(a, key, XMPPService.makeJsonString(b, "Bob", "hi alice", "2", a, key, "9", "Fan")));
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3, 10000);
        Cursor reply = db.getChatKeySMS("1", key);
        reply.moveToFirst();
        // Columns 3, 6 and 8 of the stored reply hold the text, "1" and "0" respectively.
        assertEquals("hi alice 1 0", reply.getString(3) + " " + reply.getString(6) + " " + reply.getString(8));

        // a body that names another sender is stored and shown as the stanza's sender's
        peer.sendStanza(toA(a, key, XMPPService.makeJsonString(TestSupport.newNumber(), "Carol", "from bob still", "2", a, key, "9", "Fan")));
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 4, 10000);
        Cursor named = db.getChatKeySMS("10", key);
        String sender = "";
        while (named.moveToNext()) if (named.getString(3).equals("from bob still")) sender = named.getString(0);
        assertEquals(b, sender);
    }

    private static String ack(String key) {
        return ExtraClass.getStringPref("ack" + key, TestSupport.app(), 0);
    }

    /**
     * Builds a message addressed to the signed-in user's bare JID and sets the stanza id to the
     * chat key, as the app's own outgoing messages do.
     */
    private static Message toA(String a, String key, String body) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(a + "@im.example"), body);
        message.setStanzaId(key);
        return message;
    }
}
