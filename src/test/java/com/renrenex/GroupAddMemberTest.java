/*
 * Adds a contact to an existing group from the admin screen and checks every place the change must
 * reach. The group is made through the backend call and the service. GroupAdminActivity then lists
 * its two members, and its add-member menu opens SearchActivity pre-filled with the group name.
 * Picking Carl and pressing the button adds him. The test then checks the confirmation toast, the
 * group id passed to the next screen, Carl's invitation, the local member rows and the backend
 * occupant list.
 */
package com.renrenex;

import static com.renrenex.GroupTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class GroupAddMemberTest {

    @Test
    public void adminAddsAMemberWhoIsInvited() throws Exception {
        String a = newNumber(), b = newNumber(), c = newNumber(), room = a + "_" + ExtraClass.timestamp();
        // Carl's peer connection starts listening before anything else happens, so his invitation
        // is captured.
        List<String> inbox = inbox(peer(c));
        XMPPService service = appUser(a);
        contact(c, "Carl", "8");
        // The backend record is created before the room, in the same order peerGroup uses.
        post("http://chat-service.example/anon/creategroup.php", "roomid", room, "roomsubject", "Trip", "occupants[]", b, "roomadmin", a);
        service.methodCreateGroup(room, "Trip", Collections.singletonList(JidCreate.from(b)));
        waitFor(() -> members(room).size() == 2, 20000);

        GroupAdminActivity admin = open(GroupAdminActivity.class, new Intent().putExtra("groupid", room).putExtra("group_name", "Trip"));
        waitFor(() -> GroupAdminActivity.mBound, 10000);
        assertEquals("[" + a + "|admin, " + b + "|member]", rows(admin.findViewById(R.id.group_members_list), R.id.profile_name, R.id.status_message).toString());
        ((Toolbar) admin.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_addmember, 0);
        SearchActivity search = open(SearchActivity.class, shadowOf(admin).getNextStartedActivity());
        assertEquals("Trip", ((EditText) search.findViewById(R.id.groupName)).getText().toString());
        tap(search.findViewById(R.id.searchRecyclerView), "Carl");
        search.findViewById(R.id.createGroupFloatingButton).performClick();
        waitFor(() -> "Members added".equals(getTextOfLatestToast()), 20000);
        assertEquals(room, shadowOf(search).getNextStartedActivity().getStringExtra("groupid"));
        assertEquals(room, received(inbox, room).get("groupid"));
        assertEquals("[" + a + "|admin, " + b + "|member, " + c + "|member]", members(room).toString());
        // The backend answers with the subject first, then the admin and each member.
        assertEquals("[\"Trip\",\"" + a + "\",\"" + b + "\",\"" + c + "\"]", post("http://anon.example/anon/getoccupants.php", "roomid", room));
    }
}
