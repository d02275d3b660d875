/*
 * Shows a profile screen for either the signed-in user or a chat partner, chosen by comparing the
 * intent's id extra with the stored own id. For the own profile it shows the stored photo and
 * status and lets the user post a new status through an emoji input. For another profile it
 * fetches name and status with a Volley POST and reveals the photo, name and number only when the
 * reveal rule holds. The floating button opens ChatActivity directly when a nickname is already
 * stored for the chat key; otherwise a dialog asks for one and records the chat in MyDatabase
 * first. MYID, PROFILEID, CHAT_KEY, IO and SMSLEFT are set early in onCreate and read later by
 * click handlers and the options menu.
 */
package com.renrenex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Px;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.ProgressBar;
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

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends AppCompatActivity {

    /**
     * IO is "0" when the chat key's first segment is the own id, else "1". TEMPNAME is the locally
     * stored name used when the server returns none. PROFILENAME stays null until the profile
     * response arrives.
     */
    private String MYID, PROFILEID, TEMPNAME, PROFILENAME, IO, CHAT_KEY;
    private ImageView aboutProfilePhoto;
    private EmojiTextView dailynoteTV;
    private AppBarLayout appBarLayout;
    private CoordinatorLayout rootCoordinatorLayout;
    private ProgressBar dailynoteProgress, status_uploadingProgress;
    private LinearLayout emojiBar;
    private EmojiEditText emojiEditText;
    private ImageView emojiButton, dailynoteSend;
    /**
     * Remaining message count from the local chat record; it stays 0 on the own profile and
     * defaults to 50 when no stored value is found.
     */
    private int SMSLEFT;
    private TextView personName, mobileNumber;
    EmojiPopup emojiPopup;//emoji popup variable

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before setContentView so the emoji views in the layout have a provider when
        // they are inflated.
        EmojiManager.install(new IosEmojiProvider()); // Install the emoji provider
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        MYID = ExtraClass.getStringPref("id", getApplicationContext(), Context.MODE_PRIVATE);
        // Both extras are required: a null extras bundle or a missing chatkey makes the calls
        // below throw.
        PROFILEID = getIntent().getExtras().getString("id");
        CHAT_KEY = getIntent().getExtras().getString("chatkey");

        // Example: key "111_222" with own id "111" gives IO "0", while own id "222" gives "1". A
        // key without an underscore is compared whole.
        if (CHAT_KEY.split("_")[0].equals(MYID))
            IO = "0";
        else
            IO = "1";

        FloatingActionButton fab = findViewById(R.id.writefab);

        aboutProfilePhoto = findViewById(R.id.aboutProfilePhoto);
        dailynoteTV = findViewById(R.id.dailynote);
        emojiBar = findViewById(R.id.main_activity_emoji_bar);
        appBarLayout = findViewById(R.id.app_bar);
        dailynoteProgress = findViewById(R.id.dailynoteLoading);
        status_uploadingProgress = findViewById(R.id.status_updating);
        personName = findViewById(R.id.person_name);
        mobileNumber = findViewById(R.id.mobilenumber);


        if (!PROFILEID.equals(MYID)) {
            MyDatabase msgGet = new MyDatabase(getApplicationContext());
            msgGet.open();
            String smsleft = "";
            // Each getChatKeyUserData call reads the record again. If the smsleft read throws, the
            // name read is skipped and TEMPNAME stays null.
            try {
                smsleft = msgGet.getChatKeyUserData(CHAT_KEY).getString("smsleft");
                TEMPNAME = msgGet.getChatKeyUserData(CHAT_KEY).getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty or unreadable value means 50; a non-numeric string would throw
            // NumberFormatException from Integer.valueOf.
            if (!smsleft.isEmpty())
                SMSLEFT = Integer.valueOf(smsleft);
            else
                SMSLEFT = 50;
            msgGet.close();//database connection close
        }

        if (PROFILEID.equals(MYID)) {
            fab.setVisibility(View.GONE);

            String dp = ExtraClass.getStringPref("dp", getApplicationContext(), ExtraClass.SHAREPREFID);
            // The photo is requested only when a dp preference is set. Both caches are bypassed so
            // a newly uploaded picture shows instead of a cached copy.
            if (!dp.isEmpty())
                Glide.with(this).load("http://chat-server.example/anon/ftp/bigpic.php?id=" + ExtraClass.getMyId(getApplicationContext()))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                        .into(aboutProfilePhoto);

            // The own status comes from preferences, not the server, and the emoji bar is shown so
            // it can be edited.
            String status = ExtraClass.getStringPref("status", getApplicationContext(), ExtraClass.SHAREPREFID);
            dailynoteTV.setText(status);
            emojiBar.setVisibility(View.VISIBLE);
            dailynoteProgress.setVisibility(View.GONE);
        } else {

            // Reveal rule: IO "0", or IO "1" with no messages left, or a stored "rev" flag under
            // "rev"+CHAT_KEY. The same rule is repeated in the response handler and the
            // add-contact menu, so change all three together. Example: IO "1", SMSLEFT 3 and no
            // flag keep photo, name and number hidden, while SMSLEFT 0 reveals them.
            if (IO.equals("0") || (IO.equals("1") && SMSLEFT < 1) || ExtraClass.getStringPref("rev" + CHAT_KEY, getApplicationContext(), Context.MODE_PRIVATE).equals("rev")) {
                Glide.with(AboutActivity.this).load("http://chat-server.example/anon/ftp/bigpic.php?id=" + PROFILEID)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                        .into(aboutProfilePhoto);
            }
            // The app bar and note stay hidden until onResponse shows them again after the status
            // is set.
            appBarLayout.setVisibility(View.GONE);
            dailynoteTV.setVisibility(View.GONE);


            // The request posts the profile id and expects a JSON object with status, name and dp
            // keys.
            RequestQueue queue = Volley.newRequestQueue(AboutActivity.this);  // this = context
            String url = "http://chat-server.example/anon/getprofile.php";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ExtraClass.visible(fab);
                            ExtraClass.console("userdata => " + response);
                            try {
                                // A missing key throws JSONException before the views are
                                // revealed. App bar and note then stay hidden and only the
                                // progress bar is removed.
                                JSONObject jsonObject = new JSONObject(response);

                                dailynoteTV.setText(jsonObject.getString("status"));
                                PROFILENAME = jsonObject.getString("name");

                                // An empty server name switches the title and text to a
                                // drop-message prompt that uses the locally stored TEMPNAME.
                                if (PROFILENAME.isEmpty()) {
                                    setTitle("Drop a message");
                                    personName.setText(TEMPNAME + " will receive your message after joinning Anon Messenger.");
                                    ExtraClass.visible(personName);
                                }

                                if (!jsonObject.getString("dp").isEmpty())
                                    if (IO.equals("0")) {
                                    }
                                appBarLayout.setVisibility(View.VISIBLE);
                                dailynoteTV.setVisibility(View.VISIBLE);
                                dailynoteProgress.setVisibility(View.GONE);

                                if (IO.equals("0") || (IO.equals("1") && SMSLEFT < 1) || ExtraClass.getStringPref("rev" + CHAT_KEY, getApplicationContext(), Context.MODE_PRIVATE).equals("rev")) {
                                    ExtraClass.visible(personName);
                                    ExtraClass.visible(mobileNumber);
                                    if (!PROFILENAME.isEmpty())
                                        personName.setText(PROFILENAME);
                                    // The profile id is displayed with a leading "+" as the mobile
                                    // number, the same form used for the contact insert.
                                    mobileNumber.setText("+" + PROFILEID);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                ExtraClass.gone(dailynoteProgress);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ExtraClass.console("volley didn't work! " + error);
                            // On network failure only the spinner is hidden; app bar and note stay
                            // hidden.
                            ExtraClass.gone(dailynoteProgress);
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", PROFILEID);

                    return params;
                }
            };
            queue.add(stringRequest);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The own-profile branch only logs, since the button is hidden there.
                if (PROFILEID.equals(MYID)) {
                    ExtraClass.console("same account");
                } else {
                    MyDatabase myDatabase = new MyDatabase(getApplicationContext());
                    myDatabase.open();
                    // Null is kept when the record has no anonname, which routes the tap to the
                    // nickname dialog.
                    String anonusername = null;
                    try {
                        anonusername = myDatabase.getChatKeyUserData(CHAT_KEY).getString("anonname");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    myDatabase.close();
                    // A stored nickname skips the dialog and opens ChatActivity straight away.
                    // PROFILENAME is still null if the profile response has not arrived yet.
                    if (anonusername != null && !anonusername.isEmpty()) {


                        Intent chatIntent = new Intent(AboutActivity.this, ChatActivity.class);
                        chatIntent.putExtra("id", PROFILEID);
                        chatIntent.putExtra("chatkey", CHAT_KEY);
                        chatIntent.putExtra("name", PROFILENAME);
                        chatIntent.putExtra("pic", "http://chat-server.example/anon/ftp/index.php?id=" + PROFILEID);
                        AboutActivity.this.startActivity(chatIntent);
                    } else
                        anonMessage(PROFILEID, PROFILENAME, "http://chat-server.example/anon/ftp/index.php?id=" + PROFILEID, CHAT_KEY);
                }

            }
        });

        rootCoordinatorLayout = findViewById(R.id.rootCoordinatorLayout);
        emojiEditText = findViewById(R.id.emojiEditText);
        emojiButton = findViewById(R.id.main_activity_emoji);
        // emojiPopup is assigned by setUpEmojiPopup at the end of onCreate, which runs before any
        // click can be delivered.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.toggle();
            }
        });

        dailynoteSend = findViewById(R.id.dailynoteSend);
        dailynoteSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note is read once and captured, so the saved preference and displayed text
                // match what was sent even if the field changes during the request.
                final String note = emojiEditText.getText().toString();
                if (!note.isEmpty()) {
                    ExtraClass.visible(status_uploadingProgress);

                    // Instantiate the RequestQueue.
                    final RequestQueue queue = Volley.newRequestQueue(AboutActivity.this);
                    String url = "https://chat-server.example/anon/savestatus.php";
                    // Request a string response from the provided URL.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The status is saved locally and shown only after the server
                                    // answers; the response body is not inspected. Each tap builds
                                    // its own queue, which is stopped in either callback.
                                    ExtraClass.storeStringPref("status", note, AboutActivity.this.getApplicationContext(), ExtraClass.SHAREPREFID);
                                    dailynoteTV.setText(note);
                                    emojiEditText.setText("");

                                    ExtraClass.gone(status_uploadingProgress);
                                    queue.stop();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    ExtraClass.console("volley didn't work! " + error);
                                    ExtraClass.gone(status_uploadingProgress);
                                    queue.stop();
                                }
                            }
                    ) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id", MYID);
                            // The stored jpass preference is sent with the own id and the new
                            // status.
                            params.put("jpass", ExtraClass.getStringPref("jpass", getApplicationContext(), Context.MODE_PRIVATE));
                            params.put("status", note);

                            return params;
                        }
                    };
                    queue.add(stringRequest);
                }
            }
        });

        // Must run after rootCoordinatorLayout, emojiEditText and emojiButton are looked up, since
        // the builder and its listeners use them.
        setUpEmojiPopup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_add_contact) {
            // Opens the system contact-insert screen prefilled with the server name and the
            // "+"-prefixed id. It starts only when the reveal rule holds; otherwise the tap does
            // nothing.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

            intent.putExtra(ContactsContract.Intents.Insert.NAME, PROFILENAME);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+" + PROFILEID);


            if (IO.equals("0") || (IO.equals("1") && SMSLEFT < 1) || ExtraClass.getStringPref("rev" + CHAT_KEY, getApplicationContext(), Context.MODE_PRIVATE).equals("rev")) {
                startActivity(intent);
            }
        }

        // Reached for every item, including after finish().
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the popup over the root layout and binds it to emojiEditText. The button icon shows a
     * keyboard while the popup is open and the emoji icon after it closes, matching what toggle()
     * in the button handler switches between.
     */
    private void setUpEmojiPopup() {
        emojiPopup = EmojiPopup.Builder.fromRootView(rootCoordinatorLayout)
                .setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
                    @Override public void onEmojiBackspaceClick(final View v) {

                    }
                })
                .setOnEmojiClickListener(new OnEmojiClickListener() {
                    @Override public void onEmojiClick(@NonNull final EmojiImageView imageView, @NonNull final Emoji emoji) {

                    }
                })
                .setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                    @Override public void onEmojiPopupShown() {
                        emojiButton.setImageResource(R.drawable.ic_keyboard_black_24dp);
                    }
                })
                .setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
                    @Override public void onKeyboardOpen(@Px final int keyBoardHeight) {

                    }
                })
                .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                    @Override public void onEmojiPopupDismiss() {
                        emojiButton.setImageResource(R.drawable.emoji_ios_category_people);
                    }
                })
                .setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
                    @Override public void onKeyboardClose() {

                    }
                })
                .build(emojiEditText);
    }

    /**
     * Asks for a nickname and message count before an anonymous chat starts. On valid input it
     * inserts a startchat record with the chat id, name, picture, nickname and count, then opens
     * ChatActivity with only the chat key.
     */
    public void anonMessage(final String chatid, final String chatname, final String chatpic, final String chattingKey) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AboutActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.anon_dialog, null);
        dialogBuilder.setView(dialogView);

        ImageButton help_button = dialogView.findViewById(R.id.help);
        final TextView helpTextView = dialogView.findViewById(R.id.help_text);
        final TextView message_number = dialogView.findViewById(R.id.message_number);

        final SeekBar simpleSeekBar = dialogView.findViewById(R.id.simpleSeekBar);
        simpleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChangedValue = 50;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is offset by 5, so progress 0 shows 5 and progress 45 shows 50. The
                // start button later reads the count from this text view, not from
                // progressChangedValue.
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

        final AlertDialog alertDialog = dialogBuilder.create();
        final EditText anon_username = dialogView.findViewById(R.id.username);
        Button start_chat_button = dialogView.findViewById(R.id.start_chat);
        start_chat_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: empty, then over 60 characters, then any character that is
                // neither letter nor digit once spaces are removed, then any digit 0-9. Example:
                // "Blue Fox" passes, "Fox!" fails the third check and "Fox9" fails the fourth, so
                // a valid name is 1 to 60 letters and spaces.
                if (!(anon_username.getText().toString().length() < 1)) {
                    if (anon_username.getText().toString().length() > 60) {
                        anon_username.setError("Character limit 60");
                    } else {
                        Pattern p = Pattern.compile("[^\\p{L}\\p{Nd}]+");
                        Matcher m = p.matcher(anon_username.getText().toString().replace(" ", ""));
                        if (m.find()) {
                            anon_username.setError("Enter alphabets only");
                        } else {
                            Pattern num = Pattern.compile("[\\d]");
                            Matcher matcher = num.matcher(anon_username.getText().toString());
                            if (matcher.find()) {
                                anon_username.setError("Enter alphabets only");
                            } else {
                                Intent chatIntent = new Intent(AboutActivity.this, ChatActivity.class);
                                chatIntent.putExtra("chatkey", chattingKey);
                                // The dialog is closed and the record inserted before ChatActivity
                                // starts.
                                alertDialog.cancel();

                                MyDatabase anonstartInsert = new MyDatabase(AboutActivity.this.getApplicationContext());
                                anonstartInsert.open();
                                anonstartInsert.insertMapuser(chatid, chatname, chatpic, "", anon_username.getText().toString(),
                                        message_number.getText().toString(), "", ExtraClass.timestamp(), "5", "", "startchat");
                                anonstartInsert.close();//database connection close

                                AboutActivity.this.startActivity(chatIntent);
                            }
                        }
                    }
                } else
                    anon_username.setError(getString(R.string.set_nickname));

            }
        });
        alertDialog.show();
    }

}
