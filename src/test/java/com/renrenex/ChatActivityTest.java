/*
 * Robolectric tests of ChatActivity that run without a live service, since contact() makes the
 * XMPPService binding fail. They cover the nickname dialog that ContactsActivity opens, and how
 * sendMessage rejects bad input. They also check that sending the last allowed anonymous message
 * renews the chat key, that history loads the last 40 messages with older ones fetched on scroll,
 * and that copy and share work. Database rows are read by column index, so the assertions pin the
 * column layout MyDatabase returns.
 */
package com.renrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Each test instance gets two fresh numbers, and the key follows the "<me>_<peer>_1" form that
     * the key-renewal assertion later matches against.
     */
    private final String me = TestSupport.newNumber(), peer = TestSupport.newNumber(), key = me + "_" + peer + "_1";

    /** Signed in, with the contact as ContactSync stores it, known as registered; no service to bind. */
    private MyDatabase contact(String smsLeft) {
        // Stores the signed-in id and marks the peer as registered, then makes XMPPService
        // unbindable, so the activity runs with no connection. An empty smsLeft also leaves the
        // anonymous name empty.
        ExtraClass.storeStringPref("id", me, TestSupport.app(), 0);
        ExtraClass.storeStringPref("r" + peer, "registered", TestSupport.app(), 0);
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(TestSupport.app(), XMPPService.class));
        MyDatabase db = new MyDatabase(TestSupport.app()).open();
        db.insertMapuser(peer, "Bob", "", "", smsLeft.isEmpty() ? "" : "Fan", smsLeft, "", "1", "5", key, "");
        return db;
    }

    private ChatActivity open(Intent intent) {
        if (intent == null) intent = new Intent(TestSupport.app(), ChatActivity.class).putExtra("chatkey", key);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    @Test
    public void nicknameDialogChecksTheNicknameThenOpensTheChat() {
        MyDatabase db = contact("");
        ExtraClass.storeStringPref("firstloadcontact", "done", TestSupport.app(), 0);
        ContactsActivity contacts = Robolectric.setupActivity(ContactsActivity.class);
        contacts.anonMessage(peer, "Bob", "", key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText nick = dialog.findViewById(R.id.username);
        // Pairs of nickname input and expected error: empty text, 61 characters over the 60 limit,
        // punctuation and digits. The loop steps by 2 to read each pair.
        String[] cases = {"", contacts.getString(R.string.set_nickname), new String(new char[61]).replace('\0', 'a'), "Character limit 60",
                "Bob!", "Enter alphabets only", "Bob7", "Enter alphabets only"};
        for (int i = 0; i < cases.length; i += 2) {
            nick.setText(cases[i]);
            dialog.findViewById(R.id.start_chat).performClick();
            assertEquals(cases[i + 1], String.valueOf(nick.getError()));
        }
        // None of the rejected nicknames may start a chat.
        assertNull(shadowOf(contacts).getNextStartedActivity());

        ((SeekBar) dialog.findViewById(R.id.simpleSeekBar)).setProgress(10);
        nick.setText("Secret Fan");
        dialog.findViewById(R.id.start_chat).performClick();
        Cursor user = db.getMapUser(peer);
        user.moveToFirst();
        assertEquals("Secret Fan 15", user.getString(2) + " " + user.getString(3));
        Intent next = shadowOf(contacts).getNextStartedActivity();
        assertEquals(key, next.getStringExtra("chatkey"));
        ChatActivity chat = open(next);
        assertEquals("15", chat.smsLeftTextView.getTitle().toString());
        assertEquals("Bob", chat.profile_name.getText().toString());
    }

    @Test
    public void sendDropsEmptyBlankAndLongMessagesAndTheLastAnonymousOneRenewsTheKey() {
        MyDatabase db = contact("1");
        ChatActivity chat = open(null);
        // Empty, whitespace-only and 2001-character texts are all dropped. Only the over-length
        // one shows a toast, so the toast count is exactly 1.
        for (String text : new String[]{"", " \n ", new String(new char[2001]).replace('\0', 'x')}) {
            chat.typeEditText.setText(text);
            chat.sendMessage(null);
        }
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Message's character limit 2000", ShadowToast.getTextOfLatestToast());
        // Nothing was stored for the key, and the counter still shows 1.
        assertEquals(0, db.getChatKeySMS("40", key).getCount());
        assertEquals("1", chat.smsLeftTextView.getTitle().toString());

        chat.typeEditText.setText("last one");
        chat.sendMessage(null);
        Cursor sent = db.getChatKeySMS("40", key);
        assertTrue(sent.moveToFirst());
        // Column 3 holds the text and column 9 the remaining count, which drops from 1 to 0 on
        // this send.
        assertEquals("last one 0", sent.getString(3) + " " + sent.getString(9));
        assertFalse(chat.smsLeftTextView.isVisible());
        Cursor user = db.getMapUser(peer);
        user.moveToFirst();
        // After the last anonymous message, column 7 holds a new "<me>_<peer>_<n>" key that
        // differs from the old one, and the anonymous name in column 3 is cleared.
        assertTrue(user.getString(7).matches(me + "_" + peer + "_[0-9]+") && !user.getString(7).equals(key));
        assertEquals("", user.getString(3));
    }

    @Test
    public void historyShowsTheLast40OlderOnesOnScrollToTopCopyAndShare() throws Exception {
        MyDatabase db = contact("10");
        // 45 messages with increasing timestamps. Even-numbered ones carry "1" and odd ones "0" in
        // the seventh argument, and the share transcript labels them accordingly.
        for (int i = 1; i <= 45; i++)
            db.insertMessage(peer, "Bob", "", "m" + i, "", "" + (1500000000 + i), i % 2 == 0 ? "1" : "0", key, "0", "10", "Fan");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(TestSupport.app(), ChatActivity.class).putExtra("chatkey", key)).setup();
        // The pause and resume cycle makes the activity reload its list from the database before
        // the counts are checked.
        controller.pause().resume();
        ChatActivity chat = controller.get();
        RecyclerView list = (RecyclerView) ((ViewGroup) chat.findViewById(R.id.recyclerView)).getChildAt(0);
        assertEquals(40, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        TestSupport.waitFor(() -> list.getChildCount() > 0, 5000);
        // Scrolling up by one pixel while already at the top triggers loading the older messages,
        // raising the count from 40 to 45.
        list.smoothScrollBy(0, -1);
        assertEquals(45, list.getAdapter().getItemCount());

        TestSupport.waitFor(() -> list.getChildAt(0).findViewById(R.id.chatText) != null, 5000);
        TextView bubble = list.getChildAt(0).findViewById(R.id.chatText);
        bubble.performLongClick();
        // Item 0 of the long-press menu copies the bubble text and shows the "Text copied" toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(bubble.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(bubble.getText().toString().matches("m[0-9]+"));
        assertEquals("Text copied", ShadowToast.getTextOfLatestToast());

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent shared = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // Odd messages, stored with "0", appear as "me" and even ones, stored with "1", as
        // "anonymous". So m1, m2, m3 read as me, anonymous, me, and the transcript ends with m44
        // as anonymous and m45 as me.
        assertTrue(text, text.contains("\nme : m1\nanonymous : m2\nme : m3") && text.endsWith("\nanonymous : m44\nme : m45"));
    }
}
