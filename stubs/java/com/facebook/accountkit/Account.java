// Stand-in for Facebook Account Kit (a shut-down sign-in service), written from the app's calls alone.
// It checks nothing with any server: the number typed in AccountKitActivity is taken as verified.
package com.facebook.accountkit;

/** A signed-in account: its id and phone number (phone sign-in has no e-mail). */
public final class Account {
    private final String id;
    private final PhoneNumber phoneNumber;

    Account(String id, PhoneNumber phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    /** Always null: accounts here sign in by phone. */
    public String getEmail() {
        return null;
    }
}
