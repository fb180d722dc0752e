// Stand-in for the Facebook SDK's error type (the sign-in service can't be had here).
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
