// Stand-in for Facebook Account Kit (a shut-down sign-in service), written from the app's calls alone.
// It checks nothing with any server: the number typed in AccountKitActivity is taken as verified.
package com.facebook.accountkit;

/** A phone number as typed: country code and number, digits only. */
public final class PhoneNumber {
    private final String countryCode;
    private final String rawPhoneNumber;

    PhoneNumber(String countryCode, String rawPhoneNumber) {
        this.countryCode = countryCode;
        this.rawPhoneNumber = rawPhoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getRawPhoneNumber() {
        return rawPhoneNumber;
    }

    /** "+" country code, then the number. */
    @Override
    public String toString() {
        return "+" + countryCode + rawPhoneNumber;
    }
}
