/*
 * Lets the user set a display name and an optional cropped profile photo, sends them to the
 * server, and opens the main screen once the chat login is done. onCreate fills the form from
 * stored preferences. openGallery checks storage permission and then starts the cropper, whose
 * result onActivityResult stores in IMG_FILE_PATH and myFile. signupFinish checks the name, then
 * sends a multipart upload if a photo was picked or a form POST if not. On a JSON reply both paths
 * run XMPPCreateAccountAsync, which may poll through loginTimer until login; onDestroy cancels
 * that timer.
 */
package com.renrenex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Holds the name read from the field at the moment signupFinish runs; the response callbacks
     * store this value, not whatever is in the field when they fire.
     */
    private String FULLNAME;
    private EditText fullNameEditText;
    private ImageView profilePhoto;
    /**
     * Empty means no accepted crop yet, and signupFinish then takes the form-POST path;
     * onActivityResult sets it to the cropped file path, or resets it to empty when the image is
     * too large.
     */
    public String IMG_FILE_PATH = "";
    public String IMG_FILE_TYPE = "";
    public long IMG_FILE_SIZE = 0;
    String APP_STAGE = "";
    /**
     * Static, so the value outlives this activity instance; it is set to "true" only after a photo
     * upload gets a JSON reply.
     */
    public static String PIC_CHANGED = "";
    private CheckBox termsAndConditions;
    private ProgressBar uploadProgress;
    private FloatingActionButton submitFloatingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The up arrow shown here is handled in onOptionsItemSelected, which finishes the
        // activity.
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fullNameEditText = findViewById(R.id.fullname);
        profilePhoto = findViewById(R.id.profilePhoto);
        String getName = ExtraClass.getStringPref("name",getApplicationContext(),ExtraClass.SHAREPREFID);
        fullNameEditText.setText(getName);
        // A non-empty stored "dp" value is taken as a sign that a photo exists, but the image is
        // fetched by the user's id, not by this value.
        String tempdp = ExtraClass.getStringPref("dp",getApplicationContext(),ExtraClass.SHAREPREFID);
        if(!tempdp.isEmpty()){
            // Disk and memory caching are both off so that a newly uploaded photo shows up instead
            // of a cached older one.
            Glide.with(this)
                    .load("http://server.example/app/ftp/bigpic.php?id=" + ExtraClass.getMyId(getApplicationContext()))
                    .apply(RequestOptions.circleCropTransform()
                            .placeholder(R.drawable.add_profile_picture)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true))
                    .into(profilePhoto);
        }
        uploadProgress = findViewById(R.id.uploadProgress);
        submitFloatingButton = findViewById(R.id.saveSettings);
        termsAndConditions = findViewById(R.id.terms);
        // The terms checkbox is made visible only when the user is not yet logged in; its click
        // opens the terms page in an external viewer and does not gate submission.
        if(!ExtraClass.isLoggedIn(getApplicationContext())){
            ExtraClass.visible(termsAndConditions);
        }
        termsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://terms.example/app/";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }
    public void openGallery(View view)
    {
        // Only when storage permission is already granted does the tap go straight to the cropper;
        // otherwise it takes one of the two permission branches below.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the system permission prompt is
            // requested directly; otherwise the app's own dialog is shown instead.
            if(ActivityCompat.shouldShowRequestPermissionRationale(SettingsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(SettingsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},4);
            }
            else
            {
                ExtraClass.DialogOkNo(SettingsActivity.this, getString(R.string.permission), getString(R.string.permission_message),2);
            }
        }
        else
        {
            // A null source lets the cropper choose where the image comes from; the fixed aspect
            // ratio with zero padding makes the crop window fill the image at the start.
            CropImage.activity(null)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setInitialCropWindowPaddingRatio(0)
                    .setFixAspectRatio(true)
                    .start(this);
        }
    }
    /**
     * Set only in onActivityResult after an accepted crop, so the upload branch of signupFinish
     * relies on a crop having finished first.
     */
    private File myFile;
    private String dp;
    /**
     * Kept as a field so onDestroy can cancel polling started by XMPPCreateAccountAsync.
     */
    private Timer loginTimer;
    /**
     * The checks run in order and the first failure sets an error on the field and stops. For
     * example, "Anna Marie" becomes "AnnaMarie" for the first check and passes every check,
     * because its length with the space is 10.
     */
    public void signupFinish(View view) {

        FULLNAME = fullNameEditText.getText().toString();
        // Matches any run of characters that are neither letters nor decimal digits, so
        // "Anna-Marie" fails here on the hyphen. Spaces are removed first, so they are allowed.
        Pattern p = Pattern.compile("[^\\p{L}\\p{Nd}]+");
        Matcher m = p.matcher(FULLNAME.replace(" ", ""));
        if(m.find()) {
            fullNameEditText.setError("Enter alphabets only");
        } else {
            // Digits pass the first pattern, so they need this separate check: "R2D2" passes above
            // but fails here.
            Pattern num = Pattern.compile("[\\d]");
            Matcher matcher = num.matcher(FULLNAME);
            if(matcher.find()) {
                fullNameEditText.setError("Enter alphabets only");
            } else {
                // Empty text passes both patterns, because find on an empty string matches
                // nothing, so emptiness is only caught at this step.
                if(fullNameEditText.getText().toString().isEmpty()) {
                    fullNameEditText.setError("Enter full name");
                } else if(fullNameEditText.getText().toString().length() > 60) {
                    fullNameEditText.setError("Character limit 60");
                } else if(!IMG_FILE_PATH.isEmpty()){
                    // The spinner replaces the submit button while the request is in flight, which
                    // stops a second tap; each failure branch below swaps them back.
                    uploadProgress.setVisibility(View.VISIBLE);
                    submitFloatingButton.setVisibility(View.GONE);
                    AsyncHttpClient sendPost = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    String id = ExtraClass.getStringPref("id", getApplicationContext(),ExtraClass.SHAREPREFID);
                    params.put("id",id);
                    params.put("name",FULLNAME);
                    try {
                        // If the file cannot be opened, the exception is printed and the request
                        // is still sent without the file part.
                        params.put("file",myFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    sendPost.post("http://server.example/app/ftp/thumbsignup.php", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            ExtraClass.console("php =>" +ExtraClass.byte2string(responseBody));
                            String phpResponse = ExtraClass.byte2string(responseBody);
                            try {
                                JSONObject jsonObject = new JSONObject(phpResponse);
                                // The name and the server-returned "dp" value are stored before
                                // the account task starts, so later screens read the new values.
                                ExtraClass.storeStringPref("name",FULLNAME,getApplicationContext(),ExtraClass.SHAREPREFID);
                                ExtraClass.storeStringPref("dp",jsonObject.getString("dp"),getApplicationContext(),ExtraClass.SHAREPREFID);
                                new XMPPCreateAccountAsync().execute();
                                PIC_CHANGED = "true";
                            } catch (JSONException e) {
                                e.printStackTrace();
                                uploadProgress.setVisibility(View.GONE);
                                submitFloatingButton.setVisibility(View.VISIBLE);
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            uploadProgress.setVisibility(View.GONE);
                            submitFloatingButton.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    uploadProgress.setVisibility(View.VISIBLE);
                    submitFloatingButton.setVisibility(View.GONE);
                    // A new Volley queue is made for this one request, and both callbacks stop it
                    // once the request has finished.
                    final RequestQueue queue = Volley.newRequestQueue(this);
                    String url = "http://server.example/app/finalsignup.php";
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ExtraClass.console("volley => "+ response);
                            try {
                                // Only proceeds when the response is valid JSON
                                new JSONObject(response);
                                // Unlike the upload path, this path stores only the name and
                                // leaves the stored "dp" value as it was.
                                ExtraClass.storeStringPref("name",FULLNAME,getApplicationContext(),ExtraClass.SHAREPREFID);
                                new XMPPCreateAccountAsync().execute();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                uploadProgress.setVisibility(View.GONE);
                                submitFloatingButton.setVisibility(View.VISIBLE);
                            }
                            queue.stop();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ExtraClass.console("volley error => "+error);
                            uploadProgress.setVisibility(View.GONE);
                            submitFloatingButton.setVisibility(View.VISIBLE);
                            queue.stop();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams(){
                            Map<String, String> params = new HashMap<>();
                            String id = ExtraClass.getStringPref("id", getApplicationContext(),Context.MODE_PRIVATE);
                            dp = ExtraClass.getStringPref("dp", getApplicationContext(),Context.MODE_PRIVATE);
                            params.put("id", id);
                            params.put("dp", dp);
                            params.put("name", FULLNAME);
                            return params;
                        }
                    };
                    // Adding the request to the queue is what sends it; the result arrives later
                    // on one of the listeners above.
                    queue.add(stringRequest);
                }
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the cropper are handled; other request codes, such as a cancelled
        // crop, are ignored apart from the call to super.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = 2;
                BitmapFactory.decodeFile(Uri.parse(resultUri.getPath()).toString(), options);
                File file = new File(String.valueOf(resultUri.getPath()));
                // The cropped file's size in bytes is checked before the image is used.
                IMG_FILE_SIZE = file.length();
                ExtraClass.console("crop image => "+resultUri.toString());
                // The limit is 12288000 bytes, which the toast reports as 12 MB. A larger crop
                // clears IMG_FILE_PATH, so a later submit takes the no-photo path.
                if(IMG_FILE_SIZE > 12288000) {
                    ExtraClass.makeToast("Maximum imagesize 12 MB.", getApplicationContext());
                    IMG_FILE_PATH = "";
                } else {
                    Glide.with(this)
                            .load(resultUri.getPath())
                            .apply(RequestOptions.circleCropTransform()
                                    .placeholder(R.drawable.add_profile_picture)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true))
                            .into(profilePhoto);
                    // Recording the path and file here is what turns on the upload branch of
                    // signupFinish.
                    IMG_FILE_PATH = resultUri.getPath();
                    myFile = new File(IMG_FILE_PATH);
                    // A missing name is only flagged here as a hint; nothing is sent until
                    // signupFinish runs.
                    if(fullNameEditText.getText().toString().length() < 1) {
                        fullNameEditText.setError("Write full name");
                    }
                }
            }else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE){
                result.getError();
                ExtraClass.makeToast("Problem loading image. Please retry.",getApplicationContext());
            }
        }
    }
    /**
     * Runs after the server accepts the profile. It makes sure the chat service is running, then
     * opens the main screen in a new task that clears the back stack, either at once or once
     * polling sees a login.
     */
    private class XMPPCreateAccountAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... uri) {
            // The service is started only when it is not already running, so a repeated submit
            // does not start it twice.
            if(!ExtraClass.isMyServiceRunning(XMPPService.class)) {
                Intent intent = new Intent(SettingsActivity.this, XMPPService.class);
                startService(intent);
            }
            if(ExtraClass.isLoggedIn(getApplicationContext())) {
                Intent mainIntent = new Intent(SettingsActivity.this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
            } else {
                // Poll every 2 seconds until the XMPP login completes, then open the main screen
                final Timer timer = new Timer();
                loginTimer = timer;
                // The timer fires on its own background thread, first after 2000 ms and then every
                // 2000 ms. It keeps running until a login is seen or onDestroy cancels it.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        ExtraClass.console("XMPP Account checking..."+ExtraClass.getStringPref("stat",getApplicationContext(),ExtraClass.SHAREPREFID));
                        if(ExtraClass.isLoggedIn(getApplicationContext())) {
                            Intent mainIntent = new Intent(SettingsActivity.this, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mainIntent);
                            // Cancelling after the first successful check stops the main screen
                            // from being opened again on later ticks.
                            timer.cancel();
                        }
                    }
                }, 2000, 2000);
            }
            return null;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Finishes on the up arrow, then still passes the item on to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any polling still running so that it cannot start the main screen after this
        // activity has been destroyed.
        if (loginTimer != null)
            loginTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so that the stored "stat" value is current each time the screen
        // comes back to the front.
        APP_STAGE = ExtraClass.getStringPref("stat",getApplicationContext(),ExtraClass.SHAREPREFID);
    }
}
