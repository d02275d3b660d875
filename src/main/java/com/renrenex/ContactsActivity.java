/*
 * Shows the user's contacts from the local map-user table and can rebuild that table from the
 * phone's address book and a server. If the "firstloadcontact" preference is empty, or the user
 * picks refresh, ContactSync runs. It reads every contact that has a phone number, normalises and
 * dedupes the numbers, and stores unseen numbers locally with a generated chat key. It then posts
 * the number/name pairs to the server, whose reply is stored as type "8" rows before LoadContacts
 * rebuilds the list. contactList and MYID are shared by the sync task, LoadContacts and the
 * adapter.
 */
package com.renrenex;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactsActivity extends AppCompatActivity{
    private ContactData list;
    private FriendListAdapter adapter;
    /**
     * The same List instance is handed to each new FriendListAdapter, so clearing it here empties
     * what the RecyclerView shows once it is notified.
     */
    private List<ContactData> contactList = new ArrayList<>();
    /**
     * Container of group item views; removeFromGroup detaches children from it.
     */
    private LinearLayout scrollView;
    private ProgressBar update_contact;
    private RecyclerView view;
    private HorizontalScrollView horizontalScrollView;
    /**
     * Current user's id, re-read in onResume; LoadContacts hides the row with this id, and
     * ContactSync puts it at the start of each generated chat key.
     */
    public String MYID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // added back button in actionbar
        }
        scrollView = findViewById(R.id.add);
        horizontalScrollView = findViewById(R.id.horizontal_list);
        view = findViewById(R.id.list_contact);
        update_contact= findViewById(R.id.update_contacts);

        // The preference stays empty until a server reply arrives for a non-empty number list, so
        // the sync repeats on each launch until then.
        String firstLoadContact = ExtraClass.getStringPref("firstloadcontact", getApplicationContext(),ExtraClass.SHAREPREFID);
        if(firstLoadContact.isEmpty()){
            new ContactSync().execute();
        }
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        fab.setVisibility(View.GONE);
        MYID = ExtraClass.getMyId(getApplicationContext());


    }
    /**
     * Given a contact row, reads its name, number and chat key text views, and looks the number up
     * in the map-user table. The adapter shows numbers as "+15550100", so the "+" is stripped to
     * get the stored id "15550100". For each matching row, an empty column 3 opens the anonymous
     * nickname dialog; otherwise a chat is started with the stored id and the row's chat key. With
     * no matching row nothing opens.
     */
    public void addToGroup(View v){
        TextView profileName = v.findViewById(R.id.profile_name);
        TextView phoneNo = v.findViewById(R.id.status_message);
        TextView contactName = getLayoutInflater().inflate(R.layout.group_item_add,scrollView,false).findViewById(R.id.name);
        contactName.setText(profileName.getText().toString());
        TextView chatkey_TV = v.findViewById(R.id.key);
        String chatting_key = chatkey_TV.getText().toString();
        String id = phoneNo.getText().toString().replace("+","");
        Intent chatIntent = new Intent(this,ChatActivity.class);
        chatIntent.putExtra("id",id);
        chatIntent.putExtra("name",profileName.getText().toString());
        chatIntent.putExtra("pic","http://messenger-api.example/tellme/ftp/redirect.php?id="+id);
        MyDatabase myDatabase = new MyDatabase(getApplicationContext());
        myDatabase.open();
        Cursor c = myDatabase.getMapUser(id);
        if (c.moveToFirst()) {
            do
            {
                ExtraClass.console("anonname => "+c.getString(2)+" smsleft "+c.getString(3));
                // Column 3 is logged as "smsleft"; an empty value is what routes the tap to
                // anonMessage instead of a direct chat.
                if(c.getString(3).isEmpty()){
                    anonMessage(id,profileName.getText().toString(),"http://messenger-api.example/tellme/ftp/redirect.php?id="+id,chatting_key);
                }
                else {
                    Intent chatStartIntent = new Intent(this, ChatActivity.class);
                    chatStartIntent.putExtra("id", c.getString(0));
                    chatStartIntent.putExtra("name", "");
                    chatStartIntent.putExtra("pic", "");
                    chatStartIntent.putExtra("chatkey", chatting_key);
                    startActivity(chatStartIntent);
                }

            }
            while(c.moveToNext());
        }
        c.close();
        myDatabase.close();
    }
    /**
     * Builds a dialog asking for an anonymous nickname and a message count. On valid input it
     * stores a map-user row for the contact and opens ChatActivity carrying only the chat key.
     */
    public void anonMessage(final String chatid, final String chatname, final String chatpic, final String chattingKey){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v =getLayoutInflater().inflate(R.layout.anon_dialog,null);
        builder.setView(v);
        final ImageButton help_button = v.findViewById(R.id.help);
        final TextView helpTextView = v.findViewById(R.id.help_text);
        final TextView message_number = v.findViewById(R.id.message_number);
        final SeekBar simpleSeekBar = v.findViewById(R.id.simpleSeekBar);
        simpleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label is only written when the bar moves, so until then it keeps the text set in
            // the layout.
            int progressChangedValue = 50;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Offsets the bar by 5, so progress 0 shows 5 and progress 20 shows 25; the label
                // text is what gets stored.
                progressChangedValue = progress + 5;
                message_number.setText(String.valueOf(progressChangedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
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
        final EditText anon_username = v.findViewById(R.id.username);
        Button start_chat_button = v.findViewById(R.id.start_chat);
        start_chat_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty, over 60 characters, any character that is not a
                // letter or digit once spaces are removed, then any digit. "Ann Lee" passes,
                // "Ann_Lee" fails the third check and "Ann1" fails the fourth.
                if (anon_username.getText().toString().length() < 1) {
                    anon_username.setError(getString(R.string.set_nickname));
                }
                else if(anon_username.getText().toString().length() > 60){
                    anon_username.setError("Character limit 60");
                }
                else {
                    // \p{L} and \p{Nd} accept any Unicode letter or decimal digit, so accented and
                    // non-Latin letters pass this check.
                    Pattern p = Pattern.compile("[^\\p{L}\\p{Nd}]+");

                    String text = anon_username.getText().toString().replace(" ","");
                    Matcher m = p.matcher(text);
                    if (m.find()) {
                        anon_username.setError("Enter alphabets only");
                    }
                    else {
                        Pattern num = Pattern.compile("[\\d]");
                        // Runs on the text with spaces kept, which makes no difference to finding
                        // a digit.
                        Matcher matcher = num.matcher(anon_username.getText().toString());
                        if (matcher.find()) {

                            anon_username.setError("Enter alphabets only");
                        }
                        else {
                            Intent chatIntent = new Intent(ContactsActivity.this, ChatActivity.class);
                            chatIntent.putExtra("chatkey", chattingKey);
                            alertDialog.cancel();
                            MyDatabase anonstartInsert = new MyDatabase(getApplicationContext());
                            anonstartInsert.open();
                            // Stores the nickname and chosen count with type "5" and the tag
                            // "startchat", before the chat screen opens.
                            anonstartInsert.insertMapuser(chatid, chatname, chatpic, "", anon_username.getText().toString(), message_number.getText().toString(), "", ExtraClass.timestamp(), "5", "","startchat");
                            anonstartInsert.close();
                            startActivity(chatIntent);
                        }
                    }
                }
            }
        });
        alertDialog.show();
    }
    /**
     * Detaches the given view from the group container.
     */
    public void removeFromGroup(View v){
        scrollView.removeView(v);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch still falls through to the superclass call, so the return value comes from
        // it.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        else if(item.getItemId() == R.id.action_refresh){
            new ContactSync().execute();
        }
        else if(item.getItemId() == R.id.action_search){
            startActivity(new Intent(this,SearchActivity.class));
        }
        else if(item.getItemId() == R.id.action_add_contact){
            // Opens the platform contact editor; the new contact only appears here after a later
            // refresh.
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        return true;
    }

    /**
     * Rebuilds contactList from up to 10000 map-user rows, skipping the user's own id. Rows whose
     * column 6 is "8" are inserted at index 0 and the rest appended, so cursor rows A(8), B(5),
     * C(8) become C, A, B. A new adapter and layout manager are set on every call.
     */
    public void LoadContacts(){
        MyDatabase db = new MyDatabase(getApplicationContext());
        db.open();
        Cursor c = db.getLastMapUserLimit("10000");
        contactList.clear();
        if(c.moveToFirst()){
            do{
                String id = c.getString(0);
                String name = c.getString(1);
                String pic = c.getString(2); // dp
                String _id = c.getString(6);
                final String generated_chatkey = c.getString(9);
                if(!id.equals(MYID)) {
                    ContactData contactData = new ContactData();
                    contactData.setPhoneNumber(id);
                    contactData.setContactName(name);
                    contactData.setDp(pic);
                    contactData.setChat_key(generated_chatkey);
                    if(_id.equals("8")){
                        contactList.add(0,contactData);
                    }
                    else {

                        contactList.add(contactData);
                    }
                }

            }while (c.moveToNext());
        }
        c.close();
        db.close();
        view.setLayoutManager(new LinearLayoutManager(this));
        view.setAdapter(new FriendListAdapter(contactList));

    }
    @Override
    public void onResume() {
        super.onResume();
        MYID = ExtraClass.getMyId(getApplicationContext());
        LoadContacts();

    }
    /**
     * Reads the address book in the background, then posts the collected numbers to the server on
     * the UI thread and stores the registered users it returns. hashMap dedupes numbers within one
     * run. numbersArrayList holds them flattened as number, name, number, name.
     */
    private class ContactSync extends AsyncTask<Void, Void, Void> {
        HashMap<String,String> hashMap = new HashMap();
        List<String> numbersArrayList = new ArrayList<>();

        @Override
        public void onPreExecute() {
            if(update_contact != null)
                ExtraClass.buildAndStartAnimation(update_contact);
            setTitle("Refreshing...");
            hashMap.clear();
            // Empties the shared list and notifies the adapter, so the screen is blank while
            // refreshing.
            contactList.clear();
            if (view.getAdapter() != null)
                view.getAdapter().notifyDataSetChanged();

        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Unless both read and write permission are granted, only READ_CONTACTS is requested
            // and no contacts are read on this run. onPostExecute still posts an empty number
            // list.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(ContactsActivity.this, Manifest.permission.READ_CONTACTS)) {
                    ActivityCompat.requestPermissions(ContactsActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
                } else {

                    ActivityCompat.requestPermissions(ContactsActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
                }

            }
            else {

                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        ContentResolver cr = getContentResolver();
                        String[] PROJECTION = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
                                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME};
                        // Orders by the upper-cased name so case does not affect the order.
                        String order = "upper(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC";

                        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, null, null, order);
                        MyDatabase insertContact = new MyDatabase(getApplicationContext());
                        insertContact.open();

                        // Prefix added to 10-digit numbers to make them international.
                        String countrycode = ExtraClass.getStringPref("countrycode",getApplicationContext(),Context.MODE_PRIVATE);
                        if (cur.getCount() > 0) {

                            while (cur.moveToNext()) {

                                String id = cur.getString(
                                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                                String name = cur.getString(cur.getColumnIndex(
                                        ContactsContract.Contacts.DISPLAY_NAME));
                                // HAS_PHONE_NUMBER is "0" or "1"; contacts without numbers skip
                                // the per-contact phone query.
                                if (Integer.parseInt(cur.getString(
                                        cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                                    Cursor pCur = cr.query(
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                            new String[]{id}, null);
                                    while (pCur.moveToNext()) {


                                        String phoneno = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        // Stripping non-digits turns "+1 (555) 010-0199" into
                                        // "15550100199". The pattern then finds a run of 10 to 13
                                        // digits that ends the string: 11 digits match whole, 15
                                        // digits yield the last 13, and fewer than 10 digits are
                                        // skipped.
                                        String mobileno = phoneno.replaceAll("[^0-9]", "");
                                        Pattern r = Pattern.compile("\\d{10,13}\\b");
                                        Matcher m = r.matcher(mobileno);
                                        if (m.find())
                                        {
                                            mobileno = m.group(0);
                                            // With country code "1", "5550100199" becomes
                                            // "15550100199".
                                            if (mobileno.length() == 10) //if desired length is 10 for numbers
                                            {
                                                mobileno = countrycode+mobileno;
                                            }
                                            // A number seen twice in one run keeps the first
                                            // contact's name.
                                            if(!hashMap.containsKey(mobileno)) {
                                                ExtraClass.console("mobile number => " + mobileno + " " + name);
                                                hashMap.put(mobileno, name);
                                                numbersArrayList.add(mobileno);
                                                numbersArrayList.add(name);
                                                // Key format is MYID_number_timestamp.
                                                final String generated_chatkey = MYID+"_"+mobileno+"_"+ ExtraClass.timestamp();

                                                Cursor mapUser = insertContact.getMapUser(mobileno);
                                                // Only numbers with no existing row are inserted, so
                                                // chat keys already stored are kept.
                                                boolean newUser = mapUser.getCount() < 1;
                                                mapUser.close();
                                                if(newUser) {

                                                    insertContact.insertMapuser(mobileno, name, "", "", "", "", "", ExtraClass.timestamp(), "5", generated_chatkey,"");
                                                }
                                            }
                                        }


                                    }
                                    pCur.close();
                                }
                            }
                        }
                        cur.close();
                        insertContact.close();
                    }
                });

                // runs synchronously so the numbers are collected before onPostExecute
                thread.run();
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

            // Sends the user's id and the number/name list to the server. The reply adds
            // registered users and marks the first load done.
            AsyncHttpClient sendPost = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            String id = ExtraClass.getStringPref("id",getApplicationContext(),ExtraClass.SHAREPREFID);
            params.put("id",id);
            params.put("numbers",numbersArrayList);
            sendPost.post("https://messenger-api.example/anon/updatecontacts.php",params,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String data = ExtraClass.byte2string(responseBody);
                    ExtraClass.console("=> "+data);
                    MyDatabase insertMapTable = new MyDatabase(getApplicationContext());
                    insertMapTable.open();

                    List<String> namesList = new ArrayList<>();

                    try {
                        // The reply is read as a flat array of id, name, dp triples, and i%3 == 0
                        // picks each triple's start. A trailing partial triple makes getString
                        // throw, which skips every insert for this reply.
                        JSONArray jsonArrayContacts = new JSONArray(data);
                        for(int i = 0;i<jsonArrayContacts.length();i++){
                            if(i%3 == 0) {

                                String id = jsonArrayContacts.getString(i);
                                String name = jsonArrayContacts.getString(i+1);
                                String dp = jsonArrayContacts.getString(i+2);
                                // Joins the fields with newlines so the name leads and sorting the
                                // strings sorts by name.
                                namesList.add(name+"\n"+id+"\n"+dp);
                            }
                        }
                        Collections.sort(namesList, String.CASE_INSENSITIVE_ORDER);
                        // Sort then reverse gives descending, case-insensitive name order.
                        Collections.reverse(namesList);
                        for(int iterate = 0;iterate<namesList.size();iterate++){
                            // split drops trailing empty strings, so an empty dp gives two parts
                            // and dp stays "".
                            String listItem[] = namesList.get(iterate).split("\n");
                            String id = listItem[1], name = listItem[0],dp ="";
                            if(listItem.length == 3){
                                dp = listItem[2];
                            }
                            // Type "8" is the value LoadContacts moves to the top of the list.
                            insertMapTable.insertMapuser(id,name,dp,"","","","",ExtraClass.timestamp(),"8","","registered");

                        }
                        // Skipped for an empty list, so a run that read no contacts, for example
                        // without permission, repeats on the next launch.
                        if (!numbersArrayList.isEmpty())
                            ExtraClass.storeStringPref("firstloadcontact", "done", getApplicationContext(),ExtraClass.SHAREPREFID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    insertMapTable.close();
                    if(update_contact != null)
                        ExtraClass.hideAnimate(update_contact);
                    if(ExtraClass.isNetConnected(getApplicationContext())){
                    }
                    // Rebuilds the list after the inserts above.
                    LoadContacts();
                    setTitle("Contacts");
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if(update_contact != null)
                        ExtraClass.hideAnimate(update_contact);
                    setTitle("Refresh again");
                }
            });
        }
    }


}
