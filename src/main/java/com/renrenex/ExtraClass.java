/*
 * Static helpers shared across the app: logging, toasts and dialogs, runtime permission requests,
 * string preferences, service and network checks, view visibility and animation, and time
 * formatting. Preferences default to the "anonprefs" file, with "" returned for missing keys, so
 * callers test for emptiness rather than null. isMyServiceRunning and Timestamp2Date read the
 * context that Anon stores, so they only work after Anon.onCreate has run. APP_STATE is a mutable
 * global that screens overwrite as they resume or pause.
 */
package com.renrenex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class ExtraClass {
    /**
     * MainActivity sets this to "home" in onResume and "paused" in onPause, so it reflects
     * whichever screen last wrote it, not a per-activity state.
     */
    public static String APP_STATE = "";
    public static final String SHAREPREFID = "anonprefs";
    /**
     * One shared Random instance, so repeated randomInt calls draw from a single sequence instead
     * of reseeding each time.
     */
    private static final Random random = new Random();

    public static void console(String text) {
        Log.d("anon", text);
    }

    public static void makeToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void makeTextDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    // OK asks for the app's dangerous permissions not granted yet; the activity handles the result
    public static void DialogOkNo(final Activity activity, String title, String message, final int requestCode) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> missing = new ArrayList<>();
                        try {
                            PackageManager pm = activity.getPackageManager();
                            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
                            // Only permissions whose base protection level is dangerous need a
                            // runtime grant. Normal ones are granted at install, so masking with
                            // PROTECTION_MASK_BASE keeps them out of the request.
                            for (String permission : info.requestedPermissions) {
                                PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                                if ((permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
                                        && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                                    missing.add(permission);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // If the package lookup fails, missing stays empty and the guard below
                            // skips the request entirely.
                            e.printStackTrace();
                        }
                        // Skips the system prompt when everything is already granted, so the
                        // activity gets no result callback in that case.
                        if (!missing.isEmpty())
                            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Reads from the shared "anonprefs" file with the caller's mode and returns "" when the key is
     * absent; the tests pass 0, which is MODE_PRIVATE.
     */
    public static String getStringPref(String key, Context context, int mode) {
        return context.getSharedPreferences(SHAREPREFID, mode).getString(key, "");
    }

    public static String getStringPref(String key, Context context, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * apply writes to disk asynchronously, but a getStringPref in the same process sees the new
     * value at once.
     */
    public static void storeStringPref(String key, String value, Context context, int mode) {
        context.getSharedPreferences(SHAREPREFID, mode).edit().putString(key, value).apply();
    }

    public static void storeStringPref(String key, String value, Context context, String prefsName) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getMyId(Context context) {
        return getStringPref("id", context, SHAREPREFID);
    }

    /**
     * Signed in only when the "stat" preference is exactly "login"; any other stored value, or
     * none, counts as signed out.
     */
    public static boolean isLoggedIn(Context context) {
        return getStringPref("stat", context, SHAREPREFID).equals("login");
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        // Uses the static context from Anon, so it throws if Anon.onCreate has not run yet. The
        // class name is compared against every running service the system reports.
        ActivityManager manager = (ActivityManager) Anon.getStaticAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static void visible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void gone(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * setStatusBarColor exists only from API 21, so older devices keep their default status bar.
     */
    public static void GreenStatusBar(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= 21)
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    public static void buildAndStartAnimation(View view) {
        visible(view);
        // Starting from scale 0 lets the overshoot interpolator grow the view past full size and
        // settle back to 1 over 500 ms.
        view.setScaleX(0);
        view.setScaleY(0);
        view.animate().scaleX(1).scaleY(1).setDuration(500).setInterpolator(new OvershootInterpolator()).start();
    }

    public static void hideAnimate(View view) {
        // Cancelling first stops a running grow animation, so it cannot keep scaling a view that
        // is already gone.
        view.animate().cancel();
        gone(view);
    }

    /**
     * Returns whole seconds, which is the unit Timestamp2Date and timeAgo expect; both multiply or
     * compare in seconds.
     */
    public static String timestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String Timestamp2Date(String seconds) {
        // Seconds are multiplied by 1000 because DateUtils takes milliseconds; input that is not a
        // number throws NumberFormatException.
        return DateUtils.formatDateTime(Anon.getStaticAppContext(), Long.parseLong(seconds) * 1000,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String timeAgo(String seconds) {
        // Worked example: a diff of 90 gives "1 minute ago" and 150 gives "2 minutes ago". 7300
        // gives "2 hours ago" and 200000 gives "2 days ago". A timestamp in the future gives a
        // negative diff, which falls into "just now".
        long diff = System.currentTimeMillis() / 1000 - Long.parseLong(seconds);
        if (diff < 60) return "just now";
        if (diff < 3600) return diff / 60 + (diff < 120 ? " minute ago" : " minutes ago");
        if (diff < 86400) return diff / 3600 + (diff < 7200 ? " hour ago" : " hours ago");
        return diff / 86400 + (diff < 172800 ? " day ago" : " days ago");
    }

    public static String randomString() {
        return UUID.randomUUID().toString();
    }

    public static int randomInt() {
        // Returns a value from 0 up to Integer.MAX_VALUE - 1 and never a negative number.
        return random.nextInt(Integer.MAX_VALUE);
    }

    // group ids are <admin id>_<timestamp>
    public static String getAdminFromRoomName(String groupId) {
        // For "12_1500000000" this returns "12". A name without "_" comes back whole.
        return groupId.split("_")[0];
    }

    public static String getContName(Context context, String id) {
        MyDatabase db = new MyDatabase(context);
        db.open();
        Cursor c = db.getMapUser(id);
        // Column 1 of the mapped-user row is the display name. The raw id is returned when there
        // is no row or when the stored name is empty.
        String name = c.moveToFirst() && !c.getString(1).isEmpty() ? c.getString(1) : id;
        c.close();
        db.close();
        return name;
    }

    public static String byte2string(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static boolean isNetConnected(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isNotificationSoundVibrate(Context context) {
        // Normal and vibrate ringer modes both return true; only silent returns false.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }
}
