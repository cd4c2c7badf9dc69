// Stand-in for the Facebook SDK's AccessToken: holds a user id only, and the current token of the
// process (set by the stand-in LoginButton, cleared by LoginManager.logOut).
package com.facebook;

public final class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mUserId;

    public AccessToken(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }
}
