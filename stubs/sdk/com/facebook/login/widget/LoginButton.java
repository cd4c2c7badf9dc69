// Stand-in for the Facebook SDK's LoginButton: a plain Button whose tap logs in at once, with no
// network, as a local test account kept for the device. The account id is a random numeric
// string created on the first tap and kept in the SharedPreferences file "facebook_stand_in"
// under "user_id".
package com.facebook.login.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.Random;

public class LoginButton extends Button {
    private static final String PREFS_NAME = "facebook_stand_in";
    private static final String KEY_USER_ID = "user_id";

    private FacebookCallback<LoginResult> mCallback;
    private Fragment mFragment;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Facebook");
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    /**
     * Makes the device's test account the current access token and reports it to the callback.
     */
    private void logIn() {
        AccessToken token = new AccessToken(findOrCreateUserId());
        AccessToken.setCurrentAccessToken(token);
        if (mCallback != null) {
            mCallback.onSuccess(new LoginResult(token));
        }
    }

    private String findOrCreateUserId() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_USER_ID, null);
        if (id == null) {
            Random random = new Random();
            StringBuilder builder = new StringBuilder();
            builder.append(1 + random.nextInt(9));
            for (int i = 1; i < 15; i++) {
                builder.append(random.nextInt(10));
            }
            id = builder.toString();
            prefs.edit().putString(KEY_USER_ID, id).apply();
        }
        return id;
    }
}
