// Stand-in for the Facebook SDK's FacebookSdk: only keeps the application context it is given.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    /**
     * Keeps the application context of the given context (AppEventsLogger.activateApp calls this).
     */
    public static synchronized void sdkInitialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    /**
     * The application context kept by sdkInitialize, or null before it.
     */
    public static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }
}
