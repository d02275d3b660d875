/*
 * Helpers shared by the Robolectric screen tests, on top of TestSupport's app, backend and login
 * helpers. Screens are built through open; rows reads their RecyclerViews as text rows, and tap
 * picks a row by name. contact seeds the app's database, and cells, messages and members read it
 * back. A second XMPP connection plays the peer. inbox records what the peer receives, peerGroup
 * creates a group the way the peer's app would, and send delivers a message in the app's JSON
 * format, so tests can check both sides.
 */
package com.renrenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

class GroupTestSupport extends TestSupport {

    // each row's texts of the given views ("" when gone), the list laid out
    static List<String> rows(ViewGroup list, int... ids) {
        // Measuring and laying out at an exact 2000 by 2000 size makes the list create child views
        // for its visible rows before they are read. Rows outside that area are not returned.
        int spec = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        list.layout(0, 0, 2000, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row joins the texts of the given ids in order, e.g. name and status give
            // "Bob|+91..." and a missing view adds "".
            StringJoiner row = new StringJoiner("|");
            for (int id : ids) {
                TextView t = list.getChildAt(i).findViewById(id);
                row.add(t == null || t.getVisibility() == View.GONE ? "" : t.getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    // MainActivity, opened before these screens, installs the emoji provider
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Installing before each build lets the emoji views inflate when a screen is opened
        // directly.
        EmojiManager.install(new IosEmojiProvider());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // the row's inner container carries android:onClick="addToGroup"
    static void tap(RecyclerView list, String name) {
        ((ViewGroup) list.getChildAt(rows(list, R.id.profile_name).indexOf(name))).getChildAt(0).performClick();
        // The row is found by its profile_name text among the laid-out rows, so a name not shown
        // gives index -1 and the tap throws. Idling then runs what the click posted to the main
        // looper, such as toasts and dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void contact(String id, String name, String _id) {
        // The chat key is "k" plus the id, e.g. 9444 gets k9444, which the contacts test expects
        // in the chat intent. _id is stored as given.
        db().insertMapuser(id, name, "", "", "", "", "", "1", _id, "k" + id, "");
    }

    static MyDatabase db() {
        // Each call opens a new handle on the app's database.
        return new MyDatabase(app()).open();
    }

    static List<String> cells(Cursor c, int... cols) {
        // Reads from the cursor's current position to the end, one "a|b" string per row of the
        // chosen columns.
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            StringJoiner row = new StringJoiner("|");
            for (int col : cols) row.add(c.getString(col));
            out.add(row.toString());
        }
        return out;
    }

    static List<String> messages(String key) {
        // Rows read as sender|text|type, e.g. "p|hi|3".
        return cells(db().getChatKeySMS("40", key), 0, 3, 8);
    }

    static List<String> members(String group) {
        // Rows read as member|role, e.g. "a|admin".
        return cells(db().getGroupMembers(group), 1, 2);
    }

    // the app user, its XMPP account made beforehand, logged in by its service
    static XMPPService appUser(String id) throws Exception {
        // Connecting through peer() and closing again leaves the account in place, so the app's
        // own service can then sign in as that user.
        peer(id).disconnect();
        signedInApp(id, "Alice", "login");
        // The auth pref is set to done along with the signed-in state, before the service starts.
        ExtraClass.storeStringPref("auth", "done", app(), 0);
        XMPPService service = startService().get();
        waitForLogin();
        return service;
    }

    // bodies, or invitation reasons, of the messages the peer gets
    static List<String> inbox(XMPPTCPConnection peer) {
        // Stanzas arrive on Smack's listener threads while the test reads the list, hence a
        // copy-on-write list.
        List<String> inbox = new CopyOnWriteArrayList<>();
        // An invitation yields its reason, which carries the group JSON. Any other message yields
        // its body, or "null" when it has none.
        peer.addAsyncStanzaListener(s -> inbox.add(String.valueOf(MUCUser.from(s) != null && MUCUser.from(s).getInvite() != null
                ? MUCUser.from(s).getInvite().getReason() : ((Message) s).getBody())), StanzaTypeFilter.MESSAGE);
        return inbox;
    }

    static JSONObject received(List<String> inbox, String part) throws Exception {
        // Waits for an entry containing part, then parses the first such entry as JSON, which
        // throws if that entry is not JSON.
        waitFor(() -> inbox.stream().anyMatch(b -> b.contains(part)), 20000);
        return new JSONObject(inbox.stream().filter(b -> b.contains(part)).findFirst().get());
    }

    // a group as the peer's app makes it: creategroup.php, the room, the invitation
    static String peerGroup(XMPPTCPConnection peer, String admin, String member) throws Exception {
        // The nanosecond suffix keeps room ids apart between tests that share an admin.
        String room = admin + "_" + System.nanoTime();
        post("http://chat-service.example/anon/creategroup.php", "roomid", room, "roomsubject", "Trip", "occupants[]", member, "roomadmin", admin);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room + "@conference.im.example"));
        // makeInstant accepts the default room configuration so the room opens at once. The
        // invitation reason is the JSON the app reads: group id, subject Trip, the member as sole
        // occupant, and the admin.
        muc.create(Resourcepart.from(admin)).makeInstant();
        muc.invite(JidCreate.entityBareFrom(member + "@im.example"), new JSONObject().put("groupid", room).put("groupsubject", "Trip")
                .put("group_occupants", Arrays.asList(member)).put("group_admin", admin).toString());
        return room;
    }

    // a message from the peer "paul" to the app user, as the app sends it
    static void send(XMPPTCPConnection peer, String to, String from, String post, String _id, String key) throws Exception {
        // makeJsonString builds the body as the app would, with sender name "paul" and group name
        // Trip, and the stanza id is then set to the key.
        Message m = new Message(JidCreate.entityBareFrom(to + "@im.example"), XMPPService.makeJsonString(from, "paul", post, _id, "", key, "0", "Trip"));
        m.setStanzaId(key);
        peer.sendStanza(m);
    }
}
