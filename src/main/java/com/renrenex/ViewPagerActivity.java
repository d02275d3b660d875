/*
 * Decides at launch whether to forward to a chat screen or the main screen, or to stay and show a
 * six-page intro pager from which the user starts phone sign-up. Notification extras pick the
 * route in onCreate. Without them, the 'stat' preference decides: "login" skips ahead, "verified"
 * resends the server login, and any other value leaves sign-up to signUp. Sign-up has
 * checkPermissions walk four permissions one at a time, then onLoginPhone opens Account Kit.
 * onActivityResult hands a success to goToMyLoggedInActivity, which saves the phone details and
 * calls loginRequest to post them and open SettingsActivity.
 */
package com.renrenex;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPagerActivity extends AppCompatActivity {

    /**
     * Set only on the intro branch of onCreate, so it stays null when the activity forwards
     * elsewhere; onResume checks for null before animating it.
     */
    private FloatingActionButton floatingActionButton;
    /**
     * Also set only on the intro branch; the Volley callbacks and onResume check it for null
     * before changing its visibility.
     */
    private ProgressBar progressBar;
    /**
     * Infinite-repeat animator, kept so that onDestroy can cancel it.
     */
    private ValueAnimator colorAnimation;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Assigned only on the intro branch, the same branch that inflates the radio buttons
     * slideChange reacts to.
     */
    private ViewPager mViewPager;
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Request code passed to startActivityForResult in onLoginPhone and matched again in
     * onActivityResult.
     */
    public static int APP_REQUEST_CODE = 99;
    /**
     * Static, so every instance shares it. It is refreshed from the 'stat' preference before each
     * decision in onCreate, signUp and onResume, and set to "verified" once the account is
     * fetched.
     */
    private static String userStat;
    /**
     * Static and set in onCreate, then read again in onResume; it defaults to "home" whenever no
     * "notificationtype" extra is present.
     */
    private static String notificationType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are null on a plain launch, which is why the null check below guards the lookup.
        Bundle bundle = getIntent().getExtras();
        notificationType = "home";
        if (bundle !=null && bundle.getString("notificationtype") != null)
            notificationType  = bundle.getString("notificationtype");

        // This branch can only be taken when "notificationtype" came from the bundle, so the
        // bundle is non-null for the getString calls below. finish() removes this screen so Back
        // does not return to the intro.
        if(notificationType.equals("chat") && ExtraClass.isLoggedIn(getApplicationContext())){
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("id",bundle.getString("id"));
            i.putExtra("name",bundle.getString("name"));
            i.putExtra("pic",bundle.getString("pic"));
            i.putExtra("chatkey",bundle.getString("chatkey"));
            startActivity(i);
            finish();
        }
        else if(notificationType.equals("group") && ExtraClass.isLoggedIn(getApplicationContext())) {
            // For group notifications the "chatkey" extra is forwarded under the key "groupid",
            // and none of the other chat extras are passed.
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("groupid",bundle.getString("chatkey"));
            startActivity(i);
            finish();
        }
        else {
            userStat = ExtraClass.getStringPref("stat", getApplicationContext(), ExtraClass.SHAREPREFID);
            // "helpintro" forces the intro even for a user who is already logged in. For example,
            // stat "login" with notificationtype "helpintro" falls through to the pager.
            if (userStat.equals("login") && !notificationType.equalsIgnoreCase("helpintro")) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                // Account Kit is initialized here so that onLoginPhone can later start its
                // activity; onResume initializes it again on each resume.
                AccountKit.initialize(getApplicationContext(), new AccountKit.InitializeCallback() {
                    @Override
                    public void onInitialized() {
                        ExtraClass.console("AccountKit initialized by anon...");
                    }
                });
                setContentView(R.layout.activity_view_pager);

                // Create the adapter that will return a fragment for each of the
                // sections of the activity.
                mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

                // Set up the ViewPager with the sections adapter.
                mViewPager = findViewById(R.id.container);
                mViewPager.setAdapter(mSectionsPagerAdapter);

                final RadioGroup slideRadioGroup = findViewById(R.id.slide_radio_group);
                // Page 0 is shown first, so its radio button starts checked.
                slideRadioGroup.check(R.id.radio1);

                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    // Keeps the radio group in step with swipes by mapping positions 0 to 5 onto
                    // radio1 to radio6; any other position is ignored.
                    @Override
                    public void onPageSelected(int i) {
                        ExtraClass.console("Slide Changed " + i);
                        switch (i) {
                            case 0:
                                slideRadioGroup.check(R.id.radio1);
                                break;
                            case 1:
                                slideRadioGroup.check(R.id.radio2);
                                break;
                            case 2:
                                slideRadioGroup.check(R.id.radio3);
                                break;
                            case 3:
                                slideRadioGroup.check(R.id.radio4);
                                break;
                            case 4:
                                slideRadioGroup.check(R.id.radio5);
                                break;
                            case 5:
                                slideRadioGroup.check(R.id.radio6);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });


                int colorFrom = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary);
                int colorTo = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
                // Six int keyframes over 30 seconds. The update listener reads only the animated
                // fraction, never the int value.
                colorAnimation = ValueAnimator.ofInt(1, 2, 3, 4, 5, 6);
                colorAnimation.setDuration(1000 * 30); // milliseconds

                // Saturation and value stay fixed at 1, and only the hue in hsv[0] changes on each
                // frame.
                final float[] hsv = new float[3];
                hsv[1] = 1f;
                hsv[2] = 1f;
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // The fraction runs from 0 to 1 on each 30-second cycle, so hue sweeps
                        // from 0 to 360 degrees; at 15 seconds the fraction is 0.5 and hue is 180.
                        hsv[0] = 360f * animator.getAnimatedFraction();
                    }

                });
                // Repeats forever until onDestroy cancels it.
                colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
                colorAnimation.start();

                floatingActionButton = findViewById(R.id.signupButton);
                progressBar = findViewById(R.id.progressBar);

                // Stop the service when not logged in
                if (!ExtraClass.isLoggedIn(getApplicationContext()))
                    if (ExtraClass.isMyServiceRunning(XMPPService.class))
                        stopService(new Intent(this, XMPPService.class));
            }
        }
    }


    /**
     * Pops the given view in from zero size. onResume calls it on the floating button each time
     * the intro is shown.
     */
    private void buildAndStartAnimation(View view) {
        final ViewPropertyAnimator animator = view.animate();
        view.setScaleX(0);
        view.setScaleY(0);
        // The scale was just set to 0, so getScaleY() returns 0 and scale is always 1 here, and
        // the view grows from 0 to full size.
        final float scale =  (view.getScaleY() == 0) ? 1 : 0;

        animator.scaleX(scale).scaleY(scale);
        animator.setDuration(500);
        // Waits 400 ms, then runs 500 ms; the overshoot interpolator takes the scale briefly past
        // 1 before it settles.
        animator.setStartDelay(400);
        animator.setInterpolator(new OvershootInterpolator());
        animator.start();
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for APP_REQUEST_CODE are examined; any other request code is handled by the
        // super call alone.
        if (requestCode == APP_REQUEST_CODE) { // confirm that this response matches your request
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            String toastMessage;
            // Three outcomes: an error goes to showErrorActivity, a cancel does nothing further,
            // and a success continues to goToMyLoggedInActivity.
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
                showErrorActivity(loginResult.getError());
            } else if (loginResult.wasCancelled()) {
                toastMessage = "Cancelled";
            } else {
                // onLoginPhone asks for the TOKEN response type, so an access token is the
                // expected case. The fallback takes the first 10 characters of the authorization
                // code, and substring throws if the code is shorter.
                if (loginResult.getAccessToken() != null) {
                    toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
                } else {
                    toastMessage = String.format(
                            "Success:%s...",
                            loginResult.getAuthorizationCode().substring(0, 10));
                }

                goToMyLoggedInActivity();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown, but no menu resource is inflated here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without further action; every other id goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework recreates fragments through a public no-argument constructor, so the
         * section number travels in the arguments bundle set by newInstance.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The arguments bundle is kept when the system recreates the fragment, unlike ordinary
            // fields.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_view_pager, container, false);
            TextView helpLine = rootView.findViewById(R.id.helpline);
            ImageView helpImage = rootView.findViewById(R.id.help_image);

            // inSampleSize 2 halves each dimension, so a 1000x800 image decodes to 500x400, a
            // quarter of the pixels. inJustDecodeBounds false means the pixels are actually
            // decoded, not just the size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 2;

            // Section numbers are 1-based because getItem adds 1 to the position. Numbers 1 to 6
            // each set a text and an image, and any other number leaves the layout's defaults in
            // place.
            int currentPage = getArguments().getInt(ARG_SECTION_NUMBER);
            if(currentPage == 1) {
                helpLine.setText("Send message anonymously to any phone number");
                helpImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mask, options));
            }
            else if(currentPage == 2) {
                helpLine.setText("Open contacts");
                helpImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.invite_find_create, options));
            }
            else if(currentPage == 3) {
                helpLine.setText("Select a contact");
                helpImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.list, options));
            }
            else if(currentPage == 4) {
                helpLine.setText("Start a conversation");
                helpImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.request, options));
            }
            else if(currentPage == 5) {
                helpLine.setText("Anonymous name appears while chatting");
                helpImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.message_number, options));
            }
            else if(currentPage == 6) {
                helpLine.setText("Real name appears after conversation");
                helpImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.group_chat, options));
            }

            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 0 becomes section 1, which shows the first help line with the mask image.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment.
            return PlaceholderFragment.newInstance(position + 1);
        }

        /**
         * This count must match the six radio buttons and the six cases handled in onPageSelected
         * and slideChange.
         */
        @Override
        public int getCount() {
            // Show 6 total pages.
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 to 5 map to "SECTION 1" through "SECTION 6"; any other position falls
            // through to the null return.
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
                case 3:
                    return "SECTION 4";
                case 4:
                    return "SECTION 5";
                case 5:
                    return "SECTION 6";
            }
            return null;
        }
    }

    public void showErrorActivity(AccountKitError error) {

    }

    /**
     * Checks four permissions in a fixed order: coarse location, contacts, SMS and storage. Each
     * call handles only the first missing one and then returns. After a grant,
     * onRequestPermissionsResult calls back in to move on to the next, and only when all four are
     * granted does onLoginPhone run.
     */
    public void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is warranted, the permission is requested
            // directly; otherwise ExtraClass.DialogOkNo is called with code 2 in every branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_CODE);

            } else {
                // Ask the user through a dialog
                ExtraClass.DialogOkNo(this, getString(R.string.permission), getString(R.string.permission_message), 2);
            }
        }
        else if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {
                // Request codes are 1 for location, 2 for contacts, 3 for SMS and 4 for storage,
                // and they match the cases in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        2);

            } else {
                // Ask the user through a dialog
                ExtraClass.DialogOkNo(this, getString(R.string.permission), getString(R.string.permission_message), 2);
            }
        }
        else if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_SMS)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_SMS},
                        3);

            } else {
                // Ask the user through a dialog
                ExtraClass.DialogOkNo(this, getString(R.string.permission), getString(R.string.permission_message), 2);
            }
        }
        else if (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        4);

            } else {
                // Ask the user through a dialog
                ExtraClass.DialogOkNo(this, getString(R.string.permission), getString(R.string.permission_message), 2);
            }
        }
        else {
            // Reached only once all four permissions are granted.
            onLoginPhone();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case works the same way: a grant re-runs checkPermissions, which finds the next
        // missing permission. For example, a grant for code 1 leads checkPermissions to request
        // contacts with code 2. An empty grantResults, as when the request is interrupted, counts
        // as a denial.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    // On denial, the dialog is given the request's own code.
                    ExtraClass.DialogOkNo(this, getString(R.string.permission), getString(R.string.permission_message), PERMISSION_REQUEST_CODE);
                }
                return;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkPermissions();
                } else {
                    ExtraClass.DialogOkNo(this, getString(R.string.permission), getString(R.string.permission_message), 2);
                }
                return;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkPermissions();
                } else {
                    ExtraClass.DialogOkNo(this, getString(R.string.permission), getString(R.string.permission_message), 3);
                }
                return;
            }
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkPermissions();
                } else {
                    ExtraClass.DialogOkNo(this, getString(R.string.permission), getString(R.string.permission_message), 4);
                }
                return;
            }
        }
    }

    /**
     * Reads 'stat' again on each call. "login" opens MainActivity, "verified" opens
     * SettingsActivity, and anything else starts the permission chain. This activity is not
     * finished on any of these paths.
     */
    public void signUp(View view) {
        userStat = ExtraClass.getStringPref("stat", getApplicationContext(), ExtraClass.SHAREPREFID);
        if(userStat.equals("login")) {
            startActivity(new Intent(this, MainActivity.class));
        }
        else if(userStat.equals("verified")) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        else {
            checkPermissions();
        }
    }

    public void onLoginPhone() {
        // Sets up Account Kit phone login with the TOKEN response type; the result comes back to
        // onActivityResult under APP_REQUEST_CODE.
        final Intent intent = new Intent(this, AccountKitActivity.class);
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        startActivityForResult(intent, APP_REQUEST_CODE);
    }

    public void goToMyLoggedInActivity() {
        // Asynchronous: the callbacks run later, after this method has already returned.
        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(final Account account) {
                // Get Account Kit ID
                String accountKitId = account.getId();

                // Get phone number
                PhoneNumber phoneNumber = account.getPhoneNumber();
                String phoneNumberString = phoneNumber.toString();
                String countryCode = phoneNumber.getCountryCode();
                // The raw phone number is saved as "id" and the country code is saved separately;
                // loginRequest posts both to the server.
                String phoneNum = phoneNumber.getRawPhoneNumber();
                Log.v("account => ", accountKitId+ " " + phoneNumberString + " countrycode => " + countryCode +" raw => " + phoneNum);

                // Get email
                String email = account.getEmail();
                //Store data in sharedprefrence
                ExtraClass.storeStringPref("id",phoneNum,getApplicationContext(),ExtraClass.SHAREPREFID);
                // Because 'stat' becomes "verified" before the server replies, a later onResume
                // resends loginRequest if the activity comes back before login completes.
                ExtraClass.storeStringPref("stat","verified",getApplicationContext(),ExtraClass.SHAREPREFID);
                ExtraClass.storeStringPref("countrycode",countryCode,getApplicationContext(),ExtraClass.SHAREPREFID);

                userStat = "verified";
                // The progress bar is made visible first, and loginRequest then starts the POST.
                ExtraClass.visible(progressBar);
                loginRequest();
            }

            @Override
            public void onError(final AccountKitError error) {
                // Handle Error
                Log.v("account => ", error.toString());
            }
        });
    }

    public void loginRequest() {
        final String id = ExtraClass.getStringPref("id",getApplicationContext(),Context.MODE_PRIVATE);
        final String countrycode = ExtraClass.getStringPref("countrycode",getApplicationContext(),Context.MODE_PRIVATE);
        String stat = ExtraClass.getStringPref("stat",getApplicationContext(),Context.MODE_PRIVATE);
        // Does nothing unless 'stat' reads "verified", so calls made in any other state are
        // no-ops.
        if(stat.equalsIgnoreCase("verified")){
            // A new queue is created on each call, and both callbacks stop it once the single
            // request finishes.
            final RequestQueue queue = Volley.newRequestQueue(this);
            String url ="https://messenger-backend.example/chat/login.php";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ExtraClass.console("vol: " + response);
                            try {
                                // Expects the keys name, dp, id (saved as "jid"), jpass and
                                // status. A missing key throws at that getString, and the keys
                                // read before it stay stored. For example, a reply without "jpass"
                                // stores name, dp and jid, then jumps to the catch.
                                JSONObject jsonobj = new JSONObject(response);
                                ExtraClass.storeStringPref("name", jsonobj.getString("name"), getApplicationContext(), ExtraClass.SHAREPREFID); // Storing string
                                ExtraClass.storeStringPref("dp", jsonobj.getString("dp"), getApplicationContext(), ExtraClass.SHAREPREFID);
                                ExtraClass.storeStringPref("jid", jsonobj.getString("id"), getApplicationContext(), ExtraClass.SHAREPREFID); // Storing string
                                ExtraClass.storeStringPref("jpass", jsonobj.getString("jpass"), getApplicationContext(), ExtraClass.SHAREPREFID);
                                ExtraClass.storeStringPref("status", jsonobj.getString("status"), getApplicationContext(), ExtraClass.SHAREPREFID);
                                // Settings receives the name and dp, and this activity stays on
                                // the back stack. 'stat' is left as "verified" here, so unless
                                // another screen changes it, returning to this activity resends
                                // the login in onResume.
                                Intent settingsIntent = new Intent(ViewPagerActivity.this, SettingsActivity.class);
                                settingsIntent.putExtra("name", jsonobj.getString("name"));
                                settingsIntent.putExtra("dp", jsonobj.getString("dp"));
                                startActivity(settingsIntent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // The progress bar is hidden only on the two failure paths.
                                if (progressBar != null) progressBar.setVisibility(View.GONE);
                                ExtraClass.makeToast("Problem signing in. Please retry.", getApplicationContext());
                            }
                            queue.stop();

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ExtraClass.console("That didn't work! " + error);
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    ExtraClass.makeToast("Problem signing in. Please retry.", getApplicationContext());
                    queue.stop();
                }
            }) {
                // Volley calls this to build the POST form body; id and countrycode are the values
                // captured when loginRequest ran.
                @Override
                protected Map<String, String> getParams() {
                    // To add  parameters to the request
                    Map<String, String> params = new HashMap<>();
                    params.put("id", id);
                    params.put("countrycode", countrycode);
                    return params;
                }
            };
            queue.add(stringRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
            // Account Kit is initialized again on every resume, including when the activity
            // returns from other screens.
            AccountKit.initialize(getApplicationContext(), new AccountKit.InitializeCallback() {
                @Override
                public void onInitialized() {
                }
            });
            userStat = ExtraClass.getStringPref("stat", getApplicationContext(), ExtraClass.SHAREPREFID);
            // notificationType is the static value set in onCreate, so "helpintro" keeps
            // overriding a "login" state on each resume.
            if (userStat.equals("login") && !notificationType.equalsIgnoreCase("helpintro")) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                // A "verified" user still needs the server login, so it is resent and progress is
                // shown each time the intro resumes.
                if (userStat.equals("verified")) {
                    loginRequest();
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }
                if (floatingActionButton != null)
                    buildAndStartAnimation(floatingActionButton);
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate forwarded elsewhere. Otherwise the infinitely repeating animator is
        // cancelled here.
        if (colorAnimation != null)
            colorAnimation.cancel();
    }

    /**
     * Maps radio1 to radio6 onto pages 0 to 5 and mirrors onPageSelected; any other view id leaves
     * the page unchanged.
     */
    public void slideChange(View v){
        switch (v.getId()){
            case R.id.radio1:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.radio2:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.radio3:
                mViewPager.setCurrentItem(2);
                break;
            case R.id.radio4:
                mViewPager.setCurrentItem(3);
                break;
            case R.id.radio5:
                mViewPager.setCurrentItem(4);
                break;
            case R.id.radio6:
                mViewPager.setCurrentItem(5);
                break;
        }
    }
}
