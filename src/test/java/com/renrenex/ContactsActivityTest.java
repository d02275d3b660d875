/*
 * Drives ContactsActivity and SearchActivity under Robolectric, using a fake phone contacts
 * provider and the app's database. The Phone provider reads the static phone table on every
 * contacts query, so each test fills that table before it registers the provider and opens the
 * screen. The tests cover five cases. The first sync normalises numbers, drops the user's own and
 * short numbers, and lists registered users first. Without the contacts permission the sync stays
 * pending. A refresh while the list shows keeps each stored contact exactly once. Search narrows
 * as one types. A first tap shows a nickname dialog before the chat.
 */
package com.renrenex;

import static com.renrenex.GroupTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {
    /**
     * Rows of {contact id, display name, numbers...}, shared by the tests and the Phone provider;
     * each test must set it before the provider is queried.
     */
    static String[][] phone;

    // the phone's contacts {id, name, numbers...}, answering ContactSync's two queries
    public static class Phone extends ContentProvider {
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            // With no selection args the cursor keeps the caller's projection, and each row below
            // supplies four values, so addRow accepts only a four-column projection. With args the
            // provider answers a lookup for one contact, with a single column of numbers.
            MatrixCursor c = new MatrixCursor(args == null ? p : new String[]{"data1"});
            for (String[] row : phone)
                if (args == null) c.addRow(new Object[]{row[0], row[0], row.length > 2 ? 1 : 0, row[1]});
                else if (row[0].equals(args[0])) for (int i = 2; i < row.length; i++) c.addRow(new Object[]{row[i]});
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void firstOpeningSyncsNumbersAndListsRegisteredFirst() throws Exception {
        // Numbers without a country code are listed with +91 added. Amy's "+91 " spelling and
        // Zed's bare number both end up as +91 numbers. Far carries its own leading "1" code, and
        // Short has only nine digits.
        String me = "91" + newNumber(), amy = newNumber(), zed = newNumber(), bob = newNumber(), far = "1" + newNumber() + "23";
        signedInApp(me, "Me", "login");
        backendUser("91" + amy, "amy");
        backendUser("91" + zed, "Z_ed");
        phone = new String[][]{{"1", "Amy Phone", "+91 " + amy}, {"2", "Bob", "(" + bob.substring(0, 3) + ") " + bob.substring(3), "+91" + bob},
                {"3", "Far", "+" + far}, {"4", "Me", me}, {"5", "Short", "123456789"}, {"6", "Zed Phone", zed}, {"7", "No number"}};
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        // Granting both permissions lets this first opening run the sync.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsActivity activity = open(ContactsActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.list_contact);
        // Four rows are expected. First come amy and Z_ed, who have backend accounts, under their
        // backend names. Then come Bob and Far. Me (the user's own number), Short and No number
        // are left out, and Bob's two spellings of one number give a single row.
        waitFor(() -> rows(list).size() == 4, 20000);
        assertEquals("Contacts", activity.getTitle().toString());
        assertEquals("[amy|+91" + amy + ", Z_ed|+91" + zed + ", Bob|+91" + bob + ", Far|+" + far + "]", rows(list, R.id.profile_name, R.id.status_message).toString());
        // Each synced number gets a map-user row whose column 7 begins with the user's number, the
        // contact's number and an underscore, e.g. me_91amy_.
        for (String n : new String[]{"91" + amy, "91" + bob, far})
            assertTrue(cells(db().getMapUser(n), 7).get(0).startsWith(me + "_" + n + "_"));
        // The finished first sync sets this pref to done.
        assertEquals("done", ExtraClass.getStringPref("firstloadcontact", app(), 0));
    }

    @Test
    public void withoutThePermissionTheFirstSyncIsLeftToDo() throws Exception {
        // No permission is granted here. The title is awaited as the sign that the screen has
        // settled, and the pref must still read as empty.
        signedInApp("91" + newNumber(), "Me", "login");
        ContactsActivity activity = open(ContactsActivity.class, new Intent());
        waitFor(() -> activity.getTitle().toString().equals("Contacts"), 20000);
        assertEquals("", ExtraClass.getStringPref("firstloadcontact", app(), 0));
    }

    @Test
    public void refreshWhileTheListShowsKeepsItConsistent() throws Exception {
        // Presetting the first-sync pref and leaving the phone table empty means only the 60
        // stored contacts, ids 9410 to 9469, are involved.
        ExtraClass.storeStringPref("firstloadcontact", "done", app(), 0);
        for (int i = 10; i < 70; i++) contact("94" + i, "Name " + i, "8");
        phone = new String[0][];
        Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactsActivity activity = open(ContactsActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.list_contact);
        // Fewer than 60 child views are laid out at first, so not every contact is on screen
        // before the refresh.
        assertTrue(rows(list).size() < 60);
        List<Runnable> queued = new ArrayList<>();
        // The refresh's AsyncTasks are queued instead of run. They run only after the executor is
        // restored, so the refresh lands while the list is already showing, and scrolling then
        // binds further rows.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        ShadowPausedAsyncTask.overrideExecutor(null);
        queued.forEach(Runnable::run);
        list.scrollBy(0, 3000);
        waitFor(() -> activity.getTitle().toString().equals("Contacts"), 20000);
        // The adapter must hold exactly 60 items afterwards, none lost or doubled by the refresh.
        assertEquals(60, list.getAdapter().getItemCount());
    }

    @Test
    public void searchNarrowsTheContactsAsOneTypes() throws Exception {
        contact("9111", "Alice Smith", "5");
        contact("9222", "Bob Alison", "8");
        contact("9333", "Carl", "8");
        // Binding XMPPService is answered with a real service's binder, so SearchActivity's bind
        // succeeds in the test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), XMPPService.class), Robolectric.buildService(XMPPService.class).get().onBind(null));
        SearchActivity search = open(SearchActivity.class, new Intent());
        EditText query = search.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        RecyclerView list = search.findViewById(R.id.searchRecyclerView);
        // "ali" matches both "Alice" and "Alison" whatever the case, while Carl is left out. One
        // more letter leaves only Alice Smith.
        query.setText("ali");
        assertEquals("[Bob Alison, Alice Smith]", rows(list, R.id.profile_name).toString());
        query.setText("alic");
        assertEquals("[Alice Smith]", rows(list, R.id.profile_name).toString());
    }

    @Test
    public void rowTapOpensTheNicknameDialogThenTheChat() throws Exception {
        ExtraClass.storeStringPref("firstloadcontact", "done", app(), 0);
        contact("9444", "Dan", "8");
        ContactsActivity activity = open(ContactsActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.list_contact);
        // The first tap on a contact opens the nickname dialog. Its start button opens
        // ChatActivity with the contact's stored chat key k9444, which contact() derives from the
        // id.
        tap(list, "Dan");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("Ann");
        dialog.findViewById(R.id.start_chat).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName() + "|k9444", chat.getComponent().getClassName() + "|" + chat.getStringExtra("chatkey"));
        // A second tap starts the chat with no dialog step, passing both the contact id and the
        // key.
        tap(list, "Dan");
        chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("9444|k9444", chat.getStringExtra("id") + "|" + chat.getStringExtra("chatkey"));
    }
}
