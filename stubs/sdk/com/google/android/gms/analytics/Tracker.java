// Stand-in for Google Analytics' Tracker: settings and hits are dropped, nothing is sent.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
