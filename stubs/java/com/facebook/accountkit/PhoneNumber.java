// Stand-in for Facebook Account Kit (a shut-down sign-in service), written from the app's calls alone.
// It checks nothing with any server: the number typed in AccountKitActivity is taken as verified.
package com.facebook.accountkit;

/** A phone number as typed: country code and number, digits only. */
public final class PhoneNumber {
    private final String countryCode;
    private final String phoneNumber;

    PhoneNumber(String countryCode, String phoneNumber) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /** Country code and number, unformatted: the app's user id, as its contacts store numbers. */
    public String getRawPhoneNumber() {
        return countryCode + phoneNumber;
    }

    @Override
    public String toString() {
        return "+" + getRawPhoneNumber();
    }
}
