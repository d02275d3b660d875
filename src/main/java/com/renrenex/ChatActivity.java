/*
 * Runs one conversation screen: either a one-to-one chat identified by a chat key, or a group chat
 * whose group id replaces that key. onCreate reads the chat's stored profile and counters from the
 * local database into static fields, sets up the list, toolbar and emoji input, and posts
 * registration or member-list requests to the server. onResume reloads the latest messages,
 * registers the broadcast receiver and binds the messaging service, and onPause undoes those last
 * two steps. Outgoing text goes through sendMessage to the database, the list and the bound
 * service, while incoming messages and presence or receipt events arrive through the broadcast
 * receiver. addTickMark rebuilds a footer holding a receipt tick, and the scroll handlers keep the
 * list pinned to its end while the user has not scrolled away.
 */
package com.renrenex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Px;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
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
import com.jude.easyrecyclerview.EasyRecyclerView;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.ios.IosEmojiProvider;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    private EasyRecyclerView recyclerView;
    private RecyclerArrayAdapter<ChatData> adapter;
    private LinearLayoutManager layoutManager;
    /**
     * These are static, so other screens read them as ChatActivity.PROFILEID and so on, and they
     * keep the last chat's values until onCreate overwrites them. IO is "0" when the first
     * underscore-separated part of CHAT_KEY equals MYID and "1" otherwise. SMS_ACK mirrors the
     * stored "ack"+CHAT_KEY preference: empty, "sent" or "ack".
     */
    public static String PROFILEID="",PROFILENAME="",PROFILEPIC="",ANONNAME="",CHAT_KEY="",IO="",MYID="",SMS_ACK="";
    /**
     * Count of anonymous messages left in a one-to-one chat. Once it drops below 1, the counter
     * menu item is hidden and the shown name and picture change.
     */
    public static int SMSLEFT = 0;
    /**
     * Set by mConnection when the service binds. mBound gates every call on mService, and onPause
     * clears it after unbinding.
     */
    public static XMPPService mService;
    public static boolean mBound = false;
    public LinearLayout chatTypeBar,endenChatLayout, nestedScrollLayout;
    public ScrollView chatScroll;
    public EmojiEditText typeEditText;
    private ImageView emojiButton;
    TextView profile_name,lastseen;
    private EmojiPopup emojiPopup;
    private CoordinatorLayout rootCoordinatorLayout;
    ImageView DPimageView,tickMark;
    Menu chatMenu;
    /**
     * Counter menu item, assigned only in the one-to-one branch of onCreateOptionsMenu. Code that
     * touches it must run after the menu exists and outside group chats.
     */
    MenuItem smsLeftTextView;
    /**
     * CONVERSATION is a plain-text transcript of "\nme : " and "\nanonymous : " lines, used by the
     * share action, and onResume resets it before reloading. userRegistered stays empty until the
     * "r"+PROFILEID preference or the profile request marks the contact as "registered".
     */
    private String CONVERSATION="", userRegistered;
    private Handler handler = new Handler();
    private List<ChatData> chatDataList = new ArrayList<>();
    private String GROUP_ID="",GROUP_NAME="",IS_GROUP_LEFT="";
    /**
     * When true in a group chat, the contact_replace_string resource is prefixed to the sent text.
     * onCreate sets it false and the group menu switch changes it.
     */
    private boolean ANON_SWITCH;
    /**
     * True while the last message or the footer is the last visible row. The layout listener, the
     * receiver and the tick code only auto-scroll while it holds.
     */
    private boolean isAttachedToBottom = true;
    /**
     * Copy of the outgoing text after newline stripping, read later by the SMS request's
     * getParams.
     */
    private String PHPSMSTEXT = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The emoji provider is installed before setContentView so the emoji views in the inflated
        // layout can render.
        super.onCreate(savedInstanceState);
        EmojiManager.install(new IosEmojiProvider());
        setContentView(R.layout.activity_chat);
        ExtraClass.GreenStatusBar(ChatActivity.this);

        //getting parcelable data
        Bundle extras = getIntent().getExtras();
        // A non-empty group id replaces the chat key, so every later database and preference
        // lookup keyed by CHAT_KEY uses the group id.
        CHAT_KEY = extras.getString("chatkey");
        MYID = ExtraClass.getMyId(getApplicationContext());
        GROUP_ID = extras.getString("groupid","");
        ExtraClass.console("groupname => "+GROUP_ID);
        if(!GROUP_ID.isEmpty())
            CHAT_KEY = GROUP_ID;
        ExtraClass.console("chatIntent data=> "+PROFILENAME+PROFILEID+PROFILEPIC+ANONNAME+CHAT_KEY+IO+MYID+SMSLEFT);
        //getting data from database with chatKey
        MyDatabase myDatabase = new MyDatabase(getApplicationContext());
        myDatabase.open();
        JSONObject userObject = myDatabase.getChatKeyUserData(CHAT_KEY);
        // A JSONException here leaves the static profile fields with whatever values they already
        // held. Example of the direction rule: with key "12_34" and MYID "12", IO becomes "0",
        // because this user's id leads the key.
        try {
            PROFILEID = userObject.getString("id");
            PROFILENAME = userObject.getString("name");
            PROFILEPIC = userObject.getString("pic");
            ANONNAME = userObject.getString("anonname");
            // For groups, the stored anonname column doubles as the group's display name.
            GROUP_NAME = ANONNAME;
            SMSLEFT = Integer.valueOf(userObject.getString("smsleft"));
            if(CHAT_KEY.split("_")[0].equals(MYID)) {
                IO = "0";
            }
            else{
                IO = "1";
            }
        } catch (JSONException e) { e.printStackTrace(); }

        //getting ack for sms
        SMS_ACK = ExtraClass.getStringPref("ack"+CHAT_KEY,Anon.getStaticAppContext(),Context.MODE_PRIVATE);
        myDatabase.close();

        //starting service
        if (!ExtraClass.isMyServiceRunning(XMPPService.class)) {
            // The service is started before any binding, so it runs on its own; onResume binds to
            // it later.
            Intent intent=new Intent(ChatActivity.this,XMPPService.class);
            startService(intent);
        }
        //initializing recyclerView
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter's footer support carries the receipt tick. Every view holder is a
        // ChatViewHolder, whatever the view type.
        recyclerView.setAdapterWithProgress(adapter = new RecyclerArrayAdapter<ChatData>(ChatActivity.this) {
            @Override
            public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
                return new ChatViewHolder(parent);
            }
        });

        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom means the list shrank, for example when the soft keyboard or
                // emoji panel opens, and the 50 ms delay lets the new layout settle before
                // scrolling. With a footer present, the last adapter position is
                // chatDataList.size(): 5 messages plus the tick footer scroll to position 5,
                // otherwise to 4.
                if (bottom < oldBottom) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isAttachedToBottom) {
                                if(adapter.getFooterCount() > 0)
                                    recyclerView.scrollToPosition(chatDataList.size());
                                else
                                    recyclerView.scrollToPosition(chatDataList.size() - 1);
                            }
                        }
                    }, 50);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reaching the top row asks the database for older rows, using counter as the
                // number already loaded.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    getOldPosts();
                }
                // Either the last message (size-1) or the footer (size) counts as the bottom.
                if(layoutManager.findLastVisibleItemPosition() == chatDataList.size()-1
                        || layoutManager.findLastVisibleItemPosition() == chatDataList.size()
                        ) {
                    isAttachedToBottom = true;
                } else {
                    isAttachedToBottom = false;
                }
            }
        });

        //initializing views
        chatTypeBar = findViewById(R.id.main_activity_emoji_bar);
        endenChatLayout = findViewById(R.id.conversationEnded);

        //setting toolbar
        getSupportActionBar();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //caclulating actionbar height dynamically
        int actionbarHeight = 30;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            // The thumbnail side is the theme's action bar height in pixels minus 40, so a 168 px
            // bar gives a 128 px image. The value 30 is used only if the attribute does not
            // resolve.
            actionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics())-40;
        }

        //setting profile picture
        DPimageView = findViewById(R.id.chat_profile_thumb);
        //setting height & width of profilepic
        DPimageView.setLayoutParams(new LinearLayout.LayoutParams(actionbarHeight,actionbarHeight));

        // Picture rule: groups get the group icon. When the other side started the chat (IO "1")
        // and anonymous messages remain, a generic anonymous picture hides them. Otherwise the
        // contact's picture is fetched by id with disk and memory caching off so a changed picture
        // shows, or a gray placeholder is used if no picture is stored.
        if(!GROUP_ID.isEmpty())
            Glide.with(ChatActivity.this).load(R.mipmap.ic_group_icon)
                    .apply(RequestOptions.circleCropTransform()).into(DPimageView);
        else {
            if (IO.equals("1") && SMSLEFT > 0)
                Glide.with(ChatActivity.this).load(R.mipmap.ic_anon_dp)
                        .apply(RequestOptions.circleCropTransform())
                        .into(DPimageView);
            else {
                if (!PROFILEPIC.isEmpty())
                    Glide.with(ChatActivity.this)
                            .load("http://anon.example/anon/ftp/?id=" + PROFILEID)
                            .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_gray_profile)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                            .into(DPimageView);
                else Glide.with(ChatActivity.this).load(R.mipmap.ic_gray_profile)
                        .apply(RequestOptions.circleCropTransform())
                        .into(DPimageView);
            }
        }

        //setting profile name as anonymous
        profile_name = findViewById(R.id.profile_name);
        Typeface roboto_medium = Typeface.createFromAsset(getAssets(), "font/Roboto-Medium.ttf");
        lastseen = findViewById(R.id.last_seen);
        // The name follows the same rule as the picture. Only the anonymous case explicitly shows
        // the typing bar and hides the conversation-ended layout.
        if(GROUP_ID.isEmpty()) {
            if (IO.equals("1") && SMSLEFT > 0) {
                profile_name.setText(ANONNAME);
                ExtraClass.visible(chatTypeBar);
                ExtraClass.gone(endenChatLayout);
            }
            else profile_name.setText(PROFILENAME);

            if (SMSLEFT <= 0) {
            }
        } else{
            profile_name.setText(GROUP_NAME);

        }

        findViewById(R.id.nameTimeContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One-to-one chats open the contact's about screen; the group admin screen opens
                // only once the service is bound.
                if(GROUP_ID.isEmpty()) {
                    Intent intent = new Intent(ChatActivity.this, AboutActivity.class);
                    intent.putExtra("id", ChatActivity.PROFILEID);
                    intent.putExtra("chatkey", ChatActivity.CHAT_KEY);
                    startActivity(intent);
                }else{
                    if(mBound) {
                        Intent intent = new Intent(ChatActivity.this, GroupAdminActivity.class);
                        intent.putExtra("groupid", GROUP_ID);
                        intent.putExtra("group_name",GROUP_NAME);
                        startActivity(intent);
                    }
                }
            }
        });

        if (getSupportActionBar() != null) {

        }

        typeEditText = findViewById(R.id.typeChatHere);
        typeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        typeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit that leaves more than two non-blank characters sends a typing notice.
                // That means one notice per keystroke past that length, and none in groups or
                // while unbound.
                if (LongEnough()){
                    if(mBound && GROUP_ID.isEmpty()){
                        mService.sendTyping(CHAT_KEY, PROFILEID);
                    }
                }
            }

            private boolean LongEnough(){
                // The trimmed length must be above 2, so "abc" qualifies but " ab " does not.
                return typeEditText.getText().toString().trim().length() > 2;
            }
        });

        emojiButton = findViewById(R.id.main_activity_emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The popup is built in setUpEmojiPopup, which onCreate calls before this button
                // can be clicked.
                emojiPopup.toggle();
            }
        });

        rootCoordinatorLayout = findViewById(R.id.chatRootView);
        setUpEmojiPopup();

        //if not registered check it with the server
        userRegistered = ExtraClass.getStringPref("r"+PROFILEID,getApplicationContext(),Context.MODE_PRIVATE);
        // Only one-to-one chats whose registration state is unknown ask the server. The flag is
        // cached in a preference, so the request is not repeated once an id comes back.
        if(userRegistered.isEmpty() && GROUP_ID.isEmpty()) {
            //Request a string response from the provided URL.
            // Instantiate the RequestQueue.
            RequestQueue queue = Volley.newRequestQueue(this);
            String url = "http://anon.example/anon/getprofile.php";
            //RequestQueue initialized
            //StringRequest to post data to server and with response check
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    ExtraClass.console("userdata => "+response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A non-empty id in the reply marks the contact as registered, which later
                        // stops sendMessage from also posting an SMS request.
                        if(!jsonObject.getString("id").isEmpty()){
                            ExtraClass.storeStringPref("r"+PROFILEID,"registered",getApplicationContext(),Context.MODE_PRIVATE);
                            userRegistered = "registered";
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ExtraClass.console("volley didn't work! "+error);

                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // The server looks the contact up by PROFILEID alone.
                    Map<String, String> params = new HashMap<>();
                    //adding params the user submitted to server
                    params.put("id", PROFILEID);
                    return params;
                }
            };
            queue.add(stringRequest);
        }

        if(!GROUP_ID.isEmpty()) {
            //if group chat then
            IS_GROUP_LEFT = ExtraClass.getStringPref("g" + GROUP_ID, Anon.getStaticAppContext(), Context.MODE_PRIVATE);
            //fetching group members
            RequestQueue queue1 = Volley.newRequestQueue(this);
            String url1 = "http://anon.example/anon/getoccupants.php";
            //RequestQueue initialized
            //StringRequest to post data to server and with response check
            StringRequest stringRequest1 = new StringRequest(Request.Method.POST, url1, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The reply is a JSON array of member ids. The local member table for the
                        // group is emptied and rebuilt from it.
                        JSONArray membersArray = new JSONArray(response);
                        MyDatabase db = new MyDatabase(getApplicationContext());
                        db.open();
                        db.deleteAllGroupMember(GROUP_ID);
                        String[] parts = GROUP_ID.split("_");
                        for (int i = 0; i < membersArray.length(); i++) {
                            String memberId = membersArray.getString(i);
                            ExtraClass.console("m => "+memberId);
                            // Finding this user's own id in the list clears a stored "left" flag.
                            if(memberId.equals(MYID)){
                                if(IS_GROUP_LEFT.equals("left"))
                                    ExtraClass.storeStringPref("g" + GROUP_ID, "", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
                            }
                            // The entry at index 0 is never inserted, and ids already present are
                            // skipped. An id equal to the first underscore-separated part of
                            // GROUP_ID is stored as admin. Example: group "7_abc" with members
                            // ["x","7","9"] inserts 7 as admin and 9 as member.
                            if (db.isGroupMember(GROUP_ID, memberId) <= 0 && i != 0) {
                                if (parts[0].equals(memberId)) {
                                    db.insertGroupMember(GROUP_ID, memberId, "admin");
                                } else {
                                    db.insertGroupMember(GROUP_ID, memberId, "member");
                                }
                            } else {
                                ExtraClass.console("is in group");
                            }
                        }
                        db.close();
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // The member list is requested by the group id, sent as roomid.
                    Map<String, String> params = new HashMap<>();
                    //adding params the user submitted to server
                    params.put("roomid", GROUP_ID);
                    return params;
                }
            };
            queue1.add(stringRequest1);

        }
        //defaults to off
        ANON_SWITCH = false;
    }

    /**
     * Click handler taking a View. It checks the typed text, then takes the group branch or the
     * one-to-one branch; each branch updates the list, the local database and the service.
     */
    public void sendMessage(View view){
        String chatText = typeEditText.getText().toString();
        if (chatText.length() < 1) {

        }

        else {

            //1 spaces or newline only check and every 3 consecutive newlines removed
            String pattern = "[^\n]";
            // Each run of three newlines is deleted outright, and matching restarts after each
            // removed triple, so "a\n\n\n\nb" becomes "a\nb".
            String twoline = "\n\n\n";
            Pattern regExp = Pattern.compile(pattern);
            Pattern twolineExp = Pattern.compile(twoline);
            Matcher newline = twolineExp.matcher(chatText);
            chatText = newline.replaceAll("");
            PHPSMSTEXT = chatText;
            // matches finds any character that is not a newline, and blankSpaceSms finds any that
            // is neither a space nor a newline. Text made only of spaces and newlines is therefore
            // not sent.
            Matcher matches = regExp.matcher(chatText);

            //1 only space check
            Pattern blankSpace = Pattern.compile("[^ \n]");
            Matcher blankSpaceSms = blankSpace.matcher(chatText);

            //is empty or new line n spaces only
            if (chatText.length() < 1) {

            } else {

                //if more than 2k
                if (chatText.length() > 2000)
                    ExtraClass.makeToast("Message's character limit 2000", getApplicationContext());
                else {
                    //matches is comparing new line n spaces and blanck space is just comparing spaces
                    if (matches.find() && blankSpaceSms.find()) {
                        //if group chat then
                        if (!GROUP_ID.isEmpty() && GROUP_ID.length() > 0) {
                            typeEditText.setText("");
                            CONVERSATION += "\nme : " + chatText;
                            //if anon is on
                            if(ANON_SWITCH)
                                chatText = getApplicationContext().getString(R.string.contact_replace_string) + chatText;

                            // Groups show no receipt tick, so any footer is removed before the
                            // bubble is added.
                            if(adapter.getFooterCount() > 0)
                                adapter.removeAllFooter();


                            // Times are Unix seconds held as strings and are converted for display
                            // by Timestamp2Date.
                            String time = String.valueOf(System.currentTimeMillis() / 1000L);
                            MyDatabase db = new MyDatabase(Anon.getStaticAppContext());
                            db.open();
                            // The row is stored as sent ("0") with direction code "3" and the
                            // group id in the key column.
                            db.insertMessage(ExtraClass.getMyId(getApplicationContext()),
                                    "",
                                    "",
                                    chatText,
                                    "",
                                    String.valueOf(System.currentTimeMillis() / 1000L),
                                    "0",
                                    GROUP_ID, "3", "0",GROUP_NAME);
                            db.close();
                            ChatData contact = new ChatData();
                            contact.setPost(chatText);
                            contact.setChat_io("0");
                            contact.setTime(ExtraClass.Timestamp2Date(time));
                            contact.setId(MYID);
                            chatDataList.add(contact);
                            adapter.add(contact);
                            recyclerView.scrollToPosition(chatDataList.size()-1);
                            isAttachedToBottom = true;
                            if (mBound) {
                                // "5" is the type code passed to the service for group sends.
                                // Nothing is sent while unbound, though the message is already
                                // stored and shown.
                                mService.methodForMessage(chatText,
                                        MYID, "5",
                                        GROUP_ID, "0",GROUP_NAME);
                            }
                        }

                        //not group chat then
                        else{

                        typeEditText.setText("");
                        CONVERSATION += "\nme : " + chatText;

                            // A new one-to-one message resets the receipt state to empty, both in
                            // memory and in the preference, so the old tick disappears until a new
                            // receipt arrives.
                            ExtraClass.storeStringPref("ack"+CHAT_KEY,"",Anon.getStaticAppContext(),Context.MODE_PRIVATE);
                            SMS_ACK = "";
                            if(adapter.getFooterCount() > 0)
                        adapter.removeAllFooter();


                        String time = String.valueOf(System.currentTimeMillis() / 1000L);

                        ChatData contact = new ChatData();
                        contact.setPost(chatText);
                        contact.setChat_io("0");
                        contact.setTime(ExtraClass.Timestamp2Date(time));
                        contact.setId(MYID);
                        chatDataList.add(contact);
                        adapter.add(contact);
                            recyclerView.scrollToPosition(chatDataList.size()-1);
                            isAttachedToBottom = true;
                        // Only the side whose id leads the chat key spends an anonymous message.
                        // Example: SMSLEFT 3 becomes 2 and the counter title shows 2. From 1 it
                        // becomes 0, the counter hides and newChatKey is called for the contact.
                        if(CHAT_KEY.split("_")[0].equals(MYID)) {
                            IO = "0";
                            SMSLEFT = SMSLEFT - 1;
                        }
                        else IO = "1";
                        MyDatabase db = new MyDatabase(ChatActivity.this);
                            db.open();
                            db.insertMessage(PROFILEID,
                                    PROFILENAME,
                                    PROFILEPIC,
                                    chatText,
                                    "",
                                    time,
                                    "0",
                                    CHAT_KEY, IO, String.valueOf(SMSLEFT),ANONNAME);
                            // The new count is written both with the message row and to the chat
                            // key's stored counter, which onCreate reads back next time.
                            db.updateSMSLeft(CHAT_KEY,String.valueOf(SMSLEFT));

                            if(SMSLEFT < 1) {
                                smsLeftTextView.setVisible(false);
                                db.newChatKey(PROFILEID);
                            } else smsLeftTextView.setTitle(String.valueOf(SMSLEFT));
                        db.close();
                            //sending message through service if bound
                            if (mBound) {
                                // "2" is the type code passed for one-to-one messages, along with
                                // the updated counter and the anonymous name.
                                mService.methodForMessage(chatText,
                                        PROFILEID, "2",
                                        CHAT_KEY, String.valueOf(SMSLEFT),ANONNAME);
                            }
                            //sending sms to unregistered user
                            if(userRegistered.isEmpty()) {
                            //Request a string response from the provided URL.
                            // Instantiate the RequestQueue.
                            final RequestQueue queue = Volley.newRequestQueue(this);
                            // Unregistered contacts also get the text through the server's SMS
                            // request. A fresh queue is made per send and stopped in both the
                            // success and the error callbacks.
                            String url = "https://anon.example/anon/sendsms.php";
                            //RequestQueue initialized
                            //StringRequest to post data to server and with response check
                            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    ExtraClass.console("reply => " + response);
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // A non-null smslimit in the reply only adds an
                                        // informational dialog; the message is still marked as
                                        // sent.
                                        if(!jsonObject.isNull("smslimit")){
                                            ExtraClass.makeTextDialog(ChatActivity.this, "SMS Limit",
                                                    "You can send " + jsonObject.getString("smslimit") +
                                                            " SMS a day. Though " +
                                                            PROFILENAME +
                                                            " will receive your message after joinning " +
                                                            getString(R.string.app_name) + ".");
                                        }
                                    // The preference is stored before addTickMark runs, because
                                    // addTickMark reloads SMS_ACK from it to choose the tick. A
                                    // reply that is not JSON skips these three steps.
                                    ExtraClass.storeStringPref("ack" + ChatActivity.CHAT_KEY, "sent", Anon.getStaticAppContext(), Context.MODE_PRIVATE);
                                    SMS_ACK = "sent";
                                    addTickMark();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    queue.stop();
                                }
                            },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            ExtraClass.console("volley didn't work! " + error);
                                            queue.stop();
                                        }
                                    }
                            ) {
                                @Override
                                protected Map<String, String> getParams() {
                                    // The sender's own id and the stored name and picture
                                    // preferences go along with the text, chat key, anonymous name
                                    // and the already decremented counter.
                                    Map<String, String> params = new HashMap<>();
                                    //adding params the user submitted to server
                                    params.put("myid", ExtraClass.getMyId(getApplicationContext()));
                                    params.put("id", PROFILEID);
                                    params.put("name", ExtraClass.getStringPref("name", getApplicationContext(), Context.MODE_PRIVATE));
                                    params.put("pic", ExtraClass.getStringPref("dp", getApplicationContext(), Context.MODE_PRIVATE));
                                    params.put("post", PHPSMSTEXT);
                                    params.put("time", ExtraClass.timestamp());
                                    params.put("key", CHAT_KEY);
                                    params.put("anon", ANONNAME);
                                    params.put("sms", String.valueOf(SMSLEFT));
                                    return params;
                                }
                            };
                            queue.add(stringRequest);
                        }


                    }
                }}
            }
        }

    }

    //creating menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Groups get a menu whose switch sets ANON_SWITCH. One-to-one chats get the counter item,
        // stored in smsLeftTextView and hidden once SMSLEFT is 0 or less.
        if (!GROUP_ID.isEmpty()) {
            getMenuInflater().inflate(R.menu.menu_groupchat, menu);
            MenuItem ACTION_SWITCH = menu.findItem(R.id.action_switch);
            Switch actionView = (Switch) ACTION_SWITCH.getActionView();
            actionView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    ExtraClass.makeToast("You're" + (b ? " not " : " ") + "anonymous now",getApplicationContext());
                    ANON_SWITCH = b;
                    }
                });
        } else {
            getMenuInflater().inflate(R.menu.menu_chat, menu);
            chatMenu = menu;
            smsLeftTextView = chatMenu.findItem(R.id.message_left);
            smsLeftTextView.setTitle(String.valueOf(SMSLEFT));
            if (SMSLEFT <= 0) {
                smsLeftTextView.setVisible(false);
            }

            //if reveal is on
            if (ExtraClass.getStringPref("rev" + CHAT_KEY, getApplicationContext(), Context.MODE_PRIVATE).equals("rev")) {
                profile_name.setText(PROFILENAME);
                smsLeftTextView.setTitle("revealed");
                smsLeftTextView.setVisible(false);
                if (!PROFILEPIC.isEmpty())
                    Glide.with(ChatActivity.this).load("http://anon.example/anon/ftp/?id=" + PROFILEID)
                            .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_gray_profile)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                            .into(DPimageView);
                else Glide.with(ChatActivity.this).load(R.mipmap.ic_gray_profile)
                        .apply(RequestOptions.circleCropTransform()).into(DPimageView);
            }
        }

        return true;
    }

    @Deprecated
    public void scrollDown(){
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 500);

    }

    @Override
    public void onResume() {
        super.onResume();
        // APP_STATE is set to "chat" here and to "paused" in onPause.
        ExtraClass.APP_STATE = "chat";
        // The transcript is rebuilt by the reload that follows, so it only reflects rows loaded or
        // exchanged since this resume.
        CONVERSATION="";
        LoadLastPostsLimit("40", "last");

        //GCM
        getApplicationContext().registerReceiver(GCMUiReceiver, new IntentFilter("unique_name"));

        //service
        Intent intent=new Intent(ChatActivity.this,XMPPService.class);
        // The receiver registration above and this binding are undone in onPause. Unregistering a
        // receiver that was never registered throws, so the two methods must stay paired.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // One-shot timer: after one second, on the timer's thread, it asks the service for the
        // contact's presence if binding has finished by then, then cancels itself. Groups skip the
        // request.
        final Timer presenceTimer = new Timer();
        presenceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mBound) {
                    if(GROUP_ID.isEmpty()) {
                        mService.methodGetPresence(PROFILEID);
                    }
                }
                presenceTimer.cancel();
            }
        }, 1000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses the emoji popup, then releases the receiver and the service binding taken in
        // onResume.
        emojiPopup.dismiss();
        getApplicationContext().unregisterReceiver(GCMUiReceiver);

        // Unbind from the service
        ExtraClass.APP_STATE = "paused";
        unbindService(mConnection);
        // mBound is cleared by hand because onServiceDisconnected is not called on a normal
        // unbind.
        mBound = false;

    }



    /**
     * Clears the list and adapter, then reloads this chat's most recent rows. Calling run()
     * directly executes the Runnable on the caller's thread, so the database read and the adapter
     * updates happen synchronously here.
     */
    public void LoadLastPostsLimit(final String LIMIT, final String SORT){
        chatDataList.clear();
        adapter.clear();
        counter = 0;

        new Thread(new Runnable() {

            @Override
            public void run() {
                MyDatabase db = new MyDatabase(getApplicationContext());
                db.open();
                Cursor c = null;

                // LIMIT and CHAT_KEY are handed to getChatKeySMS. Columns 0 to 10 are then read by
                // index, so their order must match that query.
                c = db.getChatKeySMS(LIMIT,CHAT_KEY);

                ExtraClass.console("home data : " + c.toString());

                if (c.moveToFirst()) {
                    do {
                        //setting contactData
                        final String uid = c.getString(0);
                        final String name = c.getString(1);
                        final String pic = c.getString(2);
                        final String post = c.getString(3);
                        final String img = c.getString(4);
                        final String time = c.getString(5);
                        // TIMESTAMP ends as the last row's time, and CHAT_KEY and IO are reset
                        // from each row's key column.
                        TIMESTAMP = time;
                        final String _id = c.getString(6);
                        final String keychat = c.getString(7);
                        CHAT_KEY = keychat;
                        if(CHAT_KEY.split("_")[0].equals(MYID)) {
                            IO = "0";
                        }
                        else IO = "1";
                        final String io = c.getString(8);
                        final String smsleft = c.getString(9);
                        final String anonname = c.getString(10);

                        //loading items in case chat
                        if(_id.equalsIgnoreCase("0"))
                            CONVERSATION = "\nme : " + post + CONVERSATION;
                        else
                            CONVERSATION = "\nanonymous : " + post + CONVERSATION;

                        // Each row is prepended to chatDataList, and to the transcript likewise,
                        // so both end in the reverse of the cursor's order. Column 6 ("0" for own
                        // messages) becomes the bubble's chat_io.
                        ChatData contact = new ChatData();
                        contact.setPost(post);
                        contact.setChat_io(_id);
                        contact.setTime(ExtraClass.Timestamp2Date(time));
                        contact.setId(uid);
                        chatDataList.add(0,contact);
                        // counter counts loaded rows and is the offset getOldPosts passes to the
                        // database.
                        counter = counter + 1;

                    } while (c.moveToNext());

                    // The tick footer is rebuilt before the rows are added, and then the list
                    // scrolls to the last message.
                    addTickMark();
                    adapter.addAll(chatDataList);
                    recyclerView.scrollToPosition(chatDataList.size() - 1);

                    //make view to load more items once INTERVAL items are loaded
                    if (counter >= INTERVAL) {
                        TextView moreBtn = new TextView(getApplicationContext());
                        moreBtn.setText(getString(R.string.button_more));
                        moreBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                        moreBtn.setGravity(Gravity.CENTER_HORIZONTAL);
                        moreBtn.setPadding(20, 20, 20, 20);

                        moreBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                    }
                }
                c.close();
                db.close();
            }


        }).run();
    }


    /**
     * Rows loaded so far for this chat; reset in LoadLastPostsLimit and increased by both loaders.
     */
    public int counter=0;
    /**
     * Threshold compared with counter after each load.
     */
    int INTERVAL=30;
    /**
     * Time string of the most recently read row; it starts as "1".
     */
    String TIMESTAMP = "1";
    /**
     * Loads rows beyond those already counted for CHAT_KEY and inserts each at adapter position 0,
     * so they appear above the current ones. As in the initial loader, run() executes
     * synchronously on the caller, here the scroll listener.
     */
    public void getOldPosts(){

        new Thread(new Runnable() {
            public void run() {

                MyDatabase db = new MyDatabase(getApplicationContext());
                db.open();
                Cursor c = null;

               // counter, the number of rows loaded so far, is passed as the skip value, so rows
               // already shown are not requested again.
               c = db.getChatKeySMSSkip(String.valueOf(counter),CHAT_KEY);

                ExtraClass.console("messageActivity data : " + c.toString());
                if(c.moveToFirst())
                {   do {
                    //setting contactData
                    final String uid = c.getString(0);
                    final String name = c.getString(1);
                    final String pic = c.getString(2);
                    final String post = c.getString(3);
                    final String img = c.getString(4);
                    final String time = c.getString(5);
                    TIMESTAMP = time;
                    final String _id = c.getString(6);
                    final String keychat = c.getString(7);
                    CHAT_KEY = keychat;
                    if(CHAT_KEY.split("_")[0].equals(MYID)) {
                        IO = "0";
                    }
                    else IO = "1";
                    final String io = c.getString(8);
                    final String smsleft = c.getString(9);
                    final String anonname = c.getString(10);

                    //loading items in case chat
                    if(_id.equalsIgnoreCase("0"))
                        CONVERSATION = "\nme : " + post + CONVERSATION;
                    else
                        CONVERSATION = "\nanonymous : " + post + CONVERSATION;

                    ChatData contact = new ChatData();
                    contact.setPost(post);
                    contact.setChat_io(_id);
                    contact.setTime(ExtraClass.Timestamp2Date(time));
                    contact.setId(uid);
                    chatDataList.add(contact);
                    adapter.insert( contact , 0);
                    counter = counter + 1;
                }while (c.moveToNext());
                    //make view to load more items once INTERVAL items are loaded
                    if (counter >= INTERVAL) {
                        TextView moreBtn = new TextView(getApplicationContext());
                        moreBtn.setText(getString(R.string.button_more));
                        moreBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                        moreBtn.setGravity(Gravity.CENTER_HORIZONTAL);
                        moreBtn.setPadding(20, 20, 20, 20);

                        moreBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                    }



                }
                if(c.getCount() < 1){
                }
                c.close();
                db.close();
            }

        }).run();

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item, like goBack, dismisses the emoji popup before finishing.
        if (item.getItemId() == android.R.id.home) {
            emojiPopup.dismiss();
            ChatActivity.this.finish();
        } else if(item.getItemId()==R.id.message_left){
            showsmsinfo();
        }
        else if(item.getItemId()==R.id.action_reveal){
            showsmsinfo();
        }
        else if(item.getItemId()==R.id.action_share){
            // The shared text is a header with the current date and an app link, followed by the
            // transcript. The result is stored back into CONVERSATION.
            CONVERSATION = "My Anon Messenger conversation.(" +
                    ExtraClass.Timestamp2Date(ExtraClass.timestamp())+")\n"+
                    "https://play.google.com/store/apps/details?id=com.renrenex" +
                    "\n"+CONVERSATION;
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, CONVERSATION);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        }
        else if(item.getItemId()==R.id.action_dailynote){
            Intent intent = new Intent(ChatActivity.this, AboutActivity.class);
            intent.putExtra("id", ChatActivity.PROFILEID);
            intent.putExtra("chatkey", ChatActivity.CHAT_KEY);
            startActivity(intent);
        }
        else if(item.getItemId()==R.id.action_groupadmin){
            Intent intent = new Intent(ChatActivity.this, GroupAdminActivity.class);
            intent.putExtra("groupid", GROUP_ID);
            intent.putExtra("group_name",GROUP_NAME);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the emoji popup over the root layout, bound to typeEditText. The shown and dismiss
     * listeners swap the emoji button's icon between a keyboard and the emoji icon; the other
     * listeners do nothing.
     */
    private void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(rootCoordinatorLayout)
                .setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
                    @Override
                    public void onEmojiBackspaceClick(final View v) {
                    }
                })
                .setOnEmojiClickListener(new OnEmojiClickListener() {
                    @Override
                    public void onEmojiClick(@NonNull final EmojiImageView imageView, @NonNull final Emoji emoji) {
                    }
                })
                .setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                    @Override
                    public void onEmojiPopupShown() {
                        emojiButton.setImageResource(R.drawable.ic_keyboard_black_24dp);
                    }
                })
                .setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
                    @Override
                    public void onKeyboardOpen(@Px final int keyBoardHeight) {
                    }
                })
                .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                    @Override
                    public void onEmojiPopupDismiss() {
                        emojiButton.setImageResource(R.drawable.emoji_ios_category_people);
                    }
                })
                .setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
                    @Override
                    public void onKeyboardClose() {
                    }
                })
                .build(typeEditText);
    }

    /**
     * Click handler taking a View. It dismisses the popup, then finishes, as the home item does.
     */
    public void goBack(View view){
        emojiPopup.dismiss();
        ChatActivity.this.finish();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
    /**
     * Builds the anonymous-status dialog. The status line says revealed, ended (SMSLEFT below 1)
     * or how many anonymous messages remain, checked in that order. The buy button opens
     * PaymentActivity.
     */
    public void showsmsinfo(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setIcon(R.mipmap.ic_launcher);

        final View dialogview = getLayoutInflater().inflate(R.layout.smsstatus_dialog, null);
        TextView nickNameTV = dialogview.findViewById(R.id.nickname);
        TextView smsLeftAsAnon = dialogview.findViewById(R.id.smsLeftAsAnon);
        Button buyButton = dialogview.findViewById(R.id.buyButton);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ChatActivity.this,PaymentActivity.class));
            }
        });

        nickNameTV.setText(ANONNAME);
        if (ExtraClass.getStringPref("rev" + CHAT_KEY, getApplicationContext(), Context.MODE_PRIVATE).equals("rev")) {
            smsLeftAsAnon.setText(PROFILENAME + " has revealed identity.(+" + PROFILEID + ")");
        }
        else if(SMSLEFT < 1)
            smsLeftAsAnon.setText("Conversation has ended. Start chatting as anonymous again.");
        else smsLeftAsAnon.setText(SMSLEFT + " messages left as anonymous.");

        final TextView revealText = dialogview.findViewById(R.id.reveal_text);
        final Button revealButton = dialogview.findViewById(R.id.reveal);
        revealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Two-step confirm: the first click shows the warning text and relabels the button
                // "yes". The second sends an empty type "4" message through the bound service and
                // hides both views. This relies on the button's starting label not being "yes".
                if(revealButton.getText().toString().equals("yes")){

                    if(mBound){
                        mService.methodForMessage("",
                                PROFILEID, "4",
                                CHAT_KEY, String.valueOf(SMSLEFT), ANONNAME);
                    }
                    ExtraClass.gone(revealText);
                    ExtraClass.gone(revealButton);
                } else{
                    ExtraClass.visible(revealText);
                    revealButton.setText("yes");
                }
            }
        });

        //if i'm not revealed
        if(IO.equals("0") && SMSLEFT > 0)
            revealButton.setVisibility(View.VISIBLE);




        builder.setView(dialogview);
        builder.show();
    }

    //broadcast receiver for GCM
    //GCM broadcast settings
    private BroadcastReceiver GCMUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with both status and type extras are presence or receipt events; all others
            // are treated as an incoming chat message.
            if(intent.getStringExtra("status") != null && intent.getStringExtra("type") != null) {
                final String status = intent.getStringExtra("status");
                final String presenceType = intent.getStringExtra("type");
                ExtraClass.console("status => "+status+" presenceType => "+presenceType);
                // Both the received and the sent event redraw the footer tick through addTickMark.
                if(presenceType.equalsIgnoreCase("received")){
                    ChatActivity.SMS_ACK = "ack";
                    addTickMark();
                }
                 else if(presenceType.equalsIgnoreCase("sent")){
                    ChatActivity.SMS_ACK = "sent";
                    addTickMark();
                }
                else if(presenceType.equalsIgnoreCase("revealed")){
                    profile_name.setText(ChatActivity.PROFILENAME);
                    smsLeftTextView.setTitle("revealed");
                    smsLeftTextView.setVisible(false);
                    if (!ChatActivity.PROFILEPIC.isEmpty())
                        Glide.with(ChatActivity.this)
                                .load("http://anon.example/anon/ftp/?id=" + ChatActivity.PROFILEID)
                                .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_gray_profile)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                                .into(DPimageView);
                    else Glide.with(ChatActivity.this).load(R.mipmap.ic_gray_profile)
                            .apply(RequestOptions.circleCropTransform())
                            .into(DPimageView);
                }
                else if(presenceType.equalsIgnoreCase("chat")){
                    // Shows "typing..." for five seconds. The timer thread posts the hide back to
                    // the UI thread and cancels itself.
                    lastseen.setVisibility(View.VISIBLE);
                    lastseen.setText("typing...");
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lastseen.setVisibility(View.GONE);
                                }
                            });
                            timer.cancel();
                        }
                    }, 5000);

                }
                else if(presenceType.equalsIgnoreCase("lastactivity"))
                {
                    // Here status is the number of seconds since the contact's last activity, and
                    // subtracting it from now gives the timestamp passed to timeAgo. Example: now
                    // 1000000 and status 120 give 999880. A status of "0" leaves the text
                    // unchanged.
                    if(!status.equals("0"))
                        lastseen.setText(ExtraClass.timeAgo(
                                String.valueOf((System.currentTimeMillis()/1000) - Long.valueOf(status))));
                }
                else if(presenceType.equalsIgnoreCase("available")){
                    lastseen.setText("online");
                }
                else if(presenceType.equalsIgnoreCase("away")){
                    // Here status is an absolute timestamp in seconds. "0", or a time not in the
                    // past, shows "just now".
                    final long currentTimestamp = System.currentTimeMillis()/1000;
                    final long statusTime = Long.valueOf(status);
                    if(status.equals("0") || statusTime >= currentTimestamp)
                        lastseen.setText("just now");
                    else lastseen.setText(ExtraClass.timeAgo(status));
                }

            } else {
                //receive data here on GCM
                final String msg = intent.getStringExtra("message");
                final String id = intent.getStringExtra("id");
                final String name = intent.getStringExtra("name");
                final String pic = intent.getStringExtra("pic");
                final String post = intent.getStringExtra("post");
                final String img = intent.getStringExtra("img");
                final String time = intent.getStringExtra("time");
                final String _id = intent.getStringExtra("_id");
                final String smsleft = intent.getStringExtra("smsleft");

                        // Incoming bubbles always use chat_io "1". The scroll rule matches the
                        // layout listener and ends at the footer when one exists.
                        ChatData contact = new ChatData();
                        contact.setPost(post);
                        contact.setChat_io("1");
                        contact.setTime(ExtraClass.Timestamp2Date(time));
                        contact.setId(id);
                        chatDataList.add(contact);
                        adapter.add(contact);
                if(isAttachedToBottom) {
                    if (adapter.getFooterCount() > 0)
                        recyclerView.scrollToPosition(chatDataList.size());
                    else
                        recyclerView.scrollToPosition(chatDataList.size() - 1);
                }
                        // An incoming message hides the typing and last-seen line.
                        ExtraClass.gone(lastseen);

                        // When the other side started the chat, the counter comes from the
                        // message's smsleft extra. Once it drops below 1 the real name is shown.
                        // If no "rev" preference exists yet, the picture is loaded and "rev" is
                        // stored, so later screens treat the chat as revealed.
                        if (IO.equals("1") && GROUP_ID.isEmpty()) {

                            SMSLEFT = Integer.valueOf(smsleft);
                            if (SMSLEFT < 1) {
                                smsLeftTextView.setVisible(false);
                                profile_name.setText(PROFILENAME);

                                if (ExtraClass.getStringPref("rev" + CHAT_KEY, getApplicationContext(), Context.MODE_PRIVATE).isEmpty()) {
                                    if (!PROFILEPIC.isEmpty())
                                        Glide.with(ChatActivity.this)
                                                .load("http://anon.example/anon/ftp/?id=" + PROFILEID)
                                                .apply(RequestOptions.circleCropTransform().placeholder(R.mipmap.ic_gray_profile)
                                                        .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                                                .into(DPimageView);
                                    else Glide.with(ChatActivity.this).load(R.mipmap.ic_gray_profile)
                                            .apply(RequestOptions.circleCropTransform())
                                            .into(DPimageView);
                                    ExtraClass.storeStringPref("rev" + CHAT_KEY, "rev", getApplicationContext(), Context.MODE_PRIVATE);
                                }
                            } else smsLeftTextView.setTitle(String.valueOf(SMSLEFT));
                        }

                // Incoming text is appended to the transcript as an anonymous line.
                CONVERSATION += "\nanonymous : " + post;

            }
        }
    };

    /**
     * Rebuilds the receipt footer. SMS_ACK is first reloaded from the "ack"+CHAT_KEY preference,
     * and every footer is removed so at most one tick exists. A new footer is added only for a
     * non-empty value: "ack" uses the message_got_receipt_from_target drawable and any other value
     * the server receipt. The list then scrolls to the end if the user is at the bottom.
     */
    public void addTickMark() {

        SMS_ACK = ExtraClass.getStringPref("ack"+CHAT_KEY,Anon.getStaticAppContext(),Context.MODE_PRIVATE);

        //add sent seen mark
        adapter.removeAllFooter();
        if(adapter.getFooterCount() > 0){

        }
        if (recyclerView != null) {
            if(!SMS_ACK.isEmpty()) {
                adapter.addFooter(new RecyclerArrayAdapter.ItemView() {
                    @Override
                    public View onCreateView(ViewGroup parent) {
                        RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
                        ImageView tickmark = new ImageView(getApplicationContext());
                        LinearLayout.LayoutParams tickMarkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        tickmark.setLayoutParams(tickMarkParams);
                        if(SMS_ACK.equals("ack"))
                        tickmark.setImageResource(R.drawable.message_got_receipt_from_target);
                        else tickmark.setImageResource(R.drawable.message_got_receipt_from_server);
                        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams
                                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        // Right padding 30 and bottom padding 10 px keep the right-aligned tick
                        // off the edge.
                        relativeLayout.setPadding(0,0,30,10);
                        relativeLayout.addView(tickmark,relativeParams);
                        return relativeLayout;
                    }

                    @Override
                    public void onBindView(View headerView) {

                    }
                });
            }
        }
        if (isAttachedToBottom) {
            if (adapter.getFooterCount() > 0)
                recyclerView.scrollToPosition(chatDataList.size());
            else
                recyclerView.scrollToPosition(chatDataList.size() - 1);
        }

    }


   /**
    * Offers a single option that copies the clicked view's text to the clipboard. The view must be
    * an EmojiTextView for the cast to succeed.
    */
   @Deprecated
    public void chatClickOptions(final View view){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChatActivity.this);
        final CharSequence strings[] = {"Copy Message Text"};
        alertDialog.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==0) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("simple text", ((EmojiTextView) view).getText().toString());
                    clipboard.setPrimaryClip(clip);
                    ExtraClass.makeToast("Text copied", ChatActivity.this);
                }
            }
        });
        alertDialog.show();
    }

    //function to bind service to this class
    private ServiceConnection mConnection = new ServiceConnection() {

        // The binder is the service's LocalBinder, so the service object is used directly.
        // mService and mBound are static and shared with any other instance of this screen.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService is left set, so mBound alone tells callers whether it may be used.
            mBound = false;
        }
    };


}
