// Stand-in for Facebook Account Kit (a shut-down sign-in service), written from the app's calls alone.
// It checks nothing with any server: the number typed in AccountKitActivity is taken as verified.
package com.facebook.accountkit;

/** The token of a sign-in: the account id and a random token string. */
public final class AccessToken {
    private final String accountId;
    private final String token;

    AccessToken(String accountId, String token) {
        this.accountId = accountId;
        this.token = token;
    }

    public String getAccountId() {
        return accountId;
    }

    String token() {
        return token;
    }
}
