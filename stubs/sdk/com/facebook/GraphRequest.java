// Stand-in for the Facebook SDK's GraphRequest: sends nothing; executeAsync answers with an empty
// GraphResponse on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        mCallback = callback;
    }

    /**
     * Posts onCompleted, with an empty response, to the main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(new GraphResponse());
            }
        });
    }
}
