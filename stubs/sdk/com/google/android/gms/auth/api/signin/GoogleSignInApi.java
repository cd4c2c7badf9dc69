// Stand-in for Google Sign-In's GoogleSignInApi: no Google account is asked. The sign-in intent
// names no real screen; the result is read from the extras of the Intent handed back to the
// caller's onActivityResult (EXTRA_ACCOUNT_ID, and EXTRA_PHOTO_URL as a String, both optional).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {
    /** Action of the Intent returned by getSignInIntent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** String extra of a result Intent: the signed-in account's id. */
    public static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.EXTRA_ACCOUNT_ID";
    /** String extra of a result Intent: the signed-in account's photo URL. */
    public static final String EXTRA_PHOTO_URL = "com.google.android.gms.auth.EXTRA_PHOTO_URL";

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * The account named by EXTRA_ACCOUNT_ID in data; with no data or no such extra the result has
     * no account.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT_ID) == null) {
            return new GoogleSignInResult(null);
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ACCOUNT_ID),
                photoUrl == null ? null : Uri.parse(photoUrl)));
    }
}
