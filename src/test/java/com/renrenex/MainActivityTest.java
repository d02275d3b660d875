/*
 * Opens MainActivity over messages stored straight into the database and checks its three tabs,
 * its menu and its lifecycle. Stored chats land on tabs by their io value: an outgoing chat on tab
 * 0, an incoming one on tab 1 and a group on tab 2. Row 0 of tab 2 is a header that starts group
 * creation. A broadcast from XMPPService.updateMyActivity makes the incoming list reload with the
 * newest chat first. The second test checks the app state, the service start and binding, the
 * screens the menu opens, and the unbinding on pause.
 */
package com.renrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fresh numbers for each test instance keep rows from different tests apart.
     */
    private final String me = TestSupport.newNumber(), peer = TestSupport.newNumber();
    private MainActivity activity;

    private ActivityController<MainActivity> open() {
        // The user id pref must be stored before the build, since setup runs onCreate through
        // onResume at once.
        ExtraClass.storeStringPref("id", me, TestSupport.app(), 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The part of the key before the first "_" becomes the message's first field; io, smsleft and
     * anon are stored as given. Outgoing rows show name, while incoming and group rows show the
     * anon value, as the tests below expect.
     */
    private static void store(String name, String key, String io, String smsleft, String anon, long time) {
        MyDatabase db = new MyDatabase(TestSupport.app());
        db.open();
        db.insertMessage(key.split("_")[0], name, "", "text", "", String.valueOf(time), "1", key, io, smsleft, anon);
        db.close();
    }

    private void tab(int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        idle();
        // MainActivity.TAB_NUMBER must follow the selected tab.
        assertEquals(position, MainActivity.TAB_NUMBER);
    }

    private View row(int listId, int position) {
        View list = activity.findViewById(listId);
        // When the id names a wrapper rather than the RecyclerView itself, its first child is the
        // list.
        if (!(list instanceof RecyclerView)) list = ((ViewGroup) list).getChildAt(0);
        RecyclerView recycler = (RecyclerView) list;
        // A position past the adapter's count gives null.
        return position < recycler.getAdapter().getItemCount() ? recycler.findViewHolderForAdapterPosition(position).itemView : null;
    }

    private String name(int listId, int position) {
        return ((TextView) row(listId, position).findViewById(R.id.profile_name)).getText().toString();
    }

    private String opened(View view, String extra) {
        view.performClick();
        // Chat starts are read from the application's shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(extra);
    }

    @Test
    public void tabsListChatsAndGroupsRefreshOnBroadcastAndRowsOpenChats() {
        long now = System.currentTimeMillis() / 1000;
        // Three chats are stored: outgoing to peer (io 0), incoming from peer (io 1), and a group
        // keyed peer_now (io 3).
        store("Bob", me + "_" + peer, "0", "5", "Shadow", now);
        store("", peer + "_" + me, "1", "", "Ghost", now);
        store("", peer + "_" + now, "3", "0", "Friends", now);
        open();
        assertEquals(0, MainActivity.TAB_NUMBER);
        assertEquals("Bob", name(R.id.recycler_outgoing, 0));
        // Only the outgoing chat is listed on tab 0.
        assertNull(row(R.id.recycler_outgoing, 1));
        assertEquals(me + "_" + peer, opened(row(R.id.recycler_outgoing, 0), "chatkey"));

        tab(2);
        // Row 0 of the groups list has no name view. It is the create-group header that the second
        // test clicks.
        assertNull(row(R.id.groups_recyclerView, 0).findViewById(R.id.profile_name));
        assertEquals("Friends", name(R.id.groups_recyclerView, 1));
        assertEquals("group", ((TextView) row(R.id.groups_recyclerView, 1).findViewById(R.id.smsLeft)).getText().toString());
        assertEquals(peer + "_" + now, opened(row(R.id.groups_recyclerView, 1), "groupid"));

        tab(1);
        assertEquals("Ghost", name(R.id.recycler_incoming, 0));
        // An empty smsleft shows as empty text.
        assertEquals("", ((TextView) row(R.id.recycler_incoming, 0).findViewById(R.id.smsLeft)).getText().toString());
        assertNull(row(R.id.recycler_incoming, 1));

        String other = TestSupport.newNumber();
        store("", other + "_" + me, "1", "5", "Stranger", now + 1);
        // The newer message from a new number is stored and announced. After idling, the incoming
        // list has reloaded with Stranger first.
        XMPPService.updateMyActivity(TestSupport.app(), other, "", "", "text", "", String.valueOf(now + 1), "2", "1", "5");
        idle();
        assertEquals("Stranger", name(R.id.recycler_incoming, 0));
        assertEquals("Ghost", name(R.id.recycler_incoming, 1));
        assertEquals(other + "_" + me, opened(row(R.id.recycler_incoming, 0), "chatkey"));
    }

    @Test
    public void menuGroupHeaderAndServiceStart() {
        // Clearing APP_STATE first proves that opening sets it to home.
        ExtraClass.APP_STATE = "";
        ActivityController<MainActivity> controller = open();
        assertEquals("home", ExtraClass.APP_STATE);
        assertEquals(XMPPService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(MainActivity.mBound);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Menu items and the screens they must start, matched index for index.
        int[] items = {R.id.action_contacts, R.id.action_profile, R.id.action_settings, R.id.action_help};
        Class<?>[] screens = {ContactsActivity.class, AboutActivity.class, SettingsActivity.class, ViewPagerActivity.class};
        Intent[] started = new Intent[4];
        for (int i = 0; i < 4; i++) {
            assertTrue(toolbar.getMenu().performIdentifierAction(items[i], 0));
            started[i] = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
        }
        // The profile screen gets the user's id and an empty chat key, and help gets
        // notificationtype helpintro.
        assertEquals(me, started[1].getStringExtra("id"));
        assertEquals("", started[1].getStringExtra("chatkey"));
        assertEquals("helpintro", started[3].getStringExtra("notificationtype"));

        tab(2);
        row(R.id.groups_recyclerView, 0).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("creategroup", create.getStringExtra("type"));

        // Pausing unbinds the service and marks the app paused.
        controller.pause();
        assertFalse(MainActivity.mBound);
        assertEquals("paused", ExtraClass.APP_STATE);
    }
}
