/*
 * Robolectric tests that drive AboutActivity against the backend through TestSupport helpers. One
 * test opens the signed-in user's own profile from MainActivity's menu, edits the status, and
 * checks the new value in local preferences and on the server. The other seeds peers in MyDatabase
 * and checks that a peer's name and number stay hidden until a "rev" preference exists for the
 * chat key. It also covers how the write button behaves for a mapped contact and what is shown for
 * a contact that is not registered.
 */
package com.renrenex;

import static com.renrenex.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Returns the view's text, or the literal "hidden" when it is not VISIBLE, so each assertion
     * can check both visibility and content in one comparison.
     */
    private static String shown(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "hidden";
    }

    /**
     * Waits up to 20 seconds for the write button to appear, which the tests treat as the signal
     * that the profile has finished loading.
     */
    private static AboutActivity open(String id, String key) throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                new Intent().putExtra("id", id).putExtra("chatkey", key)).setup().get();
        waitFor(() -> about.findViewById(R.id.writefab).getVisibility() == View.VISIBLE, 20000);
        return about;
    }

    @Test
    public void ownProfileSavesTheStatus() throws Exception {
        String me = newNumber();
        signedInApp(me, "Alice", "login");
        ExtraClass.storeStringPref("status", "Busy", app(), 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        // Launches the exact intent MainActivity started, so the test also covers the id and empty
        // chatkey extras added for action_profile.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Busy", shown(about, R.id.dailynote));
        // On the user's own profile the write button stays gone, which is also why open() cannot
        // be used here.
        assertEquals(View.GONE, about.findViewById(R.id.writefab).getVisibility());

        // The request list is captured before the click, so the later contains check sees the
        // status save made by dailynoteSend.
        List<URI> requests = requests();
        ((EditText) about.findViewById(R.id.emojiEditText)).setText("Gone fishing");
        about.findViewById(R.id.dailynoteSend).performClick();
        waitFor(() -> shown(about, R.id.dailynote).equals("Gone fishing"), 20000);
        assertTrue(requests.toString(), requests.contains(URI.create("https://chat-server.example/anon/savestatus.php")));
        assertEquals("Gone fishing", ExtraClass.getStringPref("status", about, ExtraClass.SHAREPREFID));
        // Reads the profile back from the backend to prove the status reached the server, not only
        // the local preference.
        JSONObject saved = new JSONObject(post("http://chat-server.example/anon/getprofile.php", "id", me));
        assertEquals("Gone fishing", saved.getString("status"));
    }

    @Test
    public void anotherProfileShowsNameAndNumberOnlyOnceKnown() throws Exception {
        String me = newNumber(), bob = newNumber(), dan = newNumber(), carol = newNumber();
        signedInApp(me, "Alice", "login");
        String bobPass = backendUser(bob, "Bob").getString("jpass");
        backendUser(dan, "Dan");
        post("http://chat-server.example/anon/savestatus.php", "id", bob, "jpass", bobPass, "status", "Feeling anonymous");
        // Chat keys take the form first id, second id, then a counter. Here bob's key starts with
        // bob, as a chat he opened, while the other two start with the signed-in user.
        String bobKey = bob + "_" + me + "_1", danKey = me + "_" + dan + "_1", carolKey = me + "_" + carol + "_1";
        MyDatabase db = new MyDatabase(app()).open();
        // bob exists only in the messages table, with "Ghost" as an anonymous name. dan and carol
        // get mapped-user rows, but only dan is also created on the backend.
        db.insertMessage(bob, "bob", "", "hi", "", "1", "1", bobKey, "1", "5", "Ghost");
        db.insertMapuser(dan, "Dan", "", "", "", "", "", "1", "8", danKey, "");
        db.insertMapuser(carol, "Carol", "", "", "", "", "", "1", "8", carolKey, "");
        db.close();

        AboutActivity about = open(bob, bobKey);
        assertEquals("Feeling anonymous", shown(about, R.id.dailynote));
        // Without a "rev" preference for the key, both the peer's name and number stay hidden.
        assertEquals("hidden", shown(about, R.id.person_name));
        assertEquals("hidden", shown(about, R.id.mobilenumber));
        about.findViewById(R.id.writefab).performClick();
        Intent chat = shadowOf(about).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bobKey, chat.getStringExtra("chatkey"));

        // Storing "rev" under "rev" plus the key is what reveals the name and the "+"-prefixed
        // number when the profile is reopened.
        ExtraClass.storeStringPref("rev" + bobKey, "rev", app(), 0);
        about = open(bob, bobKey);
        assertEquals("Bob", shown(about, R.id.person_name));
        assertEquals("+" + bob, shown(about, R.id.mobilenumber));

        about = open(dan, danKey);
        assertEquals("Dan", shown(about, R.id.person_name));
        about.findViewById(R.id.writefab).performClick();
        // For a mapped contact the write button opens the nickname dialog that contains
        // R.id.username, instead of going straight to a chat.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.username));

        // carol was never created on the backend, so the screen shows the drop-a-message title and
        // text instead of a profile.
        about = open(carol, carolKey);
        assertEquals("Drop a message", about.getTitle().toString());
        assertEquals("Carol will receive your message after joinning Anon Messenger.", shown(about, R.id.person_name));
    }
}
