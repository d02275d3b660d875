/*
 * Has the app user leave a group the peer made, then checks what the members and later messages
 * see. Peer p creates the room and invites a. Once the join notice is stored, the leave button on
 * GroupAdminActivity hides itself and shows the left notice. The leave also removes a locally and
 * on the backend, and sends the peer a message with _id 6. Afterwards a message to the left group
 * is dropped, while p's own leave is still recorded.
 */
package com.renrenex;

import static com.renrenex.GroupTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupLeaveTest {

    @Test
    public void memberLeavesTellsTheMembersAndGetsNoMoreMessages() throws Exception {
        String a = newNumber(), p = newNumber();
        XMPPTCPConnection peer = peer(p);
        List<String> inbox = inbox(peer);
        appUser(a);
        String room = peerGroup(peer, p, a);
        // The single join notice shows the app has joined before it leaves.
        waitFor(() -> messages(room).size() == 1, 20000);
        Intent intent = new Intent().putExtra("groupid", room).putExtra("group_name", "Trip");
        Activity admin = open(GroupAdminActivity.class, intent);
        waitFor(() -> GroupAdminActivity.mBound, 10000);
        View leave = admin.findViewById(R.id.leftGroupButton), left = admin.findViewById(R.id.leftTextView);
        leave.performClick();
        waitFor(() -> left.getVisibility() == View.VISIBLE, 20000);
        assertEquals(View.GONE, leave.getVisibility());
        assertEquals("[" + p + "|admin]", members(room).toString());
        assertEquals("[\"Trip\",\"" + p + "\"]", post("http://anon.example/anon/getoccupants.php", "roomid", room));
        // The leave message is found by its _id 6 field and names the leaver and the room.
        JSONObject sent = received(inbox, "\"_id\":\"6\"");
        assertEquals(a + " " + room, sent.get("id") + " " + sent.get("key"));

        // a group left gets no more messages; another member's leave still reaches the app
        send(peer, a, p, "late", "5", room);
        send(peer, a, p, "leftgroup", "6", room);
        // The "late" message (_id 5) must not be stored. The peer's leave empties the members and
        // adds a notice, and the message list reads newest first.
        waitFor(() -> members(room).isEmpty() && messages(room).size() > 1, 20000);
        assertEquals("[" + p + "|paul left this group.|3, " + a + "|New member joined this group.|3]", messages(room).toString());
        // Reopening the screen keeps the left state.
        admin = open(GroupAdminActivity.class, intent);
        assertEquals(View.VISIBLE + " " + View.GONE, admin.findViewById(R.id.leftTextView).getVisibility() + " " + admin.findViewById(R.id.leftGroupButton).getVisibility());
    }
}
