/*
 * Follows a group invitation from the peer into the app, then group messages in both directions.
 * After the invitation the app stores a join notice, the two members and the group row. It also
 * joins the room, which the test sees as a's nickname among the peer's occupants. ChatActivity
 * then shows the incoming messages, with the #named# one carrying a sender label. With the toolbar
 * switch on, an outgoing message is sent with that prefix.
 */
package com.renrenex;

import static com.renrenex.GroupTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.*;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupMessageTest {

    @Test
    public void invitationThenGroupMessagesBothWays() throws Exception {
        String a = newNumber(), p = newNumber();
        XMPPTCPConnection peer = peer(p);
        List<String> inbox = inbox(peer);
        appUser(a);
        contact(p, "Paul", "8");
        String room = peerGroup(peer, p, a);
        waitFor(() -> !messages(room).isEmpty(), 20000);
        assertEquals("[" + a + "|New member joined this group.|3]", messages(room).toString());
        assertEquals("[" + p + "|admin, " + a + "|member]", members(room).toString());
        assertEquals("[" + room + "|Trip]", cells(db().getGroups("500"), 7, 10).toString());
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room + "@conference.im.example"));
        // The app user has joined the room once its number appears as an occupant nickname.
        waitFor(() -> muc.getOccupants().contains(JidCreate.entityFullFrom(muc.getRoom() + "/" + a)), 20000);

        ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("groupid", room));
        waitFor(() -> ChatActivity.mBound, 10000);
        send(peer, a, p, "#named#hello", "5", room);
        send(peer, a, p, "hi", "5", room);
        // The chat list is the first child of the recyclerView container.
        ViewGroup list = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.recyclerView)).getChildAt(0);
        waitFor(() -> rows(list).size() == 3, 20000);
        // The #named# prefix is stripped from the shown text and the label "Paul :" appears, while
        // the plain "hi" has no label. Stored messages keep the raw text, newest first.
        assertEquals("[New member joined this group.|, hello|Paul :, hi|]", rows(list, R.id.chatText, R.id.realname).toString());
        assertEquals("[" + p + "|hi|3, " + p + "|#named#hello|3]", messages(room).subList(0, 2).toString());

        ((Switch) ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_switch).getActionView()).setChecked(true);
        ((EditText) chat.findViewById(R.id.typeChatHere)).setText("yo");
        // With the toolbar switch turned on, the typed text goes out with the #named# prefix, so
        // the peer's inbox is searched for that text.
        chat.sendMessage(null);
        JSONObject sent = received(inbox, "#named#yo");
        assertEquals(a + " 5 " + room, sent.get("id") + " " + sent.get("_id") + " " + sent.get("key"));
    }
}
