package com.renrenex;

import static com.renrenex.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RevealAndNotificationTest {

    private static void send(XMPPTCPConnection peer, String me, String peerId, String type, String key, String post) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(me + "@im.example"),
                XMPPService.makeJsonString(peerId, "Peer", post, type, me, key, "5", "Ghost"));
        message.setStanzaId(key);
        peer.sendStanza(message);
    }

    private static StanzaCollector expect(XMPPTCPConnection peer, String type, String key) {
        return peer.createStanzaCollector(s -> s instanceof Message
                && (((Message) s).getBody() + "").contains("\"_id\":\"" + type) && ((Message) s).getBody().contains(key));
    }

    @Test
    public void notificationOpensTheChatAndRevealShowsTheRealName() throws Exception {
        String me = newNumber(), bob = newNumber();
        String key = bob + "_" + me + "_1", otherKey = bob + "_" + me + "_2", myKey = me + "_" + bob + "_3";
        signedInApp(me, "Alice", "login");
        startService();
        waitForLogin();
        XMPPTCPConnection peer = peer(bob);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));

        send(peer, me, bob, "2", key, "hi");
        waitFor(() -> notifications.size() == 1, 20000);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Ghost", shadowOf(notification).getContentTitle().toString());
        ViewPagerActivity router = Robolectric.buildActivity(ViewPagerActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).create().get();
        Intent open = shadowOf(router).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ChatActivity chat = controller.get();
        waitFor(() -> ChatActivity.mBound && chat.smsLeftTextView != null, 20000);
        TextView name = chat.findViewById(R.id.profile_name);
        assertEquals("Ghost", name.getText().toString());
        assertEquals("5", chat.smsLeftTextView.getTitle().toString());

        ExtraClass.storeStringPref("notification", "false", app(), 0);
        StanzaCollector receipt = expect(peer, "3", otherKey);
        send(peer, me, bob, "2", otherKey, "again");
        assertNotNull(receipt.nextResult(20000));
        assertEquals(1, notifications.size());

        send(peer, me, bob, "4", key, "");
        waitFor(() -> name.getText().toString().equals("peer"), 20000);
        assertEquals("rev", ExtraClass.getStringPref("rev" + key, chat, 0));
        assertEquals("revealed", chat.smsLeftTextView.getTitle().toString());
        assertFalse(chat.smsLeftTextView.isVisible());
        controller.pause();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView incoming = main.findViewById(R.id.recycler_incoming);
        View row = incoming.getChildAt(0);
        if (!((TextView) row.findViewById(R.id.key)).getText().toString().equals(key)) row = incoming.getChildAt(1);
        assertEquals(key, ((TextView) row.findViewById(R.id.key)).getText().toString());
        assertEquals(R.mipmap.ic_gray_profile, shadowOf(((ImageView) row.findViewById(R.id.profile_thumb)).getDrawable()).getCreatedFromResId());

        MyDatabase db = new MyDatabase(app()).open();
        db.insertMapuser(bob, "Peer", "", "", "Mask", "5", "", "1", "8", myKey, "");
        db.close();
        ChatActivity mine = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatkey", myKey)).setup().get();
        waitFor(() -> ChatActivity.mBound, 20000);
        shadowOf(mine).clickMenuItem(R.id.message_left);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("5 messages left as anonymous.", ((TextView) dialog.findViewById(R.id.smsLeftAsAnon)).getText().toString());
        Button reveal = dialog.findViewById(R.id.reveal);
        assertEquals(View.VISIBLE, reveal.getVisibility());
        StanzaCollector revealed = expect(peer, "4", myKey);
        reveal.performClick();
        assertEquals("yes", reveal.getText().toString());
        reveal.performClick();
        assertNotNull(revealed.nextResult(20000));

        dialog.findViewById(R.id.buyButton).performClick();
        Intent buy = shadowOf(mine).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), buy.getComponent().getClassName());
        Robolectric.buildActivity(PaymentActivity.class, buy).setup();
    }
}
