package com.renrenex;

import static com.renrenex.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URI;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsToUnregisteredTest {

    @Test
    public void messagesGoToSendSmsUntilTheDailyLimit() throws Exception {
        String me = newNumber(), contact = newNumber(), key = me + "_" + contact + "_1";
        signedInApp(me, "Alice", "login");
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app(), XMPPService.class));
        MyDatabase db = new MyDatabase(app()).open();
        db.insertMapuser(contact, "Carol", "", "", "Mask", "10", "", "1", "8", key, "");
        db.close();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatkey", key)).setup().get();
        RecyclerArrayAdapter<?> adapter = (RecyclerArrayAdapter<?>) ((RecyclerView) ((ViewGroup) chat.findViewById(R.id.recyclerView)).getChildAt(0)).getAdapter();

        List<URI> requests = requests();
        chat.typeEditText.setText("hello Carol");
        chat.sendMessage(null);
        waitFor(() -> ExtraClass.getStringPref("ack" + key, chat, 0).equals("sent"), 20000);
        assertTrue(requests.toString(), requests.contains(URI.create("https://anon.example/anon/sendsms.php")));
        assertEquals(1, adapter.getFooterCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        for (int i = 2; i <= 6; i++) {
            chat.typeEditText.setText("message " + i);
            chat.sendMessage(null);
        }
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        assertEquals("SMS Limit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
