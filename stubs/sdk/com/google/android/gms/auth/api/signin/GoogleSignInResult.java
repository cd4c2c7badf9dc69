// Stand-in for Google Sign-In's GoogleSignInResult: the account read by GoogleSignInApi, if any.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount mAccount;

    GoogleSignInResult(GoogleSignInAccount account) {
        mAccount = account;
    }

    /**
     * The signed-in account, or null when sign-in gave none.
     */
    public GoogleSignInAccount getSignInAccount() {
        return mAccount;
    }
}
