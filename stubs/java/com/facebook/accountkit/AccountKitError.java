// Stand-in for Facebook Account Kit (a shut-down sign-in service), written from the app's calls alone.
// It checks nothing with any server: the number typed in AccountKitActivity is taken as verified.
package com.facebook.accountkit;

public final class AccountKitError {
    public enum Type {
        NO_ACCOUNT("No account has signed in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type type;

    AccountKitError(Type type) {
        this.type = type;
    }

    public Type getErrorType() {
        return type;
    }

    @Override
    public String toString() {
        return "AccountKitError: " + type.getMessage();
    }
}
