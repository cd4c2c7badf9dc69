// Stand-in for Google Sign-In's GoogleSignInAccount: an account id and an optional photo URL.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String mId;
    private final Uri mPhotoUrl;

    GoogleSignInAccount(String id, Uri photoUrl) {
        mId = id;
        mPhotoUrl = photoUrl;
    }

    public String getId() {
        return mId;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
