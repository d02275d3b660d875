// Stand-in for Facebook Account Kit (a shut-down sign-in service), written from the app's calls alone.
// It checks nothing with any server: the number typed in AccountKitActivity is taken as verified.
package com.facebook.accountkit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Remembers the account that signed in through AccountKitActivity, in a private preferences
 * file of its own, so that getCurrentAccount answers with that number.
 */
public final class AccountKit {
    private static final String PREFS = "com.facebook.accountkit.standin";
    private static final String COUNTRY_CODE = "country_code";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String ACCOUNT_ID = "account_id";

    private static Context appContext;

    private AccountKit() {
    }

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void initialize(Context context, InitializeCallback callback) {
        appContext = context.getApplicationContext();
        if (callback != null) callback.onInitialized();
    }

    /** Answers at once: onSuccess with the signed-in account, or onError when there is none. */
    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        SharedPreferences prefs = appContext == null ? null : prefs(appContext);
        if (prefs == null || !prefs.contains(ACCOUNT_ID)) {
            callback.onError(new AccountKitError(AccountKitError.Type.NO_ACCOUNT));
            return;
        }
        PhoneNumber phoneNumber = new PhoneNumber(
                prefs.getString(COUNTRY_CODE, ""), prefs.getString(PHONE_NUMBER, ""));
        callback.onSuccess(new Account(prefs.getString(ACCOUNT_ID, ""), phoneNumber));
    }

    /**
     * The stand-in's own (used by AccountKitActivity): signs in the number as given, remembers it
     * and returns a new access token. The account id is the same each time for the same number.
     */
    public static AccessToken logIn(Context context, String countryCode, String phoneNumber) {
        appContext = context.getApplicationContext();
        String accountId = UUID.nameUUIDFromBytes(("+" + countryCode + phoneNumber).getBytes()).toString();
        prefs(appContext).edit()
                .putString(COUNTRY_CODE, countryCode)
                .putString(PHONE_NUMBER, phoneNumber)
                .putString(ACCOUNT_ID, accountId)
                .apply();
        return new AccessToken(accountId, UUID.randomUUID().toString());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
