package com.garveria.zueiras.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectionDetector {

    private final Context mContext;

    public ConnectionDetector(Context context) {
        mContext = context;
    }

    /**
     * True when the active network is connected or connecting.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }
}
