/*
 * Live-server test of typing notices between ChatActivity and a second Smack connection acting as
 * the peer. Typing in the box sends a bodyless chat-type stanza whose id is the chat key. A typing
 * notice and a message queued together must each send what they were built with. A bodyless
 * chat-type stanza from the peer shows "typing...", and after the peer disconnects, a pause and
 * resume shows its last-seen time.
 */
package com.renrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTypingTest {

    @Test
    public void typingGoesBothWaysAndLastSeenShowsOnceThePeerLeft() throws Exception {
        String a = TestSupport.newNumber(), b = TestSupport.newNumber(), key = a + "_" + b + "_1";
        TestSupport.signedInApp(a, "Alice", "verified");
        XMPPTCPConnection peer = TestSupport.peer(b);
        // Chat-type messages without a body are the typing notices this collector is meant to
        // catch.
        StanzaCollector typing = peer.createStanzaCollector(s -> s instanceof Message && ((Message) s).getType() == Message.Type.chat);
        TestSupport.startService();
        TestSupport.waitForLogin();
        new MyDatabase(TestSupport.app()).open().insertMapuser(b, "Bob", "", "", "Fan", "10", "", "1", "5", key, "");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(TestSupport.app(), ChatActivity.class).putExtra("chatkey", key)).setup();
        ChatActivity chat = controller.get();
        TestSupport.waitFor(() -> ChatActivity.mBound && ExtraClass.getStringPref("r" + b, TestSupport.app(), 0).equals("registered"), 10000);

        chat.typeEditText.setText("hey");
        Message typed = typing.nextResult(10000);
        assertEquals(key, typed.getStanzaId());
        assertNull(typed.getBody());

        // a typing notice and a message, both queued before either task runs, each go as made
        StanzaCollector sent = peer.createStanzaCollector(s -> s instanceof Message);
        List<Runnable> queued = new ArrayList<>();
        // Routing AsyncTasks into a list lets both the typing task and the send task be created
        // before either runs. This checks that neither task picks up the other's stanza.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        chat.typeEditText.setText("hey bob");
        chat.sendMessage(null);
        ShadowPausedAsyncTask.overrideExecutor(null);
        queued.forEach(Runnable::run);
        // The first task to run sends the bodyless typing notice; the second carries the message
        // with "hey bob" as its post.
        assertNull(sent.<Message>nextResult(10000).getBody());
        assertEquals("hey bob", new JSONObject(sent.<Message>nextResult(10000).getBody()).getString("post"));

        Message back = new Message(JidCreate.entityBareFrom(a + "@im.example"));
        back.setType(Message.Type.chat);
        back.setStanzaId(key);
        // The peer's bodyless chat-type stanza, carrying the chat key as its id, is what the
        // activity shows as "typing...".
        peer.sendStanza(back);
        TestSupport.waitFor(() -> chat.lastseen.getText().toString().equals("typing..."), 10000);

        peer.disconnect();
        // After the peer disconnects, the pause and resume makes the activity refresh the peer's
        // last seen, expected as "just now".
        controller.pause().resume();
        TestSupport.waitFor(() -> chat.lastseen.getText().toString().equals("just now"), 10000);
    }
}
