// Stand-in for the Facebook SDK's AppEventsLogger: logs nothing, only hands the application
// to FacebookSdk.
package com.facebook.appevents;

import android.app.Application;

import com.facebook.FacebookSdk;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        FacebookSdk.sdkInitialize(application);
    }
}
