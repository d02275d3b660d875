// Stand-in for Facebook Account Kit (a shut-down sign-in service), written from the app's calls alone.
// It checks nothing with any server: the number typed in AccountKitActivity is taken as verified.
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/** What AccountKitActivity returns: an access token, or nothing when the user cancelled. */
public final class AccountKitLoginResult implements Parcelable {
    private final AccessToken accessToken;

    /** The stand-in's own (used by AccountKitActivity); a null token means cancelled. */
    public AccountKitLoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /** Always null: this stand-in checks nothing, so a sign-in never fails. */
    public AccountKitError getError() {
        return null;
    }

    public boolean wasCancelled() {
        return accessToken == null;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /** Always null: the stand-in answers the TOKEN response type only. */
    public String getAuthorizationCode() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(accessToken == null ? null : accessToken.getAccountId());
        out.writeString(accessToken == null ? null : accessToken.token());
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            String accountId = in.readString();
            String token = in.readString();
            return new AccountKitLoginResult(accountId == null ? null : new AccessToken(accountId, token));
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
