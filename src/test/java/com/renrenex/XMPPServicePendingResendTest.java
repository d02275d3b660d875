package com.renrenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class XMPPServicePendingResendTest {

    @Test
    public void bootStartsTheServiceWhichLogsInAndSendsThePendingMessage() throws Exception {
        String me = TestSupport.newNumber(), other = TestSupport.newNumber();
        TestSupport.signedInApp(me, "Me", "login");
        ExtraClass.storeStringPref("auth", "done", TestSupport.app(), 0);
        TestSupport.peer(me).disconnect(); // the account an earlier start registered
        XMPPTCPConnection peer = TestSupport.peer(other);
        AtomicReference<Message> received = new AtomicReference<>();
        peer.addAsyncStanzaListener(s -> { if (((Message) s).getBody() != null) received.set((Message) s); }, StanzaTypeFilter.MESSAGE);
        String key = me + "_" + other + "_" + ExtraClass.timestamp();
        MyDatabase db = new MyDatabase(TestSupport.app());
        db.open();
        db.insertMessage(other, "Peer", "", "sent while offline", "", ExtraClass.timestamp(), "0", key, "0", "9", "Zorro");
        db.close();

        TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(XMPPService.class.getName(), start.getComponent().getClassName());
        TestSupport.startService();
        TestSupport.waitFor(() -> received.get() != null, 40000);
        assertEquals(key, received.get().getStanzaId());
        JSONObject body = new JSONObject(received.get().getBody());
        assertEquals("2|sent while offline|" + key + "|" + me + "|Zorro",
                body.getString("_id") + "|" + body.getString("post") + "|" + body.getString("key") + "|" + body.getString("id") + "|" + body.getString("anon"));
        TestSupport.waitFor(() -> {
            db.open();
            Cursor pending = db.getSMSByStatus("pending");
            boolean acked = pending.getCount() == 0;
            pending.close();
            db.close();
            return acked;
        }, 20000);
        peer.disconnect();
    }
}
