/*
 * Shows one group's members and lets the viewer leave the group or, as admin, add members.
 * onCreate reads the group id and name from the launching intent. It then checks the "g"+group-id
 * preference, which leaveGroup writes once the server answers, to choose what non-admins see: the
 * leave button or the already-left notice. Each onResume registers a broadcast receiver, binds
 * XMPPService and rebuilds the member rows from the local database; onPause undoes the receiver
 * and the binding. addToGroup, given a member row, either opens an existing chat or shows a
 * nickname dialog that stores a new mapping before opening ChatActivity.
 */
package com.renrenex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupAdminActivity extends AppCompatActivity {
    /**
     * The current user's id and the group id and name from the intent feed the admin checks, the
     * server request parameters and every database call here.
     */
    String MYID="";
    String GROUP_ID="";
    String GROUP_NAME="";
    /**
     * Static, so the bound service and the flag are shared by every instance of this activity;
     * every use of mService here is guarded by mBound.
     */
    public static XMPPService mService;
    public static boolean mBound = false;
    /**
     * mBound turns true only when the binding completes, so a call that comes earlier, such as a
     * menu tap right after onResume, skips the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to XMPPService; take the service instance from the binder
            XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its old reference, which is harmless
            // because every use checks mBound first.
            mBound = false;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_admin);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        MYID=ExtraClass.getMyId(getApplicationContext());
        Bundle extras = getIntent().getExtras();
        // getExtras() is dereferenced directly, so the activity must be started with extras
        // holding "groupid" and "group_name".
        GROUP_ID  = extras.getString("groupid");
        GROUP_NAME  = extras.getString("group_name");
        setTitle(GROUP_NAME);
        membersLayout = findViewById(R.id.group_members_list);
        leftButton=findViewById(R.id.leftGroupButton);
        leftTextView=findViewById(R.id.leftTextView);
        // A non-empty value means leaveGroup already succeeded for this group on this device.
        IS_LEFT_GROUP=ExtraClass.getStringPref("g"+GROUP_ID,getApplicationContext(),Context.MODE_PRIVATE);
        ExtraClass.console("left => "+IS_LEFT_GROUP);
        // ExtraClass.getAdminFromRoomName derives the admin id from the group id itself. Admins
        // see neither control; other members see the leave button until they have left, then the
        // left notice.
        if(!ExtraClass.getAdminFromRoomName(GROUP_ID).equals(MYID)){
            if(IS_LEFT_GROUP.isEmpty()) {
                leftButton.setVisibility(View.VISIBLE);
            }
            else{
                leftTextView.setVisibility(View.VISIBLE);
            }
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    LinearLayout membersLayout;


    private String IS_LEFT_GROUP;
    private Button leftButton;
    private TextView leftTextView;

    @Override
    public void onResume(){
        super.onResume();
        // Registered on the application context here and unregistered in onPause, so resume and
        // pause must stay paired; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getApplicationContext().registerReceiver(GCMUiReceiver, new IntentFilter("unique_name"));
        Intent intent = new Intent(this, XMPPService.class);
        bindService(intent, mConnection,Context.BIND_AUTO_CREATE);

        // Runs on every resume, so the member list reflects the database each time the activity
        // returns to the front.
        getGroupOccupants();

    }



    private BroadcastReceiver GCMUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id=intent.getStringExtra("id");

            if(intent.getStringExtra("io").equals("3")) {

            }

        }
    };
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the group admin gets the menu
        if(ExtraClass.getAdminFromRoomName(GROUP_ID).equals(MYID)){
            getMenuInflater().inflate(R.menu.menu_group_admin, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_addmember) {
            ExtraClass.console("gname => "+GROUP_ID+GROUP_NAME);
            // Joins the group's chat room through the service before opening the search screen,
            // but only if the binding is ready; otherwise the search screen opens without the
            // join.
            if(mBound){
                mService.joinRoom(GROUP_ID);
            }
            Intent createGroupIntent=new Intent(this,SearchActivity.class);
            createGroupIntent.putExtra("type","add_groupmember");
            createGroupIntent.putExtra("group_name",GROUP_NAME);
            createGroupIntent.putExtra("groupid",GROUP_ID);
            startActivity(createGroupIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts roomid and memberid with Volley on a queue created just for this call. Whichever
     * listener fires stops that queue, so each call runs one request.
     */
    public void leaveGroup(View view){

        final RequestQueue queue = Volley.newRequestQueue(this);
        String  url = "http://messenger-api.example/anon/leavegroup.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Local cleanup happens only after a successful response; the response
                        // body itself is not inspected.
                        MyDatabase db=new MyDatabase(getApplicationContext());
                        db.open();
                        db.deleteGroupMember(GROUP_ID,MYID);
                        db.close();
                        // onCreate reads this preference, so the leave button stays hidden when
                        // the activity is opened again.
                        ExtraClass.storeStringPref("g"+GROUP_ID,"left",getApplicationContext(),Context.MODE_PRIVATE);
                        ExtraClass.makeToast("Left successfully",getApplicationContext());
                        if(leftTextView!=null&&leftButton!=null){
                            leftTextView.setVisibility(View.VISIBLE);
                            leftButton.setVisibility(View.GONE);
                        }
                        if(mBound){
                            ExtraClass.console("lefting group "+GROUP_ID);
                            // Sends a "leftgroup" message through the chat service. If the service
                            // is unbound at that moment the message is skipped, while the server
                            // and local state are still updated.
                            mService.methodForMessage("leftgroup",MYID,"6",GROUP_ID,"0",GROUP_NAME);

                        }
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure nothing local changes, so the leave button stays visible for
                        // another try.
                        ExtraClass.makeToast("Problem leaving group. Try again.",getApplicationContext());
                        queue.stop();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("roomid", GROUP_ID);
                params.put("memberid", MYID);

                return params;
            }
        };
        queue.add(stringRequest);
    }
    /**
     * Expects v to hold profile_name and key TextViews, as the list_row views built by
     * getGroupOccupants do; the key text is the member id. The user's own id does nothing.
     */
    public void addToGroup(View v){
        TextView profileName=v.findViewById(R.id.profile_name);
        TextView chatkey_TV=v.findViewById(R.id.key);
        String id=chatkey_TV.getText().toString();
        if(!id.equals(MYID)){
            // New key is MYID, the member id and a timestamp joined by underscores; for ids "7"
            // and "9" it is "7_9_" followed by the timestamp. It is used only on the dialog path.
            String generated_chatkey=MYID+"_"+id+"_"+ExtraClass.timestamp();


            MyDatabase db=new MyDatabase(getApplicationContext());
            db.open();
            Cursor c=db.getMapUser(id);
            // For each stored mapping row of this user, an empty column 3 leads to the nickname
            // dialog; otherwise ChatActivity opens with column 0 as the id and column 7 as the
            // chat key. With no row at all, the dialog is shown.
            if(c.moveToFirst()){
                do {
                    ExtraClass.console("anonname => "+c.getString(2)+" smsleft "+ c.getString(3)+" key "+c.getString(7)+"id "+id );
                    if(c.getString(3).isEmpty()){

                        anonMessage(id,profileName.getText().toString(),"http://messenger-api.example/tellme/ftp/redirect.php?id="+id,generated_chatkey);
                    }
                    else{
                        Intent chatStartIntent=new Intent(this, ChatActivity.class);
                        chatStartIntent.putExtra("id",  c.getString(0));
                        chatStartIntent.putExtra("name" , "");
                        chatStartIntent.putExtra("pic" , "");
                        chatStartIntent.putExtra("chatkey" , c.getString(7));
                        startActivity(chatStartIntent);
                    }

                } while(c.moveToNext());
            }
            else {
                anonMessage(id,profileName.getText().toString(),"http://messenger-api.example/tellme/ftp/redirect.php?id="+id,generated_chatkey);
            }
            c.close();
            db.close();

        }
    }
    /**
     * Dialog for picking a nickname and a message count. Valid input stores a mapping row for
     * chatid with that nickname, the count text and chattingKey, then opens ChatActivity with the
     * key.
     */
    public void anonMessage(final String chatid,final String chatname , final String chatpic ,final String chattingKey) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = GroupAdminActivity.this.getLayoutInflater();
        View view = inflater.inflate(R.layout.anon_dialog, null);
        builder.setView(view);
        ImageButton help_button = view.findViewById(R.id.help);
        final TextView helpTextView = view.findViewById(R.id.help_text);
        final TextView message_number = view.findViewById(R.id.message_number);
        SeekBar simpleSeekBar = view.findViewById(R.id.simpleSeekBar);
        simpleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The shown count is progress plus 5: progress 0 gives 5 and 45 gives 50. Until the
            // bar moves, message_number keeps the layout's own text, and that text is what gets
            // stored.
            int progressChangedValue = 50;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChangedValue = progress+5;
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
        // Created before the button listener is set, so the listener can cancel it.
        final AlertDialog alertDialog = builder.create();

        final EditText anon_username = view.findViewById(R.id.username);
        Button start_chat_button = view.findViewById(R.id.start_chat);
        start_chat_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nicknames must be 1 to 60 characters.
                if (anon_username.getText().toString().length() < 1) {
                    anon_username.setError(getString(R.string.set_nickname));
                }
                else if (anon_username.getText().toString().length() > 60) {
                    anon_username.setError("Character limit 60");
                }
                else {
                    // With spaces removed, any character that is not a letter or decimal digit
                    // fails; for example "Ana_b" fails on the underscore.
                    Pattern p = Pattern.compile("[^\\p{L}\\p{Nd}]+");
                    Matcher m = p.matcher(anon_username.getText().toString().replace(" ", ""));
                    if (m.find()) {
                        anon_username.setError("Enter alphabets only");
                    } else {
                        // A second pass rejects any digit, so "Ana 2" passes the first check but
                        // fails here; only letters and spaces get through.
                        Pattern num = Pattern.compile("[\\d]");
                        Matcher m2 = num.matcher(anon_username.getText().toString());
                        if (m2.find()) {
                            anon_username.setError("Enter alphabets only");
                        } else {
                            Intent chatIntent = new Intent(GroupAdminActivity.this, ChatActivity.class);
                            chatIntent.putExtra("chatkey", chattingKey);
                            // The dialog closes and the mapping row is inserted before
                            // ChatActivity starts, so the row already exists when the chat opens.
                            alertDialog.cancel();
                            MyDatabase anonstartInsert=new MyDatabase(getApplicationContext());
                            anonstartInsert.open();
                            anonstartInsert.insertMapuser(chatid, chatname, chatpic, "", anon_username.getText().toString()
                                            ,message_number.getText().toString(),"",ExtraClass.timestamp(), "5",chattingKey,"");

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
     * Rebuilds the member rows from the local database. removeAllViews runs first so that each
     * resume does not append a second copy. Column 1 of each row is the member id and column 2 is
     * the role text shown as the status line.
     */
    public void getGroupOccupants(){



        membersLayout.removeAllViews();
        MyDatabase db=new MyDatabase(Anon.getStaticAppContext());
        db.open();
        Cursor c=db.getGroupMembers(GROUP_ID);
        if(c.moveToFirst()){
            do {

                final String memberIds=c.getString(1);
                LayoutInflater inflater;
                inflater = this.getLayoutInflater();
                View newView = inflater.inflate(R.layout.list_row, null);
                TextView name_number = newView.findViewById(R.id.profile_name);
                name_number.setText(ExtraClass.getContName(getApplicationContext(),memberIds));
                TextView idTV = newView.findViewById(R.id.key);
                idTV.setText(memberIds);
                TextView role = newView.findViewById(R.id.status_message);
                role.setText(c.getString(2));
                float scale = Anon.getStaticAppContext().getResources().getDisplayMetrics().density;
                // Converts 55 dp to pixels with rounding: at density 2.0, 55*2+0.5 = 110.5, which
                // truncates to 110 px.
                int pixels = (int) (55 * scale + 0.5f);
                final ImageView dp = newView.findViewById(R.id.profile_thumb);
                dp.setLayoutParams(new LinearLayout.LayoutParams(pixels, pixels));
                // Skips Glide's disk cache, so a changed picture at the same address is fetched
                // again; the grey placeholder shows until it loads.
                Glide.with(Anon.getStaticAppContext()).load("http://messenger-api.example/anon/ftp/?id="+memberIds)
                        .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_gray_profile).diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(dp);
                membersLayout.addView(newView);
            } while(c.moveToNext());
        }
        c.close();
        db.close();



    }
    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration and binding made in onResume. mBound is cleared by hand because
        // onServiceDisconnected is not called for a deliberate unbind.
        getApplicationContext().unregisterReceiver(GCMUiReceiver);
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

    }

}
