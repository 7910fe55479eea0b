// Stand-in for com.facebook.ads.AdError of the Facebook Audience Network SDK (not available here).
package com.facebook.ads;

public class AdError {
    private final int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
