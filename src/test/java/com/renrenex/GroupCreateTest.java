/*
 * Creates a group from SearchActivity in create-group mode and follows it to the invited member
 * and the backend. Tapping a contact toggles its selection with a toast, and the group-name row
 * shows only while something is selected. Each press of the create button validates the name
 * before anything is sent. Once the name passes, the new room id reaches the next screen, and
 * Bob's invitation carries the subject, admin and occupants. The local messages, members and
 * backend occupants must all agree.
 */
package com.renrenex;

import static com.renrenex.GroupTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {

    @Test
    public void selectedContactsBecomeAnInvitedGroup() throws Exception {
        String a = newNumber(), b = newNumber(), c = newNumber();
        List<String> inbox = inbox(peer(b));
        appUser(a);
        contact(b, "Bob", "8");
        contact(c, "Carl", "8");
        SearchActivity search = open(SearchActivity.class, new Intent().putExtra("type", "creategroup"));
        RecyclerView list = search.findViewById(R.id.searchRecyclerView);
        View nameRow = search.findViewById(R.id.groupNameLayout), create = search.findViewById(R.id.createGroupFloatingButton);
        tap(list, "Carl");
        // Toast text and visibility are joined into one string, so a single assert checks both.
        assertEquals("Added Carl " + View.VISIBLE, getTextOfLatestToast() + " " + nameRow.getVisibility());
        tap(list, "Carl");
        assertEquals("Removed Carl " + View.GONE, getTextOfLatestToast() + " " + nameRow.getVisibility());
        tap(list, "Bob");
        EditText name = search.findViewById(R.id.groupName);
        // Each pair is a name and the error it must raise: an empty name, 61 letters (one over the
        // 60 limit, built by turning 61 nul chars into 'a'), and a name containing a non-letter.
        for (String[] check : new String[][]{{"", "Enter group name"}, {new String(new char[61]).replace('\0', 'a'), "Character limit 60"},
                {"Fun!", "Enter alphabets only"}}) {
            name.setText(check[0]);
            create.performClick();
            assertEquals(check[1], String.valueOf(name.getError()));
        }
        name.setText("Friends");
        create.performClick();
        waitFor(() -> "Group created successfully".equals(getTextOfLatestToast()), 30000);
        String room = shadowOf(search).getNextStartedActivity().getStringExtra("groupid");
        JSONObject invite = received(inbox, room);
        assertEquals("Friends " + a + " [" + b + "]", invite.get("groupsubject") + " " + invite.get("group_admin") + " " + invite.get("group_occupants"));
        // Room ids begin with the creator's number and an underscore.
        assertTrue(room.startsWith(a + "_"));
        // The creator's own chat gets exactly one type-3 notice.
        assertEquals("[" + a + "|Group created by you.|3]", messages(room).toString());
        assertEquals("[" + a + "|admin, " + b + "|member]", members(room).toString());
        assertEquals("[\"Friends\",\"" + a + "\",\"" + b + "\"]", post("http://anon.example/anon/getoccupants.php", "roomid", room));
    }
}
