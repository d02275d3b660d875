/*
 * Shows the contacts stored in the local database as a list, filters it as the user types, and
 * works in one of three modes picked from the "type" extra: plain mode opens a chat with the
 * tapped contact, "creategroup" builds a new group, and "add_groupmember" adds people to an
 * existing group. In both group modes, tapping a row toggles a Jid in ROOM_OCCUPANTS.
 * finishGroupCreation sends that selection to the server and then to XMPPService. The broadcast
 * receiver then reacts to the result by opening the next screen. onResume registers the receiver,
 * binds the service and reloads the list, and onPause undoes the first two.
 */
package com.renrenex;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vanniktech.emoji.EmojiEditText;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class SearchActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance of this screen; it is set by mConnection once the
     * bind completes and keeps its last value after a disconnect.
     */
    public static XMPPService mService;
    /**
     * True only between onServiceConnected and onPause or onServiceDisconnected; the server
     * callbacks in finishGroupCreation use it to choose the bound service over
     * XMPPService.getXmppServiceStatic().
     */
    public static boolean mBound = false;
    /**
     * Latest text from the search view, read by anonSearchAdapter on every change or submit.
     */
    public String SEARCH_QUERY = "";
    /**
     * Own id: rows with this id are left out of the list, and it is the prefix of a newly
     * generated group id.
     */
    public String MYID = "";
    /**
     * Filled from the extras in add-member mode; in create mode GROUP_ID stays empty until
     * finishGroupCreation generates it.
     */
    public String GROUP_ID, GROUP_NAME;
    /**
     * Mode flags: an empty string means the mode is off, and onCreate sets at most one of them, so
     * both empty means plain chat mode.
     */
    public String CREATE_GROUP = "", ADD_MEMBERS = "";
    /**
     * Reused by both loaders, which clear it first and then hand it to a new FriendListAdapter.
     */
    private List<ContactData> contactList = new ArrayList<>();
    String ROOM_NAME = "";
    String ROOM_SUBJECT = "";
    HashMap<String, String> ROOM_CUSTOM_CONFIGS = new HashMap<>();
    /**
     * Current selection of members as Jids built from row ids; sent to the server as "occupants"
     * and passed to the XMPP service.
     */
    List<Jid> ROOM_OCCUPANTS = new ArrayList<>();
    private RecyclerView recyclerView;
    private ImageButton createGroupFB;
    private LinearLayout groupNameLayout;
    private EmojiEditText groupName;
    private ProgressBar groupProgress;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast works only because XMPPService is bound in-process and returns its
            // LocalBinder.
            XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService still holds the old instance, so callers must
            // check mBound first.
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Starting the service, and not only binding it in onResume, keeps it alive after onPause
        // unbinds.
        if (!ExtraClass.isMyServiceRunning(XMPPService.class)) {
            Intent intent = new Intent(SearchActivity.this, XMPPService.class);
            startService(intent);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Read again in onResume, because onResume is what rebuilds the list.
        MYID = ExtraClass.getMyId(getApplicationContext());

        recyclerView = findViewById(R.id.searchRecyclerView);

        Intent intent = getIntent();
        handleIntent(intent);

        createGroupFB = findViewById(R.id.createGroupFloatingButton);
        groupNameLayout = findViewById(R.id.groupNameLayout);
        groupName = findViewById(R.id.groupName);
        groupProgress = findViewById(R.id.group_progress);

        /*check if group creation*/
        CREATE_GROUP = "";
        // Reset before reading the extras, so each onCreate starts in plain mode unless the extras
        // name another mode.
        ADD_MEMBERS = "";
        GROUP_ID = "";
        GROUP_NAME = "";
        Bundle extras = getIntent().getExtras();
        // E.g. an extra type "add_groupmember" with groupid and group_name sets ADD_MEMBERS and
        // GROUP_NAME/GROUP_ID; any other or missing type leaves plain mode.
        if (extras != null && extras.getString("type") != null && extras.getString("type").equals("creategroup")) {
            CREATE_GROUP = "creategroup";
        } else if (extras != null && extras.getString("type") != null && extras.getString("type").equals("add_groupmember")) {
            ADD_MEMBERS = "add_groupmember";
            GROUP_NAME = extras.getString("group_name");
            GROUP_ID = extras.getString("groupid");
            // The name is filled in and locked, so finishGroupCreation sends the existing name as
            // the room subject.
            groupName.setText(GROUP_NAME);
            groupName.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Links the SearchView to this activity's searchable configuration, so a submitted query
        // can come back through onNewIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // In plain mode the search field opens at once for typing; in group modes it stays
        // collapsed and the full list from LoadContacts is shown for picking.
        if (CREATE_GROUP.isEmpty() && ADD_MEMBERS.isEmpty())
            searchView.setIconified(false);
        else
            setTitle("Add members");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submit and every keystroke rebuild the list from the database; returning
                // false leaves the SearchView's default handling in place.
                SEARCH_QUERY = query;
                ExtraClass.console(SEARCH_QUERY);
                anonSearchAdapter();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                SEARCH_QUERY = newText;

                ExtraClass.console(SEARCH_QUERY);
                anonSearchAdapter();
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here; the Home/Up button closes this screen.
        if (item.getItemId() == android.R.id.home)
            SearchActivity.this.finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
        }

    }

    public void anonSearchAdapter() {
        // Cleared first so that rows from the previous query or from LoadContacts do not remain.
        contactList.clear();

        /*search users*/
        MyDatabase db = new MyDatabase(getApplicationContext());
        db.open();
        // Columns are read by position (0 id, 1 name, 2 picture, 6 ordering flag, 7 chat key) and
        // must match the column order of textSearch's query; LoadContacts reads the key from
        // column 9 of a different cursor.
        Cursor c = db.textSearch(SEARCH_QUERY);

        if (c.moveToFirst()) {
            do {
                String id = c.getString(0);
                String name = c.getString(1);
                String pic = c.getString(2);
                String _id = c.getString(6);
                String generated_chatkey = c.getString(7);
                ExtraClass.console("mapmarkers=> " + id + name + generated_chatkey);
                if (!id.equals(MYID)) {
                    ContactData contactData = new ContactData();
                    contactData.setPhoneNumber(id);
                    contactData.setContactName(name);
                    contactData.setDp(pic);
                    contactData.setChat_key(generated_chatkey);

                    // Rows whose column 6 is "8" go to the top; with two such rows the later one
                    // ends up first, since each is inserted at index 0.
                    if (_id.equals("8"))
                        contactList.add(0, contactData);
                    else
                        contactList.add(contactData);

                    //mark members already in selection list
                    Jid myjid_occ = null;
                    try {
                        myjid_occ = JidCreate.from(id);
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                    // Keeps rows that are already selected marked as selected after the list is
                    // rebuilt by a new query, so a selection survives searching.
                    if (ROOM_OCCUPANTS.contains(myjid_occ)) {
                        contactData.setSelected("true");
                    }
                }
            }
            while (c.moveToNext());
        }
        c.close();
        db.close();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter is set on each call; the RecyclerView holds no other reference to the
        // list.
        recyclerView.setAdapter(new FriendListAdapter(contactList));

    }

    /**
     * Click handler for a list row: the id, name and chat key are read back from the row's
     * TextViews, not from contactList, and a leading "+" is stripped, e.g. "+4912" becomes "4912".
     */
    public void addToGroup(View v) {

        //vars
        TextView profileName = v.findViewById(R.id.profile_name);
        TextView phoneNo = v.findViewById(R.id.status_message);
        TextView chatkey_TV = v.findViewById(R.id.key);
        String chatting_key = chatkey_TV.getText().toString();
        final String id = phoneNo.getText().toString().replace("+", "");

        // In create mode a tap toggles the contact: the row turns white when it is removed and
        // underline_color when it is added, and a toast names the contact.
        if (CREATE_GROUP.equals("creategroup")) {
            //toggle member in selection list
            Jid myjid_occ = null;
            try {
                myjid_occ = JidCreate.from(id);
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
            if (ROOM_OCCUPANTS.contains(myjid_occ)) {
                try {
                    ROOM_OCCUPANTS.remove(JidCreate.from(id));
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
                v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                ExtraClass.makeToast("Removed " + profileName.getText().toString(), getApplicationContext());
            } else {

                try {
                    ROOM_OCCUPANTS.add(JidCreate.from(id));
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
                v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.underline_color));
                ExtraClass.makeToast("Added " + profileName.getText().toString(), getApplicationContext());
            }

            // The group name field is shown only while at least one member is selected; e.g. one
            // tap shows it, and a second tap on the same row hides it again.
            if (ROOM_OCCUPANTS.size() > 0)
                ExtraClass.visible(groupNameLayout);
            else
                ExtraClass.gone(groupNameLayout);
        } else if (ADD_MEMBERS.equals("add_groupmember")) {
            //toggle member in selection list
            Jid myjid_occ = null;
            try {
                myjid_occ = JidCreate.from(id);
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
            if (ROOM_OCCUPANTS.contains(myjid_occ)) {
                try {
                    ROOM_OCCUPANTS.remove(JidCreate.from(id));
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
                v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                ExtraClass.makeToast("Removed " + profileName.getText().toString(), getApplicationContext());
            } else {

                try {
                    ROOM_OCCUPANTS.add(JidCreate.from(id));
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
                v.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.underline_color));
                ExtraClass.makeToast("Added " + profileName.getText().toString(), getApplicationContext());
            }

            if (ROOM_OCCUPANTS.size() > 0)
                ExtraClass.visible(groupNameLayout);
            else
                ExtraClass.gone(groupNameLayout);
        } else {

            Intent chatIntent = new Intent(SearchActivity.this, ChatActivity.class);
            chatIntent.putExtra("id", id);
            chatIntent.putExtra("name", profileName.getText().toString());
            chatIntent.putExtra("pic", "http://chat-service.example/anon/ftp/redirect.php?id=" + id);

            MyDatabase myDatabase = new MyDatabase(getApplicationContext());
            myDatabase.open();
            // Plain mode: every getMapUser row for this id is handled; if the cursor is empty, the
            // tap does nothing.
            Cursor c = myDatabase.getMapUser(id);
            if (c.moveToFirst()) {
                do {
                    ExtraClass.console("anonname => " + c.getString(2) + " smsleft " + c.getString(3));

                    // When column 3 is empty, the nickname dialog opens first. Otherwise
                    // ChatActivity starts at once with column 0 as the id, an empty name and
                    // picture, and the row's chat key.
                    if (c.getString(3).isEmpty()) {
                        anonMessage(id, profileName.getText().toString(), "http://chat-service.example/anon/ftp/redirect.php?id=" + id, chatting_key);
                    } else {
                        Intent chatStartIntent = new Intent(SearchActivity.this, ChatActivity.class);
                        chatStartIntent.putExtra("id", c.getString(0));
                        chatStartIntent.putExtra("name", "");
                        chatStartIntent.putExtra("pic", "");
                        chatStartIntent.putExtra("chatkey", chatting_key);
                        startActivity(chatStartIntent);

                    }
                } while (c.moveToNext());
            }
            c.close();
            myDatabase.close();
        }
    }

    /**
     * Dialog that asks for a nickname and a message count. When the input is valid, it stores a
     * row through insertMapuser and opens ChatActivity with only the chat key.
     */
    public void anonMessage(final String chatid, final String chatname, final String chatpic, final String chattingKey) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View view = getLayoutInflater().inflate(R.layout.anon_dialog, null);
        builder.setView(view);

        final ImageButton help_button = view.findViewById(R.id.help);
        final TextView helpTextView = view.findViewById(R.id.help_text);
        final TextView message_number = view.findViewById(R.id.message_number);
        final SeekBar simpleSeekBar = view.findViewById(R.id.simpleSeekBar);
        // perform seek bar change listener event used for getting the progress value
        simpleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This 50 exists only inside the listener; message_number keeps its layout text until
            // the slider first moves.
            int progressChangedValue = 50;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds 5 to the slider position so the smallest count is 5, e.g. progress 0 shows
                // 5 and progress 20 shows 25.
                progressChangedValue = progress + 5;
                message_number.setText(String.valueOf(progressChangedValue));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtraClass.visible(helpTextView);
            }
        });

        final AlertDialog alertDialog = builder.create();
        final EditText anon_username = view.findViewById(R.id.username);
        Button start_chat_button = view.findViewById(R.id.start_chat);
        start_chat_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in this order: empty, longer than 60, any character that is not a
                // letter or digit once spaces are removed, then any digit. E.g. "Ann Lee" passes,
                // "Ann_Lee" fails the third check, and "Ann2" passes the third but fails the
                // fourth.
                if (anon_username.getText().toString().length() < 1) {
                    anon_username.setError(getString(R.string.set_nickname));
                } else if (anon_username.getText().toString().length() > 60) {
                    anon_username.setError("Character limit 60");
                } else {
                    //check special characters
                    Pattern p = Pattern.compile("[^\\p{L}\\p{Nd}]+");
                    Matcher m = p.matcher(anon_username.getText().toString().replace(" ", ""));
                    boolean b = m.find();

                    if (b == true)
                        anon_username.setError("Enter alphabets only");
                    else {
                        //check numbers
                        Pattern num = Pattern.compile("[\\d]");
                        Matcher matcher = num.matcher(anon_username.getText().toString());
                        if (matcher.find())
                            anon_username.setError("Enter alphabets only");
                        else {
                            Intent chatIntent = new Intent(SearchActivity.this, ChatActivity.class);
                            chatIntent.putExtra("chatkey", chattingKey);

                            // The dialog is closed before the row is written and the chat screen
                            // opens.
                            alertDialog.cancel();

                            MyDatabase anonstartInsert = new MyDatabase(SearchActivity.this.getApplicationContext());
                            anonstartInsert.open();
                            // The count stored is the text currently shown in message_number, so
                            // it reflects the last slider value.
                            anonstartInsert.insertMapuser(chatid, chatname, chatpic, "", anon_username.getText().toString(), message_number.getText().toString(), "", ExtraClass.timestamp(), "5", "", "startchat");
                            anonstartInsert.close();
                            startActivity(chatIntent);
                        }
                    }
                }
            }
        });
        alertDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on the application context with the "unique_name" action; onPause unregisters
        // the same receiver from the same context, so the two calls must stay paired.
        getApplicationContext().registerReceiver(GCMUiReceiver,
                new IntentFilter("unique_name"));

        /*bind XMPP service*/
        Intent intent = new Intent(this, XMPPService.class);
        // Binding is asynchronous, so mBound is usually still false when this returns and becomes
        // true later in onServiceConnected.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        MYID = ExtraClass.getMyId(getApplicationContext());
        // Each resume reloads the full contact list and replaces any search results shown before.
        LoadContacts();

    }

    private BroadcastReceiver GCMUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Extract data included in the Intent
            String id = intent.getStringExtra("id");
            String _io = intent.getStringExtra("io");

            // "3" means a group was created: the chat for the group id from the broadcast opens,
            // and this screen finishes.
            if (_io.equals("3")) {
                ExtraClass.makeToast("Group created successfully", getApplicationContext());
                Intent chatIntent = new Intent(SearchActivity.this, ChatActivity.class);
                chatIntent.putExtra("groupid", id);
                startActivity(chatIntent);
                SearchActivity.this.finish();
            } else if (_io.equals("4")) {
                Intent groupAdminIntent = new Intent(SearchActivity.this, GroupAdminActivity.class);
                groupAdminIntent.putExtra("groupid", GROUP_ID);
                groupAdminIntent.putExtra("group_name", GROUP_NAME);
                startActivity(groupAdminIntent);
                ExtraClass.makeToast("Members added", getApplicationContext());
            }
        }
    };

    public void LoadContacts() {
        MyDatabase db = new MyDatabase(getApplicationContext());
        db.open();
        // Same row handling as anonSearchAdapter, but it loads up to 10000 stored users and takes
        // the chat key from column 9.
        Cursor c = db.getLastMapUserLimit("10000");
        contactList.clear();
        if (c.moveToFirst()) {
            do {
                String id = c.getString(0);
                String name = c.getString(1);
                String pic = c.getString(2);
                String _id = c.getString(6);
                String generated_chatkey = c.getString(9);
                if (!id.equals(MYID)) {
                    ContactData contactData = new ContactData();
                    contactData.setPhoneNumber(id);
                    contactData.setContactName(name);
                    contactData.setDp(pic);
                    contactData.setChat_key(generated_chatkey);

                    if (_id.equals("8"))
                        contactList.add(0, contactData);
                    else
                        contactList.add(contactData);

                    //mark members already in selection list
                    Jid myjid_occ = null;
                    try {
                        myjid_occ = JidCreate.from(id);
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                    if (ROOM_OCCUPANTS.contains(myjid_occ)) {
                        contactData.setSelected("true");
                    }
                }
            }
            while (c.moveToNext());
        }
        c.close();
        db.close();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FriendListAdapter(contactList));

    }

    /**
     * Button handler: it validates the group name, then posts the selection to the server. Same
     * checks as the nickname dialog, except that digits are allowed here.
     */
    public void finishGroupCreation(View v) {
        if (groupName.getText().toString().length() < 1) {
            groupName.setError("Enter group name");
        } else if (groupName.getText().toString().length() > 60) {
            groupName.setError("Character limit 60");
        } else {
            //check special characters
            Pattern p = Pattern.compile("[^\\p{L}\\p{Nd}]+");
            Matcher m = p.matcher(groupName.getText().toString().replace(" ", ""));
            boolean b = m.find();

            if (b == true)
                groupName.setError("Enter alphabets only");
            else {
                final String roomSubject = groupName.getText().toString();
                AsyncHttpClient sendPost = new AsyncHttpClient();
                RequestParams params = new RequestParams();

                // Only a new group gets an id, e.g. MYID "4912" and timestamp "1700" give
                // "4912_1700"; in add-member mode the id from the extras is kept.
                if (GROUP_ID.isEmpty())
                    GROUP_ID = MYID + "_" + ExtraClass.timestamp();

                params.put("roomid", GROUP_ID);
                params.put("roomsubject", roomSubject);
                params.put("occupants", ROOM_OCCUPANTS);
                // The admin is derived from the room id, so it must be computed after GROUP_ID is
                // set above.
                params.put("roomadmin", ExtraClass.getAdminFromRoomName(GROUP_ID));

                //disable button
                createGroupFB.setEnabled(false);
                groupProgress.setVisibility(View.VISIBLE);

                // The two mode checks are independent, but onCreate sets at most one flag, so at
                // most one request is sent.
                if (!ADD_MEMBERS.isEmpty()) {
                    //send to server
                    sendPost.post("http://chat-service.example/anon/addgroupmembers.php", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] byteData) {

                            // Adds the group's current members from the database to ROOM_OCCUPANTS
                            // before the service call, so the service gets both the existing
                            // members and the new picks.
                            addGroupMembersInSelection();

                            // Prefers the bound service and falls back to the static instance; if
                            // neither is available, no XMPP call is made and the button stays
                            // disabled.
                            if (mBound) {
                                mService.methodAddGroupMembers(GROUP_ID, roomSubject, ROOM_OCCUPANTS);
                            } else if (XMPPService.getXmppServiceStatic() != null) {
                                XMPPService.getXmppServiceStatic().methodAddGroupMembers(GROUP_ID, roomSubject, ROOM_OCCUPANTS);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] byteData, Throwable error) {
                            // The title shows the error, and the button and spinner are restored
                            // so the user can try again.
                            setTitle("Problem adding members.");
                            if (createGroupFB != null && groupProgress != null) {
                                createGroupFB.setEnabled(true);
                                groupProgress.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                if (!CREATE_GROUP.isEmpty()) {
                    //send to server
                    sendPost.post("http://chat-service.example/anon/creategroup.php", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] byteData) {

                            if (mBound) {
                                mService.methodCreateGroup(GROUP_ID, roomSubject, ROOM_OCCUPANTS);
                            } else if (XMPPService.getXmppServiceStatic() != null) {
                                XMPPService.getXmppServiceStatic().methodCreateGroup(GROUP_ID, roomSubject, ROOM_OCCUPANTS);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] byteData, Throwable error) {
                            // The failure is shown in a dialog, and the button is enabled again
                            // for another try.
                            ExtraClass.makeTextDialog(SearchActivity.this, "Problem", "Problem creating group. Check internet connection and try again.");
                            createGroupFB.setEnabled(true);
                            groupProgress.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume.
        getApplicationContext().unregisterReceiver(GCMUiReceiver);

        unbindService(mConnection);
        // Cleared here because the system does not call onServiceDisconnected for an explicit
        // unbind.
        mBound = false;
    }

    /**
     * Adds each member id from column 1 of the group's member rows to ROOM_OCCUPANTS as a Jid,
     * skipping the user's own id.
     */
    private void addGroupMembersInSelection() {
        // Uses the app-wide context from Anon rather than this activity, since it runs inside a
        // network callback.
        MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
        db.open();

        Cursor c = db.getGroupMembers(GROUP_ID);

        if (c.moveToFirst()) {
            do {
                String memberIds = c.getString(1);
                if (!memberIds.equals(MYID)) {
                    Jid roomMemberJid = null;
                    try {
                        roomMemberJid = JidCreate.from(memberIds);
                    } catch (XmppStringprepException e) {
                        e.printStackTrace();
                    }
                    ROOM_OCCUPANTS.add(roomMemberJid);
                }
            }
            while (c.moveToNext());
        }
        c.close();
        db.close();
    }
}
